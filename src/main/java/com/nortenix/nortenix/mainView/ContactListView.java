/*
 * List view of the contact tree. It builds a non-selectable ContactTreeAdapter, publishes it as
 * app.mainView and handles taps. A tap on a folder row expands or collapses that folder. A tap on
 * any member row other than the logged-in user's own id posts MSG_OPEN_SESSION_MEMBER with that
 * uid to the MAIN handler.
 */
package com.nortenix.nortenix.mainView;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import app.session.ImageManager;

import com.nortenix.globalData.GlobalConfig;
import com.nortenix.nortenix.IMApplication;
import com.nortenix.nortenix.R;

public class ContactListView extends ListView implements AdapterView.OnItemClickListener
{
	private IMApplication app;
	private ContactTreeAdapter adapter = null;
	private ImageManager contactTree;

	public ContactListView(IMApplication app, ImageManager imgMgr, Context context)
	{
		super(context);
		this.app = app;
		contactTree = imgMgr;
		setCacheColorHint(getResources().getColor(R.color.list_clr_hint));
		// Keeps row children from taking focus so the whole row receives item clicks.
		setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		setDivider(context.getResources().getDrawable(R.color.ListGap));
		setDividerHeight(1);
		setOnItemClickListener(this);
		adapter = new ContactTreeAdapter(app, contactTree, context, false);
		setAdapter(adapter);
		app.mainView = adapter;
	}

	public void clearAdapter() // Remove Adapter
	{
		// Only drops the app-wide reference set in the constructor; this list keeps its adapter.
		app.mainView = null;
	}

	public void reloadContacts()
	{
		adapter.rebuild();
	}

	public void onItemClick(AdapterView<?> adapterView, View view, int position, long itemId)
	{
		ContactTreeAdapter adapter = (ContactTreeAdapter) getAdapter();
		if (adapter == null)
			return;
		// toggleFolder returns true only for folder rows, and expanding or collapsing finishes
		// their handling.
		boolean toggled = adapter.toggleFolder(position);
		if (toggled)
			return;
		long uid = ((ContactTreeAdapter.TreeItem) adapter.getItem(position)).id;
		// Tapping the entry for one's own id opens nothing.
		if (uid == app.loginStamp)
			return;

		Handler handler = app.getHandler(GlobalConfig.ComponentType.MAIN);
		if (handler == null)
			return;
		Bundle bundle = new Bundle();
		bundle.putLong("uid", uid);
		Message msg = handler.obtainMessage(GlobalConfig.EventType.MSG_OPEN_SESSION_MEMBER.ordinal());
		msg.setData(bundle);
		handler.sendMessage(msg);
	}

	public boolean isSelectedUid(long uid)
	{
		// Refreshes the unread badge for that uid and returns whether the database helper still
		// has any selection.
		boolean ok = adapter.updateBadge(uid);
		return ok;
	}
}
