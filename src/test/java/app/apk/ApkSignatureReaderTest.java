/*
 * Writes APK-shaped files around a hand-built signing block of id/value pairs, and checks the
 * channel and game id that ApkSignatureReader takes from it. A file lacking the needed pairs, or
 * lacking the block entirely, must give empty strings.
 */
package app.apk;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApkSignatureReaderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The block as the reader expects it: the pairs (4-byte id, big-endian length, value padded to
     * 8 bytes), their size (little-endian), 8 more bytes, the magic, then an empty central
     * directory and its end record pointing just past the magic.
     */
    private File apkWithPairs(String... idsAndValues) throws IOException {
        // Pairs are written in ByteBuffer's default big-endian order; 256 bytes caps all pairs
        // together, beyond which put throws BufferOverflowException.
        ByteBuffer pairs = ByteBuffer.allocate(256);
        for (int i = 0; i < idsAndValues.length; i += 2) {
            byte[] value = idsAndValues[i + 1].getBytes(StandardCharsets.UTF_8);
            pairs.put(idsAndValues[i].getBytes(StandardCharsets.US_ASCII)).putInt(value.length).put(value);
            // Skipped bytes stay zero: "google" (6 bytes) gets (8 - 6) % 8 = 2 padding bytes,
            // while an 8-byte value gets (8 - 0) % 8 = 0.
            pairs.position(pairs.position() + (8 - value.length % 8) % 8);
        }
        int pairsSize = pairs.position();
        // 32 is the two longs plus the 16-byte magic, and 22 is the end record; the three pairs
        // below give pairsSize 16 + 16 + 24 = 56 and a 174-byte file.
        ByteBuffer file = ByteBuffer.allocate(64 + pairsSize + 32 + 22).order(ByteOrder.LITTLE_ENDIAN);
        // The first 64 bytes stay zero and come before the block.
        file.position(64);
        file.put(pairs.array(), 0, pairsSize).putLong(pairsSize).putLong(pairsSize + 24);
        file.put("APK Sig Block 42".getBytes(StandardCharsets.US_ASCII));
        // 152 for those three pairs: 64 + 56 + 32.
        int centralDirectory = file.position();
        file.putInt(0x06054b50).putShort((short) 0).putShort((short) 0).putShort((short) 0).putShort((short) 0)
                .putInt(0).putInt(centralDirectory).putShort((short) 0);
        File apk = folder.newFile();
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(file.array());
        }
        return apk;
    }

    @Test
    public void channelAndGameIdComeFromTheSigningBlock() throws IOException {
        File apk = apkWithPairs("cnl:", "google", "sig:", "game-old", "new:", "inviteCode=AB12");
        assertEquals("google", ApkSignatureReader.readChannel(apk.getPath()));
        assertEquals("inviteCode=AB12", ApkSignatureReader.readGameId(apk.getPath()));

        File gameIdOutOfOrder = apkWithPairs("cnl:", "google", "new:", "inviteCode=AB12");
        // Without a sig: pair before new:, readGameId must give an empty string even though new:
        // is present.
        assertEquals("", ApkSignatureReader.readGameId(gameIdOutOfOrder.getPath()));
    }

    @Test
    public void aPlainZipHasNoChannelOrGameId() throws IOException {
        File apk = folder.newFile("plain.apk");
        // A zip written by ZipOutputStream, which holds no signing block.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write(new byte[40]);
        }
        assertEquals("", ApkSignatureReader.readChannel(apk.getPath()));
        assertEquals("", ApkSignatureReader.readGameId(apk.getPath()));
    }
}
