/*
 * Sets sysOpen on the panel being built when its sysopen child ends, regardless of the element's
 * text.
 */
package app.parser;

import android.sax.EndTextElementListener;

class PanelSysOpenListener implements EndTextElementListener {
	final ComContentXmlParser parser;

	PanelSysOpenListener(ComContentXmlParser ownj) {
		this.parser = ownj;
	}

		public void end(String body) {
			parser.currentPanel.sysOpen = true;
		}	
};
