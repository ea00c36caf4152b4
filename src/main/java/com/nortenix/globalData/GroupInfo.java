package com.nortenix.globalData;

import java.util.ArrayList;

/**
 * GroupInfo - 分组信息实体
 * 
 * 包含分组的基本信息以及该分组下的条目列表。
 */
public class GroupInfo {
	/** 分组序列号 */
	public long serial = 0;
	
	/** 分组类型 */
	public int kind = 0;
	
	/** 分组优先级 */
	public int level = 255;
	
	/** 分组标志 */
	public int flags = 0;
	
	/** 分组名称 */
	public String name = null;
	
	/** 分组起始时间戳 */
	public long start = 0;
	
	/** 分组结束时间戳 */
	public long end = 0;
	
	/** 该分组下的条目列表 */
	public ArrayList<ItemInfo> items = null;
}
