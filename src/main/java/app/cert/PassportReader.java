/*
 * Reads elementary files from a card through one shared CardChannel. Variable-length files are
 * sized by parsing the BER tag and length in their first 7 bytes and then reading the whole TLV.
 * The certificate readers pass those bytes to CertificateWrapper.parse. readVerifiedFiles and
 * readBasicFiles store each file in a verifier under the channel's selected path, skip a guarded
 * file when the card answers 0x6982, and then call finish. readVerifiedFiles also checks the
 * certificate bundle signature, then a signed public key stored in EF 0007, then a live card
 * signature over a random challenge.
 */
package app.cert;

import app.codec.segment.ResponseApdu;
import app.ui.TaggedHolder;
import app.verify.CertificateBundle;
import app.verify.FileVerifier;
import app.verify.SignedDataVerifier;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.util.Locale;

import org.bouncycastle.asn1.ASN1StreamParser;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.util.encoders.Hex;

// Reads and verifies the files stored on the card.
public final class PassportReader {
  /**
   * Shared by every method; each selectEf changes the card's current file, and every read relies
   * on the select just before it.
   */
  public final CardChannel channel;

  public PassportReader(CardChannel channel) {
    this.channel = channel;
  }

  /**
   * Selects EF 000B and reads 7 bytes, which is enough for a two-byte tag, one length byte and up
   * to four length-of-length bytes. It then reads offset + length bytes and parses them as a
   * certificate.
   */
  public CertificateWrapper readAuthCaCertificate() throws IOException, CertificateException {
    byte[] data;

    channel.selectEf("00 0B");

    int offset;
    int length;

    data = channel.readBinary(7);
    offset = 1;
    // Low five tag bits all set mark a multi-byte tag; only one following tag byte is accepted, so
    // a second byte with its high bit set (more tag bytes to come) is rejected.
    if ((data[0] & 0x1f) == 31) {
      if (data.length < 2 || (data[1] & 0x80) != 0) {
        throw new IOException("unexpected tag size");
      } else {
        offset++;
      }
    }
    // At least one byte must follow the tag to hold the length.
    if (data.length < offset + 1) {
      throw new IOException("invalid data size");
    } else {
      // A lone 0x80 is the indefinite-length form, which gives no size to read ahead.
      switch (data[offset] & 0xff) {
        case 128:
          throw new IOException("indefinite length");
        default:
          if ((data[offset] & 0xff) < 128) { // uint8
            length = (data[offset] & 0xff);
            offset++;
          } else { // multi-byte length
            // Long form: the low seven bits count the length bytes. Example header 30 82 04 A1:
            // tag 30 leaves offset 1, 0x82 gives len_size 2 and offset 2, length becomes 0x04A1 =
            // 1185 and offset 4, so 1189 bytes are read.
            int len_size = (data[offset++] & 0x7f);
            // Four length bytes plus a two-byte tag and the length-of-length byte is exactly the 7
            // bytes first read.
            if (len_size > 4) {
              throw new IOException("too long length of length");
            }
            // Keeps the loop from indexing past the bytes actually returned.
            if (data.length < offset + len_size) {
              throw new IOException("too short data size");
            }
            length = 0;
            // Big-endian: each byte shifts the running total left by 8 before being added.
            for (int i = 0; i < len_size; i++) {
              length <<= 8;
              length += (data[offset + i] & 0xff);
            }
            offset += len_size;
          }
          break;
      }
    }

    // offset now points past the header, so offset + length covers the whole TLV, tag and length
    // bytes included.
    return CertificateWrapper.parse(channel.readBinary(offset + length));
  }

  /**
   * Same header parse as readAuthCaCertificate, for EF 000A.
   */
  public CertificateWrapper readAuthCertificate() throws IOException, CertificateException {
    byte[] data;

    channel.selectEf("00 0A");

    int offset;
    int length;

    data = channel.readBinary(7);
    offset = 1;
    if ((data[0] & 0x1f) == 31) {
      if (data.length < 2 || (data[1] & 0x80) != 0) {
        throw new IOException("unexpected tag size");
      } else {
        offset++;
      }
    }
    if (data.length < offset + 1) {
      throw new IOException("invalid data size");
    } else {
      int tag_size;
      switch (data[offset] & 0xff) {
        case 128:
          throw new IOException("indefinite length");
        default:
          if ((data[offset] & 0xff) < 128) {
            tag_size = 1;
            length = (data[offset] & 0xff);
            offset += tag_size;
          } else {
            // Here tag_size also counts the length-of-length byte itself, so the limit of 5 allows
            // the same four length bytes, and tag_size - 1 is how many are read.
            tag_size = 1 + (data[offset++] & 0x7f);
            if (tag_size > 5) {
              throw new IOException("too long length of length");
            }
            if (data.length < offset + (tag_size - 1)) {
              throw new IOException("too short data size");
            }
            length = 0;
            for (int i = 0; i < tag_size - 1; i++) {
              length <<= 8;
              length += (data[offset + i] & 0xff);
            }
            offset += tag_size - 1;
          }
          break;
      }
    }

    return CertificateWrapper.parse(channel.readBinary(offset + length));
  }

