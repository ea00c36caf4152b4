/*
 * Supplies the emoticon picker grid. loadFaces stores the collaborators, converts 38 dp to pixels
 * for the cell size, loads the emoticon list from the image cache, attaches each emoticon's bitmap
 * and returns the count. It must run before the grid queries the adapter, because items starts
 * null and getCount reads its size. getView shows the preloaded bitmaps in square ImageViews.
 */
package com.nortenix.nortenix.chat;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import app.session.ImageManager;

import com.nortenix.globalData.Emoticon;
import com.nortenix.globalData.Fun;
import com.nortenix.nortenix.IMApplication;

import java.util.ArrayList;

public class FaceGridAdapter extends BaseAdapter {

    private IMApplication app;
    private ImageManager imageCache;
    private Context context = null;
    public ArrayList<Emoticon> items = null;
    /**
     * Until loadFaces recomputes them, these hold 38 and 42. cellSize stays 4 pixels larger than
     * itemSize.
     */
    public int itemSize = 38;
    public int cellSize = itemSize + 4;

    public int loadFaces(IMApplication app, ImageManager imageCache, Context context) {
        this.app = app;
        this.imageCache = imageCache;
        this.context = context;
        this.itemSize = Fun.dpToPx(context, 38.0F);
        this.cellSize = itemSize + 4;
        this.items = imageCache.loadEmoticonList();

        for(int i = 0; i < items.size(); i++) {
            Emoticon eo = items.get(i);
            // Every bitmap is fetched once here, so getView only reads eo.bitmap.
            eo.bitmap = imageCache.getEmoticonBitmap(eo.hash);
        }
        return this.items.size();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView = null;

        if(convertView == null) {
            imageView = new ImageView(context);
            // Uses AbsListView.LayoutParams because the parent is a grid; new views are itemSize
            // square.
            imageView.setLayoutParams(new AbsListView.LayoutParams(this.itemSize, this.itemSize));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
            imageView = (ImageView) convertView;
        }

        if(position > items.size())
            return imageView;

        // Set on every call, so a recycled view never keeps another face's bitmap.
        imageView.setImageBitmap(items.get(position).bitmap);

        return imageView;
    }

}
