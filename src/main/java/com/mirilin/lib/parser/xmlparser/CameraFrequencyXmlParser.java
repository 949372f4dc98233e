/*
 * Reads the value attribute of a cam_frequency root element as an int. It returns -1 when the root
 * differs or the value is not a number.
 */
package com.mirilin.lib.parser.xmlparser;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CameraFrequencyXmlParser extends XmlParser {


	private String readConfig(final XmlPullParser parser) throws XmlPullParserException, IOException {
		return parser.getAttributeValue(null, "value");
	}
	
	@Override
	public Integer parse(final InputStream inputStream) throws XmlPullParserException, IOException {
		try {
			final XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(inputStream, null);
			parser.nextTag();

			if (parser.getName().equals("cam_frequency")) {
				final String frequency = readConfig(parser);
				// Swallowing the exception lets control fall through to the -1 below, so "abc" or
				// a missing attribute both give -1.
				try {
					return Integer.parseInt(frequency);
				} catch (NumberFormatException e) {
				}
			} else {
				skip(parser);
			}

			return -1;

		} finally {
			inputStream.close();
		}
	}
}
