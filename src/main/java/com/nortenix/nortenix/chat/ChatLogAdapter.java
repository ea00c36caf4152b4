/*
 * Backs a chat list view with an in-memory list of Message2 objects for one session. Each message
 * becomes a left-aligned row for other senders or a right-aligned row for the logged-in user,
 * whose senderId equals app.loginStamp. History arrives in bulk through addMessages, and live
 * traffic arrives through addMessage, which also routes recall and read notices to applyRecall and
 * markReadUpTo. Media messages queue attachment downloads through enqueueDownload. applyProgress
 * and applyTransfer store transfer counts on the message, and the ViewHolder draws them as a
 * percentage bar; sessionId must be set, as setSessionId does, before addMessage accepts anything.
 */
package com.nortenix.nortenix.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nortenix.globalData.DownloadTask;
import com.nortenix.globalData.Fun;
import com.nortenix.globalData.GlobalConfig;
import com.nortenix.globalData.MessageInfo;
import com.nortenix.globalData.ProgressInfo;
import com.nortenix.nortenix.IMApplication;
import com.nortenix.nortenix.R;

import app.protocol.Message2;
import app.session.ImageManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class ChatLogAdapter extends BaseAdapter
{
	private IMApplication app = null;
	private ImageManager imageLoader = null;
	private Context context = null;
	private LayoutInflater inflater = null;

	/**
	 * addMessages inserts each loaded item at index 0, while addMessage appends at the end, so
	 * bulk-loaded history sits above live messages and position 0 is the top row.
	 */
	public ArrayList<Message2> messages = new ArrayList<Message2>(); //可以前插法添加
	public String sessionId = null;
	/**
	 * Row index that gets the play button; GlobalConfig.maxInt means none is selected, and
	 * setSessionId restores it.
	 */
	public int selectedIndex = GlobalConfig.maxInt;
	/**
	 * Largest duration seen on a message from another sender, raised by both addMessages and
	 * addMessage; setSessionId resets it to 0.
	 */
	public long maxReadTime = 0;

	public ChatLogAdapter(IMApplication applica, ImageManager im, Context mContext)
	{
		app = applica;
		context = mContext;
		imageLoader = im;
		inflater = LayoutInflater.from(mContext);
	}

	/**
	 * Searches from the front for the first media message whose senderName equals key, returning
	 * null when none matches; applyProgress and applyTransfer look up messages through it.
	 */
	protected Message2 findMessage(String key)
	{
		for (Message2 message : messages)
		{
			if (message.isMediaMessage() && message.senderName.compareTo(key) == 0)
			{
				return message;
			}
		}
		return null;
	}
	
	@Override
	public int getCount()
	{
		return messages.size();
	}

	@Override
	public Object getItem(int position)
	{
		// Positions past the end yield null instead of throwing.
		if (position >= messages.size())
		{
			return null;
		}
		return (messages.get(position));
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder viewHolder = null;
		// A fresh row inflates the layout once and caches its child views in a ViewHolder stored
		// as the tag. Recycled rows reuse that holder, which is why both bind methods reset the
		// visibility of every optional view.
		if (convertView == null)
		{
			convertView = inflater.inflate(R.layout.layout_chat_log, null);
			viewHolder = new ViewHolder();
			viewHolder.leftLayout = (LinearLayout) convertView.findViewById(R.id.ll_l);
			viewHolder.leftTitle = (TextView) convertView.findViewById(R.id.title_l);
			viewHolder.rightTitle = (TextView) convertView.findViewById(R.id.title_r);
			viewHolder.leftTime = (TextView) convertView.findViewById(R.id.time_l);
			viewHolder.rightTime = (TextView) convertView.findViewById(R.id.time_r);
			viewHolder.leftPic = (ImageView) convertView.findViewById(R.id.pic_l);
			viewHolder.rightLayout = (LinearLayout) convertView.findViewById(R.id.ll_r);
			viewHolder.rightSending = (TextView) convertView.findViewById(R.id.sending_r);
			viewHolder.rightUnread = (TextView) convertView.findViewById(R.id.unread_r);
			viewHolder.rightPic = (ImageView) convertView.findViewById(R.id.pic_r);
			viewHolder.contentLayout = (LinearLayout) convertView.findViewById(R.id.content_ll);
			viewHolder.leftPlay = (ImageView) convertView.findViewById(R.id.play_l);
			viewHolder.content = (TextView) convertView.findViewById(R.id.content);
			viewHolder.rightPlay = (ImageView) convertView.findViewById(R.id.play_r);
			viewHolder.progress = (ProgressBar) convertView.findViewById(R.id.progress);
			convertView.setTag(viewHolder);
		}
		else
		{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		Message2 message = messages.get(position);
		// A row is right-aligned exactly when the sender is the logged-in user, compared by
		// senderId against app.loginStamp.
		boolean isRightEdge = (message.senderId == app.loginStamp);
		viewHolder.selected = (selectedIndex == position) ? true : false;
		// The cast relies on the root of layout_chat_log being a LinearLayout.
		LinearLayout line = (LinearLayout) convertView;
		if (isRightEdge)
		{
			line.setGravity(Gravity.RIGHT);
			viewHolder.bindRight(position, message);
		}
		else
		{
			line.setGravity(Gravity.LEFT);
			viewHolder.bindLeft(position, message);
		}

		return (convertView);
	}

	/**
	 * 删除所有聊天记录
	 */
	public void clear()
	{
		messages.clear();
		notifyDataSetChanged();
	}

	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
		// Switching sessions drops the selection and the read mark but leaves messages untouched;
		// clear() is what empties them.
		this.selectedIndex = GlobalConfig.maxInt;
		this.maxReadTime = 0;
	}

	public void onSessionChanged(String sessionId)
	{
	}

	protected void prepareMedia(Message2 msg)
	{
		// Type 1 may carry several attachments in imageIds. Type 4 names a single file by its
		// senderName, stored in the app.getDirPath(6) directory as senderName plus "s.png", and it
		// is fetched only when that file does not exist yet.
		if (msg.msgType == 1)
		{
			downloadAttachments(msg);
		}
		else if (msg.msgType == 4)
		{
			StringBuilder local = new StringBuilder(app.getDirPath(6));
			local.append(msg.senderName);
			local.append("s.png");
			if (!new File(local.toString()).exists())
			{
				enqueueDownload(msg.senderName, msg.senderName, local.toString());
			}
		}
	}

	public void addMessages(long pivot, ArrayList<Message2> source, boolean force)
	{
		// force replaces the current list; otherwise the batch is stacked above what is already
		// shown.
		if (force)
		{
			messages.clear();
		}

		for (Message2 message : source)
		{
			// Entries without a senderName are dropped here. So are types 12 and 15, which
			// addMessage treats as recall and read notices and which are not applied during bulk
			// loads.
			if (message.senderName == null)
			{
				continue;
			}
			if (message.msgType == 12
					|| message.msgType == 15)
			{
				continue;
			}
		
			if (message.duration > maxReadTime && message.senderId != app.loginStamp)
			{
				maxReadTime = message.duration;
			}

			// Own messages newer than pivot start unread, because visible=false makes bindRight
			// show the unread label. With pivot 100, an own message with duration 150 is marked,
			// while one with duration 90 keeps its flag.
			if (message.senderId == app.loginStamp && message.duration > pivot)
			{
				message.visible = false;
			}

			message.prepareDisplay(app);
			prepareMedia(message);
			// Inserting at index 0 reverses the batch: source [a, b, c] ends as [c, b, a] ahead of
			// the existing rows.
			messages.add(0, message);
		}
		notifyDataSetChanged();
	}

	protected void downloadAttachments(Message2 msg)
	{
		if (msg.imageIds != null && msg.imageIds.size() > 0)
		{
			StringBuilder baseName = new StringBuilder(app.getDirPath(6));
			for (String attachment : msg.imageIds)
			{
				// Each attachment id maps to the file name id plus "s.png" in the
				// app.getDirPath(6) directory. Only missing files are queued, and each is tagged
				// with the message's senderName.
				String path = baseName + attachment + "s.png";
				File file = new File(path.toString());
				if (!file.exists())
				{
					enqueueDownload(msg.senderName, attachment, file.toString());
				}
			}
		}
	}

	public boolean addMessage(Message2 message)
	{
		// Nothing is accepted until a session is set, and only messages whose chatId matches it
		// get in. A false result tells the caller the message was not taken.
		if (sessionId == null)
		{
			return false;
		}

		if (message.chatId.compareTo(sessionId) != 0 || message.senderName == null)
		{
			return false;
		}
		// maxReadTime advances before the type checks, so recall and read notices from others also
		// raise it.
		if (message.duration > maxReadTime && message.senderId != app.loginStamp)
		{
			maxReadTime = message.duration;
		}
		// Type 12 is never shown as a row; its recallInfo rewrites an existing message through
		// applyRecall.
		if (message.msgType == 12)
		{
			applyRecall(message.chatId, message.recallInfo);
			return true;
		}
		if (message.msgType == 15)
		{
			// Type 15 from the user's own account is ignored. From others, it marks the user's own
			// messages as read up to audioInfo.durationMs.
			if (message.senderId == app.loginStamp)
			{
				return true;
			}
			markReadUpTo(message.chatId, message.audioInfo.durationMs);
			return true;
		}

		message.prepareDisplay(app);
		prepareMedia(message);
		// Incoming messages from others are always marked visible. Own ones keep the flag they
		// arrived with, and that flag drives the unread label.
		if (message.senderId != app.loginStamp)
		{
			message.visible = true;
		}
		messages.add(message);
		notifyDataSetChanged();
		return true;
	}

	protected void enqueueDownload(String messageId, String attachmentId, String destination)
	{
		// The remote name and the local file both come from attachmentId alone: the id plus "s"
		// remotely, and the id plus "s.png" under app.getDirPath(6).
		String url = attachmentId + "s";
		String local = app.getDirPath(6) + attachmentId + "s.png";
		// The resolved local path must stay under that directory; an id whose path segments lead
		// out of it makes the download be skipped.
		if (!isInsideDir(app.getDirPath(6), local))
		{
			return;
		}
		DownloadTask task = app.pushManager.insertMessage(GlobalConfig.maxConnections, 0L, 23,
				url, url, local, GlobalConfig.ComponentType.CHAT, GlobalConfig.EventType.DOWNLOAD, false, false);
		// The session id and message id are attached to the task before it is handed to the
		// service binder.
		task.setErrorInfo(sessionId, 4, messageId);
		app.serviceBinder.sendRequest(true, task);
	}

	private boolean isInsideDir(String dir, String path)
	{
		try
		{
			// Canonical paths resolve "..", "." and symbolic links. The trailing separator stops a
			// sibling such as /a/bc from matching base /a/b, and any IOException while resolving
			// counts as outside.
			String base = new File(dir).getCanonicalPath();
			if (!base.endsWith(File.separator))
			{
				base = base + File.separator;
			}
			String target = new File(path).getCanonicalPath();
			return target.startsWith(base);
		}
		catch (IOException e)
		{
			return false;
		}
	}

	public void updateSendTime(String targetId, String senderName, long serverTime)
	{
		if (sessionId == null || targetId.compareTo(sessionId) != 0)
		{
			return;
		}
		// Walks from the newest row back and updates only the first message whose senderName
		// matches. Setting isSelf=false hides the sending label in bindRight, and duration takes
		// the server time.
		for (int i = messages.size() - 1; i >= 0; i--)
		{
			Message2 message = messages.get(i);
			if (message.senderName.compareTo(senderName) == 0)
			{
				message.isSelf = false;
				message.duration = serverTime;
				notifyDataSetChanged();
				break;
			}
		}
	}

	private void markReadUpTo(String sessionId, long durationMs)
	{
		// Reached only from addMessage after sessionId was checked for null.
		if (sessionId.compareTo(this.sessionId) != 0)
		{
			return;
		}
		boolean touched = false;
		// Walks back from the end over the user's own messages, skipping others', and stops at the
		// first own message already visible, so rows before it are not revisited. Own messages
		// with duration up to durationMs become visible. For example, with durationMs 200 and own
		// durations 150 then 250 at the tail, only 150 flips. The list is redrawn only when
		// something changed.
		for (int i = messages.size() - 1; i >= 0; i--)
		{
			Message2 message = messages.get(i);
			if (message.senderId != app.loginStamp)
			{
				continue;
			}
			if (message.visible)
			{
				break;
			}
			if (message.duration <= durationMs)
			{
				message.visible = true;
				touched = true;
			}
		}
		if (touched)
		{
			notifyDataSetChanged();
		}
	}

	// 撤回后将消息内容替换为撤回提示
	public void applyRecall(String sessionId, Message2.RecallInfo info)
	{
		if (this.sessionId == null || sessionId.compareTo(this.sessionId) != 0)
		{
			return;
		}
		// Searches from the newest row for the first message whose senderName equals
		// info.operator. It replaces both its plain and display text with the withdrawn string and
		// leaves its other fields as they were.
		for (int i = messages.size() - 1; i >= 0; i--)
		{
			Message2 message = messages.get(i);
			if (message.senderName.compareTo(info.operator) == 0)
			{
				message.plainText = app.getString(R.string.comm_withdrawn);
				message.displayText = message.plainText;
				notifyDataSetChanged();
				break;
			}
		}
	}

	public void applyProgress(ProgressInfo progress)
	{
		if (sessionId == null || progress.chatId == null)
		{
			return;
		}
		if (sessionId.compareTo(progress.chatId) != 0)
		{
			return;
		}
		Message2 message = findMessage(progress.key);
		if (message == null)
		{
			return;
		}
		// Pinning makes the bind methods show the bar. total goes to serverTime and done to
		// deliverTime, so done 30 of total 120 draws 25 percent.
		message.pinned = true;
		message.serverTime = progress.total;
		message.deliverTime = progress.done;
		notifyDataSetChanged();
	}

	public void applyTransfer(DownloadTask task)
	{
		if (sessionId == null || task.url == null)
		{
			return;
		}
		// Here the session is matched against task.url, and the message against task.remoteName.
		if (sessionId.compareTo(task.url) != 0)
		{
			return;
		}
		Message2 message = findMessage(task.remoteName);
		if (message != null)
		{
			// A normal update unpins the message, which hides the bar. A negative retryCount pins
			// it again with deliverTime at Long.MAX_VALUE, which the bind methods draw as a red
			// bar. The list is redrawn even when no message matched.
			message.pinned = false;
			message.serverTime = task.fileSize;
			message.deliverTime = task.downloadedBytes;
			if (task.retryCount < 0)
			{
				message.deliverTime = 0x7fffffffffffffffL;
				message.pinned = true;
			}
		}
		notifyDataSetChanged();
	}

	public int indexOfMessage(String uniqueId)
	{
		messages.iterator();
		// Scans from the end and returns the highest index of a media message whose senderName
		// equals uniqueId, or GlobalConfig.maxInt when none does.
		for (int i = messages.size() - 1; i >= 0; i--)
		{
			Message2 message = messages.get(i);
			if (message.isMediaMessage() && message.senderName.compareTo(uniqueId) == 0)
			{
				return i;
			}
		}
		return GlobalConfig.maxInt;
	}

	/**
	 * Holds one row's child views plus the selection flag and position from its last bind. The row
	 * is reused for other positions, so each bind sets every view it touches.
	 */
	public class ViewHolder
	{
		public LinearLayout leftLayout;// 左边聊天布局
		public TextView leftTitle;// 左边聊天信息头（昵称）
		public TextView leftTime;// 左边聊天信息时间
		public ImageView leftPic;// 左边聊天信息头像
		public LinearLayout rightLayout;// 右边聊天布局
		public TextView rightSending;
		public TextView rightUnread; // 未读取，用于设置显示UnRead
		public TextView rightTitle;// 右边聊天信息头（昵称）
		public TextView rightTime;// 右边聊天信息时间
		public ImageView rightPic;// 右边聊天信息头像
		public LinearLayout contentLayout;// 内容布局
		public ImageView leftPlay; // 选中时显示播放按钮
		public ImageView rightPlay; 
		public TextView content;// 内容
		public ProgressBar progress;
		/**
		 * Set by getView before each bind; it decides whether the play button shows.
		 */
		public boolean selected = false;
		public int position = GlobalConfig.maxInt;

		public void bindLeft(int position, Message2 message)
		{
			// The row's time label is formatted from receiverId.
			String timeFormat = Fun.formatTime(message.receiverId);
			leftLayout.setVisibility(View.VISIBLE);
			rightLayout.setVisibility(View.GONE);
			contentLayout.setGravity(Gravity.LEFT);
			leftPlay.setVisibility(this.selected ? View.VISIBLE:View.GONE);
			rightPlay.setVisibility(View.GONE);
			progress.setVisibility(View.GONE);
			
			rightTime.setVisibility(View.GONE);
			rightTitle.setVisibility(View.GONE);
			rightPic.setVisibility(View.GONE);

			this.position = position;
			// The avatar appears only when app.fileTransfer knows the sender's senderId; otherwise
			// the picture view is hidden.
			MessageInfo linkman = app.fileTransfer.getMessage(message.senderId);
			if (linkman != null)
			{
				leftPic.setVisibility(View.VISIBLE);
				Bitmap img = imageLoader.getAvatar(linkman);
				BitmapDrawable bd = new BitmapDrawable(app.getResources(), img);
				leftPic.setImageDrawable(bd);
			}
			else
			{
				leftPic.setVisibility(View.GONE);
			}
			leftTitle.setVisibility(View.VISIBLE);
			leftTitle.setText(message.displayName);
			leftTime.setVisibility(View.VISIBLE);// 时间
			leftTime.setText(timeFormat);

			content.setBackgroundResource(R.mipmap.chat_left);
			content.setGravity(Gravity.LEFT);
			content.setTextColor(context.getResources().getColor(R.color.Chat_Log_Txt_Left));
			// The bar shows only for pinned media messages. rate is deliverTime*100/serverTime in
			// long arithmetic, so 512 of 2048 gives 25, and it stays 0 when serverTime is not
			// positive. A deliverTime equal to Long.MAX_VALUE paints the bar red instead of
			// setting progress.
			if (message.pinned && message.isMediaMessage())
			{
				progress.setVisibility(View.VISIBLE);
				int rate = 0;
				if (message.serverTime > 0)
				{
					rate = (int) (message.deliverTime * 100 / message.serverTime);
				}
				if (message.deliverTime == Long.MAX_VALUE)
				{
					progress.setBackgroundColor(context.getResources().getColor(R.color.red));
				}
				else
				{
					progress.setBackgroundColor(0);
					progress.setMax(100);
					progress.setProgress(rate);
				}
			}
			else
			{
				progress.setVisibility(View.GONE);
			}
			if (message.msgType == 1)
			{
				// Raw line breaks become <br> because Html.fromHtml treats newlines as spaces;
				// imageGetter supplies drawables for any img tags in the text.
				String template = message.displayText.replace("\r\n", "<br>").replace("\n", "<br>");
				Spanned spanned = Html.fromHtml(template, imageLoader.imageGetter, null);
				content.setText(spanned);
				return;
			}
			if (message.msgType == 4)
			{
				// Points at the same file that prepareMedia downloads for type 4.
				String asset = app.getDirPath(6) + message.senderName + "s.png";
				String imgTag = "<img style='max-width:400px;max-height:400px;min-width:300px;min-height:300px;' src=\""
						+ asset + "\">";
				Spanned spanned = Html.fromHtml(imgTag, imageLoader.imageGetter, null);
				content.setText(spanned);
				return;
			}
			if (message.msgType == 11)
			{
				// sampleRate is shown as whole seconds after dividing by 1000, so 4500 shows as 4
				// followed by the seconds string. Zero or negative values fall back to
				// displayText.
				int duration = message.soundInfo.sampleRate;
				if (duration > 0)
				{
					String imgTag = "<img src=\"res/2131492945\" />";
					String html = imgTag + Long.valueOf(duration) / 1000 + context.getResources().getString(R.string.comm_second);
					Spanned spanned = Html.fromHtml(html, imageLoader.imageGetter, null);
					content.setText(spanned);
				}
				else
				{
					content.setText(message.displayText);
				}
				return;
			}
			if (message.msgType == 2
					|| message.msgType == 9
					|| message.msgType == 3)
			{
				content.setText(message.displayText);
				return;
			}
			content.setText(message.displayText);
		}

		public void bindRight(int position, Message2 message)
		{
			String timeFormat = Fun.formatTime(message.receiverId);
			leftLayout.setVisibility(View.GONE);
			rightLayout.setVisibility(View.VISIBLE);
			contentLayout.setGravity(Gravity.RIGHT);
			leftPlay.setVisibility(View.GONE);
			// The sending label follows isSelf, which updateSendTime clears.
			rightSending.setVisibility(message.isSelf?View.VISIBLE:View.GONE);
			// The unread label shows only when chatId is not an empty pair according to
			// Fun.PairUtil and the message is not yet visible.
			if (!Fun.PairUtil.isEmptyPair(message.chatId))
			{
				rightUnread.setVisibility(message.visible ? View.GONE : View.VISIBLE);
			}
			else
			{
				rightUnread.setVisibility(View.GONE);
			}
			rightPlay.setVisibility(this.selected ?  View.VISIBLE : View.GONE);
			
			progress.setVisibility(View.GONE);
			leftTime.setVisibility(View.GONE);
			leftTitle.setVisibility(View.GONE);
			leftPic.setVisibility(View.GONE);

			this.position = position;
			MessageInfo linkman = app.fileTransfer.getMessage(message.senderId);
			if (linkman != null)
			{
				rightPic.setVisibility(View.VISIBLE);
				Bitmap img = imageLoader.getAvatar(linkman);
				BitmapDrawable bd = new BitmapDrawable(app.getResources(), img);
				rightPic.setImageDrawable(bd);
			}
			else
			{
				rightPic.setVisibility(View.GONE);
			}
			rightTitle.setVisibility(View.VISIBLE);
			rightTitle.setText(message.displayName);
			rightTime.setVisibility(View.VISIBLE);// 时间
			rightTime.setText(timeFormat);

			content.setBackgroundResource(R.mipmap.chat_right);
			content.setGravity(Gravity.RIGHT);
			content.setTextColor(context.getResources().getColor(R.color.Chat_Log_Txt_Right));

			// Same bar rule as in bindLeft: deliverTime*100/serverTime, with red for
			// Long.MAX_VALUE.
			if (message.pinned && message.isMediaMessage())
			{
				progress.setVisibility(View.VISIBLE);
				int rate = 0;
				if (message.serverTime > 0)
				{
					rate = (int) (message.deliverTime * 100 / message.serverTime);
				}
				if (message.deliverTime == Long.MAX_VALUE)
				{
					progress.setBackgroundColor(context.getResources().getColor(R.color.red));
				}
				else
				{
					progress.setBackgroundColor(0);
					progress.setMax(100);
					progress.setProgress(rate);
				}
			}
			else
			{
				progress.setVisibility(View.GONE);
			}
			if (message.msgType == 1)
			{
				String template = message.displayText.replace("\r\n", "<br>").replace("\n", "<br>");
				Spanned spanned = Html.fromHtml(template, imageLoader.imageGetter, null);
				content.setText(spanned);
				return;
			}
			if (message.msgType == 4)
			{
				String asset = app.getDirPath(6) + message.senderName + "s.png";
				String imgTag = "<img style='max-width:400px;max-height:400px;min-width:300px;min-height:300px;' src=\""
						+ asset + "\">";
				Spanned spanned = Html.fromHtml(imgTag, imageLoader.imageGetter, null);
				content.setText(spanned);
				return;
			}
			if (message.msgType == 11)
			{
				int duration = message.soundInfo.sampleRate;
				// Unlike bindLeft, a value of 0 still takes the icon path and shows 0 seconds;
				// only negative values fall back to displayText.
				if (duration >= 0)
				{
					String html = "<img src=\"res/2131492942\" />"
							+ Long.valueOf(duration) / 1000
							+ context.getResources().getString(R.string.comm_second);
					Spanned spanned = Html.fromHtml(html, imageLoader.imageGetter, null);
					content.setText(spanned);
				}
				else
				{
					content.setText(message.displayText);
				}
				return;
			}
			if (message.msgType == 2
					|| message.msgType == 9
					|| message.msgType == 3)
			{
				content.setText(message.displayText);
				return;
			}
			content.setText(message.displayText);
		}
	}
}
