/*
 * A list adapter for member rows, where each row is either a staff member or a department.
 * Alongside the rows it keeps two sorted sets of selected staff ids and department ids.
 * restoreSelection loads those sets from ';'-separated strings and copies them into each row's
 * checked flag. A checkbox click reaches setItemChecked through MemberCheckListener. That method
 * updates the sets and, inside MemberSelectActivity, hands them back so the activity can rebuild
 * its own id strings. collectSelection does the reverse and writes the checked rows out as
 * strings.
 */
package com.nortenix.nortenix.Common;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.session.ImageManager;

import com.nortenix.globalData.Fun;
import com.nortenix.globalData.MemberItem;
import com.nortenix.nortenix.IMApplication;
import com.nortenix.nortenix.R;

import java.util.ArrayList;
import java.util.TreeSet;

public class MemberAdapter extends BaseAdapter {
	/**
	 * Rows in display order, each one a staff entry when staffId is non-zero and a department
	 * entry otherwise.
	 */
	private ArrayList<MemberItem> items = new ArrayList<MemberItem>();
	private TreeSet<Long> selectedIds = new TreeSet<Long>();
	private TreeSet<String> selectedNames = new TreeSet<String>();
	/**
	 * When false, rows hide their checkbox area and setItemChecked ignores every change, so the
	 * list is read-only.
	 */
	public boolean selectable = true;
	private ImageManager imageLoader;
	private IMApplication app;
	private Context context;
	private LayoutInflater inflater;

	public MemberAdapter(IMApplication _app, ImageManager _loader,
			Context _ctx, boolean _bCheck) {
		super();
		this.app = _app;
		this.imageLoader = _loader;
		this.context = _ctx;
		this.selectable = _bCheck;
		this.inflater = LayoutInflater.from(_ctx);
	}

	@Override
	public int getCount() {
		return this.items.size();
	}

	@Override
	public Object getItem(int pos) {
		return this.items.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		// The row position doubles as its id, so ids are not stable across clear or addItems.
		return pos;
	}

