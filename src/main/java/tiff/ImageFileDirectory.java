package tiff;

import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Parses one TIFF image file directory starting at a given offset in data and keeps the decoded
 * entries keyed by tag.
 */
public final class ImageFileDirectory {
    /**
     * Byte size of one element for each TIFF field type code; an entry whose type is missing here
     * is dropped by the constructor.
     */
    public static final HashMap<Integer, Integer> typeSizes = new HashMap<>();
    /**
     * Display names used by toString; tags not listed here print as "Tag".
     */
    public static final HashMap<Integer, String> tagNames = new HashMap<>();

    static {
        int bytesByte = 1;
        int bytesASCII = 1;
        int bytesShort = 2;
        int bytesLong = 4;
        int bytesRational = 8;
        int bytesSByte = 1;
        int bytesUndefined = 1;
        int bytesSShort = 2;
        int bytesSLong = 4;
        int bytesSRational = 8;
        int bytesFloat = 4;
        int bytesDouble = 8;
        typeSizes.put(1, bytesByte);
        typeSizes.put(2, bytesASCII);
        typeSizes.put(3, bytesShort);
        typeSizes.put(4, bytesLong);
        typeSizes.put(5, bytesRational);
        typeSizes.put(6, bytesSByte);
        typeSizes.put(7, bytesUndefined);
        typeSizes.put(8, bytesSShort);
        typeSizes.put(9, bytesSLong);
        typeSizes.put(10, bytesSRational);
        typeSizes.put(11, bytesFloat);
        typeSizes.put(12, bytesDouble);
        tagNames.put(256, "ImageWidth");
        tagNames.put(257, "ImageLength");
        tagNames.put(258, "BitsPerSample");
        tagNames.put(259, "Compression");
        tagNames.put(262, "PhotometricInterpretation");
        tagNames.put(273, "StripOffsets");
        tagNames.put(278, "RowsPerStrip");
        tagNames.put(279, "StripByteCounts");
        tagNames.put(282, "XResolution");
        tagNames.put(283, "YResolution");
        tagNames.put(296, "ResolutionUnit");
        tagNames.put(320, "ColorMap");
        tagNames.put(0xFE, "NewSubfileType");
        tagNames.put(0x115, "SamplesPerPixel");
    }

    public final byte[] data;
    public final boolean bigEndian;
    /**
     * Holds a boxed number or Character when count is 1, except rationals, which are a two-element
     * long[]. Above count 1 it holds a primitive array, long[][] for rationals.
     */
    public final LinkedHashMap<Integer, Object> values = new LinkedHashMap<>();
    public final LinkedHashMap<Integer, Integer> types = new LinkedHashMap<>();
    public final LinkedHashMap<Integer, Integer> counts = new LinkedHashMap<>();
    /**
     * Offset of the following directory, taken from the four bytes after the last entry.
     */
    public final int nextOffset;

