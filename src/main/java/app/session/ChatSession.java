package app.session;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import app.data.AppConfig;
import app.data.AppConfig.EventType;
import app.data.AppConfig.PageType;
import app.data.TypedRecord;
import app.protocol.ChatItem;
import app.protocol.FileMessage;
import app.protocol.MessageDelta;
import app.protocol.MsgProtocol;

import com.nortenix.globalData.Fun;
import com.nortenix.globalData.Fun.PairUtil;
import com.nortenix.nortenix.IMApplication;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Per-conversation state. Outgoing messages wait in a queue, and only the head is ever sent. Read
 * positions only move forward.
 */
@SuppressWarnings("unchecked")
public class ChatSession extends MessageDelta
{
	public int unreadCount = 0;
	public long lastMsgTime = 0;		//最后一个消息的时间
	public long lastReadTime = 0;		//本人已读消息的时间
	public long peerReadTime = 0;		//对方已读消息的时间
	public long maxMsgTime = 0;
	public long maxMsgId = 0;
	public String key = null;
	public int loadState = 0;			 //0 - 未载入; 1 - 已初始化; -1 - 无效
	/**
	 * FIFO of outgoing ChatItems. onMsgSent always takes the head, so acks must arrive in send
	 * order.
	 */
	private ArrayList pendingMsgs = new ArrayList();
	private int cipherState = 0;		//0 - 未检查; 1 - 可用; -1 - 不可用

	public boolean valid = true;		//有效标志
	
	//以下四个标志为互斥标志，初始化后四者必居其一
	public boolean isSelfXid = false;
	public boolean isReservedId = false;
	public boolean isOwnId = false;
	public boolean isOtherId = false;
	
	public ChatSession()
	{
	}
	public ChatSession(MessageDelta that)
	{
		merge(that, false);
	}
	public ChatSession(String xid)
	{
		deltaText = xid;
	}
	public ChatSession(ChatSession that)
	{
		merge(that, false);
		unreadCount = that.unreadCount;
		lastMsgTime = that.lastMsgTime;
		lastReadTime = that.lastReadTime;
		peerReadTime = that.peerReadTime;
		maxMsgTime = that.maxMsgTime;
		maxMsgId = that.maxMsgId;
		key = Fun.copyString(that.key);
		loadState = that.loadState;
		cipherState = that.cipherState;
		
		valid = that.valid;
		isSelfXid = that.isSelfXid;
		isReservedId = that.isReservedId;
		isOwnId = that.isOwnId;
		isOtherId = that.isOtherId;
	}

	private void sendReadReceipt(IMApplication context)
	{
		Handler appHandler = context.getHandler(PageType.DB);
		if (appHandler == null)return;

		//把双方已读位置交给数据库处理
		Bundle bundle = new Bundle();
		bundle.putString("xid", new String(deltaText));
		bundle.putLong("my", lastReadTime);
		bundle.putLong("obj", peerReadTime);
	    appHandler.sendMessage(appHandler.obtainMessage(EventType.MSGLOG_READED.ordinal(), bundle));
	}
	
	//-1 - 无效, 0 - 未初始化, 1 - 可用
	public int canSend(IMApplication context, long mineid)
	{
		if (!PairUtil.isEmptyPair(deltaText))
			return 1;
		if ((deltaIndex & 2) != 0) return -1;
		if ((deltaIndex & 1) != 0) return -1;
		if (loadState < 3)return 0;
		if ((deltaIndex & 4) != 0 && !matchesId(mineid))return -1;
		// Entries must be wrapped in ';' on both sides. The id 42 matches only as ";42;", so the
		// first and last ids need leading and trailing separators.
		if (deltaExtra != null && deltaExtra.length() > 0)//列表中含有本人id时可用
		{
			return deltaExtra.indexOf(";" + String.valueOf(context.lastSyncTime) + ";") != -1 ? 1 : -1; 
		}
		else if (deltaNote != null && deltaNote.length() > 0)//列表中含有本人id时不可用
		{
			return deltaNote.indexOf(";" + String.valueOf(context.lastSyncTime) + ";") != -1 ? -1 : 1; 
		}
		if ((context.loginType & 0x100) != 0)
			return -1;
		if ((context.loginType & 0x200) == 0)
			return 1;
		//结果只检查一次，之后沿用
		if (cipherState == 0)
		{
			cipherState = 1;
			if (!context.contactsLoader.isAllowed(context.lastSyncTime, deltaTo))
				cipherState = -1;
		}
		return cipherState == 1 ? 1 : -1; 
	}
	
