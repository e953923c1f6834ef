/*
 * Checks AnimatedImageDecoder, and the InputStreamAnimationDecoder built on it, against four tiny
 * hand-built images, one per format, plus plain text. Three parallel lists tie each image to its
 * disable option and to the decoder class it should yield, and every test walks them by index. The
 * tests cover sniffing with and without each format's disable option, the decoded resource's
 * contents and size, null results for unknown or unreadable input, and that recycling stops the
 * decoder.
 */
package animation.decode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Handler;

import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Resource;
import com.github.penfeizhou.animation.apng.decode.APNGDecoder;
import com.github.penfeizhou.animation.avif.decode.AVIFDecoder;
import com.github.penfeizhou.animation.decode.FrameSeqDecoder;
import com.github.penfeizhou.animation.gif.decode.GifDecoder;
import com.github.penfeizhou.animation.webp.decode.WebPDecoder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The two animated image decoders on the smallest headers of each format, built here. */
@RunWith(RobolectricTestRunner.class)
public class AnimatedImageDecoderTest {
    /** RIFF/WEBP with a VP8X chunk whose animation flag is set, 1x1. */
    private static final byte[] WEBP = join("RIFF", bytes(22, 0, 0, 0), "WEBPVP8X",
            bytes(10, 0, 0, 0, 0x02, 0, 0, 0, 0, 0, 0, 0, 0, 0));
    /** PNG signature followed by an acTL chunk (1 frame, endless). */
    private static final byte[] APNG = join("", bytes(0x89), "PNG", bytes(0x0D, 0x0A, 0x1A, 0x0A),
            bytes(0, 0, 0, 8), "acTL", bytes(0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0));
    private static final byte[] GIF = join("GIF89a", bytes(1, 0, 1, 0, 0, 0, 0), ";");
    /** An ftyp box of brand avis. */
    private static final byte[] AVIF = join("", bytes(0, 0, 0, 24), "ftypavis",
            bytes(0, 0, 0, 0), "avifmif1");
    /**
     * Plain text that matches no format; it is each test's negative case.
     */
    private static final byte[] UNKNOWN = "not an image at all".getBytes(StandardCharsets.US_ASCII);

    /**
     * IMAGES, DISABLE and DECODERS are indexed together: entry i of each is the same format, so
     * reordering one list without the others breaks every test.
     */
    private static final List<byte[]> IMAGES = Arrays.asList(WEBP, APNG, GIF, AVIF);
    private static final List<Option<Boolean>> DISABLE = Arrays.asList(
            AnimationDecoderOption.DISABLE_WEBP_DECODER, AnimationDecoderOption.DISABLE_APNG_DECODER,
            AnimationDecoderOption.DISABLE_GIF_DECODER, AnimationDecoderOption.DISABLE_AVIF_DECODER);
    private static final List<Class<?>> DECODERS = Arrays.asList(
            WebPDecoder.class, APNGDecoder.class, GifDecoder.class, AVIFDecoder.class);

    private final AnimatedImageDecoder bufferDecoder = new AnimatedImageDecoder();
    /**
     * Built on bufferDecoder; the stream tests expect the same answers as for the matching
     * ByteBuffer.
     */
    private final InputStreamAnimationDecoder streamDecoder = new InputStreamAnimationDecoder(bufferDecoder);

    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // The cast keeps the low 8 bits, so 0x89 becomes the byte -119 with its bit pattern
            // unchanged.
            out[i] = (byte) values[i];
        }
        return out;
    }

    private static byte[] join(Object... parts) {
        // 64 bytes caps one join; a longer image throws BufferOverflowException.
        ByteBuffer out = ByteBuffer.allocate(64);
        for (Object part : parts) {
            // ISO-8859-1 gives one byte per char; any part that is neither a String nor a byte[]
            // throws ClassCastException.
            out.put(part instanceof String
                    ? ((String) part).getBytes(StandardCharsets.ISO_8859_1) : (byte[]) part);
        }
        // Trimmed to what was written: join("GIF89a", seven bytes, ";") gives 6 + 7 + 1 = 14
        // bytes.
        return Arrays.copyOf(out.array(), out.position());
    }

    @Test
    public void eachFormatIsSniffedUnlessItsDecoderIsDisabled() throws IOException {
        for (int i = 0; i < IMAGES.size(); i++) {
            byte[] image = IMAGES.get(i);
            // Options.set returns the Options itself, so disabled turns off only format i's
            // decoder.
            Options disabled = new Options().set(DISABLE.get(i), true);
            assertTrue("format " + i, bufferDecoder.handles(ByteBuffer.wrap(image), new Options()));
            // A new stream for each call, so no call sees a stream that an earlier call read from.
            assertTrue("format " + i, streamDecoder.handles(new ByteArrayInputStream(image), new Options()));
            assertFalse("format " + i, bufferDecoder.handles(ByteBuffer.wrap(image), disabled));
            assertFalse("format " + i, streamDecoder.handles(new ByteArrayInputStream(image), disabled));
        }
        assertFalse(bufferDecoder.handles(ByteBuffer.wrap(UNKNOWN), new Options()));
        assertFalse(streamDecoder.handles(new ByteArrayInputStream(UNKNOWN), new Options()));
    }

    @Test
    public void decodeHoldsTheDecoderOfTheFormatAndTheByteCount() throws IOException {
        for (int i = 0; i < IMAGES.size(); i++) {
            Resource<?> resource = bufferDecoder.decode(ByteBuffer.wrap(IMAGES.get(i)), 1, 1, new Options());
            // The resource must hold the decoder object itself, and getSize must equal the input's
            // byte count, for example 14 for the GIF.
            assertSame(DECODERS.get(i), resource.get().getClass());
            assertEquals(IMAGES.get(i).length, resource.getSize());
        }
        assertNull(bufferDecoder.decode(ByteBuffer.wrap(UNKNOWN), 1, 1, new Options()));
    }

    @Test
    public void streamDecoderHandsTheBytesOnAndGivesNullWhenReadingFails() throws IOException {
        Resource<?> resource = streamDecoder.decode(new ByteArrayInputStream(APNG), 1, 1, new Options());
        assertSame(APNGDecoder.class, resource.get().getClass());
        assertEquals(APNG.length, resource.getSize());

        // Fails on the very first read, so nothing can be read at all.
        InputStream broken = new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("gone");
            }
        };
        // decode declares IOException, yet the failed read must come back as null.
        assertNull(streamDecoder.decode(broken, 1, 1, new Options()));
    }

    @Test
    public void recycleStopsTheDecoder() throws IOException {
        Resource<?> resource = bufferDecoder.decode(ByteBuffer.wrap(GIF), 1, 1, new Options());
        FrameSeqDecoder<?, ?> decoder = (FrameSeqDecoder<?, ?>) resource.get();
        // Hold the decoder's worker thread, so that only the calls made here change its state.
        CountDownLatch hold = new CountDownLatch(1);
        // Read by field name through reflection; renaming workerHandler in the decoder breaks this
        // test.
        Handler worker = ReflectionHelpers.getField(decoder, "workerHandler");
        worker.post(() -> {
            try {
                // Waits at most 5 seconds, so the worker frees itself even if countDown is never
                // reached.
                hold.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        });
        try {
            decoder.start();
            assertTrue(decoder.isRunning());
            resource.recycle();
            assertFalse(decoder.isRunning());
        } finally {
            // Placed in finally, so a failed assertion still releases the worker at once.
            hold.countDown();
        }
    }
}
