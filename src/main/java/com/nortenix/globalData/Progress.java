/*
 * Holds mutable progress state; every field starts at zero, null or false.
 */
package com.nortenix.globalData;

public class Progress {

    public int count = 0;
    public long bytes = 0L;
    public int percent = 0;
    public String name = null;
    public String path = null;
    public String error = null;
    public boolean done = false;
}
