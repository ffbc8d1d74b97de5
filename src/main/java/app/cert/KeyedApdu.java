/*
 * Repacks a response as its data followed by SW1 and SW2, and carries the session encryption key,
 * MAC key and send sequence counter alongside.
 */
package app.cert;

import app.codec.segment.ResponseApdu;

import java.nio.ByteBuffer;

public final class KeyedApdu extends ResponseApdu {
    public final byte[] encryptionKey;
    public final byte[] macKey;
    public final long sendSequenceCounter;

    public KeyedApdu(ResponseApdu apdu, byte[] encryptionKey, byte[] macKey, long sendSequenceCounter) {
        super((byte) 0, ByteBuffer.allocate(apdu.data.length + 2).put(apdu.data).put((byte) apdu.sw1).put((byte) apdu.sw2).array(), 2);
        this.encryptionKey = encryptionKey;
        this.macKey = macKey;
        this.sendSequenceCounter = sendSequenceCounter;
    }
}
