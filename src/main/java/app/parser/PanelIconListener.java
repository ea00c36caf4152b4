/*
 * Copies the text of a panel's icon child into the current ChatSession's icon field.
 */
package app.parser;

import android.sax.EndTextElementListener;

class PanelIconListener implements EndTextElementListener {
	final ComContentXmlParser parser;

	PanelIconListener(ComContentXmlParser ownj) {
		this.parser = ownj;
	}

	public void end(String body) {
		parser.currentPanel.icon = body;		
	}	
};
