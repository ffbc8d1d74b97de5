/*
 * Builds protected command APDUs. The first constructor wraps the command's Le in a 96 02 object
 * under class 8. The second rebuilds the command as secure messaging under class 0x0C. It uses an
 * optional encrypted object 87, an optional Le object 97, and an 8E object carrying a retail MAC
 * over the counter, padded header and those objects.
 */
package app.cert;

import java.nio.ByteBuffer;

import javax.crypto.Cipher;

public final class MacProtectedApdu extends CommandApdu {

    /**
     * Le 0 is taken as 256, giving data 96 02 01 00; Le 300 gives 96 02 01 2C. le becomes 65536,
     * the value the other constructor uses for its long cases.
     */
    public MacProtectedApdu(CommandApdu commandApdu) {
        super(commandApdu.toBytes());
        cla = 8;

        int le = commandApdu.le;
        if (commandApdu.le.intValue() == 0) {
            le = 256;
        }
        this.data = ByteBuffer.allocate(4).put((byte) 0x96).put((byte) 0x02)
                .put((byte) (le / 256))
                .put((byte) (le % 256)).array();
        this.le = 65536;
    }

    public MacProtectedApdu(final CommandApdu commandApdu, final byte[] ksEnc, final byte[] ksMac,
                            final long ssc) {
        if (ksMac == null) {
            throw new IllegalStateException("KSmac is mandatory");
        }

        // The header under class 0x0C is padded before it enters the MAC input, and its first four
        // bytes become the new header.
        final byte[] maskedHeader = SecureMessaging.padIso9797(ByteBuffer.allocate(4).put((byte) 0x0C)
                .put((byte) commandApdu.ins).put((byte) commandApdu.p1).put((byte) commandApdu.p2)
                .array());

        // Stays empty when the command has no data, so it adds nothing to the MAC input or the
        // body.
        byte[] do87 = new byte[0];
        final byte[] plainData = commandApdu.data;
        if (plainData != null) {
            if (ksEnc == null) {
                throw new IllegalStateException("KSenc is mandatory, when derive DO'87'");
            }
            final byte[] paddedData = SecureMessaging.padIso9797(plainData);
            final byte[] encryptedData = SecureMessaging.tripleDesCbc(paddedData, ksEnc, Cipher.ENCRYPT_MODE);

            // A 0x01 byte precedes the ciphertext and counts in the length. Examples: 16 encrypted
            // bytes give 17, written 87 11 01 ...; 200 give 201, written 87 81 C9; 300 give 301,
            // written 87 82 01 2D.
            final byte[] do87WithPaddingIndicator = ByteBuffer.allocate(encryptedData.length + 1).put((byte) 1)
                    .put(encryptedData).array();
            int length = do87WithPaddingIndicator.length;
            final ByteBuffer lengthBuffer;
            if (length <= 127) {
                lengthBuffer = ByteBuffer.allocate(1);
            } else if (length <= 255) {
                lengthBuffer = ByteBuffer.allocate(2).put((byte) 0x81);
            } else if (length <= 65535) {
                lengthBuffer = ByteBuffer.allocate(3).put((byte) 0x82)
                        .put((byte) (length / 256));
                length %= 256;
            } else {
                throw new IllegalArgumentException("The value must be smaller than FFFF");
            }
            final byte[] lengthBuf = lengthBuffer.put((byte) length).array();
            do87 = ByteBuffer.allocate(lengthBuf.length + 1 + do87WithPaddingIndicator.length)
                    .put((byte) 0x87).put(lengthBuf).put(do87WithPaddingIndicator).array();
        }

        // Le normally takes one byte, so 256 becomes 00. When data exceeds 255 bytes or Le exceeds
        // 256, it takes two bytes, or three with a leading 00 when there is no data.
        int neLength = 1;
        byte[] do97 = new byte[0];
        if (commandApdu.le != null) {
            final byte[] temp;
            if ((commandApdu.data != null && commandApdu.data.length > 255)
                    || commandApdu.le.intValue() > 256) {
                if (commandApdu.le.intValue() > 65536) {
                    throw new IllegalArgumentException("Invalid le: " + commandApdu.le);
                }
                if (commandApdu.data == null) {
                    neLength = 3;
                    temp = new byte[] {(byte) 0, (byte) (commandApdu.le.intValue() / 256),
                            (byte) (commandApdu.le.intValue() % 256)};
                } else {
                    neLength = 2;
                    temp = new byte[] {(byte) (commandApdu.le.intValue() / 256),
                            (byte) (commandApdu.le.intValue() % 256)};
                }
            } else {
                temp = new byte[] {(byte) (commandApdu.le.intValue() % 256)};
            }

            do97 = ByteBuffer.allocate(neLength + 2).put((byte) 0x97).put((byte) neLength).put(temp)
                    .array();
        }

        final byte[] headerAndDos = ByteBuffer.allocate(maskedHeader.length + do87.length + do97.length)
                .put(maskedHeader).put(do87).put(do97).array();

        // MAC input is the counter as 8 big-endian bytes followed by the header and objects,
        // padded again before retailMac.
        final byte[] n = ByteBuffer.allocate(headerAndDos.length + 8).putLong(ssc)
                .put(headerAndDos).array();
        final byte[] k = SecureMessaging.padIso9797(n);
        final byte[] cc = SecureMessaging.retailMac(k, ksMac);

        final byte[] do8E = ByteBuffer.allocate(cc.length + 2).put((byte) 0x8e).put((byte) cc.length)
                .put(cc).array();

        this.cla = maskedHeader[0];
        this.ins = maskedHeader[1];
        this.p1 = maskedHeader[2];
        this.p2 = maskedHeader[3];
        this.data = ByteBuffer.allocate(do87.length + do97.length + do8E.length).put(do87).put(do97)
                .put(do8E).array();
        // Uses the same size test as object 97: le 0 for the short form, 65536 when data or Le
        // needs the long form.
        if ((commandApdu.data != null && commandApdu.data.length > 255)
                || (commandApdu.le != null && commandApdu.le.intValue() > 256)) {
            this.le = 65536;
        } else {
            this.le = 0;
        }
    }
}
