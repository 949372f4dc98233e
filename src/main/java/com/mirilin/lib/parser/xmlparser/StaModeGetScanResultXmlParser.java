/*
 * Collects every ap child of a scan_result root into a list of Result.ScanResult. parse positions
 * the parser on the root, and readRoot walks the root's children and calls readConfig for each ap.
 * readConfig copies six attributes, then advances to an end tag so the walk resumes at the next
 * sibling.
 */
package com.mirilin.lib.parser.xmlparser;

import android.util.Xml;

import com.mirilin.lib.parser.Result;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class StaModeGetScanResultXmlParser extends XmlParser {
	private static final String ns = null;

	private Result.ScanResult readConfig(final XmlPullParser parser) throws XmlPullParserException, IOException {
		final String bssid = parser.getAttributeValue(null, "bssid");
		final String hashid = parser.getAttributeValue(null, "hashid");
		final String freq = parser.getAttributeValue(null, "freq");
		final String rssi = parser.getAttributeValue(null, "rssi");
		final String flag = parser.getAttributeValue(null, "flag");
		final String ssid = parser.getAttributeValue(null, "ssid");

		// Consumes events until the next end tag; for an empty ap element that is its own closing
		// tag, which leaves the parser where readRoot expects it.
		while(parser.next() != XmlPullParser.END_TAG) {
			final int type = parser.getEventType();
			switch (type) {
			default:
				break;
			}
		}
		return new Result.ScanResult(bssid,hashid,freq,rssi,flag,ssid);
	}

	private List<Result.ScanResult> readRoot(final XmlPullParser parser) throws XmlPullParserException, IOException {
		final List<Result.ScanResult> results = new ArrayList<Result.ScanResult>();
		// Throws XmlPullParserException if the current event is not a scan_result start tag, so a
		// different response fails instead of yielding an empty list.
		parser.require(XmlPullParser.START_TAG, ns, "scan_result");
		while (parser.next() != XmlPullParser.END_TAG) {
			// Text and whitespace between elements are passed over; only start tags are examined.
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}

			if (parser.getName().equals("ap")) {
				results.add(readConfig(parser));
			} else {
				skip(parser);
			}
		}

		// Confirms the loop ended on the root's own closing tag. An empty scan_result yields an
		// empty list, never null.
		parser.require(XmlPullParser.END_TAG, ns, "scan_result");
		return results;
	}

	@Override
	public <T> T parse(final InputStream inputStream) throws XmlPullParserException, IOException {
		try {
			final XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(inputStream, null);
			parser.nextTag();

			return (T) readRoot(parser);
		} finally {
			inputStream.close();
		}
	}
}
