/*
 * Encodes chat messages as JSON and decodes them back. buildMessageJson writes common header
 * fields, then one block of type-specific fields chosen by msgType, and caches the text in
 * rawText. unpackMessage reverses this for current packets. Packets without pkg_ver go to
 * fillLegacyMessage, which reads an older layout where per-type data is packed into a
 * pipe-separated content string. parseMessageAck reads an acknowledgement into a TransferMessage,
 * and buildWebMessage packs a FileInfo into JSON. Failures are logged and reported as null or
 * false.
 */
package app.protocol;

import com.nortenix.globalData.FileInfo;
import com.nortenix.globalData.GlobalConfig;
import com.nortenix.globalData.Logger;

import org.json.JSONObject;

public class MessageProtocol {

	/**
	 * When rawText is already set it is returned unchanged. A message edited after its first
	 * encoding keeps its old JSON until rawText is cleared.
	 */
	public static String buildMessageJson(Message2 msg) {		
		if(msg.rawText != null)
			return msg.rawText;
		
		JSONObject json = new JSONObject();
		try{
			json.put("pkg_ver", msg.maxRetry);
			json.put("pkg_sender", msg.senderId);
			// pkg_mark is a fixed constant written for every message, whatever its content.
			json.put("pkg_mark", 0x38);
			
			json.put("xid", msg.chatId);
			json.put("id", msg.duration);
			json.put("sync", msg.fileSize);
			json.put("guid", msg.senderName);
			json.put("tag", msg.status);
			
			json.put("type", msg.msgType);
			json.put("reply", msg.ownerName);
			json.put("recver", msg.receiverName);
			
			// Only one branch runs. A msgType other than 1, 2, 3, 4, 9, 10, 11, 12, 13, 14 or 15
			// gets only the common fields. The matching info object must be non-null: otherwise a
			// NullPointerException is thrown, caught below, and null is returned.
			if(msg.msgType == 1){
				Message2.TextInfo textInfo = msg.textInfo;
				
				json.put("text_font", textInfo.text);
				json.put("text_text", textInfo.plainText);
			}
			else if(msg.msgType == 2){
				Message2.AlarmInfo alarmInfo = msg.alarmInfo;
				
				json.put("alarm_type", alarmInfo.code);
				json.put("alarm_text", alarmInfo.reason);
			}
			else if(msg.msgType == 4){
				Message2.PicInfo picInfo = msg.picInfo;
				
				json.put("pic_name", picInfo.url);
				json.put("pic_type", picInfo.width);
				json.put("pic_width", picInfo.height);
				json.put("pic_heigth", picInfo.quality);
				json.put("pic_size", picInfo.picSize);
			}
			else if(msg.msgType == 3){
				Message2.FileTransferInfo fileInfo = msg.fileInfo;
				
				json.put("file_name", fileInfo.name);
				json.put("file_size", fileInfo.size);
			}
			else if(msg.msgType == 9){
				// Type 9 uses the same fileInfo object as type 3 but writes it under the ofile_
				// keys.
				Message2.FileTransferInfo ofileInfo = msg.fileInfo;
				
				json.put("ofile_name", ofileInfo.name);
				json.put("ofile_size", ofileInfo.size);
			}
			else if(msg.msgType == 10){
				Message2.DirInfo dirInfo = msg.dirInfo;
				
				json.put("dir_name", dirInfo.name);
				json.put("dir_size", dirInfo.size);
				json.put("dir_cnt", dirInfo.count);
			}
			else if(msg.msgType == 11){
				Message2.SoundInfo voiceInfo = msg.soundInfo;
				
				json.put("snd_encoder", voiceInfo.path);
				json.put("snd_format", voiceInfo.url);
				json.put("snd_name", voiceInfo.codec);
				json.put("snd_size", voiceInfo.durationMs);
				json.put("snd_duration", voiceInfo.sampleRate);
			}
			else if(msg.msgType == 14){
				Message2.TransferInfo transferInfo = msg.transferInfo;
				
				json.put("trans_accept", transferInfo.state);
				json.put("trans_desc", transferInfo.fileName);
				json.put("trans_guid", transferInfo.filePath);
				json.put("trans_sender", transferInfo.doneBytes);
				json.put("trans_msgid", transferInfo.totalBytes);
			}
			else if(msg.msgType == 15){
				Message2.AudioInfo audioInfo = msg.audioInfo;
				json.put("readed", audioInfo.durationMs);
			}
			else if(msg.msgType == 12){
				Message2.RecallInfo recallInfo = msg.recallInfo;
				
				json.put("remove_msgid", recallInfo.recallTime);
				json.put("remove_guid", recallInfo.operator);
			}
			else if(msg.msgType == 13){
				Message2.ExtraInfo extraInfo = msg.extraInfo;
				json.put("json", extraInfo.tag);
			}
		}
		catch(Exception e){
			Logger.logDebug(GlobalConfig.appName, "Protocol_Msg::PkgMsg failed:" + e.toString());

			return null;
		}
		
		// The text is cached only on success. A failed build leaves rawText as it was, so a later
		// call tries again.
		msg.rawText = json.toString();			
		return msg.rawText;
	}	
	
