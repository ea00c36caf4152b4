package com.nortenix.globalData;

/**
 * One panel of the com_content list: a web page shown in the extend menu. emailPwd asks for the
 * login cookie, sysOpen for the system viewer; localPath is where the panel file is downloaded.
 */
public class ChatSession {

    public String url = null;
    public String title = null;
    public String icon = null;
    public int refresh = 0;
    public boolean emailPwd = false;
    public boolean sysOpen = false;
    public String localPath = null;
}
