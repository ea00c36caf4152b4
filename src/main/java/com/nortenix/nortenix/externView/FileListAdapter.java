/*
 * Backs an Android list that shows either one folder's entries or a list of public-share owners,
 * with per-row transfer progress. showFolder and showPublicShares replace the items list and
 * record the current path and parent id. updateProgress and setItemFinished then find a row by its
 * key and update its byte counts. getView reuses row views through a ViewHolder whose bind picks
 * the icon, size text and progress bar, and every method that changes items calls
 * notifyDataSetChanged so the list redraws.
 */
package com.nortenix.nortenix.externView;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.data.CryptoUtil;
import app.data.ContactInfo;
import app.data.ScheduleEntry;

import com.nortenix.globalData.Fun;
import com.nortenix.nortenix.IMApplication;
import com.nortenix.nortenix.R;

import app.session.ImgManager;

import java.util.ArrayList;

public class FileListAdapter extends BaseAdapter {
    public ArrayList<FileItem>items =  new ArrayList<>();
    private IMApplication app;
    private ImgManager fileManager;
    private Context context;
    private LayoutInflater inflater;

    public String currentPath = null;
    /**
     * Starts at Integer.MAX_VALUE, and showPublicShares resets it to that same value, while
     * showFolder stores the caller's id.
     */
    public long parentId = Integer.MAX_VALUE;


    public FileListAdapter(IMApplication app, ImgManager m, Context c) {
        this.context = c;
        this.app = app;
        this.fileManager = m;
        this.inflater = LayoutInflater.from(c);
    }

    /**
     * bind treats a size of 0 as a folder, and a row whose key is null is never matched by the
     * progress methods.
     */
    public class FileItem{
        public String name = "";
        public long   size = 0;
        public long   transferred = 0;
        public String key = null;
        public String kind = "";
        public String path = "";
        public long   parentIdOf = 0;
        public boolean finished = false;

        FileItem() {}
    }

    public void showFolder(boolean hasLast, long parentId, String path, ArrayList<ScheduleEntry> arr){
        // A null array returns early and leaves the previous rows and path in place.
        if(arr == null){
            return;
        }
        items.clear();
        this .parentId = parentId;
        this.currentPath = path;

        // entry for going up one level
        if(hasLast){
            FileItem item = new FileItem();
            item.name = "..";
            item.size = 0;
            item.parentIdOf = this.parentId;
            items.add(item);
        }

        for(ScheduleEntry sd : arr){
            FileItem item = new FileItem();
            item.parentIdOf = parentId;
            item.name = sd.title;
            // The row's size comes from the entry's endTime and its kind from location.
            item.size = sd.endTime;
            item.kind = sd.location;

            // The path is joined with no separator added, so path "docs/" and title "a.txt" give
            // "docs/a.txt"; a null or empty path gives the title alone.
            if(path != null && path.length() > 0) {
                item.path = path + sd.title;
            }  else {
                item.path = sd.title;
            }
            // The key is built from the full path, and updateProgress and setItemFinished compare
            // against it.
            item.key = CryptoUtil.makeKey(item.path, true);
            items.add(item);
        }
        notifyDataSetChanged();
    }

    public void showPublicShares(ArrayList<Long> arr){
        if(arr == null){
            return;
        }
        items.clear();
        currentPath = null;
        parentId = Integer.MAX_VALUE;

        // The leading public-share row has parentIdOf 0 and no key, so progress updates never
        // touch it.
        FileItem item = new FileItem();
        item.name = context.getString(R.string.comm_sharepublic);
        item.parentIdOf = 0;
        items.add(item);

        for(Long contactId : arr){
            ContactInfo sf = app.contactsLoader.getContact(contactId);
            // Contacts the loader cannot resolve are skipped, so there may be fewer rows than ids
            // plus one.
            if(sf == null){
                continue;
            }
            item = new FileItem();
            item.name = sf.describe(true);
            item.parentIdOf = contactId;
            items.add(item);
        }
        notifyDataSetChanged();
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    /**
     * Scans the rows in order and updates only the first whose key matches, clearing finished. The
     * key must be non-null whenever any row has a key. Returns false, with no redraw, when nothing
     * matches.
     */
    public boolean updateProgress(String key, long tSize, long pass) {
        boolean ret = false;
        if(items.size() <= 0){
            return false;
        }
        for(FileItem d : items){
            if(d.key == null){
                continue;
            }
            if(key.equals(d.key)){
                ret = true;
                d.finished = false;
                d.size = tSize;
                d.transferred = pass;
                break;
            }
        }
        if(ret) {
            notifyDataSetChanged();
        }
        return ret;
    }

    /**
     * Works like updateProgress but marks the matched row finished.
     */
    public boolean setItemFinished(String key, long tSize, long pass) {
        boolean ret = false;
        if(items.size() <= 0){
            return false;
        }
        for(FileItem d : items){
            if(d.key == null){
                continue;
            }
            if(key.equals(d.key)){
                ret = true;
                d.finished = true;
                d.size = tSize;
                d.transferred = pass;
                break;
            }
        }

        if(ret) {
            notifyDataSetChanged();
        }
        return ret;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they change whenever the rows are rebuilt.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        if (view == null)
        {
            view = inflater.inflate(R.layout.layout_sharefile_list, null);

            viewHolder = new ViewHolder();
            viewHolder.icon = (ImageView) view.findViewById(R.id.pic);
            viewHolder.titleView = (TextView) view.findViewById(R.id.title);
            viewHolder.sizeView = (TextView) view.findViewById(R.id.size);
            viewHolder.progressBar = (ProgressBar) view.findViewById(R.id.progress);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        // Recycled views keep their old state, so bind sets every view, including both visibility
        // cases.
        viewHolder.bind(position, items.get(position));
        return view;
    }

    public class ViewHolder {
        public ProgressBar progressBar;
        public ImageView icon;
        public TextView titleView;
        public TextView sizeView;
        public int position;

        public void bind(int position, FileItem dl){
            this.position = position;
            Bitmap bmp = null;

            // Any row with size 0, the ".." row included, gets the folder icon, and other rows get
            // the file icon.
            if(dl.size == 0){
                if(dl.name.equals("..")){
                    bmp = fileManager.getResourceBitmap(R.mipmap.folder_item);
                } else {
                    bmp = fileManager.getResourceBitmap(R.mipmap.folder_item);
                }
            } else {
                bmp = fileManager.getResourceBitmap(R.mipmap.file_item);
            }

            // A missing bitmap hides the icon rather than leaving a stale one from a recycled row.
            if(bmp != null){
                icon.setImageBitmap(bmp);
                icon.setVisibility(View.VISIBLE);
            } else {
                icon.setVisibility(View.GONE);
            }
            titleView.setText(dl.name);

            if(dl.size != 0) {
                sizeView.setText(Fun.formatFileSize(dl.size));
            } else {
                sizeView.setText("");
            }

            // The bar shows only while transferred is strictly between 0 and size, so the check
            // also keeps size from being 0 in the division below. For example, 250 of 1000 gives
            // 25. The product is computed in long before the cast to int.
            if(dl.transferred > 0 && dl.transferred < dl.size){
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setMax(100);
                int cent = (int)(dl.transferred * 100 / dl.size);
                progressBar.setProgress(cent);
            } else {
                progressBar.setVisibility(View.GONE);
            }
        }
    }

}
