package net.solvonix;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import app.data.AppConfig;
import app.data.AppLog;
import common.ChatItem;
import app.data.ContactInfo;
import app.data.DownloadTask;
import app.data.FileMeta2;
import app.data.Limits;
import app.data.Manifest;
import app.data.NotifyItem;
import app.data.RawPacket;
import app.data.RecordBase;
import app.data.SegmentInfo;
import app.data.SessionSnapshot;
import app.data.TransferState2;
import app.data.TypedRecord;
import app.data.Record;

import com.nortenix.globalData.Fun;
import com.nortenix.nortenix.IMApplication;
import com.nortenix.nortenix.R;

import app.protocol.GroupJsonCodec;
import app.protocol.InformProtocol;
import app.protocol.LoginProtocol;
import app.protocol.MessageDelta;
import app.protocol.MsgProtocol;
import app.protocol.ServerPushProtocol;
import app.protocol.SyncProtocol;
import app.protocol.TextMessage;
import app.protocol.TransProtocol;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.NoConnectionPendingException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Network thread for one server connection. run and its helpers use the selector, channel,
 * buffers, pendingRequest and the task maps. Other threads hand work in through addRequest, with
 * pendingQueue guarded by queueLock. Results leave as handler messages.
 */
public class TcpClient extends Thread {
    static {
        // Set in a static block so the IPv4 preference is in place before the first socket of the
        // process is created.
        System.setProperty("java.net.preferIPv4Stack", "true");
        System.setProperty("java.net.preferIPv6Addresses", "false");
    }  
	private IMApplication app = null;
	private Handler handler = null;  
	private boolean useBackupHost = false;
	private boolean hostSwitchPending = false;  
	private int retryDelay = 6;
	private String connectedHost = null;
	private int connectedPort = 0;
	private String primaryHost = null;
	private int primaryPort = 5058;
	private String backupHost = null;
	private int backupPort = 5058; 
	private long sessionId = 0;
	private TypedRecord loginRequest = null;
	private boolean reconnectEnabled = false;
	private Selector selector = null;
	private SocketChannel channel = null;
	private long lastActivityTime = 0;  
	private ByteBuffer writeBuffer = null;
	private ByteBuffer readBuffer = null;
	private boolean writePending = false;
	private boolean loggedIn = false;
	private boolean disconnected = false;
	private AtomicBoolean running = new AtomicBoolean(false);
	private AtomicBoolean loginDone = new AtomicBoolean(false);
	private AtomicBoolean cancelConnect = new AtomicBoolean(false);
	private byte[] queueLock = new byte[0];
	private LinkedList pendingQueue = new LinkedList();
	private RecordBase pendingRequest = null;
	private TreeMap uploadTasks = new TreeMap();
	private TreeMap syncTasks = new TreeMap();  
	private PacketCodec codec = new PacketCodec();    
	public TcpClient(IMApplication app, Handler handler) {
		this.app = app;
		this.handler = handler;         
		// Each outgoing write, including a first upload chunk together with its command frame,
		// must fit in these 64 KiB buffers. All multi-byte fields are big-endian.
		readBuffer = ByteBuffer.allocateDirect(65536);
		readBuffer.order(ByteOrder.BIG_ENDIAN);
		writeBuffer = ByteBuffer.allocateDirect(65536);
		writeBuffer.order(ByteOrder.BIG_ENDIAN);
	}
 
	/**
	 * Keeps at most one request in flight: while pendingRequest is set nothing new is written.
	 * Returns false only when the socket write throws, which the caller treats as a disconnect. An
	 * empty queue still returns true, and so does a request that cannot be encoded, after it is
	 * reported failed.
	 */
	private boolean sendNextPacket(SocketChannel channel) {
		if (pendingRequest != null) {
			return true;
		}
		RecordBase pkg;
		synchronized (queueLock) {
			pkg = (RecordBase)pendingQueue.pollFirst();
		}
		if (pkg == null) {
			AppLog.logError(AppConfig.appName, "TcpClient::_Send no more pending pkg");
			return true;
		}
		AppLog.logDebug(AppConfig.appName, "TcpClient::_Send pkg ===============" + pkg.label + "===============" + pkg.kind);
		writeBuffer.clear();
		if (!prepareRequest(pkg)) {
			onSendFailed(pkg);
			return true;
		}
		// Set before writing, so that a reply, a disconnect or onSendComplete can find the
		// request.
		pendingRequest = pkg;
		writeBuffer.flip();
		try {
			int result = channel.write(writeBuffer);
			// The next writable event calls onSendComplete, which writes any remainder, then clears
			// this flag and the buffer.
			writePending = true;
			AppLog.logVerbose(AppConfig.appName, "TcpClient::_Send buff:" + result);
			return true;
		} catch (Exception err) {
			AppLog.logError(AppConfig.appName, "TcpClient::_Send buff failed:" + err.toString());
			return false;
		}
	}

	/**
	 * Kinds handled: 1 message, 2 and 4 JSON, 10 file transfer, 12 sync. A request whose endPos
	 * reaches AppConfig.maxRecords is sent as a probe command if it is a transfer and rejected
	 * otherwise. Returning false makes the caller report the request failed.
	 */
	private boolean prepareRequest(RecordBase req) {
		if (req.endPos >= AppConfig.maxRecords) {
			if (req.kind == 10) {
				return writeProbeCommand((DownloadTask) req);
			}
			return false;
		}
		switch (req.kind) {
		case 1:
			writeMsgRequest(req);
			return true;
		case 2:
		case 4:
			return writeJsonRequest((TypedRecord) req);
		case 10:
			DownloadTask task = (DownloadTask) req;
			// A new transfer starts with its command frame; otherwise the next upload chunk is
			// written.
			if (!task.isNew) {
				return writeUploadChunk(task);
			}
			return writeUploadCommand(task);
		case 12:
			return writeSyncRequest((ChatItem) req);
		}
		return false;
	}

	/**
	 * Frame layout shared by the writers: total length, a 5 byte, the kind, the low 32 bits of
	 * sessionId, AppConfig.maxThreads, then the label length as a short and the label bytes. The
	 * total is the label length plus 14, so a 20-byte label gives 34.
	 */
	private boolean writeUploadCommand(DownloadTask task) {
		if (!TransProtocol.packTransFile(task)) {
			return false;
		}
		byte[] bytes = task.label.getBytes();
		int size = bytes.length + 14;
		codec.putLength(writeBuffer, size);
		writeBuffer.put((byte)5);
		writeBuffer.put((byte)10);
		writeBuffer.putInt((int)sessionId);
		writeBuffer.putInt(AppConfig.maxThreads);
		writeBuffer.putShort((short)bytes.length);
		writeBuffer.put(bytes);
		return true;
	}

