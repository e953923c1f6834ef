/*
 * Checks that ImageHeaderParserUtils asks a list of header parsers in order and stops at the first
 * conclusive answer, for an InputStream, a ByteBuffer and a ParcelFileDescriptorRewinder. The
 * scripted parsers read a few bytes before they answer, so a later parser succeeds only if the
 * utility rewinds the source between parsers. DefaultImageHeaderParser reads the real JPEG. Call
 * counters, the final buffer position and a read from the stream show which parsers were reached
 * and that the source was put back. Null input, parsers that never give an answer, and a parser
 * that throws are each covered.
 */
package com.bumptech.glide.load;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.ParcelFileDescriptor;

import com.bumptech.glide.load.ImageHeaderParser.ImageType;
import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.engine.bitmap_recycle.LruArrayPool;
import com.bumptech.glide.load.resource.bitmap.DefaultImageHeaderParser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ImageHeaderParserUtils over Glide's own header parser and scripted ones, on a small JPEG built here. */
@RunWith(RobolectricTestRunner.class)
public class HeaderParserListTest {
    /** SOI, an Exif APP1 with orientation 6, an MPF APP2, SOS and EOI. */
    private static final byte[] JPEG = bytes(
            0xFF, 0xD8, 0xFF, 0xE1, 0x00, 0x22, 'E', 'x', 'i', 'f', 0, 0,
            'M', 'M', 0x00, 0x2A, 0, 0, 0, 8, 0x00, 0x01,
            0x01, 0x12, 0x00, 0x03, 0, 0, 0, 1, 0x00, 0x06, 0, 0, 0, 0, 0, 0,
            0xFF, 0xE2, 0x00, 0x0A, 'M', 'P', 'F', 0, 'M', 'M', 0x00, 0x2A,
            0xFF, 0xDA, 0x00, 0x02, 0xFF, 0xD9);

    /**
     * One pool shared by the lookups in a test; the stream and descriptor overloads take it, and
     * the ByteBuffer getType overload does not.
     */
    private final ArrayPool pool = new LruArrayPool();

    /** Answers what it is given after reading a little, so the next parser must see a rewound source. */
    private static final class Scripted implements ImageHeaderParser {
        /**
         * UNKNOWN here, with orientation -1 and mpf false, makes a parser inconclusive, and the
         * utility passes over it to the next one.
         */
        final ImageType type;
        final int orientation;
        final boolean mpf;
        /**
         * When true, every call counts itself and then throws IOException instead of answering.
         */
        final boolean fails;
        /**
         * Counts every call, failing ones included; the tests use it to prove whether a parser was
         * reached.
         */
        int calls;

        Scripted(ImageType type, int orientation, boolean mpf, boolean fails) {
            this.type = type;
            this.orientation = orientation;
            this.mpf = mpf;
            this.fails = fails;
        }

        /**
         * Counting comes before the failure check, so a throwing parser still records one call.
         */
        private <T> T answer(T value) throws IOException {
            calls++;
            if (fails) {
                throw new IOException("unreadable");
            }
            return value;
        }

        /**
         * Each method moves the source three bytes forward before answering, so a parser after it
         * sees the JPEG from its start only if the stream is rewound or the buffer position is
         * reset.
         */
        @Override public ImageType getType(InputStream is) throws IOException { is.skip(3); return answer(type); }
        @Override public ImageType getType(ByteBuffer b) throws IOException { b.position(3); return answer(type); }
        @Override public int getOrientation(InputStream is, ArrayPool p) throws IOException { is.skip(3); return answer(orientation); }
        @Override public int getOrientation(ByteBuffer b, ArrayPool p) throws IOException { b.position(3); return answer(orientation); }
        @Override public boolean hasJpegMpf(InputStream is, ArrayPool p) throws IOException { is.skip(3); return answer(mpf); }
        @Override public boolean hasJpegMpf(ByteBuffer b, ArrayPool p) throws IOException { b.position(3); return answer(mpf); }
    }

