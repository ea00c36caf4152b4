/*
 * Holds one page of sync results: GroupEntry items plus lists of added and removed Pair values.
 * The constructor creates all three lists empty, so callers can add to them at once, and sets a
 * page size of 4.
 */
package com.nortenix.globalData;

import java.util.ArrayList;

import app.protocol.GroupEntry;

public class SyncList {
    public int pageSize;
    public ArrayList<GroupEntry> items;
    public ArrayList<Pair> added;
    public ArrayList<Pair> removed;

    public SyncList() {
        pageSize = 4;
        items = new ArrayList<GroupEntry>();
        added = new ArrayList<Pair>();
        removed = new ArrayList<Pair>();
    }
}