	private void onSendFailed(RecordBase req) {
		AppLog.logError(AppConfig.appName, "TcpClient::_SendPkg_Failed !!!!!!!!!!!!!!!!!");
		req.count = -1;
		switch (req.kind) {
		case 10:
			Message msg = handler.obtainMessage(AppConfig.EventType.MSG_TRANS_FINISHED.ordinal(), 0, 0, req);
			handler.sendMessage(msg);
			break;
		case 12:
			msg = handler.obtainMessage(req.event.ordinal(), 0, 0, req);
			handler.sendMessage(msg);
			break;
		case 2:
		case 4:
			msg = handler.obtainMessage(AppConfig.EventType.REQ_REPLY.ordinal(), req);
			handler.sendMessage(msg);
		}
	}

	private boolean writeJsonRequest(TypedRecord req) {
		byte[] bytes = req.label.getBytes();
		byte[] payload = req.payload != null? req.payload.getBytes() : null;
		int bodyLen = bytes.length + (payload == null? 0 : payload.length);
		byte[] data = new byte[bodyLen];
		System.arraycopy(bytes, 0, data, 0, bytes.length);
		if (payload != null) {
			System.arraycopy(payload, 0, data, bytes.length, payload.length);
		}
		byte[] encoded = null;
		if (req.kind == 4) {
			encoded = codec.encode(data);
			if (encoded == null) {
				return false;
			}
			// Trim the encoded output back to the body length when the body is already block aligned
			if (bodyLen % 8 == 0 && encoded.length > bodyLen) {
				byte[] tmp = new byte[bodyLen];
				System.arraycopy(encoded, 0, tmp, 0, bodyLen);
				encoded = tmp;
			}
			AppLog.logDebug(AppConfig.appName, "TcpClient::_SendReq_Json len:" + bodyLen + ",encode_len:" + encoded.length);
		} else {
			AppLog.logDebug(AppConfig.appName, "TcpClient::_SendReq_Json len:" + bodyLen + ",encode_len:" + bodyLen);
		}
		int totalSize = 14 + bodyLen;
		codec.putLength(writeBuffer, totalSize);
		writeBuffer.put((byte)5);
		writeBuffer.put((byte)req.kind);
		writeBuffer.putInt((int)sessionId);
		writeBuffer.putInt(AppConfig.maxThreads);
		// This length field counts the label part only; the rest of the body follows it with no
		// length of its own.
		codec.putLength(writeBuffer, bytes.length); 
		// Kind 2 goes out as plain bytes, kind 4 in its encoded form.
		writeBuffer.put(req.kind == 2 ? data : encoded);
		return true;
	}

	private void writeMsgRequest(RecordBase req) {
		byte[] bytes = null;
		int totalSize = 14;
		if (req.label != null && req.label.length() > 0) {
			bytes = req.label.getBytes();
			totalSize += bytes.length;
		}
		codec.putLength(writeBuffer, totalSize);
		writeBuffer.put((byte)5);
		writeBuffer.put((byte)1);
		writeBuffer.putInt((int)sessionId);
		writeBuffer.putInt(AppConfig.maxThreads);
		if (bytes != null && bytes.length > 0) {
			writeBuffer.putShort((short)bytes.length);
			writeBuffer.put(bytes);
		} else {
			writeBuffer.putShort((short)0);
		}
	}

	/**
	 * Writes the next chunk of up to 4096 bytes from segmentStart and advances segmentStart by
	 * what was read, so a 10000-byte file goes out as 4096, 4096 and 1808. An empty file reads -1
	 * here and is reported failed.
	 */
	private boolean writeUploadChunk(DownloadTask task) {
		File file = new File(task.localPath);
		if (!file.exists()) {
			return false;
		}
		byte[] data = new byte[4096];
		int len;
		try (FileInputStream stream = new FileInputStream(file)) {
			stream.skip(task.segmentStart);
			len = stream.read(data, 0, 4096);
		} catch (Exception err) {
			AppLog.logVerbose(AppConfig.appName, "TcpClient::_SendReq_UL open file failed." + err.toString());
			return false;
		}
		if (len < 0) {
			return false;
		}
		// The first chunk is preceded by the upload command
		if (task.segmentStart == 0) {
			task.lastTick = task.fileSize = file.length();
			TransProtocol.packTransFile(task);
			byte[] bytes = task.label.getBytes();
			int totalSize = 14 + bytes.length;
			codec.putLength(writeBuffer, totalSize);
			writeBuffer.put((byte)5);
			writeBuffer.put((byte)10);
			writeBuffer.putInt((int)sessionId);
			writeBuffer.putInt(AppConfig.maxThreads);
			writeBuffer.putShort((short)bytes.length);
			writeBuffer.put(bytes);
		}
		SegmentInfo segment = new SegmentInfo(task.taskId, 0, task.segmentStart, len);
		TransProtocol.packTransChunk(segment);
		byte[] bytes = segment.label.getBytes();
		int totalSize = 14 + bytes.length + len;
		codec.putLength(writeBuffer, totalSize);
		writeBuffer.put((byte)5);
		writeBuffer.put((byte)11);
		writeBuffer.putInt((int)sessionId);
		writeBuffer.putInt(AppConfig.maxThreads);
		writeBuffer.putShort((short)bytes.length);
		writeBuffer.put(bytes);
		writeBuffer.put(data, 0, len);
		task.segmentStart += len;
		AppLog.logVerbose(AppConfig.appName, "TcpClient::_SendReq_UL " + segment.url + ",offset:" + segment.start + ",len:" + len);
		return true;
	}

	private boolean writeSyncRequest(ChatItem sync) {
		byte[] bytes = sync.label.getBytes();
		int totalSize = 14 + bytes.length;
		codec.putLength(writeBuffer, totalSize);
		writeBuffer.put((byte)5);
		writeBuffer.put((byte)12);
		writeBuffer.putInt((int)sessionId);
		writeBuffer.putInt(AppConfig.maxThreads);
		writeBuffer.putShort((short)bytes.length);
		writeBuffer.put(bytes);
		return true;
	}

