/*
 * Stores the highest message id and check id read from JSON text that Fun.readFileByPath returns
 * for the given string.
 */
package app.protocol;

import com.nortenix.globalData.Fun;

import org.json.JSONObject;

public class SyncState
{
	public long maxMsgId = 0;
	public int  maxChkId = 0;
	
	public boolean parse(String info)
	{
		String s = Fun.readFileByPath(info);
		if (s == null)
			return false;
		
		try {
			JSONObject json = new JSONObject(s);
			// A missing key gives 0. False comes only from a null read or a JSON parse failure,
			// and both happen before either field changes.
			maxMsgId = json.optLong("max_msgid");
			maxChkId = json.optInt("max_chkid");
		}
		catch (Exception ex) {
			return false;
		}
		
		return true;
	}
}
