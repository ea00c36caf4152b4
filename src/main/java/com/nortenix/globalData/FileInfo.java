/*
 * Holds metadata for one file, with an empty constructor and a copy constructor that makes fresh
 * copies of the string fields.
 */
package com.nortenix.globalData;

public class FileInfo {
    public boolean enabled = false;
    public int priority = 1;
    public boolean hidden = false;
    public String localName;
    public long createTime;
    public long modifyTime;
    public String remoteName;
    public long fileSize;
    public String mimeType;
    public String extra;

    /**
     * The defaults assigned first are all overwritten by the copy below. A null string in the
     * source stays null here; it is not replaced by "". Each non-null string is duplicated with
     * new String.
     */
    public FileInfo(FileInfo other) {
        localName = null;
        createTime = 0L;
        modifyTime = 0L;
        remoteName = "";
        fileSize = 0L;
        mimeType = "";
        extra = "";
        enabled = other.enabled;
        priority = other.priority;
        hidden = other.hidden;
        if (other.localName == null) localName = null;
        else localName = new String(other.localName);
        createTime = other.createTime;
        modifyTime = other.modifyTime;
        if (other.remoteName == null) remoteName = null;
        else remoteName = new String(other.remoteName);
        fileSize = other.fileSize;
        if (other.mimeType == null) mimeType = null;
        else mimeType = new String(other.mimeType);
        if (other.extra == null) extra = null;
        else extra = new String(other.extra);
    }

    /**
     * localName starts as null, while remoteName, mimeType and extra start as "". Code reading a
     * fresh instance must allow for both.
     */
    public FileInfo() {
        localName = null;
        createTime = 0L;
        modifyTime = 0L;
        remoteName = "";
        fileSize = 0L;
        mimeType = "";
        extra = "";
    }
}
