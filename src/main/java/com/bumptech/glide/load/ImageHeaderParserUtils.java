/*
 * Runs a list of ImageHeaderParser instances over one image source and answers three questions:
 * orientation, image type, and whether a JPEG has MPF data. Each question has three public forms,
 * for a ParcelFileDescriptorRewinder, an InputStream or a ByteBuffer. Each public method wraps its
 * source in an anonymous reader that calls one parser and then puts the source back at its start,
 * so every parser sees the same bytes. A matching private loop walks the list in order and stops
 * at the first conclusive result. Exceptions from a parser or from rewinding are not caught, and
 * they end the search.
 */
package com.bumptech.glide.load;

import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream;
import com.bumptech.glide.util.ByteBufferUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Tries each ImageHeaderParser in list order over one source and returns the first conclusive
 * answer. List order sets priority, and later parsers are not called once one has answered.
 */
public abstract class ImageHeaderParserUtils {
    /**
     * Read limit passed to mark(): 5 * 1024 * 1024 = 5,242,880 bytes. A parser that reads more
     * than this many bytes past the mark can make the following reset() fail with an IOException.
     */
    private static final int MARK_READ_LIMIT = 5 * 1024 * 1024;

    /**
     * One lookup per parser that yields an ImageType; getTypeInternal() treats UNKNOWN as no answer.
     */
    private interface TypeReader {
        /**
         * Implementations must leave the source rewound whether the parser returns or throws,
         * because the loop hands the same source to the next parser.
         */
        ImageHeaderParser.ImageType getTypeAndRewind(ImageHeaderParser parser) throws IOException;
    }

    /**
     * One lookup per parser that yields an int; getOrientationInternal() treats -1 as no answer.
     */
    private interface OrientationReader {
        int getOrientationAndRewind(ImageHeaderParser parser) throws IOException;
    }

    /**
     * One check per parser that yields a boolean; hasJpegMpfInternal() treats false as no answer.
     */
    private interface JpegMpfReader {
        boolean getHasJpegMpfAndRewind(ImageHeaderParser parser) throws IOException;
    }

    /**
     * Int lookup over a file descriptor. Each parser gets a new stream built on rewinder.rewindAndGet(), and
     * rewinder.rewindAndGet() is called again in finally after every attempt, also when the parser throws.
     */
    public static int getOrientation(
            List<ImageHeaderParser> parsers,
            final ParcelFileDescriptorRewinder rewinder,
            final ArrayPool byteArrayPool)
            throws IOException {
        // The anonymous reader does all descriptor handling; the shared loop only compares
        // results.
        return getOrientationInternal(
                parsers,
                new OrientationReader() {
                    @Override
                    public int getOrientationAndRewind(ImageHeaderParser parser) throws IOException {
                        // Stays null if building the stream throws, which is why finally checks it
                        // before calling release().
                        RecyclableBufferedInputStream reader = null;
                        try {
                            // A new FileInputStream on the freshly rewound descriptor for each
                            // parser, so each one starts at offset 0 whatever the previous parser
                            // read.
                            reader =
                                    new RecyclableBufferedInputStream(
                                            new FileInputStream(rewinder.rewindAndGet().getFileDescriptor()),
                                            byteArrayPool);
                            return parser.getOrientation(reader, byteArrayPool);
                        } finally {
                            if (reader != null) {
                                // Hands the stream's read buffer back to byteArrayPool for reuse;
                                // the descriptor itself stays with the rewinder for the next
                                // attempt.
                                reader.release();
                            }
                            // A second rewind after the attempt, so the descriptor is left at its
                            // start for the next parser or for the caller, even when the parser
                            // threw.
                            rewinder.rewindAndGet();
                        }
                    }
                });
    }

    /**
     * Stream form: all parsers share one stream, and a single mark with a reset after each attempt
     * replaces the new stream per parser that the descriptor form builds.
     */
    public static int getOrientation(
            List<ImageHeaderParser> parsers,
            final InputStream is,
            final ArrayPool byteArrayPool)
            throws IOException {
        // A null stream yields -1 without consulting any parser.
        if (is == null) {
            return ImageHeaderParser.UNKNOWN_ORIENTATION;
        }

        // Wrapping happens only when the given stream lacks mark support, because every parser
        // below relies on mark() and reset() to start from the same position.
        final InputStream preparedIs =
                !is.markSupported() ? new RecyclableBufferedInputStream(is, byteArrayPool) : is;
        // Mark once before the loop. The reset() in each finally returns here, and it runs even
        // when a parser throws, before the exception leaves this method.
        preparedIs.mark(MARK_READ_LIMIT);
        // The reader captures preparedIs and not is, so the stream that was marked is the one that
        // gets reset.
        return getOrientationInternal(
                parsers,
                new OrientationReader() {
                    @Override
                    public int getOrientationAndRewind(ImageHeaderParser parser) throws IOException {
                        try {
                            // Reads from the mark; whatever the parser consumes is undone by the
                            // reset below.
                            return parser.getOrientation(preparedIs, byteArrayPool);
                        } finally {
                            // Also runs when the parser returned an answer, so the stream is back
                            // at the mark when this method returns. If this reset throws, its
                            // IOException replaces the parser's result or exception.
                            preparedIs.reset();
                        }
                    }
                });
    }

