/*
 * Sets the current panel's refresh value from its text. Empty text gives 0, and otherwise the text
 * is read as a decimal, so "30" gives 30. Non-numeric text throws, and parse then returns false.
 */
package app.parser;

import android.sax.EndTextElementListener;

class PanelRefreshListener implements EndTextElementListener {
	final ComContentXmlParser parser;

	PanelRefreshListener(ComContentXmlParser ownj) {
		this.parser = ownj;
	}

	@Override
	public void end( String body) {
		if (!(body.length() > 0))
			parser.currentPanel.refresh = 0;
		else
			parser.currentPanel.refresh = Integer.valueOf(body);
	}
}
