package com.nortenix.globalData;

import java.io.File;

/**
 * TransferInfo - 文件传输信息实体
 * 
 * 包含文件名称、路径、大小等属性。
 */
public class TransferInfo {
	/** 文件名称 */
	public String name = null;
	
	/** 文件标题 */
	public String title = null;
	
	/** 文件别名 */
	public String alias = null;
	
	/** 修改时间 */
	public long modified = 0;
	
	/** 文件路径 */
	public String path = null;
	
	/** 是否已完成 */
	public boolean isDone = false;
	
	/** 重试次数 */
	public int retries = 0;
	
	/** 文件大小 */
	public long size = 0;
	
	/** 位置 */
	public int position = 0;
	
	/** 关联组件 */
	public GlobalConfig.ComponentType component = GlobalConfig.ComponentType.NONE;
	
	/** 关联事件 */
	public GlobalConfig.EventType event = GlobalConfig.EventType.UNKNOWN;
	
	/**
	 * 构造函数
	 * @param componentType - 组件类型
	 * @param eventType - 事件类型
	 */
	public TransferInfo(GlobalConfig.ComponentType componentType, GlobalConfig.EventType eventType) {
		// Only component and event are set here. The file fields are filled later through setFile
		// and setAlias.
		component = componentType;
		event = eventType;
	}
	
	/**
	 * 设置文件信息
	 * @param fileName - 文件名
	 * @param filePath - 文件路径
	 */
	public void setFile(String fileName, String filePath) {
		name = fileName;
		path = filePath;
		// new File(null) throws NullPointerException, so filePath must not be null.
		File file = new File(filePath);
		if (file.exists()) {
			// This value is in milliseconds, as returned by File.lastModified(). A missing file
			// leaves modified at its previous value.
			modified = file.lastModified();
		}
	}
	
	/**
	 * 设置文件别名
	 * @param fileAlias - 文件别名
	 */
	public void setAlias(String fileAlias) {
		alias = fileAlias;
	}
}
