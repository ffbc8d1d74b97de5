/*
 * Turns font resources into Typefaces. A single font file goes through createFromFontFile. A font
 * family comes from one of three places: a font provider fetched on the shared font thread, a
 * combined FontFamily on API 29 and later, or on older versions the single best-matching file.
 * createFromFamily stores each success in an LRU cache keyed by cacheKey and reports the outcome
 * to the callback.
 */
package app.typeface;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.fonts.Font;
import android.graphics.fonts.FontFamily;
import android.graphics.fonts.FontStyle;
import android.os.Build;
import android.provider.FontRequest;
import android.provider.FontsContract;
import android.util.LruCache;

import app.fontxml.FontFamilyEntry;
import app.verify.CertificateBundle;
import widget.ExtensionHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes typefaces from font resources, and keeps the ones made by resource, id and style.
 */
public final class TypefaceFactory {
    /**
     * LruCache is built without a sizeOf override, so each entry counts as one and the cache holds
     * at most 16 typefaces.
     */
    public static final LruCache<String, Typeface> cache = new LruCache<>(16);
    public static final TypefaceFactory impl = new TypefaceFactory();
    /** The thread provider fonts are fetched on; it quits once idle. */
    public static final CertificateBundle fontThread = new CertificateBundle();
    /** How long a provider fetch is waited for, as the platform's own synchronous fetch does. */
    public static final int FETCH_TIMEOUT_MILLIS = 500;

    private TypefaceFactory() {
    }

    public static String cacheKey(Resources resources, int resId, int style) {
        // The key joins the package name, the resource id and the style with dashes. For example,
        // package "app", id 42 and style 1 give "app-42-1". The same font in bold and in normal
        // style is therefore stored twice.
        return resources.getResourcePackageName(resId) + "-" + resId + "-" + style;
    }

