/*
 * Reads the auth_token and role attributes from a root element named assoication into an
 * Association, and returns null for any other root. The stream is closed before parse returns or
 * throws.
 */
package com.mirilin.lib.parser.xmlparser;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AssociationXmlParser extends XmlParser {

	public static class Association {
		public final String auth_token;
		public final String role;

		public Association(final String auth_token, final String role) {
			this.auth_token = auth_token;
			this.role = role;
		}
	}

	private static final String ns = null;
	
	private Association readConfig(final XmlPullParser parser) throws XmlPullParserException, IOException {
		// Reads only the root's attributes without advancing the parser; a missing attribute
		// leaves its field null.
		final String auth_token = parser.getAttributeValue(null, "auth_token");
		final String role = parser.getAttributeValue(null, "role");

		return new Association(auth_token, role);
	}

	@Override
	public <T> T parse(final InputStream inputStream) throws XmlPullParserException, IOException {
		try {
			final XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(inputStream, null);
			parser.nextTag();

			// Matching is exact and case-sensitive; any other root goes to the inherited skip, and
			// the method then returns null.
			if (parser.getName().equals("assoication")) {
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
