/*
 * One numbered byte segment of a URL, with start and end offsets, tagged as record kind 11; the
 * constructor stores url as passed.
 */
package app.data;

public class SegmentInfo extends RecordBase {
    public String url;
    public int index;
    public long start;
    public long end;
    {
        url = null;
        index = 0;
        start = 0;
        end = 0;
        kind = 11;    // 记录类型
    }
    public SegmentInfo() {
    }
    public SegmentInfo(String url2, int index2, long start2, long end2) {
        kind = 11;
        url = url2;
        index = index2;
        start = start2;
        end = end2;
    }
}
