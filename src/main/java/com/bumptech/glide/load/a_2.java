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
public abstract class a_2 {
    /**
     * Read limit passed to mark(): 5 * 1024 * 1024 = 5,242,880 bytes. A parser that reads more
     * than this many bytes past the mark can make the following reset() fail with an IOException.
     */
    private static final int MARK_POSITION = 5 * 1024 * 1024;

    /**
     * One lookup per parser that yields an ImageType; h() treats UNKNOWN as no answer.
     */
    private interface l_2 {
        ImageHeaderParser.ImageType a(ImageHeaderParser parser) throws IOException;
    }

    /**
     * One lookup per parser that yields an int; d() treats -1 as no answer.
     */
    private interface k_2 {
        int a(ImageHeaderParser parser) throws IOException;
    }

    /**
     * One check per parser that yields a boolean; l() treats false as no answer.
     */
    private interface j_2 {
        boolean a(ImageHeaderParser parser) throws IOException;
    }

    /**
     * Int lookup over a file descriptor. Each parser gets a new stream built on rewinder.rewindAndGet(), and
     * rewinder.rewindAndGet() is called again in finally after every attempt, also when the parser throws.
     */
    public static int a(
            List<ImageHeaderParser> parsers,
            final ParcelFileDescriptorRewinder rewinder,
            final ArrayPool byteArrayPool)
            throws IOException {
        return d(
                parsers,
                new k_2() {
                    @Override
                    public int a(ImageHeaderParser parser) throws IOException {
                        // Stays null if building the stream throws, which is why finally checks it
                        // before calling j().
                        RecyclableBufferedInputStream reader = null;
                        try {
                            reader =
                                    new RecyclableBufferedInputStream(
                                            new FileInputStream(rewinder.rewindAndGet().getFileDescriptor()),
                                            byteArrayPool);
                            return parser.getOrientation(reader, byteArrayPool);
                        } finally {
                            if (reader != null) {
                                reader.release();
                            }
                            rewinder.rewindAndGet();
                        }
                    }
                });
    }

    public static int b(
            List<ImageHeaderParser> parsers,
            final InputStream is,
            final ArrayPool byteArrayPool)
            throws IOException {
        // A null stream yields -1 without consulting any parser.
        if (is == null) {
            return -1;
        }

        // Wrapping happens only when the given stream lacks mark support, because every parser
        // below relies on mark() and reset() to start from the same position.
        final InputStream preparedIs =
                !is.markSupported() ? new RecyclableBufferedInputStream(is, byteArrayPool) : is;
        // Mark once before the loop. The reset() in each finally returns here, and it runs even
        // when a parser throws, before the exception leaves this method.
        preparedIs.mark(MARK_POSITION);
        return d(
                parsers,
                new k_2() {
                    @Override
                    public int a(ImageHeaderParser parser) throws IOException {
                        try {
                            return parser.getOrientation(preparedIs, byteArrayPool);
                        } finally {
                            preparedIs.reset();
                        }
                    }
                });
    }