	@Override
	public View getView(int pos, View view, ViewGroup parent) {
		ViewHolder holder;
		// Row views are recycled: the holder is built once per inflated view and kept in its tag.
		// Checkbox visibility and the click listener are set only at that point.
		if (view == null) {
			view = inflater.inflate(R.layout.layout_memsel_item, null);
			holder = new ViewHolder();
			holder.avatar = (ImageView) view.findViewById(R.id.pic);
			holder.nameText = (TextView) view.findViewById(R.id.title);
			holder.checkContainer = (LinearLayout) view.findViewById(R.id.ll_chk);
			holder.checkBox = (CheckBox) view.findViewById(R.id.chk);
			holder.checkContainer.setVisibility(this.selectable ? View.VISIBLE
					: View.GONE);
			holder.checkBox.setOnClickListener(new MemberCheckListener(this));
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		// Each row is rebound on every call, so a recycled view always shows the current item and
		// its checked state.
		holder.bind(pos, this.items.get(pos));
        
		return view;
	}

	// 清空所有
	public void clear() {
		// Clearing the selection sets along with the rows means that a later restoreSelection must
		// reload them from strings.
		this.selectedNames.clear();
		this.selectedIds.clear();
		this.items.clear();
		this.notifyDataSetChanged();
	}

	// 添加员工列表
	public void addItems(ArrayList<MemberItem> list, boolean selectNew) {
		this.items.addAll(list);
		// The flag only decides whether the list is refreshed right away. Both callers pass false
		// and call notifyDataSetChanged themselves.
		if (selectNew) {
			this.notifyDataSetChanged();
		}
	}

	// 恢复选择列表
	public void restoreSelection(String deptIds, String staffIds) {
		// 获取选择信息
		this.selectedNames = Fun.splitToSet(deptIds, ";");
		// Both sets are replaced, not merged. Staff rows match by numeric id and department rows
		// by the deptId string, so "3;9" checks the staff rows with ids 3 and 9.
		this.selectedIds = Fun.splitToLongSet(staffIds);
		// 恢复选中状态
		for (int i = 0; i < this.items.size(); i++) {
			MemberItem item = this.items.get(i);
			if (item.staffId != 0) {
				item.checked = this.selectedIds.contains(item.staffId);
			} else if (item.deptId.length() > 0) {
				item.checked = this.selectedNames.contains(item.deptId);
			} else {
				item.checked = false;
			}
		}
	}

	// 设置全选状态
	public void setAllChecked(boolean checked) {
		// Rows and sets are updated together, so the strings built later from the sets agree with
		// what the checkboxes show.
		if (checked) {
			for (int i = 0; i < this.items.size(); i++) {
				MemberItem item = this.items.get(i);
				item.checked = true;
				if (item.staffId != 0)
					this.selectedIds.add(item.staffId);
				else if (item.deptId != null)
					this.selectedNames.add(item.deptId);
			}
		} else {
			for (int i = 0; i < this.items.size(); i++) {
				MemberItem item = this.items.get(i);
				item.checked = false;
				if (item.staffId != 0)
					this.selectedIds.remove(item.staffId);
				else if (item.deptId != null)
					this.selectedNames.remove(item.deptId);
			}
		}
		this.notifyDataSetChanged();
	}

	// 获取被选中的部门ID列表和员工ID列表
	public void collectSelection(StringBuffer deptIds, StringBuffer staffIds) {
		// A buffer is seeded with a leading ';' only when it starts empty; otherwise ids are
		// appended after its existing text. Example: checked staff rows 5 and 8 with empty buffers
		// give ";5;8;".
		if (deptIds.length() <= 0) {
			deptIds.append(";");
		}
		if (staffIds.length() <= 0) {
			staffIds.append(";");
		}
		for (int i = 0; i < this.items.size(); i++) {
			MemberItem item = this.items.get(i);
			if (!item.checked) {
				continue;
			}
			if (item.staffId != 0L) {
				staffIds.append(item.staffId + ";");
			} else {
				deptIds.append(item.deptId + ";");
			}
		}
		// A buffer holding just the seed ';' means nothing was added, so it is reset to empty
		// rather than left as ";".
		if (deptIds.length() <= 1)
			deptIds.setLength(0);
		if (staffIds.length() <= 1)
			staffIds.setLength(0);
	}

	// 设置成员选择状态
	public void setItemChecked(MemberItem mi, boolean check) {
		// In read-only mode neither the row nor the sets change.
		if (!this.selectable)
			return;
		// 更新选中状态
		mi.checked = check;
		if (check) {
			if (mi.staffId != 0)
				this.selectedIds.add(mi.staffId);
			else if (mi.deptId != null)
				this.selectedNames.add(mi.deptId);
		} else {
			if (mi.staffId != 0)
				this.selectedIds.remove(mi.staffId);
			else if (mi.deptId != null)
				this.selectedNames.remove(mi.deptId);
		}

		// 更新选项列表
		if (this.context instanceof MemberSelectActivity) {
			((MemberSelectActivity) this.context).updateSelection(
					this.selectedNames, this.selectedIds);
		} else {
			this.notifyDataSetChanged();
		}
	}

	/**
	 * Caches one row's child views along with the position and ids last bound to them.
	 */
	public class ViewHolder {
		public ImageView avatar;
		public TextView nameText;
		public CheckBox checkBox;
		public LinearLayout checkContainer;
		public long itemId;
		public String itemName;
		public int position = 0;

		public void bind(int pos, MemberItem mi) {
			this.position = pos;
			this.itemId = mi.staffId;
			this.itemName = mi.deptId;
			Bitmap bitmap = null;
			if (mi.staffId != 0) {
				// Staff rows show their avatar and department rows a folder icon. A null bitmap
				// clears the image view.
				bitmap = MemberAdapter.this.imageLoader.getUserAvatar(this.itemId);
			} else {
				bitmap = MemberAdapter.this.imageLoader.getIcon(R.mipmap.folder);
			}
			if (bitmap != null) {
				this.avatar.setImageBitmap(bitmap);
			} else {
				this.avatar.setImageDrawable(null);
			}
			this.nameText.setText(mi.title);
			// The item is stored in the checkbox tag so MemberCheckListener can find the row's
			// item when the box is clicked.
			this.checkBox.setTag(mi);
			this.checkBox.setChecked(mi.checked);
		}
	}
}