    public ImageFileDirectory(byte[] data, int offset, boolean bigEndian) {
        this.data = data;
        this.bigEndian = bigEndian;

        // Layout: a 2-byte entry count, then 12 bytes per entry (tag 2, type 2, count 4, value or
        // offset 4), then a 4-byte next offset. Example: 3 entries at offset 8 put the next-offset
        // field at 8 + 2 + 36 = 46.
        int entryStart = offset;
        int entryEnd = entryStart + 2;
        final int numDirEntries = readInt(Arrays.copyOfRange(data, entryStart, entryEnd));
        entryStart = entryEnd;
        for (int ii = 0; ii < numDirEntries; ii++) {
            entryEnd = entryStart + 2;
            final int tag = readInt(Arrays.copyOfRange(data, entryStart, entryEnd));
            entryStart = entryEnd;

            entryEnd = entryStart + 2;
            final int type = readInt(Arrays.copyOfRange(data, entryStart, entryEnd));
            entryStart = entryEnd;

            entryEnd = entryStart + 4;
            final int count = readInt(Arrays.copyOfRange(data, entryStart, entryEnd));
            entryStart = entryEnd;

            entryEnd = entryStart + 4;
            byte[] bytes = Arrays.copyOfRange(data, entryStart, entryEnd);
            entryStart = entryEnd;

            Object value = null;
            Integer typeSize = typeSizes.get(type);
            // The cursor has already moved past all 12 bytes of the entry, so skipping an unknown
            // type here keeps later entries aligned.
            if (typeSize == null) {
                continue;
            }
            // With count 1 the value is decoded from the four inline bytes. A count of 0 or a
            // negative count leaves value null, and nothing is recorded.
            if (count == 1) {
                switch (type) {
                    case 1: // BYTE 8-bit unsigned integer.
                    case 8: // SSHORT A 16-bit (2-byte) signed (twos-complement) integer.
                        value = readShort(bytes, typeSize);
                        break;
                    case 2: // ASCII 8-bit byte that contains a 7-bit ASCII code; the last byte
                        // must be NUL (binary zero).
                        value = (char) bytes[0];
                        break;
                    case 3: // SHORT A 16-bit (2-byte) unsigned integer.
                    case 9: // SLONG A 32-bit (4-byte) signed (twos-complement) integer.
                        value = parseInt(bytes, typeSize, this.bigEndian);
                        break;
                    case 4: // LONG A 32-bit (4-byte) unsigned integer.
                        value = readLong(bytes, typeSize);
                        break;
                    case 5: // RATIONAL Two LONGs. The first LONG is the numerator and the second
                        // LONG expresses the denominator.
                    case 10: // SRATIONAL Two SLONGs. The first SLONG is the numerator and the second
                        // SLONG is the denominator.
                        int rationalOffset = readInt(bytes);
                        // Rationals take 8 bytes and are never inline, so the field is an offset.
                        // If it points past data, the entry is left unrecorded.
                        if (!isWithinData(rationalOffset, 1, typeSize)) {
                            break;
                        }
                        bytes = Arrays.copyOfRange(data, rationalOffset, rationalOffset + typeSize);
                        value = readRationals(bytes, type);
                        break;
                    case 6: // SBYTE An 8-bit signed (twos-complement) integer.
                    case 7: // UNDEFINED An 8-bit byte that may contain anything, depending on the definition of the field.
                        value = bytes[0];
                        break;
                    case 11: // float A single precision (4-byte) IEEE format.
                        value = readFloat(bytes, typeSize);
                        break;
                    case 12: // double A double precision (8-byte) IEEE format; like a rational it
                        // never fits inline, so the field is an offset.
                        int doubleOffset = readInt(bytes);
                        if (isWithinData(doubleOffset, 1, typeSize)) {
                            value = readDouble(Arrays.copyOfRange(data, doubleOffset, doubleOffset + typeSize), typeSize);
                        }
                        break;
                }
            } else if (count > 1) {
                // Above count 1 the count elements of typeSize bytes sit in the field itself when
                // they fit in its four bytes, else at the offset it holds. A run reaching past data
                // drops the entry.
                int valueOffset = (long) count * typeSize <= 4 ? entryStart - 4 : readInt(bytes);
                if (!isWithinData(valueOffset, count, typeSize)) {
                    continue;
                }
                switch (type) {
                    case 1: // BYTE 8-bit unsigned integer.
                    case 8: // SSHORT A 16-bit (2-byte) signed (twos-complement) integer.
                        short[] shortValues = new short[count];
                        for (int jj = 0; jj < count; jj++) {
                            byte[] entryValue = Arrays.copyOfRange(data, valueOffset, valueOffset + typeSize);
                            shortValues[jj] = readShort(entryValue, entryValue.length);
                            valueOffset += typeSize;
                        }
                        value = shortValues;
                        break;
                    // Decoded with the platform default charset; a NUL within the count bytes is
                    // kept as a char.
                    case 2: // ASCII 8-bit byte that contains a 7-bit ASCII code; the last byte
                        // must be NUL (binary zero).
                        value = new String(Arrays.copyOfRange(data, valueOffset, valueOffset + count)).toCharArray();
                        break;
                    case 3: // SHORT A 16-bit (2-byte) unsigned integer.
                    case 9: // SLONG A 32-bit (4-byte) signed (twos-complement) integer.
                        int[] intValues = new int[count];
                        for (int jj = 0; jj < count; jj++) {
                            intValues[jj] = readInt(Arrays.copyOfRange(data, valueOffset, valueOffset + typeSize));
                            valueOffset += typeSize;
                        }
                        value = intValues;
                        break;
                    case 4: // LONG A 32-bit (4-byte) unsigned integer.
                        long[] longValues = new long[count];
                        for (int jj = 0; jj < count; jj++) {
                            byte[] entryValue = Arrays.copyOfRange(data, valueOffset, valueOffset + typeSize);
                            longValues[jj] = readLong(entryValue, entryValue.length);
                            valueOffset += typeSize;
                        }
                        value = longValues;
                        break;
                    case 5: // RATIONAL Two LONGs. The first LONG is the numerator and the second
                        // LONG expresses the denominator.
                    case 10: // SRATIONAL Two SLONGs. The first SLONG is the numerator and the second
                        // SLONG is the denominator.
                        long[][] rationalValues = new long[count][2];
                        for (int jj = 0; jj < count; jj++) {
                            long[] entryValue = readRationals(Arrays.copyOfRange(data, valueOffset, valueOffset + typeSize), type);
                            rationalValues[jj][0] = entryValue[0];
                            rationalValues[jj][1] = entryValue[1];
                            valueOffset += typeSize;
                        }
                        value = rationalValues;
                        break;
                    case 6: // SBYTE An 8-bit signed (twos-complement) integer.
                    case 7: // UNDEFINED An 8-bit byte that may contain anything, depending on the definition of the field.
                        value = Arrays.copyOfRange(data, valueOffset, valueOffset + count);
                        break;
                    case 11: // float A single precision (4-byte) IEEE format.
                        final float[] floatValues = new float[count];
                        for (int jj = 0; jj < count; jj++) {
                            byte[] entryValue = Arrays.copyOfRange(data, valueOffset, valueOffset + typeSize);
                            floatValues[jj] = readFloat(entryValue, entryValue.length);
                            valueOffset += typeSize;
                        }
                        value = floatValues;
                        break;
                    case 12: // double A double precision (8-byte) IEEE format.
                        final double[] doubleValues = new double[count];
                        for (int jj = 0; jj < count; jj++) {
                            byte[] entryValue = Arrays.copyOfRange(data, valueOffset, valueOffset + typeSize);
                            doubleValues[jj] = readDouble(entryValue, entryValue.length);
                            valueOffset += typeSize;
                        }
                        value = doubleValues;
                        break;
                }
            }
            // Only decoded values are stored, and the three maps are written together. A repeated
            // tag overwrites its value but keeps its first position.
            if (value != null) {
                values.put(tag, value);
                types.put(tag, type);
                counts.put(tag, count);
            }
        }
        // Reads right after the last entry. If data ends exactly there, copyOfRange zero-fills the
        // slice and nextOffset is 0.
        entryEnd = entryStart + 4;
        this.nextOffset = readInt(Arrays.copyOfRange(data, entryStart, entryEnd));
    }

