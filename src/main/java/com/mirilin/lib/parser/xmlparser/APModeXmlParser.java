/*
 * Reads a single disable-ap-mode element and turns its numeric value attribute into a boolean.
 * parse checks the root name and hands the element to readConfig.
 */
package com.mirilin.lib.parser.xmlparser;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class APModeXmlParser extends XmlParser {

	public static class APModeStatus {
		public final boolean value;
		public APModeStatus(final boolean value) {
			this.value = value;
		}
	}

	private static final String ns = null;
	
	private APModeStatus readConfig(final XmlPullParser parser) throws XmlPullParserException, IOException {
		final String value = parser.getAttributeValue(null, "value");
		// Any positive number gives true, and "0" or a negative number gives false. A missing or
		// non-numeric value makes parseInt throw NumberFormatException.
		final boolean result = Integer.parseInt(value) > 0 ? true : false;
		return new APModeStatus(result);
	}
	
	@Override
	public <T> T parse(final InputStream inputStream) throws XmlPullParserException, IOException {
		try {
			final XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(inputStream, null);
			// Moves to the root start tag, so the getName call below sees the root element.
			parser.nextTag();

			if (parser.getName().equals("disable-ap-mode")) {
				return (T) readConfig(parser);
			} else {
				skip(parser);
			}

			return null;

		} finally {
			// Runs on every path, including exceptions, so the caller's stream is closed once this
			// call ends.
			inputStream.close();
		}
	}
}
