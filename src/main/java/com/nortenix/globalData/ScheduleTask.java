package com.nortenix.globalData;

/**
 * ScheduleTask - 定时任务实体
 * 
 * 继承自 BaseTask，包含会话key、延迟时间、重复次数等属性。
 */
public class ScheduleTask extends BaseTask {
	/** 会话key */
	public String sessionKey = null;
	
	/** 延迟时间 */
	public long delay = 0;
	
	/** 重复次数 */
	public int repeat = 0;
	
	/**
	 * 构造函数
	 */
	public ScheduleTask() {
		// Only flags is set. sessionKey stays null, and delay and repeat stay 0.
		flags = 13;
	}
}
