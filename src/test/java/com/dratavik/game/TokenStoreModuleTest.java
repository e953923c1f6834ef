/*
 * Exercises the React Native token module, obtained through the same package factory the host
 * uses, by calling each bridge method with a test Promise and reading what it resolved or
 * rejected. Static caches in TokenStore and DeviceIdProvider are cleared before every test so
 * values from earlier tests cannot leak in. The tests cover the token pair round trip, the shared
 * device id, the guest auto-login flag, and guest login against a local test server. They also
 * check that every method rejects the same way when storage cannot be reached.
 */
package com.dratavik.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;

import app.apk.TokenStorePackage;
import app.auth.DeviceIdProvider;
import app.auth.TokenStore;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.function.BiConsumer;

import testing.TestApp;
import testing.TestServer;

@RunWith(RobolectricTestRunner.class)
public class TokenStoreModuleTest {
    private TokenStoreModule module;

    @Before
    public void setUp() {
        // These statics outlive a single test, so each is nulled by reflection; a renamed field
        // makes setStaticField throw here rather than letting stale tokens pass silently.
        for (String field : new String[] {"loggedOut", "cachedAccessToken", "cachedFreshToken", "guestAutoLoginOut"}) {
            ReflectionHelpers.setStaticField(TokenStore.class, field, null);
        }
        ReflectionHelpers.setStaticField(DeviceIdProvider.class, "cachedDeviceId", null);
        module = moduleFor(TestApp.get());
    }

    private static TokenStoreModule moduleFor(Context context) {
        // Relies on the package listing TokenStoreModule first; the cast fails if another module
        // is put at index 0.
        return (TokenStoreModule) new TokenStorePackage().createNativeModules(new ReactApplicationContext(context)).get(0);
    }

    private static Object answer(java.util.function.Consumer<Promise> call) {
        Promise promise = new Promise();
        call.accept(promise);
        // A rejection sets a code, so this fails the test and shows the rejection message; a
        // resolved promise leaves the code null and its value is returned.
        assertNull(promise.getMessage(), promise.getCode());
        return promise.getValue();
    }

    @Test
    public void tokenPairIsSetReadAndCleared() {
        answer(p -> module.setTokenPair("access-1", "fresh-1", p));
        assertEquals("access-1", answer(module::getAccessToken));
        assertEquals("fresh-1", answer(module::getFreshToken));

        // Clearing reads back as empty strings rather than null, and it also sets the guest
        // auto-login-out flag.
        answer(module::clearTokenPair);
        assertEquals("", answer(module::getAccessToken));
        assertEquals("", answer(module::getFreshToken));
        assertTrue("an empty token means logged out", TokenStore.isGuestAutoLoginOut(TestApp.get()));
    }

    @Test
    public void deviceAndDistinctIdAreTheOneStableDeviceId() {
        String deviceId = (String) answer(module::getDeviceId);
        // The id carries the COME_DEVICE_ prefix, and the distinct id must be the very same
        // string.
        assertTrue(deviceId, deviceId.startsWith("COME_DEVICE_"));
        assertEquals(deviceId, answer(module::getDistinctId));
    }

    @Test
    public void loginSuccessTurnsGuestAutoLoginBackOn() {
        TokenStore.setGuestAutoLoginOut(TestApp.get(), true);
        answer(module::loginSuccess);
        assertFalse(TokenStore.isGuestAutoLoginOut(TestApp.get()));
    }

    @Test
    public void guestLoginResolvesTheNewTokensAndLoginStatus() throws Exception {
        try (TestServer server = new TestServer().json("/user/auth/v1/guest/login", 200,
                "{\"code\":0,\"data\":{\"accessToken\":\"access-2\",\"refreshToken\":\"fresh-2\",\"uid\":\"7\"}}")) {
            // Pointing the API base URL at the local server routes the module's login call there.
            TestApp.get().setSetting(R.string.api_base_url, server.url(""));
            Map<String, Object> result = ((ReadableMap) answer(module::guestLogin)).toHashMap();
            assertEquals("access-2", result.get("accessToken"));
            assertEquals("fresh-2", result.get("freshToken"));
            // The response's refreshToken is exposed as freshToken, and code 0 gives loginStatus
            // 1.
            assertEquals(1, result.get("loginStatus"));
        }
        // A non-zero code still resolves, since answer asserts no rejection, but with an empty
        // access token and loginStatus 0.
        try (TestServer server = new TestServer().json("/user/auth/v1/guest/login", 200, "{\"code\":1001}")) {
            TestApp.get().setSetting(R.string.api_base_url, server.url(""));
            Map<String, Object> result = ((ReadableMap) answer(module::guestLogin)).toHashMap();
            assertEquals("", result.get("accessToken"));
            assertEquals(0, result.get("loginStatus"));
        }
    }

    @Test
    public void everyMethodRejectsWithTokenStoreErrorWhenStorageFails() {
        // getApplicationContext throws on this wrapper, so any storage access made through it
        // fails with this message.
        TokenStoreModule failing = moduleFor(new ContextWrapper(TestApp.get()) {
            @Override
            public Context getApplicationContext() {
                throw new IllegalStateException("storage unavailable");
            }
        });
        // Every method must reject with the same code and pass the exception message through
        // unchanged; the method name labels which assertion failed.
        BiConsumer<String, java.util.function.Consumer<Promise>> rejects = (method, call) -> {
            Promise promise = new Promise();
            call.accept(promise);
            assertEquals(method, "TOKEN_STORE_ERROR", promise.getCode());
            assertEquals(method, "storage unavailable", promise.getMessage());
        };
        rejects.accept("getAccessToken", failing::getAccessToken);
        rejects.accept("getFreshToken", failing::getFreshToken);
        rejects.accept("setTokenPair", p -> failing.setTokenPair("a", "f", p));
        rejects.accept("clearTokenPair", failing::clearTokenPair);
        rejects.accept("getDeviceId", failing::getDeviceId);
        rejects.accept("getDistinctId", failing::getDistinctId);
        rejects.accept("loginSuccess", failing::loginSuccess);
        rejects.accept("guestLogin", failing::guestLogin);
    }
}
