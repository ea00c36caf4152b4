/*
 * Keeps one status-bar notification under the single id GlobalConfig.appNameResId, whose content
 * switches between status lines (started, running, connection lost, login) and a merged list of
 * incoming chat, web-chat, system and record messages; it also plays sounds and ringtones.
 * startForegroundNotification must run first: it sets running, creates the two channels on Android
 * O and later, and starts the service in the foreground. The status methods and
 * showPendingMessages return early while running is false. Each incoming message text goes to the
 * front of pendingMessages, and the whole list is redrawn as one inbox-style notification. The
 * on...Message methods also post a NOTIFY_ event to the MAIN component handler.
 */
package app.session;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import app.protocol.Message2;
import com.nortenix.globalData.FileInfo;
import com.nortenix.globalData.GlobalConfig;
import com.nortenix.globalData.GlobalConfig.ComponentType;
import com.nortenix.globalData.Logger;
import com.nortenix.globalData.MessageInfo;
import com.nortenix.globalData.Progress;
import com.nortenix.globalData.RecordData;
import com.nortenix.nortenix.IMApplication;
import com.nortenix.nortenix.R;
import com.nortenix.nortenix.mainView.LoginActivity;
import com.nortenix.nortenix.mainView.MainActivity;

import java.util.ArrayList;

public class NotificationHelper {
	/**
	 * Set by startForegroundNotification and cleared by cancelNotifications; it gates the status
	 * methods and keeps the foreground setup from running twice.
	 */
	private boolean running = false;
	/**
	 * Ids of the two channels created in startForegroundNotification; on Android O and later,
	 * notifications are shown only on channels that have been created.
	 */
	private String soundChannelId = "Sound";
	private String statusChannelId = "Mute";
	private IMApplication application;
	/**
	 * Texts of queued messages, newest first; the list is cleared on start, on cancel, and when
	 * showPendingMessages is called with isTrans.
	 */
	private ArrayList<String> pendingMessages = new ArrayList<String>();
	private long m_nAlarmTimer = 0;
	private SoundPool soundPool = null;
	/**
	 * Sample ids returned by SoundPool.load; they mean something only while soundPool is non-null.
	 */
	private int msgSoundId = 0, transSoundId = 0;
	MediaPlayer ringtonePlayer = null;

	public NotificationHelper(IMApplication app) {
		application = app;
	}

	// 隐藏/显示状态栏消息
	private void cancelNotifications() {
		if (!running)
			return;
		// Clearing running here lets a later startForegroundNotification set everything up again.
		running = false;
		pendingMessages.clear();
		NotificationManagerCompat notificationManager = NotificationManagerCompat.from(application);
		// Cancelling by the shared id removes whichever status or merged notification was posted
		// last.
		notificationManager.cancel(GlobalConfig.appNameResId);
	}

	public void setActive(boolean bNotification) {
		// false reposts the start line; true resets the timer, releases the sound resources and
		// hides the notification.
		if (!bNotification) {
			showStartNotification();
		} else {
			m_nAlarmTimer = 0;
			if (soundPool != null) {
				soundPool.release();
				// With the pool nulled, playTransSound stays silent until loadSounds builds a new
				// one.
				soundPool = null;
			}
			stopRingtone();
			// 隐藏状态栏消息
			cancelNotifications();
		}
	}

	public void notifyConnectionLost() {
		if (!running) // app is closed
			return;
		// The current title is used as both ticker and title; only the text line differs between
		// the status methods.
		String strName = application.fileTransfer.getCurrentTitle();

		// Tapping this notification opens LoginActivity.
		Intent myIntent = new Intent(application, LoginActivity.class);
		String strWarning = application.getString(R.string.err_connection_lost);
		showNotification(myIntent, strName, strName, strWarning);
	}

	public void notifyLoginFailed() {
		if (!running) // app is closed
			return;
		String strName = application.fileTransfer.getCurrentTitle();

		Intent myIntent = new Intent(application, LoginActivity.class);
		String strWarning = application.getString(R.string.msg_login_failed);
		showNotification(myIntent, strName, strName, strWarning);
	}

