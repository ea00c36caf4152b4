/*
 * Holds an image slot's url, time and size; every field starts at zero or null.
 */
package com.nortenix.globalData;

public class Slot {
    public String url;
    public long time;
    public int width;
    public int height;
}
