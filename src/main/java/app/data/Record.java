/*
 * Plain holder of a timestamp, type, length and text.
 */
package app.data;

public class Record {
    public long timestamp;
    public int type;
    public int length;
    public String text;
}
