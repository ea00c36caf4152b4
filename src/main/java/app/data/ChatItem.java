/*
 * Describes a file-linked chat entry as a RecordBase of kind 12, where mode records which
 * constructor built it.
 */
package app.data;

import com.nortenix.globalData.Fun;

public class ChatItem extends RecordBase {

    public int mode = 0;
    public int retryCount;
    public String sessionKey = null;
    public String sessionName = null;
    public long startTime = 0;
    public String messageId = null;
    public long expireTime = 0;
    public long lastAccess = 0;
    public String filePath = null;
    public long syncTime = 0;
    public long modifiedTime = 0;

    /**
     * Mode 2 ties the entry to a message id. Fun.randomUuid supplies a new session key, and
     * startTime stays 0.
     */
    public ChatItem(String filePath, String sessionName, String messageId, long expireTime) {
        this.kind = 12;
        this.mode = 2;
        this.sessionKey = Fun.randomUuid();
        this.filePath = filePath;
        this.sessionName = sessionName;
        this.messageId = messageId;
        this.expireTime = expireTime;
    }

    /**
     * Mode 1 ties the entry to a start time instead of a message id. messageId stays null, and a
     * new session key is generated.
     */
    public ChatItem(String filePath, String sessionName, long startTime, long expireTime) {
        this.kind = 12;
        this.mode = 1;
        this.sessionKey = Fun.randomUuid();
        this.filePath = filePath;
        this.sessionName = sessionName;
        this.startTime = startTime;
        this.expireTime = expireTime;
    }

    /**
     * Mode 0 leaves sessionKey null and every other field at its default value.
     */
    public ChatItem() {
        this.kind = 12;
        this.mode = 0;
    }

}