	/**
	 * Runs on every writable event, so it also runs with nothing in flight. It finishes the
	 * bookkeeping for the request just written before sendNextPacket picks the next one.
	 */
	private void onSendComplete(SocketChannel channel) {
		if (writePending && writeBuffer.hasRemaining()) {
			try {
				channel.write(writeBuffer);
			} catch (Exception err) {
				AppLog.logError(AppConfig.appName, "TcpClient::_Send remainder failed:" + err.toString());
				return;
			}
			if (writeBuffer.hasRemaining()) {
				return;
			}
		}
		writePending = false;
		lastActivityTime = System.currentTimeMillis();
		writeBuffer.clear();
		RecordBase req = pendingRequest;
		if (req == null) {
			return;
		}
		switch (req.kind) {
		case 1:
			pendingRequest = null;
			break;
		case 2:
		case 4:
			// JSON requests stay pending until their reply arrives
			break;
		case 10:
			// Transfers are tracked in uploadTasks from here, so status and data replies can find
			// them by taskId and checkTimeouts can expire them from startedAt.
			DownloadTask task = (DownloadTask) req;
			pendingRequest = null;
			task.startedAt = lastActivityTime;
			if (!task.cancelled) {
				task.cancelled = true;
				uploadTasks.put(task.taskId, task);
			} 
			uploadTasks.put(task.taskId, task);
			// An unfinished upload goes back to the head of the queue, so its next chunk is the
			// next frame written.
			if (!task.isNew && !checkUploadProgress(task, lastActivityTime)) {
				synchronized (queueLock) {
					pendingQueue.push(task);
				}
			}
			break;
		case 12:
			// Syncs are tracked by sessionKey; modifiedTime is their timeout clock.
			ChatItem sync = (ChatItem) req;
			pendingRequest = null;
			sync.modifiedTime = lastActivityTime;
			syncTasks.put(sync.sessionKey, sync);
			break;
		default:
			pendingRequest = null;
		}
	}

	/**
	 * Returns true once everything up to fileSize has been sent, after reporting success. Progress
	 * reports go out at most once per second per task, and only for tasks with allowCache.
	 */
	private boolean checkUploadProgress(DownloadTask task, long now) {
		if (task.segmentStart >= task.fileSize) {
			uploadTasks.remove(task.taskId);
			task.count = 0;
			Message msg = handler.obtainMessage(AppConfig.EventType.MSG_TRANS_FINISHED.ordinal(), 0, 0, task);
			handler.sendMessage(msg);
			return true;
		}
		if (task.allowCache && now >= task.finishedAt + 1000L) {
			AppLog.logVerbose(AppConfig.appName, "TcpClient::_Sended_Upload report");
			task.finishedAt = now;
			SessionSnapshot snapshot = new SessionSnapshot(task);
			Message msg = handler.obtainMessage(AppConfig.EventType.MSG_TRANS_REPORT.ordinal(), 0, 0, snapshot);
			handler.sendMessage(msg);
		}
		return false;
	}

	private void finishSync(ChatItem sync, boolean ok) {
		syncTasks.remove(sync.sessionKey);
		sync.count = 0;
		if (!ok) {
			new File(sync.filePath).delete();
			sync.count = -1;
		}
		AppLog.logVerbose(AppConfig.appName, "TcpClient::_Sync_Finish ret:" + sync.count);
		Message msg = handler.obtainMessage(sync.event.ordinal(), 0, 0, sync);
		handler.sendMessage(msg);
	}

	/**
	 * Expired entries are collected first because finishUpload, finishDownload and finishSync
	 * remove from the maps being iterated, which would throw ConcurrentModificationException
	 * mid-iteration. Both maps use AppConfig.uploadTimeout, measured from the last activity on
	 * each task.
	 */
	private void checkTimeouts(long now) {
		ArrayList expiredTasks = new ArrayList();
		Set<Map.Entry> entries = uploadTasks.entrySet();
		Iterator taskIterator = entries.iterator();
		while (taskIterator.hasNext()) {
			Map.Entry entry = (Map.Entry) taskIterator.next();
			DownloadTask task = (DownloadTask) entry.getValue();
			if (now > task.startedAt + AppConfig.uploadTimeout) {
				expiredTasks.add(task);
			} 
		}
		for (int i = 0; i < expiredTasks.size(); i++) {
			DownloadTask t = (DownloadTask) expiredTasks.get(i);
			if (!t.isNew) {
				finishUpload(t, false);
			} else {
				finishDownload(t, false, false);
			}
		}
		ArrayList expiredSyncs = new ArrayList();
		Set<Map.Entry> syncEntries = syncTasks.entrySet();
		Iterator syncIterator = syncEntries.iterator();
		while (syncIterator.hasNext()) {
			Map.Entry entry = (Map.Entry)syncIterator.next();
			ChatItem sync = (ChatItem)entry.getValue();
			if (now > sync.modifiedTime + AppConfig.uploadTimeout) {
				expiredSyncs.add(sync);
			}
		}
		for (int i = 0; i < expiredSyncs.size(); i++) {
			finishSync((ChatItem)expiredSyncs.get(i), false);
		}
	}

	/**
	 * count reports the outcome: -1 failed (temp and destination deleted), 1 server copy unchanged
	 * (temp discarded), 0 new content copied from the temp file. fileTime is in seconds, so 1000
	 * becomes 1000000 ms for setLastModified.
	 */
	private void finishDownload(DownloadTask task, boolean ok, boolean noChange) {
		uploadTasks.remove(task.taskId);
		File tempFile = new File(task.tempFile); 
		if (!ok) {
			task.count = -1;
			tempFile.delete();
			new File(task.localPath).delete();
		} else {
			if (noChange) {
				task.count = 1;
				tempFile.delete();
			} else {
				task.count = 0;
				Fun.copyFile(task.tempFile, task.localPath, true);
			}
			new File(task.localPath).setLastModified(task.fileTime * 1000L);
		}
		AppLog.logVerbose(AppConfig.appName, "TcpClient::_Trans_DownloadFinish ret:" + task.count);
		Message msg = handler.obtainMessage(AppConfig.EventType.MSG_TRANS_FINISHED.ordinal(), 0, 0, task);
		handler.sendMessage(msg);
	}

	private void finishUpload(DownloadTask task, boolean ok) {
		uploadTasks.remove(task.taskId);
		task.count = ok ? 0 : -1;
		AppLog.logVerbose(AppConfig.appName, "TcpClient::_Read_Trans_UploadFinish ret:" + task.count);
		Message msg = handler.obtainMessage(AppConfig.EventType.MSG_TRANS_FINISHED.ordinal(), 0, 0, task);
		handler.sendMessage(msg);
	}