  /**
   * Same header parse as readAuthCaCertificate, for EF 0002.
   */
  public CertificateWrapper readSignCaCertificate() throws IOException, CertificateException {
    byte[] data;

    channel.selectEf("00 02");

    int offset;
    int length;

    data = channel.readBinary(7);
    offset = 1;
    if ((data[0] & 0x1f) == 31) {
      if (data.length < 2 || (data[1] & 0x80) != 0) {
        throw new IOException("unexpected tag size");
      } else {
        offset++;
      }
    }
    if (data.length < offset + 1) {
      throw new IOException("invalid data size");
    } else {
      int tag_size;
      switch (data[offset] & 0xff) {
        case 128:
          throw new IOException("indefinite length");
        default:
          if ((data[offset] & 0xff) < 128) {
            tag_size = 1;
            length = (data[offset] & 0xff);
            offset += tag_size;
          } else {
            tag_size = 1 + (data[offset++] & 0x7f);
            if (tag_size > 5) {
              throw new IOException("too long length of length");
            }
            if (data.length < offset + (tag_size - 1)) {
              throw new IOException("too short data size");
            }
            length = 0;
            for (int i = 0; i < tag_size - 1; i++) {
              length <<= 8;
              length += (data[offset + i] & 0xff);
            }
            offset += tag_size - 1;
          }
          break;
      }
    }

    data = channel.readBinary(offset + length);

    // BouncyCastle parses the full TLV as an X.509 Certificate before the same bytes go to
    // CertificateWrapper.parse; the object it returns is not kept.
    ASN1StreamParser asn1_input_stream = new ASN1StreamParser(data);
    Certificate.getInstance(asn1_input_stream.readObject());

    return CertificateWrapper.parse(data);
  }

  /**
   * Same header parse as readAuthCaCertificate, for EF 0001.
   */
  public CertificateWrapper readSignCertificate() throws IOException, CertificateException {
    byte[] data;

    channel.selectEf("00 01");

    int offset;
    int length;

    data = channel.readBinary(7);
    offset = 1;
    if ((data[0] & 0x1f) == 31) {
      if (data.length < 2 || (data[1] & 0x80) != 0) {
        throw new IOException("unexpected tag size");
      } else {
        offset++;
      }
    }
    if (data.length < offset + 1) {
      throw new IOException("invalid data size");
    } else {
      int tag_size;
      switch (data[offset] & 0xff) {
        case 128:
          throw new IOException("indefinite length");
        default:
          if ((data[offset] & 0xff) < 128) {
            tag_size = 1;
            length = (data[offset] & 0xff);
            offset += tag_size;
          } else {
            tag_size = 1 + (data[offset++] & 0x7f);
            if (tag_size > 5) {
              throw new IOException("too long length of length");
            }
            if (data.length < offset + (tag_size - 1)) {
              throw new IOException("too short data size");
            }
            length = 0;
            for (int i = 0; i < tag_size - 1; i++) {
              length <<= 8;
              length += (data[offset + i] & 0xff);
            }
            offset += tag_size - 1;
          }
          break;
      }
    }

    return CertificateWrapper.parse(channel.readBinary(offset + length));
  }

