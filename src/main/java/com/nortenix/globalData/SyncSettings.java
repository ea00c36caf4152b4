package com.nortenix.globalData;

import java.io.File;

import org.json.JSONObject;

/*
 * 同步设置：保存基础数据哈希与心情数据的更新时间。
 */
public class SyncSettings {
	/** 配置文件不存在时置为 true */
	public boolean dirty = false;
	
	/** true keeps user-content arrivals silent (UserContentManager.onItemAdded); nothing sets it yet */
	public boolean enabled = false;
	
	/** 用户基础数据的哈希 */
	public String dbHash = "";
	
	/** 用户心情数据的更新时间 */
	public String userMoodUpdate = "";
	
	/**
	 * 哈希是否不一致
	 * @param newHash 服务器哈希
	 * @return true不一致，false一致
	 */
	public boolean isHashChanged(String newHash) {
		// An empty stored hash never counts as changed. A non-empty one compared with a null
		// newHash throws NullPointerException.
		if (dbHash.length() > 0) {
			if(newHash.compareTo(dbHash) != 0) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 将更新时间设为当前时间
	 */
	public void touch() {
		userMoodUpdate = Fun.formatTime(System.currentTimeMillis());
		return;
	}
	
	/**
	 * 将本地设置写入文件
	 * @param dbhash 文件路径
	 * @return true 已写入，false失败
	 */
	public boolean matchesRemote(String dbhash) {
		String localJson = toJson();
		// toJson returns null when building fails. A null or empty result is not written.
		if (localJson != null && localJson.length() > 0) {
			return Fun.saveFile(dbhash, localJson);
		}
		return false;
	}
	
	protected boolean parseSettings(String body) {
		if (body == null || body.length() < 1) {
			return false;
		}
		
		try {
			JSONObject json = new JSONObject(body);
			// getString throws if a key is missing or null. If only user_mood_update is absent,
			// dbHash has already been replaced when false is returned.
			dbHash = json.getString("dbhash");
			userMoodUpdate = json.getString("user_mood_update");
		} catch (Exception e) {
			Logger.logDebug(GlobalConfig.appName, "SettingApp::_Parse failed:" + e.toString());
			return false;
		}
		return true;
	}
	
	/**
	 * 设置是否过期
	 * userMoodUpdate == null 或者 长度<=0 为true;
	 * 否则等于当前时间则为false;
	 * 不相等为true
	 * @return 是否过期
	 */
	public boolean isOutdated() {
		if (userMoodUpdate == null || userMoodUpdate.length() <= 0) {
			return true;
		}
		
		String timestamp = Fun.formatTime(System.currentTimeMillis());
		// Outdated whenever the stored text differs from the current time, formatted by the same
		// Fun.formatTime call that touch uses.
		if (timestamp.compareTo(userMoodUpdate) != 0) {
			return true;
		}
		
		return false;
	}
	
	public boolean loadFromFile(String filePath) {
		File file = new File(filePath);
		if (!file.exists()) {
			// dirty is set only here and is never cleared in this class.
			dirty = true;
			return false;
		}
		String body = Fun.readFile(file);
		return parseSettings(body);
	}
	
	protected String toJson() {
		JSONObject json = new JSONObject();
		
		try {
			json.put("dbhash", dbHash);
			json.put("user_mood_update", userMoodUpdate);
		} catch (Exception e) {
			Logger.logDebug(GlobalConfig.appName, "LoginActivity::_BuildLoginReq failed:" + e.toString());
			return null;
		}
		
		return json.toString();
	}
}
