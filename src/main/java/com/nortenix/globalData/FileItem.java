/*
 * Tracks one file transfer. It is built either from a DownloadTask when the transfer starts or by
 * copying another FileItem.
 */
package com.nortenix.globalData;

import java.io.File;

public class FileItem {
    public long id;
    public String name;
    public long size;
    public long offset;
    public String filePath;
    public String fileName;
    public long startTime;
    public long lastTime;
    public boolean paused;
    public int state;
    public long ownerId;

    public FileItem() {
    }

    /**
     * id comes from startByte, name from remoteName and filePath from localKey. fileName is the
     * last path segment, so "/sdcard/a/b.txt" gives "b.txt". startTime and lastTime share one
     * timestamp, and offset, paused and state keep their zero defaults. new String throws if
     * remoteName or localKey is null.
     */
    public FileItem(DownloadTask libtask) {
        id = libtask.startByte;
        name = new String(libtask.remoteName);
        size = libtask.fileSize;
        filePath = new String(libtask.localKey);
        File file = new File(filePath);
        fileName = file.getName();
        startTime = System.currentTimeMillis();
        lastTime = startTime;
    }

    /**
     * ownerId is not copied and stays 0. A null string in the source is skipped, so the field
     * stays null.
     */
    public FileItem(FileItem libfile) {
        id = libfile.id;
        if (libfile.name != null) name = new String(libfile.name);
        size = libfile.size;
        offset = libfile.offset;
        if (libfile.filePath != null) filePath = new String(libfile.filePath);
        if (libfile.fileName != null) fileName = new String(libfile.fileName);
        startTime = libfile.startTime;
        lastTime = libfile.lastTime;
        paused = libfile.paused;
        state = libfile.state;
    }
}
