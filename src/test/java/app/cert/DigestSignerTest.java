package app.cert;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Signature;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.card.ShadowStandInIsoDep;
import standin.card.StandInCard;
import standin.card.StandInTags;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowStandInIsoDep.class)
public class DigestSignerTest {
    private static final byte[] DATA = "signed by the card".getBytes(StandardCharsets.UTF_8);
    private PassportReader reader;

    @Before
    public void setUp() throws Exception {
        reader = new CardChannel(StandInTags.hold(StandInCard.load("stubs/card/samples/mynumber.txt"))).openJpkiSession();
    }

    private byte[] sign(DigestSigner signer, String secret) throws Exception {
        // The digest must be fed before `sign`, because `sign` works from what `messageDigest`
        // already holds.
        signer.messageDigest.update(DATA);
        return signer.sign(secret);
    }

    @Test
    public void signsWithEachKeyType() throws Exception {
        // Every RSA digest size is run against both keys, so each algorithm name must map to a
        // prefix the card accepts.
        for (String algorithm : new String[] {"SHA1withRSA", "SHA256withRSA", "SHA384withRSA", "SHA512withRSA"}) {
            byte[] authentication = sign(new DigestSigner(reader, 1, algorithm), "1234");
            byte[] signing = sign(new DigestSigner(reader, 2, algorithm), "abc123");
            Signature verifier = Signature.getInstance(algorithm);
            verifier.initVerify(reader.readAuthCertificate());
            verifier.update(DATA);
            assertTrue(algorithm, verifier.verify(authentication));
            verifier.initVerify(reader.readSignCertificate());
            verifier.update(DATA);
            assertTrue(algorithm, verifier.verify(signing));
        }
    }

    @Test
    public void refusesWrongSecretsAndUnknownNames() throws Exception {
        // The two keys keep separate retry counters: a wrong authentication secret leaves 2 and a
        // wrong signing secret leaves 4.
        assertEquals(2, assertThrows(CounterException.class, () -> sign(new DigestSigner(reader, 1, "SHA256withRSA"), "9999")).counter);
        assertEquals(4, assertThrows(CounterException.class, () -> sign(new DigestSigner(reader, 2, "SHA256withRSA"), "wrong1")).counter);
        // An algorithm name outside the supported set fails at construction with
        // `NullPointerException`, before any card traffic.
        assertThrows(NullPointerException.class, () -> new DigestSigner(reader, 1, "MD5withRSA"));
        DigestSigner signer = new DigestSigner(reader, 3, "SHA256withRSA");
        // Key 3 passes construction and fails at signing with `IOException`.
        assertThrows(IOException.class, () -> sign(signer, "1234"));
        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        // The digest is finished and kept in `digestValue` before the card rejects the key, so
        // `messageDigest` is left reset and digests as empty input.
        assertArrayEquals(sha256.digest(DATA), signer.digestValue);
        assertArrayEquals(sha256.digest(), signer.messageDigest.digest());
    }
}
