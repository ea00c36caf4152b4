/*
 * Builds Emoticon records from a JSON array of objects, either keyed by hash in a sorted map or in
 * array order in a list. Each row must have key, meaning and hash strings. The bitmap and gif
 * sizes are optional and fall back to 0 through optInt. Each method first replaces its public
 * field and then fills it. On any failure it returns null, while the field keeps the rows read so
 * far.
 */
package app.parser;

import com.nortenix.globalData.Emoticon;
import com.nortenix.globalData.GlobalConfig;
import com.nortenix.globalData.Logger;

import java.util.ArrayList;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class EmoticonJsonParser {
	public TreeMap<String, Emoticon> emoticonsByHash = null;
	public ArrayList<Emoticon> emoticonList = null;
	private Emoticon current = null;
	
	public TreeMap<String, Emoticon> parseEmoticonMap(String json)
	{
		emoticonsByHash = new TreeMap<String, Emoticon>();
		try {
			JSONArray arr = new JSONArray(json);
			for (int i=0; i<arr.length(); i++) {
				// optJSONObject yields null for a non-object element, and the getString below then
				// throws, so the whole call returns null.
				JSONObject row = arr.optJSONObject(i);
				Emoticon em = new Emoticon();
				em.key = row.getString("key");
				em.meaning = row.getString("meaning");
				em.hash = row.getString("hash");
				em.bmpWidth = row.optInt("bmpw");
				em.bmpHeight = row.optInt("bmph");
				em.gifWidth = row.optInt("gifw");
				em.gifHeight = row.optInt("gifh");
				// Rows sharing a hash overwrite each other, so the last one wins, and the map
				// iterates in hash string order.
				emoticonsByHash.put(em.hash, em);
			}
			return emoticonsByHash;
		}
		catch (Exception e) {
			Logger.logDebug(GlobalConfig.appName, "JsonParser_Emo::Parse failed:" + e.toString());
			return null;
		}
	}
	
	public ArrayList<Emoticon> parseEmoticonList(String json)
	{
		emoticonList = new ArrayList<Emoticon>();
		try {
			JSONArray arr = new JSONArray(json);
			for (int i=0; i<arr.length(); i++) {
				JSONObject row = arr.optJSONObject(i);
				Emoticon em = new Emoticon();
				em.key = row.getString("key");
				em.meaning = row.getString("meaning");
				em.hash = row.getString("hash");
				em.bmpWidth = row.optInt("bmpw");
				em.bmpHeight = row.optInt("bmph");
				em.gifWidth = row.optInt("gifw");
				em.gifHeight = row.optInt("gifh");
				// Unlike the map, the list keeps duplicate hashes and the JSON order.
				emoticonList.add(em);
			}
			return emoticonList;
		}
		catch (Exception e) {
			Logger.logDebug(GlobalConfig.appName, "JsonParser_Emo::Parse failed:" + e.toString());
			return null;
		}
	}	
}
