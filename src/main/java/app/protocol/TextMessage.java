/*
 * Plain data holder for a text message on top of MessageBase: content with font, style and charset
 * settings, a version starting at 1, timing values, sender details, an attachments array, read
 * state and summary fields. Its strings start as empty strings, errorText starts as "pwderr", and
 * the attachments array starts null.
 */
package app.protocol;

public class TextMessage extends MessageBase
{
	public String             errorText = "pwderr";
	
	public String             content = "";
	public int                fontSize = 0;
	public int                fontColor = 0;
	public int                style = 0;
	public byte               charset = 0;	
	
	public int                version = 1;
	
	public long               sendTime = 0;
	public long               recvTime = 0;
	public long               expireTime = 0;
	public long               readTime = 0;
	
	public String             senderName = "";
	public String             senderNick = "";
	public String             senderAvatar = ""; 
	public String[]           attachments = null;
	
	public boolean            isRead = false;
	public String             tag = "";
	public long               startTime = 0;
	public long               endTime = 0;
	public long               duration = 0;
	public long               extra = 0;
	public String             summary = "";
	public int                kind = 0;
}
