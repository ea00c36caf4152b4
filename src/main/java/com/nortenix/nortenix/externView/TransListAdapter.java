/*
 * Shows one list of file transfers in two parts: entries held by the application's pushManager
 * come first, followed by this adapter's own transfers list. Every index method maps a position by
 * subtracting the pushManager count, so both parts must stay stable between getCount and later
 * lookups. The view holder picks an upload or download icon, greys paused rows, and shows a
 * percentage bar for active transfers.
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

import com.nortenix.globalData.FileItem;
import com.nortenix.globalData.Fun;
import com.nortenix.nortenix.IMApplication;
import com.nortenix.nortenix.R;

import java.util.ArrayList;

public class TransListAdapter extends BaseAdapter {
	private ImageManager imageLoader = null;
	private IMApplication app = null;
	private Context context = null;
	private LayoutInflater inflater = null;
	
	/**
	 * Holds only the second part of the list; its indexes are offset by
	 * pushManager.getMessageCount().
	 */
	public ArrayList<FileItem> transfers = new ArrayList<FileItem>();
	
	public TransListAdapter(IMApplication app, ImageManager loader, Context context) {
		this.app = app;
		this.imageLoader = loader;
		this.context = context;
		this.inflater = LayoutInflater.from(this.context);
	}
	
	@Override
	public int getCount() {
		// The count is read live from pushManager each time, so changes there show after the next
		// notify.
		return this.app.pushManager.getMessageCount() + this.transfers.size();
	}

	@Override
	public Object getItem(int i) {
		// With 3 pushManager entries, position 2 is pushManager entry 2 and position 5 is
		// transfers entry 2.
		int count = this.app.pushManager.getMessageCount();
		if(i < count) {
			return this.app.pushManager.getMessage(i);
		}
		return this.transfers.get(i - count);
	}
	
	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int i, View view, ViewGroup vg) {
		TransViewHolder holder;
		if(null == view) {
			view = this.inflater.inflate(R.layout.layout_trans_item, null);
			
			holder = new TransViewHolder();
			holder.icon = (ImageView) view.findViewById(R.id.pic);
			holder.titleView = (TextView) view.findViewById(R.id.title);
			holder.sizeView = (TextView) view.findViewById(R.id.size);
			holder.timeView = (TextView) view.findViewById(R.id.time);
			holder.progressBar = (ProgressBar) view.findViewById(R.id.progress);

			view.setTag(holder);
		} else {
			holder = (TransViewHolder) view.getTag();
		}
		int count = this.app.pushManager.getMessageCount();
		if(i < count) {
			FileItem item = this.app.pushManager.getMessage(i);
			holder.bind(i, item);
		} else {
			FileItem item = this.transfers.get(i - count);
			holder.bind(i, item);
		}
		
		return view;
	}
	
	/**
	 * Appends in the order given, after the existing transfers, and redraws.
	 */
	public void addTransfers(ArrayList<FileItem> transfers) {
		this.transfers.addAll(transfers);
		this.notifyDataSetChanged();
	}
	
	/**
	 * Inserts at the head of the transfers part, which still follows any pushManager entries.
	 */
	public void addTransfer(FileItem transfer) {
		this.transfers.add(0, transfer);
		this.notifyDataSetChanged();
	}
	
	/**
	 * pos uses the same split as getItem: below the count it removes from pushManager, otherwise
	 * from transfers at pos minus the count.
	 */
	public void removeItem(int pos) {
		int count = this.app.pushManager.getMessageCount();
		if(pos < count) {
			this.app.pushManager.removeMessage(pos);
		} else {
			FileItem item = this.transfers.remove(pos - count);
		}
		this.notifyDataSetChanged();
	}
	
	/**
	 * Clears only this adapter's transfers; pushManager entries stay listed.
	 */
	public void clear() {
		this.transfers.clear();
		notifyDataSetChanged();
	}
	
	public class TransViewHolder {
		public int position;
		public ImageView icon;
		public TextView titleView;
		public TextView sizeView;
		public TextView timeView;
		public ProgressBar progressBar;
	
		public void bind(int p, FileItem item) {
			position = p;
			Bitmap iconBitmap = null;
			// An item whose id equals the app's loginStamp is shown with the upload icon; every
			// other item gets the download icon.
			if(item.id == app.loginStamp) {
				iconBitmap = imageLoader.getIcon(R.mipmap.upload);
			} else {
				iconBitmap = imageLoader.getIcon(R.mipmap.download);
			}
			icon.setImageBitmap(iconBitmap);
			titleView.setText(item.fileName);
			// Paused transfers get a light grey title and all others black; both are always set
			// because rows are recycled.
			int color = context.getResources().getColor(item.paused ? R.color.gray_light : R.color.black);
			titleView.setTextColor(color);
			sizeView.setText(Fun.formatFileSize(item.size));
			timeView.setText(Fun.formatTime(item.lastTime / 1000));
			// The bar appears only for an unpaused item with state 0 whose offset is still below
			// size.
			if(item.paused || item.state != 0) {
				progressBar.setVisibility(View.GONE);
			} else {
				if(item.offset >= item.size) {
					progressBar.setVisibility(View.GONE);
				} else {
					progressBar.setVisibility(View.VISIBLE);
					progressBar.setMax(100);
					// offset below size keeps size above zero here: 300 of 1200 bytes gives
					// (300*100)/1200 = 25.
					int transfered = (int)((item.offset * 100) / item.size);
					progressBar.setProgress(transfered);
				}
			}
		}
	}

}
