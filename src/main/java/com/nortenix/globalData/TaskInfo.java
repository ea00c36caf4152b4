/*
 * Holds a transfer task's title, times, byte counts, path, status and retry count. It can be
 * filled from a SessionInfo, cleared, or copied from another TaskInfo.
 */
package com.nortenix.globalData;

public class TaskInfo {

    public String title = null;
    public long startTime = 0L;
    public long endTime = 0L;
    public long totalBytes = 0L;
    public long doneBytes = 0L;
    public String path = null;
    public int status = 0;
    public int retries = 0;

    /**
     * session must be non-null, since only the title line checks for null and every later line
     * reads from it. The mapping is as written: startTime takes session.endTime, endTime takes
     * session.startTime, and totalBytes and doneBytes take lastReadTime and lastSyncTime. A null
     * path2 becomes "".
     */
    public void fill(SessionInfo session, String path2) {
        title = session == null ? "" : new String(session.lastMessage);
        startTime = session.endTime;
        endTime = session.startTime;
        totalBytes = session.lastReadTime;
        doneBytes = session.lastSyncTime;
        path = path2 == null ? "" : new String(path2);
        status = session.state;
        retries = session.count;
    }

    /**
     * Sets title and path back to null, whereas the copy constructor turns null into "".
     */
    public void clear() {
        title = null;
        startTime = 0L;
        endTime = 0L;
        totalBytes = 0L;
        doneBytes = 0L;
        path = null;
        status = 0;
        retries = 0;
    }

    public TaskInfo() {
    }

    /**
     * Copies every field; a null title or path in the source becomes "".
     */
    public TaskInfo(TaskInfo task) {
        title = task.title == null ? "" : new String(task.title);
        startTime = task.startTime;
        endTime = task.endTime;
        totalBytes = task.totalBytes;
        doneBytes = task.doneBytes;
        path = task.path == null ? "" : new String(task.path);
        status = task.status;
        retries = task.retries;
    }
}
