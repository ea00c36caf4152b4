/*
 * Backs a chat-log list where each FileMeta2 appears as an outgoing bubble on the right or an
 * incoming one on the left. Callers load a session's history with setMessages, which reverses it
 * into the public messages list, and append live messages with addMessage; both notify the list so
 * it redraws. getView reuses rows through a ChatViewHolder tag and picks bindLeft or bindRight
 * from the message's size field. Each of those hides the other side's views, so a recycled row
 * never shows both sides. The bubble text comes from checksum, the title from contentType and the
 * time from modified.
 */
package ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.data.ContactInfo;
import app.data.FileMeta2;

import com.nortenix.globalData.Fun;
import com.nortenix.nortenix.IMApplication;
import com.nortenix.nortenix.R;

import app.session.ImgManager;

import java.util.ArrayList;

public class ChatLogAdapter extends BaseAdapter {
    private IMApplication app;
    private ImgManager dataSource;

    private LayoutInflater inflater = null;
    private Context context;

    /**
     * Set only by setMessages, recording which session the current messages belong to.
     */
    public String sessionId;
    public ArrayList messages = new ArrayList();

    public ChatLogAdapter(IMApplication application, Context context, ImgManager dataSource)
    {
        this.app = application;
        this.context = context;
        this.dataSource = dataSource;
        inflater = LayoutInflater.from(context);
    }
    /**
     * Appends at the end of the list and redraws at once; as with any adapter notification this
     * must run on the UI thread.
     */
    public void addMessage(FileMeta2 message) {
        messages.add(message);
        notifyDataSetChanged();
    }

    /**
     * Each history item is inserted at index 0, so order is reversed: history [A, B, C] becomes
     * messages [C, B, A]. The caller's list is cleared afterwards, so it is empty when this
     * returns.
     */
    public void setMessages(String session, ArrayList history) {
        sessionId = session;

        messages.clear();
        for (Object itemObject:history) {
            FileMeta2 message = (FileMeta2)itemObject;
            messages.add(0, message);
        }
        history.clear();
        notifyDataSetChanged();
    }

    public int getCount() {
        return messages.size();
    }

    public Object getItem(int position) {
        return messages.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ChatViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.layout_chat_log, null);
            holder = new ChatViewHolder();

            holder.leftTitle = (TextView)convertView.findViewById(R.id.title_l);
            holder.rightTitle = (TextView)convertView.findViewById(R.id.title_r);

            holder.leftTime = (TextView)convertView.findViewById(R.id.time_l);
            holder.rightTime = (TextView)convertView.findViewById(R.id.time_r);

            holder.leftAvatar = (ImageView)convertView.findViewById(R.id.pic_l);
            holder.rightAvatar = (ImageView)convertView.findViewById(R.id.pic_r);

            holder.content = (TextView)convertView.findViewById(R.id.content);

