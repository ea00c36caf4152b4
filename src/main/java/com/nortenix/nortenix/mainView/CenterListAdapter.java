/*
 * Keeps the ordered list of center entries behind a list view and renders each row. Entries whose
 * unread field has bit 1 set stay at the top: toggleTop sets the bit and moves the entry to index
 * 0, insertSorted places new or merged entries among the rest by descending updateTime, and
 * getView paints flagged rows with the top color. The pinned field works as a count that mergeItem
 * raises, the read methods zero, and the row shows in red while it is nonzero. Changes that must
 * persist go to the DB component, either through its handler or through the application's timer
 * manager.
 */
package com.nortenix.nortenix.mainView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortenix.globalData.ChatItem;
import com.nortenix.globalData.Fun;
import com.nortenix.globalData.GlobalConfig;
import com.nortenix.globalData.SessionInfo;
import com.nortenix.nortenix.IMApplication;
import com.nortenix.nortenix.R;

import app.session.ImageManager;

import java.util.ArrayList;
import java.util.List;

public class CenterListAdapter extends BaseAdapter{

    private IMApplication app=null;
	private Context context=null;
    private ImageManager imageLoader = null;
    private LayoutInflater inflater = null;
    /**
     * Every method changes this public list in place; a caller that edits it directly has to call
     * notifyDataSetChanged itself so the view catches up.
     */
    public ArrayList<ChatItem> items = new ArrayList<ChatItem>();

    public CenterListAdapter(IMApplication application, Context ctx, ImageManager itemLoader) {
        this.imageLoader = itemLoader;
        this.app=application;
        this.context = ctx;
        this.inflater = LayoutInflater.from(ctx);
        notifyDataSetChanged();
    }

    public void clearItems(boolean refresh) {
        items.clear();
        if (refresh) {
            notifyDataSetChanged();
        }
    }

    public void addItem(ChatItem item) {

        // A match updates and repositions the existing entry, so a new entry is inserted only when
        // nothing matched.
        boolean found = mergeItem(item);
        if (found) {
            return;
        }

        insertSorted(item);
        notifyDataSetChanged();
    }

    /**
     * Match rule: when maxCount is below 100, both maxCount and title must be equal; from 100 up
     * there is one entry per maxCount. On a match the incoming item takes the old lastSync and
     * unread count, and the old entry takes the new time, avatarUrl and subtitle. Returns false,
     * with the list untouched, when nothing matches.
     */
    public boolean mergeItem(ChatItem item) {

        // Read before the loop because item.pinned is overwritten on a match. Example: an incoming
        // pinned of 3 on an entry holding 2 leaves 3 on both, since the old count rises by one,
        // not by the incoming value.
        boolean top = (item.pinned != 0);
        ArrayList<ChatItem> toBeUpdated = this.items;

        for (ChatItem oItem : toBeUpdated) {
            boolean found = false;
            if (item.maxCount < 100) {
                found = item.maxCount == oItem.maxCount && oItem.title.compareTo(item.title) == 0;
            } else {
                found = item.maxCount == oItem.maxCount;
            }
            if (found) {
                item.lastSync = oItem.lastSync;
                oItem.updateTime = item.updateTime;
                if (top) {
                    oItem.pinned += 1;
                }
                item.pinned = oItem.pinned;
                oItem.avatarUrl = Fun.copyString(item.avatarUrl);
                oItem.subtitle = Fun.copyString(item.subtitle);

                // items not pinned to the top are moved to their place by time
                if ((oItem.unread & 1) == 0) {
                    // Removing inside the for-each loop works only because the method returns
                    // right after; another iteration would throw ConcurrentModificationException.
                    toBeUpdated.remove(oItem);
                    // Reinsertion places the entry by its new updateTime; entries flagged as top
                    // keep their index.
                    insertSorted(oItem);
                }
                notifyDataSetChanged();
                return true;
            }
        }
        return false;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get( position );
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A recycled row already carries its ViewHolder as a tag, so the findViewById lookups
        // happen once per inflated row.
        if (convertView != null) {
            viewHolder = (ViewHolder) convertView.getTag();
        } else {
            convertView = inflater.inflate(R.layout.layout_center_item, null);
            viewHolder = new ViewHolder();
            viewHolder.icon = (ImageView) convertView.findViewById(R.id.pic);
            viewHolder.titleView = (TextView) convertView.findViewById(R.id.title);
            viewHolder.descView = (TextView) convertView.findViewById(R.id.desc);
            viewHolder.timeView = (TextView) convertView.findViewById(R.id.time);
            convertView.setTag(viewHolder);
        }

        ChatItem chatItem = items.get(position);
        // Both branches set a color because a recycled row keeps the background of the entry it
        // showed before.
        if ((chatItem.unread & 1) != 0) {
            convertView.setBackgroundColor(context.getResources().getColor(R.color.ItemTitle_Top));
        } else {
            convertView.setBackgroundColor(0);
        }
        viewHolder.bind(app.userSettings, context, imageLoader, position, chatItem);
        return convertView;
    }

