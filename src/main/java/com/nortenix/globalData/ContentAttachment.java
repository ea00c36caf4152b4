/*
 * Plain file entry whose toString shows the name followed by the formatted size in parentheses.
 */
package com.nortenix.globalData;

/**
 * ContentAttachment - 文件条目数据类
 */
public class ContentAttachment {
	/** 文件名 */
	public String name;
	
	/** 文件大小 */
	public long size;
	
	public String folder;
	
	public String key;
	
	@Override
	public String toString() {
		return name + " (" + Fun.formatFileSize(size) + ")";
	}
}
