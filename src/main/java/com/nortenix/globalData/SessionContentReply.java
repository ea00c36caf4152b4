package com.nortenix.globalData;

import java.util.ArrayList;

public class SessionContentReply {
    public int reqCode = 0;
    public int method = 5;
    public int type = 2;
    public String xid = null;
    public FileEntry file = null;
    public ArrayList files = null;
}
