/*
 * Feeds a search list from one of two backing lists: chat items or search results. The public
 * showMessageList flag picks which list drives getCount, getItem and getView. setMessageList
 * replaces the chat items and selects them, appendUsers adds to the results and selects those, and
 * clearResults empties both without changing the flag. getView recycles rows through a
 * SearchViewHolder stored as the row's tag and hands the item to the holder's matching bind
 * method.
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

import com.nortenix.globalData.ChatItem;
import com.nortenix.globalData.Fun;
import com.nortenix.globalData.SearchResult;
import com.nortenix.nortenix.IMApplication;
import com.nortenix.nortenix.R;

import java.util.ArrayList;

public class SearchAdapter extends BaseAdapter {
    /**
     * Read on every getCount, getItem and getView call, so changing it directly must be followed
     * by notifyDataSetChanged for the list to re-read counts.
     */
    public boolean showMessageList = true;
    private IMApplication application;
    private ImageManager imageLoader;
    private Context context;
    private LayoutInflater inflater;

    private ArrayList<SearchResult> userList = new ArrayList<SearchResult>();
    private ArrayList<ChatItem> messageList = new ArrayList<ChatItem>();


    public SearchAdapter(IMApplication app, ImageManager loader, Context context) {
        this.application = app;
        this.imageLoader = loader;
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    public void setMessageList(ArrayList<ChatItem> items) {
        showMessageList = true;
        messageList.clear();
        messageList.addAll(items);
        notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        return (showMessageList?messageList:userList).size();
    }

    @Override
    public Object getItem(int position) {
        return (showMessageList?messageList:userList).get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row's position doubles as its id, so ids shift when the lists change.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SearchViewHolder holder = null;
        // A new row is inflated and its child views are looked up once. Recycled rows reuse the
        // holder saved in the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.layout_search_item, null);
            holder = new SearchViewHolder();
            holder.recordLayout=(LinearLayout)convertView.findViewById(R.id.record_use);
            holder.pic = (ImageView) convertView.findViewById(R.id.pic);
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.content = (TextView) convertView.findViewById(R.id.content);
            holder.time = (TextView) convertView.findViewById(R.id.time);
            convertView.setTag(holder);
        } else {
            holder = (SearchViewHolder) convertView.getTag();
        }

        if(showMessageList){
            holder.bindMessage(position, (ChatItem)getItem(position));
        }else{
            holder.bindUser(position, (SearchResult)getItem(position));
        }

        return convertView;
    }
    /**
     * Adds to the existing results rather than replacing them, so a fresh result set needs
     * clearResults first.
     */
    public void appendUsers(ArrayList<SearchResult> items) {
        showMessageList = false;
        userList.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Both lists are emptied but showMessageList keeps its value, so the next append or set
     * decides which list is shown.
     */
    public void clearResults() {
        messageList.clear();
        userList.clear();
        notifyDataSetChanged();
    }

    public class SearchViewHolder{
        public int position;
        public LinearLayout recordLayout;
        public ImageView pic;
        public TextView title;
        public TextView content;
        public TextView time;

        public void bindMessage(int position, ChatItem item){
            this.position = position;

            // Hides the record area and icon first, since a recycled row may still show them from
            // a user binding.
            recordLayout.setVisibility(View.GONE);
            pic.setVisibility(View.GONE);
            // An icon is shown only when maxCount is exactly 20. For example, an item with an
            // empty title pair gets the grp icon, and any other title gets the menu_msg icon.
            if(item.maxCount == 20){
                Bitmap pixmap = null;
                if(Fun.PairUtil.isEmptyPair(item.title)){
                    pixmap = imageLoader.getIcon(R.mipmap.grp);
                }else{
                    pixmap = imageLoader.getIcon(R.mipmap.menu_msg);
                }

                // If getIcon returns null, the icon view stays hidden.
                if (pixmap != null) {
                    this.pic.setImageBitmap(pixmap);
                    this.pic.setVisibility(View.VISIBLE);
                }
            }

            title.setText(item.subtitle);
        }

        public void bindUser(int position, SearchResult oneContact) {
            this.position = position;

            recordLayout.setVisibility(View.VISIBLE);
            pic.setVisibility(View.VISIBLE);

            Bitmap pixmap = null;
            // Type values other than 1 to 4 pick no icon, and the icon view is cleared.
            if (oneContact.type == 1) {
                pixmap = imageLoader.getIcon(R.mipmap.man);
            }else if (oneContact.type == 2) {
                pixmap = imageLoader.getIcon(R.mipmap.menu_org);
            }else if (oneContact.type == 4) {
                pixmap = imageLoader.getIcon(R.mipmap.menu_msg);
            }else if (oneContact.type == 3) {
                pixmap = imageLoader.getIcon(R.mipmap.grp);
            }

            // A null bitmap clears the view, so a recycled row does not keep the previous
            // contact's icon.
            if (pixmap != null) {
                this.pic.setImageBitmap(pixmap);
            } else {
                this.pic.setImageDrawable(null);
            }

            title.setText(oneContact.title);
            content.setText(oneContact.content);
            // A time of 0 hides the time view. Any other value is formatted by Fun.formatTime and
            // shown.
            if(oneContact.time!=0){
                String timeStr = Fun.formatTime(oneContact.time);
                time.setText(timeStr);
                time.setVisibility(View.VISIBLE);
            }else{
                time.setVisibility(View.GONE);
            }
        }
    }
}
