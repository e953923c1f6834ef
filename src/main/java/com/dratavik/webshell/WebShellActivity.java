/*
 * Builds the web shell screen in code: a ComeWebView with a splash view stacked over it, a screen
 * model that drives the load, and the clients that report back to that model. The model hides the
 * splash on the page's first visual, and its retry action reruns the watched load. A window insets
 * listener feeds the system bars' sizes to the web view's bridge.
 */
package com.dratavik.webshell;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsCompat;

import app.config.AppConfig;

import com.dratavik.game.web.ComeWebView;

import java.util.HashMap;
import java.util.Map;

import webview.ScreenChromeClient;
import webview.StartupWebViewClient;
import webview.WebHost;
import webview.WebViewScreenModel;

/**
 * The web shell screen: a ComeWebView loading the "url" extra, or else the update policy's web view
 * URL, under the splash until the page's first visual; a load that keeps failing starts again.
 */
public class WebShellActivity extends Activity implements WebHost {
    public static final String EXTRA_URL = "url";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = getIntent().getStringExtra(EXTRA_URL);
        // An empty extra counts as missing, so both cases fall back to the override URL.
        if (url == null || url.isEmpty()) {
            url = AppConfig.getOverrideUrl();
        }
        FrameLayout root = new FrameLayout(this);
        ComeWebView webView = new ComeWebView(this);
        root.addView(webView);
        View splash = new View(this);
        splash.setBackgroundResource(R$drawable.webshell_splash_bg);
        // Added after the web view, so FrameLayout draws it on top, filling the whole frame.
        root.addView(splash, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);
        // The bridge answers getSafeArea with the system bars' insets in dp, the page's CSS pixels.
        root.setOnApplyWindowInsetsListener((view, windowInsets) -> {
            Insets bars = WindowInsetsCompat.toWindowInsetsCompat(windowInsets).getInsets(WindowInsetsCompat.Type.systemBars());
            float density = getResources().getDisplayMetrics().density;
            Map<String, Object> safeArea = new HashMap<>();
            // Dividing by the float density gives dp: a 72 px top bar at density 3.0 becomes 24.0.
            safeArea.put("topSafe", bars.top / density);
            safeArea.put("bottomSafe", bars.bottom / density);
            webView.getJsBridgeManager().setInsets(safeArea);
            return windowInsets;
        });

        WebViewScreenModel screenModel = new WebViewScreenModel(webView, url, true);
        screenModel.setFirstVisualListener(() -> splash.setVisibility(View.GONE));
        // The retry reruns beginLoadWithWatchdog on this same model.
        screenModel.setRetryAction(screenModel::beginLoadWithWatchdog);
        webView.setWebViewClient(new StartupWebViewClient(screenModel));
        webView.setWebChromeClient(new ScreenChromeClient(screenModel));
    }
}
