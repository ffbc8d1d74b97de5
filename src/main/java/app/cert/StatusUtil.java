/*
 * Static helpers: a map insert that returns a chosen character, a StringBuilder flush into a
 * StringBuffer, a one-to-zero-based index shift, and labels for type codes 1 to 6.
 */
package app.cert;

public abstract class StatusUtil {
    public static Character putMapping(int value, CharacterMap map, Character character, char returnChar) {
        map.put(character, value);
        return returnChar;
    }

    public static StringBuilder appendAndCopy(StringBuilder strBuilder, String target, String oldValue, StringBuffer strBuffer, String newValue) {
        strBuilder.append(target);
        strBuilder.append(oldValue);
        strBuffer.append(strBuilder.toString());
        return new StringBuilder(newValue);
    }

    public static int toZeroBased(int i) {
        // Zero throws NullPointerException through throw null; 5 gives 4.
        if(i == 0) throw null; else return i - 1;
    }

    public static String typeLabel(int type) {
        switch(type) {
            case 1:
                return "UNKNOWN";
            case 2:
                return "IN";
            case 3:
                return "JUKI";
            case 4:
                return "DL";
            case 5:
                return "EP";
            case 6:
                return "RC";
            default:
                // Unlisted codes return the text "null", not a null reference.
                return "null";
        }
    }
}
