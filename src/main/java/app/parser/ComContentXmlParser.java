/*
 * Parses a com_content XML document in two passes with Android's android.sax element tree. The
 * first pass reads only ver into version. The second registers listeners for panel, login_msg and
 * login_page. Each listener holds this parser and writes into its fields: panel listeners build a
 * ChatSession in currentPanel and append it to panels, and login listeners append Progress records
 * to loginMessages. The lists are never cleared, so repeated parse calls on one instance keep
 * adding to them.
 */
package app.parser;

import android.sax.Element;
import android.sax.RootElement;
import android.util.Xml;

import com.nortenix.globalData.ChatSession;
import com.nortenix.globalData.GlobalConfig;
import com.nortenix.globalData.Logger;
import com.nortenix.globalData.Progress;
import com.nortenix.nortenix.IMApplication;

import java.util.ArrayList;

public class ComContentXmlParser {
	/**
	 * Stays 1 when the document has no ver element or when the version pass fails.
	 */
	public Integer version = 1;
	public ArrayList<ChatSession> panels = new ArrayList<ChatSession>();
	public ArrayList<Progress> loginMessages = new ArrayList<Progress>();
	
	/**
	 * Work-in-progress objects, set by a start listener and cleared by the matching end listener
	 * once the object is stored.
	 */
	ChatSession currentPanel = null;
	Progress loginPage = null;
	
    //Version
	protected void parseVersion(String xmlStr)
	{
		RootElement root = new RootElement("com_content");
		Element version = root.getChild("ver");
		version.setEndTextElementListener(new VersionListener(this));
		try {
			// Any exception, such as non-numeric ver text, is only logged here, and parse still
			// runs its second pass.
			Xml.parse(xmlStr, root.getContentHandler());
		} catch (Exception e) {
			e.printStackTrace();
			Logger.logDebug(GlobalConfig.appName, "XmlParser_ComUrl::getVersion failed:"+e.toString());
		}
	}
	
	
	public boolean parse(IMApplication app, String xmlStr)
	{
		   // Null or empty input returns false before any field is touched.
		   if(xmlStr == null || !(xmlStr.length()>0)) return false;
		   
		   //Parse Version first
		   this.parseVersion(xmlStr);
		   
		   // A separate root for the second pass means ver is not read again here.
		   RootElement root = new RootElement("com_content");
		   
		   //Parse Panels
		   Element panel = root.getChild("panel");
		   panel.setStartElementListener(new PanelStartListener(this));
		   panel.setEndElementListener(new PanelEndListener(this));
		   panel.getChild("url").setEndTextElementListener(new PanelUrlListener(this));
		   panel.getChild("title").setEndTextElementListener(new PanelTitleListener(this));
		   panel.getChild("icon").setEndTextElementListener(new PanelIconListener(this));
		   panel.getChild("refresh").setEndTextElementListener(new PanelRefreshListener(this));
		   panel.getChild("emailpwd").setEndTextElementListener(new PanelEmailPwdListener(this));
		   panel.getChild("sysopen").setEndTextElementListener(new PanelSysOpenListener(this));
		   //Parse LoginMsgs
		   Element loginMsg = root.getChild("login_msg");
		   loginMsg.setEndTextElementListener(new LoginMsgListener(this, app));
		   //Parse Login Page
		   Element loginPage = root.getChild("login_page");
		   loginPage.setStartElementListener(new LoginPageStartListener(this));
		   Element loginUrl = loginPage.getChild("url");
		   if(loginUrl != null) loginUrl.setEndTextElementListener(new LoginPageUrlListener(this));
		   Element loginEmailPwd = loginPage.getChild("emailpwd");
		   if(loginEmailPwd != null) loginEmailPwd.setEndTextElementListener(new LoginPageEmailPwdListener(this));
		   loginPage.setEndElementListener(new LoginPageEndListener(this, app));
		   
		   try {
			      Xml.parse(xmlStr, root.getContentHandler());
		   } catch (Exception e) {
			      e.printStackTrace();
			      Logger.logDebug(GlobalConfig.appName, "XmlParser_ComUrl::parse failed:" + e.toString());
			      // Records appended before the failure stay in panels and loginMessages even
			      // though false is returned.
			      return false;
		   }
		   return true;
	}
}
