/*
 * Builds the acknowledgement for an offline message id and parses one offline item. Parsing
 * returns null when the JSON is invalid or the item lacks a message id, a uid or a guid.
 */
package app.protocol;

import com.nortenix.globalData.GlobalConfig;
import com.nortenix.globalData.Logger;
import com.nortenix.globalData.OfflineMessage;

import org.json.JSONObject;

public class OfflineProtocol {

	public static String buildOfflineAck(long msgId) {
		JSONObject json = new JSONObject();
		try{
			json.put("msgid", msgId);
		}
		catch(Exception e){
			Logger.logDebug(GlobalConfig.appName, "LoginActivity::_BuildLoginReq failed:" + e.toString());
			return null;
		}
		
		return json.toString();
	}

	public static OfflineMessage parseOfflineItem(String json) {
		OfflineMessage item= new OfflineMessage();
		
		try{
			JSONObject jsonobject = new JSONObject(json);
			
			item.msgId = jsonobject.optLong("msgid");
			item.uid = jsonobject.optLong("uid");
			item.type = jsonobject.optInt("type");
			item.mask = jsonobject.optInt("mask");
			item.count = jsonobject.optInt("cnt");
			item.sendTime = jsonobject.optLong("sendt");
			item.guid = jsonobject.optString("guid");
			item.content = jsonobject.optString("content");
			
			// Every key above is optional, so this check is what rejects incomplete items. A 0
			// msgid or uid, or an empty guid, gives null.
			if(item.msgId == 0 || item.uid == 0 || item.guid.length() <= 0)
				return null;
		}
		catch(Exception e){
			Logger.logDebug(GlobalConfig.appName, "Protocol_Offline::ParseItem failed:" + e.toString());
			return null;
		}
		
		return item;
	}
}