	/**
	 * Every key is read with a getter, so a missing xid, guid, mid, sync, status or tag makes the
	 * whole result null. tag is cast to byte, which keeps its low 8 bits.
	 */
	public static TransferMessage parseMessageAck(String json){
		TransferMessage msg = new TransferMessage();

		try{
			JSONObject jsonobject = new JSONObject(json);
			
			msg.transferName = jsonobject.getString("xid");
			msg.transferPath = jsonobject.getString("guid");
			msg.totalSize = jsonobject.getLong("mid");
			msg.transferredSize = jsonobject.getLong("sync");
			msg.errorCode = jsonobject.getInt("status");
			msg.direction = (byte)jsonobject.getInt("tag");
		}
		catch(Exception e){
			Logger.logDebug(GlobalConfig.appName, "Protocol_Msg::UnpackMsg failed:" + e.toString());

			return null;
		}
		
		return msg;
	}  

	public static Message2 unpackMessage(String text){
		Message2 msg = new Message2();
		
		try{
			// Storing the input as rawText means buildMessageJson on the returned message gives
			// back this exact text instead of re-encoding it.
			msg.rawText = text;
			
			JSONObject json = new JSONObject(text);
			
			// An absent or zero pkg_ver selects the legacy layout. fillLegacyMessage fills the
			// same object, and a false result from it becomes null here.
			msg.maxRetry = json.optInt("pkg_ver", 0);//0:old
			if(msg.maxRetry == 0){
				if(!fillLegacyMessage(msg, json))
					return null;

					return msg;
			}
			
			msg.senderId = json.getLong("pkg_sender");
			
			msg.chatId = json.getString("xid");
			msg.duration = json.getLong("id");
			// An arithmetic right shift by 32 keeps the high 32 bits of id as receiverId. An id of
			// 21474836487 (5 × 2^32 + 7) gives 5, and a negative id gives a negative receiverId.
			msg.receiverId = msg.duration >> 32;
			msg.fileSize = json.getLong("sync");
			msg.senderName = json.getString("guid");
			msg.status= json.optInt("tag");
			
			msg.msgType = json.optInt("type");
			// reply is optional here, whereas the legacy layout requires it.
			msg.ownerName = json.optString("reply");
			
			// The per-type keys are required except text_font, snd_encoder and snd_format. Any
			// other missing key makes the message null. An unknown type returns the message with
			// no info object set.
			if(msg.msgType == 1){
				msg.textInfo = new Message2.TextInfo();
				
				msg.textInfo.text = json.optString("text_font");
				msg.textInfo.plainText = json.getString("text_text");
			}
			else if(msg.msgType == 2){//warning
				msg.alarmInfo = new Message2.AlarmInfo();
				
				msg.alarmInfo.code = json.getInt("alarm_type");
				msg.alarmInfo.reason = json.getString("alarm_text");
			}
			else if(msg.msgType == 4){
				msg.picInfo = new Message2.PicInfo();
	
				msg.picInfo.url = json.getString("pic_name");
				msg.picInfo.width = json.getInt("pic_type");
				msg.picInfo.height = json.getInt("pic_width");
				msg.picInfo.quality = json.getInt("pic_heigth");
				msg.picInfo.picSize = json.getInt("pic_size");
			}
			else if(msg.msgType == 3){
				msg.fileInfo = new Message2.FileTransferInfo();
							
				msg.fileInfo.name = json.getString("file_name");
				msg.fileInfo.size = json.getLong("file_size");
			}
			else if(msg.msgType == 10){
				msg.dirInfo = new Message2.DirInfo();
				
				msg.dirInfo.name = json.getString("dir_name");
				msg.dirInfo.size = json.getLong("dir_size");
				msg.dirInfo.count = json.getInt("dir_cnt");
			}
			else if(msg.msgType == 9){
				msg.fileInfo = new Message2.FileTransferInfo();
							
				msg.fileInfo.name = json.getString("ofile_name");
				msg.fileInfo.size = json.getLong("ofile_size");
			}
			else if(msg.msgType == 11){
				msg.soundInfo = new Message2.SoundInfo();
				
				msg.soundInfo.path = json.optString("snd_encoder");
				msg.soundInfo.url = json.optString("snd_format");
				msg.soundInfo.codec = json.getString("snd_name");
				msg.soundInfo.durationMs = json.getInt("snd_size");
				msg.soundInfo.sampleRate = json.getInt("snd_duration");				
			}
			else if(msg.msgType == 14){
				msg.transferInfo = new Message2.TransferInfo();
				
				msg.transferInfo.state = json.getInt("trans_accept");
				msg.transferInfo.fileName = json.getString("trans_desc");
				msg.transferInfo.filePath = json.getString("trans_guid");
				msg.transferInfo.doneBytes = json.getLong("trans_sender");
				msg.transferInfo.totalBytes = json.getLong("trans_msgid");
			}
			else if(msg.msgType == 15){
				msg.audioInfo = new Message2.AudioInfo();
				msg.audioInfo.durationMs = json.getLong("readed");
			}
			else if(msg.msgType == 12){
				msg.recallInfo = new Message2.RecallInfo();
				
				msg.recallInfo.recallTime = json.getLong("remove_msgid");
				msg.recallInfo.operator = json.getString("remove_guid");
			}
			else if(msg.msgType == 13){
				msg.extraInfo = new Message2.ExtraInfo();
				msg.extraInfo.tag = json.getString("json");
			}
		}
		catch(Exception e){
			Logger.logDebug(GlobalConfig.appName, "Protocol_Msg::UnpackMsg failed:" + e.toString());

			return null;
		}
		
		return msg;
	}
	
