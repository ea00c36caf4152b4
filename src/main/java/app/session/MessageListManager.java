/*
 * Keeps the in-memory FileItem rows shown by the transfer list adapter and relays transfer
 * progress and completion to the chat panel and to per-component handlers. addMessage and
 * insertMessage each build a DownloadTask and, only for silent tasks, append or prepend a row for
 * it. onTransReport refreshes the first row whose name matches the progress key. onMessageSent
 * removes the matching row, fills it from the finished task, gives it to the adapter and sends a
 * copy to the DB handler. The row list and the adapter reference are shared by all of these calls.
 */
package app.session;

import android.os.Handler;
import android.os.Message;

import com.nortenix.globalData.DownloadTask;
import com.nortenix.globalData.FileItem;
import com.nortenix.globalData.GlobalConfig;
import com.nortenix.globalData.GlobalConfig.ComponentType;
import com.nortenix.globalData.GlobalConfig.EventType;
import com.nortenix.globalData.ProgressInfo;
import com.nortenix.globalData.SyncData;
import com.nortenix.nortenix.IMApplication;
import com.nortenix.nortenix.externView.TransListAdapter;

import java.util.ArrayList;
import java.util.Iterator;

public class MessageListManager {
	private IMApplication application;
	/**
	 * Rows are matched by FileItem.name against progress keys and task remote names; when names
	 * repeat, only the first match is touched.
	 */
	private ArrayList<FileItem> messages = new ArrayList<FileItem>();
	private TransListAdapter listView = null;// 传输列表

	public MessageListManager(IMApplication application) {
		this.application = application;
	}

	public void setListView(TransListAdapter _Trans) {
		this.listView = _Trans;
	}

	/**
	 * This also detaches the adapter, so later changes stop notifying it until setListView is
	 * called again.
	 */
	public void clearMessages() {
		messages.clear();
		listView = null;
		listView = null;
	}

	public int getMessageCount() {
		if (messages == null)
			return 0;
		return messages.size();
	}

	/**
	 * An index at or beyond the size gives null, but a negative index still throws from ArrayList.
	 */
	public FileItem getMessage(int idx) {
		if (idx < messages.size())
			return messages.get(idx);
		else
			return null;
	}

	/**
	 * Unlike getMessage, an out-of-range index throws here, and the adapter is not notified.
	 */
	public FileItem removeMessage(int idx) {
		return messages.remove(idx);
	}

	public DownloadTask addMessage(int retry, String sessionIdName, String filePath, String fileName, ComponentType component,
			EventType event, boolean isSilent, boolean notifySameName) {
		// The login stamp and 0 fill the positions that insertMessage fills with sendStamp and
		// receiveStamp, and the expected size starts at 0.
		DownloadTask task = new DownloadTask(retry, application.loginStamp, 0, sessionIdName);
		task.setStateAndFlags(component, event, isSilent, notifySameName);
		task.initWithExpectedSize(filePath, fileName, 0L);
		task.setRange(application.loginStamp, GlobalConfig.maxConnections);
		// bytesReceived is given the current time in milliseconds here, not a byte count.
		task.bytesReceived = System.currentTimeMillis();

		// Only silent tasks get a row; other tasks are returned without touching the list.
		if (isSilent) {
			FileItem info = new FileItem(task);
			messages.add(info);
			if (listView != null)
				listView.notifyDataSetChanged();
			if (application.chatPanel != null)
				application.chatPanel.onSessionChanged(sessionIdName);
		}
		return task;
	}

	public DownloadTask insertMessage(long sendStamp, long receiveStamp, int retry, String sessionIdName, String filePath, String fileName,
			ComponentType component, EventType event, boolean isSilent, boolean notifySameName) {
		// Unlike addMessage, the stamps come from the caller and the task is initialised from an
		// existing file; its row goes to the front of the list.
		DownloadTask task = new DownloadTask(retry, sendStamp, receiveStamp, sessionIdName);
		task.setStateAndFlags(component, event, isSilent, notifySameName);
		task.initFromFile(filePath, fileName);
		task.setRange(application.loginStamp, GlobalConfig.maxConnections);
		task.bytesReceived = System.currentTimeMillis();

		if (isSilent) {
			FileItem info = new FileItem(task);
			messages.add(0, info);
			if (listView != null)
				listView.notifyDataSetChanged();
			if (application.chatPanel != null)
				application.chatPanel.onSessionChanged(sessionIdName);
		}
		return task;
	}

	public void onEvent(SyncData.Thread event) {
	}

	public void onTransReport(ProgressInfo prog) {
		if (prog.updateExisting) {
			boolean bChanged = false;
			for (FileItem info : messages) {
				if (!info.name.equals(prog.key))
					continue;

				// ownerId and startTime share one timestamp, and paused is cleared because
				// progress has arrived.
				info.ownerId = System.currentTimeMillis();
				info.paused = false;
				info.size = prog.total;
				info.offset = prog.done;
				info.startTime = info.ownerId;
				bChanged = true;
				break;
			}
			if (bChanged == true && listView != null)
				listView.notifyDataSetChanged();
		}
		// 外挂图像更新
		if (prog.chatId != null) {
			if (application.chatPanel != null)
				application.chatPanel.applyProgress(prog);
		}

		// Progress is forwarded only when both a component and a known event are set; what is
		// MSG_TRANS_REPORT and obj is the progress itself.
		if (prog.component != ComponentType.NONE && prog.event != EventType.UNKNOWN) {
			Handler mainHandler = application.getHandler(prog.component);
			if (mainHandler != null) {
				Message m = mainHandler.obtainMessage(GlobalConfig.EventType.MSG_TRANS_REPORT.ordinal(), 0, 0, prog);
				mainHandler.sendMessage(m);
			}
		}
	}

	public void onMessageSent(DownloadTask task) {
		if (task.url != null && application.chatPanel != null)// 外挂图像
			application.chatPanel.applyTransfer(task);

		if (task.silent) {
			Iterator<FileItem> iterator = messages.iterator();
			while (iterator.hasNext()) {
				FileItem info = iterator.next();
				if (!info.name.equals(task.remoteName))
					continue;

				// The row leaves this list, and the updated item is passed to the adapter's
				// addTransfer instead.
				iterator.remove();
				String localPath = info.fileName;
				long nowStamp = System.currentTimeMillis();
				info.filePath = task.localKey;
				info.name = task.remoteName;
				info.ownerId = nowStamp;
				// A negative retry count marks the row paused, while zero or more marks it as
				// resumable.
				if (task.retryCount >= 0)
					info.paused = false; // 设置续传
				else
					info.paused = true;
				info.size = task.fileSize;
				info.offset = task.downloadedBytes;
				info.startTime = nowStamp;
				if (listView != null)
					listView.addTransfer(info);

				Handler sessionHandler = application.getHandler(ComponentType.DB);
				if (sessionHandler != null)
					sessionHandler.sendMessage(sessionHandler.obtainMessage(EventType.MSG_DB_TRANS_SAVE.ordinal(), new FileItem(info)));
				break;
			}

			// For silent tasks with a non-negative retry count the sound plays even when no row
			// matched.
			if (task.retryCount >= 0)
				application.ringPlayer.playTransSound();
		}
		if (task.component != ComponentType.NONE && task.event != EventType.UNKNOWN) {
			Handler mainHandler = application.getHandler(task.component);
			if (mainHandler != null)
				mainHandler.sendMessage(mainHandler.obtainMessage(task.event.ordinal(), 0, 0, task));
		}
	}
}
