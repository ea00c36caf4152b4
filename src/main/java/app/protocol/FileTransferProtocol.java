package app.protocol;

import com.nortenix.globalData.AttachTask;
import com.nortenix.globalData.DownloadTask;
import com.nortenix.globalData.GlobalConfig;
import com.nortenix.globalData.Logger;
import com.nortenix.globalData.Notice;

import org.json.JSONObject;

/**
 * The command texts of file transfers (packet types 0x0A and 0x0B) and of the "FileDel" request,
 * all JSON like the other protocol classes:
 * <ul>
 * <li>header (0x0A, both ways): {"guid":remoteName, "type":priority (0 in a reply = refused),
 * "start":startByte, "end":endByte, "name":urlKey, "offset":downloadedBytes, "size":fileSize,
 * "time":lastModified in seconds, "upload":1 for an upload, 0 for a download}</li>
 * <li>chunk (0x0B, both ways): {"guid":remoteName, "offset":offset, "len":length}, followed by
 * the data bytes</li>
 * <li>FileDel body: {"guid", "type", "name", "start"} from the Notice's body, color, title and
 * startTime</li>
 * </ul>
 */
public class FileTransferProtocol {
	/**
	 * On success the JSON is stored in task.tag and true is returned.
	 */
	public static boolean packFileHeader(DownloadTask task) {
		JSONObject json = new JSONObject();
		
		try{
			// Each key is paired with the same field that unpackFileHeader reads it back into.
			json.put("guid", task.remoteName);
			json.put("type", task.priority);
			json.put("start", task.startByte);
			json.put("end", task.endByte);
			json.put("name", task.urlKey);
			json.put("offset", task.downloadedBytes);
			json.put("size", task.fileSize);
			json.put("time", task.lastModified);
			json.put("upload", task.isNew ? 0 : 1);
			// the group of a type 26 shared file (SessionShareActivity sets it)
			json.put("url", task.url);
		}
		catch(Exception e){
			Logger.logDebug(GlobalConfig.appName, "Protocol_Trans::PackFile failed:" + e.toString());
			return false;
		}
		
		task.tag = json.toString();
		return true;
	}
	
	/**
	 * "guid" is required; the other keys default to 0 or "". Null is returned when the text does
	 * not parse.
	 */
	public static DownloadTask unpackFileHeader(String text) {
		DownloadTask task = new DownloadTask();
		
		try{
			JSONObject json = new JSONObject(text);
			
			task.remoteName = json.getString("guid");
			task.priority = json.optInt("type");
			task.startByte = json.optLong("start");
			task.endByte = json.optLong("end");
			task.urlKey = json.optString("name");
			task.downloadedBytes = json.optLong("offset");
			task.fileSize = json.optLong("size");
			task.lastModified = json.optLong("time");
			task.isNew = json.optInt("upload") == 0;
		}
		catch(Exception e){
			Logger.logDebug(GlobalConfig.appName, "Protocol_Trans::UnpackFile failed:" + e.toString());
			return null;
		}
		
		return task;
	}
	
	public static void packFileChunk(AttachTask chunk) {
		JSONObject json = new JSONObject();
		
		try{
			json.put("guid", chunk.name);
			json.put("offset", chunk.offset);
			json.put("len", chunk.length);
		}
		catch(Exception e){
			Logger.logDebug(GlobalConfig.appName, "Protocol_Trans::PackChunk failed:" + e.toString());
		}
		
		chunk.tag = json.toString();
	}
	
	/**
	 * "guid" and "offset" are required. Null is returned when either is missing.
	 */
	public static AttachTask unpackFileChunk(String text) {
		try{
			JSONObject json = new JSONObject(text);
			
			return new AttachTask(json.getString("guid"), 0, json.getLong("offset"), json.optLong("len"));
		}
		catch(Exception e){
			Logger.logDebug(GlobalConfig.appName, "Protocol_Trans::UnpackChunk failed:" + e.toString());
			return null;
		}
	}
	
	public static String packFileDelReq(Notice notice) {
		JSONObject json = new JSONObject();
		
		try{
			json.put("guid", notice.body);
			json.put("type", notice.color);
			json.put("name", notice.title);
			json.put("start", notice.startTime);
		}
		catch(Exception e){
			Logger.logDebug(GlobalConfig.appName, "Protocol_Trans::PackFileDel failed:" + e.toString());
			return null;
		}
		
		return json.toString();
	}
}
