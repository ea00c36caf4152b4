/*
 * A name with an optional alias, both null unless a constructor sets them; the strings are stored
 * as passed.
 */
package app.data;

public class NamePair {
    public String name;
    public String alias;
    {
        name = null;
        alias = null;
    }
    public NamePair() {
    }
    public NamePair(String name) {
        this.name = name;
    }
    public NamePair(String name, String alias) {
        this.name = name;
        this.alias = alias;
    }
}
