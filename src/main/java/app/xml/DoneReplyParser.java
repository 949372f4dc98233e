package app.xml;

import android.util.Xml;

import app.log.AppLog;
import com.mirilin.lib.parser.xmlparser.XmlParser;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads replies whose root element is either done or failed.
 * Any other document is handed to parseElement(XmlPullParser).
 */
public class DoneReplyParser extends XmlParser {

    /**
     * Parses the reply and closes the stream.
     *
     * @param in stream to read
     * @return true for a done reply, false otherwise
     * @throws XmlPullParserException
     * @throws IOException
     */
    @Override
    public <T> T parse(InputStream in) throws XmlPullParserException, IOException {
        Boolean result = false;

        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            // nextTag() skips the XML declaration and whitespace and stops on the root start tag.
            // A document whose first content is text throws XmlPullParserException.
            parser.nextTag();

            String firstTag = parser.getName();

            if (firstTag.equals("done")) {
                result = true;
            } else if (firstTag.equals("failed")) {
                AppLog.errorTagged("GenericXmlParser", "<failed/>");
            } else {
                this.parseElement(parser);
            }
        } finally {
            // The stream is closed in finally, so it is closed even when parsing throws.
            in.close();
        }

        // The value is always a Boolean whatever T is. The cast is unchecked, so a caller that
        // asks for any other type gets ClassCastException at its own assignment.
        return (T) result;
    }
}
