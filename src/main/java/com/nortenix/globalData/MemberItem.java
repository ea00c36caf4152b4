package com.nortenix.globalData;

public class MemberItem {
    public long staffId = 0;
    public String deptId = null;
    public String title = null;
    public boolean checked = false;
}
