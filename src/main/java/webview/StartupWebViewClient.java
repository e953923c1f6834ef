/*
 * Drives the startup WebView's page lifecycle and navigation policy, and feeds the outcome into a
 * WebViewScreenModel. Page start clears the model's per-page error flag, while errors set it and
 * raise the error count, and the model's handleLoadError picks the recovery. Commit and finish
 * re-run the ComeWebView script hooks and report the first visual, and a clean finish resets the
 * count. Links stay in the WebView except non-web schemes, which go to external activities, and
 * plain-http links to the override host, which are reloaded as https.
 */
package webview;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.config.AppConfig;

import com.dratavik.game.web.ComeWebView;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class StartupWebViewClient extends WebViewClient {
    private static final List<String> trustedHosts = Arrays.asList("webin-cdn.game.example", "web-cdn.game.example");
    private final WebViewScreenModel screenModel;

    public StartupWebViewClient(WebViewScreenModel webViewScreenModel) {
        this.screenModel = webViewScreenModel;
    }

    /**
     * Reloads a plain http URL as https only when its host matches the host of AppConfig's
     * override URL, ignoring case; the path and query are kept and only the scheme changes.
     * Returns true when it started that load, and false for any other URL or any parse failure.
     */
    private static boolean tryUpgradeToHttps(WebView webView, String url) {
        if (webView != null && url != null && url.startsWith("http://")) {
            try {
                Uri requestUri = Uri.parse(url);
                Uri overrideUri = Uri.parse(AppConfig.getOverrideUrl());
                String host = requestUri.getHost();
                String overrideHost = overrideUri.getHost();
                if (host != null && overrideHost != null && host.equalsIgnoreCase(overrideHost)) {
                    Uri httpsUri = requestUri.buildUpon().scheme("https").build();
                    Log.w("StartupFlow", "shouldOverrideUrlLoading: upgrade http->https " + url + " => " + httpsUri);
                    webView.loadUrl(httpsUri.toString());
                    return true;
                }
            } catch (Exception ignored) {
            }
        }
        return false;
    }

    /**
     * Runs the ComeWebView hook only on that subclass; other WebViews are left unchanged.
     */
    private void injectAppsFlyerHook(WebView webView) {
        if (webView instanceof ComeWebView) {
            ((ComeWebView) webView).injectAppsFlyerHook();
        }
    }

    /**
     * Same guard, for the shim, which is injected at page start, commit and finish so each new
     * document gets it.
     */
    private void injectOpShim(WebView webView) {
        if (webView instanceof ComeWebView) {
            ((ComeWebView) webView).injectOpShim();
        }
    }

    /**
     * True when the application carries the debuggable flag; a null view or any failure reading it
     * counts as not debuggable.
     */
    private static boolean isDebuggableApp(WebView webView) {
        if (webView == null) {
            return false;
        }
        try {
            return (webView.getContext().getApplicationContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Accepts only https URLs whose host is localhost, or is one of the listed domains or ends
     * with a dot before one; the dot keeps a host that merely shares a domain's last letters from
     * matching.
     */
    private static boolean isTrustedHost(String url) {
        if (url == null || !url.startsWith("https://")) {
            return false;
        }
        try {
            String host = Uri.parse(url).getHost();
            if (host == null) {
                return false;
            }
            // Lowercases with a fixed locale so the comparison does not vary with the device's
            // language settings.
            String lowerHost = host.toLowerCase(Locale.US);
            return lowerHost.endsWith(".game.example") || lowerHost.equals("game.example") || lowerHost.endsWith(".staging.example") || lowerHost.equals("staging.example") || lowerHost.equals("localhost");
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Treats two URLs as one domain when their hosts are equal ignoring case or one is a subdomain
     * of the other, as when one host ends in a dot plus the other; a missing host or a parse
     * failure gives false.
     */
    public static boolean isSameDomain(String url, String currentUrl) {
        if (url == null || currentUrl == null) {
            return false;
        }
        try {
            String host = Uri.parse(url).getHost();
            String currentHost = Uri.parse(currentUrl).getHost();
            if (host != null && currentHost != null) {
                return host.equalsIgnoreCase(currentHost) || host.endsWith("." + currentHost) || currentHost.endsWith("." + host);
            }
            return false;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Maps an SslError primary code to its constant name for logging; -1, used when no error
     * object exists, and any unknown code both give UNKNOWN_SSL_ERROR.
     */
    private static String sslErrorName(int primaryError) {
        return primaryError != SslError.SSL_NOTYETVALID ? primaryError != SslError.SSL_EXPIRED ? primaryError != SslError.SSL_IDMISMATCH ? primaryError != SslError.SSL_UNTRUSTED ? primaryError != SslError.SSL_DATE_INVALID ? primaryError != SslError.SSL_INVALID ? "UNKNOWN_SSL_ERROR" : "SSL_INVALID" : "SSL_DATE_INVALID" : "SSL_UNTRUSTED" : "SSL_IDMISMATCH" : "SSL_EXPIRED" : "SSL_NOTYETVALID";
    }

    @Override
    public void onPageCommitVisible(WebView webView, String url) {
        super.onPageCommitVisible(webView, url);
        // The shim and hook are injected here and again on finish; the model acts only on the
        // first visual report and ignores repeats.
        injectOpShim(webView);
        injectAppsFlyerHook(webView);
        Log.i("StartupFlow", "onPageCommitVisible: " + url);
        this.screenModel.notifyFirstVisualReady("onPageCommitVisible");
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        super.onPageFinished(webView, url);
        injectOpShim(webView);
        injectAppsFlyerHook(webView);
        Log.i("StartupFlow", "onPageFinished: " + url + ", hasErrorThisPage=" + this.screenModel.hasErrorThisPage);
        // The count resets only after a page finishes without errors, so consecutive failed loads
        // keep adding up toward handleLoadError's thresholds.
        if (!this.screenModel.hasErrorThisPage) {
            this.screenModel.loadErrorCount = 0;
        }
        this.screenModel.notifyFirstVisualReady("onPageFinished");
    }

    @Override
    public void onPageStarted(WebView webView, String url, Bitmap favicon) {
        super.onPageStarted(webView, url, favicon);
        // Cleared as each page starts so the flag reflects only this load's errors, which
        // onPageFinished then reads.
        this.screenModel.hasErrorThisPage = false;
        injectOpShim(webView);
        Log.i("StartupFlow", "onPageStarted: " + url);
    }

    @Override
    public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
        // The older callback carries no frame information, so every error here counts as a page
        // failure and triggers recovery.
        Log.e("StartupFlow", "onReceivedError(legacy) code=" + errorCode + " desc=" + description + " url=" + failingUrl);
        this.screenModel.hasErrorThisPage = true;
        this.screenModel.loadErrorCount++;
        this.screenModel.handleLoadError(failingUrl);
    }

    @Override
    public void onReceivedHttpError(WebView webView, WebResourceRequest webResourceRequest, WebResourceResponse webResourceResponse) {
        super.onReceivedHttpError(webView, webResourceRequest, webResourceResponse);
        String url = webResourceRequest != null ? webResourceRequest.getUrl().toString() : "null";
        boolean isMainFrame = webResourceRequest != null && webResourceRequest.isForMainFrame();
        int statusCode = webResourceResponse != null ? webResourceResponse.getStatusCode() : -1;
        Log.w("StartupFlow", "onReceivedHttpError mainFrame=" + isMainFrame + " status=" + statusCode + " url=" + url);
        // A main-frame status of 400 or more marks the page as failed, so onPageFinished will not
        // reset the count, but it neither counts nor triggers recovery; a 404 on a subresource
        // changes nothing.
        if (isMainFrame && statusCode >= 400) {
            this.screenModel.hasErrorThisPage = true;
        }
    }

    @Override
    public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
        String url = sslError != null ? sslError.getUrl() : "null";
        int primaryError = sslError != null ? sslError.getPrimaryError() : -1;
        Log.e("StartupFlow", "onReceivedSslError primary=" + primaryError + " (" + sslErrorName(primaryError) + ") url=" + url);
        if (sslError != null) {
            SslCertificate certificate = sslError.getCertificate();
            if (certificate != null) {
                Log.e("StartupFlow", "onReceivedSslError cert validFrom=" + certificate.getValidNotBeforeDate() + " validTo=" + certificate.getValidNotAfterDate() + " issuedTo=" + certificate.getIssuedTo() + " issuedBy=" + certificate.getIssuedBy());
            }
        }
        // Without a handler no decision can be made, so only the logging happens.
        if (sslErrorHandler == null) {
            return;
        }
        // Both conditions are needed to proceed; any other SSL error cancels the load.
        if (isDebuggableApp(webView) && isTrustedHost(url)) {
            Log.w("StartupFlow", "debuggable app: handler.proceed() for SSL error on local/dev host");
            sslErrorHandler.proceed();
        } else {
            sslErrorHandler.cancel();
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
        return super.shouldInterceptRequest(webView, webResourceRequest);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        // In the legacy overload only the https upgrade intercepts; every other URL loads
        // normally.
        return webView != null && tryUpgradeToHttps(webView, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
        Intent intent;
        // With nothing to inspect, the WebView loads the URL itself.
        if (webView == null || webResourceRequest == null) {
            return false;
        }
        String uri = webResourceRequest.getUrl().toString();
        if (!uri.startsWith("http://") && !uri.startsWith("https://")) {
            // Non-web schemes are handed to an external activity when one can handle them
            try {
                if (uri.startsWith("intent://")) {
                    intent = Intent.parseUri(uri, Intent.URI_INTENT_SCHEME);
                    // A page's intent link reaches only activities that take browsable links, never a named component
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                } else {
                    intent = new Intent("android.intent.action.VIEW", Uri.parse(uri));
                }
                // Launches only when an activity resolves; otherwise control falls through to
                // return false and the WebView handles the URL.
                if (webView.getContext().getPackageManager().resolveActivity(intent, 0) != null) {
                    webView.getContext().startActivity(intent);
                    return true;
                }
            } catch (ActivityNotFoundException e) {
                Log.w("StartupFlow", "Cannot handle url scheme: " + uri, e);
            } catch (Exception e) {
                Log.w("StartupFlow", "Invalid external url: " + uri, e);
            }
            return false;
        } else if (tryUpgradeToHttps(webView, uri)) {
            return true;
        } else {
            if (isSameDomain(uri, webView.getUrl())) {
                Log.i("StartupFlow", "shouldOverrideUrlLoading: same-domain allow " + uri);
                return false;
            }
            // Redirects are logged and allowed, like the remaining cross-domain links below.
            boolean isRedirect = webResourceRequest.isRedirect();
            Log.i("StartupFlow", "shouldOverrideUrlLoading: url=" + uri + ", isRedirect=" + isRedirect);
            if (isRedirect) {
                return false;
            }
            this.screenModel.getAppNavigator();
            return false;
        }
    }

    @Override
    public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
        String uri = webResourceRequest != null ? webResourceRequest.getUrl().toString() : "null";
        boolean isMainFrame = webResourceRequest != null && webResourceRequest.isForMainFrame();
        Log.e("StartupFlow", "onReceivedError mainFrame=" + isMainFrame + " code=" + (webResourceError != null ? webResourceError.getErrorCode() : -1) + " desc=" + (webResourceError != null ? webResourceError.getDescription() : "null") + " url=" + uri);
        // Only main-frame failures count; subresource errors are logged and otherwise ignored.
        if (isMainFrame) {
            this.screenModel.hasErrorThisPage = true;
            this.screenModel.loadErrorCount++;
            this.screenModel.handleLoadError(uri);
        }
    }
}
