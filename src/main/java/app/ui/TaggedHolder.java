/*
 * Packs several unrelated jobs into one class that picks its role by constructor: decoding ASN.1
 * and TLV card data (a security object, an RSA key with signature, date/code/address records,
 * two-byte character strings), tinting and styling an ImageView, loading fonts and drawables from
 * styled attributes, and holding reflected AutoCompleteTextView methods. Each constructor fixes
 * the tag and fills the slots, and the later methods read those slots. Character data goes through
 * decodeCharPairs into payload, which buildDocument turns into a JSON list. Attribute holders wrap
 * a TypedArray that must be released through recycle2 once done.
 */
package app.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Build;
import android.provider.FontsContract;
import android.util.AttributeSet;
import android.util.Log;
import android.util.LruCache;
import android.util.TypedValue;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;

import androidx.savedstate.SavedStateRegistry;

import app.card.CardKeys;
import app.cert.StatusUtil;
import app.codec.segment.ResponseApdu;
import app.codec.tlv.TlvNode;
import app.compat.ViewCompat;
import app.fontxml.FontFamilyEntry;
import app.fontxml.FontXmlParser;
import app.json.JsonList;
import app.json.JsonMap;
import app.styleables.StyleableIds;
import app.typeface.TypefaceFactory;
import app.view.TintableImageView;
import app.widget.DrawableUtil;
import app.widget.TintState;
import appcompat.AppCompatResources;
import driverlicense.JisCharacter;
import widget.DrawableManager;
import widget.ExtensionHolder;

import java.io.IOException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Holds three untyped slots whose meaning depends on tag. Tag 0 holds a context, a location
 * manager and a DaylightState. Tag 1 holds char-pair bytes, the decoded JisCharacter[] and a
 * SavedStateRegistry.
 * Tag 2 holds a version, a hash algorithm name and a map from number to digest. Tag 3 holds a
 * public key, signature bytes and the first 270 bytes of the outer value. Tag 4 holds an ImageView
 * and tint states. Tag 5 holds reflected methods. Tag 6 holds a Context and a TypedArray. Tag 7
 * holds date, code and address strings. Methods cast the slots without checking tag, so calling
 * one on the wrong kind throws ClassCastException.
 */
public final class TaggedHolder {
    public static TaggedHolder instance;

    // Selects which kind of data the three slots below hold.
    public final int tag;
	public Object target = null;
	public Object payload = null;
	public Object extra = null;

    /**
     * Needs API level below 29, because ensureLegacyApi throws UnsupportedClassVersionError first
     * on newer levels. Each lookup is separate, so one missing method leaves only its own slot
     * null.
     */
    public TaggedHolder() {
        this.tag = 5;

        ensureLegacyApi();
        try {
            // getDeclaredMethod finds the non-public text-change hooks declared on
            // AutoCompleteTextView itself, while ensureImeVisible is looked up with getMethod,
            // which searches public methods including inherited ones.
            Method doBeforeTextChanged = AutoCompleteTextView.class.getDeclaredMethod("doBeforeTextChanged");
            this.target = doBeforeTextChanged;
            doBeforeTextChanged.setAccessible(true);
            } catch (NoSuchMethodException ignored) {
        }
        try {
            Method doAfterTextChanged = AutoCompleteTextView.class.getDeclaredMethod("doAfterTextChanged");
            this.payload = doAfterTextChanged;
            doAfterTextChanged.setAccessible(true);
            } catch (NoSuchMethodException ignored) {
        }
        try {
            Method ensureImeVisible = AutoCompleteTextView.class.getMethod("ensureImeVisible", boolean.class);
            this.extra = ensureImeVisible;
            ensureImeVisible.setAccessible(true);
        } catch (NoSuchMethodException ignored) {
        }
    }

	public TaggedHolder(byte[] bytes, SavedStateRegistry cardReader) throws IOException {
        this.tag = 1;
		this.target = bytes;
		// decodeCharPairs reads target, so bytes must be stored first; an odd length throws
		// IOException before the registry is stored.
		decodeCharPairs();
		this.extra = cardReader;
	}

