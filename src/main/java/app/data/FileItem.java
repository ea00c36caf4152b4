/*
 * Describes a file by title, hash, path and byte size; toString gives e.g. Report (1KB).
 */
package app.data;

import com.nortenix.globalData.Fun;

public class FileItem {
    public String title;
    public String hash;
    public String path;
    public long sizeBytes;
    @Override
    public String toString() {
        return title + " (" + Fun.formatFileSize(sizeBytes) + ")";
    }
}
