/*
 * Adapter that shows RecordData rows built from layout_remind_item, appending pages in order and
 * tracking the highest and lowest total values seen so callers can page further. getView reuses
 * rows through ViewHolder, whose bind picks an icon by typeCode, colours the title and fills in
 * sender and time. Title colour depends on listType: for 6, each record is copied into a
 * RecurringRecord whose refreshed state decides grey or black; otherwise unpinned records are red.
 * clear resets both bounds to the values set at construction.
 */
package com.nortenix.nortenix.userContent;

import android.content.Context;
import android.content.res.Resources;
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
import com.nortenix.globalData.RecordData;
import com.nortenix.globalData.RecurringRecord;
import com.nortenix.nortenix.IMApplication;
import com.nortenix.nortenix.R;

import java.util.ArrayList;

// 提醒列表
public class MessageListAdapter extends BaseAdapter
{
    private Context context;
    private LayoutInflater inflater;
    private ImageManager imageProvider;
    private int listType;
    /**
     * Rows in display order; addItems only appends and clear empties the list, and nothing else
     * here changes it.
     */
    private ArrayList<RecordData> items = new ArrayList<RecordData>();
    public long maxSeq = 0; //当前列表中序号最大值
    public long minSeq = GlobalConfig.maxUnsignedInt; //当前列表中序号最小值(最老)
    private IMApplication app;

    public MessageListAdapter(Context context, IMApplication app, ImageManager imageProvider, int listType)
    {
        this.context = context;
        this.app = app;
        inflater = LayoutInflater.from(context);
        this.imageProvider = imageProvider;
        this.listType = listType;
    }

    public int getCount()
    {
        return items.size();
    }

    public RecordData getItem(int i)
    {
        return items.get(i);
    }

    /**
     * The position doubles as the id, so an id refers to a different record after clear and
     * reload.
     */
    public long getItemId(int i)
    {
        return i;
    }

    /**
     * A null convertView is inflated and tagged with a new ViewHolder; a recycled view reuses its
     * tag, so it must be a row this adapter created.
     */
    public View getView(int i, View view, ViewGroup viewgroup)
    {
        ViewHolder viewholder;

        if(view == null)
        {
            view = inflater.inflate(R.layout.layout_remind_item, null);
            viewholder = new ViewHolder();
            viewholder.icon = (ImageView)view.findViewById(R.id.pic);
            viewholder.titleView = (TextView)view.findViewById(R.id.title);
            viewholder.senderView = (TextView)view.findViewById(R.id.sender);
            viewholder.timeView = (TextView)view.findViewById(R.id.time);
            view.setTag(viewholder);
        }
        else
            viewholder = (ViewHolder)view.getTag();
        viewholder.bind(i, items.get(i));
        return view;
    }

    //加入列表
    public void addItems(ArrayList<RecordData> arr)
    {
        // Expects arr ordered by descending total, because only its first and last elements update
        // maxSeq and minSeq. For example, starting from 0 and maxUnsignedInt, adding totals
        // 105..90 gives 105 and 90; a following page of 89..70 keeps 105 and lowers minSeq to 70.
        if (arr.size() <= 0)
            return;
        //序号最大值
        long seq = arr.get(0).total;
        if (seq > maxSeq)
            maxSeq = seq;
        //序号最小值
        seq = arr.get(arr.size()-1).total;
        if (seq < minSeq)
            minSeq = seq;

        //添加到列表尾
        items.addAll(arr);
        // Notify after adding so the list re-reads getCount and redraws.
        notifyDataSetChanged();
    }

    public void clear()
    {
        maxSeq = 0;
        minSeq = GlobalConfig.maxUnsignedInt;
        items.clear();
        notifyDataSetChanged();
    }

    //列表最后一项的序号
    public long getLastSeq()
    {
        // An empty list returns maxUnsignedInt, the same value minSeq holds when nothing is
        // loaded.
        if (this.items.size() <= 0)
            return GlobalConfig.maxUnsignedInt;
        return items.get(items.size() - 1).total;
    }

    public class ViewHolder
    {
        public ImageView icon;
        public TextView titleView;
        public TextView senderView;
        public TextView timeView;
        public int position;

        public void bind(int i, RecordData recorddata)
        {
            position = i;
            Bitmap bitmap = null;
            //图标
            if(recorddata.typeCode == 8)
                bitmap = imageProvider.getIcon(R.mipmap.announce);
            else if(recorddata.typeCode == 6)
                bitmap = imageProvider.getIcon(R.mipmap.remind);
            else if(recorddata.typeCode == 19)
                bitmap = imageProvider.getIcon(R.mipmap.msgsign);
            // For other type codes the icon is cleared, so a recycled row does not keep its
            // previous image.
            icon.setImageBitmap(bitmap);

            //标题
            titleView.setText(recorddata.note);
            // The default colour is ItemTitle_Readed. listType 6 always replaces it with grey or
            // black; other list types replace it with red only for unpinned records.
            Resources resources = context.getResources();
            int color = resources.getColor(R.color.ItemTitle_Readed);
            if(listType == 6) //按提醒类型设置标题颜色
            {
                RecurringRecord remind = new RecurringRecord();
                remind.copyFrom(recorddata);
                remind.refreshState();
                // Grey when the reminder is disabled, its remainingSeconds is below zero or its
                // state is stateExpired; black otherwise.
                if (!remind.isEnabled() || remind.remainingSeconds < 0 || remind.state == RecurringRecord.stateExpired)
                    color = resources.getColor(R.color.UserTitleGray); //过期
                else
                    color = resources.getColor(R.color.black);
            }
            else
            {
                if (!recorddata.isPinned())
                    color = resources.getColor(R.color.red);
            }
            titleView.setTextColor(color);

            //发送者
            senderView.setText(app.fileTransfer.getMessageName(recorddata.createdAt, true));
            //时间
            String date = Fun.formatTime(recorddata.modifiedAt);
            timeView.setText(date);
        }
    }
}
