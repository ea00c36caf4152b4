/*
 * Feeds a share-file browser list with one of two views: a list of shared folders (a public folder
 * plus one per user), or the contents of one folder. setSharedUsers and setFolder each rebuild the
 * items list and notify the view. updateFileProgress and updateTransferProgress find an entry by
 * its digest key and record transfer progress. The view holder binds an entry, picking a folder or
 * file icon and showing a percentage bar while a transfer is in progress.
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

import app.session.ImageManager;

import com.nortenix.globalData.FileDigest;
import com.nortenix.globalData.Fun;
import com.nortenix.globalData.MessageInfo;
import com.nortenix.globalData.ShareFileItem;
import com.nortenix.nortenix.IMApplication;
import com.nortenix.nortenix.R;

import java.util.ArrayList;

public class ShareFileListAdapter extends BaseAdapter {
	private ImageManager imageLoader = null;
	private IMApplication app = null;
	private Context context = null;
	private LayoutInflater inflater = null;
	
	/**
	 * Folder prefix used to build each entry's fullPath; null while the shared-user list is shown.
	 */
	public String currentPath = null;
	/**
	 * Integer.MAX_VALUE, the same value setSharedUsers resets this to while the user
	 * list is shown.
	 */
	public long folderId = Integer.MAX_VALUE;
	
	/**
	 * Public and mutable; callers that change it directly must call notifyDataSetChanged
	 * themselves.
	 */
	public ArrayList<ShareFileEntry> items = new ArrayList<ShareFileEntry>();
	
	public ShareFileListAdapter(IMApplication app, ImageManager loader, Context context) {
		this.context = context;
		this.app = app;
		this.imageLoader = loader;
		this.inflater = LayoutInflater.from(this.context);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int i) {
		return this.items.get(i);
	}
	
	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int i, View view, ViewGroup vg) {
		ShareFileViewHolder holder;
		if(null == view) {
			view = this.inflater.inflate(R.layout.layout_sharefile_list, null);
			
			holder = new ShareFileViewHolder();
			holder.icon = (ImageView)view.findViewById(R.id.pic);
			holder.titleView = (TextView)view.findViewById(R.id.title);
			holder.sizeView = (TextView)view.findViewById(R.id.size);
			holder.progressBar = (ProgressBar)view.findViewById(R.id.progress);

			view.setTag(holder);
		} else {
			holder = (ShareFileViewHolder)view.getTag();
		}

		ShareFileEntry item = this.items.get(i);
		holder.bind(i, item);
		
		return view;
	}
	
	public void clear() {
		items.clear();
		this.notifyDataSetChanged();	
	}
	
	/**
	 * A null list leaves the current contents untouched. Otherwise the adapter is reset to the top
	 * level, with no path and the folderId sentinel.
	 */
	public void setSharedUsers(ArrayList<Long> folders) {
		if(folders == null) return;
		
		items.clear();
		currentPath = null;
		folderId = Integer.MAX_VALUE;
		
		// The public folder always comes first, with folderId 0.
		ShareFileEntry publicFolder = new ShareFileEntry();
		publicFolder.name = context.getString(R.string.comm_sharepublic);
		publicFolder.folderId = 0;
		this.items.add(publicFolder);
		
		// Ids with no message in fileTransfer are skipped, so the list may hold fewer entries than
		// folders plus one. Each entry is named by that message's text.
		for(long fid : folders) {
			MessageInfo fromInfo = this.app.fileTransfer.getMessage(fid);
			if(fromInfo == null) continue;

			ShareFileEntry item = new ShareFileEntry();
			item.name = fromInfo.getText(true);
			item.folderId = fid;
			
			this.items.add(item);
		}
		
		this.notifyDataSetChanged();
	}
	
	/**
	 * A null files list keeps the previous contents. Otherwise items are replaced: an optional
	 * ".." entry first, then one entry per file in the given order, all tagged with folderId.
	 */
	public void setFolder(boolean hasParent, long folderId, String path, ArrayList<ShareFileItem> files) {
		if(files == null) return;
		items.clear();
		
		this.folderId = folderId;
		this.currentPath = path;
		
		// The ".." entry carries the current folder's id and size 0, which the view holder shows
		// as a folder.
		if(hasParent) {
			ShareFileEntry parentFolder = new ShareFileEntry();
			parentFolder.name = "..";
			parentFolder.size = 0;
			parentFolder.folderId = this.folderId;
			this.items.add(parentFolder);
		}
		
		for(ShareFileItem fileInfo : files) {
			ShareFileEntry item = new ShareFileEntry();
			item.folderId = folderId;
			item.name = fileInfo.name;
			item.size = fileInfo.size;
			item.ownerName = fileInfo.ownerName;
			// path is joined to the name with no separator added, so path must already end with
			// one: path "docs/" and name "a.txt" give "docs/a.txt". A null or empty path gives
			// just "a.txt".
			if(path!=null && path.length() > 0) {
				item.fullPath = path + fileInfo.name;
			} else {
				item.fullPath = fileInfo.name;
			}
			// The digest of fullPath is the key that the two update methods match against.
			item.path = FileDigest.computeDigest(item.fullPath, true);
			
			items.add(item);
		}
		
		this.notifyDataSetChanged();
	}
	
	/**
	 * Records a progress report for the first entry whose digest key equals path. It clears the
	 * transferring flag and stores total and offset. The list redraws only on a match, and the
	 * return value tells whether one was found.
	 */
	public boolean updateFileProgress(String path, long total, long offset) {
		if(items.size()<=0) {
			return false;
		}
		
		boolean found = false;
		for(ShareFileEntry item : items) {
			// path must be non-null; entries without a key, such as "..", never match.
			if(item.path != null && path.equals(item.path)) {
				item.transferring = false;
				item.size = total;
				item.downloaded = offset;
				found = true;
				break;
			}
		}
		if(found) {
			notifyDataSetChanged();
		}
		return found;
	}
	
	/**
	 * Same matching as updateFileProgress, but it marks the entry as transferring.
	 */
	public boolean updateTransferProgress(String path, long total, long offset) {
		if(items.size()<=0) {
			return false;
		}
		
		boolean found = false;
		for(ShareFileEntry item : items) {
			if(item.path != null && path.equals(item.path)) {
				item.transferring = true;
				item.size = total;
				item.downloaded = offset;
				found = true;
				break;
			}
		}
		if(found) {
			notifyDataSetChanged();
		}
		return found;
	}
	
	/**
	 * One row: either a folder (size 0) or a file with its share-relative path, digest key and
	 * progress counters.
	 */
	public class ShareFileEntry {
		public String name = "";
		public long size = 0;
		public long downloaded = 0;
		public String path = null;
		public String ownerName = "";
		public String fullPath = "";
		public long folderId = 0;
		public boolean transferring = false;

		ShareFileEntry() {}
	}
	
	public class ShareFileViewHolder {
		public int position;
		public ImageView icon;
		public TextView titleView;
		public TextView sizeView;
		public ProgressBar progressBar;
		
		public void bind(int p, ShareFileEntry item) {
			position = p;
			Bitmap iconBitmap = null;
			// Size 0 is what marks a folder, so an empty file also shows the folder icon and no
			// size text.
			if(item.size == 0) {
				if(item.name.equals("..")) {
					iconBitmap = imageLoader.getIcon(R.mipmap.folder_item);
				} else {
					iconBitmap = imageLoader.getIcon(R.mipmap.folder_item);
				}
			} else {
				iconBitmap = imageLoader.getIcon(R.mipmap.file_item);
			}
			if(iconBitmap != null) {
				icon.setImageBitmap(iconBitmap);
				icon.setVisibility(View.VISIBLE);
			} else {
				icon.setVisibility(View.GONE);
			}
			titleView.setText(item.name);
			if(item.size != 0) {
				sizeView.setText(Fun.formatFileSize(item.size));
			} else {
				sizeView.setText("");
			}
			// The bar shows only while 0 < downloaded < size, which also keeps size non-zero for
			// the division. For example, 250 of 1000 bytes gives (250*100)/1000 = 25; multiplying
			// first keeps integer precision.
			if(item.downloaded>0 && item.downloaded < item.size) {
				progressBar.setVisibility(View.VISIBLE);
				progressBar.setMax(100);
				int transfered = (int)((item.downloaded * 100) / item.size);
				progressBar.setProgress(transfered);
			} else {
				progressBar.setVisibility(View.GONE);
			}
		}
	}

}
