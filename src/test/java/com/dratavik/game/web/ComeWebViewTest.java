/*
 * Drives the JavaScript bridge of ComeWebView as a page would, by posting JSON messages to the
 * comeAppWebView interface, and reads every reply back from the last script the WebView was asked
 * to evaluate. Each test gets its own local TestServer, set as the API base URL, and freshly
 * cleared TokenStore statics, so the tests do not depend on run order. The helpers build on each
 * other: script returns the raw last script and sent parses the message out of it. post and
 * request deliver input and wait for a reply. payload and assertError check the reply to request
 * id r1.
 */
package com.dratavik.game.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.CookieManager;
import android.webkit.WebSettings;

import app.auth.DeviceIdProvider;
import app.auth.AttributionWaiter;
import app.auth.TokenStore;

import com.dratavik.game.R;
import com.dratavik.game.bridge.JsBridgeInterface;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.util.ReflectionHelpers;

import testing.TestApp;
import testing.TestServer;

/** The JS bridge of ComeWebView, driven as a page drives it; replies are read from the scripts the WebView is given. */
@RunWith(RobolectricTestRunner.class)
public class ComeWebViewTest {
    private static final String LOGIN = "/user/auth/v1/guest/login";
    private final Application app = RuntimeEnvironment.getApplication();
    private TestServer server;
    private ComeWebView web;
    private JsBridgeInterface js;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        TestApp.get().setSetting(R.string.api_base_url, server.url(""));
        for (String field : new String[] {"loggedOut", "cachedAccessToken", "cachedFreshToken", "guestAutoLoginOut"}) {
            ReflectionHelpers.setStaticField(TokenStore.class, field, null);
        }
        web = new ComeWebView(app);
        // The view is attached to a started activity's content before the interface is looked up
        // on its shadow.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(web);
        js = (JsBridgeInterface) shadowOf(web).getJavascriptInterface("comeAppWebView");
    }

    @After
    public void tearDown() {
        server.close();
    }

    private String script() {
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    /** The message in the last script the bridge evaluated, or null when it evaluated none. */
    private JsonObject sent() {
        String script = script();
        // The message sits between "var data = " and ";var msg". The + 11 skips the eleven
        // characters of that opening marker, so for var data = {"a":1};var msg the substring is
        // {"a":1}.
        return script == null ? null : JsonParser.parseString(
                script.substring(script.indexOf("var data = ") + 11, script.indexOf(";var msg"))).getAsJsonObject();
    }

    /** Posts raw text as the page does and runs the main looper; returns the last message sent. */
    private JsonObject post(String text) {
        js.postMessage(text);
        // Handlers that answer on the main thread only run when the paused main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        return sent();
    }

    /** Posts a request and waits (up to 10 s, for handlers on worker threads) for a new script. */
    private JsonObject request(String action, String payload) throws InterruptedException {
        String before = script();
        js.postMessage("{\"type\":\"request\",\"id\":\"r1\",\"action\":\"" + action + "\",\"payload\":" + payload + "}");
        // 500 rounds of 20 ms give the 10 s limit. The == compares script references, so any new
        // evaluation ends the wait even if its text matches the old one. The sleep is skipped once
        // the new script has arrived.
        for (int i = 0; i < 500 && script() == before; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(script() == before ? 20 : 0);
        }
        return sent();
    }

    private String payload(String action, String payload) throws InterruptedException {
        JsonObject reply = request(action, payload);
        assertEquals("r1", reply.getAsJsonObject("meta").get("replyTo").getAsString());
        // A JSON null payload and a missing one both come back as the text null.
        return String.valueOf(reply.get("payload"));
    }

    private void assertError(String action, String payload, String message) throws InterruptedException {
        JsonObject reply = request(action, payload);
        assertEquals(reply.toString(), "error", reply.get("type").getAsString());
        // Handler failures use code -2 with the message at the top level, unlike the -1
        // unknown-action error, whose message sits inside payload.
        assertEquals(-2, reply.get("code").getAsInt());
        assertEquals(message, reply.get("message").getAsString());
        assertEquals("r1", reply.getAsJsonObject("meta").get("replyTo").getAsString());
    }

    private Intent startedActivity() {
        // Returns and removes the next recorded started activity, so each call sees the following
        // one.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void bridgeDispatchesRequestsAndEventsAndIgnoresOtherInput() {
        JsonObject reply = post("{\"type\":\"request\",\"id\":\"r1\",\"action\":\"getBundleName\"}");
        assertEquals("response", reply.get("type").getAsString());
        // A request without a payload still gets a response. It carries source native and a fresh
        // id starting with n-, and the request id appears only in meta.replyTo.
        assertEquals("com.dratavik.game", reply.get("payload").getAsString());
        assertEquals("native", reply.getAsJsonObject("meta").get("source").getAsString());
        assertTrue(reply.get("id").getAsString().startsWith("n-"));

        reply = post("{\"type\":\"request\",\"id\":\"r2\",\"action\":\"noSuchAction\"}");
        assertEquals("error", reply.get("type").getAsString());
        // Unlike a response, this error reuses the request id as its own id as well as in replyTo.
        assertEquals("r2", reply.get("id").getAsString());
        assertEquals("r2", reply.getAsJsonObject("meta").get("replyTo").getAsString());
        assertEquals(-1, reply.get("code").getAsInt());
        assertEquals("No handler for action: noSuchAction", reply.getAsJsonObject("payload").get("message").getAsString());

        // An event gets no reply, but its action still runs, here adding an entry to the history.
        post("{\"type\":\"event\",\"action\":\"pushHistory\",\"payload\":\"/a\"}");
        assertEquals(Arrays.asList("/a"), web.getJsBridgeManager().getHistory());
        String last = script();
        // Blank, malformed, untyped, action-less, unknown-event and page-sent response or error
        // messages must each leave the last script untouched. The null entry is passed straight to
        // postMessage. assertSame checks identity, so even a re-evaluation of identical text would
        // fail.
        for (String ignored : new String[] {null, "  ", "{oops", "{\"action\":\"getBundleName\"}",
                "{\"type\":\"request\",\"id\":\"r3\"}", "{\"type\":\"event\",\"action\":\"noSuchAction\"}",
                "{\"type\":\"response\",\"id\":\"r4\",\"meta\":{\"replyTo\":\"n-1\"}}", "{\"type\":\"error\",\"id\":\"r5\"}"}) {
            post(ignored);
            assertSame(ignored, last, script());
        }
    }

    @Test
    public void infoActionsDescribeTheAppDeviceAndInsets() throws Exception {
        JsonObject device = request("getDeviceInfo", "null").getAsJsonObject("payload");
        assertEquals(DeviceIdProvider.getDeviceId(app), device.get("deviceId").getAsString());
        // sdkInt is sent as a string.
        assertEquals("35", device.get("sdkInt").getAsString());
        // Before any insets are set, both values are zero and are written as doubles.
        assertEquals("{\"topSafe\":0.0,\"bottomSafe\":0.0}", payload("getSafeArea", "null"));
        web.getJsBridgeManager().setInsets(Map.of("topSafe", 24, "bottomSafe", 8.5));
        // An int and a double given to setInsets both come back as doubles.
        assertEquals("{\"topSafe\":24.0,\"bottomSafe\":8.5}", payload("getInsets", "null"));
        assertEquals("com.dratavik.game", request("getAppInfo", "null").getAsJsonObject("payload").get("packageName").getAsString());
        assertEquals(8080, request("getServerInfo", "null").getAsJsonObject("payload").get("port").getAsInt());
    }

    @Test
    public void tokenAndStorageActionsGoThroughTheTokenStore() throws Exception {
        // setAccessToken accepts the token nested under data.access_token and resolves with an
        // empty object, and the value lands in TokenStore itself.
        assertEquals("{}", payload("setAccessToken", "{\"data\":{\"access_token\":\"a1\"}}"));
        assertEquals("a1", TokenStore.getAccessToken(app));
        assertEquals("\"a1\"", payload("getAccessToken", "null"));
        // A bare JSON string is also accepted as the token.
        payload("setFreshToken", "\"f1\"");
        assertEquals("\"f1\"", payload("getFreshToken", "null"));
        payload("setStorage", "{\"key\":\"theme\",\"value\":\"dark\"}");
        // setStorage takes either a single key and value or a data map of several entries.
        payload("setStorage", "{\"data\":{\"lang\":\"hi\",\"sound\":\"off\"}}");
        assertEquals("\"dark\"", payload("getStorage", "{\"name\":\"theme\"}"));
        // getStorage accepts name, or key inside an object that arrives as a JSON-encoded string.
        assertEquals("\"off\"", payload("getStorage", "\"{\\\"key\\\":\\\"sound\\\"}\""));

        // The auth and refresh names act on the same pair. Setting an empty refresh token clears
        // both reads to null and sets the guest auto-login-out flag.
        payload("setAuthToken", "{\"authToken\":\"a2\"}");
        assertEquals("\"a2\"", payload("getAuthToken", "null"));
        payload("setRefreshToken", "\"\"");
        assertEquals("null", payload("getAuthToken", "null"));
        assertEquals("null", payload("getRefreshToken", "null"));
        assertTrue(TokenStore.isGuestAutoLoginOut(app));
        // getPiaToken answers with an empty piaToken field.
        assertEquals("{\"piaToken\":\"\"}", payload("getPiaToken", "null"));
    }

    @Test
    public void idAndCookieActionsReadWhatIsStored() throws Exception {
        // The id actions read back the come_bridge preferences written here.
        app.getSharedPreferences("come_bridge", 0).edit().putString("fcm_token", "fcm-1").putString("af_id", "af-1")
                .putString("fb_channel_params", "ch=7").apply();
        assertEquals("\"fcm-1\"", payload("getFCMToken", "null"));
        assertEquals("\"af-1\"", payload("getAFId", "null"));
        assertEquals("\"ch=7\"", payload("getChannelKey", "null"));
        assertEquals("0", payload("getUserType", "null"));
        assertEquals('"' + DeviceIdProvider.getDeviceId(app) + '"', payload("getDeviceId", "null"));

        CookieManager.getInstance().setCookie("https://web.game.example/", "sid=9");
        CookieManager.getInstance().setCookie("https://bank.example/", "bank=1");
        web.loadUrl("https://web.game.example/");
        assertEquals("{\"cookie\":\"sid=9\",\"url\":\"https://web.game.example/\"}",
                payload("getCookieInfo", "{\"url\":\"https://web.game.example/\"}"));
        // With an empty payload, GET_COOKIE_INFO uses the URL of the page loaded just above.
        assertEquals("{\"cookie\":\"sid=9\",\"url\":\"https://web.game.example/\"}", payload("GET_COOKIE_INFO", "{}"));
        // Another site's cookies are not handed to the page.
        for (String action : new String[] {"getCookieInfo", "GET_COOKIE_INFO"}) {
            // The requested URL is still echoed back; only its cookie is withheld.
            assertEquals("{\"cookie\":\"\",\"url\":\"https://bank.example/\"}", payload(action, "{\"url\":\"https://bank.example/\"}"));
        }
    }

    @Test
    public void guestLoginPostsASignedRequestAndStoresTheTokens() throws Exception {
        // uid is a number in the server reply.
        server.json(LOGIN, 200, "{\"code\":0,\"data\":{\"accessToken\":\"g-a\",\"refreshToken\":\"g-r\",\"uid\":42,\"loginStatus\":1}}");
        JsonObject reply = request("guestLogin", "{}");
        assertEquals("guestLogin", reply.get("action").getAsString());
        // The reply turns uid into a string and carries no refresh token; that token is only
        // stored, as the next assertion checks.
        assertEquals("{\"uid\":\"42\",\"accessToken\":\"g-a\",\"loginStatus\":1}", reply.get("payload").toString());
        assertEquals("g-r", TokenStore.getFreshToken(app));
        TestServer.Request sent = server.requests().get(0);
        JsonObject body = JsonParser.parseString(sent.bodyText()).getAsJsonObject();
        // The request body holds getDeviceIdValue and a non-empty signature, and the bundle name
        // travels as a header.
        assertEquals(DeviceIdProvider.getDeviceIdValue(app), body.get("deviceId").getAsString());
        assertFalse(body.get("signature").getAsString().isEmpty());
        assertEquals("com.dratavik.game", sent.header("BundleNameKey"));

        // With the base URL moved under /down, the login path has no route and the server answers
        // 404. The bridge still sends a normal response, whose payload holds the error text.
        TestApp.get().setSetting(R.string.api_base_url, server.url("/down"));
        assertEquals("{\"error\":\"http 404\"}", payload("guestLogin", "{}"));
    }

    @Test
    public void urlActionsOpenTheBrowserOrTheWebView() throws Exception {
        assertEquals("{}", payload("openUrlInBrowser", "{\"url\":\"https://help.example/\"}"));
        Intent intent = startedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://help.example/", intent.getDataString());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertError("openUrlInBrowser", "{}", "missing url");

        web.loadUrl("https://web.game.example/");
        // The loaded page sets the site that openUrlInWebView allows, and mixed content stays
        // disallowed.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());
        // link is accepted in place of url.
        assertEquals("{}", payload("openUrlInWebView", "{\"link\":\"https://web.game.example/promo\"}"));
        assertEquals("https://web.game.example/promo", shadowOf(web).getLastLoadedUrl());
        assertError("openUrlInWebView", "\"\"", "missing url");
        // Only the page's own site opens in the web view, which carries the bridge.
        assertError("openUrlInWebView", "{\"url\":\"https://evil.example/\"}", "url not allowed");
        // A rejected URL leaves the last loaded page unchanged.
        assertEquals("https://web.game.example/promo", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void updateApkStartsTheDownloadAndSendsProgress() throws Exception {
        ShadowPausedLooper looper = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
        // Draining pending tasks first lets the runOneTask steps below be counted exactly. After
        // two of them the last script is the start progress event; after a third it is the final
        // reply.
        looper.idle();
        js.postMessage("{\"type\":\"request\",\"id\":\"r1\",\"action\":\"updateApk\",\"payload\":{\"downloadUrl\":\"" + server.url("/app.apk") + "\"}}");
        looper.runOneTask();
        looper.runOneTask();
        JsonObject event = sent();
        assertEquals("event", event.get("type").getAsString());
        assertEquals("apkUpdateProgress", event.get("action").getAsString());
        assertEquals("start", event.getAsJsonObject("payload").get("status").getAsString());
        looper.runOneTask();
        JsonObject result = sent().getAsJsonObject("payload");
        assertTrue(result.get("success").getAsBoolean());
        // The reply reports success under the same taskId that the start event announced.
        assertEquals(event.getAsJsonObject("payload").get("taskId"), result.get("taskId"));
        // A null url counts as missing.
        assertError("updateApk", "{\"url\":null}", "missing update url");
    }

    private void addActivity(String packageName, String scheme) {
        // Registers an activity in the package manager with a default VIEW filter for one scheme,
        // so intents using that scheme resolve once activity checks are on.
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    @Test
    public void shareOpensTheChosenAppOrItsWebPage() throws Exception {
        assertEquals("{\"success\":true}", payload("share", "{\"title\":\"Win\",\"description\":\"Play now\",\"link\":\"https://g.example/i\"}"));
        Intent chooser = startedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        // Without a type, the share goes through a chooser whose SEND text joins title,
        // description and link with newlines.
        assertEquals("Win\nPlay now\nhttps://g.example/i", send.getStringExtra(Intent.EXTRA_TEXT));

        payload("share", "{\"type\":\"WhatsApp\",\"description\":\"Join https://g.example/i\",\"link\":\"https://g.example/i\"}");
        // For this type, only the description is encoded into a wa.me link; the link is not
        // appended again.
        assertEquals("https://wa.me/?text=" + Uri.encode("Join https://g.example/i"), startedActivity().getDataString());

        // From here on, starting an intent that nothing resolves fails, and that decides which URL
        // the tg share uses.
        shadowOf(app).checkActivities(true);
        addActivity("com.browser", "https");
        String telegram = "{\"type\":\"tg\",\"description\":\"Join\",\"link\":\"https://g.example/i\"}";
        payload("share", telegram);
        // With only an https handler installed, the share opens the t.me web page, with the link
        // and text URL-encoded.
        assertEquals("https://t.me/share/url?url=https%3A%2F%2Fg.example%2Fi&text=Join", startedActivity().getDataString());
        addActivity("org.telegram.messenger", "tg");
        payload("share", telegram);
        Intent tg = startedActivity();
        assertEquals("tg://msg_url?url=https%3A%2F%2Fg.example%2Fi&text=Join", tg.getDataString());
        assertEquals("org.telegram.messenger", tg.getPackage());
        // A title of only spaces, with no other content, is rejected.
        assertError("share", "{\"title\":\" \"}", "empty share content");
    }

    @Test
    public void saveImageStoresTheServedPictureInMediaStore() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        server.respond("/pic.png", 200, "image/png", png.toByteArray());
        // The shadow resolver records the inserts and updates, and the row with id 1 is given an
        // output stream, which the save is expected to insert and write to.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
        ShadowContentResolver media = shadowOf(app.getContentResolver());
        Uri row = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        media.registerOutputStream(row, jpeg);

        JsonObject result = request("saveImage", "{\"imageUrl\":\"" + server.url("/pic.png") + "\"}").getAsJsonObject("payload");
        // The returned path is the inserted row's URI.
        assertEquals(row.toString(), result.get("path").getAsString());
        ContentValues values = media.getInsertStatements().get(0).getContentValues();
        assertEquals("image/jpeg", values.getAsString(MediaStore.Images.Media.MIME_TYPE));
        // The PNG is re-encoded as JPEG under Pictures/Come, and IS_PENDING is then set to 0 by an
        // update.
        assertEquals("Pictures/Come", values.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        assertEquals(0, (int) media.getUpdateStatements().get(0).getContentValues().getAsInteger(MediaStore.Images.Media.IS_PENDING));
        Bitmap saved = BitmapFactory.decodeByteArray(jpeg.toByteArray(), 0, jpeg.size());
        assertEquals(3, saved.getWidth());
        assertEquals(2, saved.getHeight());
        // An empty value is rejected with no download. The src key also names the image, and a 404
        // surfaces its status in the message.
        assertError("saveImage", "{\"path\":\"\"}", "missing image url");
        assertError("saveImage", "{\"src\":\"" + server.url("/gone.png") + "\"}", "save image failed: http 404");
    }

    @Test
    public void loginSuccessBindsTheStoredIdsWithTheToken() throws Exception {
        // The attribution wait is marked done, and both ids and the access token are stored,
        // before the call, because the bind step reads them.
        AttributionWaiter.markDone();
        app.getSharedPreferences("come_bridge", 0).edit().putString("fcm_token", "fcm-1").putString("af_id", "af-1").apply();
        TokenStore.setAccessToken(app, "acc-1");
        server.json("/user/v1/user/fcmToken/bind", 200, "{\"code\":0}").json("/user/v1/user/afid/bind", 200, "{\"code\":0}");
        assertEquals("{}", payload("loginSuccess", "{\"uid\":7}"));
        // The bind requests are sent after the reply, so the test polls the server for up to 10 s
        // until both arrive.
        for (int i = 0; i < 500 && server.requests().size() < 2; i++) {
            Thread.sleep(20);
        }
        assertEquals("/user/v1/user/fcmToken/bind", server.requests().get(0).path);
        assertEquals("/user/v1/user/afid/bind", server.requests().get(1).path);
        // The afid bind sends the bare access token as Authorization.
        assertEquals("acc-1", server.requests().get(1).header("Authorization"));
    }

    @Test
    public void historyClickEventsAndAppsFlyerReports() throws Exception {
        payload("pushHistory", "\"/a\"");
        payload("pushHistory", "\"/b\"");
        // popHistory removes the last entry and resolves with an empty object.
        assertEquals("{}", payload("popHistory", "null"));
        assertEquals(Arrays.asList("/a"), web.getJsBridgeManager().getHistory());

        String last = script();
        for (String click : new String[] {"casinoGameClick", "fantasyModuleClick", "rummyTabClick", "carouselBannerClick"}) {
            // These click actions send no reply, so no new script may follow.
            post("{\"type\":\"request\",\"id\":\"r1\",\"action\":\"" + click + "\",\"payload\":{\"id\":3}}");
            assertSame(click, last, script());
        }

        web.injectAppsFlyerHook();
        // The report action name is read from the injected hook script, so the test follows
        // whatever name the hook uses.
        Matcher report = Pattern.compile("action:'(\\w+)',payload:\\{event_name:").matcher(script());
        assertTrue(report.find());
        assertEquals("{\"success\":true}", payload(report.group(1), "{\"event_name\":\"af_purchase\",\"event_value\":{\"af_revenue\":10}}"));
        // The payload may also be a JSON string that uses eventName; without an event name it is
        // rejected.
        assertEquals("{\"success\":true}", payload(report.group(1), "\"{\\\"eventName\\\":\\\"af_login\\\"}\""));
        assertError(report.group(1), "{\"event_value\":{}}", "invalid appsflyer payload");
    }

    @Test
    public void jsBridgeInterfaceServesTheOpShimAndItsDirectMethods() throws Exception {
        // Every op the shim calls must have a handler. Calling each with no arguments may produce
        // no script, or any reply except the -1 unknown-action error.
        web.injectOpShim();
        Matcher ops = Pattern.compile("call\\('(\\w+)'").matcher(script());
        while (ops.find()) {
            String before = script();
            js.call(ops.group(1), "[]");
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(ops.group(1), script() == before || sent().get("code") == null || sent().get("code").getAsInt() != -1);
        }
        assertEquals("com.dratavik.game", js.call("getBundleName", null));
        // Direct calls return their results as strings, and the arguments may be a JSON array or
        // an object with name and value.
        assertEquals("true", js.call("setStorage", "[\"k1\",\"v1\"]"));
        js.call("setStorage", "{\"name\":\"k2\",\"value\":\"v2\"}");
        assertEquals("v1", js.call("getStorage", "[\"k1\"]"));
        assertEquals("v2", js.getStorage("k2"));
        assertTrue(js.setStorageJson("{\"k3\":\"v3\",\"k4\":4}"));
        assertTrue(js.setStorage("k5", null));
        // Numbers are stored as text, and a null value reads back as an empty string.
        assertEquals("v3|4|", js.getStorage("k3") + "|" + js.getStorage("k4") + "|" + js.getStorage("k5"));
        // A JSON array is not a map, so setStorageJson refuses it.
        assertFalse(js.setStorageJson("[1]"));
        js.call("setAccessToken", "[\"t1\"]");
        js.call("setFreshToken", "[\"t2\"]");
        assertEquals("t1 t2", js.call("getAccessToken", "[]") + " " + js.call("getFreshToken", "[]"));
        // A null method and unparsable arguments each yield an empty string instead of throwing.
        assertEquals("", js.call(null, "[]") + js.call("getStorage", "[oops"));
        assertEquals(DeviceIdProvider.getDeviceId(app), js.getDeviceId());
        // Unlike the getInsets bridge action, the direct method writes the zeros as integers.
        assertEquals("{\"topSafe\":0,\"bottomSafe\":0}", js.getInsets());

        web.loadUrl("https://web.game.example/");
        js.call("openUrlInWebView", "[{\"url\":\"https://web.game.example/a\"}]");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://web.game.example/a", shadowOf(web).getLastLoadedUrl());
        js.openUrlInWebView("{\"link\":\"https://web.game.example/b\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://web.game.example/b", shadowOf(web).getLastLoadedUrl());
        // A javascript: URL and another site's URL are both ignored, leaving page b loaded.
        js.openUrlInWebView("javascript:alert(1)");
        js.call("openUrlInWebView", "[\"https://evil.example/\"]");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://web.game.example/b", shadowOf(web).getLastLoadedUrl());
        // Earlier starts are dropped, so the next recorded activity is the one from this call.
        shadowOf(app).clearNextStartedActivities();
        js.call("openUrlInBrowser", "[\"https://help.example/a\"]");
        assertEquals("https://help.example/a", startedActivity().getDataString());
        // With no app to open a link, the direct call returns instead of throwing on the bridge thread.
        shadowOf(app).checkActivities(true);
        assertTrue(js.openUrlInBrowser("https://help.example/b"));

        TokenStore.setGuestAutoLoginOut(app, true);
        // The direct loginSuccess returns true at once and clears the flag synchronously. It also
        // sends a reply with an empty payload once the looper runs.
        assertTrue(js.loginSuccess("{\"uid\":7}"));
        assertFalse(TokenStore.isGuestAutoLoginOut(app));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("{}", sent().get("payload").toString());

        server.json(LOGIN, 200, "{\"code\":0,\"data\":{\"accessToken\":\"g-a\",\"refreshToken\":\"g-r\"}}");
        // guestLogin through call answers synchronously, with the token under both accessToken and
        // token.
        assertEquals("{\"accessToken\":\"g-a\",\"token\":\"g-a\",\"loginStatus\":1}", js.call("guestLogin", "[]"));
    }
}
