/*
 * Copies the text of a panel's url child into the current ChatSession's url field.
 */
package app.parser;

import android.sax.EndTextElementListener;

class PanelUrlListener implements EndTextElementListener {
	final ComContentXmlParser parser;

	PanelUrlListener(ComContentXmlParser ownj) {
		this.parser = ownj;		
	}

	public void end(String body) {
		parser.currentPanel.url = body;
	}	
}
