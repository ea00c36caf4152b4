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
import com.nortenix.globalData.MessageInfo;
import com.nortenix.globalData.RecordData;
import com.nortenix.nortenix.IMApplication;
import com.nortenix.nortenix.R;

import java.util.ArrayList;

/**
 * Mail list adapter. maxId and minId track the highest first-row total and the lowest last-row
 * total seen across appended pages.
 */
public class MailAdapter extends BaseAdapter {
    private IMApplication application;
    private ImageManager imageLoader;
    private Context context;
    private LayoutInflater inflater;

    private ArrayList<RecordData> mailList = new ArrayList<RecordData>();

    /**
     * Both start at opposite extremes so the first page sets both bounds; clearMails restores
     * these start values.
     */
    public long maxId = 0;
    public long minId = GlobalConfig.maxUnsignedInt;

    public MailAdapter(Context context, IMApplication app, ImageManager loader) {
        this.context = context;
        this.application = app;
        this.imageLoader = loader;

        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return mailList.size();
    }

    @Override
    public Object getItem(int position) {
        return mailList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MailViewHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.layout_mail_item, null);
            holder = new MailViewHolder();
            holder.pic = (ImageView) convertView.findViewById(R.id.pic);
            holder.sender = (TextView) convertView.findViewById(R.id.sender);
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.sendTime = (TextView) convertView.findViewById(R.id.sendt);
            convertView.setTag(holder);
        } else {
            holder = (MailViewHolder) convertView.getTag();
        }

        holder.bindMail(position, mailList.get(position));
        return convertView;
    }

    public void clearMails() {
        mailList.clear();
        maxId = 0;
        minId = GlobalConfig.maxUnsignedInt;
        notifyDataSetChanged();
    }

    /**
     * Returns the total of the last row. With no rows it returns maxUnsignedInt, a value above any
     * id.
     */
    public long getLastId() {
        if (mailList.size() > 0) {
            return mailList.get(mailList.size() - 1).total;
        } else {
            return GlobalConfig.maxUnsignedInt;
        }
    }

    /**
     * Expects each page ordered from the largest total first to the smallest last, because only
     * the first and last items update maxId and minId. An empty page changes nothing and triggers
     * no redraw.
     */
    public void appendMails(ArrayList<RecordData> items) {
        if (items.size() <= 0) {
            return;
        }
        int id = items.get(0).total;
        if (id > maxId) {
            maxId = id;
        }
        id = items.get(items.size() - 1).total;
        if (id < minId) {
            minId = id;
        }
        mailList.addAll(items);
        notifyDataSetChanged();
    }

    public class MailViewHolder {
        public int position;
        public ImageView pic;
        public TextView sender;
        public TextView title;
        public TextView sendTime;

        public void bindMail(int position, RecordData oneMail) {
            this.position = position;
            boolean isReaded = false;
            // Bit 0 of flags marks the mail as read. Read mails get the read icon and the normal
            // title color; unread ones get red.
            if ((oneMail.flags & Integer.valueOf("1")) != 0) {
                isReaded = true;
            }
            Bitmap pixmap = isReaded ? imageLoader.getIcon(R.mipmap.immail_readed) : imageLoader.getIcon(R.mipmap.immail);
            this.pic.setImageBitmap(pixmap);

            // The sender name is set when a MessageInfo is found for createdAt, and cleared otherwise.
            MessageInfo user = application.fileTransfer.getMessage(oneMail.createdAt);
            if (user != null) {
                this.sender.setText(user.getDisplayName());
            } else {
                this.sender.setText("");
            }

            Resources res = context.getResources();
            int color = res.getColor(R.color.ItemTitle_Readed);
            if (!isReaded) {
                color = res.getColor(R.color.red);
            }
            title.setTextColor(color);
            title.setText(oneMail.note);
            String timeStr = Fun.formatTime(oneMail.modifiedAt);
            sendTime.setText(timeStr);
        }
    }
}
