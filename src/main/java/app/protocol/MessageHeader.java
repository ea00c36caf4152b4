/*
 * Abstract base for message headers; its strings start empty (version "0") and its numbers start
 * at zero.
 */
package app.protocol;

public abstract class MessageHeader
{
	public String            headerVersion = "0";
	public String            headerFrom = "";
	public String            headerTo = "";
	public long              headerTime = 0;
	public String            headerSubject = "";
	public long              headerSeq = 0;
	public long              headerFlags = 0;
}
