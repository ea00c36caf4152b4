/*
 * Describes one file transfer record, which is built from a DownloadTask, copied from another
 * record, or left empty to be filled field by field.
 */
package app.data;

import java.io.File;

public class FileRecord {

    public long size = 0;
    public String name = null;
    public long sizeBytes = 0;
    public long offset = 0;
    public String fileName = null;
    public String path = null;
    public long createdTime = 0;
    public long modifiedTime = 0;
    public boolean done = false;
    public int retries = 0;
    public long position = 0;


    /**
     * size comes from the task's rangeStart and sizeBytes from its fileSize, and fileName is the
     * last path element of localPath. taskId and localPath must be non-null, because new String
     * throws on null. Both timestamps get the same clock reading.
     */
    public FileRecord(DownloadTask task) {
        this.size = task.rangeStart;
        this.name = new String(task.taskId);
        this.sizeBytes = task.fileSize;
        this.path = new String(task.localPath);
        this.fileName = new File(path).getName();
        this.modifiedTime = this.createdTime = System.currentTimeMillis();
    }
    public FileRecord() {
    }
    /**
     * Copies every field except position, which stays 0.
     */
    public FileRecord(FileRecord file) {
        this.size = file.size;
        if (file.name != null) {
            this.name = new String(file.name);
        } else {
            this.name = null;
        }
        this.sizeBytes = file.sizeBytes;
        this.offset = file.offset;
        if (file.path != null) {
            this.path = new String(file.path);
        } else {
            this.path = null;
        }
        if (file.fileName != null) {
            this.fileName = new String(file.fileName);
        } else {
            this.fileName = null;
        }
        this.createdTime = file.createdTime;
        this.modifiedTime = file.modifiedTime;
        this.done = file.done;
        this.retries = file.retries;
    }
}
