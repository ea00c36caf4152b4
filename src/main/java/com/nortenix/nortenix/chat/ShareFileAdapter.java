/*
 * Backs the shared-file list with an ArrayList of FileEntry rows that setItems replaces as a
 * whole. Each row's progress is found by its digest in updateProgress and drawn by
 * ViewHolder.bind. getItemId returns the position, which the activity's context menu relies on to
 * find the row.
 */
package com.nortenix.nortenix.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nortenix.globalData.FileEntry;
import com.nortenix.globalData.Fun;
import com.nortenix.nortenix.IMApplication;
import com.nortenix.nortenix.R;
import app.session.ImageManager;

import java.util.ArrayList;

public class ShareFileAdapter extends BaseAdapter{
	
	public ArrayList<FileEntry> items = new ArrayList<FileEntry>();
	private Context context;
	private IMApplication app;
	private ImageManager sessionHelper;
	private LayoutInflater inflater;
	public ShareFileAdapter (IMApplication app, ImageManager sessionHelper,Context ctx){
		this.context = ctx;
		this.app = app;
		this.sessionHelper = sessionHelper;
		this.inflater = LayoutInflater.from(ctx);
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
		// Ids equal positions, so a context menu's row id can be used directly as an index into
		// items.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder h = null;
		// A new row is inflated and its child views are cached in a ViewHolder tag; recycled rows
		// reuse that holder.
		if (convertView == null){
			convertView = this.inflater.inflate(R.layout.layout_sharefile_list, null);	
			h = new ViewHolder();
			h.icon = (ImageView) convertView.findViewById(R.id.pic);
			h.titleView = (TextView) convertView.findViewById(R.id.title);
			h.sizeView = (TextView) convertView.findViewById(R.id.size);
			h.progressBar = (ProgressBar) convertView.findViewById(R.id.progress);
			
			convertView.setTag(h);
		}
		else{
			h = (ViewHolder)convertView.getTag();
		}
		
		h.bind(position, items.get(position));
		return convertView;
	}

	/**
	 * A null list is ignored and the old rows stay. Otherwise the given list itself becomes the
	 * backing list.
	 */
	public void setItems(ArrayList<FileEntry> replyItems){
		if(replyItems == null)
			return;
	    this.items = replyItems;
		this.notifyDataSetChanged();
	}
	/**
	 * Updates only the first row whose non-null digest equals key. Once done reaches total, the
	 * digest is cleared, so later reports with that key no longer match the row. The list is
	 * redrawn only when a row changed.
	 */
	public void updateProgress(String key,long totalSize, long doneSize){
		if(this.items == null )
			return ;
		boolean isModified = false;
		for(FileEntry item : items){
			if(item.digest == null)
				continue;
			if (key.equals(item.digest)) {
				item.size = totalSize;
				item.downloaded = doneSize;
				if (item.downloaded >= item.size)
					item.digest = null;
				isModified = true;
				break;
			}
		}
		if (isModified == true)
			this.notifyDataSetChanged();
	}
	public class ViewHolder{
		public int position;
		public ImageView icon;
		public TextView titleView;
		public TextView sizeView;
		public ProgressBar progressBar;
		
		public void bind(int position, FileEntry item) {
			this.position = position;
			Bitmap img = sessionHelper.getIcon(R.mipmap.file_item);
			if(img != null)
				icon.setImageBitmap(img);
			else
				icon.setVisibility(View.GONE);
			titleView.setText(item.name);
			// A size of 0 shows the empty-string resource instead of "0".
			if(item.size != 0)
				sizeView.setText(Fun.formatFileSize (item.size));
			else
				sizeView.setText(R.string.empty);
			//进度
			if(item.downloaded > 0 && item.downloaded < item.size){
				progressBar.setVisibility(View.VISIBLE);
				progressBar.setMax(100);
				int value = (int)((item.downloaded * 100) / item.size);
				progressBar.setProgress(value);				
			}
			else{
				progressBar.setVisibility(View.GONE);
			}
		}
	}

}
