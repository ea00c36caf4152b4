/*
 * Holds a timed notice with a color, a title, a body and an optional key and action.
 */
package com.nortenix.globalData;

public class Notice {

    public String key = null;
    public int color = 0xFF;
    public long startTime = 0L;
    public long endTime = 0L;
    public String title = null;
    public String body = null;
    public String action = null;

    /**
     * Sets four fields; key, endTime and action keep null, 0 and null.
     */
    public Notice(long startTime2, int color2, String title2, String body2) {
        startTime = startTime2;
        color = color2;
        title = title2;
        body = body2;
    }
}
