/*
 * Supplies emoticon thumbnails to a grid. load must run first: it sizes the cells from 38dp,
 * parses the emoticon list and preloads each bitmap. Until then items is null, so getCount and
 * getView would throw. After loading, getView only creates or reuses square ImageViews and sets
 * the cached bitmap.
 */
package ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import app.data.EmoticonInfo;

import com.nortenix.globalData.Fun;
import com.nortenix.nortenix.IMApplication;

import app.session.ImgManager;

import java.util.ArrayList;

public class PictureAdapter extends BaseAdapter {
    private IMApplication app;
    private ImgManager dataSource;

    private Context context = null;
    public ArrayList items = null;

    /**
     * Pixel defaults that load replaces, keeping columnWidth four pixels wider than itemSize.
     */
    public int itemSize = 38;
    public int columnWidth = 42;

    public int load(IMApplication application, ImgManager manager, Context context) {
        app = application;
        dataSource = manager;

        this.context = context;

        this.itemSize = Fun.dpToPx(context, 38.0F);
        this.columnWidth = itemSize + 4;

        items = dataSource.parseEmoticons();
        // Each bitmap is fetched once here by its code, so binding a cell does no loading.
        for (int i=0; i<items.size(); i++) {
            EmoticonInfo emoticon = (EmoticonInfo)items.get(i);
            emoticon.bitmap = dataSource.getEmoticonBitmap(emoticon.code);
        }

        return items.size();
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        // New cells get fixed itemSize-by-itemSize layout params and centre-crop scaling; recycled
        // cells keep theirs.
        if (convertView == null) {
            imageView = new ImageView(this.context);
            imageView.setLayoutParams(new AbsListView.LayoutParams(itemSize, itemSize));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
            imageView = (ImageView)convertView;
        }

        // A position past the end returns the view without setting an image.
        if (position > items.size()) {
            return imageView;
        }

        EmoticonInfo emoticon = (EmoticonInfo)items.get(position);
        imageView.setImageBitmap(emoticon.bitmap);

        return imageView;
    }
}