	public void notifyLoginNow() {
		if (!running) // app is closed
			return;
		String strName = application.fileTransfer.getCurrentTitle();

		Intent myIntent = new Intent(application, LoginActivity.class);
		String strWarning = application.getString(R.string.msg_login_now);
		showNotification(myIntent, strName, strName, strWarning);
	}

	public void notifyRunning() {
		if (!running) // app is closed
			return;
		String strName = application.fileTransfer.getCurrentTitle();

		// Tapping this one opens MainActivity instead of the login screen.
		Intent myIntent = new Intent(application, MainActivity.class);
		String strRunning = application.getString(R.string.msg_im_running);
		showNotification(myIntent, strName, strName, strRunning);
	}

	/**
	 * Unlike the other status methods this one does not check running, so it posts even after
	 * cancelNotifications.
	 */
	public void showStartNotification() {
		Intent myIntent = new Intent(application, LoginActivity.class);
		myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pi = PendingIntent.getActivity(application, 0, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		String strName = application.getResources().getString(R.string.app_name);
		String strStart = application.getString(R.string.msg_started);
		showNotification(myIntent, strName, strName, strStart);
	}

	public void showPendingMessages(boolean isTrans) {
		if (!running) // app is closed
			return;
		// With isTrans the queued texts are dropped, so the running line replaces the merged list.
		if (isTrans)
			pendingMessages.clear();

		Intent myIntent = new Intent(application, MainActivity.class);
		if (pendingMessages.size() > 0)
			showMergedNotification(myIntent, false, false);
		else {
			String strName = application.fileTransfer.getCurrentTitle();

			String strRunning = application.getString(R.string.msg_im_running);
			showNotification(myIntent, strName, strName, strRunning);
		}
	}

	public void loadSounds() {
		if (soundPool != null)
			return;

		// The pool plays one stream at a time on the notification stream; calling this again does
		// nothing while a pool exists.
		soundPool = new SoundPool(1, AudioManager.STREAM_NOTIFICATION, 0);
		msgSoundId = soundPool.load(application, R.raw.msg, 1);
		transSoundId = soundPool.load(application, R.raw.trans, 1);
	}

	public void showChatNotification(Message2 message, boolean bFilter) {
		MessageInfo sender = application.fileTransfer.getMessage(message.senderId);

		application.fileTransfer.getCurrentTitle();
		// Text is the chat prefix, the sender's display name (empty when the lookup gives null), a
		// space, then plainText.
		StringBuilder builder = new StringBuilder(128 + message.displayText.length());
		builder.append(application.getString(R.string.msg_chat) + (sender != null ? sender.getDisplayName() : "") + " ");
		builder.append(message.plainText);
		String strName = builder.toString();

		Intent myIntent = new Intent(application, MainActivity.class);
		// The chat id travels in the "xid" extra of the intent.
		myIntent.putExtra("xid", message.chatId);
		// msgType 2 is passed as isImage, which requests vibration in showMergedNotification.
		queueAndNotify(myIntent, strName, bFilter, message.msgType == 2);
	}

	public void startForegroundNotification(Service service) {
		// A second call while running does nothing, so channel creation and the foreground start
		// happen once per start/cancel cycle.
		if (running)
			return;
		running = true;
		pendingMessages.clear();
		Logger.logError(GlobalConfig.appName, "SystemNotification_Init");

		// Channels exist only from Android O; older versions ignore the channel id given to the
		// builder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager nm = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
			// Message channel: default importance, lights on, vibration off.
			NotificationChannel channel = new NotificationChannel(soundChannelId, "Message", NotificationManager.IMPORTANCE_DEFAULT);
			channel.enableLights(true);
			channel.enableVibration(false);
			nm.createNotificationChannel(channel);

			// The status channel has low importance, so the running and login notifications stay
			// silent; only the merged message notification uses the sound channel.
			channel = new NotificationChannel(statusChannelId, "RunningStatus", NotificationManager.IMPORTANCE_LOW);
			channel.enableLights(false);
			channel.enableVibration(false);
			nm.createNotificationChannel(channel);
		}

		Intent myIntent = new Intent(application, LoginActivity.class);
		myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pi = PendingIntent.getActivity(application, 0, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		String strName = application.getResources().getString(R.string.app_name);
		String strHint = application.getString(R.string.msg_started);
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(service, statusChannelId);
		notificationBuilder.setSmallIcon(R.mipmap.nortenix_sys);
		notificationBuilder.setAutoCancel(true);
		notificationBuilder.setPriority(Notification.PRIORITY_DEFAULT);
		notificationBuilder.setWhen(System.currentTimeMillis());
		notificationBuilder.setContentIntent(pi);
		notificationBuilder.setTicker(strName);
		notificationBuilder.setContentTitle(strName);
		notificationBuilder.setContentText(strHint);
		Notification notification = notificationBuilder.build();
		notification.flags |= Notification.FLAG_NO_CLEAR; // 表示进行中的通知
		// The foreground notification uses the same id as every later notify call, so those calls
		// replace it and do not add new ones.
		service.startForeground(GlobalConfig.appNameResId, notification);
	}

	public void showWebChatNotification(FileInfo webMessage) {
		application.fileTransfer.getCurrentTitle();
		StringBuilder builder = new StringBuilder(128 + webMessage.extra.length());
		builder.append(application.getString(R.string.msg_webchat) + " ");
		builder.append(webMessage.extra);
		String strName = builder.toString();

		Intent myIntent = new Intent(application, MainActivity.class);
		myIntent.putExtra("wxid", webMessage.localName);
		queueAndNotify(myIntent, strName, true, false);
	}

	public void showSysNotification(Progress info) {
		String strPrompt = application.getString(R.string.comm_sysmsg);
		// Text is the prompt, ": ", then the error capped at 256 characters; a 300-character error
		// keeps its first 256.
		StringBuilder builder = new StringBuilder(256 + info.path.length());
		builder.append(strPrompt + ": ");
		// 通告用户
		if (info.error.length() > 256)
			builder.append(info.error.substring(0, 256));
		else
			builder.append(info.error);
		String strTxt = builder.toString();

		// 通知主窗口
		Intent myIntent = new Intent(application, MainActivity.class);
		myIntent.putExtra("sysmsg", "208c56cc5dc34dcaa864f51b4a5428f0");
		queueAndNotify(myIntent, strTxt, true, false);
	}

	private void showUccNotification(RecordData ucc) {
		application.fileTransfer.getCurrentTitle();
		// The owner is looked up by createdAt.
		MessageInfo owner = application.fileTransfer.getMessage(ucc.createdAt);

		StringBuilder sb = new StringBuilder();
		// Type codes 6, 8, 19 and 16 each get a prefix string; any other code gets none, leaving
		// only the owner name and the note.
		if (ucc.typeCode == 6)
			sb.append(application.getString(R.string.msg_remind));
		else if (ucc.typeCode == 8)
			sb.append(application.getString(R.string.msg_announce));
		else if (ucc.typeCode == 19)
			sb.append(application.getString(R.string.msg_msgsign));
		else if (ucc.typeCode == 16)
			sb.append(application.getString(R.string.msg_mail));
		if (owner != null)
			sb.append(owner.getDisplayName());
		sb.append(ucc.note);

		String strName = sb.toString();

		// 通知主窗口
		Intent myIntent = new Intent(application, MainActivity.class);
		// typeCode is cast to int for the "uct" extra, and label goes into "guid".
		myIntent.putExtra("uct", (int) ucc.typeCode);
		myIntent.putExtra("guid", ucc.label);
		queueAndNotify(myIntent, strName, true, false);
	}

	private void showNotification(Intent myIntent, String strName, String strHint, String strTxt) {
		// Request code 0 with FLAG_UPDATE_CURRENT means intents to the same activity reuse one
		// PendingIntent, with its extras replaced by the latest intent's.
		myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pi = PendingIntent.getActivity(application, 0, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		// These use the status channel, whose low importance keeps them silent on Android O and
		// later.
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(application, statusChannelId);
		notificationBuilder.setSmallIcon(R.mipmap.nortenix_sys);
		notificationBuilder.setAutoCancel(true);
		notificationBuilder.setPriority(Notification.PRIORITY_DEFAULT);
		notificationBuilder.setWhen(System.currentTimeMillis());
		notificationBuilder.setContentIntent(pi);
		notificationBuilder.setTicker(strName);
		notificationBuilder.setContentTitle(strHint);
		notificationBuilder.setContentText(strTxt);
		Notification notification = notificationBuilder.build();
		notification.flags |= Notification.FLAG_NO_CLEAR; // 表示进行中的通知
		NotificationManagerCompat nm = NotificationManagerCompat.from(application);
		nm.notify(GlobalConfig.appNameResId, notification);
	}

	public void onSysMessage(Progress msg) {
		showSysNotification(msg);
		// 通知主事件界面
		Handler mainHandler = application.getHandler(ComponentType.MAIN);
		if (mainHandler != null) {
			Message m = mainHandler.obtainMessage(GlobalConfig.EventType.NOTIFY_SYSMSG_RECVED.ordinal());
			mainHandler.sendMessage(m);
		}
	}

	public void onUccMessage(RecordData msg) {
		showUccNotification(msg);
		// 通知主事件界面
		Handler mainHandler = application.getHandler(ComponentType.MAIN);
		if (mainHandler != null) {
			Message m = mainHandler.obtainMessage(GlobalConfig.EventType.NOTIFY_UCC_RECVED.ordinal(), msg.typeCode, 1);
			mainHandler.sendMessage(m);
		}
	}

	public void onChatMessage(Message2 msg, boolean bFilter) {
		// Messages whose sender equals the login stamp, and messages with visible set, produce no
		// notification and no event.
		if (msg.senderId == application.loginStamp)
			return;
		if (msg.visible == true)
			return;

		showChatNotification(msg, bFilter);
		// 通知主事件界面
		Handler mainHandler = application.getHandler(ComponentType.MAIN);
		if (mainHandler != null) {
			Message m = mainHandler.obtainMessage(GlobalConfig.EventType.NOTIFY_MSG_RECVED.ordinal(), msg);
			mainHandler.sendMessage(m);
		}
	}

	public void onWebChatMessage(FileInfo webMessage) {
		// Only web messages whose createTime is 0 are notified.
		if (webMessage.createTime != 0)
			return;
		showWebChatNotification(webMessage);
		// 通知主事件界面
		Handler mainHandler = application.getHandler(ComponentType.MAIN);
		if (mainHandler != null) {
			Message m = mainHandler.obtainMessage(GlobalConfig.EventType.NOTIFY_WEBMSG_RECVED.ordinal());
			mainHandler.sendMessage(m);
		}
	}

	private void queueAndNotify(Intent myIntent, String strTxt, boolean bFilter, boolean isImage) {
		// The list grows until one of the clearing paths runs.
		pendingMessages.add(0, strTxt);// 将新消息插到最前面
		showMergedNotification(myIntent, bFilter, isImage);
	}

	private void showMergedNotification(Intent myIntent, boolean bFilter, boolean isImage) {
		int size = pendingMessages.size();
		// An empty queue posts nothing.
		if (size <= 0)
			return;

		// Settings override the caller: vibration only when alarmVibrator is on, sound only when
		// noSound is off.
		if (application.appConfig.alarmVibrator == false)
			isImage = false;
		if (application.appConfig.noSound == true)
			bFilter = false;

		String strName = application.getResources().getString(R.string.app_name);
		// The newest text is the collapsed content and the summary, and older ones from index 1
		// become the expanded lines; with A (newest), B, C queued, A is the text and B, C are the
		// lines.
		String strTxt = pendingMessages.get(0);

		NotificationCompat.InboxStyle notificationStyle = new NotificationCompat.InboxStyle();
		notificationStyle.setSummaryText(strTxt);
		notificationStyle.setBigContentTitle(strName);

		for (int i = 1; i < size; i++)
			notificationStyle.addLine(pendingMessages.get(i));

		myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pi = PendingIntent.getActivity(application, 0, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		// This uses the sound channel so the defaults below can sound on Android O and later.
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(application, soundChannelId);
		notificationBuilder.setSmallIcon(R.mipmap.nortenix_sys);
		notificationBuilder.setAutoCancel(true);
		notificationBuilder.setPriority(Notification.PRIORITY_DEFAULT);
		notificationBuilder.setWhen(System.currentTimeMillis());
		notificationBuilder.setContentIntent(pi);
		notificationBuilder.setContentTitle(strName);
		notificationBuilder.setContentText(strTxt);
		notificationBuilder.setTicker(strTxt);
		notificationBuilder.setStyle(notificationStyle);

		// isImage adds vibration and bFilter adds sound; with both false, no defaults are set.
		if (isImage && bFilter)
			notificationBuilder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND);
		else if (isImage)
			notificationBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
		else if (bFilter)
			notificationBuilder.setDefaults(Notification.DEFAULT_SOUND);

		Notification notification = notificationBuilder.build();
		notification.flags |= Notification.FLAG_NO_CLEAR;
		NotificationManagerCompat nm = NotificationManagerCompat.from(application);
		nm.notify(GlobalConfig.appNameResId, notification);
	}

	public void startAlarm() {
		// The alarm ringtone loops until stopRingtone is called.
		playRingtone(RingtoneManager.TYPE_ALARM, true);
	}

	public void stopRingtone() {
		// With no player this does nothing; otherwise it stops, releases and forgets the player.
		if (ringtonePlayer == null)
			return;

		ringtonePlayer.stop();
		ringtonePlayer.release();
		ringtonePlayer = null;
	}

	public void playTransSound() {
		AudioManager audioManager = (AudioManager) application.getSystemService(Context.AUDIO_SERVICE);
		// Plays only in normal ringer mode, so silent and vibrate modes skip it; a null
		// AudioManager does not block playback.
		if (audioManager != null && audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL)
			return;
		if (soundPool != null)
			soundPool.play(transSoundId, 1, 1, 0, 0, 1);
	}

	public void playRingtone(int ringtoneType, boolean bRepeat) {
		Uri defaultRingtoneUri = RingtoneManager.getDefaultUri(ringtoneType);
		// Any previous player is released first so only one ringtone plays at a time.
		if (ringtonePlayer != null) {
			ringtonePlayer.stop();
			ringtonePlayer.release();
		}
		ringtonePlayer = new MediaPlayer();
		// A completion listener is set only for one-shot playback, because a looping player never
		// completes.
		if (bRepeat == false)
			ringtonePlayer.setOnCompletionListener(new CompletionListener(this));
		ringtonePlayer.setOnErrorListener(new ErrorListener(this));
		try {
			ringtonePlayer.setDataSource(application, defaultRingtoneUri);
			AudioManager audioManager = (AudioManager) application.getSystemService(Context.AUDIO_SERVICE);
			// At ring volume 0 this returns before prepare, leaving the new unprepared player in
			// ringtonePlayer until stopRingtone or the next call.
			if (audioManager.getStreamVolume(AudioManager.STREAM_RING) == 0)
				return;
			// Stream type and looping are set before prepare, as MediaPlayer requires.
			ringtonePlayer.setAudioStreamType(AudioManager.STREAM_RING);
			ringtonePlayer.setLooping(bRepeat);
			ringtonePlayer.prepare();
			ringtonePlayer.start();
		} catch (Exception e) {
			Logger.logDebug(GlobalConfig.appName, "NorteNixService::_SetRingtoneRepeat failed:" + e.toString());
			// Any failure releases the player and clears the field.
			ringtonePlayer.stop();
			ringtonePlayer.release();
			ringtonePlayer = null;
		}
	}
}
