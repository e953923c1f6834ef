/*
 * Runs the DordaRen hot-update module end to end against a local TestServer. updateBundle
 * downloads a zip, checks its SHA-256 against the given fileHash and installs it, and
 * DordaRen.getJSBundleFile then hands that bundle to the host. Each getJSBundleFile call acts as a
 * start, and notifyAppReady confirms the bundle that is running. A bundle that was started but
 * never confirmed is dropped at the next start and added to the crash history. Further tests cover
 * refused downloads, channel and cohort state, the constants check and both reload paths.
 */
package com.dordaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Intent;
import android.os.Process;

import com.dratavik.game.MainActivity;
import com.dratavik.game.MainApplication;
import com.facebook.react.ReactHost;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableNativeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowProcess;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import testing.TestServer;

/** The DordaRen hot-update module (as the app's autolinked package makes it) and DordaRen. */
@RunWith(RobolectricTestRunner.class)
public class DordaRenModuleTest {
    private Application app;
    private DordaRenModule module;
    private TestServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The package's first native module is the DordaRen module, built on a fresh React context
        // over the test application.
        module = (DordaRenModule) new DordaRenPackage().createNativeModules(new ReactApplicationContext(app)).get(0);
        // Clears any host left in ReactHostHolder, so reload starts with no host unless a test
        // provides one.
        ReactHostHolder.setReactHost(null);
        // Each test gets a new server, closed in tearDown, so routes registered by one test never
        // answer in another.
        server = new TestServer();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** A bundle zip as the update server serves it: the JS bundle and its manifest. */
    private static byte[] bundleZip(String bundleId) throws Exception {
        // The bundle text names the bundleId, so a test can tell which bundle is live. The
        // manifest's single asset hash h1 is read back through getManifest.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("index.android.bundle"));
            zip.write(("/* bundle " + bundleId + " */").getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("manifest.json"));
            zip.write(("{\"bundleId\":\"" + bundleId + "\",\"assets\":{\"index.android.bundle\":{\"fileHash\":\"h1\"}}}")
                    .getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    /**
     * Lower-case hex of the SHA-256 digest, two digits per byte, 64 characters in all.
     */
    private static String sha256(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private Promise update(String bundleId, String fileHash, String channel) throws Exception {
        WritableNativeMap params = new WritableNativeMap();
        params.putString("bundleId", bundleId);
        // The served path is /<bundleId>.zip, the same path that install and the other tests
        // register on the server.
        params.putString("fileUrl", server.url("/" + bundleId + ".zip"));
        params.putString("fileHash", fileHash);
        // A null channel leaves the key out of the params entirely.
        if (channel != null) {
            params.putString("channel", channel);
        }
        Promise promise = new Promise();
        module.updateBundle(params, promise);
        // Fails the test if the promise neither resolves nor rejects within five seconds; the
        // caller then reads the value or the error code.
        assertTrue(promise.await(5000));
        return promise;
    }

    private Promise install(String bundleId, String channel) throws Exception {
        byte[] zip = bundleZip(bundleId);
        server.respond("/" + bundleId + ".zip", 200, "application/zip", zip);
        // The hash is sent in upper case, so a successful install shows the module accepts an
        // upper-case hex digest.
        Promise promise = update(bundleId, sha256(zip).toUpperCase(), channel);
        assertEquals(true, promise.getValue());
        return promise;
    }

    private String bundleText(String path) throws Exception {
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    }

    @Test
    public void updateBundleInstallsTheBundleThatDordaRenThenGivesTheHost() throws Exception {
        assertNull("the built-in bundle", DordaRen.getJSBundleFile(app));

        install("b1", "beta");

        assertEquals("b1", module.getBundleId());
        assertEquals("/* bundle b1 */", bundleText(DordaRen.getJSBundleFile(app)));
        Map<String, Object> manifest = module.getManifest().toHashMap();
        assertEquals("b1", manifest.get("bundleId"));
        assertEquals("h1", ((Map<?, ?>) ((Map<?, ?>) manifest.get("assets")).get("index.android.bundle")).get("fileHash"));
        // The base URL is a file URL that ends in the dordaren/b1 folder of the installed bundle.
        assertTrue(module.getBaseURL(), module.getBaseURL().matches("file:///.*/dordaren/b1"));
        assertEquals("beta", module.getConstants().get("CHANNEL"));
        // The first confirmation promotes b1; the second finds it already stable.
        assertEquals("PROMOTED", module.notifyAppReady().getString("status"));
        assertEquals("STABLE", module.notifyAppReady().getString("status"));
    }

    @Test
    public void aBundleWhoseHashDoesNotMatchIsRefused() throws Exception {
        server.respond("/b1.zip", 200, "application/zip", bundleZip("b1"));

        // The expected hash is that of a one-byte array, which cannot match the zip.
        Promise promise = update("b1", sha256(new byte[] {1}), null);

        assertEquals("UPDATE_ERROR", promise.getCode());
        assertTrue(promise.getMessage(), promise.getMessage().contains("fileHash mismatch"));
        // After the refusal nothing is installed: the id stays at MIN_BUNDLE_ID and the built-in
        // bundle is still used.
        assertEquals(DordaRen.MIN_BUNDLE_ID, module.getBundleId());
        assertNull(DordaRen.getJSBundleFile(app));
    }

    @Test
    public void aDownloadThatEndsShortIsRefused() throws Exception {
        // Declares a 1000-byte body but writes only 10 bytes and returns, so the client sees the
        // stream end early.
        server.on("/b1.zip", (exchange, request) -> {
            exchange.sendResponseHeaders(200, 1000);
            exchange.getResponseBody().write(new byte[10]);
            exchange.getResponseBody().flush();
        });

        // No fileHash is passed. The error message must equal the one DownloadIncompleteException
        // builds for 1000 expected and 10 received bytes.
        Promise promise = update("b1", null, null);

        assertEquals("UPDATE_ERROR", promise.getCode());
        assertEquals(new DownloadIncompleteException(1000, 10).getMessage(), promise.getMessage());
    }

    @Test
    public void aBundleStartedButNeverReportedReadyIsRolledBackAsCrashed() throws Exception {
        // b1 is installed, started by getJSBundleFile and confirmed, which makes it the bundle to
        // fall back to.
        install("b1", null);
        DordaRen.getJSBundleFile(app);
        module.notifyAppReady();
        install("b2", null);

        // The first start after installing b2 runs b2. b2 is not confirmed before the next
        // getJSBundleFile call, so that call rolls back to b1.
        assertEquals("/* bundle b2 */", bundleText(DordaRen.getJSBundleFile(app)));
        assertEquals("next start: b2 crashed", "/* bundle b1 */", bundleText(DordaRen.getJSBundleFile(app)));

        assertEquals("b1", module.getBundleId());
        // The crash history lists b2. The next confirmation reports RECOVERED with b2 as the
        // crashed id, and clearCrashHistory returns true and leaves the list empty.
        assertEquals(Arrays.asList("b2"), module.getCrashHistory().toArrayList());
        Map<String, Object> ready = module.notifyAppReady().toHashMap();
        assertEquals("RECOVERED", ready.get("status"));
        assertEquals("b2", ready.get("crashedBundleId"));
        assertTrue(module.clearCrashHistory());
        assertTrue(module.getCrashHistory().toArrayList().isEmpty());
    }

    @Test
    public void cohortIsKeptAndResetChannelGoesBackToTheDefault() throws Exception {
        // The cohort is set before the install and is read back as given.
        module.setCohort("cohort-7");
        assertEquals("cohort-7", module.getCohort());

        install("b1", "beta");
        Promise promise = new Promise();
        module.resetChannel(promise);

        assertEquals(true, promise.getValue());
        // resetChannel undoes the beta channel set by the install and reports production, the
        // DEFAULT_CHANNEL value.
        assertEquals("production", module.getConstants().get("CHANNEL"));
    }

    @Test
    public void constantsAreCheckedAgainstTheSpecInThisDebugBuild() {
        Map<String, Object> constants = module.getConstants();
        assertEquals("production", constants.get("DEFAULT_CHANNEL"));
        assertEquals(DordaRen.MIN_BUNDLE_ID, constants.get("MIN_BUNDLE_ID"));
        assertEquals("1.0.0", constants.get("APP_VERSION"));

        // Adding an undeclared key and dropping a declared one each make getConstants throw
        // IllegalStateException with exactly the message shown.
        assertConstantsRefused("EXTRA", "Native Module Flow doesn't declare constants: [EXTRA]");
        assertConstantsRefused("MIN_BUNDLE_ID", "Native Module doesn't fill in constants: [MIN_BUNDLE_ID]");
    }

    /** Toggles one key in the module's constants: adds it when undeclared, else removes it. */
    private void assertConstantsRefused(String key, String message) {
        // The anonymous subclass starts from the real constants. remove returns null only when the
        // key was absent, and only then is the key added with value 1.
        DordaRenModule changed = new DordaRenModule(new ReactApplicationContext(app)) {
            @Override
            protected Map<String, Object> getTypedExportedConstants() {
                Map<String, Object> constants = new HashMap<>(super.getTypedExportedConstants());
                if (constants.remove(key) == null) {
                    constants.put(key, 1);
                }
                return constants;
            }
        };
        try {
            changed.getConstants();
            // Reached only if getConstants accepted the changed map.
            fail();
        } catch (IllegalStateException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    @Config(application = MainApplication.class)
    public void reloadPointsTheAppsReactHostAtTheInstalledBundle() throws Exception {
        Promise noHost = new Promise();
        // setUp cleared ReactHostHolder, so this first reload finds no host and rejects with
        // RELOAD_ERROR.
        module.reload(noHost);
        assertEquals("RELOAD_ERROR", noHost.getCode());

        // Under MainApplication the app owns a ReactHost. After b1 is installed, the reload must
        // point that same host at b1's file.
        ReactHost host = ((MainApplication) app).getReactHost();
        install("b1", null);
        Promise promise = new Promise();
        module.reload(promise);

        // A zero wait is enough: the promise has already settled by the time reload returns.
        assertTrue(promise.await(0));
        assertNull(promise.getCode());
        assertSame(host, ReactHostHolder.getReactHost());
        assertEquals("/* bundle b1 */", bundleText(host.getJsBundleFilePath()));
    }

    @Test
    public void reloadProcessStartsTheAppAnewAndEndsThisProcess() throws Exception {
        Promise promise = new Promise();
        // Under Robolectric the restart is only recorded, so the started intent and the kill of
        // this process's pid are read back from shadows.
        module.reloadProcess(promise);

        assertTrue(promise.await(0));
        Intent started = org.robolectric.Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // Masks the flags so only the new-task and clear-task bits are compared; other flags may
        // also be set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                started.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
