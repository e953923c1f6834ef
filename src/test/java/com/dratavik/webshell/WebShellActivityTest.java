/*
 * Launches WebShellActivity under Robolectric and drives its WebView and chrome clients by hand,
 * checking what the shadow WebView recorded: last loaded URL, reloads, cache clears, evaluated
 * JavaScript and bridge names. Each test first calls open, which sets up the activity and caches
 * its WebView, splash, shadow and client in fields; a second open replaces them. Timed and posted
 * work, such as the reload timer, retries and hiding the splash, runs only when idle advances the
 * paused main looper.
 */
package com.dratavik.webshell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.graphics.Insets;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.config.AppConfig;

import com.dratavik.game.R;
import com.dratavik.game.bridge.JsBridgeInterface;
import com.dratavik.game.web.ComeWebView;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

/** The web shell screen as the app opens it, with its WebView and chrome clients. */
@RunWith(RobolectricTestRunner.class)
public class WebShellActivityTest {
    /**
     * Both the override URL and the home host that the upgrade, retry and SSL decisions compare
     * against.
     */
    private static final String HOME = "https://web.game.example/home";
    private ViewGroup root;
    private ComeWebView web;
    private View splash;
    private ShadowWebView shadow;
    private WebViewClient client;

    @Before
    public void setUp() {
        // Needed before launch: when there is no "url" extra, and after a failure on another host,
        // the activity loads this URL.
        AppConfig.setOverrideUrl(HOME);
    }

