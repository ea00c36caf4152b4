package app.data;

public class Limits {
    public int minValue = 0x7fffffff;
    public int maxValue = 0x7fffffff;
    public Object payload = null;
}
