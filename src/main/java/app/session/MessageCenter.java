/*
 * Builds center-list entries from chat messages, withdrawals, web messages, typed records, server
 * status and system messages, and keeps the on-screen CenterListAdapter and the database in step.
 * Each notify method fixes a type code and texts and calls addCenterItem. That either merges the
 * entry into an existing row and posts DB_CENTER_UPDATE, or adds a row and posts DB_CENTER_ADD
 * with SERVICE as the reply target. onCenterAdded handles that reply, and sendDbMessage posts each
 * update as a new ChatItem carrying a flag value. With no view set, addCenterItem still saves
 * entries, while updateView and updateCenterItem do nothing.
 */
package app.session;

import android.os.Handler;
import android.os.Message;

import app.protocol.Message2;
import com.nortenix.globalData.ChatItem;
import com.nortenix.globalData.GlobalConfig;
import com.nortenix.globalData.GlobalConfig.ComponentType;
import com.nortenix.globalData.GlobalConfig.EventType;
import com.nortenix.globalData.FileInfo;
import com.nortenix.globalData.Fun;
import com.nortenix.globalData.Fun.PairUtil;
import com.nortenix.globalData.Logger;
import com.nortenix.globalData.Progress;
import com.nortenix.globalData.RecordData;
import com.nortenix.globalData.SyncData;
import com.nortenix.nortenix.IMApplication;
import com.nortenix.nortenix.R;
import com.nortenix.nortenix.mainView.CenterListAdapter;

public class MessageCenter
{
	private IMApplication app = null;

	public MessageCenter(IMApplication imapp)
	{
		app = imapp;
	}

	/**
	 * Set through setView; while null, addCenterItem only posts to the database.
	 */
	public CenterListAdapter view = null;
	public void setView(CenterListAdapter uccview)
	{
		this.view = uccview;
	}

	/**
	 * Same type 20 path as notifyMessage, with the comm_withdrawn text in place of the message
	 * text and true passed where notifyMessage passes msg.visible.
	 */
	public void notifyWithdrawn(Session sess, Message2 msg)
	{
		String content = app.getString(R.string.comm_withdrawn);
		// group chats prefix the sender's name
		if (PairUtil.isEmptyPair(msg.chatId)) content = app.fileTransfer.getMessageName(msg.senderId, true)+":"+content;
		int type = 20;
		boolean visible = true;
		addCenterItem(type, msg.chatId, sess.title, content, msg.receiverId, visible);
	}

	public void updateView(long lguid, int ntype, int nbuffers)
	{
		if (view == null) return;
		view.updateGroupState(lguid, ntype, nbuffers);
	}

	/**
	 * Clears the unread count of the row with this guid; without a view or a matching row, a stub
	 * with type 20, id -1 and the guid as title is sent instead, so the update still reaches the
	 * database with flag 8.
	 */
	public void notifyCenterUpdate(String guid)
	{
		ChatItem item = null;
		if (view != null)
		{
			item = view.clearUnreadByGuid(guid);
		}
		if (item == null)
		{
			item = new ChatItem();
			item.lastSync = -1;
			item.maxCount = 20;
			item.title = new String(guid);
		}

		sendDbMessage(EventType.DB_CENTER_UPDATE.ordinal(), item, 8);
	}

	/**
	 * prepareDisplay runs before plainText is read; with an empty chatId the subtitle becomes the
	 * sender's display name, a colon and the text, such as "name:text".
	 */
	public void notifyMessage(Session sess, Message2 msg)
	{
		msg.prepareDisplay(app);
		int type = 20;
		String cont = msg.plainText;
		if (PairUtil.isEmptyPair(msg.chatId)) cont = app.fileTransfer.getMessageName(msg.senderId, true)+":"+msg.plainText;
		addCenterItem(type, msg.chatId, sess.title, cont, msg.receiverId, msg.visible);
	}

	/**
	 * Type 30 entries take localName as guid, mimeType as subtitle, extra as content and
	 * modifyTime as date; enabled goes to the nopinned parameter.
	 */
	public void notifyWebMessage(FileInfo file)
	{
		int type = 30;
		addCenterItem(type, file.localName, file.mimeType, file.extra, file.modifyTime, file.enabled);
	}

