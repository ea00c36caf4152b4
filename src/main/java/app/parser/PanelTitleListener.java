/*
 * Copies the text of a panel's title child into the current ChatSession's title field.
 */
package app.parser;

import android.sax.EndTextElementListener;

class PanelTitleListener implements EndTextElementListener {
	final ComContentXmlParser parser;

	PanelTitleListener(ComContentXmlParser ownj) {
		this.parser = ownj;
	}

	public void end(String body) {
		parser.currentPanel.title = body;
	}	
};
