/*
 * Wraps an Android ISO-DEP tag connection to send APDU commands to a smart card, and tracks
 * whether the master file, a DF or an EF was last selected. Every command goes through transceive.
 * It sends the command plain, or, when secureChannel is set and secureMessaging is true, wraps the
 * command and unwraps the reply through SecureMessaging. Callers construct with a tag and connect;
 * detectCardType and the session openers connect on demand. They then select files, check or
 * verify PINs, authenticate, sign, or read binary data in chunks. The selection fields change only
 * after a successful SELECT, so getSelectedPath reports the last confirmed selection.
 */
package app.cert;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;

import app.codec.segment.ResponseApdu;
import app.card.CardKeys;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;

import lombok.SneakyThrows;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Hex;

@SuppressWarnings({"WeakerAccess", "unused"})
public final class CardChannel {

	static {
		// Any provider already named "BC" is removed first, because Security.addProvider adds
		// nothing and returns -1 when a provider with the same name is installed.
		java.security.Security.removeProvider("BC");
		java.security.Security.addProvider(new BouncyCastleProvider());
	}

	// Milliseconds handed to IsoDep.setTimeout in connect, so each exchange may take up to 15
	// seconds.
	private final int TIMEOUT = 15000;
	public final IsoDep isoDep;

	// transceive uses this channel only while secureMessaging is also true; if either is missing,
	// commands go out unwrapped.
	public SecureMessaging secureChannel = null;
	public boolean secureMessaging = false;
	// Set only by a successful selectMf and cleared by selectDf; selectedDf keeps the decoded name
	// bytes of the last selected DF.
	public boolean inMf = false;
	public byte[] selectedDf = null;
	public byte[] selectedEf = null;

	@SneakyThrows
	public CardChannel(Tag tag)
	{
		// SneakyThrows lets these IOExceptions leave the constructor without a throws clause, so a
		// bad tag fails here rather than at connect.
		if (tag == null)
		{
			throw new IOException("The tag is null.");
		}

		isoDep = IsoDep.get(tag);
		if (isoDep == null)
		{
			throw new IOException("The tag does not support ISO-DEP.");
		}

	}

	@SneakyThrows
	public final void connect()
	{
		isoDep.connect();
		isoDep.setTimeout(TIMEOUT);
	}

	/**
	 * Selects the known applications one after another and returns a code for the first one found, or 1 if none is.
	 */
	@SneakyThrows
	public final int detectCardType()
	{
		// connect if not already connected
		if (!isoDep.isConnected())
		{
			connect();
		}

		// Candidates are probed in this fixed order, and the first successful selection decides
		// the code. A FileNotFoundException (status 0x6a82) or a CardException with status 0x6a86
		// moves on to the next candidate; any other failure is rethrown. A successful probe leaves
		// that DF selected.
		try {
			selectDf("D3921000310001010408");
			return 2;
		} catch (Exception e) {
			// a missing DF or status 0x6a86 means the application is absent
			if (!(e instanceof FileNotFoundException)
					&& !(e instanceof CardException && ((CardException) e).response.getStatusWord() == 0x6a86)) {
				throw e;
			}
		}

		try {
			selectDf("A00000023101");
			return 4;
		} catch (Exception e) {
			if (!(e instanceof FileNotFoundException)
					&& !(e instanceof CardException && ((CardException) e).response.getStatusWord() == 0x6a86)) {
				throw e;
			}
		}

		try {
			selectDf("A0000002471001");
			return 5;
		} catch (Exception e) {
			if (!(e instanceof FileNotFoundException)
					&& !(e instanceof CardException && ((CardException) e).response.getStatusWord() == 0x6a86)) {
				throw e;
			}
		}

		try {
			selectDf("D392F0004F0200000000000000000000");
			return 6;
		} catch (Exception e) {
			if (!(e instanceof FileNotFoundException)
					&& !(e instanceof CardException && ((CardException) e).response.getStatusWord() == 0x6a86)) {
				throw e;
			}
		}

		try {
			selectDf("D3921000310001010401");
			return 3;
		} catch (Exception e) {
			if (!(e instanceof FileNotFoundException)
					&& !(e instanceof CardException && ((CardException) e).response.getStatusWord() == 0x6a86)) {
				throw e;
			}
		}

		// Reached only when all five selections reported the application as absent.
		return 1;
	}

