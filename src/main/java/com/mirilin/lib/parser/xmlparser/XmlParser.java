package com.mirilin.lib.parser.xmlparser;

import com.mirilin.lib.parser.Parser;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Base of the XML reply parsers (the SDK's and the app's): parse(InputStream) comes from Parser,
 * this adds the helpers for elements a parser does not read.
 */
public abstract class XmlParser extends Parser {

	/**
	 * Skips the element whose start tag is the current event, nested elements included, and stops
	 * on its end tag.
	 */
	protected void skip(final XmlPullParser parser) throws XmlPullParserException, IOException {
		if (parser.getEventType() != XmlPullParser.START_TAG) {
			throw new IllegalStateException();
		}
		int depth = 1;
		while (depth != 0) {
			switch (parser.next()) {
			case XmlPullParser.END_TAG:
				depth--;
				break;
			case XmlPullParser.START_TAG:
				depth++;
				break;
			case XmlPullParser.END_DOCUMENT:
				throw new XmlPullParserException("unexpected end of document");
			default:
				break;
			}
		}
	}

	/**
	 * Handles a root element that is neither done nor failed; it is skipped unless a subclass reads it.
	 */
	protected void parseElement(final XmlPullParser parser) throws XmlPullParserException, IOException {
		skip(parser);
	}
}
