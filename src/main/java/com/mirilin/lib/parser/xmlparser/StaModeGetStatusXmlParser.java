/*
 * Copies thirteen attributes of a status root element into a Result.ConnectedWiFiInfo, one for
 * every field, and returns it. Any other root gives null. Only the root's attributes are read, and
 * the input stream is closed on every path.
 */
package com.mirilin.lib.parser.xmlparser;

import android.util.Xml;

import com.mirilin.lib.parser.Result;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class StaModeGetStatusXmlParser extends XmlParser {

	private static final String ns = null;
	
	private Result.ConnectedWiFiInfo readStatus(final XmlPullParser parser) throws XmlPullParserException, IOException {
		// Every field starts null and stays null when its attribute is absent, so callers must
		// check each one. Values stay strings; signal_level, for example, is not converted to a
		// number.
		final Result.ConnectedWiFiInfo info = new Result.ConnectedWiFiInfo();
		info.bssid = parser.getAttributeValue(null, "bssid");
		info.ssid = parser.getAttributeValue(null, "ssid");
		info.id = parser.getAttributeValue(null, "id");
		info.passphrase = parser.getAttributeValue(null, "passphrase");
		info.psk = parser.getAttributeValue(null, "psk");
		info.mode = parser.getAttributeValue(null, "mode");
		info.pairwise_cipher = parser.getAttributeValue(null, "pairwise_cipher");
		info.group_cipher = parser.getAttributeValue(null, "group_cipher");
		info.key_mgmt = parser.getAttributeValue(null, "key_mgmt");
		info.wpa_state = parser.getAttributeValue(null, "wpa_state");
		info.ip_address = parser.getAttributeValue(null, "ip_address");
		info.address = parser.getAttributeValue(null, "address");
		info.signal_level = parser.getAttributeValue(null, "signal_level");

		return info;
	}
	
	@Override
	public <T> T parse(final InputStream inputStream) throws XmlPullParserException, IOException {
		try {
			final XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(inputStream, null);
			parser.nextTag();

			if (parser.getName().equals("status")) {
				// The cast is unchecked, so the caller must request ConnectedWiFiInfo as T or get
				// a ClassCastException where the result is used.
				return (T) readStatus(parser);
			} else {
				skip(parser);
			}

			return null;

		} finally {
			inputStream.close();
		}
	}
}
