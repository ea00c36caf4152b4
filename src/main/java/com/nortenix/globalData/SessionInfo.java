/*
 * Holds one session's fields, filled from a ConfigData by copyFrom and reset by clear. Both write
 * the same public fields in place, so a reused instance keeps no earlier values apart from
 * lastSyncTime.
 */
package com.nortenix.globalData;

import app.protocol.ConfigData;

/**
 * SessionInfo - 会话信息实体
 * 
 * 包含会话ID、标题、成员列表等属性。
 */
public class SessionInfo {
	/** 会话ID */
	public String sessionId = null;
	
	/** 会话标题 */
	public String title = null;
	
	/** 成员列表 */
	public String[] members = null;
	
	/** 是否静音 */
	public boolean muted = false;
	
	/** 会话类型 */
	public String sessionType = null;
	
	/** 最后一条消息 */
	public String lastMessage = null;
	
	/** 开始时间 */
	public long startTime = 0;
	
	/** 结束时间 */
	public long endTime = 0;
	
	/** 最后读取时间 */
	public long lastReadTime = 0;
	
	/** 最后同步时间 */
	public long lastSyncTime = 0;
	
	/** 扩展数据 */
	public String extra = null;
	
	/** 标志位 */
	public int flags = 0;
	
	/** 状态 */
	public int state = 0;
	
	/** 计数 */
	public int count = 0;
	
	/** 索引 */
	public int index = 0;
	
	/**
	 * 从 ConfigData 复制数据
	 * @param configData - 配置数据
	 */
	public void copyFrom(ConfigData configData) {
		// Fields map across differing names: createTime goes to endTime, endTime to lastReadTime,
		// sortOrder to state, state to count and version to index. flags is always reset to 0.
		sessionId = configData.account;
		title = configData.token;
		members = configData.tags;
		muted = configData.enabled;
		sessionType = configData.label;
		lastMessage = configData.password;
		endTime = configData.createTime;
		startTime = configData.startTime;
		lastReadTime = configData.endTime;
		lastSyncTime = configData.lastUpdate;
		extra = configData.host;
		flags = 0;
		state = configData.sortOrder;
		count = configData.state;
		index = configData.version;
	}
	
	/**
	 * 清空数据（最后同步时间保留）
	 */
	public void clear() {
		// Returns each other field to the same default its initializer gives.
		sessionId = null;
		title = null;
		members = null;
		muted = false;
		sessionType = null;
		lastMessage = null;
		endTime = 0;
		startTime = 0;
		lastReadTime = 0;
		extra = null;
		flags = 0;
		state = 0;
		count = 0;
		index = 0;
	}
}
