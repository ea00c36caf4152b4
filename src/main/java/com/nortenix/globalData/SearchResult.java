package com.nortenix.globalData;

public class SearchResult {
    public int type;
    public String keyword = null;
    public String targetId = null;
    public String title = null;

    public String content = null;
    public long time = 0;
    public long sender = 0;
    public long itemId = 0;
}