    public boolean appendItems(List<ChatItem> data, int total) {

        boolean hasTop = false;
        // The scan covers the whole list, not only the appended data, so the result says whether
        // any entry has a positive pinned count.
        this.items.addAll(data);
        for (int i = 0; i < this.items.size(); i++) {
            ChatItem chatItem = items.get(i);
            if (chatItem.pinned > 0) {
                hasTop = true;
                break;
            }
        }
        notifyDataSetChanged();
        return hasTop;
    }

    public void removeItem(long lastSync, int position) {
        // Read before removal so its lastSync can be sent to the DB after the list changes;
        // without a DB handler the row leaves the list but no delete is sent.
        ChatItem ditem = items.get(position);
        this.items.remove(position);
        notifyDataSetChanged();

        Handler handler = app.getHandler(GlobalConfig.ComponentType.DB);
        if (handler == null) {
            return;
        }
        handler.sendMessage(handler.obtainMessage(GlobalConfig.EventType.DB_CENTER_DEL.ordinal(), new Long(ditem.lastSync)));
    }

    public void insertSorted(ChatItem item) {
        int topEnd = GlobalConfig.maxInt;
        boolean inserted = false;
        // Entries with bit 1 of unread set are skipped, so top entries never move and the item
        // lands before the first other entry with a strictly older updateTime. Example: [T(top),
        // A(50), B(30)] plus an item at 40 gives [T, A, item, B]; an item at 10, or one that only
        // ties, goes after the others.
        for (int i = 0; i < this.items.size(); ++i) {
            ChatItem aItem = this.items.get(i);
            if ((aItem.unread & 1) == 0) {
                if (topEnd == GlobalConfig.maxInt) {
                    topEnd = i;
                }

                if (aItem.updateTime < item.updateTime) {
                    this.items.add(i, item);
                    inserted = true;
                    break;
                }
            }
        }
        if (!inserted) {
            this.items.add(this.items.size(), item);
        }
    }

    public ChatItem clearUnreadByGuid(String guid) {

        ChatItem notification = null;
        for (ChatItem centerItem : this.items) {
            // Only entries with maxCount 20 are checked; the view is refreshed even when nothing
            // matched, and null is returned then.
            if (centerItem.maxCount == 20 && centerItem.title.compareTo(guid) == 0) {
                centerItem.pinned = 0;
                notification = centerItem;
                break;
            }
        }

        notifyDataSetChanged();
        return notification;
    }

    public boolean hasUnread() {
        for (ChatItem aItem : items) {
            if (aItem.pinned > 0) {
                return true;
            }
        }
        return false;
    }

    public boolean markReadAndHasUnread(int type, String xid) {
        boolean has_unread = false;
        // Every matching entry is zeroed and saved, not only the first; the unread test runs after
        // zeroing, so the result counts only entries still left with a positive value.
        for (ChatItem item : this.items) {
            if (item.maxCount == type && item.title.equals(xid)) {
                item.pinned = 0;
                notifyDataSetChanged();

                app.timerManager.sendDbMessage(GlobalConfig.EventType.DB_CENTER_UPDATE.ordinal(), item, 8);
            }
            if (item.pinned > 0) {
                has_unread = true;
            }
        }
        return has_unread;
    }

