/*
 * Runs the update check end to end against a local TestServer. A served bundle-info body is parsed
 * by BundleInfoParser and judged against this app's package, version and channel. The result is an
 * UpdateDecision that is passed to the callback and also kept in DecisionHolder. The parser's
 * field-name fallbacks are checked separately, as is the channel lookup, which reads an APK's
 * signing block before the build fields. DecisionHolder, the AppConfig override URL and
 * ChannelResolver's cached channel are all static, so setUp clears them before each test.
 */
package app.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.ContextWrapper;

import app.config.AppConfig;
import com.dratavik.game.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import testing.TestApp;
import testing.TestServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {
    private TestServer server;
    /**
     * Counts check calls so that each call serves its body under a new path.
     */
    private int paths;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        DecisionHolder.setCurrent(null);
        AppConfig.setOverrideUrl(null);
        ReflectionHelpers.setStaticField(ChannelResolver.class, "cachedChannel", null);
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** Serves the body as the bundle info, runs the app's check and returns the cached decision. */
    private UpdateDecision check(int status, String body) throws Exception {
        // A fresh path per call gives each body its own handler; for example, the first call
        // serves /app/bundle-info1.
        String path = "/app/bundle-info" + (++paths);
        server.json(path, status, body);
        TestApp.get().setSetting(R.string.bundle_info_url, server.url(path));
        CompletableFuture<UpdateDecision> result = new CompletableFuture<>();
        // The callback completes the future, and the ten-second wait turns a check that never
        // reports into a timeout instead of a hang.
        UpdateChecker.checkForUpdate(TestApp.get(), result::complete);
        UpdateDecision decision = result.get(10, TimeUnit.SECONDS);
        // The instance passed to the callback must also be the one cached in DecisionHolder.
        assertSame(decision, DecisionHolder.getCurrent());
        return decision;
    }

    @Test
    public void policyCheckDecidesFromTheFetchedBundleInfo() throws Exception {
        // This app is com.dratavik.game, versionCode 1, versionName 1.0.0, channel "internal".
        UpdateDecision allowed = check(200, "{\"code\":0,\"data\":{\"bundle_version\":\"1.0.0\","
                + "\"webview_url\":\"https://web.example/play\",\"targetPackageName\":\"com.dratavik.game\","
                + "\"targetChannel\":\"INTERNAL\",\"hot_update_url\":\"https://cdn.example/b.zip\"}}");
        // 1.0.0 equals the app's versionName and INTERNAL matches the internal channel despite its
        // case, so the policy is accepted and its webview_url becomes the override URL.
        assertEquals("allowed", allowed.getReason());
        assertFalse(allowed.isBlocked());
        assertEquals("https://cdn.example/b.zip", allowed.getInfo().getHotUpdateUrl());
        assertEquals("https://web.example/play", AppConfig.getOverrideUrl());
        // The package name goes out in the BundleNameKey header of the first request.
        assertEquals("com.dratavik.game", server.requests().get(0).header("BundleNameKey"));

        UpdateDecision newer = check(200, "{\"data\":{\"bundle_version\":\"1.0.1\",\"force_update_url\":\"https://dl.example/a.apk\"}}");
        // 1.0.1 is newer than the installed 1.0.0 and the body has a force_update_url, so the
        // start is blocked and that URL becomes the update URL.
        assertEquals("bundle_version_mismatch", newer.getReason());
        assertTrue(newer.isBlocked());
        assertEquals("https://dl.example/a.apk", newer.getInfo().getUpdateUrl());

        // A newer bundle without a download URL blocks only through the minimum version code.
        assertEquals("below_min_safe_version",
                check(200, "{\"data\":{\"bundle_version\":\"2.0\",\"minAllowedVersionCode\":2}}").getReason());
        // 0.9.9 is older than the installed 1.0.0, so even with an updateUrl the result is
        // allowed, whereas in the case before, minAllowedVersionCode 2 exceeds versionCode 1.
        assertEquals("allowed", check(200, "{\"data\":{\"bundle_version\":\"0.9.9\",\"updateUrl\":\"https://dl.example/a.apk\"}}").getReason());

        // Policies for another package or channel, HTTP errors and non-zero codes all let the app start.
        for (String failing : new String[]{"{\"data\":{\"targetPackageName\":\"com.other.app\",\"webview_url\":\"https://other.example/\"}}",
                "{\"data\":{\"targetChannel\":\"googleplay\",\"webview_url\":\"https://other.example/\"}}", "{\"code\":7,\"msg\":\"no policy\"}"}) {
            // The first two bodies name a different package or channel and the third has code 7,
            // yet all three end in remote_fetch_failed with no info, and their other.example URLs
            // are never applied.
            UpdateDecision decision = check(200, failing);
            assertEquals(failing, "remote_fetch_failed", decision.getReason());
            assertFalse(decision.isBlocked());
            assertNull(decision.getInfo());
            // A rejected policy leaves the web view URL of the last accepted one.
            assertEquals(failing, "", AppConfig.getOverrideUrl());
        }
        // A 500 response fails the same way even though its body carries code 0.
        assertEquals("remote_fetch_failed", check(500, "{\"code\":0,\"data\":{}}").getReason());
    }

    @Test
    public void parserFallsBackThroughFieldNames() {
        // Here data is an array and the fields are read from the top level; where two names are
        // given, forceUpdateUrl wins over appDownloadUrl and packageName over package.
        UpdateInfo info = BundleInfoParser.parseBundleInfo("{\"forceUpdateUrl\":\"https://dl.example/f.apk\","
                + "\"appDownloadUrl\":\"https://dl.example/d.apk\",\"webViewUrl\":\"https://web.example\","
                + "\"hotUpdateUrl\":\" https://cdn.example/h.zip \",\"preferred_channel\":\"outside\","
                + "\"packageName\":\"com.a\",\"package\":\"com.b\",\"channel\":\"ch\",\"minAllowedVersionCode\":\"x\","
                + "\"client_use_webview\":1,\"data\":[1]}");
        assertEquals("https://dl.example/f.apk", info.getUpdateUrl());
        assertEquals("https://web.example", info.getWebViewUrl());
        // The spaces around hotUpdateUrl are trimmed away.
        assertEquals("https://cdn.example/h.zip", info.getHotUpdateUrl());
        // preferred_channel outside maps to EXTERNAL.
        assertEquals(DownloadChannel.EXTERNAL, info.getPreferredChannel());
        assertEquals("com.a", info.getTargetPackageName());
        assertEquals("ch", info.getTargetChannel());
        // A non-numeric minAllowedVersionCode gives 1, and client_use_webview 1 reads as true.
        assertEquals(1, info.getMinVersionCode());
        assertTrue(info.isUseWebview());

        // With data as an object, its fields are read instead of the top level, and a code given
        // as the text 0 is accepted.
        info = BundleInfoParser.parseBundleInfo("{\"code\":\"0\",\"data\":{\"force_update_url\":\"  \","
                + "\"appDownloadUrl\":\"\",\"updateUrl\":\"https://dl.example/u.apk\",\"package\":\"com.b\","
                + "\"preferredChannel\":null,\"targetChannel\":{},\"minAllowedVersionCode\":-3}}");
        // A blank force_update_url and an empty appDownloadUrl are skipped, so updateUrl supplies
        // the URL.
        assertEquals("https://dl.example/u.apk", info.getUpdateUrl());
        assertEquals("com.b", info.getTargetPackageName());
        // A null preferredChannel gives INTERNAL, a targetChannel that is an object gives the
        // empty string, and -3 yields 1 just as the non-number did.
        assertEquals(DownloadChannel.INTERNAL, info.getPreferredChannel());
        assertEquals("", info.getTargetChannel());
        assertEquals(1, info.getMinVersionCode());
        assertEquals("", info.getWebViewUrl());

        // A blank body and a non-zero code both throw IllegalArgumentException, so reaching fail
        // means the parser accepted bad input.
        for (String bad : new String[]{" ", "{\"code\":404}"}) {
            try {
                BundleInfoParser.parseBundleInfo(bad);
                fail(bad);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void channelComesFromTheApkThenTheBuildThenInternal() throws Exception {
        // The reader's layout: a "cnl:" pair, the block size and the signing block magic just before
        // the central directory, and an end-of-central-directory record naming that offset.
        byte[] value = "store7".getBytes(StandardCharsets.UTF_8);
        // For the 6-byte store7 the buffer is 68 bytes. It holds 4 bytes for cnl: and a 4-byte
        // length, written big-endian because the order switches to little-endian only after it.
        // Then come the value, the size 14, a zero long and the 16-byte magic, which puts the
        // central directory offset at 46. The 22-byte end record follows, whose offset field holds
        // that 46.
        ByteBuffer apk = ByteBuffer.allocate(62 + value.length);
        apk.put("cnl:".getBytes(StandardCharsets.UTF_8)).putInt(value.length).put(value)
                .order(ByteOrder.LITTLE_ENDIAN).putLong(8 + value.length).putLong(0)
                .put("APK Sig Block 42".getBytes(StandardCharsets.UTF_8))
                .putInt(0x06054b50).putLong(0).putInt(0).putInt(40 + value.length).putShort((short) 0);
        File file = File.createTempFile("channel", ".apk");
        Files.write(file.toPath(), apk.array());
        // The wrapper points getPackageCodePath at the temporary file, so the resolver reads that
        // file as the app's APK.
        Context withChannel = new ContextWrapper(TestApp.get()) {
            @Override
            public String getPackageCodePath() {
                return file.getAbsolutePath();
            }
        };
        assertEquals("store7", ChannelResolver.getChannel(withChannel));
        // The first result is kept in the static cachedChannel, so a context whose APK has no
        // channel still gets store7.
        assertEquals("store7", ChannelResolver.getChannel(TestApp.get()));

        // This build's APK has no channel and AppBuildConfig's CHANNEL and FLAVOR are empty.
        ReflectionHelpers.setStaticField(ChannelResolver.class, "cachedChannel", null);
        // With the cache cleared the lookup runs again and ends at the default.
        assertEquals("internal", ChannelResolver.getChannel(TestApp.get()));
    }
}
