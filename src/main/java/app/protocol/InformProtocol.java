package app.protocol;

import com.nortenix.globalData.Fun;
import com.nortenix.globalData.GlobalConfig;
import com.nortenix.globalData.Logger;
import com.nortenix.globalData.SyncData;

import org.json.JSONObject;

/**
 * Parses and builds server push notifications. "type" selects which nested object holds the
 * payload.
 */
public class InformProtocol {
	/**
	 * Returns null for an unknown type or on any failure. For typed payloads the child object is
	 * required, because getJSONObject throws when its key is absent, which also yields null.
	 */
	public static SyncData parseInform (String json) {
		SyncData info = new SyncData ();
	    try {
	    	JSONObject map = new JSONObject (json);
	    	info.token = map.optString ("guid");
	    	// The casts keep only the low bits. "type" becomes a short, and "tag" and "mask"
	    	// become bytes, e.g. tag 300 becomes 44.
	    	info.flagShort = (short) map.optInt ("type");
	    	info.flagByte = (byte) map.optInt ("tag");
	    	info.mode = (byte) map.optInt ("mask");
	    	info.count = map.optInt ("sendt");

	    	if (info.flagShort == 15) {
	    		JSONObject child = map.getJSONObject ("chk");
	    		if (child != null) {
	    			info.header = new SyncData.Header ();
	    			info.header.type = (byte) child.optInt ("uct");
	    			info.header.name = child.optString ("guid");
	    		}
	    	} else if (info.flagShort == 1) {
	    		JSONObject child = map.getJSONObject ("typing");
	    		if (child != null) {
	    			info.tokenInfo = new SyncData.Token ();
	    			info.tokenInfo.value = child.optString ("xid");
	    			info.tokenInfo.kind = (byte) child.optInt ("status");
	    		}
	    	} else if (info.flagShort == 16 || 
	    			info.flagShort == 4 || 
	    			info.flagShort == 5 || 
	    			info.flagShort == 14 || 
	    			info.flagShort == 7 || 
	    			info.flagShort == 17) {
	    		JSONObject child = map.getJSONObject ("common");
	    		if (child != null) {
	    			info.account = new SyncData.Account ();
	    			info.account.userName = child.optString ("rid");
	    			info.account.password = child.optString ("title");
	    			info.account.role = (byte) child.optInt ("method");
	    		}
	    	} else if (info.flagShort == 8) {
	    		JSONObject child = map.getJSONObject ("trans_accept");
	    		if (child != null) {
	    			info.thread = new SyncData.Thread ();
	    			info.thread.title = child.optString ("xid");
	    			info.thread.author = child.optString ("guid");
	    			info.thread.time = child.optLong ("sender");
	    			info.thread.state = child.optInt ("accept");
	    			info.thread.reason = child.optString ("path");
	    		}
	    	} else if (info.flagShort == 21) {
	    		JSONObject child = map.getJSONObject ("msg_readed");
	    		if (child != null) {
	    			info.group = new SyncData.Group ();
	    			info.group.name = child.optString ("xid");
	    			info.group.id = child.optLong ("readed");
	    		}
	    	} else if (info.flagShort == 14) {
	    		JSONObject child = map.getJSONObject ("msg_sign");
	    		if (child != null) {
	    			info.contact = new SyncData.Contact ();
	    			info.contact.id = child.optLong ("sponsor");
	    			info.contact.name = child.optString ("guid");
	    			info.contact.phone = child.optString ("title");
	    		}
	    	} else if (info.flagShort == 18) {
	    		JSONObject child = map.getJSONObject ("server_status");
	    		if (child != null) {
	    			info.range = new SyncData.Range ();
	    			info.range.start = child.optLong ("status");
	    			info.range.end = child.optLong ("sendt");
	    			info.range.unit = child.optString ("msg");
	    		}
	    	} else if (info.flagShort == 19) {
	    		JSONObject child = map.getJSONObject ("session_update");
	    		if (child != null) {
	    			info.tag = new SyncData.Tag ();
	    			info.tag.name = child.optString ("xid");
	    			info.tag.count = child.optInt ("method");
	    		}
	    	} else if (info.flagShort == 20) {
	    		JSONObject child = map.getJSONObject ("session_handover");
	    		if (child != null) {
	    			info.attachment = new SyncData.Attachment ();
	    			info.attachment.kind = child.optInt ("method");
	    			info.attachment.size = child.optLong ("creator_new");
	    			info.attachment.url = child.optString ("text");
	    			// The nested session arrives as a JSON string and is parsed by
	    			// SessionProtocol; optString gives "" when it is absent.
	    			String str = child.optString ("session");
	    			info.attachment.entry = SessionProtocol.parseSession (str);
	    		}
	    	} else if (info.flagShort == 12 || 
	    			info.flagShort == 13 || 
	    			info.flagShort == 9 || 
	    			info.flagShort == 10 || 
	    			info.flagShort == 11 || 
	    			info.flagShort == 3) {
	    		// these types carry no payload
	    	} else {
	    		info.flagShort = 0;
	    		return null;
	    	}
	    } catch (Exception e) {
	    	Logger.logDebug (GlobalConfig.appName, "Protocol_ServerPush::GetInform failed:" + e.toString());
	    	return null;
	    }	
	    return info;
	}
	