    /**
     * Narrows each int to a byte, so header values up to 0xFF can be written as unsigned literals.
     */
    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = (byte) values[i];
        }
        return out;
    }

    /** A stream without mark support, so ImageHeaderParserUtils has to wrap it. */
    private static InputStream unmarkable() {
        // Reads still go to the byte array, but markSupported answers false; each lookup needs a
        // fresh stream because each one consumes it.
        return new FilterInputStream(new ByteArrayInputStream(JPEG)) {
            @Override
            public boolean markSupported() {
                return false;
            }
        };
    }

    /**
     * Writes the JPEG to a temporary file that is removed when the JVM exits and opens it
     * read-only, so each call gives a new descriptor that starts at offset 0.
     */
    private static ParcelFileDescriptorRewinder rewinder() throws IOException {
        File file = File.createTempFile("header", ".jpg");
        file.deleteOnExit();
        Files.write(file.toPath(), JPEG);
        return new ParcelFileDescriptorRewinder(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY));
    }

    @Test
    public void firstConclusiveAnswerWinsForStreamBufferAndDescriptor() throws IOException {
        // silent comes first and is always inconclusive, so every stream and buffer lookup asks
        // it; later comes after the default parser and is never reached, because the JPEG gives a
        // conclusive answer.
        Scripted silent = new Scripted(ImageType.UNKNOWN, -1, false, false);
        Scripted later = new Scripted(ImageType.GIF, 3, true, false);
        List<ImageHeaderParser> parsers = Arrays.asList(silent, new DefaultImageHeaderParser(), later);
        ByteBuffer buffer = ByteBuffer.wrap(JPEG);

        assertEquals(ImageType.JPEG, ImageHeaderParserUtils.getType(parsers, unmarkable(), pool));
        assertEquals(6, ImageHeaderParserUtils.getOrientation(parsers, unmarkable(), pool));
        assertTrue(ImageHeaderParserUtils.hasJpegMpf(parsers, unmarkable(), pool));
        assertEquals(ImageType.JPEG, ImageHeaderParserUtils.getType(parsers, buffer));
        assertEquals(6, ImageHeaderParserUtils.getOrientation(parsers, buffer, pool));
        assertTrue(ImageHeaderParserUtils.hasJpegMpf(parsers, buffer, pool));
        // Robolectric's Os.lseek does not move the real descriptor, so the parser that reads the
        // descriptor comes first and each lookup gets a fresh one.
        List<ImageHeaderParser> onDescriptor = Arrays.asList(new DefaultImageHeaderParser(), later);
        assertEquals(ImageType.JPEG, ImageHeaderParserUtils.getType(onDescriptor, rewinder(), pool));
        assertEquals(6, ImageHeaderParserUtils.getOrientation(onDescriptor, rewinder(), pool));
        assertTrue(ImageHeaderParserUtils.hasJpegMpf(onDescriptor, rewinder(), pool));

        // Six calls: three stream lookups plus three buffer lookups, since silent is not in the
        // descriptor list.
        assertEquals(6, silent.calls);
        assertEquals(0, later.calls);
        // silent moved the buffer to position 3 on every lookup, yet it ends back at 0.
        assertEquals(0, buffer.position());
    }

    @Test
    public void nullOrInconclusiveInputGivesNoAnswer() throws IOException {
        Scripted any = new Scripted(ImageType.GIF, 3, true, false);
        List<ImageHeaderParser> parsers = Arrays.asList(any);
        // A null source gives UNKNOWN, -1 or false without asking any parser, as the zero call
        // count below shows.
        assertEquals(ImageType.UNKNOWN, ImageHeaderParserUtils.getType(parsers, (InputStream) null, pool));
        assertEquals(-1, ImageHeaderParserUtils.getOrientation(parsers, (InputStream) null, pool));
        assertFalse(ImageHeaderParserUtils.hasJpegMpf(parsers, (InputStream) null, pool));
        assertEquals(ImageType.UNKNOWN, ImageHeaderParserUtils.getType(parsers, null));
        assertEquals(-1, ImageHeaderParserUtils.getOrientation(parsers, (ByteBuffer) null, pool));
        assertFalse(ImageHeaderParserUtils.hasJpegMpf(parsers, (ByteBuffer) null, pool));
        assertEquals(0, any.calls);

        // When every parser is inconclusive, a real JPEG buffer still gets the same no-answer
        // values.
        List<ImageHeaderParser> silent =
                Arrays.asList(new Scripted(ImageType.UNKNOWN, -1, false, false));
        ByteBuffer buffer = ByteBuffer.wrap(JPEG);
        assertEquals(ImageType.UNKNOWN, ImageHeaderParserUtils.getType(silent, buffer));
        assertEquals(-1, ImageHeaderParserUtils.getOrientation(silent, buffer, pool));
        assertFalse(ImageHeaderParserUtils.hasJpegMpf(silent, buffer, pool));
    }

    @Test
    public void throwingParserStopsTheLoopAndRewindsTheSource() throws IOException {
        // The first parser fails on every call, so each lookup throws before next is asked.
        Scripted next = new Scripted(ImageType.GIF, 3, true, false);
        List<ImageHeaderParser> parsers =
                Arrays.asList(new Scripted(ImageType.PNG, 1, true, true), next);
        // ByteArrayInputStream supports mark and reset, so its position can be checked on this
        // same object after the failure.
        InputStream stream = new ByteArrayInputStream(JPEG);
        ByteBuffer buffer = ByteBuffer.wrap(JPEG);
        ParcelFileDescriptorRewinder rewinder = rewinder();

        // Each source type is tried with a different lookup; the failing parser's IOException
        // reaches the caller instead of being taken as no answer.
        assertThrows(IOException.class, () -> ImageHeaderParserUtils.getOrientation(parsers, stream, pool));
        assertThrows(IOException.class, () -> ImageHeaderParserUtils.getType(parsers, buffer));
        assertThrows(IOException.class, () -> ImageHeaderParserUtils.hasJpegMpf(parsers, rewinder, pool));

        assertEquals(0, next.calls);
        // Reading 0xFF, the first byte, shows the three skipped bytes were rewound even though the
        // parser threw.
        assertEquals(0xFF, stream.read());
        assertEquals(0, buffer.position());
    }
}