    /**
     * Uses the whole array as the width, so callers must pass an exact slice of 1 to 4 bytes;
     * longer arrays throw.
     */
    public final int readInt(byte[] data) {
        return parseInt(data, data.length, this.bigEndian);
    }

    /**
     * True when count elements of typeSize bytes starting at offset lie inside data. The long math
     * keeps large counts from wrapping: 0x40000000 elements of 8 bytes is 8589934592, which as an
     * int would wrap to 0 and pass.
     */
    private boolean isWithinData(int offset, int count, int typeSize) {
        return offset >= 0 && count >= 0 && (long) count * typeSize <= (long) this.data.length - offset;
    }

    /**
     * Keeps the first splitSize bytes, orders them through normalizeBytes and zero-pads them in
     * front. Short input therefore comes out unsigned: a single byte 0xFF reads as 255.
     */
    public final short readShort(byte[] data, int splitSize) {
        if (splitSize > 2) {
            throw new IllegalArgumentException("given splitSize must be " + 2 + " or smaller");
        }
        data = normalizeBytes(data, splitSize, this.bigEndian);
        byte[] buffer = ByteBuffer.allocate(2)
                .put(new byte[2 - data.length])
                .put(data).array();
        return ByteBuffer.wrap(buffer).getShort();
    }

    /**
     * Same padding as readShort; fewer than four bytes fill only the low-order bits of the float
     * pattern.
     */
    public final float readFloat(byte[] data, int splitSize) {
        if (splitSize > 4) {
            throw new IllegalArgumentException("given splitSize must be " + 4 + " or smaller");
        }
        data = normalizeBytes(data, splitSize, this.bigEndian);
        byte[] buffer = ByteBuffer.allocate(4)
                .put(new byte[4 - data.length])
                .put(data).array();
        return ByteBuffer.wrap(buffer).getFloat();
    }

