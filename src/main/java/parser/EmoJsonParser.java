/*
 * Turns a JSON array of emoticon objects into EmoticonInfo values, either as a TreeMap keyed by
 * hash or as a list in array order. Each method stores its result in the matching public field and
 * returns it, or logs the error and returns null.
 */
package parser;

import app.data.AppConfig;
import app.data.AppLog;
import app.data.EmoticonInfo;

import java.util.ArrayList;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class EmoJsonParser
{
	public TreeMap emoByHash = null;
	public ArrayList emoList = null;
	private EmoticonInfo current = null;
	
	public EmoJsonParser()
	{
	}
	
	// json -> TreeMap (key: hash)
	public TreeMap parseEmoMap(String emoJson)
	{
		// A new map is made on each call, and rows with the same hash keep only the last one.
		emoByHash = new TreeMap();
		
        try
        {
        	JSONArray emoArr = new JSONArray(emoJson);
    		JSONObject emoRow;
    		EmoticonInfo emo;
    		for( int i = 0; i<emoArr.length(); i++ )
    		{
    			// key, meaning and hash are required, since getString throws when one is missing,
    			// while the four sizes default to 0. A non-object element gives null here, which
    			// ends the parse with a null result.
    			emoRow = emoArr.optJSONObject(i);
    			emo = new EmoticonInfo();
    			emo.key = emoRow.getString("key");
    			emo.meaning = emoRow.getString("meaning");
    			emo.hash = emoRow.getString("hash");
    			emo.bmpWidth = emoRow.optInt("bmpw");
    			emo.bmpHeight = emoRow.optInt("bmph");
    			emo.gifWidth = emoRow.optInt("gifw");
    			emo.gifHeight = emoRow.optInt("gifh");
    			
    			emoByHash.put(emo.hash, emo);
    		}
    		return emoByHash;
        }
        catch (Exception e) 
        {
        	AppLog.logDebug(AppConfig.appName, "JsonParser_Emo::Parse failed:"+e.toString());
        	// On failure the field keeps the rows read before the error, while the caller gets
        	// null.
        	return null;
        }
	}
	
	// json -> ArrayList 
	public ArrayList parseEmoList(String emoJson)
	{
		// Same row mapping as parseEmoMap, but every row is kept in array order, duplicates
		// included.
		emoList = new ArrayList();
        try
        {
        	JSONArray contactArr = new JSONArray(emoJson);
    		JSONObject emoRow;
    		EmoticonInfo emo;
    		for( int i = 0; i<contactArr.length(); i++ )
    		{
    			emoRow = contactArr.optJSONObject(i);
    			emo = new EmoticonInfo();
    			emo.key = emoRow.getString("key");
    			emo.meaning = emoRow.getString("meaning");
    			emo.hash = emoRow.getString("hash");
    			emo.bmpWidth = emoRow.optInt("bmpw");
    			emo.bmpHeight = emoRow.optInt("bmph");
    			emo.gifWidth = emoRow.optInt("gifw");
    			emo.gifHeight = emoRow.optInt("gifh");
    			
    			emoList.add(emo);
    		}
    		return emoList;
        }
        catch (Exception e) 
        {
        	AppLog.logDebug(AppConfig.appName, "JsonParser_Emo::Parse failed:"+e.toString());
        	return null;
        }
	}
}
