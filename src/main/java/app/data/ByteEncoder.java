/*
 * Encrypts and decrypts data in 8-byte blocks with a TEA-style cipher. encodeString and encode pad
 * the input and pass each block to encodeBlock. decodeString passes each block to decodeBlock and
 * takes the text from the index stored in the first byte. Both block methods turn 8 bytes into two
 * big-endian ints with toInts, mix them with four key words over 64 rounds, and turn them back
 * into bytes with toBytes.
 */
package app.data;

import static java.lang.System.arraycopy;

/**
 * TEA-style block cipher with 64 rounds. The first byte of the padded plain text holds the padding length.
 */
public final class ByteEncoder {
    public static final int[] KEY = {0, 0, 0, 0};
    /**
     * The input length must be a multiple of 8. Each block is decrypted with KEY and copied back
     * to its own offset, so data ends up holding the padded plain text.
     */
    public static String decodeString(byte[] value) {
        byte[] data = new byte[value.length];
        byte[] block = null;
        for (int i = 0; i < data.length ; i+=8 ) {
            block = decodeBlock(value , i,KEY);
            arraycopy(block, 0, data, i, 8);
        }

        // encodeString stores the padding count in byte 0, and the text starts at that index; for
        // a 5-byte string the count is 3.
        int pos = data[0];

        return new String(data, pos, block.length - pos);
    }



    /**
     * Runs the encode rounds in reverse. Each round first undoes y and then x, using the same sum
     * the matching encode round used, and then steps sum down by DELTA, so sum ends at zero.
     */
    public static byte[] decodeBlock(byte[] data, int offset,int[] key) {

        int[] source = toInts(offset,data);
        int x = source[0];
        int y = source[1];

        int a = key[0];
        int b = key[1];
        int c = key[2];
        int d = key[3];

        // DELTA << 6, the sum after 64 rounds
        int sum = 0x8DDE6E40;

        final int DELTA = 0x9E3779B9;
        int round = 64;

        while (round-- > 0) {
            // Since + binds tighter than ^, this is ((x<<4)+c) ^ (x+sum) ^ ((x>>5)+d), which is
            // the same term encodeBlock added to y.
            y -= (x << 4) + c ^ x + sum ^ (x >> 5) + d;
            x -= (y << 4) + a ^ y + sum ^ (y >> 5) + b;
            sum -= DELTA;
        }

        source[0] = x;
        source[1] = y;
        return toBytes(source);
    }

    public static byte[] encodeString(String value) {
        // getBytes with no charset uses the platform default charset, so the bytes can differ
        // between devices.
        byte[] data = value.getBytes();
        // The padding is always 1 to 8 bytes and never 0, so byte 0 is always free for the count.
        // 5 bytes give padding 3 and one block with the text at 3..7. 8 bytes give padding 8 and
        // two blocks with the text at 8..15.
        int bit = data.length % 8;
        byte padding = (byte) (8 - bit);
        int size = data.length + padding;
        byte[] paddedData = new byte[size];
        paddedData[0] = padding;
        arraycopy(data, 0, paddedData, padding, data.length);

        byte[] result = new byte[paddedData.length];
        for (int i = 0; i < paddedData.length ; i+=8 ) {
            System.arraycopy(encodeBlock(paddedData, i, KEY), 0, result, i, 8);
        }

        return result;
    }

    /**
     * The key bytes are read as big-endian ints. An 8-byte key gives two words, which are repeated
     * as a,b,a,b. A 16-byte key gives all four words directly.
     */
    public static byte[] encode(byte[] key,byte[] value) {
        int[] ints = toInts(0, key);
        int[] encKey = new int[4];
        if (ints.length == 2) {
            arraycopy(ints, 0, encKey, 0, 2);
            arraycopy(ints, 0, encKey, 2, 2);
        } else {
            arraycopy(ints, 0, encKey, 0, 4);
        }
        byte[] data = value;
        int bit = data.length % 8;
        byte padding = (byte) (8 - bit);
        int size = data.length + padding;
        byte[] paddedData = new byte[size];
        paddedData[0] = padding;
        arraycopy(data, 0, paddedData, padding, data.length);

        byte[] result = new byte[paddedData.length];
        for (int i = 0; i < paddedData.length ; i+=8 ) {
            arraycopy(encodeBlock(paddedData, i, encKey), 0, result, i, 8);
        }
        return result;
    }


    public static byte[] encodeBlock(byte[] data, int offset,int[] key) {
        int[] source = toInts(offset,data);
        int x = source[0];
        int y = source[1];
        int a = key[0];
        int b = key[1];
        int c = key[2];
        int d = key[3];
        int sum = 0;
        final int DELTA = 0x9E3779B9;
        int round = 64;
        while (round-- > 0) {
            sum += DELTA;
            // In each round, sum grows by DELTA first. Then x is mixed from y with a and b, and y
            // is mixed from the new x with c and d.
            x += ((y << 4) + a ^ y + sum ^ (y >> 5) + b);
            y += ((x << 4) + c ^ x + sum ^ (x >> 5) + d);
        }
        source[0] = x;
        source[1] = y;
        return toBytes(source);
    }

    /**
     * Reads big-endian ints from offset i to the end of source. The array is sized from the whole
     * source, so a block at offset 8 still lands at indexes 0 and 1. The length from i must be a
     * multiple of 4, or source[3 + j] goes past the end.
     */
    public static int[] toInts(int i,byte[] source) {
        int[] data = new int[source.length >> 2];
        int x = 0;
        for (int j = i; j < source.length; x++) {
            // 256 is added to a negative lower byte so its sign bits don't spill into the higher
            // bytes. The top byte needs no fix because shifting by 24 drops the extended bits. For
            // example, {0x12,0x34,0x56,0x78} gives 0x12345678.
            int y = source[3 + j];
            if (y < 0) {
                y += 256;
            }
            int ss = source[2 + j];
            if (ss < 0) {
                ss += 256;
            }
            y |= ss << 8;
            ss = source[1 + j];
            if (ss < 0) {
                ss += 256;
            }
            y |= ss << 16;
            y |= source[j] << 24;
            data[x] = y;
            j += 4;
        }
        return data;
    }

    /**
     * Writes each int as four big-endian bytes, the inverse of toInts.
     */
    public static byte[] toBytes(int[] source) {
        byte[] data = new byte[source.length << 2];
        int x = 0;
        for (int j = 0; j < data.length; x++) {
            int y = source[x];
            data[3 + j] = (byte) (y & 255);
            data[2 + j] = (byte) (y >> 8 & 255);
            data[1 + j] = (byte) (y >> 16 & 255);
            data[j] = (byte) (y >> 24 & 255);
            j += 4;
        }
        return data;
    }
}
