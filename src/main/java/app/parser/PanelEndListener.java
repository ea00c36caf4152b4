/*
 * On each panel end tag, appends the finished ChatSession to panels and clears currentPanel for
 * the next panel.
 */
package app.parser;

import android.sax.EndElementListener;

class PanelEndListener implements EndElementListener{
	final ComContentXmlParser parser;

		PanelEndListener(ComContentXmlParser ownj) {
			this.parser = ownj;
		}

	public void end() {
		if(parser.currentPanel==null) return;
		parser.panels.add(parser.currentPanel);
		parser.currentPanel = null;
	} }
