/*
 * Returns the value attribute of the root element when the root's name equals the key given at
 * construction, and null otherwise.
 */
package com.mirilin.lib.parser.xmlparser;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SimpleXmlParser extends XmlParser {

	/**
	 * The element name the root must match; it is fixed per instance, so each instance handles one
	 * response type.
	 */
	private final String key;

	public SimpleXmlParser(final String key) {
		this.key = key;
	}

	@Override
	public String parse(final InputStream inputStream) throws XmlPullParserException, IOException {
		try {
			final XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(inputStream, null);
			parser.nextTag();

			final String value;
			if (parser.getName().equals(key)) {
				value = parser.getAttributeValue(null, "value");
			} else {
				skip(parser);
				// Assigned in both branches, so the final local is definitely set before the
				// return.
				value = null;
			}

			return value;

		} finally {
			inputStream.close();
		}
	}
}
