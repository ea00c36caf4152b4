/*
 * A titled item with counts, times, a span, position, length, author, source and style values on
 * top of Toggle; bit 0 of flags marks visibility.
 */
package app.data;

public class Snapshot extends Toggle {
    public short kind;
    public String title;
    public int count;
    public long createdAt;
    public long updatedAt;
    public long start;
    public long end;
    public long position;
    public long length;
    public String author;
    public String source;
    public int fontSize;
    public int opacity;
    public int flags;
    {
        kind = 0;
        title = null;
        count = 0;
        createdAt = 0;
        updatedAt = 0;
        start = 0;
        end = 0;
        position = 0;
        length = 0;
        author = null;
        source = null;
    }
    /**
     * title is shared by reference, while author and source are duplicated; a null author or
     * source in orig leaves this object's value unchanged.
     */
    public void copyFrom(Snapshot orig) {
        offValue = orig.offValue;
        onValue = orig.onValue;
        kind = orig.kind;
        title = orig.title;
        count = orig.count;
        createdAt = orig.createdAt;
        updatedAt = orig.updatedAt;
        start = orig.start;
        end = orig.end;
        position = orig.position;
        length = orig.length;
        if(orig.author != null) author = new String(orig.author);
        if(orig.source != null) source = new String(orig.source);
        fontSize = orig.fontSize;
        opacity = orig.opacity;
        flags = orig.flags;
    }
    public boolean isVisible() {
        return (flags & 0x1) != 0;
    }
    public void loadFrom(StyleOptions op) {
        fontSize = op.fontSize;
        opacity = op.opacity;
        // align goes into flags, so an align with bit 0 set, e.g. 3, makes isVisible true.
        flags = op.align;
    }
    public void setVisible(boolean v) {
        if(v) {
            flags |= 0x1;
        } else {
            // Only bit 0 is cleared, e.g. flags 5 becomes 4.
            flags &= (~0x1);
        }
    }
}
