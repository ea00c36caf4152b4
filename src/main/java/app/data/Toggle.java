/*
 * Abstract holder of two byte fields, offValue 0 and onValue 1.
 */
package app.data;

public abstract class Toggle {
    public byte offValue = 0;
    public byte onValue = 1;
}