	public TaggedHolder(byte[] bytes, int tag) throws IOException {
        this.tag = tag;
        // Tags other than 2, 3 and 7 fall to the default branch and decode the bytes as character
        // pairs, like the tag 1 constructor but with no registry.
        switch (tag) {
            case 2:
                this.extra = new LinkedHashMap();
                // Expects a sequence of a version integer, an algorithm sequence whose first
                // element's string form becomes the name, and a sequence of (number, digest)
                // pairs; any other shape throws ClassCastException.
                ASN1Sequence sequence = (ASN1Sequence) ASN1Primitive.fromByteArray(bytes);
                this.target = (ASN1Integer) sequence.getObjectAt(0);
                this.payload = ((ASN1Sequence) sequence.getObjectAt(1)).getObjectAt(0).toString();
                Enumeration objects = ((ASN1Sequence) sequence.getObjectAt(2)).getObjects();
                while (objects.hasMoreElements()) {
                    ASN1Sequence entrySequence = (ASN1Sequence) objects.nextElement();
                    // Keys are the number's int value, and the LinkedHashMap keeps entry order for
                    // toString; a repeated number replaces the earlier digest but keeps its first
                    // position.
                    ASN1Integer number = (ASN1Integer) entrySequence.getObjectAt(0);
                    ASN1OctetString digest = (ASN1OctetString) entrySequence.getObjectAt(1);
                    ((LinkedHashMap) this.extra).put(number.getValue().intValue(), digest.getOctets());
                    }
                return;
            case 3:
                // The outer TLV's value itself holds TLVs: the first carries the key and the
                // second the signature, read in that order from the same reader.
                TlvNode outer = new ResponseApdu((byte) 0, bytes, 3).readTlv();
                ResponseApdu responseApdu2 = new ResponseApdu((byte) 0, outer.value, 3);
                byte[] keyBytes = responseApdu2.readTlv().value;
                PublicKey publicKey = null;
                try {
                    // The key is read as two implicitly tagged integers; an IOException or
                    // key-spec failure leaves the key slot null while the signature and prefix are
                    // still stored.
                    ASN1InputStream keyStream = new ASN1InputStream(keyBytes);
                    // The exponent is stored first, the modulus second.
                    BigInteger exponent = ASN1Integer.getInstance((ASN1TaggedObject) keyStream.readObject(), false).getValue();
                    // getPositiveValue reads the modulus bytes as unsigned, so a leading byte with
                    // its high bit set does not make the modulus negative.
                    BigInteger modulus = ASN1Integer.getInstance((ASN1TaggedObject) keyStream.readObject(), false).getPositiveValue();
                    RSAPublicKeySpec keySpec = new RSAPublicKeySpec(modulus, exponent);
                    publicKey = KeyFactory.getInstance("RSA").generatePublic(keySpec);
                } catch (IOException | GeneralSecurityException e) {
                }
                this.target = publicKey;
                this.payload = responseApdu2.readTlv().value;
                // copyOfRange pads with zero bytes when the outer value is shorter than 270 bytes,
                // so this slot is always 270 bytes long.
                this.extra = Arrays.copyOfRange(outer.value, 0, 270);
                return;
            case 7:
                ResponseApdu responseApdu3 = new ResponseApdu((byte) 0, bytes, 3);
                // Reads nodes until the reader returns null: tags 18, 19 and 20 fill target,
                // payload and extra, other tags are skipped, and a repeated tag overwrites the
                // earlier value. A value that is empty after trimming leaves its slot null.
                while (true) {
                    TlvNode node = responseApdu3.readTlv();
                    if (node == null) {
                        return;
                    }
                    int nodeTag = node.tag;
                    if (nodeTag == 18) {
                        String date = node.decodeText().trim();
                        this.target = date;
                        if (date.length() == 0) {
                            this.target = null;
                        }
                    } else if (nodeTag == 19) {
                        String code = node.decodeText().trim();
                        this.payload = code;
                        if (code.length() == 0) {
                            this.payload = null;
                        }
                    } else if (nodeTag == 20) {
                        String address = node.decodeText().trim();
                        this.extra = address;
                        if (address.length() == 0) {
                            this.extra = null;
                        }
                    }
                }
            default:
				// payload receives the decoded JisCharacter[] and extra stays null, so
				// buildDocument marks every external character missing.
				this.target = bytes;
				decodeCharPairs();
				return;
        }
	}

    /**
     * The tint slots start empty: applyImageTint creates extra on demand and reads payload only if
     * something has set it.
     */
    public TaggedHolder(ImageView imageView) {
        this.tag = 4;
        this.target = imageView;
    }

