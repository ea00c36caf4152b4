/*
 * Holds a file's path, hash, size, type code and status code, with no behavior.
 */
package app.data;

public class FileMeta {

    public String path;
    public String hash;
    public long size;
    public int fileType;
    public int fileStatus;
}
