/*
 * Flattens a folder tree of contacts into the row list items, where folder rows have id 0 and
 * member rows carry the member's id. rebuild fills the top level from app.fileTransfer.labels.
 * toggleFolder inserts or removes a folder's direct subfolders and members beneath it.
 * updateMemberState reorders one member within its folder when that member's state changes. Keys
 * are colon-separated paths, so a child's key starts with its parent's key plus ':' and sorts
 * right after it in the TreeMap. In selectable mode, checked folder keys and member ids are kept
 * in two sets that outlive rebuilds and drive the row checkboxes.
 */
package com.nortenix.nortenix.mainView;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import app.session.ImageManager;

import com.nortenix.globalData.ContactInfo;
import com.nortenix.globalData.Relation;
import com.nortenix.globalData.Fun;
import com.nortenix.globalData.MessageInfo;
import com.nortenix.nortenix.Common.MemberSelectActivity;
import com.nortenix.nortenix.IMApplication;
import com.nortenix.nortenix.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

public class ContactTreeAdapter extends BaseAdapter
{
	private IMApplication app = null;
	private Context context = null;
	private boolean selectable = false;
	private ImageManager imageLoader = null;
	private LayoutInflater inflater = null;
	/**
	 * Folders read by rebuild: either the shared labels map itself or a filtered copy of it.
	 */
	public TreeMap<String, ContactInfo> contacts = new TreeMap<String, ContactInfo>();
	/**
	 * Visible rows in display order; an expanded folder's descendants follow it directly.
	 */
	public ArrayList<TreeItem> items = new ArrayList<TreeItem>();
	/**
	 * Checked member ids and checked folder keys are kept apart from the rows so refreshChecked
	 * can restore checkmarks after rows are recreated.
	 */
	private TreeSet<Long> checkedIds = new TreeSet<Long>();
	private TreeSet<String> checkedKeys = new TreeSet<String>();

	public ContactTreeAdapter(IMApplication app, ImageManager imgMgr, Context context, boolean selectable)
	{
		this.app = app;
		this.context = context;
		imageLoader = imgMgr;
		inflater = LayoutInflater.from(context);
		this.selectable = selectable;
	}

	/**
	 * Re-derives each row's checkmark from the two sets, matching members by id and folders by
	 * key.
	 */
	public void refreshChecked()
	{
		for (TreeItem ti : items)
		{
			if (ti.id != 0)
				ti.checked = checkedIds.contains(ti.id);
			else
				ti.checked = checkedKeys.contains(ti.key);
		}
	}

	public int getCount()
	{
		return items.size();
	}

	public Object getItem(int index)
	{
		return items.get(index);
	}

	/**
	 * Reuses recycled row views through the ItemViewHolder stored as the view tag; the checkbox is
	 * shown only in selectable mode.
	 */
	public View getView(int position, View v, ViewGroup parent)
	{
		TreeItem item = items.get(position);
		ItemViewHolder vh = null;
		if (v == null)
		{
			v = inflater.inflate(R.layout.layout_comstruct, null);
			vh = new ItemViewHolder();
			vh.spaceView = (TextView) v.findViewById(R.id.space);
			vh.picView = (ImageView) v.findViewById(R.id.pic);
			vh.titleView = (TextView) v.findViewById(R.id.title);
			vh.signView = (TextView) v.findViewById(R.id.sign);
			vh.checkBox = (CheckBox) v.findViewById(R.id.chk);
			vh.checkBox.setVisibility(selectable ? View.VISIBLE : View.GONE);
			vh.checkBox.setOnClickListener(new CheckClickListener(this));
			v.setTag(vh);
		}
		else
		{
			vh = (ItemViewHolder) v.getTag();
		}
		vh.bind(position, item, selectable);
		return v;
	}

	public class ItemViewHolder
	{
		public ImageView picView;
		public TextView spaceView, titleView, signView;
		public CheckBox checkBox;
		public int position;

