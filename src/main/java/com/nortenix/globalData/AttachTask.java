package com.nortenix.globalData;

/**
 * AttachTask - 附件任务实体
 * 
 * 继承自 BaseTask，包含附件名称、类型、偏移量等属性。
 */
public class AttachTask extends BaseTask {
	/** 附件名称 */
	public String name = null;
	
	/** 附件类型 */
	public int type = 0;
	
	/** 偏移量 */
	public long offset = 0;
	
	/** 长度 */
	public long length = 0;
	
	/**
	 * 构造函数
	 */
	public AttachTask() {
		// This constructor sets only flags. name stays null, and type, offset and length stay 0.
		flags = 11;
	}
	
	/**
	 * 构造函数
	 * @param attachName - 附件名称
	 * @param attachType - 附件类型
	 * @param attachOffset - 偏移量
	 * @param attachLength - 长度
	 */
	public AttachTask(String attachName, int attachType, long attachOffset, long attachLength) {
		flags = 11;
		name = attachName;
		type = attachType;
		offset = attachOffset;
		length = attachLength;
	}
}
