/*
 * Holds a receipt ID, null until set, and an integer status.
 */
package app.protocol;

public class Receipt
{
    public String receiptId = null;
    public int status = 0;
}