		public void bind(int pos, TreeItem ti, boolean selectMode)
		{
			position = pos;
			StringBuilder space = new StringBuilder("");
			// Indents by three tabs per depth level, e.g. depth 2 gives six tabs.
			for (int i = 0; i < ti.depth; i++)
				space.append("\t\t\t");
			spaceView.setText(space.toString());
			MessageInfo msg = null;
			if (ti.id == 0)
			{
				// Folder rows show an open or closed icon and an online/total count, e.g. "Sales
				// [3/10]".
				int resId = ti.expanded ? R.mipmap.expand : R.mipmap.folder;
				BitmapDrawable pic = new BitmapDrawable(app.getResources(), imageLoader.getIcon(resId));
				picView.setImageDrawable(pic);
				titleView.setText(ti.title + " [" + ti.onlineCount + "/" + ti.memberCount + "]");
			}
			else
			{
				// Member rows look up live data by id; an unread member gets the new-message icon
				// overlaid on its avatar.
				msg = app.fileTransfer.messages.get(ti.id);
				Bitmap pic = imageLoader.getPresenceAvatar(msg);
				if (ti.unread)
					pic = imageLoader.overlay(pic, imageLoader.getIcon(R.mipmap.new_msg));
				BitmapDrawable bd = new BitmapDrawable(app.getResources(), pic);
				picView.setImageDrawable(bd);
				titleView.setText(ti.title);
			}
			Resources resources = context.getResources();
			int blue = resources.getColor(R.color.UserTitle);
			int gray = resources.getColor(R.color.UserTitleGray);
			// Member titles turn gray when the level is 0 or below or 5 or above; folder rows
			// always use blue because msg stays null for them.
			titleView.setTextColor((msg != null && (msg.getLevel() <= 0 || msg.getLevel() >= 5)) ? gray : blue);
			signView.setText(ti.signature);
			// Outside select mode the checkbox is hidden, so its tag and state are left as they
			// are.
			if (!selectMode)
				return;
			checkBox.setTag(ti);
			checkBox.setChecked(ti.checked);
		}
	}

	public class TreeItem
	{
		public Bitmap avatar = null;
		public String title = "";
		public String signature;
		public long id = 0;
		public String key = "";
		public int level = 0;
		public int rank = 0;
		public boolean expanded = false;
		public int depth = 0, order = 0, memberCount = 0, onlineCount = 0;
		public boolean checked = false;
		public boolean unread = false;
		TreeItem()
		{
			id = 0;
			key = "";
			expanded = false;
			memberCount = onlineCount = 0;
		}

		/**
		 * True when level or rank lies in 1..4; e.g. level 0 with rank 3 counts as limited.
		 */
		public boolean isLimited()
		{
			return (level > 0 && level < 5)
				|| (rank > 0 && rank < 5);
		}
		public void fromFolder(int depth, ContactInfo items)
		{
			this.depth = depth;
			key = items.key;
			title = items.name;
			order = items.code;
			memberCount = items.totalCount;
			onlineCount = items.onlineCount;
		}
		public void fromMember(int depth, Relation items, MessageInfo info)
		{
			this.depth = depth;
			// Builds "title:time"; with title equal to the folder key, the member key starts with
			// the folder's prefix and is removed when that folder collapses.
			key = items.title + ":" + items.time;
			// The member id is sendTime, the same value used as the key into
			// fileTransfer.messages.
			id = info.sendTime;
			title = info.getText(false);
			order = items.kind;
			signature = info.signature;
			level = info.primaryLevel;
			rank = info.fallbackLevel;
		}
	};

