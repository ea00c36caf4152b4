package app.data;

public class FileEntry {
    public String name = null;
    public long size;
}
