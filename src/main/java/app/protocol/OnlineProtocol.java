package app.protocol;

import android.util.JsonReader;

import com.nortenix.globalData.ContactInfo;
import com.nortenix.globalData.Relation;
import com.nortenix.globalData.GlobalConfig;
import com.nortenix.globalData.Logger;
import com.nortenix.globalData.MessageInfo;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * Static converters between server JSON and model objects. Every parser catches any exception,
 * logs it and returns 0, null or false. A malformed reply therefore looks the same as an empty
 * one, and entries added to an out collection before the failure stay there.
 */
public class OnlineProtocol {
	/**
	 * Fills out with departments keyed by "id" and returns the top-level "update" value. Returns 0
	 * when "update" is absent or parsing fails. A later entry with the same id replaces the
	 * earlier one.
	 */
	public static long parseDepts (TreeMap<String, ContactInfo> out, String json) {
		long update = 0;
		JsonReader reader = new JsonReader (new StringReader (json));
		
		try {
			reader.beginObject();
			while (reader.hasNext()) {
				String name = reader.nextName();
		        // Only "update" and "depts" are read at this level. Any other key has its value
		        // skipped.
		        if (name.equals ("update")) {
		        	update = reader.nextLong ();
		        } else if (name.equals ("depts")) {
		        	reader.beginArray();
		        	while (reader.hasNext()) {
		        		reader.beginObject();
		        		
		        		ContactInfo item = new ContactInfo ();
		                while (reader.hasNext()) {
		                    name = reader.nextName();
		                    if (name.equals ("id")) {
		                    	item.key = reader.nextString();
		                    } else if (name.equals ("name")) {
		                    	item.name = reader.nextString();
		                    } else if (name.equals ("weight")) {
		                    	item.code = reader.nextInt ();
		                    } else if (name.equals ("type")) {
		                    	item.flags = reader.nextInt ();
		                    } else if (name.equals ("v")) {
		                    	item.extra = reader.nextString();
		                    } else {
		                    	reader.skipValue ();
		                    }
		                }
		                reader.endObject();
		                
		                // The TreeMap uses natural ordering, so an entry without "id" puts a null
		                // key, throws, and aborts the whole parse with 0.
		                out.put (item.key, item);
		        	}
		        	reader.endArray ();
		        } else {
		        	reader.skipValue ();
		        }
			}
			reader.endObject();
		} catch (Exception e) {
			Logger.logDebug (GlobalConfig.appName, "Protocol_Online::_Parse failed:" + e.toString());
			return 0;
		}
		return update;
	}
	
	/**
	 * Fills out with detail records keyed by "uid" and returns "update", or 0 on failure.
	 */
	public static long parseDetails (TreeMap<Long, MessageInfo> out, String json) {
		long update = 0;
		JsonReader reader = new JsonReader (new StringReader (json));
		
		try {
			reader.beginObject();
			while (reader.hasNext()) {
				String name = reader.nextName();
		        if (name.equals ("update")) {
		        	update = reader.nextLong ();
		        } else if (name.equals ("details")) {
		        	reader.beginArray();
		        	while (reader.hasNext()) {
		        		reader.beginObject();
		        		
		        		MessageInfo item = new MessageInfo ();
		                while (reader.hasNext()) {
		                    name = reader.nextName();
		                    if (name.equals ("uid")) {
		                    	// The uid is kept in sendTime because that field is the map key
		                    	// below.
		                    	item.sendTime = reader.nextLong ();
		                    } else if (name.equals ("name")) {
		                    	item.nickname = reader.nextString();
		                    } else if (name.equals ("nick")) {
		                    	item.remark = reader.nextString();
		                    } else if (name.equals ("pinyin")) {
		                    	item.department = reader.nextString();
		                    } else if (name.equals ("pic")) {
		                    	item.email = reader.nextString();
		                    } else if (name.equals ("photo")) {
		                    	item.organization = reader.nextString();
		                    } else if (name.equals ("sex")) {
		                    	item.channel = reader.nextInt();
		                    } else if (name.equals ("eno")) {
		                    	item.address = reader.nextString();
		                    } else if (name.equals ("phone")) {
		                    	item.phone = reader.nextString();
		                    } else if (name.equals ("phone2")) {
		                    	item.note = reader.nextString();
		                    } else if (name.equals ("mobile")) {
		                    	item.memo = reader.nextString();
		                    } else if (name.equals ("birth")) {
		                    	item.signature = reader.nextString();
		                    } else if (name.equals ("fax")) {
		                    	item.avatarUrl = reader.nextString();
		                    } else if (name.equals ("addr")) {
		                    	item.tag = reader.nextString();
		                    } else if (name.equals ("intro")) {
		                    	item.source = reader.nextString();
		                    } else {
		                    	reader.skipValue();
		                    }
		                }
		                reader.endObject();
		                
		                // A record with no "uid" (left at 0) or a non-positive uid is dropped
		                // rather than stored under 0.
		                if (item.sendTime > 0) {
		                	out.put (item.sendTime, item);
		                }
		        	}
		        	reader.endArray ();
		        } else {
		        	reader.skipValue ();
		        }
			}
			reader.endObject();
		} catch (Exception e) {
			Logger.logDebug (GlobalConfig.appName, "Protocol_Online::_Parse failed:" + e.toString());
			return 0;
		}
		return update;
	}
	