    public TaggedHolder(Context context, LocationManager locationManager) {
        this.tag = 0;
        this.extra = new DaylightState();
        this.target = context;
        this.payload = locationManager;
    }

    public TaggedHolder(Context context, TypedArray typedArray) {
        this.tag = 6;
        this.target = context;
        this.payload = typedArray;
    }
    /**
     * Wraps obtainStyledAttributes in a tag 6 holder; the caller must release it with recycle2
     * when done, as applyImageAttributes does in finally.
     */
    public static TaggedHolder obtain(Context context, AttributeSet attrs, int[] set, int defStyleAttr, int defStyleRes) {
        return new TaggedHolder(context, context.obtainStyledAttributes(attrs, set, defStyleAttr, defStyleRes));
    }
    public static void ensureLegacyApi() {
        if (Build.VERSION.SDK_INT < 29) {
             return;
        }
        throw new UnsupportedClassVersionError("This function can only be used for API Level < 29.");
    }

    /**
     * Reapplies tint to the image's drawable. On API 21 the view's own tint list and mode are
     * copied into a TintState kept in extra and used when either is present; otherwise, and on
     * every other level, the TintState in payload is used if set. With no drawable nothing is
     * tinted.
     */
    public void applyImageTint() {
        PorterDuff.Mode supportImageTintMode;
        ColorStateList supportImageTintList;
        ImageView imageView = (ImageView) this.target;
        Drawable drawable = imageView.getDrawable();
        if (drawable != null) {
            DrawableUtil.fixDrawable(drawable);
        }
        if (drawable != null) {
            int i = Build.VERSION.SDK_INT;
            if (i == 21) {
                // extra is reused across calls as scratch and reset each time, so tint from a
                // previous call is not carried over.
                if (this.extra == null) {
                    this.extra = new TintState();
                }
                TintState tintState = (TintState) this.extra;
                tintState.tintList = null;
                tintState.hasTintList = false;
                tintState.tintMode = null;
                tintState.hasTintMode = false;
                if (i >= 21) {
                    supportImageTintList = imageView.getImageTintList();
                } else {
                    supportImageTintList = imageView instanceof TintableImageView ?
                            ((TintableImageView) imageView).getSupportImageTintList() : null;
                }
                if (supportImageTintList != null) {
                    tintState.hasTintList = true;
                    tintState.tintList = supportImageTintList;
                }
                if (i >= 21) {
                    supportImageTintMode = imageView.getImageTintMode();
                } else {
                    supportImageTintMode = imageView instanceof TintableImageView ?
                            ((TintableImageView) imageView).getSupportImageTintMode() : null;
                }
                if (supportImageTintMode != null) {
                    tintState.hasTintMode = true;
                    tintState.tintMode = supportImageTintMode;
                }
                // Returning here skips payload, so the view's own tint wins over the stored one.
                if (tintState.hasTintList || tintState.hasTintMode) {
                    DrawableManager.tintDrawable(drawable, tintState, imageView.getDrawableState());
                    return;
                }
            }
            TintState imageTint = (TintState) this.payload;
            if (imageTint != null) {
                DrawableManager.tintDrawable(drawable, imageTint, imageView.getDrawableState());
            }
        }
    }

    /**
     * Turns the decoded characters into a JSON list string with one object per character, in
     * order; an empty character array gives an empty list.
     */
    public String buildDocument() throws IOException {
        JsonMap entry;
        JsonList list = new JsonList();
        for (JisCharacter character : (JisCharacter[]) this.payload) {
            // externalCode 0 marks an ordinary character, emitted as text/plain with its code
            // narrowed to a single char.
            if (character.externalCode == 0) {
                entry = new JsonMap();
                entry.put("type", "text/plain");
                entry.put("value", String.valueOf((char) character.character));
            } else {
                // External characters 65521..65527 are resolved through the card reader; one it
                // does not hold is marked missing.
                SavedStateRegistry cardReader = (SavedStateRegistry) this.extra;
                if (cardReader != null && 65521 <= character.externalCode && character.externalCode <= 65527
                        && cardReader.getFile(character.externalCode - 65521) != null) {
                    // The reader index runs 0..6, e.g. code 65523 selects index 2.
                    entry = cardReader.getFile(character.externalCode - 65521).toDescriptor();
                } else {
                    entry = new JsonMap();
                    entry.put("type", "image/x-missing");
                }
            }
            // Stops a null from toDescriptor here, so the list never holds a null entry.
            if (entry == null) {
                throw new NullPointerException("value is null");
            }
            list.items.add(entry);
        }
        return list.toString();
    }


