/*
 * Static helpers for byte arrays: upper-case hex text for logging, parsing hex back into bytes,
 * and reading unsigned big-endian integers out of a frame. All methods are stateless and read the
 * caller's array without copying it; none check offsets, so bad ranges end in
 * ArrayIndexOutOfBoundsException.
 */
package app.ble.link;

/**
 * バイト列ユーティリティ（16進変換、ビッグエンディアン読み出し）
 */
public class ByteUtils {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    public static String toHex(byte[] data) {
        return data == null ? "" : toHex(data, 0, data.length);
    }

    public static String toHex(byte[] data, int offset, int length) {
        StringBuilder sb = new StringBuilder(length * 2);
        for (int i = offset; i < offset + length; i++) {
            // Each byte becomes two digits, high nibble first; masking with 0x0F after the shift
            // drops the sign bits, so the byte -1 (0xFF) gives 15 twice and yields "FF".
            sb.append(HEX[(data[i] >> 4) & 0x0F]).append(HEX[data[i] & 0x0F]);
        }
        return sb.toString();
    }

    /** 16進文字列をバイト列にする（奇数桁・16進以外は IllegalArgumentException） */
    public static byte[] fromHex(String hex) {
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("odd hex length");
        }
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(hex.charAt(i * 2), 16);
            int lo = Character.digit(hex.charAt(i * 2 + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException("not hex: " + hex);
            }
            // Character.digit accepts both cases, so "0a" and "0A" both give the byte 10; a null
            // string throws NullPointerException at the length check.
            out[i] = (byte) (hi << 4 | lo);
        }
        return out;
    }

    /** data[offset]から length バイトを符号なしビッグエンディアン整数として読む */
    public static int readBigEndian(byte[] data, int offset, int length) {
        int v = 0;
        for (int i = offset; i < offset + length; i++) {
            // Each step shifts the sum one byte left, so bytes 0x01 0x02 give 258. Only four bytes
            // fit in an int: with length 4 a first byte of 0x80 or more gives a negative result,
            // and any earlier bytes are shifted out.
            v = (v << 8) | (data[i] & 0xFF);
        }
        return v;
    }
}
