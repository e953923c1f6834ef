package webview;

/**
 * The screen that hosts a ComeWebView.
 */
public interface WebHost {
}
