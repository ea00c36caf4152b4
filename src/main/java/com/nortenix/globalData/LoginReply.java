package com.nortenix.globalData;

/**
 * One packet as TcpPacketParser reads it from the server: the 14-byte header, the command text
 * and the body. body holds the UTF-8 text of types 2 to 5, data the raw bytes of the other
 * types. consumed is the number of buffer bytes the packet took.
 */
public class LoginReply {
	public int length = 0;
	public byte version = 0;
	public byte type = 0;
	public int param = 0;
	public int sessionId = 0;
	public int cmdLength = 0;
	public String command = null;
	public String body = null;
	public byte[] data = null;
	public int consumed = 0;
}
