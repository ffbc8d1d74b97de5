/*
 * ResponseApdu keeps two ints, sw1 and sw2, plus a byte array, and what those ints mean depends on
 * the constructor and on kind. The byte-array-and-kind constructor either splits a trailing status
 * word off the data or, for kind 3, sets up a read window over the whole array. readTlv treats sw1
 * as the cursor and sw2 as the limit. readByte does the reverse, so each reader needs its window
 * set the matching way, through a constructor or setRange. toString formats the fields according
 * to kind.
 */
package app.codec.segment;

import app.codec.tlv.TlvNode;
import app.card.CardKeys;
import java.io.IOException;
import java.util.Arrays;

public class ResponseApdu {
    public final int kind;
    public int sw1;
    public int sw2;
    public byte[] data;

    public ResponseApdu() {
        this.kind = 0;
    }

    /**
     * Kind 3 keeps the whole array with sw1=0 and sw2=length, so readTlv scans all of it. Any
     * other kind takes the last two bytes as SW1 and SW2, for example {0x01,0x90,0x00} gives data
     * {0x01} and status 0x9000.
     */
    public ResponseApdu(byte a, byte[] bytes, int kind) {
        this.kind = kind;
        switch (this.kind) {
            case 3:
                this.data = bytes;
                this.sw1 = 0;
                this.sw2 = bytes.length;
                break;
            default:
                // Fewer than two bytes cannot hold a status word; sneakyThrow lets this
                // constructor throw a checked IOException that it does not declare.
                if (bytes.length < 2)
                    throw sneakyThrow(new IOException("too short response"));

                this.sw1 = bytes[bytes.length - 2] & 0xFF;
                this.sw2 = bytes[bytes.length - 1] & 0xFF;
                this.data = Arrays.copyOfRange(bytes, 0, bytes.length - 2);
                break;
        }

    }

    /**
     * With sw1=off and sw2=0, readByte returns bytes 0 to off-1 and then -1.
     */
    public ResponseApdu(byte[] bytes, int off) {
        this.kind = 1;
        this.data = bytes;
        this.sw1 = off;
        this.sw2 = 0;
    }

    public int getStatusWord() {
        // For example sw1=0x6A and sw2=0x82 give 0x6A82.
        return this.sw1 << 8 | this.sw2;
    }

    public boolean isSuccess() {
        return this.sw1 == 0x90 && this.sw2 == 0;
    }

    /**
     * The cursor is sw2 and the limit is sw1; the result is -1 at the end, or 0 to 255 otherwise.
     */
    public int readByte() {
        if (this.sw2 < this.sw1) {
            return this.data[this.sw2++] & 0xFF;
        }

        return -1;
    }

    public TlvNode readTlv() {
        if (this.sw1 < this.sw2) {
            int t = this.data[this.sw1++] & 0xFF;
            byte clazz = (byte) ((t >> 6) & 0x03);
            int tag = t & 0x1F;
            // Low bits 0x1F mean the real tag number is in the following byte.
            if (tag == 0x1F) {
                if (this.sw1 >= this.sw2)
                    throw sneakyThrow(new IOException("no tag"));
                tag = this.data[this.sw1++] & 0xFF;
            }

            if (this.sw1 >= this.sw2)
                throw sneakyThrow(new IOException("no length"));

            int len = this.data[this.sw1++] & 0xFF;
            // A zero tag byte with zero length returns null, just as exhausted data does, so
            // callers cannot tell the two apart.
            if (t == 0 && len == 0) {
                return null;
            } else {
                // Only the 0x82 long form is accepted: two big-endian bytes, so 0x82 0x01 0x00
                // gives 256.
                if ((len & 0x80) != 0) {
                    int numBytesOfLengthOfLength = len & 0x7F;
                    if (numBytesOfLengthOfLength != 2)
                        throw sneakyThrow(new IOException("unexpected length of length: " + numBytesOfLengthOfLength));
                    len = 0;

                    for (int i = 0; i < numBytesOfLengthOfLength; ++i) {
                        if (this.sw1 >= this.sw2)
                            throw sneakyThrow(new IOException("no length"));
                        len = (len << 8) + (this.data[this.sw1++] & 0xFF);
                    }
                }

                if (len > this.sw2 - this.sw1)
                    throw sneakyThrow(new IOException("length exceeds remaining data: " + len));

                byte[] value = Arrays.copyOfRange(this.data, this.sw1, this.sw1 + len);
                this.sw1 += len;
                return new TlvNode(clazz, value, tag);
            }
        }
        return null;
    }

    /**
     * With a null array and negative off, the new readByte window is the next len bytes after the
     * old sw1. With off of 0 or more it is data[off, off+len). With an array, data is replaced and
     * the window runs from off up to index len.
     */
    public void setRange(int off, int len, byte[] array) {
        if (array == null) {
            if (len < 0 || this.sw1 + len > this.data.length) {
                throw new IllegalArgumentException();
            }
            if (off < 0) {
                this.sw2 = this.sw1;
                this.sw1 += len;
                return;
            }
            len += off;
        } else {
            if (off < 0 || len < 0 || len + off > array.length) {
                throw new IllegalArgumentException();
            }
            this.data = array;
        }
        this.sw1 = len;
        this.sw2 = off;
    }

    @Override
    public String toString() {
        switch (this.kind) {
            case 0:
                // Here sw1 is printed as the length and sw2 picks the registration; new String
                // uses the platform default charset.
                String str = "\n --- COM (" + this.sw1 + " bytes) ---\n";
                switch (this.sw2) {
                    case 0:
                        str += " Registration : General use (binary values)\n";
                        break;
                    case 1:
                        str += " Registration : General use (IS 8859-15:1999 (Latin) values)\n";
                        str += " Text         : " + new String(this.data) + "\n";
                        break;
                    default:
                        str += " Registration : Unknown\n";
                }

                str += "\n";
                return str;

            case 2:
                int sw2 = this.sw2;
                int sw1 = this.sw1;
                if (this.data == null || this.data.length == 0)
                    return String.format("SW1=%02X SW2=%02X", sw1, sw2);
                else
                    return String.format("SW1=%02X SW2=%02X DATA=%s", sw1, sw2, CardKeys.toHex("", this.data));

            default:
                return super.toString();
        }
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased, so the checked exception propagates unchanged; the return type lets
        // callers write throw.
        throw (T) thrown;
    }
}
