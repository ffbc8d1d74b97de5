/*
 * Prepares active authentication from passport files already read, and decodes the recovered block
 * of an RSA signature. The constructor creates the random challenge and parses DG15, which must
 * exist, and DG14, which may be missing. signature is left for the caller to set. algorithmName
 * splits a recovered block into signedPrefix and expectedDigest, using the Bouncy Castle provider
 * to learn the digest length.
 */
package app.cert;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import talvadex.data.DataGroup;
import talvadex.data.PassportFiles;
import talvadex.data.PublicKeyDataGroup;

/**
 * The passport's active authentication: a fresh 8-byte challenge, the card's signature over it,
 * the DG15 public key that checks the signature and DG14 (group number 0 here), which names the
 * hash of an EC signature.
 */
public final class ActiveAuthenticator {
    /**
     * Passed to MessageDigest.getInstance so the trailer's hash names, including RIPEMD and
     * WHIRLPOOL, are looked up through Bouncy Castle.
     */
    public static final BouncyCastleProvider provider = new BouncyCastleProvider();

    public final byte[] challenge;
    public byte[] signature;
    public final PublicKeyDataGroup dg15;
    public final DataGroup dg14;

    /** The recovered message part M1 and the hash from an RSA signature, set by algorithmName. */
    public byte[] signedPrefix;
    public byte[] expectedDigest;

    public ActiveAuthenticator(PassportFiles files) throws IOException {
        // A new SecureRandom nonce per instance, so each authenticator has its own challenge.
        byte[] nonce = new byte[8];
        new SecureRandom().nextBytes(nonce);
        this.challenge = nonce;

        // Files are looked up by application ID and file ID; without DG15 there is no key to check
        // the signature, so construction stops.
        byte[] dg15Bytes = files.get("A0000002471001/010F");
        if (dg15Bytes == null) {
            throw new FileNotFoundException("DG15 not found");
        }
        this.dg15 = new PublicKeyDataGroup(dg15Bytes);

        byte[] dg14Bytes = files.get("A0000002471001/010E");
        // A missing DG14 leaves dg14 null instead of failing.
        this.dg14 = dg14Bytes == null ? null : new DataGroup(dg14Bytes, 0);
    }

    /**
     * Splits a block recovered from an ISO/IEC 9796-2 (scheme 1) signature: header, padding
     * nibbles ending in A, M1, the hash, then the trailer. Trailer BC means SHA-1; a two-byte
     * trailer xx CC names the hash by xx. Sets signedPrefix to M1 and expectedDigest to the hash,
     * and returns the hash's name.
     */
    public String algorithmName(byte[] recovered) throws IOException, NoSuchAlgorithmException {
        int length = recovered.length;
        // The top two bits must be 01: a first byte of 0x6A or 0x4B passes, 0x8A fails.
        if (length < 2 || (recovered[0] & 0xC0) != 0x40) {
            throw new IOException("invalid ISO/IEC 9796-2 header");
        }

        String name;
        int trailerLength;
        int last = recovered[length - 1] & 0xFF;
        // Example: a block ending 34 CC names SHA-256 with a two-byte trailer; one ending BC means
        // SHA-1 with a one-byte trailer.
        if (last == 0xBC) {
            name = "SHA-1";
            trailerLength = 1;
        } else if (last == 0xCC) {
            trailerLength = 2;
            switch (recovered[length - 2] & 0xFF) {
                case 0x31:
                    name = "RIPEMD160";
                    break;
                case 0x32:
                    name = "RIPEMD128";
                    break;
                case 0x33:
                    name = "SHA-1";
                    break;
                case 0x34:
                    name = "SHA-256";
                    break;
                case 0x35:
                    name = "SHA-512";
                    break;
                case 0x36:
                    name = "SHA-384";
                    break;
                case 0x37:
                    name = "WHIRLPOOL";
                    break;
                case 0x38:
                    name = "SHA-224";
                    break;
                case 0x39:
                    name = "SHA-512/224";
                    break;
                case 0x3A:
                    name = "SHA-512/256";
                    break;
                default:
                    throw new IOException("unknown hash identifier in trailer: "
                            + Integer.toHexString(recovered[length - 2] & 0xFF));
            }
        } else {
            throw new IOException("invalid ISO/IEC 9796-2 trailer");
        }

        // The message starts after the first byte whose low nibble is A (the padding's end).
        int messageStart = 0;
        // The scan starts at byte 0, so a header of 0x6A ends it at once and M1 starts at byte 1;
        // if no byte has low nibble A, messageStart ends at length + 1 and the length check below
        // throws.
        while (messageStart < length && (recovered[messageStart] & 0x0F) != 0x0A) {
            messageStart++;
        }
        messageStart++;

        // A name the provider does not support surfaces as NoSuchAlgorithmException from this
        // call.
        int digestLength = MessageDigest.getInstance(name, provider).getDigestLength();
        // Example: a 128-byte block with SHA-1 (20 bytes) and trailer BC gives digestStart = 128 -
        // 1 - 20 = 107, so M1 is bytes 1 to 106 after a 0x6A header.
        int digestStart = length - trailerLength - digestLength;
        // digestStart equal to messageStart is allowed and gives an empty M1.
        if (digestStart < messageStart) {
            throw new IOException("recovered block too short");
        }
        this.signedPrefix = Arrays.copyOfRange(recovered, messageStart, digestStart);
        this.expectedDigest = Arrays.copyOfRange(recovered, digestStart, length - trailerLength);
        return name;
    }
}
