/*
 * Holds a single global version number, starting at 1, readable and assignable anywhere.
 */
package com.nortenix.globalData;

/*
 * 全局版本号。
 */
public class Version {
	public static int version = 1;			// 版本号
}
