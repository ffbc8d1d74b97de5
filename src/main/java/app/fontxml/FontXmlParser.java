/*
 * Turns a font-family XML resource into a FontFamilyEntry by walking an XmlPullParser forward
 * only. parse finds the root start tag, readFamily chooses between a provider request and a list
 * of font elements, and readFont reads the attributes of one font. readCerts turns the certificate
 * resource into decoded byte arrays. Every TypedArray is recycled once its values are copied out.
 * The skip helpers leave the parser on the end tag of whatever element was handled, so the next
 * call to next() carries on in the parent.
 */
package app.fontxml;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.fonts.FontStyle;
import android.provider.FontRequest;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.TypedValue;
import android.util.Xml;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads a font-family resource written with the android: font attributes.
 */
public final class FontXmlParser {
    /** Provider attributes, in ascending id order. */
    private static final int[] FAMILY_ATTRS = {
            android.R.attr.fontProviderAuthority, android.R.attr.fontProviderQuery,
            android.R.attr.fontProviderPackage, android.R.attr.fontProviderCerts};
    /** Font attributes, in ascending id order. */
    private static final int[] FONT_ATTRS = {
            android.R.attr.font, android.R.attr.fontWeight, android.R.attr.fontStyle,
            android.R.attr.ttcIndex, android.R.attr.fontVariationSettings};

    private FontXmlParser() {
    }

    /**
     * Returns null when the root element is not font-family.
     */
    public static FontFamilyEntry parse(XmlPullParser parser, Resources resources) throws XmlPullParserException, IOException {
        int type;
        // The loop body is empty because next() in the condition does the advancing past the
        // prolog, text and comments.
        while ((type = parser.next()) != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT) {
        }
        // Reaching END_DOCUMENT first means the input holds no element at all.
        if (type != XmlPullParser.START_TAG) {
            throw new XmlPullParserException("No start tag found");
        }
        if (!parser.getName().equals("font-family")) {
            // The unknown root is skipped whole, so the parser ends past it before null is
            // returned.
            skip(parser);
            return null;
        }
        return readFamily(parser, resources);
    }

    /**
     * A family naming an authority, a package and a query is a provider family, and its children
     * are skipped.
     */
    private static FontFamilyEntry readFamily(XmlPullParser parser, Resources resources) throws XmlPullParserException, IOException {
        // Results are indexed by position in FAMILY_ATTRS: 0 authority, 1 query, 2 package, 3
        // certs.
        TypedArray array = resources.obtainAttributes(Xml.asAttributeSet(parser), FAMILY_ATTRS);
        String authority = array.getString(0);
        String query = array.getString(1);
        String providerPackage = array.getString(2);
        // 0 means no certificates attribute, which readCerts turns into an empty list.
        int certsId = array.getResourceId(3, 0);
        // Values are copied out before recycle, because a recycled TypedArray must not be read
        // again.
        array.recycle();
        // All three are needed; if any is missing, the family is read as font files even when
        // other provider attributes are set.
        if (authority != null && providerPackage != null && query != null) {
            // Moves to the family's end tag before returning, so the parser ends in the same place
            // as after the font-file branch.
            skipChildren(parser);
            return new FontFamilyEntry(new FontRequest(authority, providerPackage, query, readCerts(resources, certsId)));
        }
        List<FontFamilyEntry.Font> fonts = new ArrayList<>();
        int type;
        // Stops at the family's own END_TAG; nested end tags never reach here because readFont and
        // skip consume through them.
        while ((type = parser.next()) != XmlPullParser.END_TAG && type != XmlPullParser.END_DOCUMENT) {
            if (type != XmlPullParser.START_TAG) {
                // Text and other events between children are ignored.
                continue;
            }
            if (parser.getName().equals("font")) {
                fonts.add(readFont(parser, resources));
            } else {
                // Unknown children are skipped whole, so their descendants are never taken for
                // font elements.
                skip(parser);
            }
        }
        return new FontFamilyEntry(fonts);
    }

