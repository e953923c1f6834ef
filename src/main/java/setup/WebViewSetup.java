/*
 * Turns on, in one static call, the WebView settings that the web shell's pages need.
 */
package setup;

import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * Being abstract, it cannot be created with new; configure is called on the class.
 */
public abstract class WebViewSetup {
    /**
     * Settings the web shell's pages need: JavaScript, DOM storage, and multiple windows so that
     * popups reach the chrome client's onCreateWindow.
     */
    public static void configure(WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportMultipleWindows(true);
    }
}
