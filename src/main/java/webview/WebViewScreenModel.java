/*
 * Owns a startup WebView's loading state. It configures the view and loads the initial URL under a
 * 12-second watchdog, which clears web data and reloads once if nothing has rendered. The WebView
 * client feeds it the per-page error flag, the error count, load errors and first-visual reports.
 * A failure on another host falls back to the override URL. On the same host, the first failure
 * clears data and reloads, and later ones post the retry action. The watchdog and the listener are
 * run through a main-looper Handler.
 */
package webview;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import app.config.AppConfig;
import navigation.AppNavigator;
import setup.WebViewSetup;

import com.dratavik.game.bridge.JsBridgeManager;
import com.dratavik.game.web.ComeWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class WebViewScreenModel {
    private FirstVisualListener firstVisualListener;
    /**
     * Set by the first visual report and never cleared, which also disables any later watchdog
     * recovery.
     */
    private boolean firstVisualReady;
    /**
     * Written by the WebView client: cleared on page start and set by main-frame errors.
     */
    public boolean hasErrorThisPage;
    private final String initialUrl;
    /**
     * Counts consecutive failed loads; raised by the client's error callbacks and reset only when
     * a page finishes without errors.
     */
    public int loadErrorCount;
    private final WebView webView;
    private JsBridgeManager bridgeManager = null;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Pending timeout runnable, kept so it can be removed; null when no watchdog is armed.
     */
    private Runnable watchdogTask = null;
    /**
     * Limits timeout recovery to one attempt per beginLoadWithWatchdog call.
     */
    private boolean recoveryAttempted = false;
    private Runnable retryAction = null;
    private final List<Object> pendingItems = new ArrayList<>();

    public interface FirstVisualListener {
        void onFirstVisualReady();
    }

    public WebViewScreenModel(WebView webView, String initialUrl) {
        this(webView, initialUrl, false);
    }

    /**
     * Configures the view before any load; with autoLoad the initial URL loads at once and the
     * watchdog starts, otherwise beginLoadWithWatchdog must be called.
     */
    public WebViewScreenModel(WebView webView, String initialUrl, boolean autoLoad) {
        this.webView = webView;
        this.initialUrl = initialUrl;
        Log.i("StartupFlow", "WebViewScreenModel ctor(autoLoad): url=" + initialUrl + ", autoLoad=" + autoLoad);
        WebViewSetup.configure(webView);
        if (autoLoad) {
            Log.i("StartupFlow", "WebViewScreenModel loadUrl(auto): " + initialUrl);
            webView.loadUrl(initialUrl);
            startWatchdog();
        }
    }

    private void cancelWatchdog() {
        if (this.watchdogTask != null) {
            this.mainHandler.removeCallbacks(this.watchdogTask);
            this.watchdogTask = null;
        }
    }

    /**
     * Used for the first same-host failure: wipes stored web data, turns caching off for later
     * loads and loads the initial URL rather than the failed one; any failure is logged, not
     * thrown.
     */
    private void clearWebDataAndLoadInitialUrl() {
        Log.w("StartupFlow", "clearWebDataAndLoadInitialUrl: " + this.initialUrl);
        try {
            ComeWebView.clearWebData(this.webView.getContext());
            WebSettings settings = this.webView.getSettings();
            if (settings != null) {
                settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            }
            this.webView.clearHistory();
            this.webView.clearCache(true);
            this.webView.loadUrl(this.initialUrl);
        } catch (Throwable th) {
            Log.e("StartupFlow", "clearWebDataAndLoadInitialUrl failed", th);
        }
    }

    private void onFirstVisualTimeout() {
        // Does nothing if a visual already arrived or recovery already ran.
        if (this.firstVisualReady || this.recoveryAttempted) {
            return;
        }
        this.recoveryAttempted = true;
        Log.w("StartupFlow", "first visual timeout, clear web data and reload once");
        try {
            ComeWebView.clearWebData(this.webView.getContext());
            WebSettings settings = this.webView.getSettings();
            if (settings != null) {
                settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            }
            this.webView.clearHistory();
            this.webView.clearCache(true);
            // Reloads the current page, unlike the error path, which loads the initial URL.
            this.webView.reload();
        } catch (Throwable th) {
            Log.e("StartupFlow", "first visual recovery failed", th);
        }
    }

    private void onLoadError(String reason) {
    }

    // Recovers once if nothing has been rendered after 12 seconds
    private void startWatchdog() {
        // Cancels any earlier timer first so only one watchdog is pending.
        cancelWatchdog();
        this.watchdogTask = this::onFirstVisualTimeout;
        this.mainHandler.postDelayed(this.watchdogTask, 12000L);
    }

    public void beginLoadWithWatchdog() {
        this.recoveryAttempted = false;
        Log.i("StartupFlow", "beginLoadWithWatchdog: " + this.initialUrl);
        this.webView.loadUrl(this.initialUrl);
        startWatchdog();
    }

    public AppNavigator getAppNavigator() {
        if (this.bridgeManager != null) {
            this.bridgeManager.getAppNavigator();
        }
        return null;
    }

    public void handleLoadError(String failingUrl) {
        Log.w("StartupFlow", "handleLoadError: failingUrl=" + failingUrl + ", loadErrorCount=" + this.loadErrorCount);
        String overrideHost = AppConfig.getOverrideHost();
        // Without a failing URL or a non-empty override host, the error is only logged.
        if (failingUrl != null && overrideHost != null && !overrideHost.isEmpty()) {
            Uri failingUri = Uri.parse(failingUrl);
            String overrideUrl = AppConfig.getOverrideUrl();
            Uri overrideUri = Uri.parse(overrideUrl);
            String scheme = overrideUri.getScheme();
            // Missing parts of the override URL fall back to https and to the host parsed from the
            // override host.
            if (scheme == null || scheme.isEmpty()) {
                scheme = "https";
            }
            String host = overrideUri.getHost();
            if (host == null || host.isEmpty()) {
                host = Uri.parse("https://" + overrideHost + "/").getHost();
            }
            // A failure on another host loads the override URL, or scheme plus override host when
            // that URL is not http-based. On the override host the count picks the branch: 1
            // clears data and reloads, 2 or more posts the retry action, and 0 does neither.
            if (!Objects.equals(failingUri.getHost(), host)) {
                if (overrideUrl == null || !overrideUrl.startsWith("http")) {
                    overrideUrl = scheme + "://" + overrideHost + "/";
                }
                Log.w("StartupFlow", "handleLoadError: cross-domain fallback to " + overrideUrl);
                if (this.webView != null) {
                    this.webView.loadUrl(overrideUrl);
                    return;
                }
                return;
            } else if (this.loadErrorCount == 1) {
                Log.w("StartupFlow", "handleLoadError: same-domain first failure, clear web data and reload");
                clearWebDataAndLoadInitialUrl();
                return;
            } else {
                if (this.loadErrorCount >= 2) {
                    Log.e("StartupFlow", "handleLoadError: reached retry threshold=" + 2);
                    if (this.retryAction != null) {
                        this.mainHandler.post(this.retryAction);
                    }
                }
                onLoadError("Network Error");
                return;
            }
        }
        Log.w("StartupFlow", "handleLoadError: missing failingUrl/currentDomain");
        onLoadError("Unknown");
    }

    public void notifyFirstVisualReady(String source) {
        // The watchdog is cancelled on every report, and the listener runs at most once, posted to
        // the main thread.
        cancelWatchdog();
        if (this.firstVisualReady) {
            return;
        }
        this.firstVisualReady = true;
        Log.i("StartupFlow", "notifyFirstVisualReady: source=" + source + ", url=" + this.initialUrl);
        FirstVisualListener firstVisualListener = this.firstVisualListener;
        if (firstVisualListener != null) {
            this.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    firstVisualListener.onFirstVisualReady();
                }
            });
        }
    }

    public void setFirstVisualListener(FirstVisualListener firstVisualListener) {
        this.firstVisualListener = firstVisualListener;
    }

    public void setRetryAction(Runnable runnable) {
        this.retryAction = runnable;
    }
}
