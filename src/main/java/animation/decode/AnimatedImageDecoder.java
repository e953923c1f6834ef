/*
 * Turns a ByteBuffer holding WebP, APNG, GIF or AVIF data into a Glide Resource that wraps a
 * frame-sequence decoder. handles casts the source and asks canDecodeBuffer, which probes the
 * formats in the order WebP, APNG, GIF, AVIF and skips any format whose AnimationDecoderOption
 * disable flag is set. decode casts the source and calls decodeBuffer, which probes the same order
 * without reading options and builds a decoder for the first match. That decoder reads through a
 * loader that rewinds the shared buffer, and AnimationResource holds it, reports the buffer limit
 * as its size and stops it on recycle.
 */
package animation.decode;

import com.github.penfeizhou.animation.apng.decode.APNGDecoder;
import com.github.penfeizhou.animation.apng.decode.APNGParser;

import com.github.penfeizhou.animation.avif.decode.AVIFDecoder;
import com.github.penfeizhou.animation.avif.decode.AVIFParser;

import com.bumptech.glide.load.engine.Resource;

import com.github.penfeizhou.animation.gif.decode.GifDecoder;
import com.github.penfeizhou.animation.gif.decode.GifParser;

import java.nio.ByteBuffer;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;

import com.github.penfeizhou.animation.decode.FrameSeqDecoder;
import com.github.penfeizhou.animation.io.ByteBufferReader;
import com.github.penfeizhou.animation.loader.ByteBufferLoader;

import com.github.penfeizhou.animation.webp.decode.WebPDecoder;
import com.github.penfeizhou.animation.webp.decode.WebPParser;

public class AnimatedImageDecoder implements ResourceDecoder {
    @Override
    public boolean handles(Object source, Options options) {
        // A source that is not a ByteBuffer throws ClassCastException here instead of returning
        // false.
        return canDecodeBuffer((ByteBuffer) source, options);
    }

    @Override
    public Resource decode(Object source, int width, int height, Options options) {
        return decodeBuffer((ByteBuffer) source, width, height, options);
    }

    /**
     * Width, height and options are ignored, so the disable flags apply only in canDecodeBuffer
     * and a direct call can still build a decoder for a disabled format; null is returned when no
     * probe matches.
     */
    public Resource decodeBuffer(final ByteBuffer byteBuffer, int width, int height, Options options) {
        FrameSeqDecoder decoder = null;
        // The loader returns the same buffer each time with position reset to 0, so every read by
        // the decoder starts at the first byte wherever the probes or earlier reads left the
        // position.
        ByteBufferLoader provider = new ByteBufferLoader() {
            @Override
            public ByteBuffer getByteBuffer() {
                byteBuffer.position(0);
                return byteBuffer;
            }
        };
        // Each probe gets its own ByteBufferReader over the same buffer, and the first matching
        // parser decides the decoder.
        if (WebPParser.isAWebP(new ByteBufferReader(byteBuffer))) {
            decoder = new WebPDecoder(provider, null);
        } else if (APNGParser.isAPNG(new ByteBufferReader(byteBuffer))) {
            decoder = new APNGDecoder(provider, null);
        } else if (GifParser.isGif(new ByteBufferReader(byteBuffer))) {
            decoder = new GifDecoder(provider, null);
        } else if (AVIFParser.isAVIF(new ByteBufferReader(byteBuffer))) {
            decoder = new AVIFDecoder(provider, null);
        }
        if (decoder != null) {
            // The size given to Glide is the buffer limit, the encoded byte count: a buffer from
            // ByteBuffer.wrap of a 1000-byte array gives 1000, not the memory of the decoded
            // frames.
            return new AnimationResource(decoder, byteBuffer.limit());
        }
        return null;
    }

    public boolean canDecodeBuffer(ByteBuffer byteBuffer, Options options) {
        if (!options.get(AnimationDecoderOption.DISABLE_WEBP_DECODER)
                && WebPParser.isAWebP(new ByteBufferReader(byteBuffer))) {
            return true;
        }
        if (!options.get(AnimationDecoderOption.DISABLE_APNG_DECODER)
                && APNGParser.isAPNG(new ByteBufferReader(byteBuffer))) {
            return true;
        }
        if (!options.get(AnimationDecoderOption.DISABLE_GIF_DECODER)
                && GifParser.isGif(new ByteBufferReader(byteBuffer))) {
            return true;
        }
        if (!options.get(AnimationDecoderOption.DISABLE_AVIF_DECODER)
                && AVIFParser.isAVIF(new ByteBufferReader(byteBuffer))) {
            return true;
        }
        return false;
    }

    /**
     * Glide-facing holder whose get returns the decoder itself and whose resource class is
     * FrameSeqDecoder.
     */
    private static class AnimationResource implements Resource {
        private final FrameSeqDecoder decoder;
        private final int size;

        AnimationResource(FrameSeqDecoder decoder, int size) {
            this.decoder = decoder;
            this.size = size;
        }

        @Override
        public int getSize() {
            return this.size;
        }

        @Override
        public Class getResourceClass() {
            return FrameSeqDecoder.class;
        }

        @Override
        public FrameSeqDecoder get() {
            return this.decoder;
        }

        @Override
        public void recycle() {
            // Recycling only stops the decoder; the byte buffer it reads from is left as it is.
            this.decoder.stop();
        }
    }
}
