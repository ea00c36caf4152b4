/*
 * Base fields shared by subclasses: a type byte and two integer ids, all zero by default.
 */
package app.protocol;

public class MessageBase
{
	public byte type = 0; // 类型
	public int	msgId = 0;
	public int chkId = 0;
}