    private void open(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebShellActivity.class);
        // A null url leaves the extra out; setup() runs create, start and resume, so the first
        // load has happened by the time it returns.
        WebShellActivity activity = Robolectric.buildActivity(WebShellActivity.class, url == null ? intent : intent.putExtra("url", url)).setup().get();
        // Assumes the content view's first child holds the WebView at index 0 and the splash at
        // index 1.
        root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        web = (ComeWebView) root.getChildAt(0);
        splash = root.getChildAt(1);
        shadow = shadowOf(web);
        client = shadow.getWebViewClient();
    }

    private static void idle(long millis) {
        // idle(0) runs only tasks already due, such as ones just posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * The proxy answers getUrl and isForMainFrame; any other call gets Boolean false.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(), new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : method.getName().equals("isForMainFrame") && mainFrame);
    }

    /**
     * A main-frame connection failure reported through the WebResourceError overload.
     */
    private void mainFrameError(String url) {
        client.onReceivedError(web, request(url, true), new WebResourceError() {
            @Override
            public int getErrorCode() {
                return WebViewClient.ERROR_CONNECT;
            }

            @Override
            public CharSequence getDescription() {
                return "net::ERR_CONNECTION_REFUSED";
            }
        });
    }

    @Test
    public void opensTheUrlExtraWithTheBridgeUnderTheSplashUntilTheFirstVisual() {
        open("https://web.game.example/lobby");
        assertEquals("https://web.game.example/lobby", shadow.getLastLoadedUrl());
        // One bridge object serves all three names.
        Object bridge = shadow.getJavascriptInterface("ComeAppBridge");
        assertTrue(bridge instanceof JsBridgeInterface);
        assertSame(bridge, shadow.getJavascriptInterface("comeAppWebView"));
        assertSame(bridge, shadow.getJavascriptInterface("__ComeRawOpBridge"));
        assertTrue(shadow.getWebChromeClient() instanceof webview.ScreenChromeClient);
        // Multiple windows must be on for onCreateWindow to be called, which the popup test relies
        // on.
        assertTrue(web.getSettings().supportMultipleWindows());
        assertEquals(R.drawable.webshell_splash_bg, shadowOf(splash.getBackground()).getCreatedFromResId());

        // With no visible page, a timer reloads once, clearing the cache, between 11,900 and
        // 12,000 ms; it doesn't repeat in the next 30 s and the splash stays up.
        idle(11_900);
        assertEquals(0, shadow.getReloadInvocations());
        idle(100);
        assertEquals(1, shadow.getReloadInvocations());
        assertTrue(shadow.wasClearCacheCalled());
        idle(30_000);
        assertEquals(1, shadow.getReloadInvocations());
        assertEquals(View.VISIBLE, splash.getVisibility());

        // Each callback injects its own script; the splash is then hidden by a posted task, hence
        // idle(0).
        client.onPageStarted(web, "https://web.game.example/lobby", null);
        assertTrue(shadow.getLastEvaluatedJavascript().contains("window.comeAppOpJSB="));
        client.onPageCommitVisible(web, "https://web.game.example/lobby");
        assertTrue(shadow.getLastEvaluatedJavascript().contains("__comeAppsFlyerNativeHookInstalled"));
        idle(0);
        assertEquals(View.GONE, splash.getVisibility());
    }

    /**
     * At xhdpi the density is 2, so 48 px and 20 px of system bars come back as 24.0 and 10.0 dp.
     */
    @Test
    @Config(qualifiers = "xhdpi")
    public void appliedWindowInsetsAnswerGetSafeAreaInDp() {
        open(HOME);
        root.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 48, 0, 20)).build());
        ((JsBridgeInterface) shadow.getJavascriptInterface("comeAppWebView"))
                .postMessage("{\"type\":\"request\",\"id\":\"r1\",\"action\":\"getSafeArea\",\"payload\":null}");
        // The reply is evaluated as JavaScript from a posted task, so it exists only after
        // idle(0).
        idle(0);
        assertTrue(shadow.getLastEvaluatedJavascript(), shadow.getLastEvaluatedJavascript().contains("\"payload\":{\"topSafe\":24.0,\"bottomSafe\":10.0}"));
    }

    @Test
    public void loadErrorsReloadThenRetryAndLeaveOtherHostsForTheOverrideUrl() {
        open(null);
        assertEquals(HOME, shadow.getLastLoadedUrl());
        client.onPageCommitVisible(web, HOME);
        // about:blank is a marker: any recovery load replaces it as the last loaded URL.
        web.loadUrl("about:blank");
        // A sub-resource failure loads nothing; a main-frame failure loads HOME at once with the
        // cache cleared.
        client.onReceivedError(web, request(HOME + "/logo.png", false), null);
        assertEquals("about:blank", shadow.getLastLoadedUrl());
        mainFrameError(HOME);
        assertEquals(HOME, shadow.getLastLoadedUrl());
        assertTrue(shadow.wasClearCacheCalled());

        web.loadUrl("about:blank");
        // After that reload, a 503 and a finished page don't bring back the immediate path: the
        // next main-frame failure is posted, so HOME loads only after idle(0).
        client.onReceivedHttpError(web, request(HOME, true), new WebResourceResponse("text/html", "utf-8", 503, "Busy", null, null));
        client.onPageFinished(web, HOME);
        mainFrameError(HOME);
        assertEquals("about:blank", shadow.getLastLoadedUrl());
        idle(0);
        assertEquals(HOME, shadow.getLastLoadedUrl());

        // A clean start and finish restores the immediate reload.
        client.onPageStarted(web, HOME, null);
        client.onPageFinished(web, HOME);
        web.loadUrl("about:blank");
        mainFrameError(HOME);
        assertEquals(HOME, shadow.getLastLoadedUrl());

        // A failure on another host, reported through the string overload, abandons that page for
        // the override URL.
        open("https://cdn.other.example/lobby");
        client.onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", "https://cdn.other.example/lobby");
        assertEquals(HOME, shadow.getLastLoadedUrl());
    }

    @Test
    public void webViewClientUpgradesKeepsTheDomainAndHandsOtherSchemesOn() {
        open(HOME);
        // http on the home host is reloaded as https with path and query kept, through both
        // overloads.
        assertTrue(client.shouldOverrideUrlLoading(web, request("http://web.game.example/pay?x=1", true)));
        assertEquals("https://web.game.example/pay?x=1", shadow.getLastLoadedUrl());
        assertTrue(client.shouldOverrideUrlLoading(web, "http://web.game.example/b"));
        assertEquals("https://web.game.example/b", shadow.getLastLoadedUrl());
        // Other hosts, the m. subdomain included, return false so the WebView loads them itself;
        // the unchanged last URL shows the client loaded none of them.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://other.example/"));
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://m.web.game.example/x", true)));
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://other.example/", true)));
        assertEquals("https://web.game.example/b", shadow.getLastLoadedUrl());

        // A upi link is refused until a browsable VIEW activity for that scheme exists, and is
        // then started with the link as its data.
        assertFalse(client.shouldOverrideUrlLoading(web, request("upi://pay?pa=a@b", true)));
        ComponentName payApp = new ComponentName("com.pay", "com.pay.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("upi");
        shadowOf(web.getContext().getPackageManager()).addActivityIfNotPresent(payApp);
        shadowOf(web.getContext().getPackageManager()).addIntentFilterForActivity(payApp, filter);
        assertTrue(client.shouldOverrideUrlLoading(web, request("upi://pay?pa=a@b", true)));
        assertEquals("upi://pay?pa=a@b", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        assertTrue(client.shouldOverrideUrlLoading(web, request("intent://pay?pa=a@b#Intent;scheme=upi;end", true)));
        assertEquals("upi://pay?pa=a@b", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        // An intent link reaches only browsable activities, never a named component such as this app's own screens.
        assertFalse(client.shouldOverrideUrlLoading(web, request("intent://open#Intent;component=com.dratavik.game/com.dratavik.webshell.WebShellActivity;end", true)));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        String[] answers = new String[1];
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                answers[0] = "proceed";
            }

            @Override
            public void cancel() {
                answers[0] = "cancel";
            }
        };
        SslCertificate certificate = new SslCertificate("web.game.example", "Test CA", new Date(0), new Date());
        // When the app is not debuggable, the error is cancelled. After FLAG_DEBUGGABLE is set on
        // the live ApplicationInfo, which the client reads at call time, an error for the home URL
        // proceeds and one for another host is cancelled, so the flag must be set between these
        // checks.
        client.onReceivedSslError(web, handler, new SslError(SslError.SSL_UNTRUSTED, certificate, HOME));
        assertEquals("cancel", answers[0]);
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        client.onReceivedSslError(web, handler, new SslError(SslError.SSL_EXPIRED, certificate, HOME));
        assertEquals("proceed", answers[0]);
        client.onReceivedSslError(web, handler, new SslError(SslError.SSL_EXPIRED, certificate, "https://evil.example/"));
        assertEquals("cancel", answers[0]);
    }

    @Test
    public void chromeClientLogsPageWarningsAndLoadsPopupsInTheOpener() {
        open(HOME);
        WebChromeClient chrome = shadow.getWebChromeClient();
        // Every level returns true, but only the warning and the error reach H5Console, in enum
        // order: the warning at WARN and the error with its level, text and source:line.
        for (ConsoleMessage.MessageLevel level : ConsoleMessage.MessageLevel.values()) {
            assertTrue(chrome.onConsoleMessage(new ConsoleMessage(level + " text", "app.js", 3, level)));
        }
        assertEquals(2, ShadowLog.getLogsForTag("H5Console").size());
        assertEquals(Log.WARN, ShadowLog.getLogsForTag("H5Console").get(0).type);
        assertEquals("[ERROR] ERROR text (source: app.js:3)", ShadowLog.getLogsForTag("H5Console").get(1).msg);

        // A null result message declines the popup. With a WebViewTransport, the transport is
        // filled before returning, and the popup's client sends each URL, even another host's, to
        // the opener to load.
        assertFalse(chrome.onCreateWindow(web, false, true, null));
        WebView.WebViewTransport transport = web.new WebViewTransport();
        assertTrue(chrome.onCreateWindow(web, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 1, transport)));
        WebView popup = transport.getWebView();
        assertNotNull(popup);
        assertTrue(shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, request("https://pay.example/checkout", true)));
        assertEquals("https://pay.example/checkout", shadow.getLastLoadedUrl());
    }
}
