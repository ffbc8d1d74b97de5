/*
 * Holds one of three kinds of state, chosen by the constructor that ran: a saved-state registry, a
 * card reader session, or data parsed from a driver license. With a CardChannel, authenticate runs
 * the BAC exchange and sets authenticated. After that, readDocumentData reads further files from
 * later DFs as well as the two open ones. With the two raw license files, the constructor parses
 * their TLV entries into seven slots that getFile and toString read. SavedStateRegistryController
 * uses the no-argument form: channel is its provider map, data the restored Bundle, and
 * authenticated the restored flag.
 */
package androidx.savedstate;

import app.codec.segment.ResponseApdu;

import app.cert.BacKeyException;
import app.cert.CardException;
import app.cert.CommandApdu;
import app.cert.CardChannel;
import app.cert.PasswordKeySource;
import app.cert.SecureMessaging;

import app.ui.TlvEntry;

import driverlicense.DriverLicenseExternalCharacter;
import driverlicense.TlvReader;

import app.codec.tlv.TlvNode;

import i0.ReadResult;
import i0.SecureFile;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

import androidx.arch.core.internal.SafeIterableMap;

/**
 * The constructor chooses one of three shapes and records it in kind: 0 keeps a SafeIterableMap in
 * channel, 1 a CardChannel, and 2 the second raw license file. The meaning of data and
 * authenticated follows kind. The card methods cast channel and throw ClassCastException unless
 * kind is 1.
 */
public final class SavedStateRegistry {
    /**
     * Kind 2 sets it from tag 0xA0 of the second file, kind 1 from a successful authenticate, and
     * for kind 0 SavedStateRegistryController uses it as the restored flag.
     */
    public boolean authenticated;
	public final Object channel;
	/**
	 * Kind 0 holds the restored Bundle or null, kind 1 the SecureMessaging that authenticate
	 * builds, and kind 2 the seven-slot list of parsed entries.
	 */
	public Object data;
    public final int kind;

//	Default constructor
	public SavedStateRegistry() {
		// authenticated starts false and data null until the controller's performRestore fills
		// them.
		kind = 0;
        channel = new SafeIterableMap();
	}

//	Card reader constructor.
    public SavedStateRegistry(final CardChannel card) {
		kind = 1;
        // Until authenticate succeeds, readDocumentData reads only the two files that need no
        // authentication.
        authenticated = false;
		channel = card;
    }
    
//	Driver license constructor, parses both TLV encoded files.
    public SavedStateRegistry(byte[] ef01Value, byte[] ef21Value) throws IOException {
		kind = 2;
		
		// The second file's raw bytes stay in channel; the first file is only parsed and not kept.
		channel = ef21Value;
        // Seven null slots are created up front so set() works by index, and slots whose tag never
        // appears stay null. Slots 0 and 1 come from the first file, and slots 2 to 6 come from
        // the second.
        data = new ArrayList<DriverLicenseExternalCharacter>(Arrays.asList(new DriverLicenseExternalCharacter[]{
        	null, null, null, null, null, null, null}));
        
        TlvReader reader = new TlvReader(ef01Value);
        for (; ; ) {
            TlvEntry entry = reader.readNext();
            // A null from readNext ends the file. Unknown tags are skipped, and a repeated tag
            // overwrites its slot.
            if (entry == null) break;
            int tag = entry.tag;
            // Each entry's value is cast to a byte array, so any other value type throws
            // ClassCastException.
            byte[] value = (byte[])entry.value;
            switch (tag) {
                case 0x48:
                    ((ArrayList<DriverLicenseExternalCharacter>)data).set(0, new DriverLicenseExternalCharacter(value));
                    break;
                case 0x49:
                    ((ArrayList<DriverLicenseExternalCharacter>)data).set(1, new DriverLicenseExternalCharacter(value));
                    break;
            }
        }
  
        // channel holds the same array as ef21Value, so this parses the second file.
        reader = new TlvReader((byte[])channel);
        for (; ; ) {
            TlvEntry entry = reader.readNext();
            if (entry == null) break;
            int tag = entry.tag;
            byte[] value = (byte[])entry.value;
            switch (tag) {
                case 0xA0:
                    // An empty value, or any first byte other than 0x11, leaves authenticated
                    // false.
                    if (value.length > 0 && value[0] == 0x11) {
                        // Once set true, no later entry resets it: with A0 values 11 .. and then
                        // 00 .., authenticated stays true.
                        authenticated = true;
                    }
                    break;
                case 0xA1:
                    ((ArrayList<DriverLicenseExternalCharacter>)data).set(2, new DriverLicenseExternalCharacter(value));
                    break;
                case 0xA2:
                    ((ArrayList<DriverLicenseExternalCharacter>)data).set(3, new DriverLicenseExternalCharacter(value));
                    break;
                case 0xA3:
                    ((ArrayList<DriverLicenseExternalCharacter>)data).set(4, new DriverLicenseExternalCharacter(value));
                    break;
                case 0xA4:
                    ((ArrayList<DriverLicenseExternalCharacter>)data).set(5, new DriverLicenseExternalCharacter(value));
                    break;
                case 0xA5:
                    ((ArrayList<DriverLicenseExternalCharacter>)data).set(6, new DriverLicenseExternalCharacter(value));
                    break;
            }
        }
    }

