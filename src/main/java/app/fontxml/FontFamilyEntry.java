/*
 * Holds the result of parsing a font-family resource in one of two exclusive shapes. Each
 * constructor sets one field and leaves the other null, so a reader tests request for null to tell
 * which shape it has. Font is a plain value holder for one font element's attributes as
 * FontXmlParser reads them.
 */
package app.fontxml;

import android.provider.FontRequest;

import java.util.List;

/**
 * A parsed font-family resource: either a request to a font provider, or the font files it lists.
 */
public final class FontFamilyEntry {
    /** The provider request, or null for a family of font files. */
    public final FontRequest request;
    /** The font files, or null for a provider family. */
    public final List<Font> fonts;

    public FontFamilyEntry(FontRequest request) {
        this.request = request;
        this.fonts = null;
    }

    public FontFamilyEntry(List<Font> fonts) {
        this.request = null;
        this.fonts = fonts;
    }

    /**
     * One font element: its file resource with the weight, slant, collection index and variation
     * settings it is declared with.
     */
    public static final class Font {
        public final String fileName;
        /**
         * fileName is the font attribute's string form and resourceId its resource reference,
         * which is 0 when the attribute is not a reference.
         */
        public final int resourceId;
        /**
         * The declared weight, 400 when the element gives none.
         */
        public final int weight;
        public final boolean italic;
        /**
         * Picks a font inside a collection file; 0, the first font, when the attribute is absent.
         */
        public final int ttcIndex;
        /**
         * Null when the element declares no variation settings.
         */
        public final String variationSettings;

        public Font(String fileName, int resourceId, int weight, boolean italic, int ttcIndex, String variationSettings) {
            this.fileName = fileName;
            this.resourceId = resourceId;
            this.weight = weight;
            this.italic = italic;
            this.ttcIndex = ttcIndex;
            this.variationSettings = variationSettings;
        }
    }
}
