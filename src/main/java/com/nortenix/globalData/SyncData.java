/*
 * Holds one sync payload: scalar header fields plus optional nested sections. The constructor
 * leaves every section and the ids set null, so callers create only the sections a given payload
 * carries and must null-check them before reading.
 */
package com.nortenix.globalData;

import java.util.TreeSet;

import app.protocol.GroupEntry;

public class SyncData {

    public long version;
    public String token;
    public short flagShort;
    public byte flagByte;
    /**
     * Null until assigned; once set, the TreeSet keeps ids in ascending order with no duplicates.
     */
    public TreeSet<Long> ids;
    public int count;
    public byte mode;
    public Token tokenInfo;
    public Header header;
    public Account account;
    public Marker marker;
    /**
     * Inside SyncData the name Thread resolves to the nested class, not java.lang.Thread.
     */
    public Thread thread;
    public Group group;
    public Contact contact;
    public Range range;
    public Tag tag;
    public Attachment attachment;

    public static class Token {
        public String value = null;
        public byte kind = 0;

        public Token() {
        }
    }

    public static class Header {
        public byte type = 0;
        public String name = null;

        public Header() {
        }
    }

    public static class Account {
        public String userName = null;
        public String password = null;
        /**
         * A new Account has role 3.
         */
        public int role = 3;

        public Account() {
        }
    }

    /**
     * Has no fields, so the only thing it can record is whether the marker field is non-null.
     */
    public static class Marker {
        public Marker() {
        }
    }

    public static class Thread {
        public String title = null;
        public String author = null;
        public long time = 0L;
        public int state = 0;
        public String reason = null;

        public Thread() {
        }
    }

    public static class Group {
        public String name = null;
        public long id = 0L;

        public Group() {
        }
    }

    public static class Contact {
        public String name;
        public String phone;
        public long id;

        public Contact() {
            name = null;
            phone = null;
            id = 0L;
        }
    }

    public static class Range {
        public String unit;
        public long start;
        public long end;

        public Range() {
            unit = null;
            start = end = 0L;
        }
    }

    public static class Tag {
        public String name;
        public int count;

        public Tag() {
            name = null;
            count = 0;
        }
    }

    /**
     * entry links the attachment to an app.protocol.GroupEntry and starts null.
     */
    public static class Attachment {
        public int kind;
        public long size;
        public String url;
        public GroupEntry entry;

        public Attachment() {
            kind = 0;
            url = null;
            size = 0L;
            entry = null;
        }
    }

    /**
     * Assigns the same values Java gives by default, which makes the all-empty starting state
     * explicit.
     */
    public SyncData() {
        version = 0L;
        token = null;
        flagShort = 0;
        // The chained assignment zeroes both mode and flagByte.
        flagByte = mode = 0;
        count = 0;
        ids = null;
        tokenInfo = null;
        header = null;
        account = null;
        marker = null;
        thread = null;
        group = null;
        contact = null;
        range = null;
        tag = null;
        attachment = null;
    }
}
