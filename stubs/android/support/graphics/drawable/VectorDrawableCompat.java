/*
 * Stand-in for the support library's VectorDrawableCompat: hands on to the Android framework's
 * VectorDrawable (called members only).
 */
package android.support.graphics.drawable;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.util.AttributeSet;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

public class VectorDrawableCompat {

    /**
     * Inflates a framework VectorDrawable from the parser. A parser that still stands before the
     * root element is moved onto it first.
     *
     * @param attrs the attributes of the root element; null to take them from the parser
     * @throws XmlPullParserException if the root element is no {@code <vector>} or the framework
     *                                can't inflate it
     */
    public static Drawable createFromXmlInner(Resources res, XmlPullParser parser, AttributeSet attrs)
            throws XmlPullParserException, IOException {
        int type = parser.getEventType();
        while (type != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT) {
            type = parser.next();
        }
        if (type != XmlPullParser.START_TAG || !"vector".equals(parser.getName())) {
            throw new XmlPullParserException("No <vector> root element", parser, null);
        }
        if (attrs == null) {
            attrs = Xml.asAttributeSet(parser);
        }

        // Returns a framework VectorDrawable with no theme; the library builds a
        // VectorDrawableCompat.
        VectorDrawable drawable = new VectorDrawable();
        try {
            drawable.inflate(res, parser, attrs, null);
        } catch (RuntimeException e) {
            // The framework reads attributes through compiled resources; report its failure the
            // way the caller handles unreadable XML.
            throw new XmlPullParserException("VectorDrawable inflate failed: " + e, parser, e);
        }
        return drawable;
    }
}
