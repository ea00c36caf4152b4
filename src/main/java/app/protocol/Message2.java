/*
 * Holds one chat message and turns it into display forms. msgType selects which single sub-info
 * object is meaningful: 1 text, 2 alarm, 3 file, 4 picture, 9 offline file, 10 folder, 11 voice,
 * 12 recall, 13 extra, 14 transfer and 15 audio. prepareDisplay fills displayName, displayText and
 * plainText from that object, and hands type 1 text to parseContent, which calls appendTag for
 * each tag. copy builds a new Message2, with boolean flags choosing which groups of fields come
 * along.
 */
package app.protocol;

import com.nortenix.globalData.Fun;
import com.nortenix.globalData.MessageInfo;
import com.nortenix.nortenix.IMApplication;
import com.nortenix.nortenix.R;

import app.session.ImageManager;

import java.util.ArrayList;

public class Message2 {

	public static class TextInfo {
		public String text = null;
		public String plainText = null;
	}

	public static class AlarmInfo {
		public int code = 0;
		public String reason = null;
	}

	public static class FileTransferInfo {
		public String path = null;
		public String name = null;
		public long   size = 0;
	}

	public static class DirInfo {
		public String path = null;
		public String name = null;
		public long   size = 0;
		public int    count = 0;
	}

	public static class SoundInfo {
		public String path = null;
		public String url = null;
		public String codec = null;
		public long durationMs = 0;
		public int sampleRate = 0;
		public String extra = null;
	}

	public static class PicInfo {
		public String localPath = null;
		public String url = null;
		public int width = 0;
		public int height = 0;
		public int quality = 0;
		public long picSize = 0;
	}

	public static class TransferInfo {
		public int state = 2;
		public String fileName = null;
		public String filePath = null;
		public long doneBytes = 0;
		public long totalBytes = 0;
	}

	public static class RecallInfo {
		public long recallTime = 0;
		public String operator = null;
	}

	public static class AudioInfo {
		public long durationMs = 0;
	}

	public static class ExtraInfo {
		public String tag = null;
	}

	public int    maxRetry = 5;
	public String rawText = null;
	public String chatId = null;
	public long   createTime = 0;
	public long   duration = 0;
	public long   fileSize = 0;
	/**
	 * copy and prepareDisplay read the sub-info object that matches this value, so that object
	 * must be non-null for the type that is set.
	 */
	public int    msgType = 1;     	    // 类型识别
	public int    status = 0;
	public long   senderId = 0;
	public long   receiverId = 0;
	public String ownerName;

	public String senderName = null;
	public String receiverName = null;
	public String displayName = null;

	public TextInfo         textInfo = null;
	public AlarmInfo        alarmInfo = null;
	public FileTransferInfo fileInfo = null;
	public DirInfo          dirInfo = null;
	public SoundInfo        soundInfo = null;
	public PicInfo          picInfo = null;
	public TransferInfo     transferInfo = null;
	public RecallInfo       recallInfo = null;
	public AudioInfo        audioInfo = null;
	public ExtraInfo        extraInfo = null;

	public String           displayText = null; // 消息解析后
	public String           plainText = null;
	/**
	 * Ids of inline images that parseContent found, in text order; null until a type 1 message is
	 * parsed.
	 */
	public ArrayList<String> imageIds = null;

	public long clientTime = 0, serverTime = 0, deliverTime = 0;
	public boolean deleted = false, visible = true;
	public boolean isSelf = false;
	public boolean pinned = false;
	public boolean flagged = false;