    /**
     * Buffer form: parsers read the ByteBuffer directly, with no wrapping and no mark.
     */
    public static int getOrientation(
            List<ImageHeaderParser> parsers, final ByteBuffer buffer, final ArrayPool byteArrayPool)
            throws IOException {
        // A null buffer yields -1 without consulting any parser.
        if (buffer == null) {
            return ImageHeaderParser.UNKNOWN_ORIENTATION;
        }

        return getOrientationInternal(
                parsers,
                new OrientationReader() {
                    @Override
                    public int getOrientationAndRewind(ImageHeaderParser parser) throws IOException {
                        try {
                            // Each parser is expected to start at position 0, which the rewind
                            // after the previous attempt guarantees.
                            return parser.getOrientation(buffer, byteArrayPool);
                        } finally {
                            // Runs after every parser, including one that throws, so each attempt
                            // on the shared buffer ends with this call.
                            ByteBufferUtil.rewind(buffer);
                        }
                    }
                });
    }

    // Returns the first result other than -1, or -1 if no parser gives one.
    private static int getOrientationInternal(List<ImageHeaderParser> parsers, OrientationReader reader)
            throws IOException {
        // An exception from a parser propagates and ends the loop; later parsers are not tried.
        for (int i = 0, size = parsers.size(); i < size; i++) {
            // The size is read once before the loop, so the list must not change while the loop
            // runs.
            ImageHeaderParser parser = parsers.get(i);
            int result = reader.getOrientationAndRewind(parser);
            // Example: with parsers [A, B] where A returns -1 and B returns 3, A's source is
            // rewound, B is called and 3 is returned, so any later parser is never asked.
            if (result != ImageHeaderParser.UNKNOWN_ORIENTATION) {
                return result;
            }
        }
        // Reached when the list is empty or every parser returned -1.
        return ImageHeaderParser.UNKNOWN_ORIENTATION;
    }

    /**
     * Same descriptor handling as the descriptor getOrientation(), but yields an ImageType through getType(). UNKNOWN comes back
     * only if every parser returns UNKNOWN.
     */
    public static ImageHeaderParser.ImageType getType(
            List<ImageHeaderParser> parsers,
            final ParcelFileDescriptorRewinder rewinder,
            final ArrayPool byteArrayPool)
            throws IOException {
        return getTypeInternal(
                parsers,
                new TypeReader() {
                    @Override
                    public ImageHeaderParser.ImageType getTypeAndRewind(ImageHeaderParser parser)
                            throws IOException {
                        RecyclableBufferedInputStream reader = null;
                        try {
                            reader =
                                    new RecyclableBufferedInputStream(
                                            new FileInputStream(rewinder.rewindAndGet().getFileDescriptor()),
                                            byteArrayPool);
                            return parser.getType(reader);
                        } finally {
                            if (reader != null) {
                                reader.release();
                            }
                            rewinder.rewindAndGet();
                        }
                    }
                });
    }

    /**
     * Stream form of getType: same wrapping and single mark as the stream getOrientation(), with a
     * reset to that mark after each parser.
     */
    public static ImageHeaderParser.ImageType getType(
            List<ImageHeaderParser> parsers, final InputStream is, final ArrayPool byteArrayPool)
            throws IOException {
        // A null stream yields UNKNOWN without consulting any parser.
        if (is == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }

        final InputStream preparedIs =
                !is.markSupported() ? new RecyclableBufferedInputStream(is, byteArrayPool) : is;
        // One mark for the whole loop; every reset below returns here, within MARK_READ_LIMIT
        // bytes.
        preparedIs.mark(MARK_READ_LIMIT);
        return getTypeInternal(
                parsers,
                new TypeReader() {
                    @Override
                    public ImageHeaderParser.ImageType getTypeAndRewind(ImageHeaderParser parser)
                            throws IOException {
                        try {
                            return parser.getType(preparedIs);
                        } finally {
                            // Also runs when a parser answers, so the caller can decode the stream
                            // from the marked position afterwards.
                            preparedIs.reset();
                        }
                    }
                });
    }

