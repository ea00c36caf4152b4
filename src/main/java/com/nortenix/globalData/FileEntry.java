/*
 * Plain mutable record of a file's uid, name, modification time, size, digest and downloaded
 * value.
 */
package com.nortenix.globalData;

public class FileEntry {
    public long uid = 0;
    public String name = null;
    public long modified = 0;
    public long size = 0;
    public String digest = null;
    public long downloaded = 0;
}