  /**
   * Collects EFs 0001 to 0007 of the current DF into a FileVerifier, then authenticates the card
   * against the key recovered from those files.
   */
  public FileVerifier readVerifiedFiles() throws IOException {
    FileVerifier verifier = new FileVerifier();

    // This select sits outside the try, so any card error from it propagates; only the read that
    // follows can be skipped on 0x6982.
    channel.selectEf("0001");

    try {
      // EFs 0001, 0003, 0004, 0006 and 0007 are read at fixed sizes (17, 336, 568, 269, 537
      // bytes); 0002 and 0005 are sized from their TLV header.
      byte[] data = channel.readBinary(17);
      // Stored under the channel's selected path, and the lookup of D3921000310001010408/0007
      // below depends on that key.
      verifier.putFile(channel.getSelectedPath(), data);
    } catch (CardException ex) {
      // Any other status word propagates; with 0x6982 the file is simply absent from verifier.
      if (ex.response.getStatusWord() != 27010) { // 0x6982: security status not satisfied
        throw ex;
      }
    }

    // A malformed header inside this try throws a plain IOException, which the CardException
    // handler does not catch.
    try {
      channel.selectEf("0002");
      byte[] data = channel.readBinary(7);
      int offset = 1;
      int length;
      if ((data[0] & 0x1f) == 31) {
        if (data.length < 2 || (data[1] & 0x80) != 0) {
          throw new IOException("unexpected tag size");
        } else {
          offset++;
        }
      }
      if (data.length < offset + 1) {
        throw new IOException("invalid data size");
      }
      if ((data[offset] & 0xff) == 128) {
        throw new IOException("indefinite length");
      }
      if ((data[offset] & 0xff) < 128) { // uint8
        length = (data[offset] & 0xff);
        offset++;
      } else { // multi-byte length
        int len_size = (data[offset++] & 0x7f);
        if (len_size > 4) {
          throw new IOException("too long length of length");
        }
        if (data.length < offset + len_size) {
          throw new IOException("too short data size");
        }
        length = 0;
        for (int i = 0; i < len_size; i++) {
          length <<= 8;
          length += (data[offset + i] & 0xff);
        }
        offset += len_size;
      }
      data = channel.readBinary(offset + length);
      verifier.putFile(channel.getSelectedPath(), data);
    } catch (CardException ex) {
      if (ex.response.getStatusWord() != 27010) {
        throw ex;
      }
    }

    try {
      channel.selectEf("0003");
      byte[] data = channel.readBinary(336);
      verifier.putFile(channel.getSelectedPath(), data);
    } catch (CardException ex) {
      if (ex.response.getStatusWord() != 27010) {
        throw ex;
      }
    }

    try {
      channel.selectEf("0004");
      byte[] data = channel.readBinary(568);
      verifier.putFile(channel.getSelectedPath(), data);
    } catch (CardException ex) {
      if (ex.response.getStatusWord() != 27010) {
        throw ex;
      }
    }

    try {
      channel.selectEf("0005");
      byte[] data = channel.readBinary(7);
      int offset = 1;
      int length;
      if ((data[0] & 0x1f) == 31) {
        if (data.length < 2 || (data[1] & 0x80) != 0) {
          throw new IOException("unexpected tag size");
        } else {
          offset++;
        }
      }
      if (data.length < offset + 1) {
        throw new IOException("invalid data size");
      }
      if ((data[offset] & 0xff) == 128) {
        throw new IOException("indefinite length");
      }
      if ((data[offset] & 0xff) < 128) { // uint8
        length = (data[offset] & 0xff);
        offset++;
      } else { // multi-byte length
        int len_size = (data[offset++] & 0x7f);
        if (len_size > 4) {
          throw new IOException("too long length of length");
        }
        if (data.length < offset + len_size) {
          throw new IOException("too short data size");
        }
        length = 0;
        for (int i = 0; i < len_size; i++) {
          length <<= 8;
          length += (data[offset + i] & 0xff);
        }
        offset += len_size;
      }
      data = channel.readBinary(offset + length);
      verifier.putFile(channel.getSelectedPath(), data);
    } catch (CardException ex) {
      if (ex.response.getStatusWord() != 27010) {
        throw ex;
      }
    }

    try {
      channel.selectEf("0006");
      byte[] data = channel.readBinary(269);
      verifier.putFile(channel.getSelectedPath(), data);
    } catch (CardException ex) {
      if (ex.response.getStatusWord() != 27010) {
        throw ex;
      }
    }

    try {
      channel.selectEf("0007");
      byte[] data = channel.readBinary(537);
      verifier.putFile(channel.getSelectedPath(), data);
    } catch (CardException ex) {
      if (ex.response.getStatusWord() != 27010) {
        throw ex;
      }
    }

    // parse
    // Parsing must run before openCertificates and the store lookup below, which use its results.
    verifier.finish();

    // verify certificates
    CertificateBundle bundle = verifier.openCertificates();
    // The chain opened from the parsed files must verify before any key taken from those files is
    // used.
    if (!bundle.verifySignature()) {
      throw new IOException("certificate verification failed.");
    }

    // check internal authentication
    byte[] data = verifier.entries.get("D3921000310001010408/0007");
    // Null when EF 0007 was skipped on 0x6982 or stored under another path.
    if (data == null) {
      throw new FileNotFoundException("file not found");
    }
    // The casts below require holdr.extra to be the signed bytes, holdr.payload their signature
    // and holdr.target a PublicKey.
    TaggedHolder holdr = new TaggedHolder(data, 3);
    {
      // Verifies payload as a SHA256withRSA signature over extra under the bundle key, so
      // holdr.target is used only after its signed data checks out. Any failure here, including an
      // unknown algorithm or a bad cast, is rethrown as IOException.
      Signature verifier0 = null;
      boolean result0;
      try {
        verifier0 = Signature.getInstance("SHA256withRSA");
        verifier0.initVerify(bundle.publicKey());
        verifier0.update((byte[]) (holdr.extra));
        result0 = verifier0.verify((byte[]) (holdr.payload));
      } catch (Exception ex) {
        throw new IOException(ex);
      }
      if (!result0) {
        throw new IOException("pubkey for internal authentican verification failed.");
      }
    }

    // A fresh 32-byte challenge on each call means a signature recorded from an earlier call will
    // not verify.
    SecureRandom random = new SecureRandom();
    byte[] msg = new byte[32];
    random.nextBytes(msg);

    try {
      // build DigestInfo structure
      MessageDigest md = MessageDigest.getInstance("SHA-256");
      md.update(msg);
      byte[] hash = md.digest();

      // 19-byte DER header of a SHA-256 DigestInfo; with the 32-byte hash the buffer holds exactly
      // 51 bytes, so array() returns it with no slack.
      byte[] DigestInfo_prefix = Hex.decode("3031300D060960864801650304020105000420");
      ByteBuffer buffer = ByteBuffer.allocate(DigestInfo_prefix.length + hash.length);
      buffer.put(DigestInfo_prefix);
      buffer.put(hash);
      byte[] DigestInfo = buffer.array();

      // The card receives the prebuilt DigestInfo rather than msg, so it signs without hashing.
      byte[] resp = channel.sign(DigestInfo, 0);

      // SHA256withRSA hashes msg itself and compares the DigestInfo recovered from resp, so this
      // passes only if the card signed with the private key matching holdr.target.
      Signature verifier0 = java.security.Signature.getInstance("SHA256withRSA");
      verifier0.initVerify(((PublicKey) (holdr.target)));
      verifier0.update(msg);
      boolean result0 = verifier0.verify(resp);
      if (!result0) {
        throw new IOException("internal authentication failed.");
      }
    } catch (GeneralSecurityException ex) {
      // Only security-provider errors are wrapped here; the IOException from a failed check is not
      // a GeneralSecurityException and passes through unchanged.
      throw new IOException(ex);
    }

    // Reached only when the bundle signature, the EF 0007 key signature and the card's challenge
    // signature have all verified.
    return verifier;
  }

