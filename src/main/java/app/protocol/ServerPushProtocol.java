/*
 * Parses server push notifications from JSON text into data objects: changed and queried user
 * info, structure changes, system messages, scope changes and web messages. Each parser builds a
 * fresh object, reads required keys with getters and defaulted keys with opt methods, and returns
 * null on any exception. parseStructModify reads a common method and type pair, then a payload
 * chosen by type. parseSysMessage and parseWebMessage also derive fields after parsing.
 */
package app.protocol;

import com.nortenix.globalData.FileInfo;
import com.nortenix.globalData.Fun;
import com.nortenix.globalData.GlobalConfig;
import com.nortenix.globalData.Logger;
import com.nortenix.globalData.MessageInfo;
import com.nortenix.globalData.Progress;
import com.nortenix.globalData.Slot;
import com.nortenix.globalData.StructModify;
import com.nortenix.globalData.StructModifyDept;
import com.nortenix.globalData.StructModifyFile;

import org.json.JSONObject;

public class ServerPushProtocol {
	public static Slot parseChangedUserInfo(String requestdata){
		Slot response = new Slot();

		try{			
			JSONObject json = new JSONObject(requestdata);
			
			response.time = json.getLong("uid");
			response.height = json.optInt("time");
			response.width = json.optInt("type");
			response.url = json.getString("value");
					
		}
		catch(Exception e){
			Logger.logDebug(GlobalConfig.appName, "Protocol_ServerPush::GetChgUInfo failed:" + e.toString());

			return null;
		}
		
		return response;
	}
	
	public static MessageInfo parseUserInfo(String requestdata){
		MessageInfo response = new MessageInfo();
		
		try{						
			JSONObject json = new JSONObject(requestdata);
			
			response.sendTime = json.getLong("uid");
			response.receiveTime = json.getLong("oaid");
			response.channel = json.optInt("sex");
			response.sender = json.getString("email");
			response.nickname = json.getString("name");
			response.department = json.getString("pinyin");
			response.remark = json.getString("nick");
			response.type = json.optInt("type");
		}
		catch(Exception e){
			Logger.logDebug(GlobalConfig.appName, "Protocol_ServerPush::GetQueryUInfo failed:" + e.toString());

			return null;
		}
		
		return response;
	}
	
	public static StructModify parseStructModify(String requestdata){
		StructModify result = new StructModify();
		result.target = 255;
		JSONObject json;
		
		try{						
			json = new JSONObject(requestdata);

			result.action = json.optInt("method");
			// This overwrites the 255 set above. optInt gives 0 when type is absent, so a missing
			// type selects the case 0 payload.
			result.target = json.optInt("type");
		}
		catch(Exception e){
			Logger.logDebug(GlobalConfig.appName, "Protocol_ServerPush::GetStructModify failed:" + e.toString());
			return null;
		}

		StructModifyFile fileResponse = null;
		StructModifyDept deptResponse = null;
		MessageInfo response = null;
		
		// Types other than 0, 1 and 2 leave payload unset, and the result is still returned. A
		// missing required key inside a branch returns null without logging.
		switch(result.target){
		case 0:
			try{									
				response = new MessageInfo();
				result.payload = response;
				
				response.sendTime = json.getLong("uid");
				response.level = json.optInt("cid");
			}
			catch(Exception e){
				return null;
			}
			break;
		case 1:
			try{									
				fileResponse = new StructModifyFile();
				result.payload = fileResponse;
				
				fileResponse.valid = json.optInt("valid");
				fileResponse.cid = json.optInt("cid");
				fileResponse.parent= json.getString("parent");
				fileResponse.dept = json.getString("dept");
				fileResponse.name = json.getString("name");
				fileResponse.weight = json.optInt("weight");
				fileResponse.deptType = json.optInt("dept_type");
			}
			catch(Exception e){
				return null;
			}
			break;
		case 2:
			try{									
				deptResponse = new StructModifyDept();
				result.payload = deptResponse;
				
				deptResponse.valid = json.optInt("valid");
				deptResponse.cid = json.optInt("cid");
				deptResponse.uid = json.getLong("uid");
				deptResponse.dept = json.getString("dept");
				deptResponse.pos = json.getString("pos");
				deptResponse.weight = json.optInt("weight");
				deptResponse.right = json.optInt("right");
			}
			catch(Exception e){
				return null;
			}
			break;
		}
		
		return result;
	}

	public static Progress parseSysMessage(String requestdata){
		Progress response = new Progress();
		
		try{			
			JSONObject json = new JSONObject(requestdata);

			response.percent = json.optInt("type");
			response.bytes = json.getLong("sendt");
			response.path = json.getString("title");
			response.error = json.getString("content");
			response.done = (json.optInt("pwd") == 1);
		}
		catch(Exception e){
			Logger.logDebug(GlobalConfig.appName, "Protocol_ServerPush::GetSysMsg failed:" + e.toString());
			return null;
		}
		
		// The name is not read from the JSON; each parsed message gets it from Fun.randomUuid.
		response.name = Fun.randomUuid();
		// A type of 1 with pwd equal to 1 is promoted to percent 2. A type of 1 with pwd 0 stays
		// 1.
		if(response.percent == 1 && response.done)
			response.percent = 2;
		
		return response;
	}
	
	public static MessageInfo parseUserScopeChange(String requestdata){
		MessageInfo response = new MessageInfo();
		
		try{			
			JSONObject json = new JSONObject(requestdata);
			
			response.sendTime = json.getLong("uid");
			response.level = json.optInt("cid");
			response.fallbackLevel = json.optInt("mobile_us");
			response.primaryLevel = json.optInt("tcp_us");
		}
		catch(Exception e){
			Logger.logDebug(GlobalConfig.appName, "Protocol_ServerPush::GetUsChg failed:" + e.toString());

			return null;
		}
		
		return response;
	}
	
	public static FileInfo parseWebMessage(String requestdata){
		FileInfo response = new FileInfo();
		
		try{
			JSONObject json = new JSONObject(requestdata);
			
			response.localName = json.getString("wxid");
			response.modifyTime= json.getLong("sendt");
			// ip is read as a number and formatted by Fun.formatIpAddress. A missing ip makes the
			// whole message null.
			response.remoteName= Fun.formatIpAddress(json.getLong("ip"));
			response.fileSize = json.optInt("index");
			response.priority = json.optInt("type");
			// hidden is true only when sender is 0. A missing sender makes the message null rather
			// than hidden.
			response.hidden= json.getLong("sender") == 0;			
			response.mimeType = json.getString("title");
			response.extra = json.getString("content");
		}
		catch(Exception e){
			Logger.logDebug(GlobalConfig.appName, "Protocol_ServerPush::GetWebMsg failed:" + e.toString());
			return null;
		}
		
		// Sign-extends the low 32 bits: wxid "4294967297" gives 1, and "4294967295" gives -1. A
		// non-numeric wxid makes the parser return null.
		if(response.hidden)
			response.createTime = 0;
		else {
			// keep only the low 32 bits of the numeric wxid
			try{
				// Hidden messages never reach this parse, so only visible ones need a numeric
				// wxid. Long.valueOf also rejects values beyond the long range.
				response.createTime = (int) ((long)(Long.valueOf(response.localName) << 32) >> 32);
			}
			catch(NumberFormatException e){
				Logger.logDebug(GlobalConfig.appName, "Protocol_ServerPush::GetWebMsg failed:" + e.toString());
				return null;
			}
		}
		
		return response;
	}
}
