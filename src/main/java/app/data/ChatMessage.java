/*
 * Plain data holder whose constructor sets size, kind, url and hash; timestamp, label and extra
 * keep their defaults until assigned.
 */
package app.data;

public class ChatMessage {
    public long size = 0;
    public int kind = 0;
    public String url = null;
    public String hash = null;
    public long timestamp = 0;
    public String label = null;

    public String extra = null;

    public ChatMessage(long sz, int d, String u, String h) {
        size = sz;
        kind = d;
        url = u;
        hash = h;
    }
}
