/*
 * Runs StartupBindManager against a local TestServer that answers guest login and the FCM token
 * and afid binds. Each test starts from cleared static state, with preferences holding a device
 * id, an afid, an FCM token and the organic flag. It then checks which requests go out, in what
 * order and with which token, and what gets stored. Requests are awaited by polling the server
 * through awaitRequests.
 */
package app.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.dratavik.game.R;
import com.google.gson.Gson;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import testing.TestApp;
import testing.TestServer;

@RunWith(RobolectricTestRunner.class)
public class StartupBindManagerTest {
    private static final String LOGIN = "/user/auth/v1/guest/login";
    private static final String FCM_BIND = "/user/v1/user/fcmToken/bind";
    private static final String AFID_BIND = "/user/v1/user/afid/bind";

    private Context context;
    private SharedPreferences prefs;
    private TestServer server;

    @Before
    public void setUp() throws Exception {
        context = TestApp.get();
        TokenStoreTest.forgetCachedValues();
        // start is one-shot behind the sStarted flag; resetting it lets every test call start
        // again.
        ReflectionHelpers.<AtomicBoolean>getStaticField(StartupBindManager.class, "sStarted").set(false);
        // Clears the cached device id so that this test's stored dev-1 is read.
        ReflectionHelpers.setStaticField(DeviceIdProvider.class, "cachedDeviceId", null);
        prefs = context.getSharedPreferences("come_bridge", Context.MODE_PRIVATE);
        // A stored device id, so no advertising id is looked for; the afid, FCM token and the
        // organic flag as AppsFlyer's conversion callback and Firebase left them.
        prefs.edit().putString("device_id_gaid", "dev-1").putString("device_id_source", "gaid")
                .putString("af_id", "af-1").putString("fcm_token", "fcm-1").putInt("af_organic", 0).apply();
        AttributionWaiter.markDone();
        // Code 0 marks success in every canned reply; the login reply issues acc-1 and ref-1.
        server = new TestServer()
                .json(LOGIN, 200, "{\"code\":0,\"data\":{\"accessToken\":\"acc-1\",\"refreshToken\":\"ref-1\",\"uid\":7}}")
                .json(FCM_BIND, 200, "{\"code\":0}")
                .json(AFID_BIND, 200, "{\"code\":0}");
        // Points the API base URL at the server, so every request the manager makes lands there.
        TestApp.get().setSetting(R.string.api_base_url, server.url(""));
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void startLogsInAsGuestThenBindsFcmTokenAndAfidWithTheIssuedToken() throws Exception {
        StartupBindManager.start(context);
        // Exactly three requests, in order: the login, then the FCM bind, then the afid bind.
        List<TestServer.Request> requests = awaitRequests(server, 3);

        TestServer.Request login = requests.get(0);
        assertEquals(LOGIN, login.path);
        // BundleNameKey carries com.dratavik.game.
        assertEquals("com.dratavik.game", login.header("BundleNameKey"));
        Map<?, ?> body = new Gson().fromJson(login.bodyText(), Map.class);
        // Both ids are the stored dev-1 with the COME_DEVICE_ prefix.
        assertEquals("COME_DEVICE_dev-1", body.get("deviceId"));
        assertEquals("COME_DEVICE_dev-1", body.get("distinctId"));
        assertTrue(body.get("timeStamp") instanceof Number);
        assertFalse(((String) body.get("signature")).isEmpty());
        assertEquals("acc-1", TokenStore.getAccessToken(context));
        assertEquals("ref-1", TokenStore.getFreshToken(context));
        // ShadowLog holds every android.util.Log line, and none may contain either token.
        for (ShadowLog.LogItem log : ShadowLog.getLogs()) {
            assertFalse(log.msg, log.msg.contains("acc-1") || log.msg.contains("ref-1"));
        }

        TestServer.Request fcm = requests.get(1);
        assertEquals(FCM_BIND, fcm.path);
        // The raw access token, with no scheme before it.
        assertEquals("acc-1", fcm.header("Authorization"));
        assertEquals("fcm-1", new Gson().fromJson(fcm.bodyText(), Map.class).get("fcmToken"));

        TestServer.Request afid = requests.get(2);
        assertEquals(AFID_BIND, afid.path);
        assertEquals("acc-1", afid.header("Authorization"));
        Map<?, ?> afidBody = new Gson().fromJson(afid.bodyText(), Map.class);
        assertEquals("af-1", afidBody.get("afid"));
        // Gson reads JSON numbers in a raw Map as Double, so the stored 0 arrives as 0.0.
        assertEquals(0.0, afidBody.get("organic"));
        assertEquals("COME_DEVICE_dev-1", afidBody.get("advertisingId"));
    }

    @Test
    public void startSkipsGuestLoginWithStoredTokensAndWhenGuestLoginWasLoggedOut() throws Exception {
        TokenStore.setAccessToken(context, "stored-1");
        StartupBindManager.start(context);
        // Only two requests, both binds, and both carry the stored token.
        List<TestServer.Request> requests = awaitRequests(server, 2);
        assertEquals(FCM_BIND, requests.get(0).path);
        assertEquals(AFID_BIND, requests.get(1).path);
        assertEquals("stored-1", requests.get(1).header("Authorization"));

        // An empty access token is a logout, which also turns automatic guest login off.
        TokenStore.setAccessToken(context, "");
        // Reset again so that startWithCallback is not blocked by the first start.
        ReflectionHelpers.<AtomicBoolean>getStaticField(StartupBindManager.class, "sStarted").set(false);
        CountDownLatch done = new CountDownLatch(1);
        StartupBindManager.startWithCallback(context, done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // Still 2: after the logout, the second start sends no request at all.
        assertEquals(2, server.requests().size());
    }

    @Test
    public void refreshGuestLoginGivesEmptyTokenOnEachFailure() throws Exception {
        // With no base URL, refreshGuestLogin returns an empty string.
        TestApp.get().setSetting(R.string.api_base_url, "");
        assertEquals("", StartupBindManager.refreshGuestLogin(context, "test"));

        // Each row is an HTTP status and a body: a server error, a non-zero code, and success with
        // no data.
        String[][] failures = {
            {"500", "{\"code\":0,\"data\":{\"accessToken\":\"acc-9\"}}"},
            {"200", "{\"code\":1001,\"data\":{\"accessToken\":\"acc-9\"}}"},
            {"200", "{\"code\":0}"},
        };
        for (String[] failure : failures) {
            try (TestServer failing = new TestServer().json(LOGIN, Integer.parseInt(failure[0]), failure[1])) {
                TestApp.get().setSetting(R.string.api_base_url, failing.url(""));
                // The body doubles as the assertion message, naming the failing row.
                assertEquals(failure[1], "", StartupBindManager.refreshGuestLogin(context, "test"));
                // One request per case, so a failure is not retried.
                assertEquals(1, failing.requests().size());
            }
        }
        // No failure stored a token, and the main server received nothing.
        assertNull(TokenStore.getAccessToken(context));
        assertTrue(server.requests().isEmpty());
    }

    @Test
    public void bindAfterLoginSuccessBindsBothWithTheStoredTokenAndTakesTheAfidFromTheSdk() throws Exception {
        TokenStore.setAccessToken(context, "acc-2");
        // With af_id gone, the manager must take the afid from the SDK and write it back to af_id.
        prefs.edit().remove("af_id").apply();
        StartupBindManager.bindAfterLoginSuccess(context);
        List<TestServer.Request> requests = awaitRequests(server, 2);
        assertEquals(FCM_BIND, requests.get(0).path);
        assertEquals("acc-2", requests.get(0).header("Authorization"));
        assertEquals(AFID_BIND, requests.get(1).path);
        assertEquals("acc-2", requests.get(1).header("Authorization"));
        String sdkAfId = prefs.getString("af_id", "");
        assertTrue(sdkAfId, !sdkAfId.isEmpty());
        assertEquals(sdkAfId, new Gson().fromJson(requests.get(1).bodyText(), Map.class).get("afid"));
    }

    static List<TestServer.Request> awaitRequests(TestServer server, int count) throws InterruptedException {
        // Polls every 50 ms up to 200 times, about 10 seconds, and stops early once count requests
        // have arrived.
        for (int i = 0; i < 200 && server.requests().size() < count; i++) {
            Thread.sleep(50);
        }
        // The count must be exact: one request too many fails just as one too few does.
        assertEquals(count, server.requests().size());
        return server.requests();
    }
}
