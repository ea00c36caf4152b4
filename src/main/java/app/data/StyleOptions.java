/*
 * Text display options: Toggle's offValue becomes 20, opacity 255, label stays null, and
 * everything else is 0.
 */
package app.data;

public class StyleOptions extends Toggle {
    public int fontSize;
    public String label;
    public int lineSpacing;
    public long offsetMs;
    public int opacity;
    public int align;
    {
        this.offValue = 20;
        fontSize = 0;
        lineSpacing = 0;
        offsetMs = 0;
        opacity = 255;
        align = 0;
    }
}
