/*
 * Holds a plain record whose numbers start at 0 and whose strings start null.
 */
package com.nortenix.globalData;

public class Relation {

    public long time;
    public String title;
    public String text;
    public int status;
    public int kind;
}
