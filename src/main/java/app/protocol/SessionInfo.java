/*
 * Plain session record: an id that defaults to "0", a name, the last message and its preview,
 * start and end times, and an unread count.
 */
package app.protocol;

public class SessionInfo
{
	public String sessionId = "0";
	public String name = "";
	public String lastMessage = "";
	public String lastPreview = "";
	public long   startTime;
	public long   endTime;
	public long   unread = 0;
}
