package com.nortenix.globalData;

/**
 * SendMessageTask - 发送消息任务实体
 * 
 * 继承自 BaseTask，包含消息内容等属性。
 */
public class SendMessageTask extends BaseTask {
	/** 消息内容 */
	public String content = null;
	
	/** 备注信息 */
	public String remark = null;
	
	/** 载荷数据 */
	public Object payload = null;
	
	/**
	 * 构造函数
	 * @param sendFlag - true 时标志为 4，否则为 2
	 * @param tag - 任务标签
	 * @param message - 消息内容
	 * @param eventType - 事件类型
	 * @param componentType - 组件类型
	 */
	public SendMessageTask(boolean sendFlag, String tag, String message, GlobalConfig.EventType eventType, GlobalConfig.ComponentType componentType) {
		// Overwrites the BaseTask default flags of 1: 4 when sendFlag is true, else 2. payload and
		// remark stay null.
		flags = sendFlag ? 4 : 2;
		this.tag = tag;
		content = message;
		event = eventType;
		component = componentType;
	}
}
