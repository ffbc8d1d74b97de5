/*
 * Holds one set of personal attributes, or, for type 2, tables of drawable resource ids that
 * getIconTint uses to choose tints. The byte[] constructor fills a type 1 profile from a nested
 * TLV record and hashes part of that record. fromCertificate fills a type 0 profile from otherName
 * entries in a certificate's subject alternative names, keyed by object identifier. The label and
 * masked-text methods cast fields to String, and getIconTint casts them to int[], so each method
 * works only on the kind of profile whose fields hold that runtime type. tintDrawable and
 * buildColorStateList keep no state of their own.
 */
package app.cert;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;

import app.card.CardKeys;
import app.codec.segment.ResponseApdu;
import color.ColorBlend;
import appcompat.AppCompatResources;
import app.codec.tlv.TlvNode;
import widget.ColorFilterCache;
import widget.DrawableSupport;
import widget.ThemeColors;
import widget.TintManager;

import java.io.IOException;
import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;

/**
 * Depending on {@link #type} the fields hold either tint resource id tables (type 2),
 * attributes taken from a certificate (type 0) or attributes read from card data (type 1).
 */
public final class CertificateProfile {
    public final int type;
    /**
     * Each of these six fields is Serializable so that it can hold an int[] table, a String or a
     * byte[]. Readers cast a field to the type they expect and throw ClassCastException when the
     * profile kind differs.
     */
    public Serializable name;
    public Serializable address;
    public Serializable birthDate;
    public Serializable gender;
    public Serializable header;
    public Serializable attributesDigest;

    /**
     * Only type 2 fills fields here. Any other type leaves all six fields null for a later filler
     * such as fromCertificate.
     */
    public CertificateProfile(int type) {
        this.type = type;
        switch (type) {
            case 2:
                this.name = new int[]{2131165267, 2131165265, 2131165184};
                this.address = new int[]{2131165208, 2131165249, 2131165215, 2131165210, 2131165211, 2131165214, 2131165213};
                this.birthDate = new int[]{2131165264, 2131165266, 2131165201, 2131165257, 2131165258, 2131165260, 2131165262, 2131165259, 2131165261, 2131165263};
                this.gender = new int[]{2131165239, 2131165199, 2131165238};
                this.header = new int[]{2131165255, 2131165268};
                this.attributesDigest = new int[]{2131165187, 2131165193, 2131165188, 2131165194};
                return;
            default:
                return;
        }
    }

    /**
     * Scans the whole array without stopping at the first hit and reports whether id occurs at
     * least once. An empty array gives false, and a null array throws NullPointerException.
     */
    public static boolean contains(int[] ids, int id) {
        boolean found = false;
        for (int candidate : ids) {
            if (candidate == id) {
                found = true;
            }
        }
        return found;
    }

    public final String getGenderLabel() {
        String str = (String) this.gender;
        // The switch on hashCode narrows the case and equals confirms it. "1", "2" and "9" hash to
        // 49, 50 and 57, their character codes. A different string with the same hash falls back
        // to the unknown label, and a null gender throws NullPointerException.
        switch (str.hashCode()) {
            case 49:
                return !str.equals("1") ? "不明" : "男性";
            case 50:
                return !str.equals("2") ? "不明" : "女性";
            case 57:
                return !str.equals("9") ? "不明" : "適用不能";
            default:
                return "不明";
        }
    }

    /**
     * Treats address as a mask over name: every '1' at index i adds name's character i in corner
     * brackets, joined by と after the first. For name "ABC" and mask "101" the result is 「A」と「C」.
     * Returns an empty string when either field is null or the mask has no '1'. name must be
     * longer than the index of the last '1', or charAt throws.
     */
    public final String getMaskedNameText() {
        StringBuilder sb = new StringBuilder();
        if ((String) this.name == null) {
            return "";
        }
        if ((String) this.address == null) {
            return "";
        }
        String chars = (String) this.name;
        String mask = (String) this.address;
        for (int index = 0; index < mask.length(); index++) {
            if (mask.charAt(index) == '1') {
                sb.append(sb.length() == 0 ? "「" : "と「");
                sb.append(String.valueOf(chars.charAt(index)));
                sb.append("」");
            }
        }
        return sb.toString();
    }

    /**
     * Uses the same masking as getMaskedNameText, with header as the characters and
     * attributesDigest as the mask. It works only when both fields hold Strings, as a type 0
     * profile's do.
     */
    public final String getMaskedHeaderText() {
        StringBuilder sb = new StringBuilder();
        if ((String) this.header == null) {
            return "";
        }
        if ((String) this.attributesDigest == null) {
            return "";
        }
        String chars = (String) this.header;
        String mask = (String) this.attributesDigest;
        for (int index = 0; index < mask.length(); index++) {
            if (mask.charAt(index) == '1') {
                sb.append(sb.length() == 0 ? "「" : "と「");
                sb.append(String.valueOf(chars.charAt(index)));
                sb.append("」");
            }
        }
        return sb.toString();
    }