    /**
     * Loads the font named by attribute index. A missing resource id or a restricted context
     * returns null without touching the callback; every other outcome ends in onLoaded, onFailed
     * or a thrown NotFoundException, except the font-family branch, which passes the callback on
     * to createFromFamily.
     */
    public Typeface loadFont(int index, int styleDflt, ExtensionHolder asyncFontCallback) {
        int resId = ((TypedArray)this.payload).getResourceId(index, 0);
        if (resId == 0) {
            return null;
        }
        // extra is created once and reused as the TypedValue scratch for every font lookup on this
        // holder.
        if (this.extra == null) {
            this.extra = new TypedValue();
        }
        TypedValue value = (TypedValue) this.extra;
        Context context = (Context) this.target;
        if (context.isRestricted()) {
            return null;
        }
        Resources resources = context.getResources();
        // Resolving references follows attribute indirections to the final font resource, whose
        // string value is its path inside the package.
        resources.getValue(resId, value, true);
        CharSequence charSequence = value.string;
        if (charSequence == null) {
            throw new Resources.NotFoundException("Resource \"" + resources.getResourceName(resId) + "\" (" + Integer.toHexString(resId) + ") is not a Font: " + value);
        }
        String fontPath = charSequence.toString();
        // Only packaged resource paths are loaded here; any other path is reported as a load
        // failure.
        if (!fontPath.startsWith("res/")) {
            asyncFontCallback.onFailed(FontsContract.FontRequestCallback.FAIL_REASON_FONT_LOAD_ERROR);
            return null;
        }

        LruCache<String, Typeface> cache = TypefaceFactory.cache;
        // The cache key combines resources, resource id and style, so the same font at another
        // style is loaded and cached separately.
        Typeface loadTypeface = cache.get(TypefaceFactory.cacheKey(resources, resId, styleDflt));
        if (loadTypeface != null) {
            asyncFontCallback.onLoaded(loadTypeface);
            return loadTypeface;
            } else  {
            try {
                // XML fonts are parsed as a font family and built by createFromFamily; their
                // result is not put into the cache on this path.
                if (fontPath.toLowerCase().endsWith(".xml")) {
                     FontFamilyEntry family = FontXmlParser.parse(resources.getXml(resId), resources);
                    if (family == null) {
                        Log.e("ResourcesCompat", "Failed to find font-family tag");
                        asyncFontCallback.onFailed(FontsContract.FontRequestCallback.FAIL_REASON_FONT_LOAD_ERROR);
                        return null;
                    }
                    return TypefaceFactory.createFromFamily(context, family, resources, resId, styleDflt, asyncFontCallback);
                }
                Typeface typeface = TypefaceFactory.impl.createFromFontFile(context, resources, resId, fontPath, styleDflt);
                loadTypeface = typeface;
                if (typeface != null) {
                    // Only a non-null typeface is cached, so a failed load is tried again on the
                    // next call.
                    cache.put(TypefaceFactory.cacheKey(resources, resId, styleDflt), typeface);
                }
                if (loadTypeface != null) {
                    asyncFontCallback.onLoaded(loadTypeface);
                } else {
                    asyncFontCallback.onFailed(FontsContract.FontRequestCallback.FAIL_REASON_FONT_LOAD_ERROR);
                }

                return loadTypeface;
                } catch (XmlPullParserException e) {
                Log.e("ResourcesCompat", "Failed to parse xml resource " + fontPath, e);
            } catch (IOException e) {
                Log.e("ResourcesCompat", "Failed to read xml resource " + fontPath, e);
            }
            // Reached only after a parse or read exception; both are logged and reported as a load
            // failure.
            asyncFontCallback.onFailed(FontsContract.FontRequestCallback.FAIL_REASON_FONT_LOAD_ERROR);
            }
            return null;
    }