	/**
	 * Returns the selected DF and EF as text, separated by '/'.
	 */
	public final String getSelectedPath()
	{
		// Either part may be null; a missing part is left out together with the separator, and
		// with nothing selected the result is an empty string.
		byte[] df = selectedDf;
		if (df == null) {
			byte[] ef = selectedEf;
			if (ef == null) {
				return "";
			}
			return CardKeys.toHex("", ef);
		}
		if (selectedEf == null) {
			return CardKeys.toHex("", df);
		}
		return CardKeys.toHex("", df) + "/" + CardKeys.toHex("", selectedEf);
	}

	public final void selectMf(String aid) throws CardException, FileNotFoundException
	{
		CommandApdu command;
		// A null aid sends SELECT with P1 and P2 both zero and no data; otherwise the decoded hex
		// becomes the command data. Status 0x6a82 maps to FileNotFoundException and other failures
		// to CardException.
		if (aid == null) {
			command = new CommandApdu();
			command.cla = 0x00;
			command.ins = 0xa4;
			command.p1 = 0x00;
			command.p2 = 0x00;
		} else {
			byte[] bytes = Hex.decode(aid);
			command = CommandApdu.withData(bytes, 0x00, 0xa4, 0x00, 0x00);
		}
		ResponseApdu responseApdu = transceive(command);
		if (!responseApdu.isSuccess()) {
			if (responseApdu.getStatusWord() == 0x6a82) {/* file not found */
				throw new FileNotFoundException("MF Not found");
			} else {
				throw new CardException("SELECT MF failed", responseApdu);
			}
		}
		inMf = true;
		selectedDf = null;
		selectedEf = null;
	}

	@SneakyThrows
	public final void selectDf(String aid) {
		byte[] aidBytes = Hex.decode(aid);
		// P1 0x04 selects by DF name and P2 0x0c asks for no response data; state is updated only
		// after success, and the failing command is kept in the CardException.
		CommandApdu command = CommandApdu.withData(aidBytes, 0x00, 0xa4, 0x04, 0x0c);
		ResponseApdu responseApdu = transceive(command);
		if (!responseApdu.isSuccess()) {
			if (responseApdu.getStatusWord() == 0x6a82) {/* file not found */
				throw new FileNotFoundException("DF Not found");
			} else {
				throw new CardException("SELECT DF failed", responseApdu, command);
			}
		}
		inMf = false;
		selectedDf = aidBytes;
		selectedEf = null;
	}

	public final void selectEf(String ef) throws CardException, FileNotFoundException
	{
		byte[] bytes = Hex.decode(ef);
		// P1 0x02 selects an EF under the current DF, so only selectedEf changes and the DF part
		// of the path stays.
		CommandApdu command = CommandApdu.withData(bytes, 0x00, 0xa4, 0x02, 0x0c);
		ResponseApdu responseApdu = transceive(command);
		if (!responseApdu.isSuccess()) {
			if (responseApdu.getStatusWord() == 0x6a82) {/* file not found */
				throw new FileNotFoundException("EF Not found");
			} else {
				throw new CardException("SELECT EF failed", responseApdu, command);
			}
		}
		selectedEf = bytes;
	}

	public final PassportReader openInputHelperSession()
	{
		// connect if not already connected
		if (!isoDep.isConnected())
		{
			connect();
		}

		selectDf("D3921000310001010408");
		return new PassportReader(this);
	}

	public final PassportReader openJpkiSession()
	{
		// connect if not already connected
		if (!isoDep.isConnected())
		{
			connect();
		}

		selectDf("D392F000260100000001");
		return new PassportReader(this);

	}




	public final int getRemainingPinTries() throws IOException
	{
		// VERIFY with no PIN data asks for the retry count; the card answers with SW1 0x63, and
		// the low nibble of SW2 is the count, so SW2 0xC3 gives 3. Any other reply, success
		// included, raises IOException.
		CommandApdu verifyCommand = new CommandApdu();
		verifyCommand.cla = 0x00;
		verifyCommand.ins = 0x20;
		verifyCommand.p1 = 0x00;
		verifyCommand.p2 = 0x80;
		ResponseApdu r = transceive(verifyCommand);
		if (0x63 == r.sw1) {
			return r.sw2 & 0x0f;
		}
		else {
			throw new IOException("unexpected: " + r.toString());
		}
	}


