package app.data;

public class ScheduleEntry {

    public String title = null;
    public String location = null;
    public long startTime;
    public long endTime;

}
