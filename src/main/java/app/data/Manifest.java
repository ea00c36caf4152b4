/*
 * Mutable data holder for a manifest: header values, a sorted entries set and eight nested
 * records, each kept in its own field and null until assigned. The nested classes share no state
 * and have no behavior; Index.maxDepth starts at 3, and Block carries a MessageDelta payload.
 */
package app.data;

import app.protocol.MessageDelta;

import java.util.TreeSet;

public class Manifest {
    public long timestamp = 0;
    public String name = null;
    public short flags = 0;
    public byte major = 0;
    public byte minor = 0;
    public int count = 0;
    /**
     * A TreeSet with no comparator, so added elements must be mutually Comparable or add throws
     * ClassCastException; elements that compare equal are stored once.
     */
    public TreeSet entries = null;

    public Header header = null;
    public Footer footer = null;
    public Index index = null;
    public Chunk chunk = null;
    public Meta meta = null;

    public Range range = null;
    public Span span = null;
    public Tag tag = null;
    public Block block = null;

    public static class Header {
        public String key = null;
        public byte kind = 0;
    }

    public static class Footer {
        public byte kind = 0;
        public String value = null;
    }

    public static class Index {
        public String first = null;
        public String last = null;
        public int maxDepth = 3;
    }

    public static class Chunk {
        public String label = null;
        public String path = null;
        public long offset = 0;
        public int length = 0;
        public String checksum = null;
    }

    public static class Meta {
        public String key = null;
        public long created = 0;
    }

    public static class Range {
        public long start = 0;
        public String begin = null;
        public String end = null;
    }

    public static class Span {
        public long from = 0;
        public long to = 0;
        public String unit = null;
    }

    public static class Tag {
        public String tagName = null;
        public int tagId = 0;
    }

    public static class Block {
        public int index = 0;
        public long bytes = 0;
        public String digest = null;
        public MessageDelta payload = null;
    }
}
