/*
 * Inflates one menu row per icon and title up front and keeps those rows, so getView returns the
 * same prebuilt View for a position instead of reusing convertView. setSelected highlights one row
 * with the shared background and clears all others, and setIcon swaps a row's image for a bitmap
 * or restores its stored resource.
 */
package com.nortenix.nortenix.mainView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nortenix.nortenix.R;

class MainMenuAdapter extends BaseAdapter {
	private String[] titles;
	private int[] icons;
	private int selected = 0;
	private Drawable selectedBackground;
	private LinearLayout[] items;
	private LayoutInflater inflater;

	public MainMenuAdapter(Context context, int[] icons, String[] titles, int highlightColor, int normalColor,
			Drawable bg) {
		this.inflater = LayoutInflater.from(context);
		this.selectedBackground = bg;

		// All three arrays are sized by icons.length, so titles needs at least that many entries.
		this.items = new LinearLayout[icons.length];
		this.icons = new int[icons.length];
		this.titles = new String[icons.length];
		for (int ix = 0; ix < icons.length; ix++) {
			LinearLayout item = (LinearLayout) this.inflater.inflate(R.layout.layout_main_menu, null);
			ImageView pic = (ImageView) item.findViewById(R.id.pic);
			pic.setImageResource(icons[ix]);
			TextView txt = (TextView) item.findViewById(R.id.title);
			txt.setText(titles[ix]);
			this.items[ix] = item;
			this.icons[ix] = icons[ix];
			this.titles[ix] = titles[ix];
		}
	}

	public void setSelected(int index) {
		// Only the upper bound is checked; with three rows, index 2 highlights the last row.
		if (index >= this.icons.length) {
			return;
		}
		this.selected = index;
		for (int ix = 0; ix < this.icons.length; ix++) {
			if (ix == index) {
				continue;
			}
			this.items[ix].setBackgroundResource(0); // Normal
		}
		this.items[index].setBackground(this.selectedBackground); // Highlight
	}

	public void setIcon(int index, Bitmap bitmap) {
		if (index >= this.items.length) {
			return;
		}
		ImageView pic = (ImageView) this.items[index].findViewById(R.id.pic);
		// Passing null restores the resource icon given to the constructor.
		if (bitmap == null) {
			pic.setImageResource(this.icons[index]);
		} else {
			pic.setImageBitmap(bitmap);
		}
	}

	public int getCount() {
		return this.icons.length;
	}

	public Object getItem(int position) {
		// The item and its id are both just the position.
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		return this.items[position];
	}
}
