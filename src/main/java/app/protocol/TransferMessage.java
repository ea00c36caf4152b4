/*
 * Data holder extending MessageBase with a transfer's progress, direction, name, path, sizes and
 * error code.
 */
package app.protocol;

public class TransferMessage extends MessageBase
{
	public int    progress = 0;
	public byte   direction = 0;
	public String transferName = null;
	public String transferPath = null;
	public long   totalSize = 0;
	public long   transferredSize = 0;
	public int    errorCode = 0;
}
