package com.nortenix.globalData;

import java.util.Locale;

/**
 * One entry of the language spinner; the spinner shows label.
 */
public class LanguageOption {
    public int id;
    public String label;
    public Locale locale;

    public LanguageOption(int id, String label, Locale locale) {
        this.id = id;
        this.label = label;
        this.locale = locale;
    }

    public String toString() {
        return label;
    }
}
