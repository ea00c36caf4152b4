package app.data;

import java.util.ArrayList;

public class ExportConfig {
    public int mode = 0;
    public int maxRetries = 5;
    public int backoff = 2;
    public String label = null;
    public DocumentVersion snapshot = null;
    public ArrayList items = null;
}