    /**
     * Unlike the buffer getOrientation() and hasJpegMpf(), this takes no pool; each parser reads the buffer through getType().
     */
    public static ImageHeaderParser.ImageType getType(
            List<ImageHeaderParser> parsers, final ByteBuffer buffer) throws IOException {
        // A null buffer yields UNKNOWN without consulting any parser.
        if (buffer == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }

        return getTypeInternal(
                parsers,
                new TypeReader() {
                    @Override
                    public ImageHeaderParser.ImageType getTypeAndRewind(ImageHeaderParser parser)
                            throws IOException {
                        try {
                            return parser.getType(buffer);
                        } finally {
                            // Puts the shared buffer back at position 0 for the next parser, or
                            // for the caller once the loop ends.
                            ByteBufferUtil.rewind(buffer);
                        }
                    }
                });
    }

    // Returns the first type other than UNKNOWN, or UNKNOWN if no parser gives one.
    private static ImageHeaderParser.ImageType getTypeInternal(
            List<ImageHeaderParser> parsers, TypeReader reader) throws IOException {
        for (int i = 0, size = parsers.size(); i < size; i++) {
            ImageHeaderParser parser = parsers.get(i);
            ImageHeaderParser.ImageType result = reader.getTypeAndRewind(parser);
            // Enum constants compare by identity. The first type other than UNKNOWN wins, so a
            // parser answering PNG stops the loop before any later parser runs.
            if (result != ImageHeaderParser.ImageType.UNKNOWN) {
                return result;
            }
        }
        // Also the result for an empty parser list.
        return ImageHeaderParser.ImageType.UNKNOWN;
    }

    /**
     * Boolean check over a file descriptor via hasJpegMpf(), with the same per-parser stream setup and
     * finally steps as the descriptor getOrientation().
     */
    public static boolean hasJpegMpf(
            List<ImageHeaderParser> parsers,
            final ParcelFileDescriptorRewinder rewinder,
            final ArrayPool byteArrayPool)
            throws IOException {
        // The only difference from the descriptor getOrientation() is the parser call inside the
        // reader.
        return hasJpegMpfInternal(
                parsers,
                new JpegMpfReader() {
                    @Override
                    public boolean getHasJpegMpfAndRewind(ImageHeaderParser parser) throws IOException {
                        RecyclableBufferedInputStream reader = null;
                        try {
                            reader =
                                    new RecyclableBufferedInputStream(
                                            new FileInputStream(rewinder.rewindAndGet().getFileDescriptor()),
                                            byteArrayPool);
                            return parser.hasJpegMpf(reader, byteArrayPool);
                        } finally {
                            if (reader != null) {
                                reader.release();
                            }
                            rewinder.rewindAndGet();
                        }
                    }
                });
    }

    /**
     * Stream form of hasJpegMpf: it marks once before the loop and resets after each parser, as
     * the other stream forms do.
     */
    public static boolean hasJpegMpf(
            List<ImageHeaderParser> parsers, final InputStream is, final ArrayPool byteArrayPool)
            throws IOException {
        // A null stream yields false without consulting any parser.
        if (is == null) {
            return false;
        }

        final InputStream preparedIs =
                !is.markSupported() ? new RecyclableBufferedInputStream(is, byteArrayPool) : is;
        preparedIs.mark(MARK_READ_LIMIT);
        return hasJpegMpfInternal(
                parsers,
                new JpegMpfReader() {
                    @Override
                    public boolean getHasJpegMpfAndRewind(ImageHeaderParser parser) throws IOException {
                        try {
                            return parser.hasJpegMpf(preparedIs, byteArrayPool);
                        } finally {
                            // Resets even when the parser returns true, so the stream is back at
                            // the mark when true leaves this method.
                            preparedIs.reset();
                        }
                    }
                });
    }

    /**
     * Buffer form: a null buffer yields false, and the buffer is rewound to position 0 after each
     * parser.
     */
    public static boolean hasJpegMpf(
            List<ImageHeaderParser> parsers, final ByteBuffer buffer, final ArrayPool byteArrayPool)
            throws IOException {
        if (buffer == null) {
            return false;
        }

        return hasJpegMpfInternal(
                parsers,
                new JpegMpfReader() {
                    @Override
                    public boolean getHasJpegMpfAndRewind(ImageHeaderParser parser) throws IOException {
                        try {
                            return parser.hasJpegMpf(buffer, byteArrayPool);
                        } finally {
                            ByteBufferUtil.rewind(buffer);
                        }
                    }
                });
    }

    // Returns true as soon as any parser returns true.
    private static boolean hasJpegMpfInternal(List<ImageHeaderParser> parsers, JpegMpfReader reader)
            throws IOException {
        // An empty list gives false, and a throwing parser ends the loop.
        for (int i = 0, size = parsers.size(); i < size; i++) {
            ImageHeaderParser parser = parsers.get(i);
            // False counts as no answer, so the loop goes on. With [A, B], A false and B true
            // calls both and returns true, while A true never calls B.
            if (reader.getHasJpegMpfAndRewind(parser)) {
                return true;
            }
        }
        return false;
    }
}