	/**
	 * Asks for write readiness when a write is under way, or when the queue has work and nothing
	 * awaits a reply. With a request awaiting its reply, only reads are watched (1 is OP_READ).
	 * Registering again updates the interest set of the existing key. AppConfig.maxQueueSize
	 * serves as the select timeout in milliseconds. Returns 0 after an error, so the caller treats
	 * it as an idle pass.
	 */
	private int waitForSelect() {
		SelectionKey key = null;
		int count = 0;
		try {
			if (writePending) {
				key = channel.register(selector, SelectionKey.OP_READ | SelectionKey.OP_WRITE, this);
			} else if (pendingRequest != null) {
				key = channel.register(selector, 1, this);
			} else {
				int queueSize = 0;
				synchronized(queueLock) {
					queueSize = pendingQueue.size();
				}
				if (queueSize > 0) {
					key = channel.register(selector, SelectionKey.OP_READ | SelectionKey.OP_WRITE, this);
				} else {
					key = channel.register(selector, 1, this);
				}
			} 
			count = selector.select(AppConfig.maxQueueSize);
		} catch (Exception err) {
			if (key != null) {
				key.cancel();
			}
			AppLog.logDebug(AppConfig.appName, "TcpClient::_Wait failed:" + err.toString());
		}
		return count;
	}

	/**
	 * While the required network is missing, returns false without opening a socket, after a
	 * one-second pause so the run loop does not spin. Otherwise connects without blocking and
	 * polls finishConnect every 100 ms. Polling stops when timeout seconds pass, the loop is
	 * stopped, or wakeUp cancels the wait. Every failure past the network check goes through
	 * markReconnect.
	 */
	private boolean connect(int timeout) {
		boolean isConnected;
		if (app.config.wifiOnly) {
			isConnected = Fun.isWifiConnected(app);
		} else {  
			isConnected = Fun.isConnected(app);
		}
		if (!isConnected) {  
			Message msg = handler.obtainMessage(AppConfig.EventType.CONNECTING.ordinal());
			handler.sendMessage(msg);
			try {
				Thread.sleep(1000L);
			} catch (InterruptedException err) {
				AppLog.logDebug(AppConfig.appName, "TcpClient::_Connect sleep failed");
			}
			return false;
		}
		// Set after a failure on the backup host: this attempt goes back to the primary.
		if (hostSwitchPending) {
			useBackupHost = false;
			hostSwitchPending = false;
		}
		String host = useBackupHost ? backupHost : primaryHost;
		int port = useBackupHost ? backupPort : primaryPort;
		// The unresolved address is only for the CONNECTING message. The line below resolves the
		// name, which can block on a DNS lookup.
		InetSocketAddress address = InetSocketAddress.createUnresolved(host, port); 
		AppLog.logVerbose(AppConfig.appName, "TcpClient::run reconnecting..." + host +":"+ port);
		Message msg = handler.obtainMessage(AppConfig.EventType.CONNECTING.ordinal(), 0, 0, address);
		handler.sendMessage(msg);
		long startTime = System.currentTimeMillis();
		InetSocketAddress resolvedAddress = new InetSocketAddress(host, port);
		try {
			channel = SocketChannel.open();
			channel.socket().setSoTimeout(timeout * 1000);
			channel.configureBlocking(false);
			boolean connected = channel.connect(resolvedAddress);
			if (connected) {
				onConnected(host, port);
				return true;
			}
		} catch (Exception err) {
			AppLog.logVerbose(AppConfig.appName, "TcpClient::_Connect failed. address:" + resolvedAddress.toString() + ",err:" + err.toString());
			closeChannel();
			markReconnect();
			return false;
		}
		boolean success = false;
		while (true) {
			if (!running.get() || System.currentTimeMillis() - startTime > timeout * 1000) {
				break;
			}
			if (cancelConnect.get()) {
				cancelConnect.set(false);
				break;
			}
			try {
				Thread.sleep(100L);
				if (channel.finishConnect()) {
					success = true;
					break;
				}
			} catch (NoConnectionPendingException e) {
				// Treated as still connecting; the loop goes on until the timeout.
				AppLog.logVerbose(AppConfig.appName, "TcpClient::_Connect waiting...");
			} catch (Exception err) {
				AppLog.logVerbose(AppConfig.appName, "TcpClient::_Connect failed");
				break;
			}
		}
		if (success) {
			onConnected(host, port);
			return true;
		}
		closeChannel();
		markReconnect();
		return false;
	}

	private void closeChannel() {
		if (channel != null) {
			try {
				channel.close();
			} catch (IOException err) {
				AppLog.logDebug(AppConfig.appName, "TcpClient::_Connect close error:" + err.toString());
			}
			channel = null;
		}
	}

	/**
	 * Every new connection starts with the login request at the head of the queue, so it is the
	 * first frame written. writeBuffer is emptied with limit 0, so nothing from the old socket is
	 * resent.
	 */
	private void onConnected(String host, int port) {
		connectedHost = host;
		connectedPort = port;
		useBackupHost = false;
		hostSwitchPending = false;
		disconnected = false;
		writePending = false;
		writeBuffer.clear();
		writeBuffer.limit(0);
		readBuffer.clear();
		synchronized (queueLock) {
			pendingQueue.addFirst(loginRequest);
		}
		pendingRequest = null;
	}

	/**
	 * Host rotation: a failure on the primary moves to the backup. A failure on the backup sends
	 * the next attempt back to the primary and raises retryDelay, which run passes as the connect
	 * timeout in seconds, to 20. onDisconnected brings it back to 6.
	 */
	private void markReconnect() {
		if (useBackupHost) {
			hostSwitchPending = true;
			retryDelay = 20;
		} else {
			useBackupHost = true;
		}
	}

	private void closeResources() {
		sessionId = 0;
		loggedIn = false;
		pendingRequest = null;
		synchronized (queueLock) {
			pendingQueue.clear();
		}
		uploadTasks.clear();
		syncTasks.clear();
		if (channel != null) {
			try {
				channel.close();
			} catch (IOException err) {
				AppLog.logDebug(AppConfig.appName, "TcpClient::_Destroy error:" + err.toString());
			}
			channel = null;
		}
		loginDone.set(false);
		if (selector != null) {
			try {
				selector.close();
			} catch (IOException err) {
				AppLog.logDebug(AppConfig.appName, "TcpClient::_Destroy failed:" + err.toString());
			}
			selector = null;
		}
	}

