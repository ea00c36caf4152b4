package com.nortenix.globalData;

public class StructModify {
    public int action = 0x7fffffff;
    public int target = 0x7fffffff;
    public Object payload = null;
}