    /**
     * An index outside 0 to 6 returns null instead of throwing, the same as an empty slot.
     */
    public DriverLicenseExternalCharacter getFile(int index) {
        try {
            // In kinds 0 and 1 data is not the list, so this throws instead of returning null.
            return ((ArrayList<DriverLicenseExternalCharacter>)data).get(index);
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }
    
    /**
     * Selects EF 000B under the MF and wraps what readBinary(0x06) returns as SecureFile number 1;
     * readDocumentData starts with the same read.
     */
    public SecureFile readDataGroup1() throws IOException {
    	CardChannel channel = ((CardChannel)this.channel);
    	// Every select and read below starts from the MF.
    	if (!channel.inMf) channel.selectMf("3F00");
    	
    	channel.selectEf("000B");
    	final byte[] data1 = channel.readBinary(0x06);
    	SecureFile result = new SecureFile(data1, 1);
		return result;
    }
    
    /**
     * Collects files into the ReadResult, keyed by selected path, in a fixed order: 000B and 000A
     * always, then, when authenticated, two files from the first DF, one from the second, three
     * more when tag 0x01 of 000A reads "1", and one from the third DF.
     */
    public ReadResult readDocumentData() throws IOException {
    	ReadResult result = new ReadResult();
    	byte[] secFileData;
    	
    	CardChannel channel = ((CardChannel)this.channel);
    	if (!channel.inMf) channel.selectMf("3F00");
    	
    	String stype = null;
    	
    	channel.selectEf("000B");
    	final byte[] data1 = channel.readBinary(0x06);
    	// The path is taken right after each select, so the recorded path matches the bytes read.
    	result.putFile(channel.getSelectedPath(), data1);
    	
    	channel.selectEf("000A");
    	final byte[] data2 = channel.readBinary(0x03);
    	result.putFile(channel.getSelectedPath(), data2);
    	
    	// Without authentication the result holds only the two files above.
    	if (authenticated)	{

    		// the further files are only read after authentication
			final ResponseApdu y0003cmd = new ResponseApdu((byte)0x00, data2, 3);
			// data2, the bytes of EF 000A read above, is walked entry by entry with readTlv.
			TlvNode y0003tlv = null;
			// The last 0x01 tag wins. If none is present, stype stays null and the three extra
			// files below are skipped.
			while ((y0003tlv = y0003cmd.readTlv()) != null) {
				switch (y0003tlv.tag) {
				case 0x01:
					stype = y0003tlv.decodeText();
				}
			}
            
    		// The EFs after each selectDf are selected without going back to the MF.
    		channel.selectDf("D392F0004F0200000000000000000000");
    		
    		channel.selectEf("0005");
    		// Files in this DF use readSecureBinary, while those in later DFs use readBinary.
    		secFileData = channel.readSecureBinary(0x1B5C);
    		result.putFile(channel.getSelectedPath(), secFileData);
    		
    		channel.selectEf("0006");
    		secFileData = channel.readSecureBinary(0x0BBC);
    		result.putFile(channel.getSelectedPath(), secFileData);
			
    		channel.selectDf("D392F0004F0300000000000000000000");
    		channel.selectEf("0001");
    		secFileData = channel.readBinary(0x156);
    		result.putFile(channel.getSelectedPath(), secFileData);
    		
    		// The literal is compared first, so a null stype gives false rather than
    		// NullPointerException.
    		if ("1".equals(stype)) {

    			channel.selectEf("0002");
        		final byte[] y0002Cert = channel.readBinary(0x7A);
        		result.putFile(channel.getSelectedPath(), y0002Cert);
        		channel.selectEf("0003");
        		final byte[] y0003Cert = channel.readBinary(0x7A);
        		result.putFile(channel.getSelectedPath(), y0003Cert);
        		channel.selectEf("0004");
        		final byte[] y0004Cert = channel.readBinary(0x3);
        		result.putFile(channel.getSelectedPath(), y0004Cert);
    		}

    		// This DF and its file are read whatever stype holds.
    		channel.selectDf("D392F0004F0400000000000000000000");
    		channel.selectEf("0002");
    		secFileData = channel.readBinary(0x5B8);
    		result.putFile(channel.getSelectedPath(), secFileData);
    	}
        
    	// finish runs on both paths.
    	result.finish();
    	
		return result;
    }
    
    /**
     * At most three GET CHALLENGE rounds are made. On success this sets channel.secureChannel,
     * keeps the SecureMessaging in data and sets authenticated.
     */
    public void authenticate(PasswordKeySource km) throws IOException, BacKeyException {
    	CardChannel channel = ((CardChannel)this.channel);
    	if (!channel.inMf) channel.selectMf("3F00");
    	
    	// Start BAC
    	int tries = 0;
    	// tries grows only for rounds that end in status 0x6985; any other failure leaves the loop
    	// by throwing.
    	while (tries < 3) {
    		try {
    			// This requests an 8-byte challenge; 0x84 is the GET CHALLENGE instruction named
    			// in the error text.
    			final ResponseApdu ra = channel.transceive(CommandApdu.withLe(0x84, 0x00, 0x00, 8));
    			if (!ra.isSuccess()) throw new CardException("GET CHALLENGE failed", ra);
        		final byte[] rndIcc = ra.data; 
    			final SecureMessaging sm = new SecureMessaging(km, rndIcc);
    			sm.parityAdjust = false;
    			// The card's reply to the command built by buildMutualAuth is kept in sm for the
    			// verify step.
    			sm.responseData = channel.externalAuthenticate(sm.buildMutualAuth(), 0);	// calc mutual auth cmd
    			channel.secureChannel = sm;
    			// data must be set here, because the verify step below reads it back.
    			this.data = sm;
    		}
    		catch (BacKeyException e) {
    			// BacKeyException passes through unwrapped, while every other failure becomes an
    			// IOException.
    			throw e;
    		}
    		catch (CardException e) {
    			// only status 0x6985 is retried
    			if (e.response.getStatusWord() != 0x6985) {
    				throw new IOException(e);
    			}
    			// A retried round never reaches the verify step.
    			tries++;
    			continue;
    		}
    		catch (Exception e1) {
    			throw new IOException(e1);
    		}
    			
			// This step is reached only after a round without exception. A failure here is not
			// retried and clears authenticated.
			try {
    			// The fixed bytes 86 11 01 come first in the VERIFY data, before the derived key
    			// bytes.
    			final byte[] sesAs = ByteBuffer.allocate(3).put((byte)0x86).put((byte)0x11).put((byte)0x01).array();
    			final SecureMessaging sm = (SecureMessaging)this.data;
    			// The verify block is built once and then reused.
    			if (sm.verifyBlock == null) sm.verifyResponse();
    			final byte[] encAs = km.deriveKey(sm.verifyBlock);
    			// For example, a 16-byte encAs gives 19 bytes of data: 86 11 01, then encAs.
    			final byte[] macData = ByteBuffer.allocate(sesAs.length + encAs.length).put(sesAs).put(encAs).array();
    			// withData takes the data first, so this sends CLA 8, INS 0x20, P1 0 and P2 0x86,
    			// with no Le.
    			final CommandApdu cmd = CommandApdu.withData(macData, 8, 0x20, 0x00, 0x86);
    			final ResponseApdu ra = channel.transceive(cmd);
		    	// The success branch is empty; only a failing status throws, and the catch below
		    	// wraps that too.
		    	if (ra.isSuccess()) {
    					
		    	} else {
		    		throw new IOException("VERIFY SM failed: " + ra);
		    	}
			}
			catch (Exception e) {
				this.authenticated = false;
				// The IOException from a failed VERIFY is wrapped again, so the caller sees it as
				// the cause.
				throw new IOException(e);
			}
			// Reached only after VERIFY succeeds; the return ends the loop at once.
			this.authenticated = true;
			return;
		}
    	// This is reached only after three failures with status 0x6985.
    	throw new IOException("start BAC faild 3 times.");
    }

	@Override
    public String toString() {
		StringBuffer sb; 
    	// Kinds 0 and 1 use Object's toString; only kind 2 lists the slots.
    	switch(this.kind) {
    	default:
    		return super.toString();
    	case 2: sb = new StringBuffer(); // drivers license
    		// The heading and the flag line are written even when every slot is null.
    		sb.append("DriverLicenseExternalCharactors:\n");
    		// Slots 0 and 1 are always printed, slots 2 to 6 only when authenticated, and null
    		// slots are skipped.
    		for (int i = 0; i < 2; i++) {
        		final DriverLicenseExternalCharacter e = ((ArrayList<DriverLicenseExternalCharacter>)data).get(i);
        		if (e != null) {
        			sb.append(e.toString());
        		}
        	}
    		sb.append("\n追記の有無: " + this.authenticated + "\n");
        	if (authenticated) {
        		for (int i = 2; i < 7; i++) {
            		final DriverLicenseExternalCharacter e = ((ArrayList<DriverLicenseExternalCharacter>)data).get(i);
            		if (e != null) {
            			sb.append(e.toString());
            		}
            	}
        	}
   			break;
    	}
    	return sb.toString();
    }
}