	/**
	 * Drops a queued login, since onConnected queues a fresh one, and puts an interrupted request
	 * back at the head unless it was the login. Requests with enabled false are failed instead of
	 * waiting. The queue filter and CONNECTION_LOST happen once per connection, and only if the
	 * login had succeeded.
	 */
	private void onDisconnected() {
		retryDelay = 6;
		useBackupHost = false;
		hostSwitchPending = false;
		AppLog.logDebug(AppConfig.appName, "++++++++++++TcpClient::_Disconnected++++++++++++");
		if (channel != null) {
			try {
				channel.close();
			} catch (IOException err) {
				AppLog.logDebug(AppConfig.appName, "TcpClient::_Disconnected error:" + err.toString());
			}
			channel = null;
		}
		synchronized (queueLock) {
			RecordBase queueHead = (RecordBase)pendingQueue.peek();
			if (queueHead != null && queueHead.label != null && queueHead.label.equals("Login")) {
				pendingQueue.poll();
			}
		}
		if (pendingRequest != null && pendingRequest.label != null && !pendingRequest.label.equals("Login")) {
			if (!pendingRequest.enabled) {
				onSendFailed(pendingRequest);
			} else {
				synchronized (queueLock) {
					pendingQueue.addFirst(pendingRequest);
				}
			}
		}
		pendingRequest = null;
		if (!disconnected) {
			disconnected = true;
			if (loginDone.get()) {
				LinkedList failedQueue;
				synchronized (queueLock) {
					failedQueue = new LinkedList(pendingQueue);
					pendingQueue.clear();
					while (failedQueue.size() > 0) {
						RecordBase req = (RecordBase)failedQueue.poll();
						if (req.enabled) {
							pendingQueue.add(req);
						} else {
							onSendFailed(req);
						}
					}
				}
				Message msg = handler.obtainMessage(AppConfig.EventType.CONNECTION_LOST.ordinal());
				handler.sendMessage(msg);
			}
		}
		loginDone.set(false);
	}

	private boolean writeProbeCommand(DownloadTask task) {
		AppLog.logDebug(AppConfig.appName, "TcpClient::_SendReq_PP fullcmd:" + task.label + ",offset:" + task.segmentStart);
		TransProtocol.packTransFile(task);
		byte[] bytes = task.label.getBytes();
		int totalSize = 14 + bytes.length;
		codec.putLength(writeBuffer, totalSize);
		writeBuffer.put((byte)5);
		writeBuffer.put((byte)task.kind);
		writeBuffer.putInt((int)sessionId);
		writeBuffer.putInt(task.endPos);
		writeBuffer.putShort((short)bytes.length);
		writeBuffer.put(bytes);
		return true;
	}
 
	/**
	 * Returns false to make the caller close the connection: end of stream, a read error, a failed
	 * login or a parse error.
	 */
	private boolean readFromChannel(SocketChannel channel) {
		int bytesRead;
		try {
			bytesRead = channel.read(readBuffer);
			if (bytesRead < 0) {
				AppLog.logDebug(AppConfig.appName, "TcpClient::_Read from socket:" + bytesRead);
				return false;
			}
		} catch (Exception err) {
			AppLog.logVerbose(AppConfig.appName, "TcpClient::_Read failed:" + err.toString());
			return false;
		}
		lastActivityTime = System.currentTimeMillis();
		AppLog.logError(AppConfig.appName, "TcpClient::_Read from socket:" + bytesRead);
		if (codec.bufferedLength(readBuffer) <= 0) {
			return true;
		}
		// Until logged in, the first reply must answer the login request
		if (!loginDone.get()) {
			if (pendingRequest == null || !pendingRequest.label.equals("Login")) {
				AppLog.logError(AppConfig.appName, "TcpClient::_Read first_req_is_not_login");
				notifyLoginFailed(false, false, true, false, false);
				return false;
			}
			RawPacket response = codec.parsePacket(readBuffer);
			if (response == null) {
				notifyLoginFailed(false, false, true, false, false);
				return false;
			}
			// Login outcome mapping: "VerTooOld" sets the version flag, "Failed" the password
			// flag, and any other non-success header the protocol flag.
			if (!response.header.equals("Success")) { 
				if (response.header.equals("VerTooOld")) {
					notifyLoginFailed(false, false, false, true, false);
				} else if (response.header.equals("Failed")) {
					notifyLoginFailed(true, false, false, false, false);
				} else {
					notifyLoginFailed(false, true, false, false, false);
				}
				return false;
			}
			TextMessage txtMsg = LoginProtocol.parseLoginRet(response);
			if (txtMsg == null) {
				notifyLoginFailed(false, true, false, false, false);
				return false;
			}
			if (!txtMsg.errorText.equals("success")) {
				notifyLoginFailed(true, false, false, false, false);
				return false;
			}
			// A login reply whose fontSize is below 3780 is reported with the ServerOld flag.
			if (txtMsg.fontSize < 3780) {
				notifyLoginFailed(false, false, false, false, true);
				return false;
			}
			onLoginSuccess(txtMsg);
		}
		// parsePackets returns a positive value while more buffered packets remain and 0 when the
		// buffer is drained. A negative value, from a framing error or an unknown command, makes
		// this method report a read failure.
		while (true) {
			int result = parsePackets(channel);
			if (result < 0) {
				break;
			}
			if (result == 0) {
				return true;
			}
		}
		return false;
	}

	private void onReadFailed(RawPacket packet) {
		RecordBase req = pendingRequest;
		if (req == null) {
			return;
		}
		pendingRequest = null; 
		AppLog.logError(AppConfig.appName, "TcpClient::_Read_Failed !!!!!!!!!!!!!!!!!");
		req.count = -1;
		Message msg = handler.obtainMessage(req.event.ordinal(), req);
		handler.sendMessage(msg);
	}

	/**
	 * Pairs the reply with the in-flight JSON request and clears it, so the next request can go
	 * out. count is 0 for Success, 1 for NotModified or NoContent, and -1 for anything else.
	 * Requests with page NONE or event UNKNOWN are cleared without a message.
	 */
	private void onJsonReply(RawPacket packet) {
		RecordBase pending = pendingRequest;
		if (pending == null) {
			return;
		}
		if (pending.kind != 2 && pending.kind != 4) {
			AppLog.logError(AppConfig.appName, "TcpClient::_Read_JsonReply but PENDING is not JSON_REQ:" + pendingRequest.kind);
			return;
		}
		TypedRecord record = (TypedRecord)pending;
		pendingRequest = null;
		if (record.page == AppConfig.PageType.NONE) {
			return;
		} 
		if (record.event == AppConfig.EventType.UNKNOWN) {
			return;
		}
		if (packet.header.equals("Success")) {
			record.count = 0;
		} else if (packet.header.equals("NotModified")) {
			record.count = 1;
		} else if (packet.header.equals("NoContent")) {
			record.count = 1;
		} else {
			record.count = -1;
		}
		Message msg;
		if (record.page == AppConfig.PageType.SERVICE) {
			msg = handler.obtainMessage(record.event.ordinal(), 0, 0, record);
			record.subtitle = packet.body;
			handler.sendMessage(msg);
		} else {
			msg = handler.obtainMessage(AppConfig.EventType.REQ_REPLY.ordinal(), record);
			record.subtitle = packet.body;
			handler.sendMessage(msg);
		}
	}

