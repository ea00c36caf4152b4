package com.nortenix.globalData;

public class ProgressInfo {

    public long ownerId = 0;
    public GlobalConfig.ComponentType component = GlobalConfig.ComponentType.NONE;
    public GlobalConfig.EventType event = GlobalConfig.EventType.UNKNOWN;
    public String key = null;
    public String chatId = null;
    public long total = 0;
    public long done = 0;
    public boolean updateExisting;



    /**
     * Builds a snapshot from a task. Strings are duplicated with new String, and null strings stay
     * null rather than becoming empty.
     */
    public ProgressInfo(DownloadTask task) {
        this.ownerId = task.startByte;
        this.component = task.component;
        this.event = task.event;

        if(task.remoteName != null){
            this.key = new String(task.remoteName);
        }
        else{
            this.key = null;
        }
        if(task.url != null){
            this.chatId = new String(task.url);
        }
        else{
            this.chatId = null;
        }
        this.total = task.fileSize;
        this.done = task.downloadedBytes;
        this.updateExisting = task.silent;

    }
}
