/*
 * A RecordBase whose kind is 4 when isExtended and 2 otherwise. content is stored as title, while
 * subtitle and payload stay null.
 */
package app.data;

public class TypedRecord extends RecordBase {

    public String title = null;
    public String subtitle = null;
    public Object payload = null;


    public TypedRecord(boolean isExtended, String label, String content, AppConfig.EventType eventType, AppConfig.PageType pageType) {
        kind = isExtended ? 4 : 2;
        this.label = label;
        this.title = content;
        this.event = eventType;
        this.page = pageType;
    }
}
