/*
 * Lets InputStream sources use the byte-buffer decoding path. handles probes the stream directly
 * for each enabled format, while decode reads the whole stream into memory, wraps the bytes in a
 * ByteBuffer and passes them to the delegate given at construction, returning the delegate's
 * result unchanged. A read failure during decode gives null rather than an exception.
 */
package animation.decode;

import com.github.penfeizhou.animation.apng.decode.APNGParser;

import com.github.penfeizhou.animation.avif.decode.AVIFParser;

import com.github.penfeizhou.animation.io.StreamReader;

import com.bumptech.glide.load.engine.Resource;

import com.github.penfeizhou.animation.gif.decode.GifParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;

import com.github.penfeizhou.animation.webp.decode.WebPParser;

public class InputStreamAnimationDecoder implements ResourceDecoder {
    /**
     * Receives a ByteBuffer source from decodeStream, so it must accept ByteBuffer input.
     */
    private final ResourceDecoder delegate;

    public InputStreamAnimationDecoder(ResourceDecoder delegate) {
        this.delegate = delegate;
    }

    /**
     * Copies the stream in 16384-byte chunks until read returns -1; an empty stream yields a
     * zero-length array, and an IOException at any point drops the partial data and returns null.
     * The stream is not closed here.
     */
    private static byte[] readAllBytes(InputStream is) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(16384);
        try {
            byte[] buffer = new byte[16384];
            while (true) {
                int read = is.read(buffer);
                if (read == -1) {
                    break;
                }
                baos.write(buffer, 0, read);
            }
            baos.flush();
        } catch (IOException e) {
            return null;
        }
        return baos.toByteArray();
    }

    @Override
    public boolean handles(Object source, Options options) {
        return canDecodeStream((InputStream) source, options);
    }

    @Override
    public Resource decode(Object source, int width, int height, Options options) throws IOException {
        return decodeStream((InputStream) source, width, height, options);
    }

    public Resource decodeStream(InputStream is, int width, int height, Options options) throws IOException {
        // The whole stream is held in memory before decoding, so a 5 MB stream needs a 5 MB array
        // plus the output stream's internal buffer while copying.
        byte[] bytes = readAllBytes(is);
        if (bytes == null) {
            // Null means readAllBytes caught an IOException; it is reported as no result rather
            // than rethrown.
            return null;
        }
        // ByteBuffer.wrap shares the array without copying, so the buffer's limit equals the
        // number of bytes read.
        return this.delegate.decode(ByteBuffer.wrap(bytes), width, height, options);
    }

    public boolean canDecodeStream(InputStream is, Options options) {
        // Each check wraps the same stream in a new StreamReader. The checks run in the order WebP, APNG,
        // GIF, AVIF, and each one is skipped when its DISABLE option is set.
        if (!options.get(AnimationDecoderOption.DISABLE_WEBP_DECODER)
                && WebPParser.isAWebP(new StreamReader(is))) {
            return true;
        }
        if (!options.get(AnimationDecoderOption.DISABLE_APNG_DECODER)
                && APNGParser.isAPNG(new StreamReader(is))) {
            return true;
        }
        if (!options.get(AnimationDecoderOption.DISABLE_GIF_DECODER)
                && GifParser.isGif(new StreamReader(is))) {
            return true;
        }
        if (!options.get(AnimationDecoderOption.DISABLE_AVIF_DECODER)
                && AVIFParser.isAVIF(new StreamReader(is))) {
            return true;
        }
        return false;
    }
}
