/*
 * Reads a chip card over a CardChannel and also serves as several small value holders, with the
 * role fixed by kind. In the card role, getChallenge opens a secure-messaging session and
 * readTlvValue reads one TLV from a file. readDataGroupBytes retries that read with a fresh
 * session, and readDataGroups walks the tag list in file 011E to collect the listed files into
 * PassportFiles. activeAuthenticate then sends a challenge through internalAuthenticate and checks
 * the answer by EC or RSA. The action-mode role forwards callbacks to payload and updates the
 * ActionBarDelegate in holder.
 */
package app.cert;

import android.view.Menu;
import android.view.MenuItem;

import androidx.savedstate.SavedStateRegistry;

import g.ActionMode2;
import g.ActionModeCallback;
import app.compat.ViewCompat;
import animation.ViewPropertyAnimatorCompat;
import app.codec.segment.ResponseApdu;
import app.menu.MenuBuilder;
import app.codec.tlv.TlvNode;
import app.ui.ActionBarDelegate;
import app.ui.ActionModeRunnable;
import app.ui.TaggedHolder;
import app.ui.TlvEntry;
import app.verify.CertificateBundle;
import driverlicense.TlvReader;
import talvadex.data.DataGroup;
import talvadex.data.PassportFiles;
import talvadex.data.SecurityInfo;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.Key;
import java.security.MessageDigest;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.signers.ECDSASigner;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECParameterSpec;

/**
 * One class serves several roles chosen by kind, and payload and holder change type with it. Kind
 * 0 is a card reader with a CardChannel payload. Kind 1 wraps an action-mode callback. Kind 2 is a
 * TaggedHolder record, kind 3 is a decoded TLV, and kind 4 is an int[]/float[] pair.
 */
public final class ChipReader implements ActionModeCallback {
    /**
     * Set only by the constructors and read only by toString. Other methods cast payload or holder
     * directly, so a method meant for one kind does not match the objects stored by another.
     */
    public final int kind;
    /**
     * Public and mutable; kind 2 replaces it while parsing, and kind 4 stores an int[] here.
     */
    public Object payload;
    /**
     * Kind 0 needs an AccessKey here before getChallenge runs. For kind 1 it holds the delegate,
     * for kind 2 the registry, for kind 3 decoded text, and for kind 4 float positions.
     */
    public Object holder;

    @Override
    public boolean onCreateActionMode(ActionMode2 mode, Menu menu) {
        // Insets are requested on subDecor before forwarding; the wrapped callback's answer is
        // returned unchanged.
        ViewCompat.requestApplyInsets(((ActionBarDelegate) this.holder).subDecor);
        return ((ActionModeCallback) this.payload).onCreateActionMode(mode, menu);
    }

    @Override
    public void onDestroyActionMode(ActionMode2 mode) {
        ((ActionModeCallback) this.payload).onDestroyActionMode(mode);
        // The wrapped callback is told first, and only then is the delegate's own state torn down.
        ActionBarDelegate delegate = (ActionBarDelegate) this.holder;
        // A pending show of the popup is removed from the decor view's queue, so it cannot appear
        // after the mode has ended.
        if (delegate.actionModePopup != null) {
            delegate.window.getDecorView().removeCallbacks(delegate.showActionModePopup);
        }
        if (delegate.actionModeView != null) {
            // Any fade still running is cancelled before a new one is stored, so fadeAnim refers
            // only to the latest animator.
            ViewPropertyAnimatorCompat anim = delegate.fadeAnim;
            if (anim != null) {
                anim.cancel();
            }
            // The mode view fades to alpha 0, and an ActionModeRunnable built with code 2 and this
            // wrapper receives the animation's callbacks.
            ViewPropertyAnimatorCompat anim2 = ViewCompat.animate(delegate.actionModeView);
            anim2.setAlpha(0.0f);
            delegate.fadeAnim = anim2;
            anim2.setListener(new ActionModeRunnable(2, this));
        }
        // Cleared after the fade is set up, so later code sees no active mode while the view is
        // still fading out.
        delegate.activeActionMode = null;
        ViewCompat.requestApplyInsets(delegate.subDecor);
    }

    @Override
    public boolean onPrepareActionMode(ActionMode2 mode, MenuBuilder menu) {
        // Prepare and item clicks are forwarded as they are; no delegate state changes here.
        return ((ActionModeCallback) this.payload).onPrepareActionMode(mode, menu);
    }