    /**
     * Reads the image attributes: index 1 supplies a drawable when the view has none, index 2 a
     * tint list and index 3 a tint mode. From API 21 the platform tint setters are used; below it
     * only a TintableImageView receives them.
     */
    public void applyImageAttributes(AttributeSet attributeSet, int styleAttributeId) {
        ColorStateList colorStateList;
        ImageView imageView = (ImageView) this.target;
        Context context = imageView.getContext();
        int[] attrSet6 = StyleableIds.attrSet6;
        TaggedHolder attributes = obtain(context, attributeSet, attrSet6, styleAttributeId, 0);
        ViewCompat.saveAttributeData(imageView, imageView.getContext(), attrSet6, attributeSet, (TypedArray) attributes.payload, styleAttributeId);
        try {
            Drawable drawable2 = imageView.getDrawable();
            TypedArray typedArray = (TypedArray) attributes.payload;
            // An existing drawable is kept; the resource is applied only when the view has no
            // image.
            if (drawable2 == null) {
                int resourceId = typedArray.getResourceId(1, -1);
                if (resourceId != -1) {
                    drawable2 = AppCompatResources.getDrawable(imageView.getContext(), resourceId);
                    if (drawable2 != null) {
                        imageView.setImageDrawable(drawable2);
                    }
                }
            }
            if (drawable2 != null) {
                DrawableUtil.fixDrawable(drawable2);
            }
            if (typedArray.hasValue(2)) {
                int i = Build.VERSION.SDK_INT;
                ColorStateList colorStateList2 = attributes.getColorStateList(2);
                if (i >= 21) {
                    imageView.setImageTintList(colorStateList2);
                    // On API 21 only, with both a drawable and a tint list present, the drawable
                    // is given the view's current state if stateful and set on the view again,
                    // reapplying it with the new tint.
                    if (i == 21) {
                        Drawable drawable3 = imageView.getDrawable();
                        colorStateList = imageView.getImageTintList();
                        if (drawable3 != null && colorStateList != null) {
                            if (drawable3.isStateful()) {
                                drawable3.setState(imageView.getDrawableState());
                            }
                            imageView.setImageDrawable(drawable3);
                        }
                    }
                } else if (imageView instanceof TintableImageView) {
                    ((TintableImageView) imageView).setSupportImageTintList(colorStateList2);
                }
            }
            if (typedArray.hasValue(3)) {
                int i2 = Build.VERSION.SDK_INT;
                // parseTintMode gets -1 for a missing value and null as its fallback mode.
                PorterDuff.Mode mode = DrawableUtil.parseTintMode(typedArray.getInt(3, -1), null);
                if (i2 >= 21) {
                    imageView.setImageTintMode(mode);
                    // The same API 21 refresh as for the tint list, still keyed on a tint list
                    // being present even though only the mode changed.
                    if (i2 == 21) {
                        Drawable drawable4 = imageView.getDrawable();
                        colorStateList = imageView.getImageTintList();
                        if (drawable4 != null && colorStateList != null) {
                            if (drawable4.isStateful()) {
                                drawable4.setState(imageView.getDrawableState());
                            }
                            imageView.setImageDrawable(drawable4);
                        }
                    }
                } else if (imageView instanceof TintableImageView) {
                    ((TintableImageView) imageView).setSupportImageTintMode(mode);
                }
            }
        } finally {
            // Recycling in finally releases the TypedArray even when a setter throws; attributes
            // must not be read afterwards.
            attributes.recycle2();
        }
    }

    /**
     * Tries AppCompatResources for a referenced resource first and falls back to the TypedArray's
     * own value when the index has no value, holds no resource id, or the lookup returns null.
     */
    public ColorStateList getColorStateList(int index) {
        ColorStateList colorStateList;
        TypedArray typedArray = (TypedArray) this.payload;
        if (typedArray.hasValue(index)) {
            int resourceId = typedArray.getResourceId(index, 0);
            if (resourceId != 0 && (colorStateList = AppCompatResources.getColorStateList((Context) this.target, resourceId)) != null) {
                return colorStateList;
            }
        }
        return typedArray.getColorStateList(index);
    }

    /**
     * Unlike getColorStateList, a nonzero resource id returns the AppCompatResources result even
     * when it is null; the TypedArray is used only when there is no resource id.
     */
    public Drawable getDrawable(int index) {
        TypedArray typedArray = (TypedArray) this.payload;
        if (typedArray.hasValue(index)) {
            int resourceId = typedArray.getResourceId(index, 0);
            if (resourceId != 0) {
                return AppCompatResources.getDrawable((Context) this.target, resourceId);
            }
        }
        return typedArray.getDrawable(index);
    }

