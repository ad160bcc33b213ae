package com.welrerio.se;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlUtils {
    /**
     * Moves the parser to the document's first element and checks its name.
     */
    public static void beginDocument(XmlPullParser parser, String firstElementName)
            throws XmlPullParserException, IOException {
        int type;
        // Skips text, comments and end tags until an element starts or the document ends.
        while ((type = parser.next()) != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT) {
        }
        // The document ended without any element.
        if (type != XmlPullParser.START_TAG) {
            throw new XmlPullParserException("No start tag found");
        }
        if (!parser.getName().equals(firstElementName)) {
            throw new XmlPullParserException("Unexpected start tag: found " + parser.getName() + ", expected "
                    + firstElementName);
        }
    }

    /**
     * Moves the parser to the next element, or to the end of the document.
     */
    public static void nextElement(XmlPullParser parser) throws XmlPullParserException, IOException {
        int type;
        // At END_DOCUMENT getName() is null, so callers that test the name stop there.
        while ((type = parser.next()) != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT) {
        }
    }
}