  /**
   * Reads EFs 0003, 0002, 0004 and 0005 into a SignedDataVerifier and parses them, with no
   * certificate or card signature checks.
   */
  public SignedDataVerifier readBasicFiles() throws IOException {
    SignedDataVerifier verifier = new SignedDataVerifier();

    byte[] data;
    int offset;
    int length;

    // EF 0003 has no 0x6982 guard, so any card error on it fails the whole call. It is sized from
    // its TLV header here, unlike the fixed 336-byte read in readVerifiedFiles.
    channel.selectEf("0003");
    data = channel.readBinary(7);
    offset = 1;
    if ((data[0] & 0x1f) == 31) {
      if (data.length < 2 || (data[1] & 0x80) != 0) {
        throw new IOException("unexpected tag size");
      } else {
        offset++;
      }
    }
    if (data.length < offset + 1) {
      throw new IOException("invalid data size");
    }
    if ((data[offset] & 0xff) == 128) {
      throw new IOException("indefinite length");
    }
    if ((data[offset] & 0xff) < 128) { // uint8
      length = (data[offset] & 0xff);
      offset++;
    } else { // multi-byte length
      int len_size = (data[offset++] & 0x7f);
      if (len_size > 4) {
        throw new IOException("too long length of length");
      }
      if (data.length < offset + len_size) {
        throw new IOException("too short data size");
      }
      length = 0;
      for (int i = 0; i < len_size; i++) {
        length <<= 8;
        length += (data[offset + i] & 0xff);
      }
      offset += len_size;
    }
    data = channel.readBinary(offset + length);
    verifier.putFile(channel.getSelectedPath(), data);

    try {
      channel.selectEf("0002");
      data = channel.readBinary(7);
      offset = 1;
      if ((data[0] & 0x1f) == 31) {
        if (data.length < 2 || (data[1] & 0x80) != 0) {
          throw new IOException("unexpected tag size");
        } else {
          offset++;
        }
      }
      if (data.length < offset + 1) {
        throw new IOException("invalid data size");
      }
      if ((data[offset] & 0xff) == 128) {
        throw new IOException("indefinite length");
      }
      if ((data[offset] & 0xff) < 128) { // uint8
        length = (data[offset] & 0xff);
        offset++;
      } else { // multi-byte length
        int len_size = (data[offset++] & 0x7f);
        if (len_size > 4) {
          throw new IOException("too long length of length");
        }
        if (data.length < offset + len_size) {
          throw new IOException("too short data size");
        }
        length = 0;
        for (int i = 0; i < len_size; i++) {
          length <<= 8;
          length += (data[offset + i] & 0xff);
        }
        offset += len_size;
      }
      data = channel.readBinary(offset + length);
      verifier.putFile(channel.getSelectedPath(), data);
    } catch (CardException ex) {
      if (ex.response.getStatusWord() != 27010) { // 0x6982: security status not satisfied
        throw ex;
      }
    }

    try {
      channel.selectEf("0004");
      // Fixed 568-byte read, the same size readVerifiedFiles uses for this EF.
      data = channel.readBinary(568);
      verifier.putFile(channel.getSelectedPath(), data);
    } catch (CardException ex) {
      if (ex.response.getStatusWord() != 27010) {
        throw ex;
      }
    }

    try {
      channel.selectEf("0005");
      data = channel.readBinary(7);
      offset = 1;
      if ((data[0] & 0x1f) == 31) {
        if (data.length < 2 || (data[1] & 0x80) != 0) {
          throw new IOException("unexpected tag size");
        } else {
          offset++;
        }
      }
      if (data.length < offset + 1) {
        throw new IOException("invalid data size");
      }
      if ((data[offset] & 0xff) == 128) {
        throw new IOException("indefinite length");
      }
      if ((data[offset] & 0xff) < 128) { // uint8
        length = (data[offset] & 0xff);
        offset++;
      } else { // multi-byte length
        int len_size = (data[offset++] & 0x7f);
        if (len_size > 4) {
          throw new IOException("too long length of length");
        }
        if (data.length < offset + len_size) {
          throw new IOException("too short data size");
        }
        length = 0;
        for (int i = 0; i < len_size; i++) {
          length <<= 8;
          length += (data[offset + i] & 0xff);
        }
        offset += len_size;
      }
      data = channel.readBinary(offset + length);
      verifier.putFile(channel.getSelectedPath(), data);
    } catch (CardException ex) {
      if (ex.response.getStatusWord() != 27010) {
        throw ex;
      }
    }

    // parse
    verifier.finish();

    return verifier;
  }

