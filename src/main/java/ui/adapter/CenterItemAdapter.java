/*
 * Feeds a list view with group-session rows. getView inflates a row or reuses a recycled one,
 * keeping its views in a CenterViewHolder stored as the row's tag. It then hands the GroupSession
 * at that position to bind, which fills in the icon, name, last message and formatted time. Row
 * count and lookups come from the private items list.
 */
package ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.data.AppConfig;
import app.data.AppLog;

import com.nortenix.globalData.Fun;
import com.nortenix.nortenix.IMApplication;
import com.nortenix.nortenix.R;

import app.session.GroupSession;
import app.session.ImgManager;

import java.util.ArrayList;
import java.util.List;

public class CenterItemAdapter extends BaseAdapter {
    private IMApplication app;
    private ImgManager dataSource;

    private LayoutInflater inflater = null;
    private Context context;

    /**
     * Raw list shared by getCount, getItem and getView; any element that is not a GroupSession
     * makes getView throw ClassCastException.
     */
    private List items = new ArrayList();

    public CenterItemAdapter(IMApplication application, ImgManager manager, Context context) {
        this.context = context;
        this.app = application;
        this.dataSource = manager;
        this.inflater = LayoutInflater.from(context);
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

    /**
     * Inflation and findViewById happen only when convertView is null; a recycled row gets its
     * holder back from the tag set here, which the else branch depends on.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        CenterViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.layout_center_item, null);
            holder = new CenterViewHolder();

            holder.icon = (ImageView) convertView.findViewById(R.id.pic);
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.content = (TextView) convertView.findViewById(R.id.content);
            holder.time = (TextView) convertView.findViewById(R.id.time);

            convertView.setTag(holder);
        } else {
            holder = (CenterViewHolder)convertView.getTag();
        }
        holder.bind(dataSource, context, position, (GroupSession)items.get(position));

        return convertView;
    }

    /**
     * Static, so it keeps no reference to the adapter; everything bind needs is passed in as
     * arguments.
     */
    public static class CenterViewHolder {
        public int position;
        public ImageView icon;
        public TextView title;
        public TextView content;
        public TextView time;

        public void bind(ImgManager dataSource, Context context, int pos, GroupSession cs)
        {
            this.position = pos;

            // Starts from the group icon. Only when the session has a non-empty last message is
            // the new-message badge drawn over it through overlay, so a null or empty message
            // leaves the plain icon.
            Bitmap bmp = dataSource.getResourceBitmap(R.mipmap.grp);

            if (cs.lastMessage != null && cs.lastMessage.length() > 0) {
                Bitmap mBitmap = dataSource.getResourceBitmap(R.mipmap.new_msg);
                bmp = dataSource.overlay(bmp, mBitmap);
            }
            BitmapDrawable mApplicationDrawable = new BitmapDrawable(context.getApplicationContext().getResources(), bmp);

            this.icon.setImageDrawable(mApplicationDrawable);
            this.title.setText(cs.name);
            this.content.setText(cs.lastMessage);

            String strTime = Fun.formatTime(cs.lastTime);
            this.time.setText(strTime);

            // Logs the name and the unformatted lastTime under the app-name tag, next to the
            // formatted time that was just displayed.
            AppLog.logVerbose(AppConfig.appName,cs.name + ":" + cs.lastTime);
        }
    }
}