	/**
	 * Same layout as parseDetails under "users". It maps oaid to receiveTime, email to sender, and
	 * both "type" and "status" to status.
	 */
	public static long parseUsers (TreeMap<Long, MessageInfo> out, String json) {
		long update = 0;
		JsonReader reader = new JsonReader (new StringReader (json));
		
		try {
			reader.beginObject();
			while (reader.hasNext()) {
				String name = reader.nextName();
		        if (name.equals ("update")) {
		        	update = reader.nextLong ();
		        } else if (name.equals ("users")) {
		        	reader.beginArray();
		        	while (reader.hasNext()) {
		        		reader.beginObject();
		        		
		        		MessageInfo item = new MessageInfo ();
		                while (reader.hasNext()) {
		                    name = reader.nextName();
		                    if (name.equals ("uid")) {
		                    	item.sendTime = reader.nextLong ();
		                    } else if (name.equals ("oaid")) {
		                    	item.receiveTime = reader.nextLong ();
		                    } else if (name.equals ("type")) {
		                    	// "type" and "status" both write item.status, so whichever appears
		                    	// later in the object wins.
		                    	item.status = reader.nextInt ();
		                    } else if (name.equals ("email")) {
		                    	item.sender = reader.nextString ();
		                    } else if (name.equals ("status")) {
		                    	item.status = reader.nextInt ();
		                    } else {
		                    	reader.skipValue();
		                    }
		                }
		                reader.endObject();
		                
		                if (item.sendTime > 0) {
		                	out.put (item.sendTime, item);
		                }
		        	}
		        	reader.endArray ();
		        } else {
		        	reader.skipValue ();
		        }
			}
			reader.endObject();
		} catch (Exception e) {
			Logger.logDebug (GlobalConfig.appName, "Protocol_Online::_Parse failed:" + e.toString());
			return 0;
		}
		return update;
	}
	
	/**
	 * Appends entries in server order, with no uid filter and no de-duplication. Returns "total"
	 * as sent, which need not equal the number of entries added. Unknown top-level keys are
	 * skipped.
	 */
	public static int parseUids (ArrayList<MessageInfo> out, String json) {
		int total = 0;
		JsonReader reader = new JsonReader (new StringReader (json));
		
		try {
			reader.beginObject();
			while (reader.hasNext()) {
				String name = reader.nextName();
		        if (name.equals ("total")) {
		        	total = reader.nextInt ();
		        } else if (name.equals ("uids")) {
		        	reader.beginArray();
		        	while (reader.hasNext()) {
		        		reader.beginObject();
		        		
		        		MessageInfo item = new MessageInfo ();
		                while (reader.hasNext()) {
		                    name = reader.nextName();
		                    if (name.equals ("id")) {
		                    	item.sendTime = reader.nextLong ();
		                    } else if (name.equals ("mus")) {
		                    	item.fallbackLevel = reader.nextInt ();
		                    } else if (name.equals ("tus")) {
		                    	item.primaryLevel = reader.nextInt ();
		                    } else if (name.equals ("ios")) {
		                    	// Only the value 1 counts as true; 0, 2 or -1 all give false.
		                    	item.read = (reader.nextInt () == 1);
		                    } else {
		                    	reader.skipValue();
		                    }
		                }
		                reader.endObject();
		                out.add (item);
		        	}
		        	reader.endArray ();
		        } else {
		        	reader.skipValue ();
		        }
			}
			reader.endObject();
		} catch (Exception e) {
			Logger.logDebug (GlobalConfig.appName, "Protocol_Online::_Parse failed:" + e.toString());
			return 0;
		}
		return total;
	}
	
	/**
	 * Both "uid" and "mood" are required. getLong/getString throw on a missing key, so either one
	 * absent gives null.
	 */
	public static MessageInfo parseMoodInfo (String json) {
		MessageInfo info = new MessageInfo ();
	    try {
	    	JSONObject map = new JSONObject (json);
			info.sendTime = map.getLong ("uid");
			info.group = map.getString ("mood");
	    } catch (Exception e) {
	    	Logger.logDebug (GlobalConfig.appName, "Protocol_ServerPush::GetQueryUInfo failed:" + e.toString());
	    	return null;
	    }	
	    return info;
	}
	