	public final void verifyPin(int keyReference, String pin) throws CounterException, IOException
	{
		// On SW1 0x63 the low nibble of SW2 becomes triesLeft. Status 0x6984 is reported as
		// blocked with -1, and success returns without a value.
		CommandApdu verifyCommand = CommandApdu.withData(pin.getBytes(), 0x00, 0x20, 0x00, keyReference);
		ResponseApdu r = transceive(verifyCommand);
		if (r.isSuccess())
			return;
		if (0x63 == r.sw1) {
			int triesLeft = r.sw2 & 0x000f;
			throw new CounterException("invalid pin", triesLeft);
		} else if (r.getStatusWord() == 0x6984) {
			throw new CounterException("blocked pin", -1);
		} else {
			throw new CardException("VERIFY unexpected response", r);
		}
	}

	public final byte[] internalAuthenticate(final byte[] command) throws CardException
	{
		// The reply data is returned only on a success status; otherwise the CardException carries
		// the response.
		ResponseApdu resp = transceive(CommandApdu.withDataAndLe(command, 0x00, 0x88, 0x00, 0x00));
		if (resp.isSuccess())
		{
			return resp.data;
		}

		 throw new CardException("INTERNAL AUTHENTICATE failed", resp);

	}

	public final byte[] externalAuthenticate(byte[] encryptedNonce, int keyNumber) throws CardException, BacKeyException
	{
		ResponseApdu res = transceive(CommandApdu.withDataAndLe(encryptedNonce, 0x00, 0x82, 0x00, keyNumber));

		// Status 0x6300 is checked before isSuccess, so it surfaces as BacKeyException rather than
		// the generic CardException; keyNumber goes in P2.
		if (res.getStatusWord() == 0x6300)
		{
			throw new BacKeyException();
		}

		if (res.isSuccess())
		{
			return res.data;
		}

		throw new CardException("EXTERNAL AUTHENTICATE failed", res);

	}

	public final byte[] sign(final byte[] data, final int secKeyId) throws CardException {
		// Uses class byte 0x80 with INS 0x2a, and secKeyId is placed in P1.
		ResponseApdu res = transceive(CommandApdu.withDataAndLe(data, 0x80, 0x2a, secKeyId, 0x00));
		if (res.isSuccess())
		{
			return res.data;
		}

		throw new CardException("SIGN failed", res);
	}

	@SneakyThrows
	public final ResponseApdu transceive(CommandApdu command)
	{
		// IOExceptions from the secure path are rethrown as they are, and any other exception from
		// wrapping or unwrapping is wrapped in IOException, so callers see one exception type.
		if (secureChannel == null || !secureMessaging) {
			return new ResponseApdu((byte) 0, isoDep.transceive(command.toBytes()), 2);
		}

		try {
			return secureChannel.unwrapResponse(new ResponseApdu((byte) 0, isoDep.transceive(secureChannel.wrapCommand(command).toBytes()), 2));
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	public final byte[] readSecureBinary(int length) throws IOException
	{
		// Reads in blocks of up to 240 bytes. The offset is split into P1 (high byte) and P2 (low
		// byte), so offset 480 gives P1 0x01 and P2 0xE0. The offset advances by the decrypted
		// block length, so a short block leads to another request for the rest.
		ByteBuffer bb = ByteBuffer.allocate(length);
		int offset = 0;
		while (offset < length)
		{
			int maxBlock = 240;
			int size = length - offset > maxBlock ? maxBlock : length - offset;
			CommandApdu command = CommandApdu.withLe(0xb0, (offset >> 8) & 0xff, offset & 0xff, size);
			ResponseApdu response = transceive(new MacProtectedApdu(command));
			if (!response.isSuccess())
				throw new CardException("READ BINARY RCSM failed", response);
			SecureMessaging channel = secureChannel;
			byte[] block;
			try {
				// derive the session key on first use
				if (channel.verifyBlock == null) {
					channel.verifyResponse();
				}
				block = new SecureResponse(response, channel.verifyBlock).decryptData();
			} catch (Exception e) {
				throw new IOException(e);
			}
			bb.put(block);
			offset += block.length;
		}
		return bb.array();
	}

	public final byte[] readBinary(int length) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int offset = 0;
		// Same offset encoding as readSecureBinary, but with blocks of up to 256 bytes and no MAC
		// wrapping. A length of zero returns an empty array without contacting the card.
		while (offset < length) {
			int maxBlock = 256;
			int size = length - offset > maxBlock ? maxBlock : length - offset;
			CommandApdu command = CommandApdu.withLe(0xb0, (offset >> 8) & 0xff, offset & 0xff, size);
			ResponseApdu response = transceive(command);
			if (!response.isSuccess()) {
				throw new CardException("READ BINARY failed", response);
			}
			byte[] block = response.data;
			b.write(block);
			offset += block.length;
		}
		return b.toByteArray();
	}


}
