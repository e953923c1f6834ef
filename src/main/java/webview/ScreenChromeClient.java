/*
 * Handles a WebView's console output and its requests to open windows. Console errors and warnings
 * are copied to the Android log. A request for a new window gets a fresh WebView, and that popup's
 * navigations are loaded in the opening WebView instead of in the popup.
 */
package webview;

import android.os.Message;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class ScreenChromeClient extends WebChromeClient {
    private final WebViewScreenModel screenModel;

    public ScreenChromeClient(WebViewScreenModel webViewScreenModel) {
        this.screenModel = webViewScreenModel;
    }

    @Override
    public void onCloseWindow(WebView webView) {
        super.onCloseWindow(webView);
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        // A null message is still reported as handled, so nothing is logged.
        if (consoleMessage == null) {
            return true;
        }
        String message = consoleMessage.message();
        String sourceId = consoleMessage.sourceId();
        int lineNumber = consoleMessage.lineNumber();
        ConsoleMessage.MessageLevel messageLevel = consoleMessage.messageLevel();
        String logLine = "[" + messageLevel + "] " + message + " (source: " + sourceId + ":" + lineNumber + ")";
        // Only errors and warnings reach the log; other levels are dropped, yet every message is
        // reported as handled by returning true.
        switch (messageLevel) {
            case ERROR:
                Log.e("H5Console", logLine);
                break;
            case WARNING:
                Log.w("H5Console", logLine);
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public boolean onCreateWindow(final WebView webView, boolean isDialog, boolean isUserGesture, Message message) {
        // Without a message there is no transport to hand a WebView to, so the window request is
        // declined.
        if (message == null) {
            return false;
        }
        WebView popupWebView = new WebView(webView.getContext());
        WebSettings settings = popupWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Popup navigations are loaded in the originating WebView
        popupWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // The popup itself never loads the page; returning true cancels its own navigation
                // after the URL is passed to the opener.
                webView.loadUrl(request.getUrl().toString());
                return true;
            }
        });
        ((WebView.WebViewTransport) message.obj).setWebView(popupWebView);
        // Sends the message only after the transport holds the popup, which hands the new view
        // back to WebView to finish creating the window.
        message.sendToTarget();
        return true;
    }

    @Override
    public void onProgressChanged(WebView webView, int newProgress) {
        super.onProgressChanged(webView, newProgress);
    }
}
