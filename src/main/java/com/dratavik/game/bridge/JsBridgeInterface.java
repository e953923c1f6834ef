/*
 * Exposes an object whose @JavascriptInterface methods let a WebView page call into the native
 * app. Page messages reach ComeAppBridge.handleMessageFromJs in one of two ways: raw, through
 * postMessage, sendMessage or onMessage, or wrapped as a "request" BridgeMessage built by
 * dispatchSyntheticRequest. The generic call(method, argsJson) entry point parses its arguments
 * into a JSONArray or JSONObject and routes by name to the same private helpers the direct methods
 * use, so both paths share the storage, token, URL and device-info logic. Storage and tokens go
 * through TokenStore using the application context, and every method that needs that context
 * returns an empty or false result when none was supplied.
 */
package com.dratavik.game.bridge;

import com.google.gson.Gson;

import app.auth.DeviceIdProvider;
import app.auth.TokenStore;
import app.auth.StartupBindManager;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.dratavik.game.model.BridgeMessage;
import com.dratavik.game.model.BridgeMeta;

import webview.StartupWebViewClient;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsBridgeInterface {
    public static final String LOG_TAG = "ComeJsBridge";
    /**
     * This class only reads fcm_token and af_id from these preferences; nothing here writes them.
     */
    private static final String PREFS_NAME = "come_bridge";
    private static final String KEY_FCM_TOKEN = "fcm_token";
    private static final String KEY_AF_ID = "af_id";

    private final ComeAppBridge bridge;
    private final String bundleName;
    private final Context appContext;
    private final WebView webView;

    /**
     * The shorter constructors delegate to the four-argument one. Without a context, storage and
     * token calls return empty or false; without a WebView, openUrlInWebView does nothing.
     */
    public JsBridgeInterface(ComeAppBridge bridge) {
        this(bridge, "", null, null);
    }

    public JsBridgeInterface(ComeAppBridge bridge, String bundleName) {
        this(bridge, bundleName, null, null);
    }

    public JsBridgeInterface(ComeAppBridge bridge, String bundleName, Context appContext) {
        this(bridge, bundleName, appContext, null);
    }

    public JsBridgeInterface(ComeAppBridge bridge, String bundleName, Context appContext, WebView webView) {
        this.bridge = bridge;
        this.bundleName = bundleName == null ? "" : bundleName;
        // Keeping the application context rather than the one passed in means the bridge does not
        // hold an Activity alive; a null context stays null.
        this.appContext = appContext == null ? null : appContext.getApplicationContext();
        this.webView = webView;
    }

    /**
     * postMessage, sendMessage and onMessage are aliases that hand the payload to the bridge
     * unchanged.
     */
    @JavascriptInterface
    public void postMessage(String payload) {
        bridge.handleMessageFromJs(payload);
    }

    @JavascriptInterface
    public void sendMessage(String payload) {
        bridge.handleMessageFromJs(payload);
    }

    @JavascriptInterface
    public void onMessage(String payload) {
        bridge.handleMessageFromJs(payload);
    }

    @JavascriptInterface
    public String getBundleName() {
        Log.i(LOG_TAG, "getBundleName called from JS, value=" + bundleName);
        return bundleName;
    }

    /**
     * Returns "true" for actions, JSON text for info queries, a stored string for getters, and ""
     * for a null method, an unknown method or any exception. For example, call("setStorage",
     * "[\"k\",\"v\"]") parses to a JSONArray, saveStorageArgs stores k=v, and the result is
     * "true".
     */
    @JavascriptInterface
    public String call(String method, String argsJson) {
        if (method == null) {
            return "";
        }
        try {
            // Arguments are parsed before the switch, so malformed argsJson makes even
            // argument-free methods such as getDeviceId return "".
            Object args = parseArgs(argsJson);
            switch (method) {
                case "getBundleName":
                    return getBundleName();
                case "getServerInfo":
                    return buildServerInfo().toString();
                case "getDeviceInfo":
                    return buildDeviceInfo().toString();
                case "getInsets":
                    return buildInsets().toString();
                case "updateApk":
                    dispatchSyntheticRequest(method, firstPayloadArg(args));
                    return "true";
                case "share":
                case "loginSuccess":
                case "saveImage":
                    dispatchSyntheticRequest(method, firstPayloadArg(args));
                    return "true";
                // Yields the JSON built by refreshGuestTokenForManualLogin, not "true".
                case "guestLogin":
                    return refreshGuestTokenForManualLogin();
                case "openUrlInWebView":
                    loadUrlInWebView(resolveUrlArg(args));
                    return "true";
                case "openUrlInBrowser":
                    launchUrlInBrowser(resolveUrlArg(args));
                    return "true";
                case "setStorage":
                    saveStorageArgs(args);
                    return "true";
                case "getStorage":
                    return getStorage(firstStringArg(args));
                case "getFcmToken":
                case "getFCMToken":
                    return getFcmToken();
                case "getAFId":
                    return getStoredOrAppsFlyerId();
                case "getDeviceId":
                    return getDeviceId();
                case "getAccessToken":
                    return storageToken(true);
                case "setAccessToken":
                    // The first argument is passed as text, and a missing argument becomes "".
                    TokenStore.setAccessToken(appContext, firstStringArg(args));
                    return "true";
                case "getFreshToken":
                    return storageToken(false);
                case "setFreshToken":
                    TokenStore.setFreshToken(appContext, firstStringArg(args));
                    return "true";
                default:
                    // Any other method is forwarded to native as a request; nothing is returned to JS.
                    dispatchSyntheticRequest(method, firstPayloadArg(args));
                    return "";
            }
        } catch (Exception e) {
            // Every failure inside the switch, parsing included, ends here and gives JS an empty
            // string.
            Log.w(LOG_TAG, "raw OpJSB call failed action=" + method, e);
            return "";
        }
    }

    /**
     * A null value is stored as "". The log records only whether the value was empty, not its
     * content.
     */
    @JavascriptInterface
    public boolean setStorage(String key, String value) {
        if (appContext == null) {
            Log.w(LOG_TAG, "setStorage skipped: appContext is null, key=" + key);
            return false;
        }
        String storageValue = value == null ? "" : value;
        TokenStore.saveStorageValue(appContext, key, storageValue);
        Log.i(LOG_TAG, "setStorage called from JS, key=" + key + ", isEmpty=" + (value == null || value.isEmpty()));
        return true;
    }

    @JavascriptInterface
    public String getStorage(String key) {
        if (appContext == null) {
            Log.w(LOG_TAG, "getStorage skipped: appContext is null, key=" + key);
            return "";
        }
        String value = TokenStore.getStoredValue(appContext, key);
        Log.i(LOG_TAG, "getStorage called from JS, key=" + key + ", hasValue=" + !value.isEmpty());
        return value;
    }

    /**
     * Accepts two shapes. If a "key" property is present, only key/value is stored, so
     * {"key":"k","other":"x"} stores just k. Otherwise every top-level property is stored under
     * its own name, and optString turns non-strings into text: {"a":1} stores "1". A null payload
     * parses as {}, stores nothing and returns true.
     */
    @JavascriptInterface
    public boolean setStorageJson(String payloadJson) {
        if (appContext == null) {
            Log.w(LOG_TAG, "setStorageJson skipped: appContext is null");
            return false;
        }
        try {
            JSONObject payload = new JSONObject(payloadJson == null ? "{}" : payloadJson);
            if (payload.has("key")) {
                String key = payload.optString("key", "");
                String value = payload.optString("value", "");
                TokenStore.saveStorageValue(appContext, key, value);
                Log.i(LOG_TAG, "setStorageJson called from JS, key=" + key + ", isEmpty=" + value.isEmpty());
                return true;
            }
            Iterator<String> keys = payload.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String value = payload.optString(key, "");
                TokenStore.saveStorageValue(appContext, key, value);
            }
            return true;
        } catch (Exception e) {
            Log.w(LOG_TAG, "setStorageJson invalid payload", e);
            return false;
        }
    }

    @JavascriptInterface
    public String getDeviceId() {
        if (appContext == null) {
            return "";
        }
        return DeviceIdProvider.getDeviceId(appContext);
    }

    /**
     * These wrappers swallow builder errors and return "{}" so JS always receives parseable JSON.
     */
    @JavascriptInterface
    public String getInsets() {
        try {
            return buildInsets().toString();
        } catch (Exception e) {
            return "{}";
        }
    }

    @JavascriptInterface
    public String getServerInfo() {
        try {
            return buildServerInfo().toString();
        } catch (Exception e) {
            return "{}";
        }
    }

    @JavascriptInterface
    public String getDeviceInfo() {
        try {
            return buildDeviceInfo().toString();
        } catch (Exception e) {
            Log.w(LOG_TAG, "getDeviceInfo failed", e);
            return "{}";
        }
    }

    /**
     * Only this direct entry point clears the guest auto-login-out flag. call("loginSuccess", ...)
     * dispatches the same request without touching it. The request is sent even when there is no
     * context.
     */
    @JavascriptInterface
    public boolean loginSuccess(String payloadJson) {
        if (appContext != null) {
            TokenStore.setGuestAutoLoginOut(appContext, false);
        }
        dispatchSyntheticRequest("loginSuccess", parsePayloadObject(payloadJson));
        return true;
    }

    @JavascriptInterface
    public boolean share(String payloadJson) {
        dispatchSyntheticRequest("share", parsePayloadObject(payloadJson));
        return true;
    }

    @JavascriptInterface
    public boolean saveImage(String payloadJson) {
        dispatchSyntheticRequest("saveImage", parsePayloadObject(payloadJson));
        return true;
    }

    /**
     * Accepts either a plain URL or a JSON object carrying "url" or "link"; see
     * resolveUrlFromString.
     */
    @JavascriptInterface
    public boolean openUrlInWebView(String urlOrPayload) {
        loadUrlInWebView(resolveUrlFromString(urlOrPayload));
        return true;
    }

    @JavascriptInterface
    public boolean openUrlInBrowser(String urlOrPayload) {
        launchUrlInBrowser(resolveUrlFromString(urlOrPayload));
        return true;
    }

    @JavascriptInterface
    public String guestLogin() {
        return refreshGuestTokenForManualLogin();
    }

    @JavascriptInterface
    public String getFCMToken() {
        return getFcmToken();
    }

    /**
     * Returns the cached token, or "" when no context was given; prefs() is reached only once a
     * context is known to exist.
     */
    @JavascriptInterface
    public String getFcmToken() {
        return appContext == null ? "" : prefs().getString(KEY_FCM_TOKEN, "");
    }

    @JavascriptInterface
    public String getAFId() {
        return getStoredOrAppsFlyerId();
    }

    /**
     * Blank input becomes an empty array, so firstPayloadArg yields null. Text starting with "{"
     * is parsed as an object and anything else as an array. A bare word such as abc throws
     * JSONException, and call turns that into "".
     */
    private Object parseArgs(String argsJson) throws org.json.JSONException {
        if (argsJson == null || argsJson.trim().isEmpty()) {
            return new JSONArray();
        }
        String trimmed = argsJson.trim();
        return trimmed.startsWith("{") ? new JSONObject(trimmed) : new JSONArray(trimmed);
    }

    /**
     * For an array, the first element is used, or null if the array is empty; an object is used
     * whole. JSON containers are converted to Map or List before being placed in a BridgeMessage.
     */
    private Object firstPayloadArg(Object args) {
        if (args instanceof JSONArray) {
            JSONArray array = (JSONArray) args;
            return array.length() > 0 ? normalizeJsonPayload(array.opt(0)) : null;
        }
        return normalizeJsonPayload(args);
    }

    /**
     * Nulls become ""; everything else becomes its toString, so an array argument [5] yields "5".
     */
    private String firstStringArg(Object args) {
        Object value = firstPayloadArg(args);
        return value == null ? "" : value.toString();
    }

    /**
     * "url" takes precedence over "link" in both object forms. A plain value such as a string is
     * used as is, and no argument gives "".
     */
    private String resolveUrlArg(Object args) {
        Object value = firstPayloadArg(args);
        if (value instanceof JSONObject) {
            JSONObject payload = (JSONObject) value;
            return payload.optString("url", payload.optString("link", ""));
        }
        if (value instanceof Map) {
            Map<?, ?> payload = (Map<?, ?>) value;
            Object url = payload.get("url");
            if (url == null) {
                url = payload.get("link");
            }
            return url == null ? "" : url.toString();
        }
        return value == null ? "" : value.toString();
    }

    /**
     * Plain text such as a URL comes back unchanged. A JSON object is searched for "url" and then
     * "link". A JSON array parses to a List and falls through to returning the raw text.
     */
    private String resolveUrlFromString(String urlOrPayload) {
        Object payload = parsePayloadObject(urlOrPayload);
        if (payload instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) payload;
            Object url = map.get("url");
            if (url == null) {
                url = map.get("link");
            }
            return url == null ? "" : url.toString();
        }
        return urlOrPayload == null ? "" : urlOrPayload;
    }

    /**
     * Supported forms are ["k","v"], [{"key":"k","value":"v"}] and {"key":"k","value":"v"};
     * missing parts default to "". Any other shape is ignored silently.
     */
    private void saveStorageArgs(Object args) {
        if (appContext == null) {
            return;
        }
        if (args instanceof JSONArray) {
            JSONArray array = (JSONArray) args;
            Object first = array.opt(0);
            if (first instanceof JSONObject) {
                saveStorageObject((JSONObject) first);
                return;
            }
            TokenStore.saveStorageValue(appContext, array.optString(0, ""), array.optString(1, ""));
            return;
        }
        if (args instanceof JSONObject) {
            saveStorageObject((JSONObject) args);
        }
    }

    private void saveStorageObject(JSONObject payload) {
        // "key" is preferred and "name" is the fallback, so {"name":"n","value":"v"} stores n=v.
        String key = payload.optString("key", payload.optString("name", ""));
        String value = payload.optString("value", "");
        TokenStore.saveStorageValue(appContext, key, value);
    }

    /**
     * The payload is wrapped as a "request" whose id is "op-" followed by the current time in
     * milliseconds, serialized with Gson, and sent through the same handler as raw messages. With
     * no bridge, the action is dropped.
     */
    private void dispatchSyntheticRequest(String action, Object payload) {
        if (bridge == null) {
            return;
        }
        BridgeMessage message = new BridgeMessage(
                "request",
                action,
                "op-" + System.currentTimeMillis(),
                payload,
                new BridgeMeta(),
                null,
                null
        );
        bridge.handleMessageFromJs(new Gson().toJson(message));
    }

    /**
     * Null or blank input gives null. Text starting with "{" becomes a Map and text starting with
     * "[" becomes a List. Parse failures and any other text return the original, untrimmed string.
     */
    private Object parsePayloadObject(String payload) {
        if (payload == null || payload.trim().isEmpty()) {
            return null;
        }
        try {
            String trimmed = payload.trim();
            if (trimmed.startsWith("{")) {
                return new Gson().fromJson(trimmed, Map.class);
            }
            if (trimmed.startsWith("[")) {
                return new Gson().fromJson(trimmed, List.class);
            }
        } catch (Exception ignored) {
        }
        return payload;
    }

    /**
     * The conversion goes through the value's JSON text. If Gson fails, the original org.json
     * object is returned unchanged.
     */
    private Object normalizeJsonPayload(Object value) {
        try {
            if (value instanceof JSONObject) {
                return new Gson().fromJson(value.toString(), Map.class);
            }
            if (value instanceof JSONArray) {
                return new Gson().fromJson(value.toString(), List.class);
            }
        } catch (Exception ignored) {
        }
        return value;
    }

    private String getVersionName() {
        if (appContext == null) {
            return "";
        }
        try {
            PackageInfo info = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
            return info.versionName == null ? "" : info.versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * From API 28 the long version code is read; older releases read the deprecated int field,
     * widened to long. A missing context or a lookup failure gives 0.
     */
    private long getVersionCode() {
        if (appContext == null) {
            return 0L;
        }
        try {
            PackageInfo info = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return info.getLongVersionCode();
            }
            @SuppressWarnings("deprecation")
            long versionCode = info.versionCode;
            return versionCode;
        } catch (Exception e) {
            return 0L;
        }
    }

    /**
     * The fallback order is the global DEVICE_NAME setting, then the secure "bluetooth_name"
     * setting, then "unknown". A missing context or any exception also gives "unknown".
     */
    private String getDeviceName() {
        if (appContext == null) {
            return "unknown";
        }
        try {
            String name = Settings.Global.getString(appContext.getContentResolver(), Settings.Global.DEVICE_NAME);
            if (name == null || name.isEmpty()) {
                name = Settings.Secure.getString(appContext.getContentResolver(), "bluetooth_name");
            }
            if (name == null || name.isEmpty()) {
                return "unknown";
            }
            return name;
        } catch (Exception ignored) {
            return "unknown";
        }
    }

    /**
     * A heuristic over Build fields; the first matching check returns true, and false is returned
     * only if none match.
     */
    private boolean isProbablyEmulator() {
        String fingerprint = Build.FINGERPRINT;
        if (fingerprint.startsWith("generic") || fingerprint.contains("unknown")) {
            return true;
        }
        String model = Build.MODEL;
        if (model.contains("google_sdk") || model.contains("Emulator") || model.contains("Android SDK built for x86")) {
            return true;
        }
        String manufacturer = Build.MANUFACTURER;
        if (manufacturer.contains("Genymotion")) {
            return true;
        }
        String brand = Build.BRAND;
        String device = Build.DEVICE;
        if (brand.startsWith("generic") && device.startsWith("generic")) {
            return true;
        }
        String product = Build.PRODUCT;
        return "google_sdk".equals(product);
    }

    /**
     * A cached id is returned first. The AppsFlyer SDK is queried only when the cache is empty and
     * a context exists. Null results and SDK exceptions give "".
     */
    private String getStoredOrAppsFlyerId() {
        String cached = appContext == null ? "" : prefs().getString(KEY_AF_ID, "");
        if (!cached.isEmpty() || appContext == null) {
            return cached;
        }
        try {
            String live = com.appsflyer.AppsFlyerLib.getInstance().getAppsFlyerUID(appContext);
            return live == null ? "" : live;
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * True selects the access token and false the fresh token; null becomes "".
     */
    private String storageToken(boolean accessToken) {
        if (appContext == null) {
            return "";
        }
        String token = accessToken
                ? TokenStore.getAccessToken(appContext)
                : TokenStore.getFreshToken(appContext);
        return token == null ? "" : token;
    }

    /**
     * For a non-empty token t, the result is {"accessToken":t,"token":t,"loginStatus":1}. A null
     * or empty token gives empty strings and loginStatus 0. If building the JSON fails, the bare
     * token text is returned instead.
     */
    private String refreshGuestTokenForManualLogin() {
        if (appContext == null) {
            return "";
        }
        String token = StartupBindManager.refreshGuestLogin(appContext, "manual_guest_login");
        try {
            JSONObject response = new JSONObject();
            response.put("accessToken", token == null ? "" : token);
            response.put("token", token == null ? "" : token);
            response.put("loginStatus", token == null || token.isEmpty() ? 0 : 1);
            return response.toString();
        } catch (Exception ignored) {
            return token == null ? "" : token;
        }
    }

    /**
     * A blank URL or missing context does nothing. If no app can handle the URL, the failure is
     * only logged.
     */
    private void launchUrlInBrowser(String url) {
        if (appContext == null || url == null || url.trim().isEmpty()) {
            return;
        }
        android.content.Intent intent = new android.content.Intent(
                android.content.Intent.ACTION_VIEW,
                android.net.Uri.parse(url)
        );
        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the application
        // context, not from an Activity.
        intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            appContext.startActivity(intent);
        } catch (android.content.ActivityNotFoundException e) {
            Log.w(LOG_TAG, "openUrlInBrowser: no app can open " + url, e);
        }
    }

    private void loadUrlInWebView(String url) {
        if (webView == null || url == null || url.trim().isEmpty()) {
            return;
        }
        // Only the page's own site opens in the web view, where this bridge is attached.
        webView.post(() -> {
            // getUrl is read inside the posted task, so the comparison uses the page shown when
            // the task runs.
            if (StartupWebViewClient.isSameDomain(url, webView.getUrl())) {
                webView.loadUrl(url);
            }
        });
    }

    /**
     * appId is the real package name when a context exists, otherwise bundleName; packageName is
     * always bundleName. Context-dependent fields fall back to "", 0 or "unknown".
     */
    private JSONObject buildDeviceInfo() throws org.json.JSONException {
        JSONObject payload = new JSONObject();
        payload.put("appName", "comeApp");
        payload.put("appId", appContext == null ? bundleName : appContext.getPackageName());
        payload.put("packageName", bundleName);
        payload.put("appVersion", getVersionName());
        payload.put("buildNumber", getVersionCode());
        payload.put("brand", Build.BRAND);
        payload.put("model", Build.MODEL);
        payload.put("systemName", "Android");
        payload.put("systemVersion", Build.VERSION.RELEASE);
        payload.put("deviceName", getDeviceName());
        payload.put("platform", "android");
        payload.put("locale", "IN");
        payload.put("timezone", "");
        payload.put("isEmulator", isProbablyEmulator());
        payload.put("deviceId", appContext == null ? "" : getDeviceId());
        return payload;
    }

    /**
     * Returns fixed values that do not depend on the device or the window.
     */
    private JSONObject buildInsets() throws org.json.JSONException {
        JSONObject insets = new JSONObject();
        insets.put("topSafe", 0);
        insets.put("bottomSafe", 0);
        return insets;
    }

    /**
     * Returns fixed values; nothing here reads configuration.
     */
    private JSONObject buildServerInfo() throws org.json.JSONException {
        JSONObject serverInfo = new JSONObject();
        serverInfo.put("host", "localhost");
        serverInfo.put("port", 8080);
        return serverInfo;
    }

    /**
     * Callers in this class check appContext before calling, so the throwing branch is reached
     * only by a caller that skips that check.
     */
    private SharedPreferences prefs() {
        return appContext == null
                ? nullSharedPreferences()
                : appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private SharedPreferences nullSharedPreferences() {
        throw new IllegalStateException("appContext is null");
    }
}