	public void rebuild()
	{
		// With no labels, the current rows are left untouched.
		if (app.fileTransfer.labels.size() <= 0)
		{
			return;
		}
		contacts = app.fileTransfer.labels;
		// With bit 0x10000, contacts become a subset: labels flagged 2 plus whatever findPaths()
		// returns for the others.
		if((app.imUid & 0x10000)!=0)
		{
			contacts = new TreeMap<String, ContactInfo>();
			ArrayList<String> list = new ArrayList<>();

			for( Map.Entry<String, ContactInfo> item : app.fileTransfer.labels.entrySet() )
			{
				String key = item.getKey();
				int types = item.getValue().flags;
				if( (types & 2)!=0 )
				{
					list.add(key);
				}
				else
				{
					// Labels without flag 2 contribute whatever paths findPaths returns for the
					// logged-in user, which may be several keys.
					list.addAll(app.fileTransfer.findPaths(app.loginStamp, key));
				}
			}
			if( list.size()>0 )
			{
				// The keys are joined with ';', passed through dedupeList and split again before
				// each one is added to contacts.
				String s = Fun.joinList(list, ';');
				s = app.fileTransfer.dedupeList(s);
				String[] sl = Fun.splitString(s, ";");
				for( int i=0; i<sl.length; i++ )
				{
					ContactInfo e = app.fileTransfer.labels.get(sl[i]);
					contacts.put(e.key, e);
				}
			}
		}
		items.clear();
		for (Map.Entry<String, ContactInfo> iter : contacts.entrySet())
		{
			String skey = iter.getKey();
			if( ((app.imUid & 0x10000)==0) && (skey.indexOf(":")!=(-1)) )
				continue; // only top-level folders
			ContactInfo item = iter.getValue();
			if (isHidden(item))
				continue;
			int i = 0;
			// Insertion sort by folder code: a new folder goes after every row with order <= its
			// code, so equal codes keep map order; e.g. orders [1,3,3] with code 3 insert at index
			// 3.
			while (i < items.size() && items.get(i).order <= item.code)
				i++;
			TreeItem ti = new TreeItem();
			ti.fromFolder(0, item);
			ti.avatar = imageLoader.getIcon(R.mipmap.folder);
			items.add(i, ti);
		}
		notifyDataSetChanged();
	}

	/**
	 * Updates rows in place without adding or removing any: folders reload their label data and
	 * members reload level and rank.
	 */
	public void refreshData()
	{
		for (TreeItem ti : items)
		{
			if (ti.id == 0)
			{
				ContactInfo info = app.fileTransfer.getLabel(ti.key);
				if (info != null)
					ti.fromFolder(ti.depth, info);
				continue;
			}
			MessageInfo v = app.fileTransfer.messages.get(ti.id);
			if (v == null)
				continue;
			ti.level = v.primaryLevel;
			ti.rank = v.fallbackLevel;
		}
		notifyDataSetChanged();
	}

	/**
	 * Rebuilds while keeping open folders open: keys of expanded rows are saved, and each key
	 * found again after the rebuild is expanded in saved order, which reopens a parent before its
	 * subfolders are looked for.
	 */
	public void reselect()
	{
		ArrayList<String> keys = new ArrayList<String>();
		for (TreeItem ti : items)
		{
			if (ti.expanded)
				keys.add(ti.key);
		}
		rebuild();
		for (int i = 0; i < keys.size(); i++)
		{
			for (int j = 0; j < items.size(); j++)
			{
				if (keys.get(i).compareTo(items.get(j).key) == 0)
				{
					toggleFolder(j);
					break;
				}
			}
		}
	}

	/**
	 * Folders flagged 2 are always shown. Without bit 0x10000, a folder containing the logged-in
	 * user stays visible, and any other folder is hidden only when flagged 1 and app.imUid lacks
	 * bit 0x20. With bit 0x10000 set, a folder is hidden unless hasPath finds it for the user.
	 */
	protected boolean isHidden(ContactInfo info)
	{
		if( (info.flags & 2)!=0 )
			return false;
		if( (app.imUid & 0x10000) == 0 )
		{
			// folders the user belongs to stay visible
			if( app.fileTransfer.containsPath(app.loginStamp, info.key, true) )
				return false;
			return ((info.flags & 1) != 0) && ((app.imUid & 0x20)==0);
		}
		return !app.fileTransfer.hasPath(app.loginStamp, info.key);
	}