    /**
     * Returns the tint list for a drawable resource id, or null when no case matches. Single ids
     * are tested first, then membership in the address, header and attributesDigest tables. Those
     * tables must be the int[] arrays set by the type 2 constructor; a null or String field throws
     * once the lookup reaches it.
     */
    public final ColorStateList getIconTint(Context context, int resId) {
        if (resId == 2131165204) {
            return AppCompatResources.getColorStateList(context, 2131034133);
        }
        if (resId == 2131165254) {
            return AppCompatResources.getColorStateList(context, 2131034136);
        }
        if (resId == 2131165253) {
            // A ColorStateList returns the color of the first state set that matches. So the
            // disabled entry comes before checked, and the empty state set comes last as the
            // catch-all default.
            int[][] states = new int[3][];
            int[] colors = new int[3];
            ColorStateList list = ThemeColors.getColorStateList(context, 2130903125);
            // A stateful theme list supplies its own disabled and default colors. Otherwise the
            // disabled color comes from getDisabledColor and the default is the plain theme color.
            if (list != null && list.isStateful()) {
                states[0] = ThemeColors.DISABLED_STATES;
                colors[0] = list.getColorForState(states[0], 0);
                states[1] = ThemeColors.CHECKED_STATES;
                colors[1] = ThemeColors.getColor(context, 2130903119);
                states[2] = ThemeColors.EMPTY_STATES;
                colors[2] = list.getDefaultColor();
            } else {
                states[0] = ThemeColors.DISABLED_STATES;
                colors[0] = ThemeColors.getDisabledColor(context, 2130903125);
                states[1] = ThemeColors.CHECKED_STATES;
                colors[1] = ThemeColors.getColor(context, 2130903119);
                states[2] = ThemeColors.EMPTY_STATES;
                colors[2] = ThemeColors.getColor(context, 2130903125);
            }
            return new ColorStateList(states, colors);
        } else if (resId == 2131165192) {
            return buildColorStateList(context, ThemeColors.getColor(context, 2130903118));
        } else {
            if (resId == 2131165186) {
                // A base color of 0 is fully transparent in ARGB, so the default state is
                // transparent. Pressed and focused use the highlight composited with it.
                return buildColorStateList(context, 0);
            }
            if (resId == 2131165191) {
                return buildColorStateList(context, ThemeColors.getColor(context, 2130903116));
            }
            if (resId == 2131165251 || resId == 2131165252) {
                return AppCompatResources.getColorStateList(context, 2131034135);
            }
            if (contains((int[]) this.address, resId)) {
                return ThemeColors.getColorStateList(context, 2130903121);
            }
            if (contains((int[]) this.header, resId)) {
                return AppCompatResources.getColorStateList(context, 2131034132);
            }
            if (contains((int[]) this.attributesDigest, resId)) {
                return AppCompatResources.getColorStateList(context, 2131034131);
            }
            if (resId == 2131165248) {
                return AppCompatResources.getColorStateList(context, 2131034134);
            }
            return null;
        }
    }

    /**
     * Builds a four-state list from a base color. Disabled uses the theme's disabled color,
     * pressed and focused both use the highlight composited with the base, and the final empty
     * state set returns the base itself. Because the first matching set wins, the catch-all must
     * stay last.
     */
    public static ColorStateList buildColorStateList(Context context, int color) {
        int highlight = ThemeColors.getColor(context, 2130903120);
        int disabled = ThemeColors.getDisabledColor(context, 2130903118);
        int[] colors = new int[4];
        colors[0] = disabled;
        colors[1] = ColorBlend.composite(highlight, color);
        colors[2] = ColorBlend.composite(highlight, color);
        colors[3] = color;
        return new ColorStateList(new int[][]{ThemeColors.DISABLED_STATES, ThemeColors.PRESSED_STATES, ThemeColors.FOCUSED_STATES, ThemeColors.EMPTY_STATES}, colors);
    }

    @Override
    public String toString() {
        // Only type 1 gets the labelled dump. Other types fall back to Object's
        // class-name-and-hash text.
        switch (this.type) {
            case 1: {
                StringBuffer stringBuffer = new StringBuffer("INTextAttributes:\n");
                stringBuffer.append("  ヘッダ: " + CardKeys.toHex("", (byte[]) this.header) + "\n");
                StringBuilder sb = new StringBuilder();
                sb.append("  氏名: ");
                sb.append((String) this.name);
                sb.append("\n");
                stringBuffer.append(sb.toString());
                stringBuffer.append("  住所: " + (String) this.address + "\n");
                stringBuffer.append("  生年月日: " + (String) this.birthDate + "\n");
                stringBuffer.append("  性別: ");
                String str = (String) this.gender;
                // Unlike getGenderLabel, code "9" is not mapped here and prints the unknown label.
                stringBuffer.append(!str.equals("1") ? !str.equals("2") ? "不明" : "女性" : "男性");
                stringBuffer.append("\n");
                return stringBuffer.toString();
            }
            default:
                return super.toString();
        }
    }

