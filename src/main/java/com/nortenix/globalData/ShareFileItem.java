package com.nortenix.globalData;

public class ShareFileItem {

    public String name = null;
    public String ownerName = null;
    public long startTime;
    public long size;

}
