/*
 * Extends RecordBase with kind 13 and adds a detail text, a timestamp and flags.
 */
package app.data;

public class NotifyItem extends RecordBase {
    public String detail = null;
    public long timestamp = 0;
    public int flags = 0;
    public NotifyItem() {
        this.kind = 13;
    }
}
