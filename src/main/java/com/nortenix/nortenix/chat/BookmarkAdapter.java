/*
 * Builds the flat row list for a two-level bookmark and group list: four header rows (depth 0),
 * each followed by its child rows (depth 1). The children come from four lists of Pairs read from
 * app.networkManager. populate must run before the list uses the adapter, because it sets app,
 * imageCache and inflater, which getView, refreshSources and insertRows rely on; the empty
 * constructor sets none of them. toggle expands a header by inserting its source list's children
 * after it, or collapses it by removing the child rows that follow. A row's type (1 to 4) links a
 * header and its children to one source list.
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

import app.protocol.GroupEntry;
import app.session.ImageManager;

import com.nortenix.globalData.Pair;
import com.nortenix.nortenix.IMApplication;
import com.nortenix.nortenix.R;

import java.util.ArrayList;

public class BookmarkAdapter extends BaseAdapter {
    private IMApplication app;
    private ImageManager imageCache;
    private LayoutInflater inflater;

    /**
     * One entry of the flat list. depth 0 marks a header and depth 1 a child. type selects the
     * source list toggle uses: 1 bookmarks, 2 adminGroups, 3 myGroups, 4 otherGroups. key holds
     * the constructor's second argument, which is either a fixed header string or a Pair's first
     * element.
     */
    public class BookmarkRow {
        /**
         * Read only for headers: it picks the icon in bind and decides whether toggle inserts or
         * removes children.
         */
        public boolean expanded = false;
        public int type = 0;
        public int depth = 0;
        public String label = "";
        public String key = "";

        BookmarkRow(int type, String GUID) {
            this.type = type;
            this.key = GUID;
        }
    }

    /**
     * The list the view actually shows, and every position in getView and toggle indexes into it.
     * Its order is always a header followed by that header's children, section after section.
     */
    protected ArrayList<BookmarkRow> rows = new ArrayList<BookmarkRow>();
    /**
     * Filled by refreshSources. toggle reads them again when re-expanding, so restored children
     * reflect the last refresh.
     */
    protected ArrayList<Pair> adminGroups = new ArrayList<Pair>();
    protected ArrayList<Pair> myGroups = new ArrayList<Pair>();
    protected ArrayList<Pair> bookmarks = new ArrayList<Pair>();
    protected ArrayList<Pair> otherGroups = new ArrayList<Pair>();

    @Override
    public int getCount() {
        return this.rows.size();
    }

    @Override
    public Object getItem(int position) {
        // A position at or past the end gives null instead of throwing.
        if(position >= rows.size())
            return null;

        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so a row's id changes whenever a toggle above it shifts the
        // rows.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        BookmarkViewHolder viewHolder = null;

        // Looked up before the recycle check, so position must be in range or get throws.
        BookmarkRow row = rows.get(position);
        if(convertView == null) {
            view = inflater.inflate(R.layout.layout_bookmark_item, null);
            viewHolder = new BookmarkViewHolder();
            viewHolder.spacer = view.findViewById(R.id.space);
            viewHolder.pic = (ImageView) view.findViewById(R.id.pic);
            viewHolder.title = (TextView) view.findViewById(R.id.title);
            view.setTag(viewHolder);
        } else {
            view = convertView;
            viewHolder = (BookmarkViewHolder) view.getTag();
        }

        // Recycled views can carry either colour, so the background is set on every call: headers
        // get ListView_Bkg1 and children are transparent.
        int bkg = row.depth == 0 ? R.color.ListView_Bkg1 : R.color.transparent;
        view.setBackgroundColor(view.getResources().getColor(bkg));
        viewHolder.bind(position, row);

        return view;
    }

    public class BookmarkViewHolder {
        public int position;
        public View spacer;
        public ImageView pic;
        public TextView title;

        public void bind(int position, BookmarkRow row) {
            this.position = position;

            // The spacer shows only for children, which indents them under their header.
            this.spacer.setVisibility(row.depth == 0 ? View.GONE : View.VISIBLE);

            // Children keep the group icon; headers replace it just below.
            Bitmap bitmap = imageCache.getIcon(R.mipmap.grp);
            // Section headers show a folder icon reflecting their state
            if(row.depth == 0) {
                int resourceId = row.expanded ? R.mipmap.expand : R.mipmap.folder;
                bitmap = imageCache.getIcon(resourceId);
            }

            BitmapDrawable avatarDrawable = new BitmapDrawable(app.getResources(), bitmap);
            pic.setImageDrawable(avatarDrawable);

            String label = row.label;
            title.setText(label);
        }

    }

    /**
     * Sets the collaborators before refreshSources runs, because refreshSources reads
     * app.networkManager. Sections are then added in a fixed order: bookmarks, admin groups, my
     * groups, other groups.
     */
    public void populate(IMApplication app, ImageManager imageCache, Context context) {
        this.app = app;
        this.imageCache = imageCache;
        this.inflater = LayoutInflater.from(context);

        this.refreshSources();
        BookmarkRow rowSub = new BookmarkRow(1, "2653AE02BD1044968E21ABAAA81863B4");
        // A header starts expanded exactly when children follow it. For example, 3 bookmarks gives
        // expanded true and 3 child rows, so the first toggle collapses them.
        rowSub.expanded = this.bookmarks.size() > 0;
        rowSub.label = context.getResources().getString(R.string.comm_bookmark);
        this.rows.add(rowSub);

        for(int i = 0; i < this.bookmarks.size(); i++) {
            Pair pair = bookmarks.get(i);
            rowSub = new BookmarkRow(1, pair.first);

            rowSub.depth = 1;
            // Falls back to the id when the pair has no display name.
            String label = pair.second == null ?  pair.first : pair.second;
            rowSub.label = label;
            rows.add(rowSub);
        }

        rowSub = new BookmarkRow(2, "0AAA934A2A664328A91CD1DF0442B523");
        rowSub.expanded = this.adminGroups.size() > 0;
        rowSub.label = context.getResources().getString(R.string.comm_grp_admin);
        this.rows.add(rowSub);
        for(int i = 0; i < this.adminGroups.size(); i++) {
            Pair pair = adminGroups.get(i);
            rowSub = new BookmarkRow(2, pair.first);

            rowSub.depth = 1;
            rowSub.label = pair.second;
            rows.add(rowSub);
        }

        rowSub = new BookmarkRow(3, "56B2E25B46A34A13B1E4E5B961060D51");
        rowSub.expanded = this.myGroups.size() > 0;
        rowSub.label = context.getResources().getString(R.string.comm_grp_my);
        this.rows.add(rowSub);
        for(int i = 0; i < this.myGroups.size(); i++) {
            Pair pair = myGroups.get(i);
            rowSub = new BookmarkRow(3, pair.first);

            rowSub.depth = 1;
            String label = pair.second == null ? pair.first : pair.second;
            rowSub.label = label;
            rows.add(rowSub);
        }

        rowSub = new BookmarkRow(4, "509D186C58CF4003A74644482C816BF3");
        rowSub.expanded = this.otherGroups.size() > 0;
        rowSub.label = context.getResources().getString(R.string.comm_grp_other);
        this.rows.add(rowSub);
        for(int i = 0; i < this.otherGroups.size(); i++) {
            Pair pair = otherGroups.get(i);
            rowSub = new BookmarkRow(4, pair.first);

            rowSub.depth = 1;
            String label = pair.second == null ? pair.first : pair.second;
            rowSub.label = label;
            rows.add(rowSub);
        }

        this.notifyDataSetChanged();
    }

    public BookmarkAdapter() {

    }

    /**
     * Takes the admin, bookmark and other-group lists straight from the network manager. myGroups
     * is built from the bookmark keys: a key with a known session becomes a Pair of the group's
     * guid and title, and a key with no session becomes a Pair built from the key alone.
     */
    public void refreshSources() {
        bookmarks.clear();
        myGroups.clear();
        adminGroups.clear();
        otherGroups.clear();

        adminGroups = app.networkManager.getSessionList();
        bookmarks = app.networkManager.getBookmarks();
        otherGroups = app.networkManager.getGroupBookmarks();

        ArrayList<String> ids = app.networkManager.getBookmarkKeys();
        for(int i = 0; i < ids.size(); i++) {
            String guid = ids.get(i);
            GroupEntry group = app.networkManager.getSession(guid);
            if(group == null) {
                myGroups.add(new Pair(guid));
                continue;
            }

            Pair pair = new Pair(group.guid, group.title);
            myGroups.add(pair);
        }
    }

    /**
     * Only headers react. Expanding inserts the matching type's source list right after the
     * header. Collapsing removes the non-header rows that follow, stopping at the next header or
     * the end. For example, with [H1, c, c, H2], toggle(0) removes index 1 twice and leaves [H1,
     * H2].
     */
    public void toggle(int position) {
        BookmarkRow row = rows.get(position);
        if(row.depth != 0)
            return;

        if (row.expanded == false) {
            row.expanded = true;
            int type = row.type;
            if (type == 1) {
                insertRows(bookmarks, position + 1, type);
            } else if (type == 3) {
                insertRows(myGroups, position + 1, type);
            } else if (type == 2) {
                insertRows(adminGroups, position + 1, type);
            } else if (type == 4) {
                insertRows(otherGroups, position + 1, type);
            }

        } else {
            row.expanded = false;

            // Remove the child rows below this header
            for (int i = position + 1; i < rows.size(); ) {
                if (rows.get(i).depth != 0)
                    rows.remove(i);
                else break;
            }
        }

        this.notifyDataSetChanged();
    }

    /**
     * Each child goes to pos + i, which keeps the source order. For example, with pos 1 and two
     * items, they land at 1 and 2, and the next header shifts down to 3.
     */
    protected void insertRows(ArrayList<Pair> source, int pos, int type) {
        Bitmap bitmap = imageCache.getIcon(R.mipmap.grp);

        for(int i = 0; i < source.size(); i++) {
            Pair pair = source.get(i);
            BookmarkRow rowSub = new BookmarkRow(type, pair.first);
            rowSub.depth = 1;
            String label = pair.second == null ? pair.first : pair.second;
            rowSub.label = label;
            rows.add(pos + i, rowSub);
        }
    }

}