	public boolean toggleFolder(int position)
	{
		TreeItem item = items.get(position);
		if (item.id != 0)
			return false;
		String prefix = item.key + ":";
		if (!item.expanded)
		{
			item.expanded = true;
			int depth = item.depth + 1;
			// level counts the path segments in this folder's key, and a direct child has exactly
			// one more; e.g. "a:b" has 2 segments and its child "a:b:c" has 3.
			int pos = position + 1, level = item.key.split(":").length;
			// tailMap walks keys in sorted order from the first one at or after the prefix; the
			// loop stops at the first key outside the prefix.
			SortedMap<String, ContactInfo> sub = app.fileTransfer.labels.tailMap(prefix, true);
			Iterator<Map.Entry<String, ContactInfo>> ie = sub.entrySet().iterator();
			while (ie.hasNext())
			{
				Map.Entry<String, ContactInfo> iter = ie.next();
				String iterKey = iter.getKey();
				if (iterKey.indexOf(prefix) != 0)
					break;
				if (level != iterKey.split(":").length - 1)
					continue;
				ContactInfo info = iter.getValue();
				if (isHidden(info))
					continue;
				// Each subfolder goes among the same-depth rows after the opened folder, after
				// those whose order is at most its code.
				int index = position + 1;
				while (index < items.size())
				{
					TreeItem treeItem = items.get(index);
					if (treeItem.depth != depth || treeItem.order > info.code)
						break;
					++index;
				}
				insertContact(depth, index, info);
				// pos ends just past the inserted subfolders, so the member search starts after
				// them.
				pos++;
			}

			for (Relation iter : app.fileTransfer.relations)
			{
				if (!iter.title.equals(item.key))
					continue;
				MessageInfo msg = app.fileTransfer.messages.get(iter.time);
				// Members without a message entry, or with status bit 0x80 set, are skipped.
				if (msg == null || (msg.status & 0x80)!=0)
					continue;
				// When isValidLevel is true, the member stops before any unlimited row or any row
				// of greater order, so it lands in the leading run of limited rows. Otherwise it
				// moves past limited rows and rows with order at most its kind.
				boolean limited = msg.isValidLevel();
				int i = pos;
				while (i < items.size())
				{
					if (items.get(i).depth != depth)
						break;
					if (!limited)
					{
						if (!items.get(i).isLimited() && items.get(i).order > iter.kind)
							break;
					}
					else
					{
						if (!items.get(i).isLimited() || items.get(i).order > iter.kind)
							 break;
					}
					++i;
				}
				insertMember(i, depth, iter, item.key + ":" + iter.time, msg);
			}
		}
		else
		{
			item.expanded = false;
			// Removes every following row whose key starts with this folder's prefix, which covers
			// nested descendants at any depth.
			int off = position + 1;
			while ((off < items.size()) && (items.get(off).key.indexOf(prefix) == 0))
				items.remove(off);
		}
		notifyDataSetChanged();
		return true;
	}

	/**
	 * Replaces both check sets from ';'-separated strings; rows do not change until refreshChecked
	 * runs.
	 */
	public void setSelection(String selectedKeys, String selectedIds)
	{
		checkedKeys = Fun.splitToSet(selectedKeys, ";");
		checkedIds = Fun.splitToLongSet(selectedIds);
	}

	/**
	 * Clears both sets, then checks or unchecks every visible row; folders with an empty key are
	 * not recorded.
	 */
	public void selectAll(boolean select)
	{
		checkedKeys.clear();
		checkedIds.clear();
		for (TreeItem ti : items)
		{
			ti.checked = select;
			if (select)
			{	
				if(ti.id != 0)
					checkedIds.add(ti.id);
				else if(ti.key.length()>0)
					checkedKeys.add(ti.key);
			}
		}
		notifyDataSetChanged();
	}

	public void collectSelected(StringBuffer selectedKeys, StringBuffer selectedIds)
	{
		if (!selectable)
			return;
		// An empty buffer is seeded with ';' so entries come out as ";a;b;". A final length of 1
		// means only the seed is there, and the buffer is then emptied.
		if (selectedKeys.length() <= 0)
			selectedKeys.append(";");
		if (selectedIds.length() <= 0)
			selectedIds.append(";");
		for (TreeItem ti : items)
		{
			if (!ti.checked)
				continue;
			if (ti.id == 0)
			{
				selectedKeys.append(ti.key + ";");
			}
			else
			{
				selectedIds.append(ti.id + ";");
			}
		}
		if (selectedKeys.length() <= 1)
			selectedKeys.setLength(0);
		if (selectedIds.length() <= 1)
			selectedIds.setLength(0);
	}

