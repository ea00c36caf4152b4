/*
 * Reads a com_content XML string into panel entries and login messages. parseComContent first runs
 * parseVersion as its own pass over the string, then a second pass with android.sax listeners. In
 * that pass, start listeners create the current MenuItem2 or TransferState2, child text listeners
 * fill it, and end listeners add it to a public list and clear it. The lists are created once per
 * parser and are never cleared, so each call appends to earlier results.
 */
package parser;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import app.data.AppConfig;
import app.data.AppLog;
import app.data.MenuItem2;
import app.data.TransferState2;

import com.nortenix.globalData.Fun;
import com.nortenix.nortenix.IMApplication;
import com.nortenix.nortenix.R;

import java.util.ArrayList;

import org.xml.sax.Attributes;

public class ComUrlXmlParser
{
    /**
     * Stays 1, or keeps the value from an earlier call, when the document has no ver element.
     */
    public Integer          version = 1;
    public ArrayList        panels = new ArrayList();
    public ArrayList        loginMessages = new ArrayList();
    private MenuItem2 currentPanel = null;
    private TransferState2 currentLoginPage = null;
    
    public boolean parseComContent(IMApplication app, String xmlStr)
    {
        // Null or empty input returns false without touching version or the lists.
        if( xmlStr==null || xmlStr.length()<=0 )
            return false;
        
        // 版本取得
        parseVersion(xmlStr);
        
        // 決まったノードの読み取り
        RootElement root = new RootElement("com_content");
        Element panel = root.getChild("panel");
        panel.setStartElementListener(new StartElementListener(){
                public void start(Attributes attributes) {
                    // The child listeners below use this object, which is non-null only between a
                    // panel's start and end tags.
                    currentPanel = new MenuItem2();
                }
            });
        panel.setEndElementListener(new EndElementListener() {
                public void end() {
                    if( currentPanel==null )
                        return;
                    
                    panels.add(currentPanel);
                    currentPanel = null;
                }
            });
        panel.getChild("url").setEndTextElementListener(new EndTextElementListener() {
                public void end(String body) {
                    currentPanel.url = body;
                }
            });
        panel.getChild("title").setEndTextElementListener(new EndTextElementListener() {
                public void end(String body) {
                    currentPanel.title = body;
                }
            });
        panel.getChild("icon").setEndTextElementListener(new EndTextElementListener() {
                public void end(String body) {
                    currentPanel.icon = body;
                }
            });
        panel.getChild("refresh").setEndTextElementListener(new EndTextElementListener() {
                public void end(String body) {
                    // An empty refresh becomes 0. Non-numeric text throws, which aborts the parse
                    // and makes the method return false while panels already added stay in the
                    // list.
                    if( body.length()<=0 )
                        currentPanel.refresh = 0;
                    else
                        currentPanel.refresh = Integer.parseInt(body);
                }
            });
        panel.getChild("emailpwd").setEndTextElementListener(new EndTextElementListener() {
                public void end(String body) {
                    // Only the element's presence matters and its text is ignored; sysopen below
                    // works the same way.
                    currentPanel.emailPwd = true;
                }
            });
        panel.getChild("sysopen").setEndTextElementListener(new EndTextElementListener() {
                public void end(String body) {
                    currentPanel.sysOpen = true;
                }
            });
        
        // ログインメッセージ
        root.getChild("login_msg").setEndTextElementListener(new EndTextElementListener() {
                public void end(String body) {
                    // Each login_msg becomes a separate entry stamped with the current time in
                    // seconds, a random ID and the system-message label, with the element text as
                    // remoteUrl.
                    TransferState2 newLoginMsg = new TransferState2();
                    newLoginMsg.totalBytes = System.currentTimeMillis()/1000;
                    newLoginMsg.localPath = Fun.randomUuid();
                    newLoginMsg.fileName = app.getString(R.string.comm_sysmsg);
                    newLoginMsg.attempts = 0;
                    newLoginMsg.remoteUrl = body;
                    loginMessages.add(newLoginMsg);
                }
            });
        
        // ログインページ
        Element loginPage = root.getChild("login_page");
        loginPage.setStartElementListener(new StartElementListener(){
            public void start(Attributes attributes) {
                currentLoginPage = new TransferState2();
            }
        });
        Element loginPageUrl = loginPage.getChild("url");
        if( loginPageUrl != null )
        {
            loginPageUrl.setEndTextElementListener(new EndTextElementListener() {
                public void end(String body) {
                    if( currentLoginPage==null )
                        return;
                    
                    currentLoginPage.remoteUrl = body;
                }
            });
        }
        Element loginPageEmailPwd = loginPage.getChild("emailpwd");
        if( loginPageEmailPwd != null )
        {
            loginPageEmailPwd.setEndTextElementListener(new EndTextElementListener() {
                public void end(String body) {
                    if( currentLoginPage==null )
                        return;
                    
                    // Set when an emailpwd child appears, and read at the page's end tag to choose
                    // attempts.
                    currentLoginPage.finished = true;
                }
            });
        }
        loginPage.setEndElementListener(new EndElementListener() {
            public void end() {
                if( currentLoginPage==null )
                    return;
                
                // Once all children are read, a login page gets the same stamps as a login_msg
                // entry.
                currentLoginPage.totalBytes = System.currentTimeMillis()/1000;
                currentLoginPage.localPath = Fun.randomUuid();
                currentLoginPage.attempts = currentLoginPage.finished?2:1; // emailpwd があれば2、なければ1
                currentLoginPage.fileName = app.getString(R.string.comm_sysmsg);
                
                loginMessages.add(currentLoginPage);
                currentLoginPage = null;
            }
        });
        
        try
        {
            // Malformed XML or an exception from any listener stops the parse, and entries added
            // before that point remain in the lists.
            Xml.parse(xmlStr, root.getContentHandler());
            return true;
        }
        catch( Exception e )
        {
            e.printStackTrace();
            AppLog.logDebug(AppConfig.appName, "XmlParser_ComUrl::parse failed:"+e.toString());
            return false;
        }
    }
    
    // ver ノードを読み取る
    protected void parseVersion(String xmlStr)
    {
        RootElement root = new RootElement("com_content");
        root.getChild("ver").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                // A non-numeric ver throws inside the parse and is only logged, so version keeps
                // its old value.
                version = Integer.parseInt(body);
            }
        });

        // Failures are logged and not passed on, so parseComContent still runs its main pass
        // afterward.
        try
        {
            Xml.parse(xmlStr, root.getContentHandler());
        }
        catch( Exception e )
        {
            e.printStackTrace();
            AppLog.logDebug(AppConfig.appName, "XmlParser_ComUrl::getVersion failed:"+e.toString());
        }
    }
}
