package app.cert;

import java.util.HashMap;

/**
 * Characters mapped to their codes, filled through StatusUtil.putMapping.
 */
public final class CharacterMap extends HashMap<Character, Integer> {
}