	/**
	 * Appends one Relation per staff entry without filtering, mapping uid to time, dept to title,
	 * title to text, weight to kind and right to status.
	 */
	public static long parseStaffs (ArrayList<Relation> out, String json) {
		long update = 0;
		JsonReader reader = new JsonReader (new StringReader (json));
		
		try {
			reader.beginObject();
			while (reader.hasNext()) {
				String name = reader.nextName();
		        if (name.equals ("update")) {
		        	update = reader.nextLong ();
		        } else if (name.equals ("staffs")) {
		        	reader.beginArray();
		        	while (reader.hasNext()) {
		        		reader.beginObject();
		        		
		        		Relation info = new Relation ();
		                while (reader.hasNext()) {
		                    name = reader.nextName();
		                    if (name.equals ("uid")) {
			                    info.time = reader.nextLong ();
		                    } else if (name.equals ("dept")) {
		                    	info.title = reader.nextString();
		                    } else if (name.equals ("title")) {
		                    	info.text = reader.nextString();
		                    } else if (name.equals ("weight")) {
		                    	info.kind = reader.nextInt ();
		                    } else if (name.equals ("right")) {
		                    	info.status = reader.nextInt ();
		                    } else {
		                    	reader.skipValue ();
		                    }
		                }
		                reader.endObject();
		                
		                out.add (info);
		        	}
		        	reader.endArray ();
		        } else {
		        	reader.skipValue ();
		        }
			}
			reader.endObject();
		} catch (Exception e) {
			Logger.logDebug (GlobalConfig.appName, "Protocol_Online::_Parse failed:" + e.toString());
			return 0;
		}
		return update;
	}
	
	/**
	 * Request with type 0 for the given uid.
	 */
	public static String buildUserQuery (long uid) {
		JSONObject resp = new JSONObject ();
		try {
			int type = 0;
			resp.put ("type", type);
			resp.put ("uid", uid);	
		} catch (Exception e) {
			Logger.logDebug (GlobalConfig.appName, "Protocol_ComStruct::UserMoodQuery failed:" + e.toString());
			return null;
		}
		return resp.toString();
	}
	
	/**
	 * Request with type 512. "last" carries sendt.
	 */
	public static String buildMoodQuery (long uid, long sendt) {
		JSONObject resp = new JSONObject ();
		try {
			int type = 512;
			resp.put ("type", type);
			resp.put ("uid", uid);	
			resp.put ("last", sendt);
		} catch (Exception e) {
			Logger.logDebug (GlobalConfig.appName, "Protocol_ComStruct::UserMoodQuery failed:" + e.toString());
			return null;
		}
		return resp.toString();
	}
	
	/**
	 * Every listed key is required; a single missing one makes the call return null. The server's
	 * "sign" is stored as mood, and "phone2" is not read here.
	 */
	public static MessageInfo parseUserInfo (String json) {
		MessageInfo info = new MessageInfo ();
	    try {
	    	JSONObject map = new JSONObject (json);
			info.sendTime = map.getLong ("uid");
			info.nickname = map.getString ("name");
			info.remark = map.getString ("nick");
			info.department = map.getString ("pinyin");
			info.email = map.getString ("pic");
			info.organization = map.getString ("photo");
			info.channel = map.getInt ("sex");
			info.address = map.getString ("eno");
			info.phone = map.getString ("phone");
			info.memo = map.getString ("mobile");
			info.signature = map.getString ("birth");
			info.avatarUrl = map.getString ("fax");
			info.tag = map.getString ("addr");
			info.source = map.getString ("intro");
			info.group = map.getString ("sign");
	    } catch (Exception e) {
	    	Logger.logDebug (GlobalConfig.appName, "Protocol_ServerPush::GetQueryUInfo failed:" + e.toString());
	    	return null;
	    }	
	    return info;
	}
	
	/**
	 * With org.json, putting a null value removes the key, so a null password leaves "new" or
	 * "old" out of the request.
	 */
	public static String buildChgPwd (String pwd_n, String pwd_o) {
		JSONObject resp = new JSONObject ();
		try {
			resp.put ("new", pwd_n);	
			resp.put ("old", pwd_o);	
		} catch (Exception e) {
			Logger.logDebug (GlobalConfig.appName, "Protocol_ComStruct::UserChgPwd failed:" + e.toString());
			return null;
		}
		return resp.toString();
	}
	
	/**
	 * True only when "status" is exactly 0. A missing or non-numeric status gives false, the same
	 * result as a nonzero status.
	 */
	public static boolean parseOkStatus (String json) {
		new MessageInfo ();
		boolean ok = false;
	    try {
	    	JSONObject map = new JSONObject (json);
	    	long status = map.getLong ("status");
	    	if (status == 0) ok = true;
	    } catch (Exception e) {
	    	Logger.logDebug (GlobalConfig.appName, "Protocol_ServerPush::GetQueryUInfo failed:" + e.toString());
	    	return false;
	    }	
	    return ok;
	}
	
	/**
	 * "time" is whole seconds, truncated, e.g. 1234567 ms gives 1234.
	 */
	public static String buildUserInfo (long uid, long type, String value) {
		JSONObject resp = new JSONObject ();
		try {
			// time in seconds
			long time = System.currentTimeMillis() / 1000;
			resp.put ("uid", uid);	
			resp.put ("type", type);	
			resp.put ("value", value);	
			resp.put ("time", time);	
		} catch (Exception e) {
			Logger.logDebug (GlobalConfig.appName, "Protocol_ComStruct::UserUInfo failed:" + e.toString());
			return null;
		}
		return resp.toString();
	}
}
