package app.data;

public class DocumentVersion {
    public long version = 0;
    public String label = null;
    public long created = 0;
    public long updated = 0;
    public String owner = null;
    public long bytes = 0;
}
