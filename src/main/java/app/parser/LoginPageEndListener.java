/*
 * Completes the login page record when login_page closes. It stamps the time in seconds and a
 * random name, sets percent to 2 if emailpwd was seen and 1 otherwise, then appends it to
 * loginMessages.
 */
package app.parser;

import android.sax.EndElementListener;

import com.nortenix.globalData.Fun;
import com.nortenix.nortenix.IMApplication;
import com.nortenix.nortenix.R;

class LoginPageEndListener implements EndElementListener{
	final ComContentXmlParser parser;
	final IMApplication app;

		LoginPageEndListener(ComContentXmlParser ownj, IMApplication app) {
			this.parser = ownj; this.app = app;
		}

	@Override
	public void end() {
		if(parser.loginPage==null) return;
		parser.loginPage.bytes = System.currentTimeMillis() / 1000;
		parser.loginPage.name = Fun.randomUuid();
		parser.loginPage.percent = parser.loginPage.done ? 2 : 1;
		parser.loginPage.path = this.app.getString(R.string.comm_sysmsg);
		parser.loginMessages.add(parser.loginPage);
		// Clearing it makes the url and emailpwd listeners ignore any text outside a login_page.
		parser.loginPage = null;
	}
}
