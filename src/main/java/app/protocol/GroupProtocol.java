package app.protocol;

import android.util.JsonReader;

import app.session.Session;

import com.nortenix.globalData.GlobalConfig;
import com.nortenix.globalData.LoginReply;
import com.nortenix.globalData.Logger;

import java.io.StringReader;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Parses group lists and group session replies from server JSON.
 */
public class GroupProtocol {
	/**
	 * Returns null on any parse failure but an empty list for an empty or absent "sg" array, so
	 * callers can tell the two apart.
	 */
	public static ArrayList<Session> parseGroups (String json) {
		ArrayList<Session> out = new ArrayList<Session> ();
		JsonReader reader = new JsonReader (new StringReader (json));
		
		try {
			reader.beginObject();
			while (reader.hasNext()) {
				String name = reader.nextName();
		        if (name.equals ("ver")) {
		            // version is read but not used
		            reader.nextString();
		        } else if (name.equals ("sg")) {
		        	reader.beginArray();
		        	while (reader.hasNext()) {
		        		Session item = new Session ();
		        		reader.beginObject();
		                while (reader.hasNext()) {
		                    name = reader.nextName();
		                    if (name.equals ("guid")) {
		                    	item.guid = reader.nextString();
		                    } else if (name.equals ("title")) {
		                    	item.title = reader.nextString();
		                    } else if (name.equals ("dept")) {
		                    	item.department = reader.nextString();
		                    } else if (name.equals ("staff")) {
		                    	item.staff = reader.nextString();
		                    } else if (name.equals ("a1")) {
		                    	// "a1" is stored as quota and "a2" as maxMembers; parseSession
		                    	// maps them the same way.
		                    	item.quota = reader.nextLong();
		                    } else if (name.equals ("a2")) {
		                    	item.maxMembers = reader.nextLong();
		                    } else if (name.equals ("allow")) {
		                    	item.allowList = reader.nextString();
		                    } else if (name.equals ("disallow")) {
		                    	item.disallowList = reader.nextString();
		                    } else if (name.equals ("status")) {
		                    	item.status = reader.nextInt();
		                    } else {
		                        reader.skipValue();
		                    }
		                }
		                reader.endObject();
		                
		                // keep only groups with a guid and at least staff or dept members
		                if (item.guid.length() > 0 && (item.staff.length() > 0 || item.department.length() > 0)) {
		                	// limit and level are set only on groups that pass the filter.
		                	item.limit = GlobalConfig.maxRetryCount;
		                	item.level = 1;
		                	out.add (item);
		                }
		        	}
		        	reader.endArray ();
		        } else {
                    reader.skipValue();
		        }
			}
			reader.endObject();
		} catch (Exception e) {
			Logger.logDebug (GlobalConfig.appName, "Protocol_Group::ParseJson failed:" + e.toString());
			return null;
		}
		return out;
	}
	
	/**
	 * Uses opt* getters, so a missing key gives 0 or "" instead of failing. Only a body that is
	 * not a JSON object returns null. creator maps to limit, btime to weight and timeout to
	 * updateTime.
	 */
	public static GroupEntry parseSession (LoginReply reply) {
		GroupEntry entry = new GroupEntry ();
		
	    try {
	    	JSONObject map = new JSONObject (reply.body);
			entry.type = reply.type;
			entry.msgId = reply.param;
			entry.chkId = reply.sessionId;
			entry.kind = map.optInt ("ret");
			entry.level = map.optInt ("method");
			entry.order = map.optInt ("bits");
			entry.flags = map.optInt ("mask");
			entry.guid = map.optString ("xid");
			entry.limit = map.optLong ("creator");
			entry.quota = map.optLong ("a1");
			entry.maxMembers = map.optLong ("a2");
			entry.weight = map.optLong ("btime");
			entry.title = map.optString ("title");
			entry.department = map.optString ("dept");
			entry.staff = map.optString ("staff");
			entry.allowList = map.optString ("allow");
			entry.disallowList = map.optString ("disallow");
			entry.updateTime = map.optLong ("timeout");
			entry.status = map.optInt ("status");
	    } catch (Exception e) {
	    	Logger.logDebug (GlobalConfig.appName, "Protocol_Group::Parse_Session failed:" + e.toString());
	    	return null;
	    }	
	    return entry;
	}
}
