package app.data;

import java.util.TreeMap;

public class TaskRecord {
    public long startTime = 0;
    public long endTime = 0;
    public int retryCount = 0;
    public int maxRetries = 0;
    public int errorCode = 0;
    public long sequence = 0;
    public String title = null;
    public String summary = null;
    public int priority = 0;
    public String tag = "";
    public long lastUpdated = 0;
    public TreeMap entries = new TreeMap();
}