	/**
	 * Also clears running, so after a failed login run leaves its loop and closes everything
	 * instead of retrying. arg2 tells whether a login had succeeded before.
	 */
	private void notifyLoginFailed(boolean pwdErr, boolean protocolErr, boolean netFailed, boolean verTooOld, boolean serverOld) {
		pendingRequest = null;
		AppLog.logVerbose(AppConfig.appName, "TcpClient_Login failed!");
		disconnected = true;
		loginDone.set(false);
		running.set(false);
		Bundle data = new Bundle();
		data.putBoolean("PwdErr", pwdErr);
		data.putBoolean("ProtocolErr", protocolErr);
		data.putBoolean("NetFailed", netFailed);
		data.putBoolean("VerTooOld", verTooOld);
		data.putBoolean("ServerOld", serverOld); 
		Message msg = handler.obtainMessage(AppConfig.EventType.LOGIN_RET.ordinal(), 0, loggedIn? 1: 0);
		msg.setData(data);
		handler.sendMessage(msg);
	}

	/**
	 * sessionId comes from the reply's sendTime and goes into every later frame. arg2 is 1 when
	 * this is a re-login after a reconnect.
	 */
	private void onLoginSuccess(TextMessage txtMsg) {
		pendingRequest = null;
		sessionId = txtMsg.sendTime;
		boolean retry = loggedIn;
		loggedIn = true;
		loginDone.set(true);
		AppLog.logError(AppConfig.appName, "TcpClient_Login success! retry=" + retry);
		txtMsg.summary = Fun.copyString(connectedHost);
		txtMsg.kind = connectedPort;
		Message msg = handler.obtainMessage(AppConfig.EventType.LOGIN_RET.ordinal(), 1, retry? 1: 0, txtMsg);
		handler.sendMessage(msg);
	}

	/**
	 * Returns the packet's remaining count, so the caller keeps parsing while more is buffered. 0
	 * ends the loop with the connection kept. A negative value (a codec error, or -2 for a command
	 * this branch does not handle) makes the caller drop the connection. Sequence numbers below
	 * AppConfig.maxRecords carry replies and pushes; higher ones carry inform, session and
	 * transfer traffic only.
	 */
	private int parsePackets(SocketChannel channel) {
		RawPacket packet = codec.parsePacket(readBuffer);
		if (packet == null) {
			return !codec.hasError ? 0 : -1; 
		}
		AppLog.logDebug(AppConfig.appName, "TcpClient::_Read_PkgParser -----------------" + packet.header + "-----------------" + (int)packet.command);
		if (packet.sequence < AppConfig.maxRecords) {
			switch (packet.command) {
			case 2:
			case 4:
				dispatchPush(packet);
				return packet.remaining;
			case 3:
			case 5:
				onJsonReply(packet);
				return packet.remaining;
			case 10:
				handleDownloadStatus(packet);
				return packet.remaining;
			case 12:
				handleSyncStatus(packet);
				return packet.remaining;
			case 11:
				handleDownloadData(packet);
				return packet.remaining;
			case 13:
				handleSyncData(packet);
				return packet.remaining;
			case 0:
				onReadFailed(packet);
				return packet.remaining;
			}
			return -2;
		}
		else {
			switch (packet.command) {
			case 2:
			case 4:
				handleInformOrSession(packet);
				return packet.remaining;
			case 10:
				handleDownloadStatus(packet);
				return packet.remaining;
			case 11:
				handleDownloadData(packet);
				return packet.remaining;
			}
			return -2;
		}
	}

	private void handleInformOrSession(RawPacket packet) {
		if (packet.header.equals("Inform")) {
			handleInform(packet.body, packet.sequence);
		} else if (packet.header.equals("Session")) {
			handleSessionPush(packet);
		}
	}

	/**
	 * retryCount -1 fails the sync and 1 completes it. Any other value sets the range: writing
	 * starts at expireTime and ends once lastAccess is reached.
	 */
	private void handleSyncStatus(RawPacket packet) {
		ChatItem sync = SyncProtocol.unpackSync(packet.header);
		if (sync == null) {
			return;
		}
		ChatItem pending = (ChatItem)syncTasks.get(sync.sessionKey);
		if (pending == null) {
			return;
		}
		pending.modifiedTime = System.currentTimeMillis();
		if (sync.retryCount == -1) {
			finishSync(pending, false);
		} else if (sync.retryCount == 1) {
			finishSync(pending, true);
		} else {
			pending.expireTime = sync.expireTime;
			pending.lastAccess = sync.lastAccess;
			pending.syncTime = sync.expireTime;
		}
	}

	/**
	 * A chunk is accepted only if it starts at the current syncTime and its length matches the
	 * declared flags. Otherwise the sync fails and its file is deleted.
	 */
	private void handleSyncData(RawPacket packet) {
		NotifyItem info = SyncProtocol.unpackSyncChunk(packet.header);
		if (info == null) {
			return;
		}
		ChatItem pending = (ChatItem)syncTasks.get(info.detail);
		if (pending == null) {
			return;
		} 
		pending.modifiedTime = System.currentTimeMillis();
		if (packet.data == null || packet.data.length <= 0 || pending.syncTime != info.timestamp || info.flags != packet.data.length) {
			finishSync(pending, false);
			return;
		}
		try (RandomAccessFile file = new RandomAccessFile(pending.filePath, "rw")) {
			file.seek(pending.syncTime);
			file.write(packet.data);
		} catch (Exception err) {
			AppLog.logVerbose(AppConfig.appName, "TcpClient::_Read_SyncData open file failed." + err.toString());
			finishSync(pending, false);
			return;
		}
		pending.syncTime += packet.data.length;
		if (pending.syncTime >= pending.lastAccess) {
			finishSync(pending, true);
		}
	}

