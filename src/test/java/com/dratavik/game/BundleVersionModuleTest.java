/*
 * Checks the bundle-version module, which reports the update decision held in DecisionHolder to
 * JavaScript. With no decision cached, it answers with the policy_missing defaults.
 * refreshBundleVersionInfo fetches the policy from the URL in the app's settings, resolves with
 * the decision it builds and exposes the response's hot update URL as a constant.
 */
package com.dratavik.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.apk.BundleVersionPackage;
import app.update.DecisionHolder;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import testing.TestApp;
import testing.TestServer;

@RunWith(RobolectricTestRunner.class)
public class BundleVersionModuleTest {
    private BundleVersionModule module;

    @Before
    public void setUp() {
        // Clears the cached decision so each test starts from the policy_missing state.
        DecisionHolder.setCurrent(null);
        module = (BundleVersionModule) new BundleVersionPackage()
                .createNativeModules(new ReactApplicationContext(TestApp.get())).get(0);
    }

    @Test
    public void withoutACachedDecisionEveryKeyHasItsPolicyMissingDefault() throws Exception {
        Promise promise = new Promise();
        module.getBundleVersionInfo(promise);

        Map<String, Object> info = ((com.facebook.react.bridge.ReadableMap) promise.getValue()).toHashMap();
        assertEquals("policy_missing", info.get("reason"));
        assertEquals(false, info.get("blocked"));
        assertEquals(false, info.get("shouldForceUpdate"));
        // clientUseWebView is an int, 0 here, not a boolean.
        assertEquals(0, info.get("clientUseWebView"));
        assertEquals("", info.get("remoteBundleVersion"));
        assertEquals("", module.getConstants().get("hotUpdateUrl"));
    }

    @Test
    public void refreshRunsThePolicyCheckAndResolvesWithItsDecision() throws Exception {
        try (TestServer server = new TestServer().json("/bundle-info", 200, "{\"code\":0,\"data\":{"
                + "\"bundle_version\":\"2.0.0\",\"force_update_url\":\"https://apk.test/app.apk\","
                + "\"webview_url\":\"https://web.test/\",\"client_use_webview\":1,"
                + "\"hot_update_url\":\"https://hot.test/bundle\"}}")) {
            // Points the bundle_info_url setting at the local server before the refresh, so the
            // check reads the canned JSON.
            TestApp.get().setSetting(R.string.bundle_info_url, server.url("/bundle-info"));
            Promise promise = new Promise();
            module.refreshBundleVersionInfo(promise);

            assertTrue(promise.await(5000));
            Map<String, Object> info = ((com.facebook.react.bridge.ReadableMap) promise.getValue()).toHashMap();
            // The server's bundle_version does not match, so the decision blocks the app and asks
            // for a forced update to force_update_url instead of a hot update.
            assertEquals("bundle_version_mismatch", info.get("reason"));
            assertEquals(true, info.get("blocked"));
            assertEquals(true, info.get("shouldForceUpdate"));
            assertEquals(false, info.get("shouldHotUpdate"));
            assertEquals("2.0.0", info.get("remoteBundleVersion"));
            assertEquals("https://apk.test/app.apk", info.get("updateUrl"));
            assertEquals("https://web.test/", info.get("webViewUrl"));
            assertEquals(1, info.get("clientUseWebView"));
            // After the refresh, the response's hot_update_url also appears among the module's
            // constants.
            assertEquals("https://hot.test/bundle", module.getConstants().get("hotUpdateUrl"));
        }
    }
}