    /**
     * A font file resource as a typeface; null when the file can't be read as a font. Before API
     * 29 the file is copied to the cache directory and loaded from there.
     */
    public Typeface createFromFontFile(Context context, Resources resources, int resId, String path, int style) {
        // On API 29 and later the font is built straight from the resource. The style argument is
        // not applied here; the typeface takes its style from the font file itself.
        if (Build.VERSION.SDK_INT >= 29) {
            try {
                Font font = new Font.Builder(resources, resId).build();
                FontFamily family = new FontFamily.Builder(font).build();
                return new Typeface.CustomFallbackBuilder(family).setStyle(font.getStyle()).build();
            } catch (IOException | IllegalArgumentException e) {
                return null;
            }
        }
        File file = null;
        try {
            // Older versions can only load a font from a file path, so the resource is first
            // copied to a temporary file.
            file = File.createTempFile("font", null, context.getCacheDir());
            try (InputStream in = resources.openRawResource(resId); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int read;
                // Copies in 8 KB chunks until read returns -1 at the end of the stream, writing
                // only the bytes that were actually read.
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
            return Typeface.createFromFile(file.getPath());
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            if (file != null) {
                // Runs on success and on failure alike, so temporary font files do not pile up in
                // the cache directory.
                file.delete();
            }
        }
    }

    /**
     * Builds a font-family resource and reports the result to callback; a typeface made is kept in
     * the cache. A provider family is fetched on the font thread and waited for up to
     * FETCH_TIMEOUT_MILLIS.
     */
    public static Typeface createFromFamily(Context context, FontFamilyEntry family, Resources resources, int resId, int style, ExtensionHolder callback) {
        Typeface typeface;
        if (family.request != null) {
            // Uses the application context when there is one, so the task that runs on the font
            // thread does not hold the calling context.
            final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            final FontRequest request = family.request;
            try {
                typeface = (Typeface) fontThread.runWithTimeout(() -> fetchFont(appContext, request), FETCH_TIMEOUT_MILLIS);
            } catch (InterruptedException e) {
                // An interrupted wait counts as a failed load and is reported to the callback
                // through onFailed below.
                typeface = null;
            }
        } else if (Build.VERSION.SDK_INT >= 29) {
            typeface = buildFamily(family, resources, style);
        } else {
            FontFamilyEntry.Font best = bestFont(family, style);
            typeface = best == null ? null : impl.createFromFontFile(context, resources, best.resourceId, best.fileName, style);
        }
        // Only successful results are cached, so a family that failed is built again on the next
        // request.
        if (typeface != null) {
            cache.put(cacheKey(resources, resId, style), typeface);
            callback.onLoaded(typeface);
        } else {
            callback.onFailed(FontsContract.FontRequestCallback.FAIL_REASON_FONT_LOAD_ERROR);
        }
        return typeface;
    }

    private static Typeface fetchFont(Context context, FontRequest request) {
        try {
            // A null cancellation signal means the fetch can't be cancelled. Any status other than
            // STATUS_OK gives null.
            FontsContract.FontFamilyResult result = FontsContract.fetchFonts(context, null, request);
            if (result.getStatusCode() != FontsContract.FontFamilyResult.STATUS_OK) {
                return null;
            }
            return FontsContract.buildTypeface(context, null, result.getFonts());
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * All fonts of the family in one typeface, matched to style; a font that can't be read is left
     * out.
     */
    private static Typeface buildFamily(FontFamilyEntry family, Resources resources, int style) {
        FontFamily.Builder builder = null;
        for (FontFamilyEntry.Font entry : family.fonts) {
            try {
                Font font = new Font.Builder(resources, entry.resourceId)
                        .setWeight(entry.weight)
                        .setSlant(entry.italic ? FontStyle.FONT_SLANT_ITALIC : FontStyle.FONT_SLANT_UPRIGHT)
                        .setTtcIndex(entry.ttcIndex)
                        .setFontVariationSettings(entry.variationSettings)
                        .build();
                // The first font that loads starts the builder, and every later one is added to
                // it. If no font loads, the builder stays null and the method returns null.
                if (builder == null) {
                    builder = new FontFamily.Builder(font);
                } else {
                    builder.addFont(font);
                }
            } catch (IOException e) {
                // left out
            }
        }
        if (builder == null) {
            return null;
        }
        // Only the BOLD and ITALIC bits of style are used, mapped to weight 700 or 400 and to
        // italic or upright. The fallback builder then chooses the family member closest to that
        // style.
        FontStyle wanted = new FontStyle(
                (style & Typeface.BOLD) != 0 ? FontStyle.FONT_WEIGHT_BOLD : FontStyle.FONT_WEIGHT_NORMAL,
                (style & Typeface.ITALIC) != 0 ? FontStyle.FONT_SLANT_ITALIC : FontStyle.FONT_SLANT_UPRIGHT);
        return new Typeface.CustomFallbackBuilder(builder.build()).setStyle(wanted).build();
    }

    /**
     * The font nearest to style: weight distance counts double, a slant mismatch adds one.
     */
    private static FontFamilyEntry.Font bestFont(FontFamilyEntry family, int style) {
        int wantedWeight = (style & Typeface.BOLD) != 0 ? FontStyle.FONT_WEIGHT_BOLD : FontStyle.FONT_WEIGHT_NORMAL;
        boolean wantedItalic = (style & Typeface.ITALIC) != 0;
        FontFamilyEntry.Font best = null;
        int bestDiff = Integer.MAX_VALUE;
        for (FontFamilyEntry.Font font : family.fonts) {
            // For example, if bold upright is wanted (weight 700), a 400 upright font scores 600,
            // a 600 upright font 200, and a 700 italic font 1. The italic bold font wins.
            int diff = Math.abs(font.weight - wantedWeight) * 2 + (font.italic == wantedItalic ? 0 : 1);
            // Because the comparison is strictly less-than, the first font keeps a tie. An empty
            // family gives null.
            if (best == null || diff < bestDiff) {
                best = font;
                bestDiff = diff;
            }
        }
        return best;
    }
}
