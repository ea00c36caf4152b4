/*
 * Converts a SyncList to and from JSON text. parseBookmarks streams the input with JsonReader and
 * fills the added, items and removed lists of a new SyncList; buildJson writes those same lists
 * back with org.json. The keys "ver", "bookmarks", "grp_my" and "grp_other" round-trip. The parser
 * also accepts "sg", a "|"-separated "bookmark" string and an "others" array of ids, none of which
 * buildJson writes. Both methods log and return null on any exception.
 */
package app.protocol;

import android.util.JsonReader;

import com.nortenix.globalData.Fun;
import com.nortenix.globalData.GlobalConfig;
import com.nortenix.globalData.Logger;
import com.nortenix.globalData.Pair;
import com.nortenix.globalData.SyncList;

import app.session.Session;

import java.io.StringReader;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookmarkCodec {

	public static SyncList parseBookmarks(String info) {
		// Null input returns null, the same result as a parse failure, so callers cannot tell the
		// two apart.
		if (info == null) return null;

		SyncList syncList = new SyncList();
		JsonReader json = new JsonReader(new StringReader(info));
		try {
			json.beginObject();
			// Top-level keys not matched below are passed over with skipValue, so unknown fields
			// do not stop the parse.
			while (json.hasNext()) {
				String name = json.nextName();
				// The "ver" number is kept in pageSize, and buildJson writes pageSize back under
				// "ver".
				if (name.equals("ver")) syncList.pageSize = json.nextInt();
				else if (name.equals("bookmarks")) {
					json.beginArray();
					while (json.hasNext()) {
						json.beginObject();
						Pair pair = new Pair();
						while (json.hasNext()) {
							name = json.nextName();
							if (name.equals("guid")) pair.first = json.nextString();
							else if (name.equals("title")) pair.second = json.nextString();
							else json.skipValue();
						}
						json.endObject();
						// Entries whose guid is empty are dropped rather than added.
						if (pair.first.length() > 0) 
							syncList.added.add(pair);
					}
					json.endArray();
				}
				else if (name.equals("grp_my") || name.equals("sg")) {
					// Both "grp_my" and "sg" arrays fill the same items list; if both appear,
					// their entries are appended in input order.
					json.beginArray();
					while (json.hasNext()) {
						json.beginObject();
						// Groups are created as Session instances, which the assignment requires
						// to be a GroupEntry subtype.
						GroupEntry group = new Session();
						while (json.hasNext()) {
							name = json.nextName();
							// "a1" and "a2" are read with nextInt although quota and maxMembers
							// are long, so a value outside int range throws and the whole parse
							// returns null.
							if (name.equals("guid")) group.guid = json.nextString();
							else if (name.equals("title")) group.title = json.nextString();
							else if (name.equals("dept")) group.department = json.nextString();
							else if (name.equals("staff")) group.staff = json.nextString();
							else if (name.equals("a1")) group.quota = json.nextInt();
							else if (name.equals("a2")) group.maxMembers = json.nextInt();
							else if (name.equals("allow")) group.allowList = json.nextString();
							else if (name.equals("disallow")) group.disallowList = json.nextString();
							else if (name.equals("status")) group.status = json.nextInt();
							else json.skipValue();
						}
						json.endObject();
						if (group.guid.length() > 0) 
							syncList.items.add(group);
					}
					json.endArray();
				}
				else if (name.equals("grp_other")) {
					json.beginArray();
					while (json.hasNext()) {
						json.beginObject();
						// "grp_other" entries have the same guid/title shape as bookmarks but go
						// to removed.
						Pair pair = new Pair();
						while (json.hasNext()) {
							name = json.nextName();
							if (name.equals("guid")) pair.first = json.nextString();
							else if (name.equals("title")) pair.second = json.nextString();
							else json.skipValue();
						}
						json.endObject();
						if (pair.first.length() > 0) 
							syncList.removed.add(pair);
					}
					json.endArray();
				}
				else if (name.equals("bookmark"))
				{
					// The single "bookmark" string is split on "|" by Fun.splitString, and each
					// segment becomes a Pair via the one-argument constructor; unlike the object
					// forms, no empty-guid check is made.
					String[] segs = Fun.splitString(json.nextString(), "|");
					for (int i = 0; i < segs.length; i++) {
						Pair pair = new Pair(segs[i]);
						syncList.added.add(pair);
					}
				}
				else if (name.equals("others"))
				{
					json.beginArray();
					while (json.hasNext()) {
						String id = json.nextString();
						Pair pair = new Pair(id);
						syncList.removed.add(pair);
					}
					json.endArray();
				}
				else json.skipValue();
			}
			json.endObject();
		} catch (Exception ex) {
			// Any exception, such as malformed JSON or a value of the wrong type, discards the
			// partial list.
			Logger.logDebug(GlobalConfig.appName, "Protocol_Online::_Parse failed:" + ex.toString());
			return null;
		}
		return syncList;
	}

	public static String buildJson(SyncList list) {
		JSONObject json = new JSONObject();

		try {
			// A null list throws here and ends in the catch, so buildJson returns null.
			json.put("ver", list.pageSize);

			// A null or empty list omits its key entirely, so parsing the output leaves that list
			// as the SyncList constructor made it.
			if (list.added != null && list.added.size() > 0) {
				JSONArray array = new JSONArray();
				for (Pair pair : list.added) {
					JSONObject obj = new JSONObject();
					obj.put("guid", pair.first);
					obj.put("title", pair.second);
					array.put(obj);
				}
				json.put("bookmarks", array);
			}

			if (list.items != null && list.items.size() > 0) {
				JSONArray array = new JSONArray();
				for (GroupEntry group : list.items) {
					JSONObject obj = new JSONObject();
					obj.put("guid", group.guid);
					obj.put("a1", group.quota);
					obj.put("a2", group.maxMembers);
					obj.put("title", group.title);
					obj.put("dept", group.department);
					obj.put("staff", group.staff);
					obj.put("allow", group.allowList);
					obj.put("disallow", group.disallowList);
					obj.put("status", group.status);
					array.put(obj);
				}
				// Items are always written as "grp_my", so entries parsed from "sg" come back
				// under "grp_my".
				json.put("grp_my", array);
			}

			if (list.removed != null && list.removed.size() > 0) {
				JSONArray array = new JSONArray();
				for (Pair pair : list.removed) {
					JSONObject obj = new JSONObject();
					obj.put("guid", pair.first);
					obj.put("title", pair.second);
					array.put(obj);
				}
				json.put("grp_other", array);
			}
		} catch (Exception ex) {
			Logger.logDebug(GlobalConfig.appName, "Protocol_Bookmark::Build failed:" + ex.toString());
			return null;
		}

		return json.toString();
	}
}
