package com.nortenix.globalData;

/**
 * A department (folder) of the organisation tree, keyed by its path. Counts are filled by
 * MessageStore from its relations.
 */
public class ContactInfo {

    public String key = null;
    public String name = null;
    public int code = 0;
    public int flags = 0;
    public String extra = null;
    public int totalCount = 0;
    public int onlineCount = 0;
}
