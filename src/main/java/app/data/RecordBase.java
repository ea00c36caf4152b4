/*
 * A base record that carries a kind code, a target page and event, a label, a count and a position
 * range; each subclass shown overwrites kind in its constructor.
 */
package app.data;

public class RecordBase {

    public int kind = 1;
    public boolean enabled = false;
    public int startPos = 0;
    public int endPos = 0;
    public String label = null;
    public AppConfig.PageType page = AppConfig.PageType.NONE;
    public AppConfig.EventType event = AppConfig.EventType.UNKNOWN;
    public int count = 0;

    public void setState(AppConfig.PageType page, AppConfig.EventType event) {
        this.page = page;
        this.event = event;
    }

    /**
     * Narrows both longs to int, so values beyond the int range wrap; for example, 2^32 + 5
     * becomes 5.
     */
    public void setRange(long start, long end) {
        this.startPos = (int) start;
        this.endPos = (int) end;

    }
}
