/*
 * Holds a file's bytes, without copying them, together with the number of the file they were read
 * from.
 */
package i0;

/**
 * The bytes of one file read from the card and the number of the file they came from.
 */
public final class SecureFile {
    public final byte[] data;
    public final int number;

    public SecureFile(byte[] data, int number) {
        this.data = data;
        this.number = number;
    }
}
