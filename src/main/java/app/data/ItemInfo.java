/*
 * Holds one item's label, four timestamps, extra text, priority and retry limit. The data is
 * filled from a ProfileConfig, copied from another ItemInfo, or reset to empty.
 */
package app.data;

public class ItemInfo {

    public String label = null;
    public long beginTime = 0;
    public long finishTime = 0;
    public long sendTime = 0;
    public long receiveTime = 0;
    public String extra = null;
    public int priority = 0;
    public int retryLimit = 0;

    /**
     * Maps each config field to one of this item's fields: version to label, updatedAt to
     * beginTime, createdAt to finishTime, startedAt to sendTime, ttl to receiveTime, level to
     * priority and count to retryLimit. A null content becomes an empty extra.
     */
    public void fillFrom(ProfileConfig config, String content) {
        if (config == null) {
            this.label = "";
        } else {
            this.label = new String(config.version);
        }
        this.beginTime = config.updatedAt;
        this.finishTime = config.createdAt;
        this.sendTime = config.startedAt;
        this.receiveTime = config.ttl;
        if (content != null) {
            this.extra = new String(content);
        } else {
            this.extra = "";
        }
        this.priority = config.level;
        this.retryLimit = config.count;
    }


    /**
     * A null label or extra in src becomes an empty string, so a copy's label is never null.
     */
    public ItemInfo(ItemInfo src) {
        if (src.label == null) {
            this.label = "";
        } else {
            this.label = new String(src.label);
        }
        this.beginTime = src.beginTime;
        this.finishTime = src.finishTime;
        this.sendTime = src.sendTime;
        this.receiveTime = src.receiveTime;
        if (src.extra != null) {
            this.extra = new String(src.extra);
        } else {
            this.extra = "";
        }
        this.priority = src.priority;
        this.retryLimit = src.retryLimit;
    }


    public ItemInfo() {

    }

    public void reset() {
        this.label = null;
        this.beginTime = 0;
        this.finishTime = 0;
        this.sendTime = 0;
        this.receiveTime = 0;
        this.extra = null;
        this.priority = 0;
        this.retryLimit = 0;
    }

    /**
     * Needs both beginTime and finishTime nonzero and a non-null label, so after reset this
     * returns false.
     */
    public boolean isValid() {
        return (this.finishTime != 0 && this.beginTime != 0 && this.label != null);
    }

}