    public final double readDouble(byte[] data, int splitSize) {
        if (splitSize > 8) {
            throw new IllegalArgumentException("given splitSize must be " + 8 + " or smaller");
        }
        data = normalizeBytes(data, splitSize, this.bigEndian);
        byte[] buffer = ByteBuffer.allocate(8)
                .put(new byte[8 - data.length])
                .put(data).array();
        return ByteBuffer.wrap(buffer).getDouble();
    }

    /**
     * Front zero padding makes a 4-byte LONG unsigned: FF FF FF FF reads as 4294967295.
     */
    public final long readLong(byte[] data, int splitSize) {
        if (splitSize > 8) {
            throw new IllegalArgumentException("given splitSize must be " + 8 + " or smaller");
        }
        data = normalizeBytes(data, splitSize, this.bigEndian);
        byte[] buffer = ByteBuffer.allocate(8)
                .put(new byte[8 - data.length])
                .put(data).array();
        return ByteBuffer.wrap(buffer).getLong();
    }

    /**
     * Splits the first 8 bytes into two 4-byte halves, numerator then denominator. Type 5 reads
     * them unsigned through readLong and type 10 signed through parseInt, so FF FF FF FF gives
     * 4294967295 or -1.
     */
    public final long[] readRationals(byte[] data, int type) {
        int numberBytes = 8;
        if (type != 5 && type != 10) {
            throw new IllegalArgumentException("type must be " + 5 + " or " + 10 + ", but given is " + type);
        }
        long[] values = new long[2];
        int offset = 0;
        for (int ii = 0; ii < 2; ii++) {
            byte[] entryValue = Arrays.copyOfRange(data, offset, offset + numberBytes / 2);
            if (type == 5) {
                values[ii] = readLong(entryValue, numberBytes / 2);
            } else {
                values[ii] = parseInt(entryValue, numberBytes / 2, this.bigEndian);
            }
            offset += numberBytes / 2;
        }
        return values;
    }