	/**
	 * For an upload (isNew false), a threadLimit of 0 fails it. For a download, the offset must
	 * agree with ours. At offset 0, a matching time and size means the local copy is current and
	 * nothing is downloaded.
	 */
	private void handleDownloadStatus(RawPacket packet) {
		DownloadTask info = TransProtocol.unpackTransFile(packet.header);
		if (info == null) {
			return;
		}
		DownloadTask pending = (DownloadTask)uploadTasks.get(info.taskId);
		if (pending == null) {
			return;
		}
		long now = System.currentTimeMillis();
		pending.startedAt = now;
		if (!pending.isNew) {
			if (info.threadLimit == 0) {
				finishUpload(pending, false);
			}
		} else if (info.threadLimit == 0 || pending.segmentStart != info.segmentStart) {
			finishDownload(pending, false, false);
		} else if (pending.segmentStart == 0 && pending.fileTime == info.fileTime && pending.fileSize == info.fileSize) {
			finishDownload(pending, true, true);
		} else {
			pending.fileSize = info.fileSize;
			pending.fileTime = info.fileTime;
			if (pending.allowCache && now > pending.finishedAt + 1000) {
				AppLog.logVerbose(AppConfig.appName, "TcpClient::_Read_Download report");
				pending.finishedAt = now;
				SessionSnapshot snapshot = new SessionSnapshot(pending);
				Message msg = handler.obtainMessage(AppConfig.EventType.MSG_TRANS_REPORT.ordinal(), 0, 0, snapshot);
				handler.sendMessage(msg);
			}
		}
	}

	/**
	 * The first chunk (segmentStart 0) truncates the temp file and later ones append. A chunk that
	 * does not start at segmentStart fails the download.
	 */
	private void handleDownloadData(RawPacket packet) {
		SegmentInfo segment = TransProtocol.unpackTransChunk(packet.header);
		if (segment == null) {
			return;
		}
		DownloadTask pending = (DownloadTask)uploadTasks.get(segment.url);
		if (pending == null) {
			return;
		}
		long now = System.currentTimeMillis();
		pending.startedAt = now;
		if (packet.data == null || packet.data.length <= 0 || pending.segmentStart != segment.start) {
			finishDownload(pending, false, false);
			return;
		}
		File file = new File(pending.tempFile);
		try (FileOutputStream stream = new FileOutputStream(file, pending.segmentStart != 0)) {
			stream.write(packet.data);
		} catch (Exception err) {
			AppLog.logVerbose(AppConfig.appName, "TcpClient::_Read_Download open file failed." + err.toString());
			finishDownload(pending, false, false);
			return;
		}
		pending.segmentStart += packet.data.length;
		if (pending.segmentStart > 0 && pending.segmentStart >= pending.fileSize) {
			finishDownload(pending, true, false);
			return;
		}
		if (pending.allowCache && now > pending.finishedAt + 1000) {
			AppLog.logVerbose(AppConfig.appName, "TcpClient::_Read_Download report");
			pending.finishedAt = now;
			SessionSnapshot snapshot = new SessionSnapshot(pending);
			Message msg = handler.obtainMessage(AppConfig.EventType.MSG_TRANS_REPORT.ordinal(), 0, 0, snapshot);
			handler.sendMessage(msg);
		}
	}

	private void dispatchPush(RawPacket packet) {
		if (packet.header.equals("Msg")) {
			handleMsgPush(packet.body);
		} else if (packet.header.equals("UsChg")) {
			handleUsChgPush(packet.body);
		} else if (packet.header.equals("Inform")) {
			handleInform(packet.body, packet.sequence);
		} else if (packet.header.equals("ContentModify")) {
			handleContentModify(packet.body);
		} else if (packet.header.equals("QueryUInfo")) {
			handleQueryUInfo(packet.body);
		} else if (packet.header.equals("ComModify")) {
			handleStructModify(packet.body);
		} else if (packet.header.equals("UInfoChg")) {
			handleUInfoChg(packet.body);
		} else if (packet.header.equals("SysMsg")) {
			handleSysMsgPush(packet.body);
		} else if (packet.header.equals("Session")) {
			handleSessionPush(packet);
		} else if (packet.header.equals("Kickoff")) {
			handleKickoff(packet.body);
		} else if (packet.header.equals("WebMsg")) {
			handleWebMsgPush(packet.body);
		}
	}

	private void handleUsChgPush(String text) {
		ContactInfo info = ServerPushProtocol.parseUsChg(text);
		AppLog.logDebug(AppConfig.appName, "TcpClient::_Read_Push_UsChg uid:" + info.uid);
		if (info.uid == 0L) {
			return;
		}
		Message msg = handler.obtainMessage(AppConfig.EventType.USCHG_RECV.ordinal(), info);
		handler.sendMessage(msg);
	}

	private void handleUInfoChg(String text) {
		AppLog.logDebug(AppConfig.appName, "TcpClient::_Read_Push_ChgUInfo");
		Record record = ServerPushProtocol.parseChgUInfo(text);
		if (record.timestamp == 0) {
			return;
		}
		Message msg = handler.obtainMessage(AppConfig.EventType.PUSH_UINFO_CHG.ordinal(), record);
		handler.sendMessage(msg);
	}

	private void handleContentModify(String text) {
		AppLog.logDebug(AppConfig.appName, "TcpClient::_Read_Push_ContentModify");
		Message msg = handler.obtainMessage(AppConfig.EventType.PUSH_CONTENT_MODIFY.ordinal(), text);
		handler.sendMessage(msg);
	}

	private void handleInform(String text, long timestamp) {
		Manifest pkg = InformProtocol.parseInform(text);
		AppLog.logDebug(AppConfig.appName, "TcpClient::_Read_Push_Inform type:" + (int)pkg.flags);
		pkg.timestamp = timestamp;
		Message msg = handler.obtainMessage(AppConfig.EventType.INFORM_RECV.ordinal(), pkg);
		handler.sendMessage(msg);
	}

	private void handleKickoff(String text) {
		AppLog.logDebug(AppConfig.appName, "TcpClient::_Read_Push_Kickoff");
		Message msg = handler.obtainMessage(AppConfig.EventType.QUIT.ordinal(), 0, 1);
		handler.sendMessage(msg);
	}

	private void handleMsgPush(String text) {
		AppLog.logDebug(AppConfig.appName, "TcpClient::_Read_Push_Msg");
		protocol.ChatItem item = MsgProtocol.unpackMsg(text);
		if (item == null || item.url.length() <= 0) {
			return;
		}
		if (item.state == 2) {
			item.notifyBody.text = app.getString(R.string.msg_alarm);
		}
		// Bit 2 of flagBits marks messages that need no acknowledgement.
		if ((item.flagBits & 2) != 0) {
			Message msg = handler.obtainMessage(AppConfig.EventType.MSG_RECV.ordinal(), item);
			handler.sendMessage(msg);
			return;
		}
		// Acknowledge the received message
		RecordBase request = new RecordBase();
		request.label = "1|" + item.nickName;
		addRequest(request);
		Message msg = handler.obtainMessage(AppConfig.EventType.MSG_RECV.ordinal(), item);
		handler.sendMessage(msg);
	}

