/*
 * Turns a value into a 32-bit int by MurmurHash2-style multiply, shift and xor mixing. hash picks
 * a path by runtime type: Long, Integer, Double and Float reach hashLong through their bit
 * patterns, a String reaches murmurMix through its bytes, null gives 0, and any other object is
 * hashed as its toString text. No state is kept between calls.
 */
package app.experiments;

// MurmurHash2 风格的 32 位哈希（乘数 0x5bd1e995）
public class MurmurHash {
    public static int hash(Object o) {
        if (o == null) {
            return 0;
        }
        if (o instanceof Long) {
            return hashLong((Long) o);
        }
        if (o instanceof Integer) {
            // The int is widened to long with sign extension, so Integer 5 and Long 5L hash the
            // same, and a negative Integer gets a high half of all ones.
            return hashLong((int) ((Integer) o));
        }
        if (o instanceof Double) {
            return hashLong(Double.doubleToRawLongBits((Double) o));
        }
        if (o instanceof Float) {
            return hashLong(Float.floatToRawIntBits((Float) o));
        }
        if (o instanceof String) {
            return hashBytes(((String) o).getBytes());
        }
        return hash(o.toString());
    }

    private static int hashBytes(byte[] bytes) {
        return murmurMix(bytes, bytes.length, 0xffffffff);
    }

    private static int murmurMix(byte[] buffer, int length, int seed) {
        int h = seed ^ length;
        int blockCount = length >> 2;
        int byteIndex = 0;
        while (blockCount > 0) {
            // Blocks are read little-endian. The top byte needs no 0xff mask because its
            // sign-extended bits are pushed past bit 31 by the three 8-bit shifts.
            int k = buffer[byteIndex + 3];
            k = (k << 8) | (buffer[byteIndex + 2] & 0xff);
            k = (k << 8) | (buffer[byteIndex + 1] & 0xff);
            k = (k << 8) | (buffer[byteIndex] & 0xff);

            byteIndex += 4;
            blockCount--;

            k *= 0x5bd1e995;
            k ^= k >>> 24;
            k *= 0x5bd1e995;
            h *= 0x5bd1e995;
            h ^= k;
        }
        // This is length mod 4. For 7 bytes, one block covers bytes 0 to 3 and the remainder is 3,
        // so bytes 4, 5 and 6 go through the switch.
        int remainBlockCount = length - (length >> 2 << 2);
        switch (remainBlockCount) {
            // The cases have no break, so a remainder of 3 runs all three xors and then the one
            // multiply. A remainder of 0 skips the switch.
            case 3:
                h ^= buffer[length - 3] << 16;
            case 2:
                h ^= buffer[length - 2] << 8;
            case 1:
                h ^= buffer[length - 1];
                h *= 0x5bd1e995;
        }

        h = h ^ (h >>> 13);
        h = h * 0x5bd1e995;
        h = h ^ (h >>> 15);
        return h;
    }

    private static int hashLong(long o) {
        // The low and high 32-bit halves are each scrambled like a block, then combined into h
        // from 0 and finished with the same final mix as murmurMix.
        int k1 = (int) (o) * 0x5bd1e995;
        int k2 = (int) (o >> 32) * 0x5bd1e995;

        k1 ^= k1 >>> 24;
        k1 *= 0x5bd1e995;

        k2 ^= k2 >>> 24;
        k2 *= 0x5bd1e995;
        int h = 0;

        h ^= k1;
        h *= 0x5bd1e995;
        h ^= k2;

        // mixing
        h ^= h >>> 13;
        h *= 0x5bd1e995;
        h = h ^ (h >>> 15);
        return h;
    }
}
