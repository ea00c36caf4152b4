package com.nortenix.globalData;

/**
 * A change of one member of a department pushed by the server. valid holds the mask of the
 * fields that are set.
 */
public class StructModifyDept {

    public int valid = 0;
    public int cid = 0;
    public long uid = 0;
    public String dept = null;
    public String pos = null;
    public int weight = 0;
    public int right = 0;
}
