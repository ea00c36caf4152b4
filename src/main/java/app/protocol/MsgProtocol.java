/*
 * Converts chat items to and from JSON strings. packMsg writes a ChatItem as a versioned packet
 * and caches the string in the item's title field. unpackMsg reads such a string back: a missing
 * or zero pkg_ver sends it to unpackMsgContent's flat layout with pipe-delimited content, and any
 * other value reads the typed per-state keys. buildWebMsg and unpackMsgMeta handle two smaller,
 * separate shapes. Every method catches exceptions, logs them through AppLog.logDebug and returns
 * null or false instead of throwing.
 */
package app.protocol;

import app.data.AppConfig;
import app.data.AppLog;
import app.data.FileMeta2;

import org.json.JSONObject;

// ==================== 消息包协议 ====================

public class MsgProtocol {
    /**
     * Writes the common header keys, then only the body keys selected by state. Keys do not follow
     * the field names (pkg_sender holds fileSize, id holds modifyTime), so any key change here
     * must be mirrored in unpackMsg.
     */
    public static String packMsg(ChatItem model)
    {
        // A non-null title is returned as-is, so later edits to the item are not re-serialized
        // unless title is cleared first. unpackMsg stores the raw input in title, so packing a
        // parsed item returns the received text unchanged.
        if (model.title != null)
        {
            return model.title;
        }

        JSONObject jsonMsg = new JSONObject();

        try
        {
            jsonMsg.put("pkg_ver", model.level);
            jsonMsg.put("pkg_sender", model.fileSize);
            // Written as a fixed value; unpackMsg never reads it back.
            jsonMsg.put("pkg_mark", 56);
            jsonMsg.put("xid", model.url);
            jsonMsg.put("id", model.modifyTime);
            jsonMsg.put("sync", model.finishTime);
            jsonMsg.put("guid", model.nickName);
            jsonMsg.put("tag", model.flagBits);
            jsonMsg.put("type", model.state);
            jsonMsg.put("reply", model.rawText);
            // Sent from remark, but unpackMsg does not read recver, so this value does not survive
            // a round trip.
            jsonMsg.put("recver", model.remark);

            // Only the body matching state is read. If that body is null, the resulting
            // NullPointerException is caught and the method returns null. A state with no branch
            // here produces a header-only packet.
            if(model.state == 1)
            {
                jsonMsg.put("text_font", model.textBody.text);
                jsonMsg.put("text_text", model.textBody.html);
            }
            else if(model.state == 2)
            {
                jsonMsg.put("alarm_type", model.notifyBody.level);
                jsonMsg.put("alarm_text", model.notifyBody.text);
            }
            else if(model.state == 4)
            {
                // The pic_ keys are offset from their fields (pic_type carries imageWidth,
                // pic_width carries imageHeight). unpackMsg reads each key back into the same
                // field, so the round trip holds only while both sides stay in step.
                jsonMsg.put("pic_name", model.imageBody.imagePath);
                jsonMsg.put("pic_type", model.imageBody.imageWidth);
                jsonMsg.put("pic_width", model.imageBody.imageHeight);
                jsonMsg.put("pic_heigth", model.imageBody.thumbWidth);
                jsonMsg.put("pic_size", model.imageBody.imageSize);
            }
            else if(model.state == 3)
            {
                jsonMsg.put("file_name", model.fileBody.filePath);
                jsonMsg.put("file_size", model.fileBody.fileSize);
            }
            else if(model.state == 9)
            {
                // State 9 reuses fileBody, like state 3, but under ofile_ keys so the receiver can
                // tell the two apart.
                jsonMsg.put("ofile_name", model.fileBody.filePath);
                jsonMsg.put("ofile_size", model.fileBody.fileSize);
            }
            else if(model.state == 10)
            {
                jsonMsg.put("dir_name", model.dirBody.dirPath);
                jsonMsg.put("dir_size", model.dirBody.dirSize);
                jsonMsg.put("dir_cnt", model.dirBody.fileCount);
            }
            else if(model.state == 11)
            {
                jsonMsg.put("snd_encoder", model.voiceBody.voiceUrl);
                jsonMsg.put("snd_format", model.voiceBody.voicePath);
                jsonMsg.put("snd_name", model.voiceBody.voiceId);
                jsonMsg.put("snd_size", model.voiceBody.voiceSize);
                jsonMsg.put("snd_duration", model.voiceBody.voiceSeconds);
            }
            else if(model.state == 14)
            {
                jsonMsg.put("trans_accept", model.transferBody.transferState);
                jsonMsg.put("trans_desc", model.transferBody.transferName);
                jsonMsg.put("trans_guid", model.transferBody.transferPath);
                jsonMsg.put("trans_sender", model.transferBody.transferDone);
                jsonMsg.put("trans_msgid", model.transferBody.transferTotal);
            }
            else if(model.state == 15)
            {
                jsonMsg.put("readed", model.shakeBody.shakeTime);
            }
            else if(model.state == 12)
            {
                jsonMsg.put("remove_msgid", model.withdrawBody.withdrawTime);
                jsonMsg.put("remove_guid", model.withdrawBody.withdrawer);
            }
            else if(model.state == 13)
            {
                jsonMsg.put("json", model.cardBody.cardName);
            }

            // Storing the string here is what makes the early return above act as a cache.
            model.title = jsonMsg.toString();
        }
        catch (Exception ex)
        {
            // Title stays null on failure, so the next call rebuilds from scratch.
            AppLog.logDebug(AppConfig.appName, "Protocol_Msg::PkgMsg failed:" + ex.toString());
            return null;
        }

        return model.title;
    }
    /**
     * Maps four FileMeta2 fields to fixed keys. Unlike packMsg, nothing is cached and the result
     * is rebuilt on every call.
     */
    public static String buildWebMsg(FileMeta2 model)
    {
        JSONObject jsonMsg = new JSONObject();

        try
        {
            jsonMsg.put("wxid", model.token);
            jsonMsg.put("sendt", model.modified);
            jsonMsg.put("title", model.contentType);
            jsonMsg.put("content", model.checksum);
        }
        catch (Exception ex)
        {
            AppLog.logDebug(AppConfig.appName, "Protocol_Msg::PkgMsg failed:" + ex.toString());
            return null;
        }

        return jsonMsg.toString();
    }
    /**
     * Returns null on any parse or missing-key failure rather than a partly filled item.
     */
    public static ChatItem unpackMsg(String jsonText)
    {
        ChatItem model = new ChatItem();

        try {
            // Set before parsing so that packMsg on the result returns this exact text.
            model.title = jsonText;
            JSONObject jsonMsg = new JSONObject(jsonText);
            // optInt yields 0 when pkg_ver is absent, so packets without a version are treated as
            // the flat layout.
            model.level = jsonMsg.optInt("pkg_ver", 0);

            if(model.level==0)
            {
                // The flat layout returns from here, so the typed body parsing below is skipped
                // for it.
                if(unpackMsgContent(model, jsonMsg))
                {
                    return model;
                }
                return null;
            }
            else
            {
                // The get* calls throw when a key is missing, which fails the whole parse. The
                // opt* calls default instead: tag and type to 0, reply to an empty string.
                model.fileSize = jsonMsg.getLong("pkg_sender");
                model.url = jsonMsg.getString("xid");
                model.modifyTime = jsonMsg.getLong("id");
                // Keeps the high 32 bits of id. For example, id 0x0000000500000001 gives 5. The
                // shift is arithmetic, so a negative id yields a negative value.
                model.progress = model.modifyTime >> 32;
                model.finishTime = jsonMsg.getLong("sync");
                model.nickName = jsonMsg.getString("guid");
                model.flagBits = jsonMsg.optInt("tag");
                // A missing type gives 0, which matches no branch below, so the item is returned
                // with no body.
                model.state = jsonMsg.optInt("type");
                model.rawText = jsonMsg.optString("reply");
            }

            if(model.state == 1)
            {
                model.textBody = new ChatItem.TextBody();
                model.textBody.text = jsonMsg.optString("text_font");
                // text_font may be absent, but text_text is required.
                model.textBody.html = jsonMsg.getString("text_text");
            }
            else if(model.state == 2)
            {
                model.notifyBody = new ChatItem.NotifyBody();
                model.notifyBody.level = jsonMsg.getInt("alarm_type");
                model.notifyBody.text = jsonMsg.getString("alarm_text");
            }
            else if(model.state == 4)
            {
                model.imageBody = new ChatItem.ImageBody();
                model.imageBody.imagePath = jsonMsg.getString("pic_name");
                model.imageBody.imageWidth = jsonMsg.getInt("pic_type");
                model.imageBody.imageHeight = jsonMsg.getInt("pic_width");
                model.imageBody.thumbWidth = jsonMsg.getInt("pic_heigth");
                model.imageBody.imageSize = jsonMsg.getInt("pic_size");
            }
            else if(model.state == 3)
            {
                model.fileBody = new ChatItem.FileBody();
                model.fileBody.filePath = jsonMsg.getString("file_name");
                model.fileBody.fileSize = jsonMsg.getLong("file_size");
            }
            else if(model.state == 10)
            {
                model.dirBody = new ChatItem.DirBody();
                model.dirBody.dirPath = jsonMsg.getString("dir_name");
                model.dirBody.dirSize = jsonMsg.getLong("dir_size");
                model.dirBody.fileCount = jsonMsg.getInt("dir_cnt");
            }
            else if(model.state == 9)
            {
                model.fileBody = new ChatItem.FileBody();
                model.fileBody.filePath = jsonMsg.getString("ofile_name");
                model.fileBody.fileSize = jsonMsg.getLong("ofile_size");
            }
            else if(model.state == 11)
            {
                model.voiceBody = new ChatItem.VoiceBody();
                // Only snd_encoder and snd_format are optional. The remaining voice keys must be
                // present or the parse fails.
                model.voiceBody.voiceUrl = jsonMsg.optString("snd_encoder");
                model.voiceBody.voicePath = jsonMsg.optString("snd_format");
                model.voiceBody.voiceId = jsonMsg.getString("snd_name");
                model.voiceBody.voiceSize = jsonMsg.getInt("snd_size");
                model.voiceBody.voiceSeconds = jsonMsg.getInt("snd_duration");
            }
            else if(model.state == 14)
            {
                model.transferBody = new ChatItem.TransferBody();
                model.transferBody.transferState = jsonMsg.getInt("trans_accept");
                model.transferBody.transferName = jsonMsg.getString("trans_desc");
                model.transferBody.transferPath = jsonMsg.getString("trans_guid");
                model.transferBody.transferDone = jsonMsg.getLong("trans_sender");
                model.transferBody.transferTotal = jsonMsg.getLong("trans_msgid");
            }
            else if(model.state == 15)
            {
                model.shakeBody = new ChatItem.ShakeBody();
                model.shakeBody.shakeTime = jsonMsg.getLong("readed");
            }
            else if(model.state == 12)
            {
                model.withdrawBody = new ChatItem.WithdrawBody();
                model.withdrawBody.withdrawTime = jsonMsg.getLong("remove_msgid");
                model.withdrawBody.withdrawer = jsonMsg.getString("remove_guid");
            }
            else if(model.state == 13)
            {
                model.cardBody = new ChatItem.CardBody();
                model.cardBody.cardName = jsonMsg.getString("json");
            }
        }
        catch (Exception ex)
        {
            AppLog.logDebug(AppConfig.appName, "Protocol_Msg::UnpackMsg failed:" + ex.toString());
            return null;
        }

        return model;
    }
    /**
     * Reads a flat file record in which every key is required. tag is narrowed to a byte, keeping
     * the low 8 bits, so 300 becomes 44.
     */
    public static FileMessage unpackMsgMeta(String jsonText)
    {
        FileMessage fileMsg = new FileMessage();

        try {
            JSONObject jsonMsg = new JSONObject(jsonText);
            fileMsg.fileUrl = jsonMsg.getString("xid");
            fileMsg.filePathText = jsonMsg.getString("guid");
            fileMsg.fileSizeBytes = jsonMsg.getLong("mid");
            fileMsg.fileTimeStamp = jsonMsg.getLong("sync");
            fileMsg.fileType = jsonMsg.getInt("status");
            fileMsg.fileFlags = (byte)jsonMsg.getInt("tag");
        }
        catch (Exception ex)
        {
            AppLog.logDebug(AppConfig.appName, "Protocol_Msg::UnpackMsg failed:" + ex.toString());
            return null;
        }

        return fileMsg;
    }
    /**
     * Parses the flat layout. Its header uses sender instead of pkg_sender and adds title, readed
     * and content, with the body packed into content. On failure it returns false, but fields
     * assigned before the failing key stay set on the caller's model.
     */
    public static boolean unpackMsgContent(ChatItem model, JSONObject jsonMsg)
    {
        try {
            model.url = jsonMsg.getString("xid");
            model.modifyTime = jsonMsg.getLong("id");
            model.progress = model.modifyTime >> 32;
            model.finishTime = jsonMsg.getLong("sync");
            model.state = jsonMsg.optInt("type");
            model.flagBits = jsonMsg.optInt("tag");
            model.nickName = jsonMsg.getString("guid");
            model.fileSize = jsonMsg.getLong("sender");
            model.rawText = jsonMsg.getString("reply");
            model.dispText = jsonMsg.getString("title");
            // True only when readed is exactly 1; a missing key counts as 0.
            model.isVisible =  jsonMsg.optInt("readed")==1;
            // content is required for every state, including those that ignore it.
            String text = jsonMsg.getString("content");

            if(model.state == 1)
            {
                model.textBody = new ChatItem.TextBody();
                model.textBody.html = text;
            }
            else if(model.state == 4)
            {
                model.imageBody = new ChatItem.ImageBody();
                // split takes a regex, so the pipe is escaped. For example, "a.jpg|1024|480|640"
                // gives imagePath a.jpg, imageSize 1024, imageHeight 480 and thumbWidth 640. An
                // optional fifth field sets imageUrl. With fewer than four fields the body stays
                // at its defaults without an error.
                String str[] = text.split("\\|");
                if(str.length>=4)
                {
                    model.imageBody.imagePath = str[0];
                    // A non-numeric field throws NumberFormatException, which makes the method
                    // return false.
                    model.imageBody.imageSize = Integer.valueOf(str[1]);
                    model.imageBody.imageHeight = Integer.valueOf(str[2]);
                    model.imageBody.thumbWidth = Integer.valueOf(str[3]);
                    if(str.length>=5)
                    {
                        model.imageBody.imageUrl = str[4];
                    }
                }
            }
            else if(model.state == 2)
            {
                // Created empty; level and text are not filled from content.
                model.notifyBody = new ChatItem.NotifyBody();
            }
            else if(model.state == 11)
            {
                model.voiceBody = new ChatItem.VoiceBody();
                String str[] = text.split("\\|");
                // The expected order is id, size, seconds. With fewer than three fields the body
                // keeps its defaults.
                if(str.length>=3)
                {
                    model.voiceBody.voiceId = str[0];
                    model.voiceBody.voiceSize = Integer.valueOf(str[1]);
                    model.voiceBody.voiceSeconds = Integer.valueOf(str[2]);
                }
            }
            else if(model.state == 3 || model.state == 9)
            {
                model.fileBody = new ChatItem.FileBody();
                String str[] = text.split("\\|");
                // Exactly three fields are required, and the first is ignored. For example,
                // "x|doc.pdf|2048" gives filePath doc.pdf and fileSize 2048. A pipe inside the
                // name produces a fourth field and leaves the body unset. String.split also drops
                // trailing empty fields, so "x|doc.pdf|" has only two.
                if(str.length==3)
                {
                    model.fileBody.filePath = str[1];
                    model.fileBody.fileSize = Long.valueOf(str[2]);
                }
            }
            else if(model.state==12)
            {
                model.withdrawBody = new ChatItem.WithdrawBody();
                // The whole content becomes withdrawer; withdrawTime is not set on this path.
                model.withdrawBody.withdrawer = text;
            }
        }
        catch (Exception ex)
        {
            AppLog.logDebug(AppConfig.appName, "Protocol_Msg::UnpackMsg failed:" + ex.toString());
            return false;
        }

        return true;
    }
}
