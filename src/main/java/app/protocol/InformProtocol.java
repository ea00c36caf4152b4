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
	    			info.header.uct = (byte) child.optInt ("uct");
	    			info.header.guid = child.optString ("guid");
	    		}
	    	} else if (info.flagShort == 1) {
	    		JSONObject child = map.getJSONObject ("typing");
	    		if (child != null) {
	    			info.tokenInfo = new SyncData.Token ();
	    			info.tokenInfo.xid = child.optString ("xid");
	    			info.tokenInfo.status = (byte) child.optInt ("status");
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
	    			info.account.rid = child.optString ("rid");
	    			info.account.title = child.optString ("title");
	    			info.account.method = (byte) child.optInt ("method");
	    		}
	    	} else if (info.flagShort == 8) {
	    		JSONObject child = map.getJSONObject ("trans_accept");
	    		if (child != null) {
	    			info.thread = new SyncData.Thread ();
	    			info.thread.xid = child.optString ("xid");
	    			info.thread.guid = child.optString ("guid");
	    			info.thread.sender = child.optLong ("sender");
	    			info.thread.accept = child.optInt ("accept");
	    			info.thread.path = child.optString ("path");
	    		}
	    	} else if (info.flagShort == 21) {
	    		JSONObject child = map.getJSONObject ("msg_readed");
	    		if (child != null) {
	    			info.group = new SyncData.Group ();
	    			info.group.xid = child.optString ("xid");
	    			info.group.readed = child.optLong ("readed");
	    		}
	    	} else if (info.flagShort == 14) {
	    		JSONObject child = map.getJSONObject ("msg_sign");
	    		if (child != null) {
	    			info.contact = new SyncData.Contact ();
	    			info.contact.sponsor = child.optLong ("sponsor");
	    			info.contact.guid = child.optString ("guid");
	    			info.contact.title = child.optString ("title");
	    		}
	    	} else if (info.flagShort == 18) {
	    		JSONObject child = map.getJSONObject ("server_status");
	    		if (child != null) {
	    			info.range = new SyncData.Range ();
	    			info.range.status = child.optLong ("status");
	    			info.range.sendt = child.optLong ("sendt");
	    			info.range.msg = child.optString ("msg");
	    		}
	    	} else if (info.flagShort == 19) {
	    		JSONObject child = map.getJSONObject ("session_update");
	    		if (child != null) {
	    			info.tag = new SyncData.Tag ();
	    			info.tag.xid = child.optString ("xid");
	    			info.tag.method = child.optInt ("method");
	    		}
	    	} else if (info.flagShort == 20) {
	    		JSONObject child = map.getJSONObject ("session_handover");
	    		if (child != null) {
	    			info.attachment = new SyncData.Attachment ();
	    			info.attachment.method = child.optInt ("method");
	    			info.attachment.creatorNew = child.optLong ("creator_new");
	    			info.attachment.text = child.optString ("text");
	    			// The nested session arrives as a JSON string and is parsed by
	    			// SessionProtocol; optString gives "" when it is absent.
	    			String str = child.optString ("session");
	    			info.attachment.session = SessionProtocol.parseSession (str);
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
			root.put ("recver", Fun.formatIds (info.ids));
			// Types with no branch here are sent with the top-level fields only.
			if (info.flagShort == 15) {
				JSONObject child = new JSONObject ();
				child.put ("uct", info.header.uct);
				child.put ("guid", info.header.guid);
				root.put ("chk", child);
			} else if (info.flagShort == 8) {
				JSONObject child = new JSONObject ();
				child.put ("xid", info.thread.xid);
				child.put ("guid", info.thread.guid);
				child.put ("sender", info.thread.sender);
				child.put ("accept", info.thread.accept);
				child.put ("path", info.thread.path);
				root.put ("trans_accept", child);
			} else if (info.flagShort == 1) {
				JSONObject child = new JSONObject ();
				child.put ("xid", info.tokenInfo.xid);
				child.put ("status", info.tokenInfo.status);
				root.put ("typing", child);
			} else if (info.flagShort == 16 || 
					   info.flagShort == 4 || 
					   info.flagShort == 5 || 
					   info.flagShort == 14 || 
					   info.flagShort == 7 || 
					   info.flagShort == 17) {
				JSONObject child = new JSONObject ();
				child.put ("rid", info.account.rid);
				child.put ("title", info.account.title);
				child.put ("method", info.account.method);
				root.put ("common", child);
			} else if (info.flagShort == 19) {
				JSONObject child = new JSONObject ();
				child.put ("xid", info.tag.xid);
				child.put ("method", info.tag.method);
				root.put ("session_update", child);
			} else if (info.flagShort == 20) {
				JSONObject child = new JSONObject ();
				// the key is spelled "metod" here
				child.put ("metod", info.attachment.method);
				child.put ("creator_new", info.attachment.creatorNew);
				child.put ("text", info.attachment.text);
				// The session is nested via SessionProtocol.buildSessionJson, and whatever it
				// returns is put as the value.
				child.put ("session", SessionProtocol.buildSessionJson(info.attachment.session));
				root.put ("session_handover", child);
			} else if (info.flagShort == 21) {
				JSONObject child = new JSONObject ();
				child.put ("xid", info.group.xid);
				child.put ("readed", info.group.readed);
				root.put ("msg_readed", child);
			} else if (info.flagShort == 14) {
				JSONObject child = new JSONObject ();
				child.put ("sponsor", info.contact.sponsor);
				child.put ("guid", info.contact.guid);
				child.put ("title", info.contact.title);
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
