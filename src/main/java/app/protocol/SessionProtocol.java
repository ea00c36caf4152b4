/*
 * Encodes and decodes session requests as JSON. buildSessionJson and parseSession use the same key
 * set for a full GroupEntry. buildSessionReply, buildSessionCreate, buildFileListRequest and
 * buildSessionContentRequest each write a fixed method code and a subset of fields.
 * parseSessionContentReply reads the reply to a content request and fills either a file list or a
 * single file, according to its type. Each method catches any exception and returns null.
 */
package app.protocol;

import com.nortenix.globalData.FileEntry;
import com.nortenix.globalData.GlobalConfig;
import com.nortenix.globalData.Logger;
import com.nortenix.globalData.SessionContentReply;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SessionProtocol {

	public static String buildSessionJson(GroupEntry request) {
		JSONObject json = new JSONObject();
		
		try{
			json.put("method", request.level);
			json.put("bits", request.order);
			json.put("mask", request.flags);
			
			json.put("xid", request.guid);
			json.put("creator", request.limit);
			json.put("a1", request.quota);
			json.put("a2", request.maxMembers);
			
			json.put("btime", request.weight);
			json.put("title", request.title);
			json.put("dept", request.department);
			json.put("staff", request.staff);
			json.put("allow", request.allowList);
			json.put("disallow", request.disallowList);
			json.put("timeout", request.updateTime);
			json.put("status", request.status);
		}
		catch(Exception e){
			Logger.logDebug(GlobalConfig.appName, "Protocol_Session::Pack failed:" + e.toString());

			return null;
		}

		return json.toString();
	}
	
	public static String buildSessionReply(GroupEntry request) {
		JSONObject json = new JSONObject();
		
		try{
			// Always writes method 0 with only xid and status, unlike buildSessionJson, which
			// takes method from request.level.
			json.put("method", 0);
			
			json.put("xid", request.guid);
			json.put("status", request.status);
		}
		catch(Exception e){
			Logger.logDebug(GlobalConfig.appName, "Protocol_Msg::PkgMsg failed:" + e.toString());
			return null;
		}
		
		return json.toString();
	}

	public static GroupEntry parseSession(String requestdata) {
		GroupEntry query = new GroupEntry();
		
		try{
			JSONObject json = new JSONObject(requestdata);
			
			// ret is read here but never written by buildSessionJson. It and the other opt keys
			// default to 0 or "", so xid is the only key whose absence gives null.
			query.kind = json.optInt("ret");
			query.level = json.optInt("method");
			query.order = json.optInt("bits");
			query.flags = json.optInt("mask");
			query.guid = json.getString("xid");
			query.limit = json.optInt("creator");
			query.quota = json.optInt("a1");
			query.maxMembers = json.optInt("a2");
			
			query.weight = json.optInt("btime");
			query.title = json.optString("title");
			query.department = json.optString("dept");
			query.staff = json.optString("staff");
			query.allowList = json.optString("allow");
			query.disallowList = json.optString("disallow");
			query.updateTime = json.optInt("timeout");
			query.status = json.optInt("status"); 
		}
		catch(Exception e){
			Logger.logDebug(GlobalConfig.appName, "Protocol_Session::Unpack failed:" + e.toString());
			return null;
		}

		// getString already fails on an absent xid, so this check adds rejection of an empty xid.
		if(query.guid == null || query.guid.length() <= 0)
			return null;
		
		return query;
	}
	
	public static SessionContentReply parseSessionContentReply(String jsonRecvData) {
		SessionContentReply response = new SessionContentReply();
		
		try{
			JSONObject json = new JSONObject(jsonRecvData);

			// reqcode, method, type and xid are required. Type 2 reads a files array, type 1 reads
			// one file from the top-level object, and any other type leaves both files and file
			// unset.
			response.reqCode = json.getInt("reqcode");
			response.method = json.getInt("method");
			response.type = json.getInt("type");
			response.xid = json.getString("xid");
			
			if(response.type == 2){
				response.files = new ArrayList<FileEntry>();
				// A missing files array still leaves files as an empty list, so a type 2 reply
				// always has a non-null list.
				JSONArray jsonfiles = json.optJSONArray("files");
				if(jsonfiles != null){
					for (int i = 0; i < jsonfiles.length(); i++) {
						// Each element must be a JSON object. Any other element makes the cast
						// throw, and the whole reply becomes null.
						JSONObject jsonfile = (JSONObject)jsonfiles.get(i);
						
						FileEntry file = new FileEntry();
						file.uid = jsonfile.optLong("uid");
						file.name= jsonfile.optString("name");
						file.size = jsonfile.optLong("size");
						file.modified= jsonfile.optLong("modified");

						response.files.add(file);
					}
				}
			}
			else if(response.type == 1){
				response.file = new FileEntry();
				response.file.uid = json.optLong("uid");
				response.file.name= json.optString("name");
				response.file.size = json.optLong("size");
				response.file.modified= json.optLong("modified");
			}
		}
		catch(Exception e){
			Logger.logDebug(GlobalConfig.appName, "Protocol_SessionContent::SessionContentReply failed:" + e.toString());
			return null;
		}
		
		return response;
	}
	
    /**
     * creator comes from the uid argument, not from request.limit; method is fixed at 1.
     */
    public static String buildSessionCreate(GroupEntry request, long uid) {
		JSONObject json = new JSONObject();
		
		try{
			json.put("method", 1);
			json.put("creator", uid);
			
			json.put("xid", request.guid);
			
			json.put("title", request.title);
			json.put("dept", request.department);
			json.put("staff", request.staff);
			json.put("allow", request.allowList);
			json.put("disallow", request.disallowList);
			json.put("status", request.status);
		}
		catch(Exception e){
			Logger.logDebug(GlobalConfig.appName, "Protocol_Msg::PkgMsg failed:" + e.toString());

			return null;
		}

		return json.toString();
	}

	/**
     * {"method" : 0,
     * "type" : 1,
     * "xid" : "foo",
     * "name" : "/abc/def"}
     */
	public static String buildFileListRequest(String session, String path) {
		JSONObject json = new JSONObject();
		
		try{
			// Method 0 with type 1 asks for a single path. buildSessionContentRequest uses method
			// 5 with type 2. parseSessionContentReply fills file for type 1 and files for type 2.
			json.put("method", 0);
			json.put("type", 1);
			
			json.put("xid", session);
			json.put("name", path);
		}
		catch(Exception e){
			Logger.logDebug(GlobalConfig.appName, "Protocol_Session::SessionContent_FileList failed:" + e.toString());

			return null;
		}

		return json.toString();
	}

	public static String buildSessionContentRequest(String session) {
		JSONObject json = new JSONObject();
		
		try{
			json.put("method", 5);
			json.put("type", 2);
			
			json.put("xid", session);
		}
		catch(Exception e){
			Logger.logDebug(GlobalConfig.appName, "Protocol_Session::SessionContent_FileList failed:" + e.toString());

			return null;
		}

		return json.toString();
	}
}
