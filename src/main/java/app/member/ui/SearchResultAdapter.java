package app.member.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.session.ImgManager;
import app.data.ContentInfo;
import app.data.FileEntry;

import com.nortenix.globalData.Fun;
import com.nortenix.nortenix.IMApplication;
import com.nortenix.nortenix.R;

import java.util.ArrayList;

/**
 * Shows either file records or contact results, depending on showRecords. getCount, getItem and
 * getView all read the same flag, so they always agree on which list is active.
 */
public class SearchResultAdapter extends BaseAdapter {

    public boolean showRecords = true;

    private ImgManager imageHelper;
    private IMApplication app;
    private Context context;
    private LayoutInflater inflater;

    private ArrayList contactItems = new ArrayList();
    private ArrayList recordItems = new ArrayList();

    public SearchResultAdapter(IMApplication context, ImgManager aHelper, Context theContext) {
        app = context;
        imageHelper = aHelper;
        inflater = LayoutInflater.from(theContext);
        this.context = theContext;
    }


    // 显示联系人列表
    public void showContacts(ArrayList values){
        showRecords = false;
        // Contacts are appended to what is already there and only clearAll empties them.
        // showRecords, by contrast, replaces its list.
        contactItems.addAll(values);
        notifyDataSetChanged();
    }

    // 清除数据
    public void clearAll(){
        recordItems.clear();
        contactItems.clear();

        notifyDataSetChanged();
    }

    public void showRecords(ArrayList values){
        showRecords = true;
        recordItems.clear();
        recordItems.addAll(values);

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return showRecords ? recordItems.size() : contactItems.size();
    }

    @Override
    public Object getItem(int position) {
        return showRecords ? recordItems.get(position) : contactItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    // 创建或复用列表项视图
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.layout_search_item,null);

            holder = new ViewHolder();
            holder.recordLayout = (LinearLayout)convertView.findViewById(R.id.record_use);
            holder.icon = (ImageView)convertView.findViewById(R.id.pic);
            holder.titleView = (TextView)convertView.findViewById(R.id.title);
            holder.contentView = (TextView)convertView.findViewById(R.id.content);
            holder.timeView = (TextView)convertView.findViewById(R.id.time);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        // recordItems must hold FileEntry and contactItems must hold ContentInfo, or these casts
        // throw ClassCastException.
        if(showRecords)
            holder.bindRecord(position, (FileEntry)recordItems.get(position));
        else
            holder.bindContact(position, (ContentInfo)contactItems.get(position));
        return convertView;
    }

    public class ViewHolder{
        public int position;
        public LinearLayout recordLayout;
        public ImageView icon;
        public TextView titleView;
        public TextView contentView;
        public TextView timeView;


        public void bindRecord(int position, FileEntry entry){
            this.position = position;
            // Records hide the layout and icon that contacts show. Both bind methods set
            // visibility explicitly because a recycled row may come from the other mode.
            recordLayout.setVisibility(View.GONE);
            icon.setVisibility(View.GONE);
            titleView.setText(entry.name);
        }

        public void bindContact(int position, ContentInfo info){
            this.position = position;
            recordLayout.setVisibility(View.VISIBLE);
            icon.setVisibility(View.VISIBLE);
            Bitmap bmp = null;

            // 结果等级划分
            if (info.type == 1)
                bmp = imageHelper.getResourceBitmap(R.mipmap.man);
            else if (info.type == 2)
                bmp = imageHelper.getResourceBitmap(R.mipmap.menu_org);
            else if (info.type == 4)
                bmp = imageHelper.getResourceBitmap(R.mipmap.menu_msg);
            else if (info.type == 3)
                bmp = imageHelper.getResourceBitmap(R.mipmap.grp);

                // 检索结果[公告]/[提醒]/[邮件]/[信息签办]
                // 覆盖列表加以区分
            else if (info.type == 5)
                bmp = imageHelper.getResourceBitmap(R.mipmap.announce);
            else if (info.type == 6)
                bmp = imageHelper.getResourceBitmap(R.mipmap.remind);
            else if (info.type == 7)
                bmp = imageHelper.getResourceBitmap(R.mipmap.msgsign);
            else if (info.type == 8)
                bmp = imageHelper.getResourceBitmap(R.mipmap.immail);

            if(bmp != null)
                icon.setImageBitmap(bmp);
            titleView.setText(info.description);

            // For types 5 to 8, an empty url is filled with a label built from modified. The label
            // is written back into info, so later binds reuse it.
            if(info.type == 5 || info.type == 6 || info.type == 7 || info.type == 8) {
                if(info.url == null || info.url.length() == 0)
                    info.url = app.contactsLoader.formatLabel(info.modified, true);
            }

            contentView.setText(info.url);
            // The time is hidden first so a recycled row never keeps an old date. published 0
            // means no time is shown.
            timeView.setVisibility(View.GONE);
            if(info.published != 0){
                String date = Fun.formatDateTime(info.published);
                timeView.setText(date);
                timeView.setVisibility(View.VISIBLE);
            }
        }
    }

}
