/*
 * Holds the state of one download, tagged as record kind 10: source URL, local and temporary
 * paths, byte range, thread limit, resume point, endpoint and listener. prepare sets up a fresh
 * download and reads the size and modification time of any file already at the target. resumeFrom
 * restores one, taking a passed size or reading it from the local file. Both reset the counters
 * and, on success, copy url into resumeUrl and fileSize into resumeSize and set state to 1. start
 * stores two flags and passes page and event to setState.
 */
package app.data;

import app.protocol.ChatItem;
import com.nortenix.globalData.Fun;

import java.io.File;

public class DownloadTask extends RecordBase {
    public String url;
    public String localPath;
    public String tempFile;
    public int downloaded;
    public int threadLimit;
    public long rangeStart;
    public long rangeEnd;
    public long fileSize;
    public long fileTime;
    public int state;
    public int retryCount;
    public boolean allowResume;
    public boolean allowCache;
    public String resumeUrl;
    public long resumeSize;
    public String host;
    public int port;
    public String path;
    public String taskId;
    public boolean isNew;
    public ChatItem listener;
    public boolean cancelled;
    public long lastTick;
    public long startedAt;
    public long finishedAt;
    public long segmentStart;

    {
        host = null;
        threadLimit = 255;
        rangeStart = 0;    // 下载起始位置
        rangeEnd = 0;
        taskId = null;
        resumeUrl = null;
        resumeSize = 0;
        state = 0;
        retryCount = 0;
        url = null;
        downloaded = 0;
        fileSize = 0;
        fileTime = 0;
        segmentStart = 0;
        lastTick = 0;
        // isNew 默认为true
        isNew = true;
        allowResume = false;
        allowCache = false;
        port = 0;
        path = null;
        localPath = null;
        tempFile = null;
        startedAt = 0;
        finishedAt = 0;
        listener = null;
        cancelled = false;
        kind = 10;    // 记录类型
    }
    public DownloadTask() {
    }
    /**
     * A null taskuuid gets a fresh id from Fun.randomUuid, 32 uppercase hex characters; otherwise
     * the given id is copied.
     */
    public DownloadTask(int threads, long startPos, long endPos, String taskuuid) {
        threadLimit = threads;
        rangeStart = startPos;
        rangeEnd = endPos;
        taskId = (taskuuid != null) ? Fun.copyString(taskuuid) : Fun.randomUuid();
    }
    public void prepare(String url, String file) {
        isNew = true;
        localPath = Fun.copyString(file);
        // file must not be null, because new File(file) below throws on null; the temporary name
        // only appends .tmp, so a.bin uses a.bin.tmp.
        tempFile = localPath + ".tmp";
        File dstFile = new File(file);
        if(dstFile.exists()) {
            fileSize = dstFile.length();
            // lastModified is in milliseconds and is stored in whole seconds, e.g. 5500 becomes 5.
            fileTime = dstFile.lastModified() / 1000L;
        }
        else {
            fileSize = 0;
            fileTime = 0;
        }
        retryCount = 0;
        this.url = Fun.copyString(url);
        downloaded = 0;
        segmentStart = 0;
        lastTick = 0;
        resumeUrl = this.url;
        resumeSize = fileSize;
        state = 1;
    }
    public void setListener(ChatItem newValue) {
        this.listener = newValue;
    }
    public void start(AppConfig.PageType page, AppConfig.EventType event, boolean offline, boolean reuse) {
        allowResume = offline;
        allowCache = reuse;
        setState(page, event);
    }
    public boolean resumeFrom(String url, String file, long fileSize2) {
        isNew = false;
        // Unlike prepare, this sets enabled and leaves tempFile as it was.
        enabled = true;
        localPath = Fun.copyString(file);
        retryCount = 0;
        this.url = Fun.copyString(url);
        downloaded = 0;
        segmentStart = 0;
        lastTick = 0;
        // A non-zero fileSize2 is used as given and fileTime keeps its old value.
        fileSize = fileSize2;
        if(fileSize == 0) { // 文件大小用本地数据恢复
            // This local tempFile hides the field and refers to localPath itself, not to the .tmp
            // file.
            File tempFile = new File(localPath);
            if(!tempFile.exists()) {
                fileSize = 0;
                fileTime = 0;
                // On this path resumeUrl, resumeSize and state keep their previous values.
                return false;
            }
            else {
                fileSize = tempFile.length();
                fileTime = tempFile.lastModified() / 1000L;
            }
        }
        resumeUrl = this.url;
        resumeSize = fileSize;
        state = 1;
        return true;
    }
    public void setEndpoint(String host, int port, String path) {
        this.host = Fun.copyString(host);
        this.port = port;
        this.path = (path == null) ? null : new String(path);
    }
}