    /**
     * Expects data to be one outer TLV whose value is a run of child TLVs. readTlv returns null
     * once the children are used up, which ends the loop.
     */
    public CertificateProfile(byte[] data) throws IOException {
        this.type = 1;
        TlvNode root = new ResponseApdu((byte) 0, data, 3).readTlv();
        ResponseApdu responseApdu = new ResponseApdu((byte) 0, root.value, 3);
        while (true) {
            TlvNode tlv = responseApdu.readTlv();
            if (tlv == null) {
                break;
            }
            // Tag 33 keeps the raw header bytes, tags 34 to 37 are decoded to text, and any other
            // tag is skipped. A repeated tag overwrites the earlier value.
            int tag = tlv.tag;
            if (tag != 33) {
                switch (tag) {
                    case 34:
                        this.name = tlv.decodeText();
                        break;
                    case 35:
                        this.address = tlv.decodeText();
                        break;
                    case 36:
                        this.birthDate = tlv.decodeText();
                        break;
                    case 37:
                        this.gender = tlv.decodeText();
                        break;
                }
            } else {
                this.header = tlv.value;
            }
        }
        try {
            MessageDigest instance = MessageDigest.getInstance("SHA256");
            byte[] value = root.value;
            // The digest covers root.value from byte 11 to the end. A value exactly 11 bytes long
            // hashes an empty range, and a shorter one makes copyOfRange throw
            // IllegalArgumentException.
            instance.update(Arrays.copyOfRange(value, 11, value.length));
            this.attributesDigest = instance.digest();
        } catch (NoSuchAlgorithmException e) {
            this.attributesDigest = null;
            throw new IOException(e);
        }
    }

    /**
     * Returns null when the certificate has no subject alternative names. Otherwise it returns a
     * type 0 profile whose fields stay null for any identifier that is absent.
     */
    public static CertificateProfile fromCertificate(X509Certificate certificate) throws CertificateParsingException, IOException {
        Collection<List<?>> subjectAlternativeNames = certificate.getSubjectAlternativeNames();
        if (subjectAlternativeNames == null) {
            return null;
        }
        CertificateProfile certificateProfile = new CertificateProfile(0);
        for (List<?> list : subjectAlternativeNames) {
            // only otherName entries (type 0) carry the attributes
            if (((Integer) list.get(0)).intValue() != 0) {
                continue;
            }
            // For an otherName entry the platform returns the entry's DER bytes. The outer tagged
            // object implicitly holds a sequence of the type identifier and a tagged value, and
            // the first element of that value's inner sequence is the attribute.
            ASN1Sequence instance = ASN1Sequence.getInstance((ASN1TaggedObject) ASN1Primitive.fromByteArray((byte[]) list.get(1)), false);
            ASN1ObjectIdentifier identifier = (ASN1ObjectIdentifier) instance.getObjectAt(0);
            ASN1Object object = (ASN1Object) ASN1Sequence.getInstance((ASN1TaggedObject) instance.getObjectAt(1), false).getObjectAt(0);
            String oid = identifier.toString();
            // Each listed identifier fills one field with the ASN.1 object's toString text, so
            // attributesDigest becomes a String here rather than the byte[] the card-data
            // constructor stores. Unknown identifiers are ignored, and repeats overwrite.
            switch (oid) {
                case "1.2.392.200149.8.5.5.1":
                    certificateProfile.name = object.toString();
                    break;
                case "1.2.392.200149.8.5.5.2":
                    certificateProfile.address = object.toString();
                    break;
                case "1.2.392.200149.8.5.5.3":
                    certificateProfile.birthDate = object.toString();
                    break;
                case "1.2.392.200149.8.5.5.4":
                    certificateProfile.gender = object.toString();
                    break;
                case "1.2.392.200149.8.5.5.5":
                    certificateProfile.header = object.toString();
                    break;
                case "1.2.392.200149.8.5.5.6":
                    certificateProfile.attributesDigest = object.toString();
                    break;
                default:
                    break;
            }
        }
        return certificateProfile;
    }

    /**
     * Mutates the drawable first when possible, so the filter lands on its own state instead of
     * state shared with other drawables from the same resource. The filter cache lookup holds the
     * TintManager class lock.
     */
    public static void tintDrawable(Drawable drawable, int color) {
        PorterDuff.Mode mode = TintManager.DEFAULT_MODE;
        if (DrawableSupport.canMutate(drawable)) {
            drawable = drawable.mutate();
        }
        PorterDuffColorFilter filter;
        synchronized (TintManager.class) {
            filter = ColorFilterCache.getFilter(color, mode);
        }
        drawable.setColorFilter(filter);
    }
}
