/*
 * Resolves color state lists for a context, caching them per context, and hands drawable lookups
 * to DrawableManager. On API 23 and later colors come straight from the framework. Below that,
 * getColorStateList checks the cache, parses the resource XML with ColorStateListInflater and
 * stores any result through addToCache. Cache access is serialized on sColorStateCacheLock, and a
 * cached list is only reused while the context's configuration equals the one stored with it.
 */
package appcompat;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.util.Xml;

import widget.DrawableManager;

import java.util.WeakHashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import res.ColorStateListInflater;

/**
 * Helper for accessing features in {@link Resources}.
 */
public abstract class AppCompatResources {

    /**
     * Holds one TypedValue per thread, created lazily on first use, so lookups in that thread
     * reuse it instead of allocating one each call.
     */
    public static final ThreadLocal sTempTypedValue = new ThreadLocal();

    /**
     * Maps each context to a SparseArray of entries keyed by resource id; WeakHashMap holds its
     * keys weakly, so the cache alone does not keep a context reachable.
     */
    public static final WeakHashMap sColorStateCaches =
            new WeakHashMap(0);
    public static final Object sColorStateCacheLock = new Object();

	/**
	 * Creates the context's SparseArray on first use, then stores the list with the context's
	 * current configuration so later lookups can detect a configuration change.
	 */
	public static void addToCache(Context context, int resId, ColorStateList stateList) {
    	synchronized (sColorStateCacheLock) {
            SparseArray entries = (SparseArray) sColorStateCaches.get(context);
            if (entries == null) {
                entries = new SparseArray();
                sColorStateCaches.put(context, entries);
            }	entries.append(resId,
            		new CachedColorStateList(stateList, context.getResources().getConfiguration()));
        }
    }

    public static ColorStateList getColorStateList(Context context, int resId) {
        if (Build.VERSION.SDK_INT >= 23) return context.getColorStateList(resId);

        ColorStateList stateList = null;	synchronized (sColorStateCacheLock) {
            final SparseArray entries = (SparseArray) sColorStateCaches.get(context);
            if (entries != null && entries.size() > 0) {
                final CachedColorStateList entry = (CachedColorStateList) entries.get(resId);
                if (entry != null) {
                    if (entry.configuration.equals(context.getResources().getConfiguration())) {
                        stateList = entry.colorStateList;
                    } else entries.remove(resId); // Configuration has changed, remove the stale entry
                }
            }
        }	if (stateList != null) return stateList;

        final Resources resources = context.getResources();
        TypedValue value = (TypedValue) sTempTypedValue.get();
        if (value == null) {
            value = new TypedValue();
            sTempTypedValue.set(value);
        }	resources.getValue(resId, value, true);
        if (value.type < TypedValue.TYPE_FIRST_COLOR_INT ||
                value.type > TypedValue.TYPE_LAST_COLOR_INT) {
            final XmlResourceParser parser = resources.getXml(resId);
            try {
                final Resources.Theme theme = context.getTheme();
                final AttributeSet attrs = Xml.asAttributeSet(parser);
                int type;
                // Skips prolog and whitespace events to the root element; reaching the document
                // end first means there is nothing to inflate.
                do {
                    type = parser.next();
                } while (type != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT);
                if (type != XmlPullParser.START_TAG) throw new XmlPullParserException("No start tag found");
                stateList = ColorStateListInflater.inflate(resources, parser, attrs, theme);
            } catch (final Exception e) {
                Log.e("AppCompatResources", "Failed to inflate ColorStateList, leaving it to the framework", e);
            } finally {
                parser.close();
            }
        }	if (stateList != null) {
            addToCache(context, resId, stateList);
            return stateList;
        }	return (Build.VERSION.SDK_INT >= 23)?
        		context.getColorStateList(resId): context.getResources().getColorStateList(resId);
    }
    
	public static Drawable getDrawable(Context context, int resId) {
		return DrawableManager.get().getDrawable(context, resId);
	}
}
