/*
 * Turns the text of each login_msg element into a Progress appended to the parser's loginMessages,
 * with the text in error, a random name, a timestamp in seconds and the app's system-message
 * string as path.
 */
package app.parser;

import android.sax.EndTextElementListener;

import com.nortenix.globalData.Fun;
import com.nortenix.globalData.Progress;
import com.nortenix.nortenix.IMApplication;
import com.nortenix.nortenix.R;

class LoginMsgListener implements EndTextElementListener{
	final ComContentXmlParser parser;
	final IMApplication app;

	LoginMsgListener(ComContentXmlParser ownj, IMApplication app) {
		this.parser = ownj; this.app = app;
	}

	@Override
	public void end(String body) {
		Progress lm = new Progress();
		lm.bytes = System.currentTimeMillis() / 1000;
		lm.name = Fun.randomUuid();
		lm.path = this.app.getString(R.string.comm_sysmsg);
		// Percent 0 marks a plain login message, while LoginPageEndListener sets 1 or 2 for login
		// pages.
		lm.percent = 0;
		lm.error = body;
		parser.loginMessages.add(lm);
		}
}