    /**
     * Loads through the shared DrawableManager under its lock; with no value or no resource id it
     * returns null instead of falling back to the TypedArray.
     */
    public Drawable getCachedDrawable(int index) {
        TypedArray typedArray = (TypedArray) this.payload;
        if (typedArray.hasValue(index)) {
            int resourceId = typedArray.getResourceId(index, 0);
            if (resourceId != 0) {
                 DrawableManager drawableManager = DrawableManager.get();
                Context context = (Context) this.target;
                synchronized (drawableManager) {
                    return drawableManager.resourceManager.getDrawable(context, resourceId, true);
                }
            }
        }
        return null;
    }

    public void recycle2() {
        ((TypedArray) this.payload).recycle();
    }

    @Override
    public String toString() {
        // Formats the decoded data for tags 1, 2, 3 and 7; any other tag uses Object.toString.
        switch (this.tag) {
            case 1:
                StringBuilder sb = new StringBuilder();
                for (JisCharacter character : (JisCharacter[]) this.payload) {
                    sb.append(character.toString());
                }
                return sb.toString();
            case 2:
                StringBuffer stringBuffer = new StringBuffer("EPSecurityObject:\n");
                stringBuffer.append("  Version: " + ((ASN1Integer) this.target) + "\n");
                stringBuffer.append("  HashAlgorithm: " + ((String) this.payload) + "\n");
                // Entries print in map order, with the key padded to two columns and the digest as
                // hex, e.g. key 5 gives a line starting with three spaces, then "5: ".
                for (Map.Entry entry : (Set<Map.Entry>) ((LinkedHashMap) this.extra).entrySet()) {
                    stringBuffer.append(String.format(Locale.US, "  %2d: %s", entry.getKey(), CardKeys.toHex("", (byte[]) entry.getValue())) + "\n");
                }
                return stringBuffer.toString();
            case 3:
                StringBuffer stringBuffer2 = new StringBuffer("INAuthKey:\n");
                // Each part prints only when its slot is set, so a key that failed to parse is
                // simply left out.
                if (this.target != null) {
                    stringBuffer2.append("  公開鍵: " + ((PublicKey) this.target) + "\n");
                }
                if (this.payload != null) {
                    stringBuffer2.append("  署名データ:" + CardKeys.toHex("", (byte[]) this.payload) + "\n");
                }
                if (this.extra != null) {
                    stringBuffer2.append("  ハッシュC:" + CardKeys.toHex("", (byte[]) this.extra) + "\n");
                }
                return stringBuffer2.toString();
            case 7:
                StringBuffer stringBuffer3 = new StringBuffer("RCAddress:\n");
                StringBuilder builder = StatusUtil.appendAndCopy(new StringBuilder("  Date: "), (String) this.target, "\n", stringBuffer3, "  Code: ");
                stringBuffer3.append(StatusUtil.appendAndCopy(builder, (String) this.payload, "\n", stringBuffer3, "  Address: ").append((String) this.extra).append("\n").toString());
                return stringBuffer3.toString();
        }
        return super.toString();
    }

	// Each pair of bytes forms one character.
	public void decodeCharPairs() throws IOException {
        // Works on target, so it must run after target is set; the result replaces payload.
        ArrayList<JisCharacter> characters = new ArrayList<>();
        byte[] bytes = (byte[]) this.target;
        // An odd length is rejected before any decoding, so payload is left unchanged.
        if (bytes.length % 2 != 0) {
             throw new IOException("invalid jis: odd buffer");
        }
        int i2 = 0;
        while (true) {
            int i3 = i2 + 1;
            // Each step takes the next two bytes as unsigned 0..255 values, e.g. bytes 0x30 0x21
            // give JisCharacter(48, 33). The loop ends when no full pair remains, so an empty
            // array yields an empty JisCharacter[].
            if (i3 < bytes.length) {
                int i4 = bytes[i2] & 255;
                int second = bytes[i3] & 255;
                characters.add(new JisCharacter(i4, second));
                i2 += 2;
            } else {
                this.payload = characters.toArray(new JisCharacter[0]);
                return;
            }
        }
    }
}
