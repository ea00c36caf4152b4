package app.data;

public class Credentials {
    public long userId = 0;
    public String email = null;
    public String password = null;
    public boolean rememberMe = false;
}
