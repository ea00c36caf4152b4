/*
 * Plain holder pairing a file name, null by default, with an integer kind.
 */
package app.protocol;

public class FileInfo
{
	public String fileName = null;
	public int    kind = 0;
}
