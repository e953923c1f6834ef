/*
 * Drives UpdateDownloader against a TestServer whose file handler can honour Range requests,
 * ignore them or answer without a length. Each test checks the requests a download makes and the
 * resulting app-update.apk and app-update.apk.part files in the app's external Downloads
 * directory. Downloads run in the background, so the tests poll getSnapshot until the state
 * settles on 8, where completed downloads end, or 16, where failed ones end. The last test sends a
 * decision through UpdateNavigator.startUpdate, which tries the preferred channel, either the
 * internal download or the external browser, and then the other. UpdateDownloader keeps its
 * running task in a static field, which setUp clears so that an earlier test's download is not
 * reused.
 */
package app.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import testing.TestApp;
import testing.TestServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdateDownloaderTest {
    /**
     * Server behaviours for serve: NO_RANGES always sends the whole file with 200, and RANGES
     * answers a Range with 206 or 416. RANGES_CHUNKED_FULL answers ranges but sends a request
     * without one as a 200 of unstated length. RANGES_IGNORED advertises Accept-Ranges yet always
     * sends the whole file.
     */
    private static final int NO_RANGES = 0, RANGES = 1, RANGES_CHUNKED_FULL = 2, RANGES_IGNORED = 3;

    private TestServer server;
    private File dir;
    private byte[] apk;

    @Before
    public void setUp() throws Exception {
        ReflectionHelpers.setStaticField(UpdateDownloader.class, "currentTask", null);
        server = new TestServer();
        // Both the finished APK and the .part file live in this directory, which is why writePart
        // and downloaded use it.
        dir = TestApp.get().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // The build's own APK (aapt's target/app.ap_) is a valid package archive.
        apk = Files.readAllBytes(new File(TestApp.get().getPackageCodePath()).toPath());
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Serves data as a file: with Range support (206, Content-Range, 416 past the end) or without,
     * or advertising ranges but answering each with the whole file.
     */
    private String serve(String path, byte[] data, int mode) {
        server.on(path, (exchange, request) -> {
            String range = request.header("Range");
            // The header has to be set here, before any send, because headers can no longer change
            // once sendResponseHeaders has run.
            if (mode == RANGES_IGNORED) {
                exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
            }
            if (range == null || mode == NO_RANGES || mode == RANGES_IGNORED) {
                if (mode == RANGES_CHUNKED_FULL) {
                    // A length of 0 makes HttpServer send a chunked body with no Content-Length,
                    // so the client cannot learn the size from this response.
                    exchange.sendResponseHeaders(200, 0);
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(data);
                    }
                    return;
                }
                TestServer.send(exchange, 200, "application/vnd.android.package-archive", data);
                return;
            }
            // Splitting with limit -1 keeps the trailing empty string, so an open range such as
            // bytes=5- yields an empty end, which means up to the last byte.
            String[] bounds = range.substring("bytes=".length()).split("-", -1);
            int start = Integer.parseInt(bounds[0]);
            // The end is clamped to the last byte: for a 10-byte file, bytes=0-0 returns 1 byte
            // with Content-Range bytes 0-0/10, and bytes=4- returns bytes 4 to 9.
            int end = bounds[1].isEmpty() ? data.length - 1 : Math.min(Integer.parseInt(bounds[1]), data.length - 1);
            if (start >= data.length) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                TestServer.send(exchange, 416, null, new byte[0]);
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
            TestServer.send(exchange, 206, null, Arrays.copyOfRange(data, start, end + 1));
        });
        return server.url(path);
    }

    private UpdateDownloader.DownloadSnapshot await(long id) throws InterruptedException {
        // 600 polls of 50 ms give each download up to 30 seconds.
        for (int i = 0; i < 600; i++) {
            UpdateDownloader.DownloadSnapshot snapshot = UpdateDownloader.getSnapshot(id);
            if (snapshot.state == 8 || snapshot.state == 16) {
                return snapshot;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("download " + id + " did not finish");
    }

    /** Starts a download of url, waits for it and returns the Range header of each request it made. */
    private List<String> download(String url, int expectedState) throws Exception {
        int before = server.requests().size();
        long id = UpdateDownloader.startDownload(TestApp.get(), url);
        UpdateDownloader.DownloadSnapshot snapshot = await(id);
        assertEquals(expectedState, snapshot.state);
        List<String> ranges = new ArrayList<>();
        for (TestServer.Request request : server.requests().subList(before, server.requests().size())) {
            // String.valueOf turns a missing header into the text null, which is what the expected
            // lists compare against.
            ranges.add(String.valueOf(request.header("Range")));
        }
        return ranges;
    }

    private byte[] downloaded() throws Exception {
        return Files.readAllBytes(new File(dir, "app-update.apk").toPath());
    }

    private void writePart(byte[] data, int length) throws Exception {
        Files.write(new File(dir, "app-update.apk.part").toPath(), Arrays.copyOf(data, length));
    }

    /** The build's APK with a 1.5 MiB random asset added. */
    private byte[] largeApk() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipFile source = new ZipFile(TestApp.get().getPackageCodePath());
             ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (Enumeration<? extends ZipEntry> e = source.entries(); e.hasMoreElements(); ) {
                // Copying the entry keeps its name, method, size and CRC, while a compressed size
                // of -1 lets ZipOutputStream recompute that size after compressing again instead
                // of rejecting a mismatch.
                ZipEntry entry = new ZipEntry(e.nextElement());
                entry.setCompressedSize(-1);
                out.putNextEntry(entry);
                out.write(source.getInputStream(entry).readAllBytes());
            }
            // 1536 KiB of seeded random bytes barely compress, so the archive stays above the 1
            // MiB point where ranges are split, and the seed keeps the bytes the same on every
            // run.
            byte[] pad = new byte[1536 * 1024];
            new Random(7).nextBytes(pad);
            out.putNextEntry(new ZipEntry("assets/pad.bin"));
            out.write(pad);
        }
        return bytes.toByteArray();
    }

    @Test
    public void largeFileIsFetchedInParallelRangesAndSmallOrUnrangedOnesInOneConnection() throws Exception {
        byte[] large = largeApk();
        String url = serve("/large.apk", large, RANGES);
        long id = UpdateDownloader.startDownload(TestApp.get(), url);
        // A second start for the same URL while the first is running returns the same id rather
        // than starting a new download.
        assertEquals(id, UpdateDownloader.startDownload(TestApp.get(), url));
        UpdateDownloader.DownloadSnapshot done = await(id);
        assertEquals(8, done.state);
        assertEquals(large.length, done.totalBytes);
        assertEquals(large.length, done.downloadedBytes);
        assertEquals(new File(dir, "app-update.apk").getAbsolutePath(), UpdateDownloader.getCompletedApkPath(id));
        // An id that was never issued has no snapshot.
        assertNull(UpdateDownloader.getSnapshot(id + 1));
        assertArrayEquals(large, downloaded());
        List<String> ranges = new ArrayList<>();
        for (TestServer.Request request : server.requests()) {
            ranges.add(request.header("Range"));
        }
        // Parallel range requests reach the server in no fixed order, so they are sorted before
        // comparing. The sorted list holds the 0-0 probe, then the first part ending at byte
        // 1048575, exactly 1 MiB, then a second part running to the last byte.
        ranges.sort(null);
        assertEquals(Arrays.asList("bytes=0-0", "bytes=0-1048575", "bytes=1048576-" + (large.length - 1)), ranges);
        // The finished file is also what getExistingApkPath reports.
        assertEquals(done.filePath, UpdateDownloader.getExistingApkPath(TestApp.get()));

        // Under 1 MiB, or from a server without ranges, the probe is followed by one plain GET.
        assertEquals(Arrays.asList("bytes=0-0", "null"), download(serve("/small.apk", apk, RANGES), 8));
        assertArrayEquals(apk, downloaded());
        // With NO_RANGES the probe is answered by a 200 carrying the whole file, and
        // RANGES_IGNORED does the same despite its header; both then fall back to one GET without
        // Range.
        assertEquals(Arrays.asList("bytes=0-0", "null"), download(serve("/plain.apk", large, NO_RANGES), 8));
        assertArrayEquals(large, downloaded());
        assertEquals(Arrays.asList("bytes=0-0", "null"), download(serve("/ignored.apk", large, RANGES_IGNORED), 8));
        assertArrayEquals(large, downloaded());
    }

    @Test
    public void partialFileIsResumedOrRestarted() throws Exception {
        // A .part file half the download's length is over the 30% threshold, so it is resumed
        // rather than dropped.
        int half = apk.length / 2;
        writePart(apk, half);
        // The first request reads the length; the second asks for the rest.
        assertEquals(Arrays.asList("null", "bytes=" + half + "-"), download(serve("/resume.apk", apk, RANGES), 8));
        assertArrayEquals(apk, downloaded());
        // After completion the .part file is gone.
        assertFalse(UpdateDownloader.hasPartialDownload(TestApp.get()));

        // A complete valid partial file is kept without downloading again.
        writePart(apk, apk.length);
        // The single request, without Range, only learns the length; the .part file already has
        // that many bytes and parses, so it becomes the APK.
        assertEquals(Arrays.asList("null"), download(serve("/done.apk", apk, RANGES), 8));
        assertArrayEquals(apk, downloaded());

        // A server that answers the range with the whole file restarts from zero.
        writePart(apk, half);
        // NO_RANGES answers bytes=half- with the whole file, so the partial file is discarded and
        // a third, plain request fetches everything.
        assertEquals(Arrays.asList("null", "bytes=" + half + "-", "null"), download(serve("/full.apk", apk, NO_RANGES), 8));
        assertArrayEquals(apk, downloaded());

        // Under 30% the partial file is dropped and the download starts afresh.
        writePart(apk, apk.length / 10);
        // One tenth is below 30%, so after the length request the download starts over with the
        // probe and, the file being under 1 MiB, one plain GET.
        assertEquals(Arrays.asList("null", "bytes=0-0", "null"), download(serve("/fresh.apk", apk, RANGES), 8));
        assertArrayEquals(apk, downloaded());

        // No length known up front: a stale partial as long as the file draws a 416, then a restart.
        byte[] stale = new byte[apk.length];
        // This zero-filled file has the full length but the wrong content. Because the chunked
        // response gives no length, the downloader asks for the bytes after it, gets a 416 and
        // restarts.
        Files.write(new File(dir, "app-update.apk.part").toPath(), stale);
        assertEquals(Arrays.asList("null", "bytes=" + apk.length + "-", "null"),
                download(serve("/chunked.apk", apk, RANGES_CHUNKED_FULL), 8));
        assertArrayEquals(apk, downloaded());
    }

    @Test
    public void invalidFilesAndHttpErrorsFail() throws Exception {
        byte[] junk = new byte[4096];
        // 4096 zero bytes do not parse as a package, so the download ends in state 16 and leaves
        // no APK behind.
        download(serve("/junk.apk", junk, RANGES), 16);
        assertFalse(new File(dir, "app-update.apk").exists());
        assertNull(UpdateDownloader.getExistingApkPath(TestApp.get()));

        server.json("/missing.apk", 404, "{}");
        long id = UpdateDownloader.startDownload(TestApp.get(), server.url("/missing.apk"));
        // The failure reason is read from the snapshot, and a failed download reports no completed
        // path.
        assertEquals(100404, await(id).reason);
        assertNull(UpdateDownloader.getCompletedApkPath(id));

        // An APK that no longer parses is deleted; one beside a partial file is not trusted.
        Files.write(new File(dir, "app-update.apk").toPath(), junk);
        // getExistingApkPath deletes a final APK that does not parse.
        assertNull(UpdateDownloader.getExistingApkPath(TestApp.get()));
        assertFalse(new File(dir, "app-update.apk").exists());
        Files.write(new File(dir, "app-update.apk").toPath(), apk);
        // With a .part file beside it, a valid APK is not reported, yet it stays on disk.
        writePart(apk, 10);
        assertNull(UpdateDownloader.getExistingApkPath(TestApp.get()));
        assertTrue(new File(dir, "app-update.apk").exists());
    }

    /**
     * Records the channel on success or the reason on failure, together with the download id that
     * a success reports.
     */
    private static final class Outcome implements UpdateNavigator.UpdateCallback {
        String result;
        long downloadId;

        @Override
        public void onSuccess(String channel, long downloadId) {
            result = channel;
            this.downloadId = downloadId;
        }

        @Override
        public void onFailure(String reason) {
            result = reason;
        }
    }

    private Outcome startUpdate(Context context, String preferred, String updateUrl) {
        Outcome outcome = new Outcome();
        // Only the update URL and preferred channel are set on the info; the decision's other
        // arguments play no part in these assertions.
        UpdateDecision decision = new UpdateDecision(new UpdateInfo.Builder().setUpdateUrl(updateUrl)
                .setPreferredChannel(DownloadChannel.fromString(preferred)).build(), null, true, "test");
        UpdateNavigator.startUpdate(context, decision, outcome);
        return outcome;
    }

    @Test
    public void startUpdateTriesThePreferredChannelThenTheOther() throws Exception {
        String url = serve("/app.apk", apk, RANGES);
        Outcome internal = startUpdate(TestApp.get(), "internal", url);
        assertEquals("internal", internal.result);
        assertEquals(8, await(internal.downloadId).state);
        assertArrayEquals(apk, downloaded());
        Outcome external = startUpdate(TestApp.get(), "external", url);
        assertEquals("external", external.result);
        // The external channel starts no download, reports -1 as the id, and opens the URL with
        // update_source and delivery added as query parameters.
        assertEquals(-1L, external.downloadId);
        Intent browser = shadowOf(TestApp.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(url + "?update_source=app&delivery=external", browser.getDataString());

        // No external storage: the internal download cannot start. No browser: the view cannot open.
        Context noStorage = new ContextWrapper(TestApp.get()) {
            @Override
            public File getExternalFilesDir(String type) {
                return null;
            }
        };
        // With no external files directory the internal download has nowhere to write, so the
        // preferred internal channel fails and external succeeds.
        assertEquals("external", startUpdate(noStorage, "internal", url).result);
        // From here Robolectric refuses startActivity when no activity resolves the intent, so the
        // external channel fails too.
        shadowOf(TestApp.get()).checkActivities(true);
        internal = startUpdate(TestApp.get(), "external", url);
        assertEquals("internal", internal.result);
        assertEquals(8, await(internal.downloadId).state);
        // When both channels fail, the reason names the preferred channel first.
        assertEquals("internal_and_external_failed", startUpdate(noStorage, "internal", url).result);
        assertEquals("external_and_internal_failed", startUpdate(noStorage, "external", url).result);
        // A blank URL and a null decision are rejected with their own reasons instead of a channel
        // outcome.
        assertEquals("empty_update_url", startUpdate(TestApp.get(), "internal", " ").result);
        Outcome outcome = new Outcome();
        UpdateNavigator.startUpdate(TestApp.get(), null, outcome);
        assertEquals("invalid_input", outcome.result);
    }
}
