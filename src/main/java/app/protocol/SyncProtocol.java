/*
 * Serialises file transfer tasks for sync and parses sync replies. buildSyncRequest writes a
 * FileTransferTask to JSON and stores the text in the task's tag. parseSyncResponse reads the same
 * keys back into a new task. parseSyncOffset reads an offset reply into a ScheduleTask. Parsers
 * log any exception and return null.
 */
package app.protocol;

import com.nortenix.globalData.FileTransferTask;
import com.nortenix.globalData.GlobalConfig;
import com.nortenix.globalData.Logger;
import com.nortenix.globalData.ScheduleTask;

import org.json.JSONObject;

public class SyncProtocol {	
	/**
	 * On success the JSON is stored in query.tag and true is returned. On failure tag is
	 * left unchanged and false is returned.
	 */
	public static boolean buildSyncRequest(FileTransferTask query) {
		JSONObject json = new JSONObject();
		
		try{
			json.put("ret", query.status);
			json.put("type", query.kind);
			
			json.put("guid", query.guid);
			json.put("name", query.filePath);		
			json.put("uid", query.fileSize);
			
			json.put("xid", query.fileUrl);
			json.put("offset_b", query.modifiedTime);
			json.put("offset_e", query.uploadOffset);
		}
		catch(Exception e){
			Logger.logDebug(GlobalConfig.appName, "Protocol_Sync::Pack failed:" + e.toString());
			return false;
		}
		
		query.tag = json.toString();
		
		return true;
	}
	
	
	/**
	 * Every key is optional, so a missing guid, offset or len gives "", 0 or 0. Only text that is
	 * not a JSON object returns null.
	 */
	public static ScheduleTask parseSyncOffset(String json) {
		ScheduleTask response = new ScheduleTask();
		try{
			JSONObject jsonobject = new JSONObject(json);

			response.sessionKey = jsonobject.optString("guid");
			response.delay = jsonobject.optLong("offset");
			response.repeat = jsonobject.optInt("len");
		}
		catch(Exception e){
			Logger.logDebug(GlobalConfig.appName, "Protocol_Sync::Unpack failed:" + e.toString());
			return null;
		}

		return response;
	}
	
	
	/**
	 * Reads the keys that buildSyncRequest writes, each with an opt method. Any valid JSON object
	 * therefore gives a task, with defaults for absent keys; offset_b goes to modifiedTime and
	 * offset_e to uploadOffset, as on the build side.
	 */
	public static FileTransferTask parseSyncResponse(String requestdata) {
		FileTransferTask response = new FileTransferTask();
		try{
			JSONObject jsonobject = new JSONObject(requestdata);

			response.status = jsonobject.optInt("ret");
			response.kind = jsonobject.optInt("type");

			response.guid = jsonobject.optString("guid");
			response.filePath = jsonobject.optString("name");
			response.fileSize = jsonobject.optLong("uid");
			response.fileUrl = jsonobject.optString("xid");
				
			response.modifiedTime = jsonobject.optLong("offset_b");
			response.uploadOffset = jsonobject.optLong("offset_e");
		}
		catch(Exception e){
			Logger.logDebug(GlobalConfig.appName, "Protocol_Sync::Unpack failed:" + e.toString());
			return null;
		}
		
		return response;
	}
}