    /**
     * Weight defaults to 400 and style to normal; fontStyle 1 is italic.
     */
    private static FontFamilyEntry.Font readFont(XmlPullParser parser, Resources resources) throws XmlPullParserException, IOException {
        AttributeSet attrs = Xml.asAttributeSet(parser);
        TypedArray array = resources.obtainAttributes(attrs, FONT_ATTRS);
        // Index 0 is read twice: as text for the file name and as a resource id, which is 0 when
        // the attribute is not a reference.
        String fileName = array.getString(0);
        int resourceId = array.getResourceId(0, 0);
        int weight = array.getInt(1, FontStyle.FONT_WEIGHT_NORMAL);
        // Any value other than 1, e.g. 2, gives an upright font.
        boolean italic = array.getInt(2, 0) == 1;
        int ttcIndex = array.getInt(3, 0);
        String variationSettings = array.getString(4);
        array.recycle();
        // Leaves the parser on the font's end tag and discards any children, so readFamily's loop
        // resumes at the next sibling.
        skipChildren(parser);
        return new FontFamilyEntry.Font(fileName, resourceId, weight, italic, ttcIndex, variationSettings);
    }

    /**
     * The certificates resource is either one string array of Base64 certificates, or an array of
     * references to such arrays, one per certificate set.
     */
    private static List<List<byte[]>> readCerts(Resources resources, int certsId) {
        // 0 means the family named no certificates.
        if (certsId == 0) {
            return Collections.emptyList();
        }
        TypedArray array = resources.obtainTypedArray(certsId);
        try {
            // An empty array also gives no certificate sets.
            if (array.length() == 0) {
                return Collections.emptyList();
            }
            List<List<byte[]>> result = new ArrayList<>();
            // The type of the first entry decides the form of the whole array: an array of two
            // array references gives two sets, while a plain string array gives one.
            if (array.getType(0) == TypedValue.TYPE_REFERENCE) {
                for (int i = 0; i < array.length(); i++) {
                    int setId = array.getResourceId(i, 0);
                    // Entries that do not resolve to a resource id are dropped rather than added
                    // as empty sets.
                    if (setId != 0) {
                        result.add(decodeAll(resources.getStringArray(setId)));
                    }
                }
            } else {
                // The same id is read again as a string array, giving one set that holds every
                // string in it.
                result.add(decodeAll(resources.getStringArray(certsId)));
            }
            return result;
        } finally {
            array.recycle();
        }
    }

    private static List<byte[]> decodeAll(String[] encoded) {
        List<byte[]> certs = new ArrayList<>();
        for (String cert : encoded) {
            // Malformed Base64 makes decode throw IllegalArgumentException, which passes out
            // through readCerts after its finally.
            certs.add(Base64.decode(cert, Base64.DEFAULT));
        }
        return certs;
    }

    /**
     * Moves to the end tag of the element the parser is on, skipping any child elements.
     */
    private static void skipChildren(XmlPullParser parser) throws XmlPullParserException, IOException {
        int type;
        // Called on a start tag, it returns at the matching end tag because every child start tag
        // is consumed through skip.
        while ((type = parser.next()) != XmlPullParser.END_TAG && type != XmlPullParser.END_DOCUMENT) {
            if (type == XmlPullParser.START_TAG) {
                skip(parser);
            }
        }
    }

    /**
     * Skips the element the parser is on, with everything inside it.
     */
    private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        // depth starts at 1 for the element already entered; from <a> in <a><b/></a> it goes to 2
        // at <b>, 1 at </b> and 0 at </a>.
        int depth = 1;
        while (depth > 0) {
            switch (parser.next()) {
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                // A truncated document ends the walk here instead of looping, since next() keeps
                // returning END_DOCUMENT.
                case XmlPullParser.END_DOCUMENT:
                    return;
            }
        }
    }
}
