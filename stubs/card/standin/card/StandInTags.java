/*
 * Stand-in for a physical IC card: holding a stand-in card to the phone makes the Tag the app
 * receives, since no card or NFC reader exists here.
 */
package standin.card;

import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cards held to the phone, by the id of the tag each one gave. {@link #hold} powers a card
 * on and makes its Tag (with the IsoDep technology), which reaches the app as a real one would;
 * {@link #take} takes the card away again.
 */
public final class StandInTags {
	private static final Map<String, StandInCard> HELD = new ConcurrentHashMap<>();

	private StandInTags() {
	}

	public static Tag hold(StandInCard card) {
		byte[] id;
		do {
			id = CardCrypto.random(7);
		} while (HELD.containsKey(StandInCard.hex(id)));
		card.reset();
		HELD.put(StandInCard.hex(id), card);
		return mockTag(id);
	}

	/** The card a tag came from, or null once it is taken away. */
	public static StandInCard cardOf(Tag tag) {
		return tag == null ? null : HELD.get(StandInCard.hex(tag.getId()));
	}

	public static void take(Tag tag) {
		HELD.remove(StandInCard.hex(tag.getId()));
	}

	/** Tag.createMockTag, whose cookie argument came with API 34. */
	private static Tag mockTag(byte[] id) {
		int[] techs = {TagTechnology.ISO_DEP};
		// The IsoDep extras are empty, where a real tag carries its historical bytes or
		// higher-layer response, so IsoDep.getHistoricalBytes and getHiLayerResponse give null
		// here.
		Bundle[] extras = {new Bundle()};
		try {
			try {
				Method m = Tag.class.getMethod("createMockTag", byte[].class, int[].class, Bundle[].class, long.class);
				return (Tag) m.invoke(null, id, techs, extras, 0L);
			} catch (NoSuchMethodException e) {
				Method m = Tag.class.getMethod("createMockTag", byte[].class, int[].class, Bundle[].class);
				return (Tag) m.invoke(null, id, techs, extras);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
