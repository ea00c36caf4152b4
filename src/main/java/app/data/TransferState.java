/*
 * Mutable transfer record; volume starts at 0xFF (255), and chunks is an untyped list, null until
 * assigned.
 */
package app.data;

import java.util.ArrayList;

public class TransferState {
    public long startTime = 0;
    public int state = 0;
    public int volume = 0xFF;
    public int mode = 0;
    public String path = null;
    public long offset = 0;
    public long length = 0;
    public ArrayList chunks = null;
}