	public void setItemChecked(TreeItem item, boolean isChecked)
	{
		if (!selectable)
			return;
		item.checked = isChecked;
		if (item.id == 0)
		{
			if (isChecked)
				checkedKeys.add(item.key);
			else
				checkedKeys.remove(item.key);
		}
		else
		{
			if (isChecked)
				checkedIds.add(item.id);
			else
				checkedIds.remove(item.id);
		}
		// Inside MemberSelectActivity the activity receives the new sets; elsewhere the list only
		// redraws.
		if (context instanceof MemberSelectActivity)
			((MemberSelectActivity) context).updateSelection(checkedKeys, checkedIds);
		else
			notifyDataSetChanged();
	}

	public void insertContact(int depth, int index, ContactInfo info)
	{
		TreeItem ti = new TreeItem();
		ti.fromFolder(depth, info);
		items.add(index, ti);
	}

	public void insertMember(int index, int depth, Relation item, String key, MessageInfo mi)
	{
		TreeItem ti = new TreeItem();
		ti.fromMember(depth, item, mi);
		// unread comes from the database helper's isSelected for this member id.
		ti.unread = app.databaseHelper.isSelected(mi.sendTime);
		ti.key = key;
		ti.checked = checkedIds.contains(mi.sendTime);
		items.add(index, ti);
	}

	/**
	 * Updates unread on the first member row with this id, then returns whether the database
	 * helper has any selection, even when no row matched.
	 */
	public boolean updateBadge(long id)
	{
		for (TreeItem iter : items)
		{
			if (iter.id != 0 && iter.id == id)
			{
				iter.unread = app.databaseHelper.isSelected(id);
				notifyDataSetChanged();
				break;
			}
		}
		return app.databaseHelper.hasSelection();
	}

	public long getItemId(int position)
	{
		return position;
	}

	/**
	 * Refreshes every folder row from its label, then sets one member's level and rank and moves
	 * it within its folder by adjacent swaps; an unknown id or an unchanged state only causes a
	 * redraw.
	 */
	public void updateMemberState(long id, int level, int rank)
	{
		boolean find = false;
		// Applies the same 1..4 test as isLimited, but to the new level and rank.
		boolean derank = (level > 0 && level < 5) || (rank > 0 && rank < 5);
		TreeItem it = null;
		int pos = 0;
		for (TreeItem ti : items) // folder first
		{
			if (ti.id != 0)
				continue;
			ContactInfo info = app.fileTransfer.getLabel(ti.key);
				
			if (info != null)
				ti.fromFolder(ti.depth, info);
		}
		for (int i = 0; i < items.size(); i++)
		{
			it = items.get(i);
			if (it.id == 0 || it.id != id)
				continue;
			if (it.level == level && it.rank == rank)
				break;
			it.level = level;
			it.rank = rank;
			find = true;
			pos = i;
			break;
		}
		if (!find)
		{
			notifyDataSetChanged();
			return;
		}
		// move the member within its folder according to its new state
		if (derank)
		{
			// Moves up past unlimited rows and past limited rows whose order is not lower,
			// stopping at a folder, a depth change or a lower-order limited row; e.g. with order 4
			// and [limited 2, plain 5] above, it rises above plain 5 and stops under limited 2.
			for (int i = pos - 1; i >= 0; i--)
			{
				TreeItem prev = items.get(i);
				if (prev.depth != it.depth || prev.id == 0 || (prev.isLimited() && prev.order < it.order))
					break;
				items.set(i, it);
				items.set(pos, prev);
				pos = i;
			}
		}
		else
		{
			// Walks down by adjacent swaps with limited rows or rows of smaller order, and stops at
			// any other row, a folder or a depth change.
			for (int i = pos + 1; i < items.size(); i++)
			{
				TreeItem next = items.get(i);
				if (next.depth != it.depth || next.id == 0)
					break;
				if (next.isLimited() || next.order < it.order)
				{
					items.set(i, it);
					items.set(pos, next);
					pos = i;
				}
				else
					break;
			}
		}
		notifyDataSetChanged();
	}
}
