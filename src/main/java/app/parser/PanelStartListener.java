/*
 * Creates a new ChatSession at each panel start tag; the child listeners fill it until
 * PanelEndListener stores it in panels.
 */
package app.parser;

import android.sax.StartElementListener;

import com.nortenix.globalData.ChatSession;

import org.xml.sax.Attributes;

class PanelStartListener implements StartElementListener{
	final ComContentXmlParser parser;

	PanelStartListener(ComContentXmlParser ownj) {
		this.parser = ownj;
	}

		public void start(Attributes attributes) {
			parser.currentPanel = new ChatSession();
		}
}
