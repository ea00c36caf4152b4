/*
 * Backs a list of icon-and-title cells from an in-memory Vector of ExtendItem entries. Callers
 * fill it with addFileItem or addResourceItem; each builds a bitmap and hands it to
 * ExtendItem.init, which overlays a badge when round is positive. getView then binds each entry's
 * bitmap and title into an inflated layout_extend view. setItemBitmap swaps one entry's image
 * later and refreshes the list, while clear empties the entries without notifying the view.
 */
package com.nortenix.nortenix.externView;

import android.annotation.SuppressLint;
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

import com.nortenix.nortenix.IMApplication;
import com.nortenix.nortenix.R;

import java.io.File;
import java.util.Vector;

public class ExtendAdapter extends BaseAdapter {
	private ImageManager imageLoader = null;
	private IMApplication app = null;
	private Context context = null;
	private LayoutInflater inflater = null;
	
	/**
	 * Entries in insertion order; a list position is the index here, not the position stored
	 * inside each entry.
	 */
	private Vector<ExtendItem> items = new Vector<ExtendItem>();
	
	public ExtendAdapter(IMApplication app, ImageManager loader, Context context) {
		this.app = app;
		this.imageLoader = loader;
		this.context = context;
		this.inflater = LayoutInflater.from(this.context);
	}

	public void clear() {
		this.items.clear();
	}
	
	@Override
	public int getCount() {
		return this.items.size();
	}

	@Override
	public Object getItem(int i) {
		return this.items.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}
	

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Positions past the end get no view at all rather than an exception from the Vector
		// lookup.
		if(position >= this.items.size()) {
			return null;
		}
		
		ExtendItem item = this.items.get(position);
		
		// A recycled view is reused as is; both child views are looked up again on every call.
		if(convertView == null) {			
			convertView = this.inflater.inflate(R.layout.layout_extend, null);
			
			convertView.setTag(null);
		} else {
			LinearLayout holder = (LinearLayout)convertView.getTag();
		}
		
		ImageView iconView = (ImageView) convertView.findViewById(R.id.pic);
		iconView.setImageBitmap(item.bitmap);
	
		TextView fileView = (TextView) convertView.findViewById(R.id.title);
		fileView.setText(item.title);
		
		return convertView;
	}
	
	/**
	 * The image is decoded from path when that file exists, otherwise the web icon is used. pos is
	 * only stored in the entry; the entry is always appended at the end.
	 */
	public void addFileItem(int pos, String path, String title, int round) {
		Bitmap bitmap = null;
		File file = new File(path);
		if(file.exists()) {
			bitmap = ImageManager.decodeFile(path);
		} else {
			bitmap = this.imageLoader.getIcon(R.mipmap.web);
		}
		ExtendItem item = new ExtendItem();
		item.init(this.imageLoader, pos, bitmap, title, round);
		this.items.add(item);
	}
	
	/**
	 * Same as addFileItem, but the image comes from the icon cache by resource id.
	 */
	public void addResourceItem(int pos, int id, String title, int round) {
		ExtendItem item = new ExtendItem();
		Bitmap bitmap = this.imageLoader.getIcon(id);
		item.init(this.imageLoader, pos, bitmap, title, round);
		this.items.add(item);
	}
	
	/**
	 * pos indexes the items Vector, so it must be below getCount(). The bitmap is replaced as
	 * given, with no badge drawn, and the list redraws.
	 */
	public void setItemBitmap(int pos, Bitmap bmp) {
		ExtendItem item = this.items.get(pos);
		item.setBitmap(bmp);
		notifyDataSetChanged();
	}
	
	public static class ExtendItem {
		public Bitmap bitmap = null;
		public String title = null;
		public int position = 0;
		public int round = 0;
		
		public void setBitmap(Bitmap bmp) {
			this.bitmap = bmp;
		}
		
		/**
		 * Any round above zero replaces the given bitmap with the result of drawBadge; zero or
		 * negative keeps the bitmap unchanged.
		 */
		public void init(ImageManager loader, int pos, Bitmap bmp, String title, int round) {
			this.position = pos;
			this.bitmap = bmp;
			this.title = title;
			this.round = round;
			
			if(this.round > 0) {
				this.bitmap = loader.drawBadge(this.bitmap, this.round);
			}
		}
	}
}
