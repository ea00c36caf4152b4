/*
 * Connection settings with a host, name, token, timeout and numeric options; retries defaults to
 * 10 and the other numbers to 0. The copy constructor copies the numbers and duplicates the three
 * strings through Fun.copyString, so nulls stay null.
 */
package app.data;

import com.nortenix.globalData.Fun;

public class Settings {
    public String host;
    public String name;
    public long timeout;
    public String token;
    public int retries;
    public int flags;
    public int level;
    public long expiry;
    public int priority;
    {
        timeout = 0;
        retries = 10;
        flags = 0;
        level = 0;
        expiry = 0;
        priority = 0;
    }
    public Settings() {
    }
    /**
     * orig must be non-null.
     */
    public Settings(Settings orig) {
        timeout = orig.timeout;
        retries = orig.retries;
        name = Fun.copyString(orig.name);
        host = Fun.copyString(orig.host);
        token = Fun.copyString(orig.token);
        flags = orig.flags;
        level = orig.level;
        expiry = orig.expiry;
        priority = orig.priority;
    }
}