            convertView.setTag(holder);
        } else {
            holder = (ChatViewHolder)convertView.getTag();
        }

        // A non-zero size marks an outgoing message and zero an incoming one. The root view is
        // cast to LinearLayout, so layout_chat_log must have a LinearLayout root; its gravity
        // pushes the whole row to the matching side.
        FileMeta2 message = (FileMeta2)messages.get(position);
        boolean outgoing = (message.size != 0);

        LinearLayout linearLayout = (LinearLayout)convertView;
        if (outgoing) {
            linearLayout.setGravity(Gravity.RIGHT);
            holder.bindRight(position, message);

        } else {
            linearLayout.setGravity(Gravity.LEFT);
            holder.bindLeft(position, message);
        }

        return convertView;
    }

    public class ChatViewHolder {
        public int position;
        public TextView leftTitle;
        public TextView rightTitle;
        public TextView leftTime;
        public TextView rightTime;
        public ImageView leftAvatar;
        public ImageView rightAvatar;
        public TextView content;

        /**
         * Resolves image sources of the form prefix/name, as Html.fromHtml asks for img tags.
         * 'face/x' loads emoticon x, 'screen/x' loads a screen bitmap for x, and any other prefix
         * or a missing bitmap gives null. Bounds are set to the bitmap's own size because a
         * drawable with empty bounds draws nothing. A source without '/' leaves pics with one
         * element, so pics[1] throws for the two known prefixes.
         */
        Html.ImageGetter imageGetter = new Html.ImageGetter() {
            public Drawable getDrawable(String source) {
                String pics[] = source.split("/");

                if (pics[0].equals("face") == true) {
                    Bitmap image = dataSource.getEmoticonBitmap(pics[1]);
                    if (image == null) return null;

                    Drawable drawable = new BitmapDrawable(app.getResources(), image);
                    drawable.setBounds(0, 0, image.getWidth(), image.getHeight());
                    return drawable;
                }

                if (pics[0].equals("screen") == true) {
                    Bitmap image = dataSource.getScreenBitmap(4, pics[1]);
                    if (image == null) return null;

                    Drawable drawable = new BitmapDrawable(app.getResources(), image);
                    drawable.setBounds(0, 0, image.getWidth(), image.getHeight());
                    return drawable;
                }

                return null;
            }
        };

        /**
         * Incoming side. Hides the three right-hand views and shows the left ones, using a fixed
         * resource avatar instead of one per contact.
         */
        public void bindLeft(int pos, FileMeta2 message) {
            String time = Fun.formatDateTime(message.modified);

            rightTime.setVisibility(View.GONE);
            rightTitle.setVisibility(View.GONE);
            rightAvatar.setVisibility(View.GONE);

            this.position = pos;
            this.leftAvatar.setVisibility(View.VISIBLE);

            Bitmap leftBitmap = dataSource.getResourceBitmap(R.mipmap.woman);
            BitmapDrawable leftDrawable = new BitmapDrawable(app.getResources(), leftBitmap);
            this.leftAvatar.setImageDrawable(leftDrawable);

            this.leftTitle.setVisibility(View.VISIBLE);
            this.leftTitle.setText(message.contentType);

            this.leftTime.setVisibility(View.VISIBLE);
            this.leftTime.setText(time);

            // Background, gravity and colour are reset on every bind because the single content
            // view serves both sides, and a recycled row may still carry the other side's styling.
            this.content.setBackgroundResource(R.mipmap.chat_left);
            this.content.setGravity(Gravity.LEFT);
            this.content.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.Chat_Log_Txt_Left));
            this.content.setText(message.checksum);
        }

        /**
         * Outgoing side. Hides the left views and looks up a contact keyed by app.lastSyncTime to
         * draw the right-hand avatar.
         */
        public void bindRight(int pos, FileMeta2 message) {
            String time = Fun.formatDateTime(message.modified);

            leftTime.setVisibility(View.GONE);
            leftTitle.setVisibility(View.GONE);
            leftAvatar.setVisibility(View.GONE);

            this.position = pos;
            ContactInfo contact = app.contactsLoader.findContact(app.lastSyncTime);
            // The right avatar is made visible and given a new image only when the lookup finds a
            // contact. Otherwise its visibility and drawable stay as the previous bind left them.
            if (contact != null) {
                this.rightAvatar.setVisibility(View.VISIBLE);
                Bitmap rightBitmap = dataSource.getAvatar(contact);
                BitmapDrawable rightDrawable = new BitmapDrawable(app.getResources(), rightBitmap);
                this.rightAvatar.setImageDrawable(rightDrawable);
            }

            this.rightTitle.setVisibility(View.VISIBLE);
            this.rightTitle.setText(message.contentType);
            this.rightTime.setVisibility(View.VISIBLE);
            this.rightTime.setText(time);

            this.content.setBackgroundResource(R.mipmap.chat_right);
            this.content.setGravity(Gravity.RIGHT);
            this.content.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.Chat_Log_Txt_Right));
            this.content.setText(message.checksum);
        }
    }
}
