/*
 * Three raw lists for queued, running and finished items, plus a concurrency limit that defaults
 * to 4.
 */
package app.data;

import java.util.ArrayList;

public class PendingLists {
    public int maxConcurrent;
    public ArrayList queued;
    public ArrayList running;
    public ArrayList finished;
    {
        maxConcurrent = 4;
        queued = new ArrayList();
        running = new ArrayList();
        finished = new ArrayList();
    }
}
