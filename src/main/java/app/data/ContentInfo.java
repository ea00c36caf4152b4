package app.data;

public class ContentInfo {
    public int type;
    public String title = null;
    public String author = null;
    public String description = null;

    public String url = null;
    public long published = 0;
    public long modified = 0;
    public long expires = 0;
}
