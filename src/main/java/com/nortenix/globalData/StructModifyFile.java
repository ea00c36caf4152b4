package com.nortenix.globalData;

/**
 * A department change pushed by the server. valid holds the mask of the fields that are set.
 */
public class StructModifyFile {

    public int valid = 0;
    public int cid = 0;
    public String parent = null;
    public String dept = null;
    public String name = null;
    public int weight = 0;
    public int deptType = 0;
}
