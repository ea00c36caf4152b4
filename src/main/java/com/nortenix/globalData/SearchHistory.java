package com.nortenix.globalData;

public class SearchHistory {
    public String title = null;
    public long id;
}
