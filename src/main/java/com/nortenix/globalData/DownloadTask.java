package com.nortenix.globalData;

import app.protocol.Message2;

import java.io.File;

/**
 * DownloadTask - 下载任务实体
 * 
 * 继承自 BaseTask，包含下载URL、优先级、重试状态、传输进度等属性。
 */
public class DownloadTask extends BaseTask {
	/** 下载URL */
	public String url = null;
	
	/** 优先级（默认 255） */
	public int priority = 255;
	
	/** 起始字节 */
	public long startByte = 0;
	
	/** 结束字节 */
	public long endByte = 0;
	
	/** 远程文件名 */
	public String remoteName = null;
	
	/** 显示名称 */
	public String displayName = null;
	
	/** 预期文件大小 */
	public long expectedSize = 0;
	
	/** 下载阶段 */
	public int stage = 0;
	
	/** 重试次数 */
	public int retryCount2 = 0;
	
	/** URL键 */
	public String urlKey = null;
	
	/** 失败次数 */
	public int failCount = 0;
	
	/** 最后修改时间（秒） */
	public long lastModified = 0;
	
	/** 文件大小 */
	public long fileSize = 0;
	
	/** 已下载字节数 */
	public long downloadedBytes = 0;
	
	/** 耗时 */
	public long elapsedMs = 0;
	
	/** 是否为新建任务 */
	public boolean isNew = true;
	
	/** 静默下载 */
	public boolean silent = false;
	
	/** 后台下载 */
	public boolean background = false;
	
	/** 错误码 */
	public int errorCode = 0;
	
	/** 本地文件路径 */
	public String localPath = null;
	
	/** 本地文件key */
	public String localKey = null;
	
	/** 临时文件路径 */
	public String tempPath = null;
	
	/** 已接收字节数 */
	public long bytesReceived = 0;
	
	/** 文件总大小 */
	public long totalBytes = 0;
	
	/** 回调消息对象 */
	public Message2 callback = null;
	
	/** 是否已取消 */
	public boolean cancelled = false;
	
	/**
	 * 构造函数
	 */
	public DownloadTask() {
		// Same flags value 10 as the four-argument constructor. priority keeps its default 255.
		flags = 10;
	}
	
	/**
	 * 设置状态和标志
	 * @param componentType - 组件类型
	 * @param eventType - 事件类型
	 * @param silentMode - 静默模式
	 * @param backgroundMode - 后台模式
	 */
	public void setStateAndFlags(GlobalConfig.ComponentType componentType, GlobalConfig.EventType eventType, boolean silentMode, boolean backgroundMode) {
		silent = silentMode;
		background = backgroundMode;
		setState(componentType, eventType);
	}
	
	/**
	 * 设置回调消息
	 * @param msg - 回调消息对象
	 */
	public void setCallback(Message2 msg) {
		callback = msg;
	}
	
	/**
	 * 设置错误信息
	 * @param taskUrl - 任务URL
	 * @param errCode - 错误码
	 * @param path - 本地路径
	 */
	public void setErrorInfo(String taskUrl, int errCode, String path) {
		url = Fun.copyString(taskUrl);
		errorCode = errCode;
		// new String(path) gives this task its own String instance. A null path stays null.
		localPath = path == null ? null : new String(path);
	}
	
	/**
	 * 从本地文件初始化
	 * @param urlKeyStr - URL键
	 * @param path - 本地文件路径
	 */
	public void initFromFile(String urlKeyStr, String path) {
		// Marks the task as new. initWithExpectedSize sets isNew to false instead.
		isNew = true;
		localKey = Fun.copyString(path);
		// The temp name comes from the sanitized path, so localKey "a/b.jpg" gives tempPath
		// "a/b.jpg.tmp".
		tempPath = localKey + ".tmp";
		// The existence check uses the raw path, not localKey. A missing file resets size and time
		// to 0 and does not fail.
		File file = new File(path);
		if (file.exists()) {
			fileSize = file.length();
			// File.lastModified() is in milliseconds. Dividing by 1000 stores seconds, so 5123
			// becomes 5.
			lastModified = file.lastModified() / 1000;
		} else {
			fileSize = 0;
			lastModified = 0;
		}
		retryCount2 = 0;
		urlKey = Fun.copyString(urlKeyStr);
		failCount = 0;
		downloadedBytes = 0;
		elapsedMs = 0;
		displayName = urlKey;
		expectedSize = fileSize;
		stage = 1;
	}
	
	/**
	 * 使用预期大小初始化，预期大小为 0 时从本地文件读取
	 * @param urlKeyStr - URL键
	 * @param path - 本地文件路径
	 * @param expectedSz - 预期文件大小
	 * @return 是否成功
	 */
	public boolean initWithExpectedSize(String urlKeyStr, String path, long expectedSz) {
		isNew = false;
		// done is set to true before any check, so it stays true even when this method returns
		// false.
		done = true;
		localKey = Fun.copyString(path);
		retryCount2 = 0;
		urlKey = Fun.copyString(urlKeyStr);
		failCount = 0;
		downloadedBytes = 0;
		elapsedMs = 0;
		fileSize = expectedSz;
		// Only an expectedSz of 0 reads the file. Any other value is used as the size as given,
		// and lastModified is left unchanged.
		if (fileSize == 0) {
			File file = new File(localKey);
			if (!file.exists()) {
				fileSize = 0;
				lastModified = 0;
				// When the file is missing and no size was given, the method fails with size and
				// time at 0. displayName and stage are left unchanged.
				return false;
			}
			fileSize = file.length();
			lastModified = file.lastModified() / 1000;
		}
		displayName = urlKey;
		expectedSize = fileSize;
		stage = 1;
		return true;
	}
	
	/**
	 * 构造函数
	 * @param pri - 优先级
	 * @param start - 起始字节
	 * @param end - 结束字节
	 * @param name - 文件名，为 null 时生成新的标识
	 */
	public DownloadTask(int pri, long start, long end, String name) {
		flags = 10;
		priority = pri;
		startByte = start;
		endByte = end;
		// A null name gets a fresh guid, so remoteName is assigned in both branches.
		if (name != null) {
			remoteName = Fun.copyString(name);
		} else {
			remoteName = Fun.randomUuid();
		}
	}
}
