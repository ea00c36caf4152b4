/*
 * Holds two nullable strings; the one-argument constructor leaves second null.
 */
package com.nortenix.globalData;

public class Pair {

    public String first = null;
    public String second = null;

    public Pair(String first2) {
        first = first2;
    }

    public Pair(String first2, String second2) {
        first = first2;
        second = second2;
    }

    public Pair() {
    }
}
