package app.data;

public class SessionSnapshot {

    public long fileSize = 0;
    public AppConfig.PageType pageType = AppConfig.PageType.NONE;
    public AppConfig.EventType eventType = AppConfig.EventType.UNKNOWN;
    public String localPath = null;
    public String fileName = null;
    public long startPos = 0;
    public long endPos = 0;
    public boolean hidden;



    /**
     * Builds a snapshot from a task. Strings are duplicated with new String, and null strings stay
     * null rather than becoming empty.
     */
    public SessionSnapshot(DownloadTask task) {
        this.fileSize = task.rangeStart;
        this.pageType = task.pageType;
        this.eventType = task.eventType;

        if(task.taskId != null){
            this.localPath = new String(task.taskId);
        }
        else{
            this.localPath = null;
        }
        if(task.host != null){
            this.fileName = new String(task.host);
        }
        else{
            this.fileName = null;
        }
        this.startPos = task.fileSize;
        this.endPos = task.segmentStart;
        this.hidden = task.allowResume;

    }
}
