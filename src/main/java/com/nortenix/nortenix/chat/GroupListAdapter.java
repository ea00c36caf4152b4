/*
 * Lists web-visitor sessions. rebuild copies the values of app.networkManager.webSessions into a
 * new list and notifies the view, so the rows show the map as it was at the last rebuild. The
 * constructor sets every collaborator, and items stays empty until the first rebuild. Each row
 * shows the group icon, with a new-message overlay when the session has a preview, plus the
 * session name, the preview text and a time text.
 */
package com.nortenix.nortenix.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.session.ImageManager;
import app.session.WebMsgQueue;

import com.nortenix.globalData.Fun;
import com.nortenix.globalData.GlobalConfig;
import com.nortenix.globalData.Logger;
import com.nortenix.nortenix.IMApplication;
import com.nortenix.nortenix.R;

import java.util.ArrayList;
import java.util.List;

public class GroupListAdapter extends BaseAdapter {

    private IMApplication app;
    private ImageManager imageCache;
    private LayoutInflater inflater;
    private List<WebMsgQueue> items = new ArrayList<WebMsgQueue>();;
    private Context context;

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

    // Rows are the web-visitor sessions the service keeps; IMService calls this on the published app.chatView.
    public void rebuild() {
        // Copying into a new list means later changes to the map do not affect the rows until the
        // next rebuild.
        items = new ArrayList<WebMsgQueue>(app.networkManager.webSessions.values());
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        GroupItemViewHolder viewHolder = null;

        // New rows are inflated only when nothing is recycled, and the holder is kept in the tag
        // so reused rows skip findViewById.
        if(convertView == null) {
            view = inflater.inflate(R.layout.layout_center_item, null);
            viewHolder = new GroupItemViewHolder();
            viewHolder.pic = (ImageView) view.findViewById(R.id.pic);
            viewHolder.title = (TextView) view.findViewById(R.id.title);
            viewHolder.content = (TextView) view.findViewById(R.id.content);
            viewHolder.time = (TextView) view.findViewById(R.id.time);
            view.setTag(viewHolder);
        } else {
            view = convertView;
            viewHolder = (GroupItemViewHolder) view.getTag();
        }

        viewHolder.bind(this.imageCache, context, position, items.get(position));

        return view;
    }

    public GroupListAdapter(
            IMApplication app,
            ImageManager imageCache,
            Context context
    ) {
        super();
        this.context = context;
        this.app = app;
        this.imageCache = imageCache;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Static, so bind receives imageCache and context as arguments instead of reading adapter
     * fields.
     */
    public static class GroupItemViewHolder {
        public int position;

        public ImageView pic;
        public TextView title;
        public TextView content;
        public TextView time;

        public void bind(ImageManager imageCache, Context context, int position, WebMsgQueue q) {
            this.position = position;
            Bitmap bitmap = imageCache.getIcon(R.mipmap.grp);
            String hasMsg = q.lastPreview;
            // Pending content gets the new-message overlay
            if(hasMsg != null && hasMsg.length() > 0) {
                Bitmap overlayIcon = imageCache.getIcon(R.mipmap.new_msg);
                Bitmap overlayed = imageCache.overlay(bitmap, overlayIcon);
                bitmap = overlayed;
            }

            // The drawable uses the application context's resources, not the caller's context.
            BitmapDrawable picDrawable = new BitmapDrawable(context.getApplicationContext().getResources(), bitmap);
            pic.setImageDrawable(picDrawable);

            title.setText(q.name);

            content.setText(q.lastPreview);

            // The time text is q.unread passed to Fun.formatSmartTime; the same value is logged
            // with the name.
            String timeDesc = Fun.formatSmartTime(q.unread);
            time.setText(timeDesc);
            Logger.logVerbose(GlobalConfig.appName, q.name + ":" + q.unread);
        }
    }

}
