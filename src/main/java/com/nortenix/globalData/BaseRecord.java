/*
 * Base for records that carry a type code and subtype, defaulting to 0 and 1.
 */
package com.nortenix.globalData;

/*
 * 记录基类，保存数据类型与子类型。
 */
public class BaseRecord {
	public BaseRecord() {
		typeCode = 0;
		subType = 1;
	}
	
	/** 保存数据类型 */
	public byte typeCode;
	
	/** 保存数据子类型 */
	public byte subType;
}
