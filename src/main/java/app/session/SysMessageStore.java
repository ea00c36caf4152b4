/*
 * Passes system messages to the timer manager and ringPlayer and queues them for storage on the DB
 * component handler. A batch of two or more announces only its last message, but the whole list is
 * sent for storage.
 */
package app.session;

import android.os.Handler;
import android.os.Message;

import com.nortenix.globalData.GlobalConfig;
import com.nortenix.globalData.GlobalConfig.ComponentType;
import com.nortenix.globalData.Progress;
import com.nortenix.nortenix.IMApplication;

import java.util.ArrayList;

public class SysMessageStore {
	public static void saveSysMessages(IMApplication application, ArrayList<Progress> sysMsgs) {
		int size = sysMsgs.size();
		if (size <= 0)
			return;
		if (size == 1) {
			saveSysMessage(application, sysMsgs.get(0));
			return;
		}
		// Only the last message of a batch goes to the timer manager and ringPlayer.
		Progress lastMsg = sysMsgs.get(sysMsgs.size() - 1);
		application.timerManager.notifySysMessage(lastMsg);
		application.ringPlayer.onSysMessage(lastMsg);

		Handler sysHandler = application.getHandler(ComponentType.DB);
		if (sysHandler != null) {
			// arg1 is the list size, at least 2 here; saveSysMessage sends arg1 1 with a single
			// Progress as obj, so the handler can tell the two forms apart.
			Message m = sysHandler.obtainMessage(GlobalConfig.EventType.PUSH_SYSMSG.ordinal(), sysMsgs.size(), 0, sysMsgs);
			sysHandler.sendMessage(m);
		}
	}

	public static void saveSysMessage(IMApplication application, Progress sysMsg) {
		application.timerManager.notifySysMessage(sysMsg);
		application.ringPlayer.onSysMessage(sysMsg);

		// 保存信息
		Handler sysHandler = application.getHandler(ComponentType.DB);
		if (sysHandler != null) {
			Message m = sysHandler.obtainMessage(GlobalConfig.EventType.PUSH_SYSMSG.ordinal(), 1, 0, sysMsg);
			sysHandler.sendMessage(m);
		}
	}
}