    public static int c(
            List<ImageHeaderParser> parsers, final ByteBuffer buffer, final ArrayPool byteArrayPool)
            throws IOException {
        // A null buffer yields -1 without consulting any parser.
        if (buffer == null) {
            return -1;
        }

        return d(
                parsers,
                new k_2() {
                    @Override
                    public int a(ImageHeaderParser parser) throws IOException {
                        try {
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
    private static int d(List<ImageHeaderParser> parsers, k_2 parser)
            throws IOException {
        // An exception from a parser propagates and ends the loop; later parsers are not tried.
        for (int i = 0, size = parsers.size(); i < size; i++) {
            ImageHeaderParser imageHeaderParser = parsers.get(i);
            int result = parser.a(imageHeaderParser);
            if (result != -1) {
                return result;
            }
        }
        return -1;
    }

    /**
     * Same descriptor handling as a(), but yields an ImageType through getType(). UNKNOWN comes back
     * only if every parser returns UNKNOWN.
     */
    public static ImageHeaderParser.ImageType e(
            List<ImageHeaderParser> parsers,
            final ParcelFileDescriptorRewinder rewinder,
            final ArrayPool byteArrayPool)
            throws IOException {
        return h(
                parsers,
                new l_2() {
                    @Override
                    public ImageHeaderParser.ImageType a(ImageHeaderParser parser)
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

    public static ImageHeaderParser.ImageType f(
            List<ImageHeaderParser> parsers, final InputStream is, final ArrayPool byteArrayPool)
            throws IOException {
        // A null stream yields UNKNOWN without consulting any parser.
        if (is == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }

        final InputStream preparedIs =
                !is.markSupported() ? new RecyclableBufferedInputStream(is, byteArrayPool) : is;
        preparedIs.mark(MARK_POSITION);
        return h(
                parsers,
                new l_2() {
                    @Override
                    public ImageHeaderParser.ImageType a(ImageHeaderParser parser)
                            throws IOException {
                        try {
                            return parser.getType(preparedIs);
                        } finally {
                            preparedIs.reset();
                        }
                    }
                });
    }

    /**
     * Unlike c() and k(), this takes no pool; each parser reads the buffer through getType().
     */
    public static ImageHeaderParser.ImageType g(
            List<ImageHeaderParser> parsers, final ByteBuffer buffer) throws IOException {
        if (buffer == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }

        return h(
                parsers,
                new l_2() {
                    @Override
                    public ImageHeaderParser.ImageType a(ImageHeaderParser parser)
                            throws IOException {
                        try {
                            return parser.getType(buffer);
                        } finally {
                            ByteBufferUtil.rewind(buffer);
                        }
                    }
                });
    }

    // Returns the first type other than UNKNOWN, or UNKNOWN if no parser gives one.
    private static ImageHeaderParser.ImageType h(
            List<ImageHeaderParser> parsers, l_2 parser) throws IOException {
        for (int i = 0, size = parsers.size(); i < size; i++) {
            ImageHeaderParser imageHeaderParser = parsers.get(i);
            ImageHeaderParser.ImageType result = parser.a(imageHeaderParser);
            if (result != ImageHeaderParser.ImageType.UNKNOWN) {
                return result;
            }
        }
        return ImageHeaderParser.ImageType.UNKNOWN;
    }

    /**
     * Boolean check over a file descriptor via hasJpegMpf(), with the same per-parser stream setup and
     * finally steps as a().
     */
    public static boolean i(
            List<ImageHeaderParser> parsers,
            final ParcelFileDescriptorRewinder rewinder,
            final ArrayPool byteArrayPool)
            throws IOException {
        return l(
                parsers,
                new j_2() {
                    @Override
                    public boolean a(ImageHeaderParser parser) throws IOException {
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

    public static boolean j(
            List<ImageHeaderParser> parsers, final InputStream is, final ArrayPool byteArrayPool)
            throws IOException {
        // A null stream yields false without consulting any parser.
        if (is == null) {
            return false;
        }

        final InputStream preparedIs =
                !is.markSupported() ? new RecyclableBufferedInputStream(is, byteArrayPool) : is;
        preparedIs.mark(MARK_POSITION);
        return l(
                parsers,
                new j_2() {
                    @Override
                    public boolean a(ImageHeaderParser parser) throws IOException {
                        try {
                            return parser.hasJpegMpf(preparedIs, byteArrayPool);
                        } finally {
                            preparedIs.reset();
                        }
                    }
                });
    }

    public static boolean k(
            List<ImageHeaderParser> parsers, final ByteBuffer buffer, final ArrayPool byteArrayPool)
            throws IOException {
        if (buffer == null) {
            return false;
        }

        return l(
                parsers,
                new j_2() {
                    @Override
                    public boolean a(ImageHeaderParser parser) throws IOException {
                        try {
                            return parser.hasJpegMpf(buffer, byteArrayPool);
                        } finally {
                            ByteBufferUtil.rewind(buffer);
                        }
                    }
                });
    }

    // Returns true as soon as any parser returns true.
    private static boolean l(List<ImageHeaderParser> parsers, j_2 parser)
            throws IOException {
        // An empty list gives false, and a throwing parser ends the loop.
        for (int i = 0, size = parsers.size(); i < size; i++) {
            ImageHeaderParser imageHeaderParser = parsers.get(i);
            if (parser.a(imageHeaderParser)) {
                return true;
            }
        }
        return false;
    }
}