  /**
   * First verifies cardaccesskey on EF 0011 in a separate input helper session. It then reads EF
   * 0001 on this channel and uses the TLV value found there as the PIN for EF 0013 in DF
   * D3921000310001010402.
   */
  public void verifyCardFacePins(String cardaccesskey) throws CounterException, IOException {
    try {
      CardChannel session = channel.openInputHelperSession().channel;
      session.selectEf("0011");
      // A rejected cardaccesskey throws CounterException here, before EF 0001 is read.
      session.verifyPin(0x80, cardaccesskey);

      channel.selectEf("0001");
      byte[] data = channel.readBinary(17);
      String pin = new ResponseApdu((byte) 0, data, 3).readTlv().decodeText();

      channel.selectDf("D3921000310001010402");
      channel.selectEf("0013");
      channel.verifyPin(0x80, pin);
    } catch (CounterException ex) {
      // Reselects the DF before rethrowing, so after a counter failure the channel sits in
      // D3921000310001010402 just as after success; other IOExceptions leave whichever file was
      // last selected.
      channel.selectDf("D3921000310001010402");
      throw ex;
    }
  }

  /**
   * Upper-cases with Locale.US, so "ab12" is sent as "AB12" whatever the default locale's casing
   * rules are.
   */
  public void sendAccessCode(String cardaccesskey) throws CounterException, IOException {
    channel.selectEf("00 1B");
    channel.verifyPin(0x80, cardaccesskey.toUpperCase(Locale.US));
  }
}
