/*
 * Holds one chat list entry, with a copy constructor that duplicates another entry field by field.
 */
package com.nortenix.globalData;

public class ChatItem {

    public long lastSync = 0L;
    public int maxCount = 10;
    public String title;
    public String subtitle;
    public String avatarUrl;
    public int unread = 0;
    public int pinned = 0;
    public long updateTime = 0L;
    public int flags = 0;

    public ChatItem() {
    }

    /**
     * Copies every field. The three strings go through Fun.copyString, and the numeric fields are
     * assigned directly.
     */
    public ChatItem(ChatItem chat) {
        lastSync = chat.lastSync;
        maxCount = chat.maxCount;
        title = Fun.copyString(chat.title);
        subtitle = Fun.copyString(chat.subtitle);
        avatarUrl = Fun.copyString(chat.avatarUrl);
        unread = chat.unread;
        pinned = chat.pinned;
        updateTime = chat.updateTime;
        flags = chat.flags;
    }
}
