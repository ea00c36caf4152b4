/*
 * Builds SyncData "informs" and sends them to the service as "Inform" text tasks. sendInform
 * serialises a SyncData with InformProtocol and does nothing if either argument is null. The other
 * two methods each fill a new SyncData with a flag value and their fields, then pass it to
 * sendInform.
 */
package app.session;

import app.protocol.InformProtocol;
import com.nortenix.globalData.GlobalConfig;
import com.nortenix.globalData.SendMessageTask;
import com.nortenix.globalData.SyncData;
import com.nortenix.nortenix.IMApplication;

import java.util.TreeSet;

public class InformSender {

    public static void sendInform(IMApplication app, SyncData inform) {
        if (app == null || inform == null) return;
        String txt = InformProtocol.buildInform(inform);
        SendMessageTask task = new SendMessageTask(false, "Inform", txt,
                GlobalConfig.EventType.UNKNOWN, GlobalConfig.ComponentType.NONE);
        app.serviceBinder.sendRequest(false, task);
    }

    public static void sendRegistration(IMApplication app) {
        SyncData inform = new SyncData();
        inform.flagShort = 16;
        inform.account = new SyncData.Account();
        inform.account.userName = "YOUR_APP_KEY";
        inform.account.role = 2;
        inform.ids = new TreeSet<>();
        // The only id sent is the app's current loginStamp.
        inform.ids.add(app.loginStamp);
        sendInform(app, inform);
    }

    public static void sendGroupNotice(IMApplication app, TreeSet<Long> ids, String text, int voice) {
        SyncData inform = new SyncData();
        inform.flagShort = 19;
        inform.tag = new SyncData.Tag();
        inform.tag.name = text;
        // The voice argument travels in the tag's count field, and text travels in its name.
        inform.tag.count = voice;
        // The caller's set is stored as is, not copied.
        inform.ids = ids;
        sendInform(app, inform);
    }

}