    @Override
    public boolean onActionItemClicked(ActionMode2 mode, MenuItem item) {
        return ((ActionModeCallback) this.payload).onActionItemClicked(mode, item);
    }

    /**
     * Kind 1: every ActionModeCallback method casts payload to ActionModeCallback, so config must
     * be usable as one; holder is the delegate they update.
     */
    public ChipReader(ActionBarDelegate owner, CertificateBundle config) {
        this.kind = 1;
        this.holder = owner;
        this.payload = config;
    }

    /**
     * Returns whether the card's signature over the challenge verifies. A wrong signature returns
     * false, while a missing signature, key, DG14 entry or unknown algorithm throws. The challenge
     * and key come from an ActiveAuthenticator built over dataGroups, so those files must already
     * be read.
     */
    public boolean activeAuthenticate(PassportFiles dataGroups) {
        try {
            boolean retry;

            ActiveAuthenticator authenticator = new ActiveAuthenticator(dataGroups);
            byte[] challenge = authenticator.challenge;
            // Up to five attempts; after the first, getChallenge replaces the secure-messaging
            // session before sending again.
            int retry_count = 0;
            // Overwritten only when internalAuthenticate returns, so every retry resends the
            // original challenge.
            byte[] signature = challenge;
            do {
                retry = true;
                try {
                    retry_count++;
                    if (retry_count != 1) {
                        this.getChallenge();
                    }
                    signature = ((CardChannel) this.payload).internalAuthenticate(signature);
                } catch (CardException e) {
                    // 6985 / 69FC: the secure messaging session must be renewed before retrying
                    if (e.response.getStatusWord() != 0x6985 && e.response.getStatusWord() != 0x69FC) {
                        throw e;
                    }
                    // retry = false keeps the loop running, and continue skips storing a signature
                    // for the failed attempt.
                    retry = false;
                    continue;
                } catch (BacKeyException e) {
                    // A BacKeyException from getChallenge or the exchange is wrapped as
                    // IOException.
                    throw new IOException(e);
                }
                authenticator.signature = signature;
            } while (retry_count < 5 && !retry);
            // retry is still false only if all five attempts were answered with 6985 or 69FC.
            if (!retry) {
                throw new IOException("internalAuthenticate respond 69FC 5 times");
            }

            if (authenticator.signature == null) {
                throw new IllegalStateException("the signature has not been set");
            } else {
                boolean result = false;
                Key pubKey = authenticator.dg15.publicKey;
                if (pubKey == null) {
                    throw new IllegalStateException("Public key not found");
                } else {
                    // RSA keys are checked by recovering the signed block; any other key must be a
                    // BouncyCastle EC key, or the check throws.
                    boolean is_rsa = pubKey instanceof RSAPublicKey;
                    byte[] nonce = authenticator.challenge;
                    BouncyCastleProvider provider = ActiveAuthenticator.provider;
                    if (!is_rsa) {
                        if (!(pubKey instanceof BCECPublicKey)) {
                            throw new IllegalArgumentException("unsupported public key algorithm: " + pubKey.getAlgorithm());
                        }
                        BCECPublicKey ecKey = (BCECPublicKey) pubKey;
                        ECParameterSpec ecParams = ecKey.getParameters();
                        ECPublicKeyParameters publicParams = new ECPublicKeyParameters(ecKey.getQ(), new ECDomainParameters(ecParams.getCurve(), ecParams.getG(), ecParams.getN(), ecParams.getH()));
                        ECDSASigner verifier = new ECDSASigner();
                        verifier.init(false, publicParams);
                        // The EC signature is read as r followed by s, each half the length. For
                        // example, a 64-byte signature gives two unsigned 32-byte integers.
                        int sigHalfLen = authenticator.signature.length / 2;
                        byte[] rBytes = ByteBuffer.allocate(sigHalfLen).put(authenticator.signature, 0, sigHalfLen).array();
                        byte[] sBytes = ByteBuffer.allocate(sigHalfLen).put(authenticator.signature, sigHalfLen, sigHalfLen).array();
                        BigInteger rBi = new BigInteger(1, rBytes);
                        BigInteger sBi = new BigInteger(1, sBytes);

                        try {
                            DataGroup dg14 = authenticator.dg14;
                            if (dg14 == null) {
                                throw new IllegalStateException("public key algorithm is EC, but DG14 is not found");
                            }

                            String algorithmOid = null;
                            // Uses the first DG14 SecurityInfo whose protocol matches the
                            // ActiveAuthenticationInfo identifier; its optionalData names the
                            // signature algorithm.
                            for (Object item : (HashSet) dg14.content) {
                                SecurityInfo securityInfo = (SecurityInfo) item;
                                if (securityInfo.protocol.getId().equals("2.23.136.1.1.5")) {
                                    if (securityInfo.optionalData == null) {
                                        throw new IOException("signatureAlgorithm is not found in ActiveAuthenticationInfo");
                                    }
                                    algorithmOid = ((ASN1ObjectIdentifier) securityInfo.optionalData).getId();
                                    break;
                                }
                            }
                            if (algorithmOid == null) {
                                throw new IOException("ActiveAuthenticationInfo is not found in SecurityInfos");
                            }

                            String digestAlgo;
                            // Each accepted identifier maps to exactly one digest name; any other
                            // identifier throws instead of guessing a hash.
                            switch (algorithmOid) {
                                case "0.4.0.127.0.7.1.1.4.1.1":
                                    digestAlgo = "SHA-1";
                                    break;
                                case "0.4.0.127.0.7.1.1.4.1.2":
                                    digestAlgo = "SHA-224";
                                    break;
                                case "0.4.0.127.0.7.1.1.4.1.3":
                                    digestAlgo = "SHA-256";
                                    break;
                                case "0.4.0.127.0.7.1.1.4.1.4":
                                    digestAlgo = "SHA-384";
                                    break;
                                case "0.4.0.127.0.7.1.1.4.1.5":
                                    digestAlgo = "SHA-512";
                                    break;
                                case "0.4.0.127.0.7.1.1.4.1.6":
                                    digestAlgo = "RIPEMD160";
                                    break;
                                case "0.4.0.127.0.7.1.1.4.1.8":
                                    digestAlgo = "SHA3-224";
                                    break;
                                case "0.4.0.127.0.7.1.1.4.1.9":
                                    digestAlgo = "SHA3-256";
                                    break;
                                case "0.4.0.127.0.7.1.1.4.1.10":
                                    digestAlgo = "SHA3-384";
                                    break;
                                case "0.4.0.127.0.7.1.1.4.1.11":
                                    digestAlgo = "SHA3-512";
                                    break;
                                default:
                                    throw new IOException("unexpected signature algorithm: " + algorithmOid);
                            }

                            MessageDigest hasher = MessageDigest.getInstance(digestAlgo, provider);
                            // The digest length must equal the half-signature length. With a
                            // 64-byte signature, only 32-byte digests such as SHA-256 or SHA3-256
                            // pass, and SHA-1 throws.
                            if (hasher.getDigestLength() != sigHalfLen) {
                                throw new IOException("wrong digest length");
                            }
                            // Only the challenge is hashed, and that digest is verified against
                            // the r and s parsed above.
                            hasher.update(nonce);
                            byte[] ecDigest = hasher.digest();
                            result = verifier.verifySignature(ecDigest, rBi, sBi);
                        } catch (Exception e) {
                            // Every failure in EC verification, including the missing-DG14 and
                            // missing-info cases above, leaves as an IOException.
                            throw new IOException(e);
                        }
                    } else {
                        RSAPublicKey rsaKey = (RSAPublicKey) pubKey;
                        try {
                            // Raw RSA with no padding removal returns the whole recovered block,
                            // which algorithmName uses to choose the hash.
                            Cipher rsaCipher = Cipher.getInstance("RSA/None/NoPadding", provider);
                            rsaCipher.init(Cipher.DECRYPT_MODE, rsaKey);
                            byte[] decrypted = rsaCipher.doFinal(authenticator.signature);
                            String hashAlgo = authenticator.algorithmName(decrypted);
                            MessageDigest rsaHasher = MessageDigest.getInstance(hashAlgo, provider);
                            // signedPrefix and then the challenge are hashed in that order. The
                            // result must equal expectedDigest byte for byte; a mismatch returns
                            // false instead of throwing.
                            rsaHasher.update(authenticator.signedPrefix);
                            rsaHasher.update(nonce);
                            byte[] rsaDigest = rsaHasher.digest();
                            result = Arrays.equals(authenticator.expectedDigest, rsaDigest);
                        } catch (Exception e) {
                            throw new IOException(e);
                        }
                    }
                    return result;
                }
            }
        } catch (Throwable t) {
            // Any throwable, checked or not, leaves through sneakyThrow without being wrapped.
            throw sneakyThrow(t);
        }
    }

