/*
 * A list adapter that shows system messages stored as Progress records, one row per record with a
 * fixed icon. Its fields are reused for display: path is the title, bytes is formatted as a time
 * and error is the body. Records are only appended, through addItems. getLastId reports the count
 * field of the newest record.
 */
package com.nortenix.other;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.session.ImageManager;
import com.nortenix.globalData.Fun;
import com.nortenix.globalData.GlobalConfig;
import com.nortenix.globalData.Progress;
import com.nortenix.nortenix.IMApplication;
import com.nortenix.nortenix.R;

import java.util.ArrayList;
import java.util.List;

public class SysMsgAdapter extends BaseAdapter {

    /**
     * The holder caches a row's views, so findViewById runs only when a row is first inflated.
     * Later binds only refill text and the icon.
     */
    public class ViewHolder {
        public TextView title, content, time;
        public ImageView icon;
        public int position;

        public void bind(int position, Progress entity) {
            this.position = position;
            // When the cache returns null the icon is left unchanged, so a recycled row keeps
            // whatever bitmap it showed before.
            Bitmap bm = bitmapCache.getIcon(R.mipmap.sysmsg);
            if(bm!=null) {
                this.icon.setImageBitmap(bm);
            }

            this.title.setText(entity.path);
            // The bytes field is treated as a time value and turned into display text by
            // Fun.formatTime.
            String lastTime= Fun.formatTime(entity.bytes);
            this.time.setText(lastTime);
            this.content.setText(entity.error);
        }
    }

    private Context context;
    //消息数组
    private List<Progress> items = new ArrayList<>();
    private LayoutInflater inflater;
    private ImageManager bitmapCache;

    private IMApplication app;
    public SysMsgAdapter(IMApplication app, ImageManager bitmapCache, Context context) {
        this.context = context;
        this.app = app;
        this.bitmapCache = bitmapCache;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Progress getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is just the position; since items are only ever appended, an existing row keeps
        // its id.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if (view == null) {
            // Inflating with a null parent means the root's layout params from the XML are not
            // applied.
            view = inflater.inflate(R.layout.layout_sysmsg_item, null);
            holder = new ViewHolder();
            holder.icon = (ImageView) view.findViewById(R.id.pic);
            holder.title = (TextView) view.findViewById(R.id.title);
            holder.content = (TextView) view.findViewById(R.id.content);
            holder.time = (TextView) view.findViewById(R.id.time);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        holder.bind(i, getItem(i));
        return view;
    }

    public void addItems(List<Progress> newItems) {
        // New records go to the end of the list, and the notify call makes the list view rebind
        // its visible rows.
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    public int getLastId()
    {
        // With no items this returns GlobalConfig.maxInt. For example, before anything is added it
        // yields that value rather than an item's count.
        int lastId= GlobalConfig.maxInt;

        if(items.size()>0)
        {
            Progress dump=items.get(items.size()-1);
            lastId=dump.count;
        }

        return lastId;
    }
}
