package com.nortenix.globalData;

/*
 * 列表条目摘要数据。
 */
public class ItemInfo extends BaseRecord {
	public ItemInfo() {
		// typeCode 20 replaces the BaseRecord default of 0. subType keeps 1.
		this.typeCode = 20;
	}
	
	/** 条目标题 */
	public String title;
	
	/** 条目总数 */
	public int total = 0;
	
	/** 未读数量 */
	public int unread = 0;
	
	/** 最后更新时间 */
	public long updatedAt = 0;
	
	/** 优先级 */
	public int level = 255;
	
	/** 条目状态 */
	public int state = 0;
}