	/**
	 * Mirrors parseInform, adding "recver" from info.ids. The sub-object that matches flagShort
	 * must be set; if it is null, the dereference throws and null is returned.
	 */
	public static String buildInform (SyncData info) {
		JSONObject resp = new JSONObject ();
		try {
	    	JSONObject root = new JSONObject ();
			root.put ("guid", info.token);
			root.put ("type", info.flagShort);
			root.put ("tag", info.flagByte);
			root.put ("mask", info.mode);
			root.put ("sendt", info.count);
			root.put ("recver", Fun.joinSet (info.ids));
			// Types with no branch here are sent with the top-level fields only.
			if (info.flagShort == 15) {
				JSONObject child = new JSONObject ();
				child.put ("uct", info.header.type);
				child.put ("guid", info.header.name);
				root.put ("chk", child);
			} else if (info.flagShort == 8) {
				JSONObject child = new JSONObject ();
				child.put ("xid", info.thread.title);
				child.put ("guid", info.thread.author);
				child.put ("sender", info.thread.time);
				child.put ("accept", info.thread.state);
				child.put ("path", info.thread.reason);
				root.put ("trans_accept", child);
			} else if (info.flagShort == 1) {
				JSONObject child = new JSONObject ();
				child.put ("xid", info.tokenInfo.value);
				child.put ("status", info.tokenInfo.kind);
				root.put ("typing", child);
			} else if (info.flagShort == 16 || 
					   info.flagShort == 4 || 
					   info.flagShort == 5 || 
					   info.flagShort == 14 || 
					   info.flagShort == 7 || 
					   info.flagShort == 17) {
				JSONObject child = new JSONObject ();
				child.put ("rid", info.account.userName);
				child.put ("title", info.account.password);
				child.put ("method", info.account.role);
				root.put ("common", child);
			} else if (info.flagShort == 19) {
				JSONObject child = new JSONObject ();
				child.put ("xid", info.tag.name);
				child.put ("method", info.tag.count);
				root.put ("session_update", child);
			} else if (info.flagShort == 20) {
				JSONObject child = new JSONObject ();
				// the key is spelled "metod" here
				child.put ("metod", info.attachment.kind);
				child.put ("creator_new", info.attachment.size);
				child.put ("text", info.attachment.url);
				// The session is nested via SessionProtocol.buildSessionJson, and whatever it
				// returns is put as the value.
				child.put ("session", SessionProtocol.buildSessionJson(info.attachment.entry));
				root.put ("session_handover", child);
			} else if (info.flagShort == 21) {
				JSONObject child = new JSONObject ();
				child.put ("xid", info.group.name);
				child.put ("readed", info.group.id);
				root.put ("msg_readed", child);
			} else if (info.flagShort == 14) {
				JSONObject child = new JSONObject ();
				child.put ("sponsor", info.contact.id);
				child.put ("guid", info.contact.name);
				child.put ("title", info.contact.phone);
				root.put ("msg_sign", child);
			}
			resp = root;
	    } catch (Exception e) {
	    	Logger.logDebug (GlobalConfig.appName, "Protocol_Inform::BuildJson failed:" + e.toString());
	    	return null;
	    }
	    return resp.toString();
	}
}
