/*
 * Builds a Result.FirmwareInfo from the api, software, build and update attributes of a
 * mirilin-info root element, and returns null for any other root.
 */
package com.mirilin.lib.parser.xmlparser;

import android.util.Xml;

import com.mirilin.lib.parser.Result;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FirmwareInfoXmlParser extends XmlParser {
	
	private static final String ns = null;
	
	private Result.FirmwareInfo readConfig(final XmlPullParser parser) throws XmlPullParserException, IOException {
		final String api = parser.getAttributeValue(null, "api");
		final String software = parser.getAttributeValue(null, "software");
		final String build = parser.getAttributeValue(null, "build");
		final String update = parser.getAttributeValue(null, "update");
		// FirmwareInfo parses software into numbers in its constructor. A software value such as
		// "1.x.0" therefore makes this call throw NumberFormatException, which leaves parse after
		// the stream is closed.
		return new Result.FirmwareInfo(api, software, build, update);
	}
	
	@Override
	public <T> T parse(final InputStream inputStream) throws XmlPullParserException, IOException {
		try {
			final XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(inputStream, null);
			parser.nextTag();

			if (parser.getName().equals("mirilin-info")) {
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