	/**
	 * Reads the older layout. The sender id comes from sender instead of pkg_sender, and title,
	 * readed and content are read too. reply, title and content are required. Any exception
	 * returns false and leaves msg partly filled.
	 */
	public static boolean fillLegacyMessage(Message2 msg, JSONObject json){
		try {
			msg.chatId = json.getString("xid");
			msg.duration = json.getLong("id");
			msg.receiverId = msg.duration >> 32;
			msg.fileSize = json.getLong("sync");
			msg.msgType = json.optInt("type");
			msg.status= json.optInt("tag");
			msg.senderName = json.getString("guid");
			msg.senderId = json.getLong("sender");
			
			msg.ownerName = json.getString("reply");
			msg.displayName = json.getString("title");
			msg.visible = json.optInt("readed") == 1;
			
			String info = json.getString("content");
			if(msg.msgType == 1){
				msg.textInfo = new Message2.TextInfo();
				
				msg.textInfo.plainText = info;
			}
			else if(msg.msgType == 4){
				msg.picInfo = new Message2.PicInfo();
	
				// The content is split on "|", which is escaped because split takes a regex. Parts
				// 0 to 3 fill url, picSize, height and quality, and a fifth part becomes
				// localPath. For example, "a.jpg|100|20|30" gives picSize 100, height 20, quality
				// 30 and no localPath. Fewer than four parts leave picInfo empty without failing.
				// A non-numeric part throws, and the whole message is rejected.
				String[] args = info.split("\\|");
				if(args.length >= 4){
					msg.picInfo.url = args[0];
					msg.picInfo.picSize = Integer.valueOf(args[1]);
					msg.picInfo.height = Integer.valueOf(args[2]);
					msg.picInfo.quality = Integer.valueOf(args[3]);
					
					if(args.length >= 5)
						msg.picInfo.localPath = args[4];
				}
			}
			else if(msg.msgType == 2){
				// Legacy alarm content is not parsed, so alarmInfo keeps its default values.
				msg.alarmInfo = new Message2.AlarmInfo();
			}
			else if(msg.msgType == 3 || msg.msgType == 9){
				msg.fileInfo = new Message2.FileTransferInfo();
				
				String[] args = info.split("\\|");
				// Exactly three parts are needed and the first is skipped, so "x|doc.txt|512"
				// gives name doc.txt and size 512. Any other count leaves fileInfo empty.
				if(args.length == 3){
					msg.fileInfo.name = args[1];
					msg.fileInfo.size = Long.valueOf(args[2]);
				}
			}
			else if(msg.msgType == 12){
				msg.recallInfo = new Message2.RecallInfo();
				msg.recallInfo.operator = info;
			}
			else if(msg.msgType == 11){
				msg.soundInfo = new Message2.SoundInfo();
				
				String[] args = info.split("\\|");
				// codec, durationMs and sampleRate come from the first three parts. Any further
				// parts are ignored.
				if(args.length >= 3){
					msg.soundInfo.codec = args[0];
					msg.soundInfo.durationMs = Integer.valueOf(args[1]);
					msg.soundInfo.sampleRate = Integer.valueOf(args[2]);
				}
			}
		}
		catch (Exception e) {
			Logger.logDebug(GlobalConfig.appName, "Protocol_Msg::UnpackMsg failed:" + e.toString());
			return false;
		}

		return true;
	}
	
	/**
	 * Writes the wxid, sendt, title and content keys that ServerPushProtocol.parseWebMessage reads
	 * back. That parser also requires ip and sender, which are not written here.
	 */
	public static String buildWebMessage(FileInfo request) {		
		JSONObject json = new JSONObject();
		try{
			json.put("wxid", request.localName);
			json.put("sendt", request.modifyTime);			
			json.put("title", request.mimeType);		
			json.put("content", request.extra);
		}
		catch(Exception e){
			Logger.logDebug(GlobalConfig.appName, "Protocol_Msg::PkgMsg failed:" + e.toString());
			return null;
		}
		
		return json.toString();
	}
}
