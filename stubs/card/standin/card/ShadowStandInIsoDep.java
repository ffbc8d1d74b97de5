/*
 * Stand-in for a physical IC card: the Robolectric shadow that carries IsoDep's APDUs to the
 * stand-in card held to the phone, since no card or NFC reader exists here.
 */
package standin.card;

import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

/**
 * IsoDep on a tag made by {@link StandInTags#hold}: connect, isConnected and the timeout as
 * Robolectric's ShadowIsoDep has them; transceive goes to the card the tag holds. Register it
 * with {@code @Config(shadows = ShadowStandInIsoDep.class)}.
 */
@Implements(IsoDep.class)
public class ShadowStandInIsoDep extends ShadowIsoDep {
	private Tag tag;

	@Implementation
	@Override
	protected void __constructor__(Tag tag) {
		this.tag = tag;
	}

	@Implementation
	protected Tag getTag() {
		return tag;
	}

	/** As on a device: not connected is an error, a card no longer held is a lost tag. */
	@Implementation
	@Override
	protected byte[] transceive(byte[] data) throws IOException {
		if (!isConnected()) {
			throw new IllegalStateException("Call connect() first!");
		}
		StandInCard card = StandInTags.cardOf(tag);
		if (card == null) {
			throw new TagLostException("Tag was lost.");
		}
		return card.transceive(data);
	}
}