	public void copyFrom(ChatSession that)
	{
		merge(that, false);
		unreadCount = that.unreadCount;
		lastMsgTime = that.lastMsgTime;
		lastReadTime = that.lastReadTime;
		peerReadTime = that.peerReadTime;
		maxMsgTime = that.maxMsgTime;
		maxMsgId = that.maxMsgId;
		key = Fun.copyString(that.key);
		loadState = that.loadState;
		cipherState = that.cipherState;
		
		valid = that.valid;
		isSelfXid = that.isSelfXid;
		isReservedId = that.isReservedId;
		isOwnId = that.isOwnId;
		isOtherId = that.isOtherId;
	}

	//指定的id是否与本会话相符
	public boolean matchesId(long id)
	{
		// Zero never matches, so an unset deltaTime field cannot match an id of 0.
		if (id == 0)return false;
		if (deltaTime1 == id)return true;
		if (deltaTime2 == id)return true;
		if (deltaTime3 == id)return true;
		return false;
	}
	public boolean isXidValid()
	{
		return PairUtil.isEmptyPair(deltaText);
	}
	public void deleteMsg(IMApplication context, ChatItem msg)
	{
		Handler db = context.getHandler(PageType.DB);
		if (db == null)return;
		db.sendMessage(db.obtainMessage(EventType.MSGLOG_DELETE.ordinal(), msg));
	}
	public void onMsgReceived(IMApplication context, ChatItem msg)
	{
		lastMsgTime = msg.progress;
		if (msg.modifyTime > maxMsgTime)
		{
			maxMsgTime = msg.modifyTime;
			maxMsgId = msg.finishTime;
		}
		boolean isMe = PairUtil.isEmptyPair(msg.url);
		initMsgFlags(context, msg);
		if (context.messageStore != null)
		{
			// isRead is taken after initMsgFlags and before appendMessage. The read position moves
			// only when appendMessage turns a not-yet-visible incoming message visible.
			boolean isRead = msg.isVisible;
			if (context.messageStore.appendMessage(msg))
			{
				if (!isMe && !isRead && msg.fileSize != context.lastSyncTime && msg.isVisible)
				{
					// States 15 and 12 are skipped. A state-15 message here would queue another
					// state-15 message and loop.
					if (msg.state != 12 && msg.state != 15)
						updateReadSeq(context, msg.modifyTime);//对端来的消息，更新本人已读位置
				}
			}
		}
		if (!isMe && !msg.isVisible && msg.state != 12 && msg.state != 15)
		{
			context.notifier.mark(msg.fileSize, true);
		}
		context.updateManager.onMessage(this, msg); 
		// A peer's state-15 message carries a read time. It counts as local when its fileSize
		// equals our lastSyncTime.
		if (msg.state == 15 && !isMe)
		{
			updateReadPos(context, msg.fileSize == context.lastSyncTime, msg.shakeBody.shakeTime);
		}
	}
	public void addPending(IMApplication context, ChatItem msg)
	{
		// Only the entry that makes the queue non-empty triggers a send. Later ones wait behind
		// the head.
		pendingMsgs.add(msg);
		if (pendingMsgs.size() > 1)return;
		sendNextPending(context);
	}
	public boolean hasPending()
	{
		return pendingMsgs.size() > 0;
	}
	public void sendNextPending(IMApplication context)
	{
        for (Iterator iter = pendingMsgs.iterator(); iter.hasNext();) 
        {
        	ChatItem msg = (ChatItem)iter.next();
        	// The sender id is stamped when the message is sent, not when it is created.
        	msg.fileSize = context.lastSyncTime;
    		String line = MsgProtocol.packMsg(msg);
    		TypedRecord tr = new TypedRecord(true, "Msg", line, EventType.MSG_SENDED, PageType.SERVICE);
    		context.service.send(true, tr);
            break;//只发送队首一条
        }
	}
	public void onMsgSent(IMApplication context, FileMessage msg)
	{
        // The ack is applied to the queue head, which is removed whatever the ack contains.
        for (Iterator iter = pendingMsgs.iterator(); iter.hasNext();) 
        {
        	ChatItem chat = (ChatItem)iter.next();
        	iter.remove();
            chat.finishTime = msg.fileTimeStamp;
            chat.modifyTime = msg.fileSizeBytes;
    		if (chat.modifyTime > maxMsgTime)
    		{
    			maxMsgTime = chat.modifyTime;
    			maxMsgId = chat.finishTime;
    		}
            if (chat.state != 15)
            {
	            if (chat.state == 12)
	            {
		            if (context.messageStore != null)
		            {
		            	context.messageStore.markWithdrawn(chat.url, chat.withdrawBody);
		            }
	            }
	            else if (context.messageStore != null)
	            {
	            	context.messageStore.onSendSuccess(chat.url, chat.nickName, chat.modifyTime);
	            }
            }
            context.updateManager.onMessage(this, chat);
            // title is cleared before packing and saving, so saveMsg copies a null title.
            chat.title = null;
            MsgProtocol.packMsg(chat);
            saveMsg(context, chat);
            break;//仅处理队首一条
        }
	}
	public ChatItem createMsg(IMApplication context, int state)
	{
		ChatItem pressed = new ChatItem();
		pressed.state = state;
		pressed.flagBits = 1;
		pressed.url = deltaText;
		pressed.fileSize = context.lastSyncTime;
		pressed.remark = key;
		// Unix seconds, matching the progress check in initMsgFlags.
		pressed.progress = System.currentTimeMillis() / 1000;
		pressed.nickName = Fun.randomUuid();
		pressed.dispText = context.contactsLoader.getDispText();
		pressed.isVisible = false;
		pressed.isSent = true;
		pressed.msgTime = pressed.progress;
		return pressed;
	}
	public void refreshKey(IMApplication context)
	{
		key = context.contactsLoader.getKey(deltaTo, deltaBody, context.settings.keyLevel);
		saveSession(context);
	}
	public void updateReadSeq(IMApplication context, long time)
	{
		// Times that do not move forward are ignored, so repeated calls do not queue duplicate
		// state-15 messages.
		if (time <= lastReadTime)return;
		lastReadTime = time;
		//已读位置发生改变时，发送一条抖一抖消息
		ChatItem pressed = createMsg(context, 15);
		pressed.shakeBody = new ChatItem.ShakeBody();
		pressed.shakeBody.shakeTime = lastReadTime;
		addPending(context, pressed);
	}
	public void initSession(IMApplication context)
	{
		// Runs once per successful load. A -1 session is checked again on the next call.
		if (loadState >= 1)return;
		boolean isMe = PairUtil.isEmptyPair(deltaText);
		if (deltaText.length() <= 0 || (isMe && deltaTo.length() <= 0 && deltaBody.length() <= 0))
		{
			loadState = -1;
			return;
		}
		loadState = 1;
		if (!isMe)
		{
			deltaBody = PairUtil.appendSeparator(deltaText);
			if (deltaFrom.length() <= 0)
				deltaFrom = context.contactsLoader.getFrom(deltaTo, deltaBody);
			key = String.valueOf(PairUtil.parseOtherValue(deltaText, context.lastSyncTime));//由xid计算key
			saveSession(context);
			return;
		}
		// The four flags are set only here, and only when none is set yet. Tests run in order: xid
		// match, then the range [0, maxRecords), then own id, otherwise other.
		if (!isSelfXid && !isReservedId && !isOwnId && !isOtherId)
		{
			if (PairUtil.makeXid(deltaTo, deltaBody).equals(deltaText))
			{
				isSelfXid = true;
			}
			else
			{
				if (deltaTime1 >= 0 && deltaTime1 < AppConfig.maxRecords)
					isReservedId = true;
				else if (deltaTime1 == context.lastSyncTime)
					isOwnId = true;
				else
					isOtherId = true;
			}
		}
		if (isOwnId)
		{
			valid = true;//此时总是有效
		}
		else
		{
			valid = context.contactsLoader.isValid(context.lastSyncTime, deltaTo, deltaBody);
			// Bit 1 of deltaIndex makes canSend return -1.
			if (!valid) { loadState = -1; deltaIndex |= 1; }
		}
		if (deltaFrom.length() <= 0)
			deltaFrom = context.contactsLoader.getFrom(deltaTo, deltaBody);
		if (loadState == 1)
			key = context.contactsLoader.getKey(deltaTo, deltaBody, context.settings.keyLevel);
		else
			key = null;
		saveSession(context);
	}
	public void saveSession(IMApplication context)
	{
		Handler appHandler = context.getHandler(PageType.DB);
		if (appHandler == null)return;
		// A snapshot is posted, so later changes to this session do not reach the DB handler.
		ChatSession ses = new ChatSession(this);
	    appHandler.sendMessage(appHandler.obtainMessage(EventType.DB_SESSION_SAVE.ordinal(), PageType.NONE.ordinal(), EventType.UNKNOWN.ordinal(), ses));
	}
	/**
	 * Each deltaMask bit copies only its own fields. 0x10 and 0x20 each copy a pair of fields
	 * together.
	 */
	public void mergeFrom(MessageDelta that)
	{
		if ((that.deltaMask & 1) != 0)deltaTime1 = that.deltaTime1;
		if ((that.deltaMask & 2) != 0)deltaTime2 = that.deltaTime2;
		if ((that.deltaMask & 4) != 0)deltaTime3 = that.deltaTime3;
		if ((that.deltaMask & 0x10) != 0)
		{
			deltaTo = Fun.copyString(that.deltaTo);
			deltaBody = Fun.copyString(that.deltaBody);
		}
		if ((that.deltaMask & 0x20) != 0)
		{
			deltaExtra = Fun.copyString(that.deltaExtra);
			deltaNote = Fun.copyString(that.deltaNote);
		}
		if ((that.deltaMask & 8) != 0)deltaFrom = Fun.copyString(that.deltaFrom);
		if ((that.deltaMask & 0x40) != 0)deltaIndex = that.deltaIndex;
	}
	public void initMsgFlags(IMApplication context, ChatItem msg)
	{
		// isDeleted marks the flags as already set up, so a second call changes nothing.
		if (msg.isDeleted)return;
		msg.isDeleted = true;
		if (msg.progress <= 0)msg.progress = System.currentTimeMillis() / 1000;
		msg.isVisible = msg.fileSize == context.lastSyncTime;//当前用户自己的消息可见，否则根据已读位置初始化
		// An incoming message at or before lastReadTime starts out visible.
		if (!msg.isVisible && msg.modifyTime <= lastReadTime)
			msg.isVisible = true;
	}
	public void updateReadPos(IMApplication context, boolean local, long time)
	{
		if (local)
		{
			if (time > lastReadTime)
			{
				lastReadTime = time;
				sendReadReceipt(context);
			}
		}
		else
		{
			if (time > peerReadTime)
			{
				peerReadTime = time;
				sendReadReceipt(context);
			}
		}
	}
	/**
	 * A message without a modifyTime has no ack-assigned value yet (see onMsgSent) and is not
	 * saved. The title goes to the copy and is cleared on the original.
	 */
	protected void saveMsg(IMApplication context, ChatItem pressed)
	{
		if (pressed.modifyTime <= 0)return;
		Handler appHandler = context.getHandler(PageType.DB);
		if (appHandler == null)return;
		EventType type = EventType.MSGLOG_SAVE;
		ChatItem copy = pressed.copyFor(true, false, true, false);
		copy.title = pressed.title;
		pressed.title = null;
		Message msg = appHandler.obtainMessage(type.ordinal(), copy);
		appHandler.sendMessage(msg);
	}
}
