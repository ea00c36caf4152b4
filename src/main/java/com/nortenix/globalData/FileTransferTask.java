package com.nortenix.globalData;

/**
 * FileTransferTask - 文件传输任务实体
 * 
 * 继承自 BaseTask，包含文件路径、大小、传输状态等属性。
 */
public class FileTransferTask extends BaseTask {
	/** 传输状态 */
	public int status = 0;
	
	/** 任务类型：由构造函数设为 1 或 2 */
	public int kind = 0;
	
	/** 文件唯一标识 */
	public String guid = null;
	
	/** 文件路径 */
	public String filePath = null;
	
	/** 文件总大小 */
	public long fileSize = 0;
	
	/** 文件URL */
	public String fileUrl = null;
	
	/** 文件修改时间 */
	public long modifiedTime = 0;
	
	/** 上传偏移量 */
	public long uploadOffset = 0;
	
	/** 文件名称 */
	public String fileName = null;
	
	/** 已传输字节数 */
	public long bytesDone = 0;
	
	/** 文件总字节数 */
	public long bytesTotal = 0;
	
	/**
	 * 构造函数
	 */
	public FileTransferTask() {
		// This constructor sets only flags. kind stays 0 and guid stays null, unlike the two
		// constructors below.
		flags = 12;
	}
	
	/**
	 * 按文件大小构造
	 * @param name - 文件名称
	 * @param path - 文件路径
	 * @param size - 文件大小
	 * @param modified - 修改时间
	 */
	public FileTransferTask(String name, String path, long size, long modified) {
		flags = 12;
		// kind 1 marks a task built from a size. fileUrl stays null.
		kind = 1;
		guid = Fun.randomUuid();
		this.fileName = name;
		this.filePath = path;
		this.fileSize = size;
		modifiedTime = modified;
	}
	
	/**
	 * 按文件URL构造
	 * @param name - 文件名称
	 * @param path - 文件路径
	 * @param url - 文件URL
	 * @param modified - 修改时间
	 */
	public FileTransferTask(String name, String path, String url, long modified) {
		flags = 12;
		// kind 2 marks a task built from a URL. fileSize stays 0.
		kind = 2;
		guid = Fun.randomUuid();
		this.fileName = name;
		this.filePath = path;
		this.fileUrl = url;
		modifiedTime = modified;
	}
}