    public ChatItem markItemRead(int position) {

        ChatItem item = items.get(position);
        if (item == null) {
            return null;
        }

        item.pinned = 0;
        notifyDataSetChanged();

        app.timerManager.sendDbMessage(GlobalConfig.EventType.DB_CENTER_UPDATE.ordinal(), item, 8);
        return item;
    }

    public ChatItem toggleTop(long lastSync, int position) {

        ChatItem ditem = null;
        ditem = items.get(position);
        // Setting the flag moves the entry to index 0, ahead of other top entries; clearing it
        // leaves the entry where it is until a later merge reinserts it by time.
        if ((ditem.unread & 1) == 0) {
            ditem.unread |= 1;
            this.items.remove(position);
            this.items.add(0, ditem);
        } else {
            ditem.unread = (ditem.unread & ~1);
        }
        notifyDataSetChanged();
        app.timerManager.sendDbMessage(GlobalConfig.EventType.DB_CENTER_UPDATE.ordinal(), ditem, 16);
        return ditem;
    }

    public void updateGroupState(long groupId, int state, int bdg) {

        boolean changed = false;
        for (ChatItem item : this.items) {
            // A refresh happens only for a maxCount 20 entry with a non-empty pair title whose
            // value, parsed against userSettings.startTime, equals groupId; no entry is changed.
            if (item.maxCount == 20 && !Fun.PairUtil.isEmptyPair(item.title)
                && Fun.PairUtil.parseOtherValue(item.title, app.userSettings.startTime) == groupId) {
                changed = true;
                break;
            }
        }

        if (changed) {
            notifyDataSetChanged();
        }
    }

    public ChatItem setItemTitle(int type, String guid, String title) {

        ChatItem item = null;
        for (ChatItem sitem : this.items) {
            // Only the first match changes; subtitle is the text shown in the row's title view.
            if (sitem.maxCount == type && sitem.title.equals(guid)) {
                sitem.subtitle = title;
                item = sitem;
                break;
            }
        }

        if (item != null) {
            notifyDataSetChanged();
        }

        return item;
    }

    static public class ViewHolder{

        public ImageView icon;
        public TextView titleView;
        public TextView descView;
		public TextView timeView;
        public int position;

        /**
         * The icon depends on maxCount: 20 shows the group icon for an empty pair title and
         * otherwise the avatar of the id parsed from the title, 30 to 50 and 100 to 130 map to
         * fixed icons, and any other value leaves bm null.
         */
        public void bind(SessionInfo userSettings, Context ctx, ImageManager imageLoader, int i, ChatItem item) {

            this.position = i;
            Bitmap bm = null;
            // icon by item type
            if (item.maxCount == 20) {
                bm = Fun.PairUtil.isEmptyPair(item.title) ? imageLoader.getIcon( R.mipmap.grp ) :
                        imageLoader.getUserAvatar(Fun.PairUtil.parseOtherValue(item.title, userSettings.startTime));
            } else if (item.maxCount == 100) {
                bm = imageLoader.getIcon( R.mipmap.announce );
            } else if (item.maxCount == 110) {
                bm = imageLoader.getIcon( R.mipmap.remind );
            } else if (item.maxCount == 120) {
                bm = imageLoader.getIcon( R.mipmap.msgsign );
            } else if (item.maxCount == 130) {
                bm = imageLoader.getIcon( R.mipmap.immail );
            } else if (item.maxCount == 30) {
                bm = imageLoader.getIcon( R.mipmap.webmsg );
            } else if (item.maxCount == 40) {
                bm = imageLoader.getIcon( R.mipmap.sysmsg );
            } else if (item.maxCount == 50) {
                bm = imageLoader.getIcon( R.mipmap.warning );
            }

            BitmapDrawable bd = new BitmapDrawable(ctx.getApplicationContext().getResources(), bm);
            this.icon.setImageDrawable(bd);
            this.titleView.setText(item.subtitle);

            // avatarUrl fills the description line, drawn red while pinned is nonzero; updateTime
            // is shown through Fun.formatTime.
            this.descView.setText(item.avatarUrl);
            this.descView.setTextColor(ctx.getResources().getColor(item.pinned == 0 ? R.color.gray_light : R.color.red));
            String da_ext = Fun.formatTime(item.updateTime);
            this.timeView.setText(da_ext);
        }
    }

}
