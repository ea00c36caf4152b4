/*
 * Converts login data to and from JSON. buildLoginRequest combines the AppSettings credentials
 * with the global platform, version and debug settings. parseLoginReply copies the LoginReply
 * header into ConfigData and fills the rest from the JSON body. parseLoginAddress reads a server
 * address from JSON. Each method catches any exception, logs it and returns null, so callers must
 * treat null as failure.
 */
package app.protocol;

import com.nortenix.globalData.AppSettings;
import com.nortenix.globalData.GlobalConfig;
import com.nortenix.globalData.LoginReply;
import com.nortenix.globalData.Logger;

import org.json.JSONObject;

public class LoginProtocol {
	public static String buildLoginRequest(AppSettings request) {
		// An absent or empty user name gives null before any JSON is built, so no request string
		// is produced without a user.
		if(request.user == null || request.user.length() <= 0){
			return null;
		}
		
		JSONObject json = new JSONObject();
		try{
			json.put("user", request.user);
			json.put("pwd", request.password);
			json.put("us", request.userType);
			json.put("os", GlobalConfig.platformName);
			json.put("ver", GlobalConfig.appVersion);
			
			// The debug key is added only when GlobalConfig.enabled is set; otherwise the key is
			// absent, not 0.
			if(GlobalConfig.enabled)
				json.put("debug", 1);
		}
		catch(Exception e){
			Logger.logDebug(GlobalConfig.appName, "LoginActivity::_BuildLoginReq failed:" + e.toString());
			return null;
		}
		
		return json.toString();
	}
	
	/**
	 * Keys read with getString or getLong are required: one missing key makes the whole reply
	 * null. Keys read with optInt or optLong default to 0. The packet type, param and session id
	 * come from the reply's header, not from the JSON.
	 */
	public static ConfigData parseLoginReply(LoginReply reply){
		ConfigData config = new ConfigData();
		
		try{
			// A body that is not a JSON object throws here, and the method returns null.
			JSONObject json = new JSONObject(reply.body);
			
			config.type = reply.type;
			config.msgId = reply.param;
			config.chkId = reply.sessionId;

			config.errorPassword = json.getString("code");
			
			config.loginType = json.optInt("server_ver");

			config.password = json.getString("email");
			config.sortOrder = json.optInt("us");
			config.createTime = json.optLong("cid");
			config.startTime = json.getLong("uid");
			config.endTime = json.optLong("oaid");
			config.lastUpdate = json.optLong("oakey");
			
			config.state = json.optInt("user_type");
			config.version = json.optInt("working_type");
			config.host = json.getString("dbhash");
			config.account = json.getString("com_name");
			config.token = json.getString("site_url");
			// Splits on ";" to give one tag per segment: "a;b" gives two tags, and an empty
			// com_url gives one empty tag.
			config.tags = json.getString("com_url").split(";");
			config.enabled = json.optInt("com_url_pwd") == 1;
			// The cast to byte keeps only the low 8 bits, so a com_status of 300 becomes 44.
			config.level = (byte)json.optInt("com_status");
			config.label = json.getString("admin");
			
			config.sendTime = json.getLong("tuser");
			config.recvTime = json.getLong("tdetail");
			config.readTime = json.getLong("tdept");
			config.expireTime = json.getLong("tstaff");
		}
		catch(Exception e){
			Logger.logDebug(GlobalConfig.appName, "Protocol_Login::LoginRetParse failed:" + e.toString());
			return null;
		}

		// Values outside 1 to 5 are reset to 1, including the 0 that optInt gives for a missing us
		// key.
		if(config.sortOrder > 5 || config.sortOrder < 1)
			config.sortOrder = 1;
		
		return config;
	}
	
	public static LoginAddress parseLoginAddress(String json){
		LoginAddress address = new LoginAddress();
		
		try{			
			JSONObject jsonobject = new JSONObject(json);
			
			// optString and optInt do not throw on absent keys, so a missing login_ip gives "" and
			// a missing port gives 0. Only text that is not a JSON object returns null.
			address.ip = jsonobject.optString("login_ip");
			address.port = jsonobject.optInt("login_port_mobile");
		}
		catch(Exception e){
			Logger.logDebug(GlobalConfig.appName, "Protocol_Login::LoginRetParse failed:" + e.toString());

			return null;
		}
		
		return address;
	}
}
