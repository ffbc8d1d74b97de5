/*
 * Declares three abstract byte-array accessors; a concrete subclass decides how each value is
 * produced.
 */
package app.cert;

/**
 * A source of the key seed and the encryption and MAC keys a secure channel is opened with.
 */
public abstract class Keys {
    public abstract byte[] getEncryptionKey();

    public abstract byte[] getMacKey();

    public abstract byte[] computeKeySeed();
}
