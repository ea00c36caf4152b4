/*
 * File metadata: version defaults to 1, etag, contentType and checksum to empty strings, and token
 * to null. The copy constructor copies the numbers and flags and duplicates each string, keeping
 * null as null.
 */
package app.data;

public class FileMeta2 {
    public boolean enabled;
    public int version;
    public boolean verified;
    public String token;
    public long size;
    public long modified;
    public String etag = "";
    public long expires;
    public String contentType = "";
    public String checksum = "";
    {
        enabled = false;
        version = 1;
        verified = false;
        token = null;
        size = 0;
        modified = 0;
        etag = "";
        expires = 0;
        contentType = "";
        checksum = "";
    }
    public FileMeta2() {
    }
    /**
     * orig must be non-null.
     */
    public FileMeta2(FileMeta2 orig) {
        enabled = orig.enabled;
        version = orig.version;
        verified = orig.verified;
        token = orig.token == null ? null : new String(orig.token);
        size = orig.size;
        modified = orig.modified;
        etag = orig.etag == null ? null : new String(orig.etag);
        expires = orig.expires;
        contentType = orig.contentType == null ? null : new String(orig.contentType);
        checksum = orig.checksum == null ? null : new String(orig.checksum);
    }
}