    /**
     * Meaningful only for kind 2, where payload is the TaggedHolder built from the 0x41 entry.
     */
    public TaggedHolder getDocumentFile() {
        return (TaggedHolder) this.payload;
    }

    /**
     * Kind 0 around card; no session exists until getChallenge is called.
     */
    public ChipReader(CardChannel card) {
        this.kind = 0;
        this.payload = card;
    }

    /**
     * Requests an 8-byte card random and builds the mutual-authentication input from the AccessKey
     * in holder. It sends that by external authenticate, and only then installs the session on the
     * card. A failed GET CHALLENGE status throws CardException.
     */
    public void getChallenge() throws BacKeyException {
        try {
            CardChannel card = (CardChannel) this.payload;
            try {
                // Cleared first, so GET CHALLENGE itself goes out without the old session's
                // protection.
                card.secureChannel = null;
                ResponseApdu response = card.transceive(CommandApdu.withLe(0x0084, 0x0000, 0x0000, 8));
                if (!response.isSuccess()) {
                    throw new CardException("GET CHALLENGE failed", response);
                }
                byte[] rndIcc = response.data;
                SecureMessaging sm = new SecureMessaging((AccessKey) this.holder, rndIcc);
                byte[] extInput = sm.buildMutualAuth();
                // External authenticate expects 40 response bytes; the answer is stored in the
                // SecureMessaging object before it becomes the channel's session.
                byte[] authResponse = card.externalAuthenticate(extInput, 40);
                sm.responseData = authResponse;
                // The session and flag are set only after every step has succeeded, so a failure
                // leaves secureChannel null.
                card.secureChannel = sm;
                card.secureMessaging = true;
            } catch (BacKeyException e) {
                // BacKeyException passes through as it is; other checked failures are wrapped in
                // IOException.
                throw e;
            } catch (Exception e) {
                throw new IOException(e);
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Selects efId, reads a short header to learn the tag size and length, then reads header plus
     * value. Example: header 60 82 01 2C gives a 1-byte tag and 2 length bytes, so dataOffset is 4
     * and dataSize is 0x012C = 300, and 304 is passed to the second read. Header 61 20 gives 2 +
     * 32 = 34.
     */
    public byte[] readTlvValue(String efId) throws IOException {
        CardChannel card = (CardChannel) this.payload;
        card.selectEf(efId);

        // the first bytes hold the tag and the length of the whole file
        byte[] startData = card.readBinary(0x0004);
        int dataSize;
        int startPosition = 1;
        int tagSize = 1;
        // Five low bits all set mean the tag continues into a second byte; a second byte with its
        // top bit set would continue further, which is rejected.
        if ((startData[0] & 0b00011111) == 0b00011111) {
            tagSize = 2;
            if (startData.length < 2 || (startData[1] & 0b10000000) != 0) {
                throw new IOException("unexpected tag size");
            }
        }

        int dataOffset = tagSize;
        if (startData.length < dataOffset + 1) {
            throw new IOException("invalid data size");
        }

        int lengthFieldSize = startData[dataOffset] & 0xFF;
        dataOffset = dataOffset + 1;

        // 0x80 alone is the indefinite form. Values above it give the count of following length
        // bytes, at most 4, and values up to 0x7F are the length itself.
        if (lengthFieldSize == 0b10000000) {
            throw new IOException("indefinite length");
        } else if (lengthFieldSize > 0b01111111) {
            int lengthOfLength = lengthFieldSize & 0b01111111;
            if (lengthOfLength > 4) {
                throw new IOException("too long length of length");
            }
            dataOffset = dataOffset + lengthOfLength;

            // All length bytes must lie inside the first read, or the size cannot be computed.
            if (startData.length < tagSize + lengthOfLength + 1) {
                throw new IOException("too short data size");
            }
            dataSize = 0;
            // Length bytes are big-endian: each step shifts the sum left one byte and adds the
            // next byte.
            while (startPosition < lengthOfLength + 1) {
                dataSize = (dataSize << 8) + (startData[tagSize + startPosition] & 0xFF);

                startPosition = startPosition + 1;
            }
        } else {
            dataSize = lengthFieldSize;
        }

        // The count passed is the header size plus the value size.
        return card.readBinary(dataOffset + dataSize);
    }

    /**
     * Reads a file through readTlvValue and retries only on 6985 or 69FC, at most five attempts,
     * with getChallenge opening a new session before each retry. Other card errors propagate as
     * CardException, which readDataGroups inspects for 6982.
     */
    public byte[] readDataGroupBytes(String efId) throws CardException {
        int position;
        boolean retry;
        try {
            position = 0;
            retry = false;
            do {
                retry = true;
                position = position + 1;
                try {
                    if (position != 1) {
                        this.getChallenge();
                    }

                    // A successful read returns at once and ends the loop.
                    return this.readTlvValue(efId);
                } catch (CardException e) {
                    // 6985 / 69FC: the secure messaging session must be renewed before retrying
                    if (e.response.getStatusWord() != 0x6985 && e.response.getStatusWord() != 0x69FC) {
                        throw e;
                    }
                    retry = false;
                } catch (BacKeyException e2) {
                    throw new IOException(e2);
                }
            } while (position < 5 && !retry);
            // Reached only when all five attempts were answered with 6985 or 69FC.
            throw new IOException("readDataGroupBytes respond 69FC 5 times");
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Reads 011E, takes the tag list from its 0x1C child, reads each listed file and then 011D,
     * and stores each under the path the card reports as selected. Files refused with 6982 are
     * skipped; any other card error aborts the whole read.
     */
    public PassportFiles readDataGroups() {
        try {
            PassportFiles dataGroups = new PassportFiles();
            CardChannel card = (CardChannel) this.payload;
            byte[] comData = readDataGroupBytes("011E");
            // Parsed twice: first for the outer TLV, then its value for the children.
            ResponseApdu comReader = new ResponseApdu((byte) 0, comData, 3);
            TlvNode comNode = comReader.readTlv();
            comReader = new ResponseApdu((byte) 0, comNode.value, 3);
            byte[] dataGroupTags = null;
            while (true) {
                TlvNode tlvNode = comReader.readTlv();
                if (tlvNode == null) {
                    break;
                }

                // Only the 0x1C child is kept; 0x36, 0x01 and any other tag are skipped, and a
                // later 0x1C replaces an earlier one.
                switch (tlvNode.tag) {
                    case 0x36:
                    case 0x01:
                        break;
                    case 0x1C:
                        dataGroupTags = tlvNode.value;
                        break;
                    default:
                }
            }
            // getSelectedPath reflects the last file selected, so each putFile must follow its own
            // read with no other read in between.
            dataGroups.putFile(card.getSelectedPath(), comData);
            for (int i = 0; i < dataGroupTags.length; i++) {
                try {
                    // Each listed tag byte maps to one file id, and unlisted bytes are ignored.
                    // The mapping is not in file order: 0x75 reads 0102 and 0x76 reads 0104.
                    switch (dataGroupTags[i]) {
                        case 0x61:
                            byte[] dg1 = readDataGroupBytes("0101");
                            dataGroups.putFile(card.getSelectedPath(), dg1);
                            break;
                        case 0x63:
                            byte[] dg3 = readDataGroupBytes("0103");
                            dataGroups.putFile(card.getSelectedPath(), dg3);
                            break;
                        case 0x75:
                            byte[] dg2 = readDataGroupBytes("0102");
                            dataGroups.putFile(card.getSelectedPath(), dg2);
                            break;
                        case 0x76:
                            byte[] dg4 = readDataGroupBytes("0104");
                            dataGroups.putFile(card.getSelectedPath(), dg4);
                            break;
                        case 0x65:
                            byte[] dg5 = readDataGroupBytes("0105");
                            dataGroups.putFile(card.getSelectedPath(), dg5);
                            break;
                        case 0x66:
                            byte[] dg6 = readDataGroupBytes("0106");
                            dataGroups.putFile(card.getSelectedPath(), dg6);
                            break;
                        case 0x67:
                            byte[] dg7 = readDataGroupBytes("0107");
                            dataGroups.putFile(card.getSelectedPath(), dg7);
                            break;
                        case 0x68:
                            byte[] dg8 = readDataGroupBytes("0108");
                            dataGroups.putFile(card.getSelectedPath(), dg8);
                            break;
                        case 0x69:
                            byte[] dg9 = readDataGroupBytes("0109");
                            dataGroups.putFile(card.getSelectedPath(), dg9);
                            break;
                        case 0x6a:
                            byte[] dg10 = readDataGroupBytes("010A");
                            dataGroups.putFile(card.getSelectedPath(), dg10);
                            break;
                        case 0x6b:
                            byte[] dg11 = readDataGroupBytes("010B");
                            dataGroups.putFile(card.getSelectedPath(), dg11);
                            break;
                        case 0x6c:
                            byte[] dg12 = readDataGroupBytes("010C");
                            dataGroups.putFile(card.getSelectedPath(), dg12);
                            break;
                        case 0x6d:
                            byte[] dg13 = readDataGroupBytes("010D");
                            dataGroups.putFile(card.getSelectedPath(), dg13);
                            break;
                        case 0x6e:
                            byte[] dg14 = readDataGroupBytes("010E");
                            dataGroups.putFile(card.getSelectedPath(), dg14);
                            break;
                        case 0x6f:
                            byte[] dg15 = readDataGroupBytes("010F");
                            dataGroups.putFile(card.getSelectedPath(), dg15);
                            break;
                    }
                } catch (CardException e) {
                    // 6982: access to this file is not permitted, skip it
                    if (e.response.getStatusWord() != 0x6982) {
                        throw e;
                    }
                }
            }
            try {
                // 011D is read whether or not the tag list names it, with the same 6982 skip.
                byte[] dg30 = readDataGroupBytes("011D");
                dataGroups.putFile(card.getSelectedPath(), dg30);
            } catch (CardException e) {
                if (e.response.getStatusWord() != 0x6982) {
                    throw e;
                }
            }
            // Called once, after every file has been stored.
            dataGroups.finish();
            return dataGroups;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Kind 2: scans data for tag 0x41 and wraps each such value with the registry. The last 0x41
     * wins; with none, payload keeps the empty TaggedHolder.
     */
    public ChipReader(byte[] data, SavedStateRegistry namespace) throws IOException {
        this.kind = 2;
        this.holder = namespace;
        byte[] raw = new byte[0];
        this.payload = new TaggedHolder(raw, 1);
        TlvReader reader = new TlvReader(data);
        while (true) {
            TlvEntry entry = reader.readNext();
            if (entry == null) {
                break;
            }

            if (entry.tag != 0x41) {
                continue;
            }

            SavedStateRegistry registry = (SavedStateRegistry) this.holder;
            byte[] bytes = (byte[]) entry.value;
            this.payload = new TaggedHolder(bytes, registry);
        }
    }

    /**
     * Kind 4 from two parallel lists, with ints going to payload and floats to holder at the same
     * index. values needs at least as many elements as namespaces, and a null element fails when
     * unboxed.
     */
    public ChipReader(ArrayList namespaces, ArrayList values) {
        this.kind = 4;
        int count = namespaces.size();
        int[] ns = new int[count];
        float[] vals = new float[count];

        this.payload = ns;
        this.holder = vals;
        for (int i = 0; i < count; ++i) {
            ns[i] = (Integer) namespaces.get(i);
            vals[i] = (Float) values.get(i);
        }
    }

    /**
     * Kind 3: keeps the raw bytes and stores the decoded text of the first TLV in holder.
     */
    public ChipReader(byte[] data) {
        this.kind = 3;
        this.payload = data;
        ResponseApdu reader = new ResponseApdu((byte) 0, data, 3);
        TlvNode node = reader.readTlv();
        this.holder = node.decodeText();
    }

    /**
     * Two values at positions 0 and 1.
     */
    public ChipReader(int startColor, int endColor) {
        this.kind = 4;
        this.payload = new int[] {startColor, endColor};
        this.holder = new float[] {0.0F, 1.0F};
    }

    /**
     * Three values, with the middle one at 0.5.
     */
    public ChipReader(int startColor, int centerColor, int endColor) {
        this.kind = 4;
        this.payload = new int[] {startColor, centerColor, endColor};
        this.holder = new float[] {0.0F, 0.5F, 1.0F};
    }

    @Override
    public String toString() {
        // Only kinds 3 and 2 get a labelled dump; every other kind falls back to Object.toString.
        switch (this.kind) {
            case 3: {
                StringBuffer sb = new StringBuffer("INTextMyNumber:\n");
                sb.append("  個人番号: " + (String) this.holder + "\n");
                return sb.toString();
            }
            case 2: {
                StringBuffer sb = new StringBuffer("DriverLicenseRegisteredDomicile:\n");
                sb.append("  本籍: " + (TaggedHolder) this.payload + "\n");
                return sb.toString();
            }
            default: {
                return super.toString();
            }
        }
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable is thrown unchanged. The
        // RuntimeException return type only lets callers write throw sneakyThrow(t); no value is
        // ever returned.
        throw (T) thrown;
    }
}
