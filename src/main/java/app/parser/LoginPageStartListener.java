/*
 * Starts a new Progress for each login_page element, which the url, emailpwd and end listeners
 * then fill in and store in loginMessages.
 */
package app.parser;

import android.sax.StartElementListener;

import com.nortenix.globalData.Progress;

import org.xml.sax.Attributes;

class LoginPageStartListener implements StartElementListener{
	final ComContentXmlParser parser;

	LoginPageStartListener(ComContentXmlParser ownj) {
		this.parser = ownj;
	}

		@Override
		public void start(Attributes attributes) {
			parser.loginPage = new Progress();
		}
}
