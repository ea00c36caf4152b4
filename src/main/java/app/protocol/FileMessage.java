/*
 * Plain data holder that adds file type, flags, URL, path text, size, timestamp and count to
 * MessageBase.
 */
package app.protocol;

public class FileMessage extends MessageBase
{
	public int           fileType = 0;
	public byte          fileFlags = 0;
	public String        fileUrl = null;
	public String        filePathText = null;
	public long          fileSizeBytes = 0;
	public long          fileTimeStamp = 0;
	public int           fileCount = 0;
}
