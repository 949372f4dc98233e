/*
 * Returns the role attribute of an authentication root element as a String. It returns null when
 * the root has another name or lacks the attribute, and the input stream is closed on every path.
 */
package com.mirilin.lib.parser.xmlparser;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ClientRoleXmlParser extends XmlParser {

	private String readConfig(final XmlPullParser parser) throws XmlPullParserException, IOException {
		return parser.getAttributeValue(null, "role");
	}
	
	@Override
	public <T> T parse(final InputStream inputStream) throws XmlPullParserException, IOException {
		try {
			final XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(inputStream, null);
			parser.nextTag();

			if (parser.getName().equals("authentication")) {
				// The cast is unchecked, so the caller must request String as T.
				return (T) readConfig(parser);
			} else {
				skip(parser);
			}

			return null;

		} finally {
			inputStream.close();
		}
	}
}
