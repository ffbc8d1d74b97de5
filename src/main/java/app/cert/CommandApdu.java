/*
 * Builds a command either by parsing raw bytes or through the withData, withDataAndLe and withLe
 * factories. toBytes then serialises it, choosing short or extended length fields. A null le means
 * there is no Le field. le values are stored as decoded counts, so 256 and 65536 stand for the
 * all-zero encodings. toString prints the serialised bytes as hex.
 */
package app.cert;

import app.card.CardKeys;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * An ISO/IEC 7816-4 command APDU: header, optional data and optional Le (256 and 65536 are the
 * largest short and extended values).
 */
public class CommandApdu {
    public int cla;
    public int ins;
    public int p1;
    public int p2;
    public byte[] data;
    public Integer le;

    public CommandApdu() {
    }

    /** Parses a whole command in short or extended form. */
    public CommandApdu(byte[] apdu) {
        if (apdu.length < 4) {
            throw new IllegalArgumentException("command too short: " + apdu.length);
        }
        this.cla = apdu[0] & 0xFF;
        this.ins = apdu[1] & 0xFF;
        this.p1 = apdu[2] & 0xFF;
        this.p2 = apdu[3] & 0xFF;
        if (apdu.length == 4) {
            return;
        }
        // A fifth byte of 0 followed by more bytes marks the extended form.
        int b = apdu[4] & 0xFF;
        if (apdu.length == 5) {
            // case 2 short: Le 00 means 256
            this.le = b == 0 ? 256 : b;
        } else if (b != 0) {
            // case 3 or 4 short
            if (apdu.length == 5 + b) {
                // Example: 00 A4 02 0C 02 01 1E has Lc 2 and length 7 = 5 + 2, so data is 01 1E
                // and there is no Le.
                this.data = Arrays.copyOfRange(apdu, 5, 5 + b);
            } else if (apdu.length == 6 + b) {
                // One byte past the data is Le: 00 B0 00 00 01 AA 00 gives data AA and Le 256.
                this.data = Arrays.copyOfRange(apdu, 5, 5 + b);
                int l = apdu[5 + b] & 0xFF;
                this.le = l == 0 ? 256 : l;
            } else {
                throw new IllegalArgumentException("invalid command length: " + apdu.length);
            }
        } else {
            // The extended form needs the 00 marker and two length bytes, at least 7 bytes in all.
            if (apdu.length < 7) {
                throw new IllegalArgumentException("invalid command length: " + apdu.length);
            }
            int n = ((apdu[5] & 0xFF) << 8) | (apdu[6] & 0xFF);
            if (apdu.length == 7) {
                // case 2 extended: Le 00 00 means 65536
                this.le = n == 0 ? 65536 : n;
            } else if (n != 0 && apdu.length == 7 + n) {
                // Example: Lc 00 01 2C means 300 data bytes, so the command is 7 + 300 = 307
                // bytes, or 309 with a two-byte Le.
                this.data = Arrays.copyOfRange(apdu, 7, 7 + n);
            } else if (n != 0 && apdu.length == 9 + n) {
                this.data = Arrays.copyOfRange(apdu, 7, 7 + n);
                // An extended Le after data has no leading 00, only its two bytes.
                int l = ((apdu[7 + n] & 0xFF) << 8) | (apdu[8 + n] & 0xFF);
                this.le = l == 0 ? 65536 : l;
            } else {
                throw new IllegalArgumentException("invalid command length: " + apdu.length);
            }
        }
    }

    public static CommandApdu withData(byte[] data, int cla, int ins, int p1, int p2) {
        CommandApdu command = new CommandApdu();
        command.cla = cla;
        command.ins = ins;
        command.p1 = p1;
        command.p2 = p2;
        command.data = data;
        return command;
    }

    /** P2 is 0; Le 0 stands for 256. */
    public static CommandApdu withDataAndLe(byte[] data, int cla, int ins, int p1, int le) {
        CommandApdu command = withData(data, cla, ins, p1, 0);
        // The stored 256 is written back by toBytes as the single byte 00.
        command.le = le == 0 ? 256 : le;
        return command;
    }

    /** CLA is 0 and there is no data. */
    public static CommandApdu withLe(int ins, int p1, int p2, int le) {
        CommandApdu command = new CommandApdu();
        command.cla = 0;
        command.ins = ins;
        command.p1 = p1;
        command.p2 = p2;
        // le is stored as given, so withLe with 0 keeps 0, unlike withDataAndLe; toBytes then
        // writes Le 00.
        command.le = le;
        return command;
    }

    /** The command bytes; the extended form when the data exceeds 255 bytes or Le exceeds 256. */
    public byte[] toBytes() {
        boolean hasData = this.data != null && this.data.length > 0;
        // Example: 300 data bytes or le 65536 make it extended, and then both Lc and Le use the
        // extended layout.
        boolean extended = (hasData && this.data.length > 255) || (this.le != null && this.le > 256);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(this.cla);
        out.write(this.ins);
        out.write(this.p1);
        out.write(this.p2);
        if (hasData) {
            if (extended) {
                // An extended Lc is 00 followed by two length bytes; write keeps only the low
                // eight bits of each int.
                out.write(0);
                out.write(this.data.length >> 8);
            }
            out.write(this.data.length);
            out.write(this.data, 0, this.data.length);
        }
        if (this.le != null) {
            // Example: an extended le of 300 writes 01 then 2C; a short le of 256 writes just 00.
            int l = this.le;
            if (extended) {
                // With no data, an extended Le needs its own leading 00; with data, the marker was
                // already written before Lc.
                if (!hasData) {
                    out.write(0);
                }
                // 65536 wraps to 00 00
                out.write(l >> 8);
            }
            // 256 wraps to 00
            out.write(l);
        }
        return out.toByteArray();
    }

    @Override
    public String toString() {
        // Hex with no separator, for example 00B0000000 for withLe(0xB0, 0, 0, 256).
        return CardKeys.toHex("", toBytes());
    }
}
