/*
 * Parses one selector element into a ColorStateList. Only the selector's direct item children are
 * used. Each item's colour and alpha are read through the theme when one is given, and every other
 * attribute becomes a positive or negative state id. The pairs are kept in document order, and
 * ColorStateList uses the first item whose states match. Parsing stops on the selector's end tag
 * or at the end of the document.
 */
package res;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.StateSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Builds a ColorStateList from a selector whose start tag the parser is on, resolving theme
 * references with the given theme.
 */
public final class ColorStateListInflater {
    /** android:color and android:alpha, in ascending id order. */
    private static final int[] ITEM_ATTRS = {android.R.attr.color, android.R.attr.alpha};

    private ColorStateListInflater() {
    }

    /**
     * Each item's colour has its alpha scaled by the item's android:alpha; every other attribute
     * of the item is a state, required when true and excluded when false.
     */
    public static ColorStateList inflate(Resources resources, XmlPullParser parser, AttributeSet attrs, Resources.Theme theme)
            throws XmlPullParserException, IOException {
        String name = parser.getName();
        // Any other root tag is rejected, with the parser's position in the message.
        if (!name.equals("selector")) {
            throw new XmlPullParserException(parser.getPositionDescription() + ": invalid color state list tag " + name);
        }
        List<int[]> stateSpecs = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();
        // Items count only at this depth, so nested elements are skipped.
        int innerDepth = parser.getDepth() + 1;
        int depth;
        int type;
        // Keeps going through the end tags of deeper elements. It stops at the end tag at the
        // selector's own depth or at the end of the document.
        while ((type = parser.next()) != XmlPullParser.END_DOCUMENT
                && ((depth = parser.getDepth()) >= innerDepth || type != XmlPullParser.END_TAG)) {
            if (type != XmlPullParser.START_TAG || depth > innerDepth || !parser.getName().equals("item")) {
                continue;
            }
            // Without a theme the attributes are read from the resources alone.
            TypedArray array = theme == null
                    ? resources.obtainAttributes(attrs, ITEM_ATTRS)
                    : theme.obtainStyledAttributes(attrs, ITEM_ATTRS, 0, 0);
            // An item with no android:color falls back to magenta. A missing android:alpha is 1,
            // which leaves the colour's alpha unchanged.
            int baseColor = array.getColor(0, Color.MAGENTA);
            float alphaMod = array.getFloat(1, 1.0f);
            array.recycle();

            // The spec is sized for every attribute and then trimmed to the used count, because
            // color and alpha take no slot. For example, color, alpha and state_pressed="false"
            // give count 3, used 1 and the spec {-state_pressed}.
            int count = attrs.getAttributeCount();
            int[] stateSpec = new int[count];
            int used = 0;
            for (int i = 0; i < count; i++) {
                int stateId = attrs.getAttributeNameResource(i);
                if (stateId != android.R.attr.color && stateId != android.R.attr.alpha) {
                    stateSpec[used++] = attrs.getAttributeBooleanValue(i, false) ? stateId : -stateId;
                }
            }
            // For example, 0x80FF0000 with alpha 0.5 gives 128*0.5 = 64, so the colour becomes
            // 0x40FF0000. The clamp to 0..255 keeps an alpha factor above 1 from spilling into the
            // colour bits.
            int alpha = Math.min(255, Math.max(0, Math.round(Color.alpha(baseColor) * alphaMod)));
            colors.add((baseColor & 0x00FFFFFF) | (alpha << 24));
            stateSpecs.add(StateSet.trimStateSet(stateSpec, used));
        }
        // Unboxes the colours into the int array the constructor takes.
        int[] colorArray = new int[colors.size()];
        for (int i = 0; i < colorArray.length; i++) {
            colorArray[i] = colors.get(i);
        }
        return new ColorStateList(stateSpecs.toArray(new int[0][]), colorArray);
    }
}
