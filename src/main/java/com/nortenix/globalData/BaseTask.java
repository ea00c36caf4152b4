package com.nortenix.globalData;

/**
 * BaseTask - 任务实体基类
 * 
 * 提供所有任务类型的公共属性。
 */
public class BaseTask {
	/** 任务标志 */
	public int flags = 1;
	
	/** 任务完成标志 */
	public boolean done = false;
	
	/** 起始范围标记 */
	public int rangeStart = 0;
	
	/** 结束范围标记 */
	public int rangeEnd = 0;
	
	/** 任务标签 */
	public String tag = null;
	
	/** 关联组件：类型 */
	public GlobalConfig.ComponentType component = GlobalConfig.ComponentType.NONE;
	
	/** 关联组件：事件标签 */
	public GlobalConfig.EventType event = GlobalConfig.EventType.UNKNOWN;
	
	/** 重试次数 */
	public int retryCount = 0;
	
	/**
	 * 设置组件与事件标签
	 * @param componentType - 组件类型
	 * @param eventType - 事件类型
	 */
	public void setState(GlobalConfig.ComponentType componentType, GlobalConfig.EventType eventType) {
		component = componentType;
		event = eventType;
	}
	
	/**
	 * Each long is cast to int, which keeps only its low 32 bits. 4294967296L becomes 0 and
	 * 2147483648L becomes -2147483648.
	 */
	public void setRange(long start, long end) {
		rangeStart = (int) start;
		rangeEnd = (int) end;
	}
}
