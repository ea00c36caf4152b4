/*
 * Holds one mutable static integer, DEFAULT_VALUE, initialised to 1.
 */
package app.data;

public abstract class Constants {
    public static int DEFAULT_VALUE = 1;
}