    /**
     * Reads up to four bytes as an int, reversing their order first unless isBigEndian is set.
     *
     * @param valueBytes  array of bytes that contains value
     * @param splitSize   number of bytes that are used to deduction
     * @param isBigEndian flag of endian
     * @return int value of valueBytes
     */
    public static int parseInt(byte[] valueBytes, int splitSize, boolean isBigEndian) {
        if (splitSize > 4) {
            throw new IllegalArgumentException("given splitSize must be " + 4 + " or smaller");
        }
        byte[] normalized = normalizeBytes(valueBytes, splitSize, isBigEndian);
        // Front zero padding leaves fewer than four bytes unsigned. With isBigEndian true, {0x01,
        // 0x02} gives 0x0102 = 258; with false it gives 513.
        ByteBuffer byteBuffer = ByteBuffer.allocate(4).put(new byte[4 - normalized.length]).put(normalized);
        return ByteBuffer.wrap(byteBuffer.array()).getInt();
    }

    /**
     * Keeps only the first splitSize bytes and throws when fewer are given. Unless isBigEndian is
     * set, the kept bytes come back reversed in a new array; otherwise the input array itself may
     * be returned.
     */
    public static byte[] normalizeBytes(byte[] valueBytes, int splitSize, boolean isBigEndian) {
        if (valueBytes.length > splitSize) {
            valueBytes = Arrays.copyOfRange(valueBytes, 0, splitSize);
        } else if (valueBytes.length < splitSize) {
            throw new IllegalArgumentException("the length of given byte array, " + valueBytes.length +
                    " must be " + splitSize + " or more which is given size");
        }
        if (!isBigEndian) {
            int length = valueBytes.length;
            byte[] reversed = new byte[length];
            for (int ii = 0; ii < length; ii++) {
                reversed[ii] = valueBytes[length - ii - 1];
            }
            valueBytes = reversed;
        }
        return valueBytes;
    }

    /**
     * Uses reflection so any two-element array prints, for example {72, 1} as "72 / 1".
     */
    public static String formatRational(Object rational) {
        if (Array.getLength(rational) != 2) {
            throw new IllegalArgumentException("given argument must be num array with two elements");
        }
        return Array.get(rational, 0) + " / " + Array.get(rational, 1);
    }

    /**
     * Each element is unboxed through Number, so a char[] from an ASCII entry or a long[][] from
     * rationals throws ClassCastException.
     */
    public static long[] toLongArray(Object value) {
        if (value.getClass().isArray()) {
            int length = Array.getLength(value);
            long[] result = new long[length];
            for (int i = 0; i < length; i++) {
                result[i] = ((Number) Array.get(value, i)).longValue();
            }
            return result;
        } else {
            return new long[]{
                    ((Number) value).longValue()
            };
        }
    }

    /**
     * One "name(tag) = value" line per entry in insertion order. Rationals print as "n / d" and
     * arrays as [a, b].
     */
    @Override
    public final String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        int counter = 0;
        for (Map.Entry<Integer, Object> e : this.values.entrySet()) {
            if (counter != 0) {
                stringBuilder.append("\n");
            }
            int tag = e.getKey();
            Object entryValue = e.getValue();
            Integer type = this.types.get(tag);
            if (type == null) {
                continue;
            }
            String tagName = ImageFileDirectory.tagNames.containsKey(tag) ? ImageFileDirectory.tagNames.get(tag) : "Tag";
            Integer count = this.counts.get(tag);
            if (count == null) {
                continue;
            }
            if (count == 1) {
                stringBuilder.append(tagName).append("(").append(tag).append(") = ")
                        .append(type == 5 || type == 10 ? formatRational(entryValue) : entryValue.toString());
            } else {
                stringBuilder.append(tagName).append("(").append(tag).append(") = ");
                int length = Array.getLength(entryValue);
                StringBuilder eStringBuilder = new StringBuilder("[");
                for (int i = 0; i < length; i++) {
                    if (i != 0) {
                        eStringBuilder.append(", ");
                    }
                    eStringBuilder.append(type == 5 || type == 10 ? formatRational(Array.get(entryValue, i)) : Array.get(entryValue, i).toString());
                }
                stringBuilder.append(eStringBuilder.append("]"));
            }
            counter++;
        }
        return stringBuilder.toString();
    }
}
