package com.nortenix.globalData;

import android.graphics.Bitmap;

/**
 * One emoticon of the face table. hash names the image (emo/<hash>.png) and keys the table;
 * bitmap is loaded on first use.
 */
public class Emoticon {

    public String key = null;
    public String meaning = null;
    public String hash = null;
    public int bmpWidth = 0;
    public int bmpHeight = 0;
    public int gifWidth = 0;
    public int gifHeight = 0;
    public Bitmap bitmap = null;
}
