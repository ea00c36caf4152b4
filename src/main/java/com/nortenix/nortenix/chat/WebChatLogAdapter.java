/*
 * Shows a web chat transcript as a list of FileInfo rows in one shared layout, each drawn as a
 * left or right bubble. setMessages replaces the list with the given rows in reverse order, and
 * addMessage appends one row at the end; both notify the view. getView picks the side from
 * createTime, and the holder fills that side and hides the other. In both bindings, mimeType fills
 * the title, modifyTime the time and extra the body.
 */
package com.nortenix.nortenix.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.session.ImageManager;

import com.nortenix.globalData.FileInfo;
import com.nortenix.globalData.Fun;
import com.nortenix.globalData.MessageInfo;
import com.nortenix.nortenix.IMApplication;
import com.nortenix.nortenix.R;

import java.util.ArrayList;

public class WebChatLogAdapter extends BaseAdapter {

    /**
     * Package-visible so ChatFaceImageGetter can reach them through holder.adapter.
     */
    IMApplication app;
    ImageManager imageCache;
    private Context context = null;
    private LayoutInflater inflater;
    /**
     * Set only by setMessages.
     */
    public String chatId;
    public ArrayList<FileInfo> messages = new ArrayList<FileInfo>();

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        ChatLogViewHolder viewHolder = null;

        if(convertView == null) {
            // The layout's root must be a LinearLayout, because getView casts the row to set its
            // gravity.
            view = inflater.inflate(R.layout.layout_chat_log, null);

            viewHolder = new ChatLogViewHolder();
            viewHolder.leftTitle = (TextView) view.findViewById(R.id.title_l);
            viewHolder.rightTitle = (TextView) view.findViewById(R.id.title_r);
            viewHolder.leftTime = (TextView) view.findViewById(R.id.time_l);
            viewHolder.rightTime = (TextView) view.findViewById(R.id.time_r);
            viewHolder.leftPic = (ImageView) view.findViewById(R.id.pic_l);
            viewHolder.rightPic = (ImageView) view.findViewById(R.id.pic_r);
            viewHolder.contentText = (TextView) view.findViewById(R.id.content);

            view.setTag(viewHolder);
        } else {
            view = convertView;
            viewHolder = (ChatLogViewHolder) view.getTag();
        }

        FileInfo fileInfo = messages.get(position);
        // Entries with a create time are shown on the right side
        boolean isRight = fileInfo.createTime != 0;
        LinearLayout entryView = (LinearLayout) view;
        if(isRight) {
            // Gravity is set on every call because a recycled row may still carry the other side's
            // gravity.
            entryView.setGravity(Gravity.RIGHT);
            viewHolder.bindRight(position, fileInfo);
        }
        else {
            entryView.setGravity(Gravity.LEFT);
            viewHolder.bindLeft(position, fileInfo);

        }

        return view;
    }

    public WebChatLogAdapter(IMApplication app, Context context, ImageManager imageCache) {
        super();
        this.app = app;
        this.context = context;
        this.imageCache = imageCache;
        this.inflater = LayoutInflater.from(context);
    }

    // Stores the rows in reverse order and empties the given list
    public void setMessages(String id, ArrayList<FileInfo> rows) {
        this.chatId = id;
        messages.clear();
        for(FileInfo fileInfo : rows) {
            // Inserting each row at index 0 reverses the order: a, b, c becomes c, b, a.
            messages.add(0, fileInfo);
        }

        // The caller's list is emptied after copying, so any caller that keeps it will find it
        // empty.
        rows.clear();
        this.notifyDataSetChanged();
    }

    public void addMessage(FileInfo fileInfo) {
        // New messages go to the bottom, below the reversed history.
        messages.add(fileInfo);
        this.notifyDataSetChanged();
    }

    public class ChatLogViewHolder {
        /**
         * Gives the holder, and through it ChatFaceImageGetter, access to the adapter's imageCache
         * and app.
         */
        WebChatLogAdapter adapter = WebChatLogAdapter.this;
        Html.ImageGetter imageGetter = new ChatFaceImageGetter(this);

        public int position;
        public TextView leftTime;
        public TextView rightTime;
        public TextView leftTitle;
        public TextView rightTitle;
        public TextView contentText;
        public ImageView leftPic;
        public ImageView rightPic;

        /**
         * Hides the right-side views and shows the left ones. Both bind methods set visibility on
         * both sides because rows are reused across sides.
         */
        public void bindLeft(int position, FileInfo row) {
            String time = Fun.formatTime(row.modifyTime);
            rightTime.setVisibility(View.GONE);
            rightTitle.setVisibility(View.GONE);
            rightPic.setVisibility(View.GONE);

            this.position = position;

            leftPic.setVisibility(View.VISIBLE);
            // Incoming rows always get the fixed woman icon.
            Bitmap bitmap = imageCache.getIcon(R.mipmap.woman);
            BitmapDrawable avatarDrawable = new BitmapDrawable(app.getResources(), bitmap);
            leftPic.setImageDrawable(avatarDrawable);

            leftTitle.setVisibility(View.VISIBLE);
            leftTitle.setText(row.mimeType);

            leftTime.setVisibility(View.VISIBLE);
            leftTime.setText(time);

            contentText.setBackgroundResource(R.mipmap.chat_left);
            contentText.setGravity(Gravity.LEFT);
            // The text colour comes from the adapter's context resources.
            contentText.setTextColor(context.getResources().getColor(R.color.Chat_Log_Txt_Left));

            contentText.setText(row.extra);
        }

        public void bindRight(int position, FileInfo row) {
            String time = Fun.formatTime(row.modifyTime);
            leftTime.setVisibility(View.GONE);
            leftTitle.setVisibility(View.GONE);
            leftPic.setVisibility(View.GONE);

            this.position = position;

            // The avatar is the one fileTransfer holds for app.loginStamp, and it is set only when
            // that lookup is non-null.
            MessageInfo messageInfo = app.fileTransfer.getMessage(app.loginStamp);
            if(messageInfo != null) {
                rightPic.setVisibility(View.VISIBLE);
                Bitmap bitmap = imageCache.getAvatar(messageInfo);
                BitmapDrawable avatarDrawable = new BitmapDrawable(app.getResources(), bitmap);
                rightPic.setImageDrawable(avatarDrawable);
            }

            rightTitle.setVisibility(View.VISIBLE);
            rightTitle.setText(row.mimeType);

            rightTime.setVisibility(View.VISIBLE);
            rightTime.setText(time);

            contentText.setBackgroundResource(R.mipmap.chat_right);
            contentText.setGravity(Gravity.RIGHT);
            contentText.setTextColor(context.getResources().getColor(R.color.Chat_Log_Txt_Right));

            contentText.setText(row.extra);
        }

    }
}
