package com.nortenix.globalData;

import java.util.TreeMap;

public class OfflineMessage {
    public long msgId = 0;
    public long uid = 0;
    public int type = 0;
    public int mask = 0;
    public int count = 0;
    public long sendTime = 0;
    public String guid = null;
    public String content = null;
    public int priority = 0;
    public String tag = "";
    public long lastUpdated = 0;
    public TreeMap entries = new TreeMap();
}
