/*
 * Copies fields of a TextMessage into a profile record and clears them with reset. Fields are
 * paired by position rather than by name, for example host from senderNick and version from
 * content.
 */
package app.data;

import app.protocol.TextMessage;

public class ProfileConfig {
    public String host = null;
    public String accountToken = null;
    public String[] regions = null;
    public boolean enabled = false;
    public String locale = null;
    public String version = null;
    public long createdAt = 0;
    public long updatedAt = 0;
    public long startedAt = 0;
    public long ttl = 0;
    public String extra = null;
    public int status = 0;
    public int level = 0;
    public int count = 0;
    public int mode = 0;

    public void loadFrom(TextMessage msg) {
        host = msg.senderNick;
        accountToken = msg.senderAvatar;
        regions = msg.attachments;
        enabled = msg.isRead;
        locale = msg.tag;
        version = msg.content;
        updatedAt = msg.readTime;
        createdAt = msg.sendTime;
        startedAt = msg.recvTime;
        ttl = msg.expireTime;
        extra = msg.senderName;
        status = 0;
        level = msg.version;
        count = msg.fontColor;
        mode = msg.style;
        // Level must be 1 to 5; anything else, such as 0 or 7, becomes 1.
        if (level <= 0 || level > 5) {
            level = 1;
        }
    }

    public void reset() {
        host = null;
        accountToken = null;
        regions = null;
        enabled = false;
        locale = null;
        version = null;
        startedAt = 0;
        createdAt = 0;
        updatedAt = 0;
        extra = null;
        status = 0;
        level = 0;
        count = 0;
        mode = 0;
    }
}
