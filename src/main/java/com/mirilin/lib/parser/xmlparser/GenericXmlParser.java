/*
 * Reports whether the device answered with a done element. A done root gives true, while failed or
 * any other root gives false, and done and failed are also logged.
 */
package com.mirilin.lib.parser.xmlparser;

import android.util.Xml;

import com.mirilin.lib.utils.LogUtil;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GenericXmlParser extends XmlParser {
	private static final String TAG = "GenericXmlParser";

	private static final String ns = null;

	@Override
	public <T> T parse(final InputStream inputStream) throws XmlPullParserException, IOException {
		// Boxed so it can pass through the unchecked cast to T, which means callers must request
		// Boolean.
		Boolean result = false;
		try {
			final XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(inputStream, null);
			parser.nextTag();

			if (parser.getName().equals("done")) {
				result = true;
				LogUtil.LOGD(TAG, "<done/>");
			} else if (parser.getName().equals("failed")) {
				LogUtil.LOGE(TAG, "<failed/>");
			} else {
				skip(parser);
			}

		} finally {
			inputStream.close();
		}
		// Returned after the finally block, so the stream is closed before the value leaves; an
		// exception during parsing skips this line.
		return (T) result;
	}
}
