/*
 * Describes a file with page and event tags, checksum and size; setFile records name and path and
 * reads the modification time only when the file exists, otherwise leaving lastModified as it was.
 */
package app.data;

import java.io.File;

public class FileInfo {
    public String displayName = null;
    public String mimeType = null;
    public String checksum = null;
    public long lastModified = 0;
    public String path = null;
    public int errorCode = 0;
    public long size = 0;
    public int version = 0;
    public AppConfig.PageType state = AppConfig.PageType.NONE;
    public AppConfig.EventType kind = AppConfig.EventType.UNKNOWN;

    public FileInfo(AppConfig.PageType pt, AppConfig.EventType evt) {
        state = pt;
        kind = evt;
    }

    public void setChecksum(String md5) {
        checksum = md5;
    }

    public void setFile(String name, String path) {
        displayName = name;
        this.path = path;
        File file = new File(path);
        if (file.exists())
            lastModified = file.lastModified();
    }
}
