/*
 * Shows a paged list of chat items through a CenterListAdapter. It fetches pages by messaging the
 * DB component's handler and opens items by messaging the MAIN component's handler. requestList
 * sends DB_CENTER_LIST with the adapter's current row count as the offset; onListLoaded takes the
 * reply, appends the page and reports unread state to MAIN. The loading flag blocks overlapping
 * requests, and endReached stops paging once an empty page arrives. A touch scroll while the last
 * row is visible pulls the next page.
 */
package com.nortenix.nortenix.mainView;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import app.session.ImageManager;

import com.nortenix.globalData.ChatItem;
import com.nortenix.globalData.GlobalConfig;
import com.nortenix.nortenix.IMApplication;
import com.nortenix.nortenix.R;

import java.util.List;

public class CenterListView extends LinearLayout
{
	private IMApplication app;
	public ListView listView;
	private LinearLayout bottomBar;
	private CenterListAdapter adapter = null;
	/**
	 * Set whenever a page reply arrives and cleared by detach; while it is true, refresh does
	 * nothing.
	 */
	public boolean loaded = false;
	private boolean endReached = false;
	private boolean loading = false;
	int pageOffset = 0;
	int pageSize = 0;
	
	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener()
	{
		public void onScrollStateChanged(AbsListView view, int scrollState)
		{
			// Only the start of a finger-driven scroll triggers paging; fling and idle states are
			// ignored.
			if(scrollState==SCROLL_STATE_TOUCH_SCROLL)
			{
				// getLastVisiblePosition is zero-based, so plus one equal to getCount means the
				// final row is on screen; e.g. 20 rows with last visible index 19 requests the
				// next page.
				if(view.getLastVisiblePosition() + 1 == view.getCount())
				{
					requestList(false);
				}
			}
		}

		public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {}
	};
	
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
	{
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long itemId)
		{
			openItem(position);
		}
	};

	public CenterListView(IMApplication app, Context context, ImageManager imgMgr)
	{
		super(context);
		this.app = app;
		endReached = false;
		loading = false;
		loaded = false;
		LinearLayout v = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.layout_center, null);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		addView(v, layoutParams);
		listView = (ListView) v.findViewById(R.id.list);
		bottomBar = (LinearLayout) v.findViewById(R.id.btm);
		bottomBar.setVisibility(View.GONE);
		listView.setCacheColorHint(getResources().getColor(R.color.list_clr_hint));		
		listView.setDivider(context.getResources().getDrawable(R.color.ListGap));
		listView.setDividerHeight(1);
		listView.setOnItemClickListener(itemClickListener);
		listView.setOnScrollListener(scrollListener);
		adapter = new CenterListAdapter(app, context, imgMgr);
		listView.setAdapter(adapter);
		// Registers the adapter with the app's timer manager; detach clears this registration.
		app.timerManager.setView(adapter);
	}

	public void refresh()
	{
		// After a page has loaded, refresh is skipped until detach resets loaded.
		if(loaded)
			return;
		// Clearing both flags lets requestList run even if an earlier request is still pending or
		// the end was reached.
		loading = false;
		endReached = false;
		
		adapter.clearItems(false);
		requestList(true);
	}

	public void updateItem(long uid, int itemType)
	{
		adapter.removeItem(uid, itemType);
	}

	void openItem(int position)
	{
		// A null item from the adapter ends the call without sending anything.
		ChatItem item = adapter.markItemRead(position);
		if(item == null)
			return;
			
		Handler handler = app.getHandler(GlobalConfig.ComponentType.MAIN);
		if(handler == null)
			return;
			
		// maxCount selects the item kind, and each listed kind sends a different event to MAIN
		// with the title as identifier and from_center set to true; other values send nothing.
		switch(item.maxCount)
		{
		case 20:
			{
			Bundle bundle = new Bundle();
			bundle.putString("xid", new String(item.title));
			bundle.putBoolean("from_center", true);
			Message msg = handler.obtainMessage(GlobalConfig.EventType.MSG_OPEN_SESSION_XID.ordinal());
			msg.setData(bundle);
			handler.sendMessage(msg);
			}
			break;
			
		case 100:
		case 110:
		case 120:
		case 130:
			{
			// UCC messages
			item.pinned=0;
			Bundle bundle = new Bundle();
			bundle.putString("guid", new String(item.title));
			// The exact UCC code, e.g. 110, travels in "type" alongside the guid.
			bundle.putInt("type", item.maxCount);
			bundle.putBoolean("from_center", true);
			Message msg = handler.obtainMessage(GlobalConfig.EventType.MSG_OPEN_UCC.ordinal());
			msg.setData(bundle);
			handler.sendMessage(msg);
			}
			break;
			
		case 30:
			{
			// Web chat messages
			item.pinned=0;
			Bundle bundle = new Bundle();
			bundle.putString("wxid", new String(item.title));
			bundle.putBoolean("from_center", true);
			Message msg = handler.obtainMessage(GlobalConfig.EventType.MSG_OPEN_WEBCHAT.ordinal());
			msg.setData(bundle);
			handler.sendMessage(msg);
			}
			break;
			
		case 40: 
			{ // System message
			item.pinned=0;
			Bundle bundle = new Bundle();
			bundle.putString("guid", new String(item.title));
			bundle.putInt("type", item.maxCount);
			bundle.putBoolean("from_center", true);
			Message msg = handler.obtainMessage(GlobalConfig.EventType.MSG_OPEN_SYSMSG.ordinal());
			msg.setData(bundle);
			handler.sendMessage(msg);
			}
			break;

		case 50:
			{
			item.pinned=0;
			// Kind 50 opens nothing; it only unpins the item and asks MAIN to refresh through
			// NOTIFY_UPDATE.
			handler.sendMessage(handler.obtainMessage(GlobalConfig.EventType.NOTIFY_UPDATE.ordinal()));
			}
			break;
		}
	}

	public void detach()
	{
		// The cast picks the CenterListAdapter overload of setView for the null argument.
		app.timerManager.setView((CenterListAdapter)null);
		loaded = false;
	}

	void requestList(boolean reset)
	{
		// Refuses to send a second request while one is pending, and refuses to page past the end.
		if(loading || endReached)
			return;
		Handler handler = app.getHandler(GlobalConfig.ComponentType.DB);
		if(handler == null)
			return;
			
		// loading stays true until onListLoaded runs; if no DB handler exists it is never set.
		loading = true;
		bottomBar.setVisibility(View.VISIBLE);

		// The next page starts after the rows already shown, e.g. 40 loaded rows give offset 40.
		int offset = adapter.getCount();
		// arg1 names MAIN as the reply target and arg2 carries the reset flag as 1 or 0.
		Message msg = handler.obtainMessage(GlobalConfig.EventType.DB_CENTER_LIST.ordinal(), GlobalConfig.ComponentType.MAIN.ordinal(), reset?1:0);
		Bundle bundle = new Bundle();
		bundle.putInt("offset", offset);
		bundle.putInt("cnt", GlobalConfig.listPageSize);
		msg.setData(bundle);
		handler.sendMessage(msg);
	}

	@SuppressWarnings("unchecked")
	public void onListLoaded(Message msg)
	{
		// Runs for every reply, empty or not, so the busy state and progress bar are always
		// cleared.
		loaded = true;
		loading = false;
		bottomBar.setVisibility(View.GONE);
		List<ChatItem> orgList = (List<ChatItem>)msg.obj;
		if((orgList != null) && (orgList.size() > 0))
		{
			Bundle bundle = msg.getData();
			int cnt = bundle.getInt("cnt");
			int offset = bundle.getInt("offset");
			// The offset echoed in the reply goes to appendItems, whose boolean result is
			// forwarded as arg2 of CENTER_UNREAD_NOTIFY.
			boolean ok = adapter.appendItems(orgList, offset);
			Handler handler = app.getHandler(GlobalConfig.ComponentType.MAIN);
			if(handler == null)
				return;
			handler.sendMessage(handler.obtainMessage(GlobalConfig.EventType.CENTER_UNREAD_NOTIFY.ordinal(), 0, ok?1:0));				
		}
		else
		{
			// A null or empty page marks the end; further requests are refused until refresh
			// clears it.
			endReached = true;
		}
	}

	public ChatItem getItem(int position)
	{
		return (ChatItem)adapter.getItem(position);
	}

	public boolean isItemMatch(int position, String xid)
	{
        // Returns the adapter's markReadAndHasUnread result for this position and xid.
        boolean hasUnread = adapter.markReadAndHasUnread(position, xid);
        return hasUnread;
	}
	
	public ChatItem findItem(long uid, int type)
	{
		return adapter.toggleTop(uid, type);
	}

	public boolean hasUnread()
	{
		return adapter.hasUnread();
	}
}
