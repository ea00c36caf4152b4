/*
 * Turns img sources in chat HTML into drawables. "face" sources come from the emoticon cache by
 * code, and "screen" sources are loaded by name through loadFromDirectory with 4. Any other
 * prefix, or a bitmap that cannot be found, gives null.
 */
package com.nortenix.nortenix.chat;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;

class ChatFaceImageGetter implements Html.ImageGetter {

    final WebChatLogAdapter.ChatLogViewHolder holder;
    ChatFaceImageGetter(WebChatLogAdapter.ChatLogViewHolder holder) {
        this.holder = holder;
    }

    // Sources look like "face/<code>" or "screen/<name>"
    public Drawable getDrawable(String source) {
        String[] parts = source.split("/");
        if(parts[0].equals("face")) {
            Bitmap bitmap = holder.adapter.imageCache.getEmoticonBitmap(parts[1]);
            if(bitmap == null)
                return null;

            Drawable drawable = new BitmapDrawable(holder.adapter.app.getResources(), bitmap);
            // Html lays out an image by its drawable's bounds, so they are set to the bitmap's
            // pixel size here and below.
            drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
            return drawable;
        }

        else if(parts[0].equals("screen")) {
            Bitmap bitmap = holder.adapter.imageCache.loadFromDirectory(4, parts[1]);
            if(bitmap == null)
                return null;

            Drawable drawable = new BitmapDrawable(holder.adapter.app.getResources(), bitmap);
            drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
            return drawable;
        }

        return null;
    }
}