	/**
	 * Replaces the five HTML-special characters with entities so that names and paths show as text
	 * inside the markup; e.g. a<b becomes a&lt;b. s must be non-null.
	 */
	private static String escapeHtml(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * True for file (3), picture (4), voice (11) and offline file (9); folders (10) and transfers
	 * (14) are not counted.
	 */
	public boolean isMediaMessage() {
		return msgType == 3 || msgType == 4 || msgType == 11 || msgType == 9;
	}

	private void appendTag(IMApplication app, String tag, StringBuilder buffer, StringBuilder plainBuffer) {
		// The offsets 10 and 9 are the lengths of the markers <face id=" and <img id=", so each
		// substring starts right after the opening quote; e.g. <face id="12"> gives id 12 and the
		// HTML <img src="face/12" />.
		int idx = tag.indexOf("<face id=\""), start = idx;
		if (idx != -1) {
			idx = tag.indexOf("\"", idx + 10);
			// Without a closing quote the tag is dropped from both outputs.
			if (idx == -1) return;
			String id = tag.substring(start + 10, idx);
			buffer.append("<img src=\"face/" + id + "\" />");
			plainBuffer.append("{" + ImageManager.getEmoticonText(app, id) + "}");
			return;
		}
		// A tag that matches neither marker falls through and adds nothing to either buffer, so
		// unknown tags vanish from the output.
		idx = tag.indexOf("<img id=\""); start = idx;
		if (idx != -1) {
			idx = tag.indexOf("\"", idx + 9);
			if (idx == -1) return;
			String id = tag.substring(start + 9, idx);
			// imageIds must already exist; parseContent creates it before the first call.
			imageIds.add(id);
			buffer.append("<img id=\""+id+"\" src=\"pic_s/" + id + ".png\" style='max-width:200px;max-height:200px;' />");
			plainBuffer.append("{" + app.getString(R.string.comm_pic) + "}");
			return;
		}
	}

	private void parseContent(IMApplication app) {
		// Only text messages are parsed. The input is textInfo.plainText, not textInfo.text, and
		// it must be non-null.
		if (msgType != 1) return;

		TextInfo ti = textInfo;
		// A fresh list on each parse, so parsing again does not duplicate ids.
		imageIds = new ArrayList<String>();
		StringBuilder buffer = new StringBuilder(ti.plainText.length());
		StringBuilder plainBuffer = new StringBuilder(ti.plainText.length());
		int start = 0, idx = 0;
		while (true) {
			// Text between tags is copied unescaped to both outputs, and each <...> span goes to
			// appendTag; e.g. hi <img id="7"> yo gives displayText with the pic_s/7.png image
			// between the words, plainText with the comm_pic string in braces, and imageIds [7].
			idx = ti.plainText.indexOf("<", start);
			if (idx == -1) {
				String s = ti.plainText.substring(start);
				buffer.append(s);
				plainBuffer.append(s);
				break;
			}
			String s = ti.plainText.substring(start, idx);
			buffer.append(s);
			plainBuffer.append(s);
			start = ti.plainText.indexOf(">", idx + 1);
			// an unclosed tag ends the parsing
			if (start == -1) {
				// Text before the stray '<' has already been appended; the '<' and everything
				// after it are dropped.
				break;
			}
			// Stepping past '>' puts it inside the tag substring and starts the next scan after
			// it.
			start++;
			s = ti.plainText.substring(idx, start);
			appendTag(app, s, buffer, plainBuffer);
		}
		this.displayText = buffer.toString();
		this.plainText = plainBuffer.toString();
	}

	public Message2 copy(boolean msgBaseInfo, boolean msgTypeInfo, boolean strContent, boolean imageIds) {
		Message2 message = new Message2();

		// msg 信息
		message.chatId = Fun.copyString(chatId);
		// The core fields, sender and receiver are always copied; rawText, createTime, ownerName,
		// maxRetry and flagged are not, and keep their defaults in the copy.
		message.duration = duration;
		message.fileSize = fileSize;
		message.msgType = msgType;	// 类型识别
		message.status = status;

		// 用户信息
		message.senderId = senderId;
		message.receiverName = Fun.copyString(receiverName);

		message.receiverId = receiverId;
		message.status = status;

		message.senderName = Fun.copyString(senderName);

		if (msgBaseInfo) {
			message.displayName = Fun.copyString(displayName);
		}

		// Only the sub-object that matches msgType is copied, and it must be non-null; other
		// types, such as 0, get none. Path fields such as fileInfo.path, picInfo.localPath and
		// dirInfo.path are not carried over.
		if (msgTypeInfo) {
			switch (msgType) {
				case 1: // 文本消息
				{
					message.textInfo = new TextInfo();
					message.textInfo.text = Fun.copyString(textInfo.text);
					message.textInfo.plainText = Fun.copyString(textInfo.plainText);
					break;
				}
				case 2: // 报警消息
				{
					message.alarmInfo = new AlarmInfo();
					message.alarmInfo.code = alarmInfo.code;
					message.alarmInfo.reason = Fun.copyString(alarmInfo.reason);
					break;
				}
				case 3: // 发送文件
				case 9: // 离线文件
				{
					message.fileInfo = new FileTransferInfo();
					message.fileInfo.name = Fun.copyString(fileInfo.name);
					message.fileInfo.size = fileInfo.size;
					break;
				}
				case 4: // 发送图片
				{
					message.picInfo = new PicInfo();
					message.picInfo.url = Fun.copyString(picInfo.url);
					message.picInfo.width = picInfo.width;
					message.picInfo.height = picInfo.height;
					message.picInfo.quality = picInfo.quality;
					message.picInfo.picSize = picInfo.picSize;
					break;
				}
				case 10: // 发送文件夹
				{
					message.dirInfo = new DirInfo();
					message.dirInfo.name = Fun.copyString(dirInfo.name);
					message.dirInfo.size = dirInfo.size;
					message.dirInfo.count = dirInfo.count;
					break;
				}
				case 11: // 语音消息
				{
					message.soundInfo = new SoundInfo();
					message.soundInfo.codec = Fun.copyString(soundInfo.codec);
					message.soundInfo.url = Fun.copyString(soundInfo.url);
					message.soundInfo.codec = soundInfo.codec;
					message.soundInfo.durationMs = soundInfo.durationMs;
					message.soundInfo.sampleRate = soundInfo.sampleRate;
					break;
				}
				case 14: // 文件传输
				{
					message.transferInfo = new TransferInfo();
					message.transferInfo.state = transferInfo.state;
					message.transferInfo.fileName = Fun.copyString(transferInfo.fileName);
					message.transferInfo.filePath = Fun.copyString(transferInfo.filePath);
					message.transferInfo.doneBytes = transferInfo.doneBytes;
					message.transferInfo.totalBytes = transferInfo.totalBytes;
					break;
				}
				case 15:
				{
					message.audioInfo = new AudioInfo();
					message.audioInfo.durationMs = audioInfo.durationMs;
					break;
				}
				case 12: // 撤回消息
				{
					message.recallInfo = new RecallInfo();
					message.recallInfo.recallTime = recallInfo.recallTime;
					message.recallInfo.operator = Fun.copyString(recallInfo.operator);
					break;
				}
				case 13:
				{
					message.extraInfo = new ExtraInfo();
					message.extraInfo.tag = Fun.copyString(extraInfo.tag);
					break;
				}
			}
		}

		if (strContent) {
			message.displayText = Fun.copyString(displayText);
			message.plainText = Fun.copyString(plainText);
		}

		// The boolean parameter shadows the field, hence this.imageIds. The copy gets its own list
		// holding the same strings, and its list stays null when the source has none.
		if (imageIds) {
			if (this.imageIds != null)
				message.imageIds = new ArrayList<String>(this.imageIds);
		}

		// Timestamps and the deleted, visible, isSelf and pinned flags are copied whatever the
		// arguments.
		message.clientTime = clientTime;
		message.serverTime = serverTime;
		message.deliverTime = deliverTime;
		message.deleted = deleted;
		message.visible = visible;

		message.isSelf = isSelf;
		message.pinned = pinned;

		return message;
	}

	public void prepareDisplay(IMApplication app) {
		String name = this.displayName;
		// A missing or empty name is filled from the lookup by senderId. If that finds nothing,
		// the id itself is used as decimal text, e.g. 42 gives "42".
		if (name == null || name.length() <= 0) {
			MessageInfo user = app.fileTransfer.getMessage(senderId);
			if (user != null)
				this.displayName = user.getText(false);
			else
				this.displayName = String.valueOf(senderId);
		}

		// The text is built only once, because a non-null displayText skips this block; msgType 0
		// or a type with no branch below leaves it null.
		if (msgType != 0 && displayText == null) {
			if (msgType == 1) {
				parseContent(app);
				return;
			}
			if (msgType == 4) {
				// The picture path sits inside a single-quoted src attribute, and escapeHtml also
				// encodes the quote character.
				displayText = "<img src='pic/" + escapeHtml(app.getDirPath(6) + picInfo.url) + "'/>";
				plainText = app.getString(R.string.comm_pic);
			}
			else if (msgType == 2) {
				// Alarm, recall and voice text come from resources and are used as HTML unescaped.
				// Types whose text includes a file or folder name are escaped.
				plainText = app.getString(R.string.msg_alarm);
				displayText = plainText;
			}
			else if (msgType == 9) {
				plainText = app.getString(R.string.msg_offline) + ":" + fileInfo.name;
				displayText = escapeHtml(plainText);
			}
			else if (msgType == 3) {
				plainText = app.getString(R.string.msg_file) + ":" + fileInfo.name;
				displayText = escapeHtml(plainText);
			}
			else if (msgType == 10) {
				plainText = "Send a directory:" + dirInfo.name;
				displayText = escapeHtml(plainText);
			}
			else if (msgType == 12) {
				plainText = app.getString(R.string.comm_withdrawn);
				displayText = plainText;
			}
			else if (msgType == 11) {
				// The number shown is soundInfo.sampleRate / 1000 by integer division, e.g. 2500
				// gives 2, followed by the comm_second string.
				plainText = app.getString(R.string.msg_sound) + String.valueOf(soundInfo.sampleRate / 1000)
						+ app.getString(R.string.comm_second);
				displayText = plainText;
			}
			else if (msgType == 14) {
				plainText = "trans finished:" + transferInfo.fileName;
				displayText = escapeHtml(plainText);
			}
			else if (msgType == 15) {
				// Types 15 and 13 get empty text, which counts as set, so they are not rebuilt on
				// later calls.
				plainText = "";
				displayText = plainText;
			}
			else if (msgType == 13) {
				plainText = "";
				displayText = plainText;
			}
		}
	}
}