	/**
	 * Only typeCode 8, 6, 19 and 16 produce an entry, as types 100, 110, 120 and 130, and
	 * addCenterItem then replaces data.label with that type's fixed id; any other code returns
	 * without one.
	 */
	public void notifyTypedMessage(RecordData data)
	{
		int rid = 0;
		int type = 0;
		if (data.typeCode == 8)
		{
			rid = R.string.msg_announce;
			type = 100;
		}
		else if (data.typeCode == 6)
		{
			rid = R.string.msg_remind;
			type = 110;
		}
		else if (data.typeCode == 19)
		{
			rid = R.string.msg_msgsign;
			type = 120;
		}
		else if (data.typeCode == 16)
		{
			rid = R.string.msg_mail;
			type = 130;
		}
		else return;
		String cont = app.getString(rid)+app.fileTransfer.getMessageName(data.createdAt, true);
		String content = data.note;
		addCenterItem(type, data.label, cont, content, data.modifiedAt, data.isPinned());
	}

	/**
	 * Each status gets a random guid and nopinned false, so it is added pinned.
	 */
	public void notifyServerStatus(SyncData.Range range)
	{
		addCenterItem(50, Fun.randomUuid(),
				app.getResources().getString(R.string.comm_server_status), range.unit, range.end, false);
	}

	public void notifySysMessage(Progress prog)
	{
		String cont = app.getString(R.string.comm_sysmsg);
		addCenterItem(40, prog.name, cont, prog.path, prog.bytes, false);
	}


	/**
	 * type is stored in maxCount, cont in subtitle and content in avatarUrl; a false nopinned sets
	 * pinned to 1.
	 */
	public void addCenterItem(int type, String title, String cont, String content, long date, boolean nopinned)
	{
		Logger.logDebug(GlobalConfig.appName, "CenterMgr::UCCAdd [ADD-"+type+"]"+"["+title+"]-"+cont+":"+content);
		ChatItem item = new ChatItem();
		item.maxCount = type;
		item.title = title;
		// fixed entries of the center list use fixed ids
		if (type == 100)
		{
			item.title = "a03ea6be3e594fc886fa958267cf31bc";
		}
		else if (type == 110)
		{
			item.title = "05325427338140179aac84b9f36897fa";
		}
		else if (type == 120)
		{
			item.title = "410dc11e7e0b4c409798c490c05789e9";
		}
		else if (type == 130)
		{
			item.title = "f96a6c7fdee34c5390500ed7f9a66150";
		}
		else if (type == 40)
		{
			item.title = "208c56cc5dc34dcaa864f51b4a5428f0";
		}
		if (!nopinned) item.pinned = 1;
		item.updateTime = date;
		item.subtitle = cont;
		item.avatarUrl = content;
		if (view != null)
		{
			// A merged entry only updates the database with flag 15 and never posts DB_CENTER_ADD.
			if (view.mergeItem(item))
			{
				sendDbMessage(EventType.DB_CENTER_UPDATE.ordinal(), item, 15);
				return;
			}
			// The row shows at once, so the lines after it merge into it. Until the DB reply
			// brings its id, their updates find the row by type and guid (id -1).
			item.lastSync = -1;
			view.addItem(item);
		}
		{
			// With or without a view the entry is saved; when a view exists, the item posted is
			// the same object the view holds, which is how onCenterAdded recognises it.
			Handler handler = app.getHandler(ComponentType.DB);
			if (handler == null) return;
			Message dmsg = handler.obtainMessage(EventType.DB_CENTER_ADD.ordinal(), ComponentType.SERVICE.ordinal(), 0, item);
			handler.sendMessage(dmsg);
		}
	}

	public void onCenterAdded(Message msg)
	{
		ChatItem item = (ChatItem)msg.obj;
		// A row that addCenterItem already put in the view is left as it is; the reply only
		// brings its id.
		if (view == null || view.items.contains(item)) return;
		// An item that the view merges into its row is saved with the merged count, as in
		// addCenterItem.
		if (view.mergeItem(item)) sendDbMessage(EventType.DB_CENTER_UPDATE.ordinal(), item, 15);
		else view.addItem(item);
	}

	/**
	 * The flag goes on a new ChatItem built from item, so item's own flags field in the view is
	 * left as it was; nothing is sent while no DB handler is registered.
	 */
	public void sendDbMessage(int what, ChatItem item, int flag)
	{
		Handler handler = app.getHandler(ComponentType.DB);
		if (handler == null) return;
		ChatItem citem = new ChatItem(item);
		citem.flags = flag;
		Message dmsg = handler.obtainMessage(what, 0, 0, citem);
		handler.sendMessage(dmsg);
	}

	/**
	 * Changes a row found by type and title through the view and saves it with flag 1; without a
	 * view or a matching row nothing is saved.
	 */
	public void updateCenterItem(int ntype, String title, String content)
	{
		if (view == null) return;
		ChatItem item = view.setItemTitle(ntype, title, content);
		if (item == null) return;
		sendDbMessage(EventType.DB_CENTER_UPDATE.ordinal(), item, 1);
	}

	public void release()
	{
	}
}
