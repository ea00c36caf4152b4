/*
 * Sets emailPwd on the panel being built when its emailpwd child ends; the element's text is not
 * read.
 */
package app.parser;

import android.sax.EndTextElementListener;

class PanelEmailPwdListener implements EndTextElementListener {
	final ComContentXmlParser parser;

		PanelEmailPwdListener(ComContentXmlParser ownj) {
			this.parser = ownj;
		}

		public void end(String body) {
			parser.currentPanel.emailPwd = true;		
		}	
}
