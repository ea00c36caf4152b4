/*
 * Holds one transfer's index, byte total, attempt count, local path, file name, remote URL and
 * finished flag, with no behavior.
 */
package app.data;

public class TransferState2 {
    public int index = 0;
    public long totalBytes = 0;
    public int attempts = 0;
    public String localPath = null;
    public String fileName = null;
    public String remoteUrl = null;
    public boolean finished = false;

}
