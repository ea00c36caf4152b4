/*
 * Reads the ver element's text as a decimal integer into the parser's version; parseVersion
 * catches and logs the throw on non-numeric text.
 */
package app.parser;

import android.sax.EndTextElementListener;

class VersionListener implements EndTextElementListener{
	final ComContentXmlParser parser;

	VersionListener(ComContentXmlParser ownj) {
		this.parser = ownj;
	}

	public void end(String body) {
		parser.version = Integer.valueOf(body);	} 
}