	private void handleWebMsgPush(String text) {
		AppLog.logDebug(AppConfig.appName, "TcpClient::_Read_Push_WebMsg");
		FileMeta2 info = ServerPushProtocol.parseWebMsg(text);
		if (info.token.equals("0")) {
			return;
		}
		Message msg = handler.obtainMessage(AppConfig.EventType.WEBMSG_RECV.ordinal(), info);
		msg.arg1 = 0;
		handler.sendMessage(msg);
	}

	private void handleQueryUInfo(String text) {
		AppLog.logDebug(AppConfig.appName, "TcpClient::_Read_Push_QueryUInfo");
		ContactInfo msgData = ServerPushProtocol.parseQueryUInfo(text);
		if (msgData == null) {
			AppLog.logDebug(AppConfig.appName, "TcpClient::_Read_Push_QueryUInfo invalid_pkg");
			return;
		}
		Message msg = handler.obtainMessage(AppConfig.EventType.MSG_QUERY_UINFO.ordinal(), msgData);
		handler.sendMessage(msg);
	}

	private void handleSessionPush(RawPacket packet) {
		AppLog.logDebug(AppConfig.appName, "TcpClient::_Read_Push_StaticGroup");
		MessageDelta info = GroupJsonCodec.parseSession(packet);
		if (info == null) {
			return;
		}
		Message msg = handler.obtainMessage(AppConfig.EventType.PUSH_SESSION.ordinal(), info);
		handler.sendMessage(msg);
	}

	private void handleStructModify(String text) {
		AppLog.logDebug(AppConfig.appName, "TcpClient::_Read_Push_StructModify");
		Limits info = ServerPushProtocol.parseStructModify(text);
		if (info == null) {
			return;
		}
		Message msg = handler.obtainMessage(AppConfig.EventType.PUSH_STRUCT_MODIFY.ordinal(), info);
		handler.sendMessage(msg);
	}

	private void handleSysMsgPush(String text) {
		AppLog.logDebug(AppConfig.appName, "TcpClient::_Read_Push_SysMsg");
		TransferState2 info = ServerPushProtocol.parseSysMsg(text);
		if (info == null) {
			return;
		}
		Message msg = handler.obtainMessage(AppConfig.EventType.PUSH_SYSMSG.ordinal(), info);
		handler.sendMessage(msg);
	}

	/**
	 * Callable from any thread. Before login, requests with enabled false are refused so they do
	 * not wait for a connection. The rest are queued; on connect the login is put ahead of them.
	 */
	public boolean addRequest(RecordBase request) {
		if (!request.enabled && !loginDone.get()) {
			return false;
		}
		int queueSize;
		synchronized (queueLock) {
			pendingQueue.add(request);
			queueSize = pendingQueue.size();
		}
		AppLog.logDebug(AppConfig.appName, "TcpClient::AddReq (" + request.label + ") queue_size:" + queueSize);
		return true;
	}

	/**
	 * Resets queues and tasks and opens the selector; run expects the selector to be open before
	 * it starts. Returns false only if the selector cannot be opened. Debug builds raise the
	 * select timeout to 1000 ms.
	 */
	public boolean configure(String primaryHost, int primaryPort, String backupHost, int backupPort, TypedRecord req, boolean enableReconnect) {
		reconnectEnabled = enableReconnect;
		loginRequest = req;
		pendingRequest = null;
		synchronized (queueLock) {
			pendingQueue.clear();
		}
		uploadTasks.clear();
		syncTasks.clear();
		this.primaryHost = new String(primaryHost);
		this.primaryPort = primaryPort;
		this.backupHost = new String(backupHost);
		this.backupPort = backupPort;
		if (AppConfig.debugEnabled) {
			AppConfig.maxQueueSize = 1000;
		}
		disconnected = false;
		codec.setKey(AppConfig.keyName);
		try {
			if (selector == null) {
				selector = Selector.open();
			}
		} catch (IOException err) {
			return false;
		}
		return true;
	}

	/**
	 * Only raises the stop flag. The loop notices it after the current select, connect wait or
	 * sleep returns, then closes everything.
	 */
	public void stopLoop() {
		running.set(false);
		try {
			Thread.sleep(100L);
		} catch (InterruptedException err) {
			AppLog.logDebug(AppConfig.appName, "StopRunning");
		}
	}

	/**
	 * Cancels only a connect attempt that is waiting; it does not interrupt select.
	 */
	public void wakeUp() {
		cancelConnect.set(true);
	}

	@Override
	public void run() {
		running.set(true);
		System.currentTimeMillis();
		while (true) {
			if (!running.get()) {
				break;
			}
			if ((channel != null && channel.isConnected()) || connect(retryDelay)) {
				try {
					int result = waitForSelect();
					if (result <= 0) {
						long now = System.currentTimeMillis();
						// No traffic for AppConfig.readTimeout counts as a lost connection.
						if (now - lastActivityTime >= AppConfig.readTimeout) {
							onDisconnected();
							continue;
						}
						// Idle: send a keep-alive and expire stale transfers
						if (now - lastActivityTime >= AppConfig.connectTimeout) {
							synchronized (queueLock) {
								// A non-empty queue skips both the keep-alive and the timeout scan
								// for this pass.
								if (pendingQueue.size() > 0) {
									continue;
								}
							}
							// An empty record serves as the keep-alive request.
							addRequest(new RecordBase());
							checkTimeouts(now);
						}
					} else {
						Set selectedKeys = selector.selectedKeys();
						Iterator iterator = selectedKeys.iterator();
						while (iterator.hasNext()) {
							SelectionKey key = (SelectionKey)iterator.next();
							iterator.remove();
							if (!key.isValid()) {
								continue;
							}
							SocketChannel ch = (SocketChannel)key.channel();
							// Reads are handled before writes on the same key, so a reply that
							// clears pendingRequest lets the write step send the next request.
							if (key.isReadable()) {
								AppLog.logVerbose(AppConfig.appName, "TcpClient::run reading...");
								if (!readFromChannel(ch)) {
									key.cancel();
									onDisconnected();
									continue;
								}
							}
							if (key.isWritable()) {
								onSendComplete(ch);
								AppLog.logVerbose(AppConfig.appName, "TcpClient::run Sended send_again");
								if (!sendNextPacket(ch)) {
									AppLog.logVerbose(AppConfig.appName, "TcpClient::run Sended Failed");
									key.cancel();
									onDisconnected();
								}
							}
						}
					}
				} catch (Exception err) {
					AppLog.logDebug(AppConfig.appName, "TcpClient::run failed:" + err.toString());
				}
			}
		}
		running.set(false);
		// Runs on every exit from the loop, including the stop after a failed login.
		closeResources();
		AppLog.logDebug(AppConfig.appName, "TcpClient::run stoped");
	}
}
