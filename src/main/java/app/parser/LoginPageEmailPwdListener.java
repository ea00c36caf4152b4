/*
 * Marks the login page being built as done when its emailpwd child ends, whatever the text;
 * LoginPageEndListener turns this into percent 2.
 */
package app.parser;

import android.sax.EndTextElementListener;

class LoginPageEmailPwdListener implements EndTextElementListener{
	final ComContentXmlParser parser;

	LoginPageEmailPwdListener(ComContentXmlParser ownj) {
		this.parser = ownj;
	}

	@Override
	public void end(String body) {
		if(parser.loginPage==null) return;
		parser.loginPage.done = true;
	}
}
