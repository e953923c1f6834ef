/*
 * Stand-in for libavif's Android decoder (org.aomedia.avif.android:avif), whose work is done in an
 * Android-only native library that the JVM under Robolectric cannot load. Only the member that
 * APNG4Android's AVIFParser calls is here: the file-type check, done in Java on the ftyp box.
 */
package org.aomedia.avif.android;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AvifDecoder {
    private AvifDecoder() {
    }

    /** True when the data opens with an ftyp box whose major or a compatible brand is avif or avis. */
    public static boolean isAvifImage(ByteBuffer encoded) {
        ByteBuffer data = encoded.duplicate().order(ByteOrder.BIG_ENDIAN);
        int start = data.position();
        if (data.remaining() < 16 || !"ftyp".equals(brand(data, start + 4))) {
            return false;
        }
        // A size of 1, meaning a 64-bit size follows, ends the scan here with false; libavif reads
        // that larger size.
        long size = data.getInt(start) & 0xFFFFFFFFL;
        int end = (int) Math.min(size, data.remaining());
        for (int offset = 8; offset + 4 <= end; offset += offset == 8 ? 8 : 4) {
            String brand = brand(data, start + offset);
            if (brand.equals("avif") || brand.equals("avis")) {
                return true;
            }
        }
        return false;
    }

    private static String brand(ByteBuffer data, int at) {
        char[] chars = new char[4];
        for (int i = 0; i < 4; i++) {
            chars[i] = (char) (data.get(at + i) & 0xFF);
        }
        return new String(chars);
    }
}
