package app.protocol;

import com.nortenix.globalData.FileEntry;
import com.nortenix.globalData.GlobalConfig;
import com.nortenix.globalData.Logger;
import com.nortenix.globalData.SessionContentReply;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SessionProtocol {

	/**
	 * Writes every field. buildSessionReply and buildSessionCreate each send only a subset.
	 */
	public static String buildSessionJson(Session request) {
		JSONObject json = new JSONObject();
		
		try{
			json.put("method", request.method);
			json.put("bits", request.bits);
			json.put("mask", request.mask);
			
			json.put("xid", request.xid);
			json.put("creator", request.creator);
			json.put("a1", request.attr1);
			json.put("a2", request.attr2);
			
			json.put("btime", request.beginTime);
			json.put("title", request.title);
			json.put("dept", request.dept);
			json.put("staff", request.staff);
			json.put("allow", request.allow);
			json.put("disallow", request.disallow);
			json.put("timeout", request.timeout);
			json.put("status", request.status);
		}
		catch(Exception e){
			Logger.logDebug(GlobalConfig.appName, "Protocol_Session::Pack failed:" + e.toString());

			return null;
		}

		return json.toString();
	}
	
	public static String buildSessionReply(Session request) {
		JSONObject json = new JSONObject();
		
		try{
			// A reply always carries method 0 with only xid and status.
			json.put("method", 0);
			
			json.put("xid", request.xid);
			json.put("status", request.status);
		}
		catch(Exception e){
			Logger.logDebug(GlobalConfig.appName, "Protocol_Msg::PkgMsg failed:" + e.toString());
			return null;
		}
		
		return json.toString();
	}

	/**
	 * Only "xid" is required, and an empty xid also yields null. Every other key defaults to 0 or
	 * "". "ret" is read here but never written by buildSessionJson.
	 */
	public static Session parseSession(String requestdata) {
		Session query = new Session();
		
		try{
			JSONObject json = new JSONObject(requestdata);
			
			query.ret = json.optInt("ret");
			query.method = json.optInt("method");
			query.bits = json.optInt("bits");
			query.mask = json.optInt("mask");
			query.xid = json.getString("xid");
			query.creator = json.optInt("creator");
			query.attr1 = json.optInt("a1");
			query.attr2 = json.optInt("a2");
			
			query.beginTime = json.optInt("btime");
			query.title = json.optString("title");
			query.dept = json.optString("dept");
			query.staff = json.optString("staff");
			query.allow = json.optString("allow");
			query.disallow = json.optString("disallow");
			query.timeout = json.optInt("timeout");
			query.status = json.optInt("status"); 
		}
		catch(Exception e){
			Logger.logDebug(GlobalConfig.appName, "Protocol_Session::Unpack failed:" + e.toString());
			return null;
		}

		if(query.xid == null || query.xid.length() <= 0)
			return null;
		
		return query;
	}
	
	/**
	 * reqcode, method, type and xid are required. Type 2 fills the files list, type 1 fills a
	 * single file from top-level keys, and any other type fills neither.
	 */
	public static SessionContentReply parseSessionContentReply(String jsonRecvData) {
		SessionContentReply response = new SessionContentReply();
		
		try{
			JSONObject json = new JSONObject(jsonRecvData);

			response.reqCode = json.getInt("reqcode");
			response.method = json.getInt("method");
			response.type = json.getInt("type");
			response.xid = json.getString("xid");
			
			if(response.type == 2){
				response.files = new ArrayList<FileEntry>();
				// A missing "files" array leaves an empty list, never null.
				JSONArray jsonfiles = json.optJSONArray("files");
				if(jsonfiles != null){
					for (int i = 0; i < jsonfiles.length(); i++) {
						// An array element that is not an object throws ClassCastException, and
						// the whole reply becomes null.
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
     * creator comes from the uid argument, not from request.creator; method is fixed at 1.
     */
    public static String buildSessionCreate(Session request, long uid) {
		JSONObject json = new JSONObject();
		
		try{
			json.put("method", 1);
			json.put("creator", uid);
			
			json.put("xid", request.xid);
			
			json.put("title", request.title);
			json.put("dept", request.dept);
			json.put("staff", request.staff);
			json.put("allow", request.allow);
			json.put("disallow", request.disallow);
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

	/**
	 * Sends method 5 and type 2, with xid as the only variable field.
	 */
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
