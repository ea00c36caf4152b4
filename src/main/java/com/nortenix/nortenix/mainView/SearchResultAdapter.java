/*
 * Backs a search list that shows one of two data sets at a time: earlier search records or search
 * results. showRecords selects the set used by getCount, getItem and getView. setHistory replaces
 * the records and switches to them, addResults appends results and switches to those, and
 * clearItems empties both without changing the mode. getView inflates layout_search_item once per
 * recycled row and keeps its views in a ViewHolder tag. It then binds either a record row with a
 * title only or a result row with a type icon, content and optional time.
 */
package com.nortenix.nortenix.mainView;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.session.ImageManager;

import com.nortenix.globalData.Fun;
import com.nortenix.globalData.SearchHistory;
import com.nortenix.globalData.SearchResult;
import com.nortenix.nortenix.IMApplication;
import com.nortenix.nortenix.R;

import java.util.ArrayList;

public class SearchResultAdapter extends BaseAdapter {

    /**
     * Starts true, so a fresh adapter reports the record list; only addResults and setHistory
     * change it here.
     */
    public boolean showRecords = true;

    private ImageManager imageHelper;
    private IMApplication app;
    private Context context;
    private LayoutInflater inflater;

    private ArrayList contactItems = new ArrayList();
    private ArrayList recordItems = new ArrayList();

    public SearchResultAdapter(IMApplication context, ImageManager aHelper, Context theContext) {
        app = context;
        imageHelper = aHelper;
        inflater = LayoutInflater.from(theContext);
        this.context = theContext;
    }


    // 显示联系人列表
    public void addResults(ArrayList values){
        showRecords = false;
        // Contacts are appended to what is already there and only clearItems empties them.
        // setHistory, by contrast, replaces its list.
        contactItems.addAll(values);
        notifyDataSetChanged();
    }

    // 清除数据
    public void clearItems(){
        // showRecords is kept, so the list stays in its current mode with zero rows.
        recordItems.clear();
        contactItems.clear();

        notifyDataSetChanged();
    }

    public void setHistory(ArrayList values){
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
        // The position doubles as the id, so ids follow the row order rather than the item.
        return position;
    }

    // 创建或复用列表项视图
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            // With a null root the row layout's own root layout parameters are not applied from a
            // parent.
            convertView = inflater.inflate(R.layout.layout_search_item,null);

            holder = new ViewHolder();
            holder.recordLayout = (LinearLayout)convertView.findViewById(R.id.record_use);
            holder.icon = (ImageView)convertView.findViewById(R.id.pic);
            holder.titleView = (TextView)convertView.findViewById(R.id.title);
            holder.contentView = (TextView)convertView.findViewById(R.id.content);
            holder.timeView = (TextView)convertView.findViewById(R.id.time);

            // The holder is stored as the tag so a recycled convertView skips the findViewById
            // lookups.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        // recordItems must hold SearchHistory and contactItems must hold SearchResult, or these casts
        // throw ClassCastException.
        if(showRecords)
            holder.bindRecord(position, (SearchHistory)recordItems.get(position));
        else
            holder.bindContact(position, (SearchResult)contactItems.get(position));
        return convertView;
    }

    public class ViewHolder{
        public int position;
        public LinearLayout recordLayout;
        public ImageView icon;
        public TextView titleView;
        public TextView contentView;
        public TextView timeView;


        public void bindRecord(int position, SearchHistory entry){
            this.position = position;
            // A record row hides the layout and the icon and sets only the title; the content and
            // time views are left as they were.
            recordLayout.setVisibility(View.GONE);
            icon.setVisibility(View.GONE);
            titleView.setText(entry.title);
        }

        public void bindContact(int position, SearchResult info){
            this.position = position;
            // Both are made visible again because a recycled row may last have been bound by
            // bindRecord.
            recordLayout.setVisibility(View.VISIBLE);
            icon.setVisibility(View.VISIBLE);
            Bitmap bmp = null;

            // 结果等级划分
            if (info.type == 1)
                bmp = imageHelper.getIcon(R.mipmap.man);
            else if (info.type == 2)
                bmp = imageHelper.getIcon(R.mipmap.menu_org);
            else if (info.type == 4)
                bmp = imageHelper.getIcon(R.mipmap.menu_msg);
            else if (info.type == 3)
                bmp = imageHelper.getIcon(R.mipmap.grp);

                // 检索结果[公告]/[提醒]/[邮件]/[信息签办]
                // 覆盖列表加以区分
            else if (info.type == 5)
                bmp = imageHelper.getIcon(R.mipmap.announce);
            else if (info.type == 6)
                bmp = imageHelper.getIcon(R.mipmap.remind);
            else if (info.type == 7)
                bmp = imageHelper.getIcon(R.mipmap.msgsign);
            else if (info.type == 8)
                bmp = imageHelper.getIcon(R.mipmap.immail);

            if(bmp != null)
                icon.setImageBitmap(bmp);
            else
                icon.setImageDrawable(null);
            titleView.setText(info.title);

            // For types 5 to 8, an empty content is filled with the sender's name. The label
            // is written back into info, so later binds reuse it.
            if(info.type == 5 || info.type == 6 || info.type == 7 || info.type == 8) {
                if(info.content == null || info.content.length() == 0)
                    info.content = app.fileTransfer.getMessageName(info.sender, true);
            }

            // The content may be null here for types outside 5 to 8.
            contentView.setText(info.content);
            // The time is hidden first so a recycled row never keeps an old date. time 0
            // means no time is shown.
            timeView.setVisibility(View.GONE);
            if(info.time != 0){
                String date = Fun.formatDateTime(info.time);
                timeView.setText(date);
                timeView.setVisibility(View.VISIBLE);
            }
        }
    }

}
