/*
 * Stores the url text of the open login page in its error field; the text is ignored when no login
 * page is open.
 */
package app.parser;

import android.sax.EndTextElementListener;

class LoginPageUrlListener implements EndTextElementListener{
	final ComContentXmlParser parser;

	LoginPageUrlListener(ComContentXmlParser ownj) {
		this.parser = ownj;
	}

	@Override
	public void end(String body) {
		if(parser.loginPage==null) return;
		parser.loginPage.error = body;
	}
}
