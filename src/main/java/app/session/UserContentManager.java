/*
 * Tracks typed user content for the app: a queue of ItemInfo taken from GroupInfo batches, pending
 * and total counts, four per-type on flags, and RecurringRecord entries for type 6. takeNextItem
 * reads items from the end, and onItemAdded merges that same last item into a RecordData. It then
 * updates flags and entries and forwards the data to the DB handler, the ring player and the list
 * screens. Cross-component work goes through Handlers from app.getHandler, and each send is
 * skipped when its handler is null.
 */
package app.session;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import app.protocol.UserContentProtocol;

import com.nortenix.globalData.AnnounceDetail;
import com.nortenix.globalData.GlobalConfig;
import com.nortenix.globalData.GlobalConfig.EventType;
import com.nortenix.globalData.GroupInfo;
import com.nortenix.globalData.ItemInfo;
import com.nortenix.globalData.RecordData;
import com.nortenix.globalData.RecurringRecord;
import com.nortenix.nortenix.IMApplication;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class UserContentManager {
	private IMApplication app = null;
	private ArrayList<ItemInfo> items;
	/**
	 * updatePending and onItemAdded only raise total, to at least pending or an item's total;
	 * setTotal and reset can lower it.
	 */
	public int pending = 0;
	public int total = 0;
	/**
	 * Holds only type 6 records, added by handleListMessage and onItemAdded and removed by
	 * matching label.
	 */
	public ArrayList<RecurringRecord> entries = new ArrayList<RecurringRecord>();
	private boolean announceOn = false;
	private boolean remindOn = false;
	private boolean msgSignOn = false;
	private boolean mailOn = false;
	
	
	public UserContentManager(IMApplication app)
	{
		this.app = app;
	}
	
	// type codes: 8 announce, 6 remind, 19 message sign, 16 mail
	public void setFlag(int type, boolean flag)
	{
		if (type == 8)
			announceOn = flag;
		else if (type == 6)
			remindOn = flag;
		else if (type == 19)
			msgSignOn = flag;
		else if (type == 16)
			mailOn = flag;		
	}
	
	public boolean hasAnyFlag()
	{
		return (announceOn || remindOn || msgSignOn || mailOn);
	}
	
	/**
	 * Zeroes counts, clears entries and flags, but leaves items as they are.
	 */
	public void reset()
	{
		total = 0;
		pending = 0;
		entries.clear();
		announceOn = false;
		remindOn = false;
		msgSignOn = false;
		mailOn = false;
	}
	
	/**
	 * Returns null rather than an empty list. An entry appears only on the call where its state
	 * changes, so an entry that just moved to stateNear is returned once and then not again until
	 * its state moves on.
	 */
	public ArrayList<RecurringRecord> getPendingEntries()
	{
		ArrayList<RecurringRecord> due = new ArrayList<RecurringRecord>();
		collectDueEntries(entries, due);
		return (due.size() > 0) ? due : null;
	}

	public String buildRequest()
	{
	      return UserContentProtocol.encodeChkListReq(app.userSettings.title, 20, 255, 500, GlobalConfig.maxUnsignedInt, total);
	}
	
	public void clearItems()
	{
		items = null;
	}
	
	public boolean getFlag(int type)
	{
		if (type == 8)
			return announceOn;
		else if (type == 6)
			return remindOn;
		else if (type == 19)
			return msgSignOn;
		else if (type == 16)
			return mailOn;		
		else
			return false;		
	}
		
	public int getTotal()
	{
		return total;
	}
	
	public void setTotal(int n)
	{
		// The check runs before total is assigned, so every call made while total is still 0 sends
		// the request; setTotal(0) twice sends it twice.
		if (total == 0) {
			Handler handler = app.getHandler(GlobalConfig.ComponentType.DB);
			if (handler != null) {
				Bundle bundle = new Bundle();
				// Uses the same type, max, min and cnt keys that handleListMessage reads.
				bundle.putInt("type", 6);
				bundle.putLong("max", GlobalConfig.maxUnsignedInt);
				bundle.putLong("min", 0);
				bundle.putInt("cnt", GlobalConfig.listPageSize);
				Message msg = handler.obtainMessage(EventType.DB_CHK_LIST.ordinal(), GlobalConfig.ComponentType.SERVICE);
				msg.setData(bundle);
				handler.sendMessage(msg);
			}
		}
		total = n;
	}
	
	/**
	 * Removes only the first entry with this label, then deletes the label's file and asks the DB
	 * to delete by the label as guid.
	 */
	public void deleteEntry(String label)
	{
		Iterator<RecurringRecord> it = entries.iterator();
		while (it.hasNext()) {
			if (it.next().label.equals(label)) {
				it.remove();
				break;
			}
		}		
		deleteEntryFile(label);
		Handler handler = app.getHandler(GlobalConfig.ComponentType.DB);
		if (handler == null)
			return;
		String guid = new String(label);
		Message msg = handler.obtainMessage(EventType.DB_CHK_DELETE_GUID.ordinal(), 0, 0, guid);
		handler.sendMessage(msg);
	}
	
	public void updatePending(int n)
	{
		pending = n;
		if (pending > total)
			total = pending;
	}
	
	/**
	 * Null or empty lists are ignored, and only type 6 batches become entries. Each record gets
	 * its state refreshed and its remaining-time text formatted before being appended, with no
	 * check for labels already present.
	 */
	public void handleListMessage(Message msg)
	{
		@SuppressWarnings("unchecked")
		ArrayList<RecordData> items = (ArrayList<RecordData>)(msg.obj);
		if (items == null || items.size() <= 0)
			return;
		Bundle bundle = msg.getData();
		int type = bundle.getInt("type");
		long maxId = bundle.getLong("max");
		long minId = bundle.getLong("min");
		int cnt = bundle.getInt("cnt");		
		if (type == 6) {
			for (int i=0; i<items.size(); i++) {
				RecordData data = items.get(i);
				RecurringRecord ri = new RecurringRecord();
				ri.copyFrom(data);
				ri.refreshState();
				long sec = ri.secondsUntilDeadline();
				ri.formatRemaining(app, sec);
				entries.add(ri);
			}
		}	
	}
	
	/**
	 * The new batch goes in front, and takeNextItem reads from the end. With items [a,b] and batch
	 * [c,d] the result is [c,d,a,b], and b is taken first. When items is null, the batch's own
	 * list becomes items.
	 */
	public void prependItems(GroupInfo info)
	{
		if (items == null)
			items = info.items;
		else
			items.addAll(0, info.items);
	}
	
	public ItemInfo takeNextItem(boolean remove)
	{		
		if (items == null || items.size() <= 0)
			return null;
		
		// With remove true, the item returned by the previous call is dropped before the next one
		// is looked up.
		if (remove) {
			items.remove(items.size() - 1);
			if (items.size() <= 0)
				return null;
		}
		
		// items flagged 254 are dropped and their entries deleted
		while (true) {
			ItemInfo ii = items.get(items.size()-1);
			if (ii.unread != 254)
				return ii;
			// The item's title is used as the entry label.
			deleteEntry(ii.title);
			items.remove(items.size()-1);
			if (items.size() <= 0)
				return null;
		}		
	}
	
	/**
	 * Acts on the last item in items, so it expects takeNextItem to have just returned that item;
	 * takeNextItem(true) then moves past it.
	 */
	public void onItemAdded(RecordData data, boolean unused)
	{
		if (data == null || items == null || items.size() <= 0)
			return;						
		ItemInfo ii = items.get(items.size()-1);		
		if (ii.total > total)
			total = ii.total;		
		data.copyFromItem(ii);
		// Flags and the ring player are only touched for data whose createdAt differs from
		// app.loginStamp.
		if (data.createdAt != app.loginStamp)
			setFlag(data.typeCode, true);
		app.timerManager.notifyTypedMessage(data);
		byte type = data.typeCode;
		if (type == 6) {
			RecurringRecord ri = new RecurringRecord();
			ri.copyFrom(data);
			ri.refreshState();
			long sec = ri.secondsUntilDeadline();
			ri.formatRemaining(app, sec);
			entries.add(ri);
		}		
		if (data.createdAt != app.loginStamp && !app.messageStore.enabled)
			app.ringPlayer.onUccMessage(data);			
		Handler dbHandler = app.getHandler(GlobalConfig.ComponentType.DB);			
		if (dbHandler != null) {
			Message msg = dbHandler.obtainMessage(EventType.DB_CHK_ADD.ordinal(), data);
			dbHandler.sendMessage(msg);
		}
		// When unused is true, the type's list screen gets no update, though the DB add has
		// already been sent.
		if (unused)
			return;			
		sendUpdate(type);
	}
	
	/**
	 * Walks the manager's entries. An entry whose computed state matches its stored state is
	 * skipped. Otherwise the new state is applied, and the entry is added to due only if it is not
	 * disabled and is now near or due.
	 */
	public void collectDueEntries(ArrayList<RecurringRecord> all, ArrayList<RecurringRecord> due)
	{
		for (RecurringRecord r : entries) {
			int newState = r.computeState();			
			if (newState == r.state)
				continue;
			r.applyState(newState);			
			if (r.wasDisabled)
				continue;			
			if (r.state == RecurringRecord.stateNear || r.state == RecurringRecord.stateDue)
				due.add(r);
		}		
	}

	public RecurringRecord findEntry(String label)
	{
		for (RecurringRecord r : entries) {
			if (r.label.equals(label))
				return r;
		}
		return null;
	}
	
	/**
	 * Type codes other than the four give no handler, so nothing is sent.
	 */
	protected void sendUpdate(byte type)
	{
		Handler handler = null;
		if (type == 8)
			handler = app.getHandler(GlobalConfig.ComponentType.ANNOUNCE_LIST);
		else if (type == 6)
			handler = app.getHandler(GlobalConfig.ComponentType.REMIND_LIST);
		else if (type == 19)
			handler = app.getHandler(GlobalConfig.ComponentType.MSGSIGN_LIST);
		else if (type == 16)
			handler = app.getHandler(GlobalConfig.ComponentType.MAIL_LIST);
		if (handler == null)
			return;
		Message update = handler.obtainMessage(EventType.UPDATE.ordinal());
		handler.sendMessage(update);		
	}
	
	/**
	 * Only type 6 removes an entry, but the file and DB delete happen for any type. The DB delete
	 * is keyed by ad.total, not by label as in deleteEntry.
	 */
	public void onItemDeleted(AnnounceDetail ad)
	{
		if (ad.typeCode == 6) {
			Iterator<RecurringRecord> it = entries.iterator();
			while (it.hasNext()) {
				if (it.next().label.equals(ad.label)) {
					it.remove();
					break;
				}   
			}		
		}
		deleteEntryFile(ad.label);
		Handler dbHandler = app.getHandler(GlobalConfig.ComponentType.DB);			
		if (dbHandler == null)
			return;
		Message msg = dbHandler.obtainMessage(EventType.DB_CHK_DELETE.ordinal(), 0, 0, Long.valueOf(ad.total));
		dbHandler.sendMessage(msg);
	}
	
	/**
	 * Updates the first entry with this label, tells the DB by id, and asks the remind list to
	 * refresh 500 ms later.
	 */
	public void setEntryEnabled(long id, String label, boolean enabled)
	{
		for (RecurringRecord r : entries) {
			if (!r.label.equals(label))
				continue;
			r.setEnabled(enabled);
			break;
		}
		Handler dbHandler = app.getHandler(GlobalConfig.ComponentType.DB);			
		if (dbHandler != null) {
			Message msg = dbHandler.obtainMessage((enabled ? EventType.DB_CHK_ENABLE : EventType.DB_CHK_DISABLE).ordinal(), 0, 0, Long.valueOf(id));
			dbHandler.sendMessage(msg);
		}
		Handler uiHandler = app.getHandler(GlobalConfig.ComponentType.REMIND_LIST);
		if (uiHandler == null)
			return;
		Message update = uiHandler.obtainMessage(EventType.UPDATE.ordinal());
		uiHandler.sendMessageDelayed(update, 500);
	}
	private void deleteEntryFile(String label)
	{
		// Resolves the label against this directory and deletes only when the canonical path stays
		// inside it; "../x" resolves outside and is left alone. An IOException also skips the
		// delete.
		String dir = app.getDirPath(5);
		File file = new File(dir + label);
		try {
			String base = new File(dir).getCanonicalPath();
			// Without the trailing separator, a base of /d/x would also match /d/xy/file.
			if (!base.endsWith(File.separator))
				base = base + File.separator;
			if (!file.getCanonicalPath().startsWith(base))
				return;
		} catch (IOException e) {
			return;
		}
		file.delete();
	}

	/**
	 * Only informs the DB of the id; entries and flags are unchanged.
	 */
	public void notifySigned(long id)
	{
		Handler dbHandler = app.getHandler(GlobalConfig.ComponentType.DB);			
		if (dbHandler == null)
			return;
		Message msg = dbHandler.obtainMessage(EventType.DB_CHK_SIGNED.ordinal(), 0, 0, Long.valueOf(id));
		dbHandler.sendMessage(msg);
	}

}
