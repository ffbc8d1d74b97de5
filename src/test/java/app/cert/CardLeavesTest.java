/*
 * Exercises the card-side helpers: secure-messaging command and response wrapping, certificate
 * profile parsing, and small mask and status utilities. The first test builds MAC-protected APDUs
 * with fixed keys and counters, then checks the encrypted data object, the Le object and the MAC
 * against values computed independently with Bouncy Castle. The second signs throwaway EC
 * certificates, with and without a subject-alternative-name extension, and checks what
 * `CertificateWrapper.parse` extracts. The third pins down the outputs of
 * `CertificateLoader.decode` and `StatusUtil`, including the inputs that yield "null" or throw.
 */
package app.cert;

import static org.bouncycastle.util.Arrays.concatenate;
import static org.junit.Assert.*;

import app.codec.segment.ResponseApdu;
import java.math.BigInteger;
import java.security.*;
import java.util.Arrays;
import java.util.Date;
import org.bouncycastle.asn1.*;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.*;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.macs.ISO9797Alg3Mac;
import org.bouncycastle.crypto.paddings.ISO7816d4Padding;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

public class CardLeavesTest {
    private static final byte[] ENC = Hex.decode("0123456789ABCDEF23456789ABCDEF01");
    private static final byte[] MAC = Hex.decode("456789ABCDEF0123FEDCBA9876543210");

    @Test
    public void secureMessagingCommandsCarryDataLeAndMac() throws Exception {
        // The last argument is the counter fed into the MAC. Here it is 7, and it appears as the
        // last byte of the first block in `macInput` below.
        MacProtectedApdu select = new MacProtectedApdu(CommandApdu.withDataAndLe(new byte[] {1, 2, 3}, 0, 0xA4, 2, 0), ENC, MAC, 7);
        byte[] data = select.data;
        assertEquals("0ca40200", Hex.toHexString(select.toBytes(), 0, 4));
        assertEquals(0, (int) select.le);
        // Bytes 3 to 10 of the data are the encrypted body. Decrypting them must give back the
        // three command bytes followed by ISO 7816-4 padding.
        assertEquals("0102038000000000", Hex.toHexString(SecureMessaging.tripleDesCbc(Arrays.copyOfRange(data, 3, 11), ENC, 2)));
        assertEquals("870901", Hex.toHexString(data, 0, 3));
        assertEquals("970100", Hex.toHexString(data, 11, 3));
        ISO9797Alg3Mac mac = new ISO9797Alg3Mac(new DESEngine(), new ISO7816d4Padding());
        mac.init(new KeyParameter(MAC));
        // The expected MAC is computed over a fixed prefix followed by the first 14 data bytes,
        // which are the encrypted-data object and the Le object. The MAC then has to sit behind
        // the `8e08` tag at offset 14.
        byte[] macInput = concatenate(Hex.decode("00000000000000070CA4020080000000"), Arrays.copyOf(data, 14));
        mac.update(macInput, 0, macInput.length);
        byte[] expected = new byte[8];
        mac.doFinal(expected, 0);
        assertEquals("8e08" + Hex.toHexString(expected), Hex.toHexString(data, 14, 10));

        MacProtectedApdu read = new MacProtectedApdu(CommandApdu.withLe(0xB0, 0, 0, 1000), ENC, MAC, 8);
        // An Le of 1000 is carried as `0x03E8` inside the Le object. The outer Le becomes 65536,
        // which shows that the wrapped command is sent as extended length.
        assertEquals("97030003e8", Hex.toHexString(read.data, 0, 5));
        assertEquals(65536, (int) read.le);
        // the residence card's read: Le in DO'96', extended outer Le
        assertEquals("08b0012c000004960200f00000", Hex.toHexString(new MacProtectedApdu(CommandApdu.withLe(0xB0, 1, 0x2C, 240)).toBytes()));

        // The last argument, 2, limits the response data to the first two bytes. The trailing
        // `9000` is then read as the status word.
        KeyedApdu response = new KeyedApdu(new ResponseApdu((byte) 0, Hex.decode("99029000"), 2), ENC, MAC, 9);
        assertArrayEquals(Hex.decode("9902"), response.data);
        assertEquals(0x9000, response.getStatusWord());
    }

    @Test
    public void certificatesCarryTheirProfile() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        KeyPair keys = generator.generateKeyPair();
        X500Name subject = new X500Name("CN=JPKI");
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(subject, BigInteger.ONE,
                new Date(0), new Date(4102444800000L), subject, keys.getPublic());
        JcaContentSignerBuilder signer = new JcaContentSignerBuilder("SHA256withECDSA");
        // A certificate with no subject-alternative-name extension parses with a null profile
        // rather than an empty one.
        assertNull(CertificateWrapper.parse(builder.build(signer.build(keys.getPrivate())).getEncoded()).profile);

        String[] values = {"山田太郎", "東京都", "19800101", "1"};
        GeneralName[] names = new GeneralName[values.length];
        for (int i = 0; i < values.length; i++) {
            // Each value goes into an otherName entry whose identifier ends in its position, 1 to
            // 4. The parser relies on that suffix to place the name, address, birth date and
            // gender.
            names[i] = new GeneralName(GeneralName.otherName, new DERSequence(new ASN1Encodable[] {
                    new ASN1ObjectIdentifier("1.2.392.200149.8.5.5." + (i + 1)), new DERTaggedObject(0, new DERUTF8String(values[i]))}));
        }
        builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(names));
        CertificateWrapper wrapper = CertificateWrapper.parse(builder.build(signer.build(keys.getPrivate())).getEncoded());
        assertEquals("山田太郎", wrapper.profile.name);
        // The gender value "1" maps to the label 男性.
        assertEquals("男性", wrapper.profile.getGenderLabel());
    }

    @Test
    public void maskAndStatusHelpers() {
        // Decoding three zero bytes exposes the mask that `decode` applies.
        assertArrayEquals(new byte[] {68, (byte) 241, (byte) 154}, CertificateLoader.decode(new byte[3]));
        byte[] text = "MIIB".getBytes();
        // Decoding twice returns the input, so the same call both masks and unmasks.
        assertArrayEquals(text, CertificateLoader.decode(CertificateLoader.decode(text)));
        assertEquals("IN", StatusUtil.typeLabel(2));
        // An unknown type code gives the string "null", not a Java null.
        assertEquals("null", StatusUtil.typeLabel(7));
        assertEquals(-2, StatusUtil.toZeroBased(-1));
        // `toZeroBased` maps -1 to -2, and 0 throws `NullPointerException` instead of returning a
        // number.
        assertThrows(NullPointerException.class, () -> StatusUtil.toZeroBased(0));
        StringBuffer out = new StringBuffer();
        // `appendAndCopy` appends the value and the separator to the builder and copies the result
        // into `out`. It then returns a builder that holds only the last argument, ready for the
        // next field.
        assertEquals("  Code: ", StatusUtil.appendAndCopy(new StringBuilder("  Date: "), "20240101", "\n", out, "  Code: ").toString());
        assertEquals("  Date: 20240101\n", out.toString());
    }
}
