/*
 * Hosts the game page in a WebView and answers its bridge requests with native data and actions.
 * The constructor sets up the web settings and user agent, resolves the game id and bundle name
 * once, then registers one handler per action name on a ComeAppBridge. It exposes a
 * JsBridgeInterface under three global names. Handlers share the application context, the
 * "come_bridge" preferences and one main-looper Handler. Replies go out through sendResponse,
 * sendError, sendEvent or sendGuestLoginError. Guest login and image saving run on new threads and
 * post their replies back through that Handler.
 */
package com.dratavik.game.web;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import app.apk.ApkSignatureReader;
import app.auth.DeviceIdProvider;
import app.auth.RsaEncryptHelper;
import app.auth.StartupBindManager;
import app.auth.TokenStore;
import app.config.AppConfig;
import app.update.UpdateDownloader;

import logging.LoggerRegistry;

import webview.StartupWebViewClient;
import webview.WebHost;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewDatabase;

import com.appsflyer.AppsFlyerLib;
import com.dratavik.game.bridge.BridgeHandler;
import com.dratavik.game.bridge.ComeAppBridge;
import com.dratavik.game.bridge.JsBridgeInterface;
import com.dratavik.game.bridge.JsBridgeManager;
import com.dratavik.game.model.BridgeCode;
import com.dratavik.game.model.BridgeMessage;
import com.dratavik.game.model.BridgeMeta;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;

/**
 * Owns one JsBridgeManager for its whole life. Every handler below is a closure over the
 * constructor's locals (appContext, prefs, gameId, bundleName, mainHandler), so those values are
 * fixed when the view is built and are not read again later.
 */
public final class ComeWebView extends WebView {
    private static final String TAG = "ComeJsBridge";
    private static final String TAG_LOGIN = "Login";
    /**
     * Prefix for guest login log lines. It matches the last path segment of the login endpoint, so
     * the params line and the request line can be paired in the log.
     */
    private static final String EXTERNAL_TAG_GUEST_LOGIN = "guest/login";

    /**
     * Built in the constructor with the same main-looper Handler as the bridge. The insets and
     * history handlers read and update it, and getJsBridgeManager hands it to the host.
     */
    private final JsBridgeManager bridgeManager;

    /**
     * Steps run in a fixed order: first the bridge is attached to the manager, then every handler
     * is registered, and last the JavaScript interfaces are added. Only after that last step can
     * page script reach the handlers by action name.
     */
    public ComeWebView(Context context) {
        super(context);
        // Shows black instead of the default white background while no page content has been
        // drawn.
        setBackgroundColor(Color.BLACK);
        // This single Handler is shared by the manager, the bridge and the worker threads started
        // below. The workers post their replies through it so those replies run on the main
        // thread.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        bridgeManager = new JsBridgeManager(context, mainHandler);
        ComeAppBridge bridge = new ComeAppBridge(this, new Gson(), mainHandler);
        bridgeManager.setBridge(bridge);

        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        // Pages loaded over https may not pull subresources over plain http.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        // Keeps the stock WebView agent and appends the suffix from buildUserAgentSuffix. When the
        // platform returns null, nothing is set and the default agent stays.
        String userAgent = settings.getUserAgentString();
        if (userAgent != null) {
            settings.setUserAgentString(userAgent + " " + buildUserAgentSuffix(context));
        }

        CookieManager cookieManager = CookieManager.getInstance();
        // The call takes this view, so third-party cookies are accepted only for this WebView
        // instance.
        cookieManager.setAcceptThirdPartyCookies(this, true);

        setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        // The handlers live as long as the bridge, so they hold the application context rather
        // than the context the view was created with.
        Context appContext = getContext().getApplicationContext();
        // Holds the cached game_id plus the fcm_token, af_id, fb_channel_params, pia_token,
        // auth_token and refresh_token values that the handlers below read or write.
        SharedPreferences prefs = appContext.getSharedPreferences("come_bridge", Context.MODE_PRIVATE);
        // Resolved once. An empty result means neither the preferences nor the installed APK
        // supplied an id, and guest login then sends no invite code.
        String gameId = resolveGameId(appContext, prefs);
        String bundleName = AppConfig.getBundleName(appContext);
        Log.i(TAG_LOGIN, "ComeWebView resolved gameId=" + (gameId.isEmpty() ? "<empty>" : gameId));

        // Replies with the bundle name captured at construction, as a bare string payload.
        bridge.registerHandler("getBundleName", new BridgeHandler() {
            @Override
            public void handle(BridgeMessage message, ComeAppBridge bridge) {
                Log.i(TAG, "postMessage action=getBundleName handled, value=" + bundleName);
                sendResponse(bridge, message.id, bundleName);
            }
        });
        // Builds a new map on every call. The device id is fetched from DeviceIdProvider per
        // request rather than cached in this class, and sdkInt is sent as a string.
        bridge.registerHandler("getDeviceInfo", new BridgeHandler() {
            @Override
            public void handle(BridgeMessage message, ComeAppBridge bridge) {
                Map<String, Object> payload = new HashMap<>();
                String deviceId = DeviceIdProvider.getDeviceId(appContext);
                payload.put("platform", "android");
                payload.put("os", "android");
                payload.put("version", Build.VERSION.RELEASE);
                payload.put("sdkInt", String.valueOf(Build.VERSION.SDK_INT));
                payload.put("brand", Build.BRAND);
                payload.put("model", Build.MODEL);
                payload.put("manufacturer", Build.MANUFACTURER);
                payload.put("deviceId", deviceId);
                sendResponse(bridge, message.id, payload);
            }
        });
        // Reads whatever the manager last stored as insets. Only a Map with numeric topSafe and
        // bottomSafe entries is used; any other shape, or a missing entry, falls back to 0. For
        // example, {topSafe=24} replies topSafe 24.0 and bottomSafe 0.0.
        BridgeHandler insetsHandler = new BridgeHandler() {
            @Override
            public void handle(BridgeMessage message, ComeAppBridge bridge) {
                Map<String, Object> payload = new HashMap<>();
                Object insets = bridgeManager.getInsets();
                float topSafe = 0f;
                float bottomSafe = 0f;
                if (insets instanceof Map) {
                    Object top = ((Map) insets).get("topSafe");
                    Object bottom = ((Map) insets).get("bottomSafe");
                    if (top instanceof Number) {
                        topSafe = ((Number) top).floatValue();
                    }
                    if (bottom instanceof Number) {
                        bottomSafe = ((Number) bottom).floatValue();
                    }
                }
                payload.put("topSafe", topSafe);
                payload.put("bottomSafe", bottomSafe);
                sendResponse(bridge, message.id, payload);
            }
        };
        // One handler instance serves four action names, so every spelling a page uses gets the
        // same payload.
        bridge.registerHandler("getInsets", insetsHandler);
        bridge.registerHandler("getSafeInsets", insetsHandler);
        bridge.registerHandler("getSafeAreaInsets", insetsHandler);
        bridge.registerHandler("getSafeArea", insetsHandler);
        // An empty or missing stored token is sent as a null payload, so the page sees no token
        // rather than an empty string.
        bridge.registerHandler("getAccessToken", new BridgeHandler() {
            @Override
            public void handle(BridgeMessage message, ComeAppBridge bridge) {
                String token = TokenStore.getAccessToken(appContext);
                sendResponse(bridge, message.id, (token == null || token.isEmpty()) ? null : token);
            }
        });
        bridge.registerHandler("getFreshToken", new BridgeHandler() {
            @Override
            public void handle(BridgeMessage message, ComeAppBridge bridge) {
                // Same null-for-empty rule as getAccessToken, applied to the fresh token.
                String token = TokenStore.getFreshToken(appContext);
                sendResponse(bridge, message.id, (token == null || token.isEmpty()) ? null : token);
            }
        });
        // extractName takes the key from a key or name field, from a nested data map, or from a
        // plain string payload. An unknown key replies with whatever TokenStore returns for it.
        bridge.registerHandler("getStorage", new BridgeHandler() {
            @Override
            public void handle(BridgeMessage message, ComeAppBridge bridge) {
                String name = extractName(message.payload);
                String value = TokenStore.getStoredValue(appContext, name);
                sendResponse(bridge, message.id, value);
            }
        });
        // Tries five field names in the order listed, at the top level or inside a nested data
        // map. The first non-empty value that is not the text null wins.
        bridge.registerHandler("setAccessToken", new BridgeHandler() {
            @Override
            public void handle(BridgeMessage message, ComeAppBridge bridge) {
                String token = firstNonEmptyValue(
                        message.payload,
                        "accessToken",
                        "access_token",
                        "token",
                        "authToken",
                        "authorization"
                );
                // firstNonEmptyValue returns an empty string, not null, when no key matches. That
                // case still passes this check and reaches TokenStore. Only the literal text null
                // is kept out.
                if (token != null && !"null".equals(token)) {
                    TokenStore.setAccessToken(appContext, token);
                }
                // An empty map is always the reply, whether or not a token was stored.
                sendResponse(bridge, message.id, new HashMap<String, Object>());
            }
        });
        bridge.registerHandler("setFreshToken", new BridgeHandler() {
            @Override
            public void handle(BridgeMessage message, ComeAppBridge bridge) {
                // The plain token key appears here last and also among the access token keys. A
                // payload {token: t} sent to both actions therefore stores t as both tokens.
                String token = firstNonEmptyValue(
                        message.payload,
                        "freshToken",
                        "fresh_token",
                        "refreshToken",
                        "refresh_token",
                        "token"
                );
                if (token != null && !"null".equals(token)) {
                    TokenStore.setFreshToken(appContext, token);
                    // An empty refresh token also blanks the auth_token preference. getAuthToken
                    // falls back to that preference, so clearing the refresh token ends the
                    // fallback too.
                    if (token.isEmpty()) {
                        prefs.edit().putString("auth_token", "").apply();
                    }
                }
                sendResponse(bridge, message.id, new HashMap<String, Object>());
            }
        });
        // storeEntries accepts a key/value pair, a flat map of several entries, a nested data map,
        // or a JSON object string. The reply is an empty map in every case.
        bridge.registerHandler("setStorage", new BridgeHandler() {
            @Override
            public void handle(BridgeMessage message, ComeAppBridge bridge) {
                storeEntries(appContext, message.payload);
                sendResponse(bridge, message.id, new HashMap<String, Object>());
            }
        });
        bridge.registerHandler("getDeviceId", new BridgeHandler() {
            @Override
            public void handle(BridgeMessage message, ComeAppBridge bridge) {
                String deviceId = DeviceIdProvider.getDeviceId(appContext);
                sendResponse(bridge, message.id, deviceId);
            }
        });
        // packageName and bundleName carry the same captured value. version comes from the package
        // manager and is empty when the lookup fails.
        bridge.registerHandler("getAppInfo", new BridgeHandler() {
            @Override
            public void handle(BridgeMessage message, ComeAppBridge bridge) {
                Map<String, Object> payload = new HashMap<>();
                payload.put("name", "comeApp");
                payload.put("version", getVersionName(appContext));
                payload.put("packageName", bundleName);
                payload.put("bundleName", bundleName);
                sendResponse(bridge, message.id, payload);
            }
        });
        // Always reports the same local host and port. resolveImageUrl builds relative image paths
        // on that same origin.
        bridge.registerHandler("getServerInfo", new BridgeHandler() {
            @Override
            public void handle(BridgeMessage message, ComeAppBridge bridge) {
                Map<String, Object> payload = new HashMap<>();
                payload.put("host", "localhost");
                payload.put("port", 8080);
                sendResponse(bridge, message.id, payload);
            }
        });
        // These three getters read the preferences directly and reply with an empty string for an
        // unset key. Nothing in this class writes fcm_token, af_id or fb_channel_params.
        bridge.registerHandler("getFCMToken", new BridgeHandler() {
            @Override
            public void handle(BridgeMessage message, ComeAppBridge bridge) {
                sendResponse(bridge, message.id, prefs.getString("fcm_token", ""));
            }
        });
        bridge.registerHandler("getAFId", new BridgeHandler() {
            @Override
            public void handle(BridgeMessage message, ComeAppBridge bridge) {
                sendResponse(bridge, message.id, prefs.getString("af_id", ""));
            }
        });
        bridge.registerHandler("getChannelKey", new BridgeHandler() {
            @Override
            public void handle(BridgeMessage message, ComeAppBridge bridge) {
                sendResponse(bridge, message.id, prefs.getString("fb_channel_params", ""));
            }
        });
        // Always replies 0; no user type is looked up.
        bridge.registerHandler("getUserType", new BridgeHandler() {
            @Override
            public void handle(BridgeMessage message, ComeAppBridge bridge) {
                sendResponse(bridge, message.id, 0);
            }
        });
        // When TokenStore has no access token, falls back to the auth_token preference written by
        // setAuthToken. A result that is still empty goes out as null.
        bridge.registerHandler("getAuthToken", new BridgeHandler() {
            @Override
            public void handle(BridgeMessage message, ComeAppBridge bridge) {
                String token = TokenStore.getAccessToken(appContext);
                if (token == null || token.isEmpty()) {
                    token = prefs.getString("auth_token", "");
                }
                sendResponse(bridge, message.id, (token == null || token.isEmpty()) ? null : token);
            }
        });
        // Same fallback pattern, using the refresh_token preference written by setRefreshToken.
        bridge.registerHandler("getRefreshToken", new BridgeHandler() {
            @Override
            public void handle(BridgeMessage message, ComeAppBridge bridge) {
                String token = TokenStore.getFreshToken(appContext);
                if (token == null || token.isEmpty()) {
                    token = prefs.getString("refresh_token", "");
                }
                sendResponse(bridge, message.id, (token == null || token.isEmpty()) ? null : token);
            }
        });
        // Unlike the token getters, the value is wrapped in a map, and an unset value is sent as
        // an empty string, not null.
        bridge.registerHandler("getPiaToken", new BridgeHandler() {
            @Override
            public void handle(BridgeMessage message, ComeAppBridge bridge) {
                String piaToken = prefs.getString("pia_token", "");
                Map<String, Object> payload = new HashMap<>();
                payload.put("piaToken", piaToken);
                sendResponse(bridge, message.id, payload);
            }
        });
        // A map payload uses only its authToken entry. String.valueOf turns a missing entry into
        // the text null, which the check below rejects, so such a map stores nothing. Any other
        // non-null payload is stored as its toString text. A null payload leaves token empty; that
        // passes the check and stores empty strings in both places.
        bridge.registerHandler("setAuthToken", new BridgeHandler() {
            @Override
            public void handle(BridgeMessage message, ComeAppBridge bridge) {
                String token = "";
                Object payload = message.payload;
                if (payload instanceof Map) {
                    Object value = ((Map) payload).get("authToken");
                    token = String.valueOf(value);
                } else if (payload != null) {
                    token = payload.toString();
                }
                // Writes the preference and TokenStore together, so getAccessToken and
                // getAuthToken return the same value afterwards.
                if (token != null && !"null".equals(token)) {
                    prefs.edit().putString("auth_token", token).apply();
                    TokenStore.setAccessToken(appContext, token);
                }
                sendResponse(bridge, message.id, new HashMap<String, Object>());
            }
        });
        // Same payload rules as setAuthToken, keyed on refreshToken. An empty value also blanks
        // auth_token, as setFreshToken does.
        bridge.registerHandler("setRefreshToken", new BridgeHandler() {
            @Override
            public void handle(BridgeMessage message, ComeAppBridge bridge) {
                String token = "";
                Object payload = message.payload;
                if (payload instanceof Map) {
                    Object value = ((Map) payload).get("refreshToken");
                    token = String.valueOf(value);
                } else if (payload != null) {
                    token = payload.toString();
                }
                if (token != null && !"null".equals(token)) {
                    prefs.edit().putString("refresh_token", token).apply();
                    TokenStore.setFreshToken(appContext, token);
                    if (token.isEmpty()) {
                        prefs.edit().putString("auth_token", "").apply();
                    }
                }
                sendResponse(bridge, message.id, new HashMap<String, Object>());
            }
        });
        // Without a url field, the current page URL is used. Cookies are read only when
        // isSameDomain accepts the target against the loaded page; otherwise an empty cookie
        // string is returned alongside the URL.
        bridge.registerHandler("getCookieInfo", new BridgeHandler() {
            @Override
            public void handle(BridgeMessage message, ComeAppBridge bridge) {
                String targetUrl = null;
                Object payload = message.payload;
                if (payload instanceof Map) {
                    Object value = ((Map) payload).get("url");
                    if (value != null) {
                        targetUrl = value.toString();
                    }
                }
                if (targetUrl == null || targetUrl.isEmpty()) {
                    targetUrl = ComeWebView.this.getUrl();
                }
                String cookie = "";
                if (targetUrl != null && StartupWebViewClient.isSameDomain(targetUrl, ComeWebView.this.getUrl())) {
                    cookie = CookieManager.getInstance().getCookie(targetUrl);
                }
                Map<String, Object> payloadInfo = new HashMap<>();
                payloadInfo.put("cookie", cookie == null ? "" : cookie);
                payloadInfo.put("url", targetUrl == null ? "" : targetUrl);
                sendResponse(bridge, message.id, payloadInfo);
            }
        });
        // Same logic as getCookieInfo, registered under the upper-case action name.
        bridge.registerHandler("GET_COOKIE_INFO", new BridgeHandler() {
            @Override
            public void handle(BridgeMessage message, ComeAppBridge bridge) {
                String targetUrl = null;
                Object payload = message.payload;
                if (payload instanceof Map) {
                    Object value = ((Map) payload).get("url");
                    if (value != null) {
                        targetUrl = value.toString();
                    }
                }
                if (targetUrl == null || targetUrl.isEmpty()) {
                    targetUrl = ComeWebView.this.getUrl();
                }
                String cookie = "";
                if (targetUrl != null && StartupWebViewClient.isSameDomain(targetUrl, ComeWebView.this.getUrl())) {
                    cookie = CookieManager.getInstance().getCookie(targetUrl);
                }
                Map<String, Object> payloadInfo = new HashMap<>();
                payloadInfo.put("cookie", cookie == null ? "" : cookie);
                payloadInfo.put("url", targetUrl == null ? "" : targetUrl);
                sendResponse(bridge, message.id, payloadInfo);
            }
        });
        // One Gson instance, shared by every guest login request, both to encode the body and to
        // decode the reply.
        Gson jsonCodec = new Gson();

        // Replies asynchronously. The network call runs on a new thread, and every outcome,
        // success or failure, is posted back through mainHandler, so sendToJs is always called on
        // the main thread.
        bridge.registerHandler("guestLogin", new BridgeHandler() {
            @Override
            public void handle(BridgeMessage message, ComeAppBridge bridge) {
                String messageId = message.id;
                // This one value is sent as deviceId and distinctId and is also the value that
                // gets signed. It is read on the handler's thread before the worker starts.
                String distinctId = DeviceIdProvider.getDeviceIdValue(appContext);
                new Thread(() -> {
                    try {
                        String baseUrl = AppConfig.getApiBaseUrl(appContext);
                        // A missing base URL ends the request before any connection is opened.
                        if (baseUrl == null || baseUrl.isEmpty()) {
                            mainHandler.post(() -> sendGuestLoginError(bridge, messageId, "no api base"));
                            return;
                        }
                        String url = baseUrl + "/user/auth/v1/guest/login";
                        URL endpoint = new URL(url);
                        HttpURLConnection connection = (HttpURLConnection) endpoint.openConnection();
                        connection.setRequestMethod("POST");
                        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                        // A fixed user agent string is sent on this request instead of the
                        // WebView's agent.
                        connection.setRequestProperty("User-Agent", "okhttp/5.2.1");
                        AppConfig.addBundleNameHeader(connection, appContext);
                        connection.setDoOutput(true);
                        // Connect and read are each limited to 15 seconds. A timeout throws and
                        // reaches the catch block below as an error reply carrying the exception
                        // message.
                        connection.setConnectTimeout(15000);
                        connection.setReadTimeout(15000);
                        // Seconds since the epoch. The same value is passed to encryptSigned and
                        // sent as timeStamp.
                        long timeStamp = System.currentTimeMillis() / 1000L;
                        String signature = RsaEncryptHelper.encryptSigned(distinctId, timeStamp);
                        Map<String, Object> params = new LinkedHashMap<>();
                        params.put("deviceId", distinctId);
                        String deviceInfo = Build.BRAND;
                        // Build.BRAND goes out as deviceInfo, with android used when it is null.
                        params.put("deviceInfo", deviceInfo == null ? "android" : deviceInfo);
                        params.put("countryCode", "in");
                        params.put("signature", signature);
                        params.put("timeStamp", timeStamp);
                        params.put("distinctId", distinctId);
                        // Taken from the game id. For example, inviteCode=AB12 or a bare AB12 both
                        // give AB12. An empty result leaves the field out of the body entirely.
                        String inviteCode = extractInviteCode(gameId);
                        if (!inviteCode.isEmpty()) {
                            params.put("inviteCode", inviteCode);
                        }
                        // Logs each parameter in insertion order, which the LinkedHashMap keeps,
                        // with the signature shortened.
                        logGuestLoginParams("jsbridge", url, params);

                        String json = jsonCodec.toJson(params);
                        Log.i(
                                TAG_LOGIN,
                                EXTERNAL_TAG_GUEST_LOGIN + " request(jsbridge) url=" + url
                                        + ", ua=okhttp/5.2.1, contentType=application/json; charset=utf-8, "
                                        + "BundleNameKey=" + AppConfig.getBundleName(appContext)
                                        + ", distinctId=" + distinctId + ", gameId=" + (gameId == null || gameId.isEmpty() ? "<empty>" : gameId)
                                        + ", inviteCode=" + (inviteCode.isEmpty() ? "<empty>" : inviteCode)
                                        + ", timeStamp=" + timeStamp
                                        + ", body=" + truncateForLog(json, 1200)
                        );
                        try (OutputStream os = connection.getOutputStream()) {
                            os.write(json.getBytes(StandardCharsets.UTF_8));
                        }
                        // Any status outside 200 to 299 is answered with "http" plus the code, and
                        // the body is never read.
                        int code = connection.getResponseCode();
                        if (code < 200 || code >= 300) {
                            mainHandler.post(() -> sendGuestLoginError(bridge, messageId, "http " + code));
                            return;
                        }
                        String body;
                        // The \A delimiter makes the Scanner return the whole stream as one token.
                        // An empty body gives an empty string.
                        try (Scanner scanner = new Scanner(connection.getInputStream(), StandardCharsets.UTF_8.name()).useDelimiter("\\A")) {
                            body = scanner.hasNext() ? scanner.next() : "";
                        }
                        // Gson decodes objects into maps and numbers into Doubles. An empty body
                        // decodes to null and is reported as an empty response.
                        Map<String, Object> root = (Map<String, Object>) jsonCodec.fromJson(body, Map.class);
                        if (root == null) {
                            mainHandler.post(() -> sendGuestLoginError(bridge, messageId, "empty response"));
                            return;
                        }
                        // A missing or non-numeric code counts as success; only a numeric code
                        // other than 0 fails. A code of 1001 or "1001" both come back as a Double,
                        // so the reply reads biz code=1001.0.
                        Number bizCode = parseNumber(root.get("code"));
                        if (bizCode != null && bizCode.intValue() != 0) {
                            LoggerRegistry.getLogger().reportGuestLoginFailure("biz code=" + bizCode, distinctId);
                            mainHandler.post(() -> sendGuestLoginError(bridge, messageId, "biz code=" + bizCode));
                            return;
                        }
                        Object dataObj = root.get("data");
                        if (!(dataObj instanceof Map)) {
                            LoggerRegistry.getLogger().reportGuestLoginFailure("no data", distinctId);
                            mainHandler.post(() -> sendGuestLoginError(bridge, messageId, "no data"));
                            return;
                        }
                        Map<String, Object> data = (Map<String, Object>) dataObj;
                        // Accepts the camelCase field first, then snake_case. An empty access
                        // token is still passed to the page but is not stored.
                        Object accessTokenObj = data.get("accessToken");
                        if (accessTokenObj == null) {
                            accessTokenObj = data.get("access_token");
                        }
                        String accessToken = accessTokenObj == null ? "" : accessTokenObj.toString();
                        if (!accessToken.isEmpty()) {
                            TokenStore.setAccessToken(appContext, accessToken);
                            Log.i(TAG_LOGIN, "guest/login jsbridge saveAccessToken: length=" + accessToken.length());
                        }
                        // The refresh token is stored only when present and non-empty. A missing
                        // one leaves the stored value untouched.
                        Object refreshTokenObj = data.get("refreshToken");
                        if (refreshTokenObj == null) {
                            refreshTokenObj = data.get("refresh_token");
                        }
                        if (refreshTokenObj != null && !refreshTokenObj.toString().isEmpty()) {
                            TokenStore.setFreshToken(appContext, refreshTokenObj.toString());
                        }
                        // stringify turns Gson's Double uid back into integer text, so 12345.0
                        // becomes 12345; a missing uid becomes an empty string. toInteger
                        // truncates loginStatus, so 1.0 becomes 1, and leaves it null when absent.
                        String uid = stringify(data.get("uid"));
                        Integer loginStatus = toInteger(data.get("loginStatus"));
                        Map<String, Object> payload = new HashMap<>();
                        payload.put("accessToken", accessToken);
                        payload.put("uid", uid);
                        payload.put("loginStatus", loginStatus);
                        // Drops null values. Since accessToken and uid are never null here, this
                        // only removes a missing loginStatus.
                        Map<String, Object> cleaned = new HashMap<>();
                        for (Map.Entry<String, Object> entry : payload.entrySet()) {
                            if (entry.getValue() != null) {
                                cleaned.put(entry.getKey(), entry.getValue());
                            }
                        }
                        // The analytics payload carries a source tag for this native path.
                        // reportLoginSuccess copies only uid, userId and loginStatus from it, so
                        // distinctId and source are not sent.
                        Map<String, Object> eventPayload = new HashMap<>();
                        eventPayload.put("uid", uid);
                        eventPayload.put("distinctId", distinctId);
                        eventPayload.put("loginStatus", loginStatus);
                        eventPayload.put("source", "jsbridge_guestLogin");
                        reportLoginSuccess(appContext, eventPayload);
                        LoggerRegistry.getLogger().reportGuestLoginSuccess(uid, accessToken, distinctId);
                        // The success reply gets a newly generated id and the action name
                        // guestLogin. BridgeMeta carries the request id the page uses to match it.
                        mainHandler.post(() -> bridge.sendToJs(new BridgeMessage(
                                "response",
                                "guestLogin",
                                bridge.generateId(),
                                cleaned,
                                new BridgeMeta(messageId),
                                null,
                                null
                        )));
                    } catch (Exception e) {
                        // Catches every failure in the worker: malformed JSON, a bad cast, or an
                        // I/O error. The reported reason is the exception message, which may be
                        // null.
                        Log.e(TAG_LOGIN, "guestLogin exception", e);
                        LoggerRegistry.getLogger().reportGuestLoginFailure(e.getMessage(), distinctId);
                        mainHandler.post(() -> sendGuestLoginError(bridge, messageId, e.getMessage()));
                    }
                }).start();
            }
        });
        // The URL may be the payload itself or its url field. FLAG_ACTIVITY_NEW_TASK is needed
        // because the activity is started from the application context rather than an activity. If
        // no app can handle the URL, startActivity throws and the page gets an error reply.
        bridge.registerHandler("openUrlInBrowser", new BridgeHandler() {
            @Override
            public void handle(BridgeMessage message, ComeAppBridge bridge) {
                String url = null;
                Object payload = message.payload;
                if (payload instanceof String) {
                    url = (String) payload;
                } else if (payload instanceof Map) {
                    Object value = ((Map) payload).get("url");
                    if (value != null) {
                        url = value.toString();
                    }
                }
                if (url == null || url.isEmpty()) {
                    sendError(bridge, message.id, BridgeCode.UNKNOWN.code, "missing url");
                    return;
                }
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    appContext.startActivity(intent);
                    sendResponse(bridge, message.id, new HashMap<String, Object>());
                } catch (Exception e) {
                    Log.e(TAG_LOGIN, "openUrlInBrowser failed", e);
                    sendError(bridge, message.id, BridgeCode.UNKNOWN.code, "open url failed: " + e.getMessage());
                }
            }
        });
        // Accepts a string payload, or a map with url checked before link.
        bridge.registerHandler("openUrlInWebView", new BridgeHandler() {
            @Override
            public void handle(BridgeMessage message, ComeAppBridge bridge) {
                String link = null;
                Object payload = message.payload;
                if (payload instanceof String) {
                    link = (String) payload;
                } else if (payload instanceof Map) {
                    Object value = ((Map) payload).get("url");
                    if (value == null) {
                        value = ((Map) message.payload).get("link");
                    }
                    if (value != null) {
                        link = value.toString();
                    }
                }
                if (link == null || link.isEmpty()) {
                    sendError(bridge, message.id, BridgeCode.UNKNOWN.code, "missing url");
                    return;
                }
                // Only the page's own site opens here, where the bridge is attached.
                if (!StartupWebViewClient.isSameDomain(link, ComeWebView.this.getUrl())) {
                    sendError(bridge, message.id, BridgeCode.UNKNOWN.code, "url not allowed");
                    return;
                }
                // Loads in this same view, replacing the current page. The empty reply is sent as
                // soon as loadUrl is called, not when the page finishes loading.
                ComeWebView.this.loadUrl(link);
                sendResponse(bridge, message.id, new HashMap<String, Object>());
            }
        });
        // Looks for the URL under url, then updateUrl, then downloadUrl. A task id of 0 or below
        // from startDownload means failure. The apkUpdateProgress event, with status start or
        // failed and progress 0, is sent before the response.
        bridge.registerHandler("updateApk", new BridgeHandler() {
            @Override
            public void handle(BridgeMessage message, ComeAppBridge bridge) {
                String url = null;
                Object payload = message.payload;
                if (payload instanceof String) {
                    url = (String) payload;
                } else if (payload instanceof Map) {
                    Object value = ((Map) payload).get("url");
                    if (value == null) {
                        value = ((Map) message.payload).get("updateUrl");
                    }
                    if (value == null) {
                        value = ((Map) message.payload).get("downloadUrl");
                    }
                    if (value != null) {
                        url = value.toString();
                    }
                }
                if (url == null || url.isEmpty()) {
                    sendError(bridge, message.id, BridgeCode.UNKNOWN.code, "missing update url");
                    return;
                }
                long taskId = UpdateDownloader.startDownload(appContext, url);
                Map<String, Object> result = new HashMap<>();
                result.put("success", taskId > 0);
                result.put("taskId", taskId);
                Map<String, Object> progress = new HashMap<>();
                progress.put("progress", 0);
                progress.put("status", taskId > 0 ? "start" : "failed");
                progress.put("taskId", taskId);
                sendEvent(bridge, "apkUpdateProgress", progress);
                sendResponse(bridge, message.id, result);
            }
        });
        // Reads title, description, link and type from a map payload. description becomes the
        // message body, and every field is trimmed.
        bridge.registerHandler("share", new BridgeHandler() {
            @Override
            public void handle(BridgeMessage message, ComeAppBridge bridge) {
                String title = "";
                String content = "";
                String link = "";
                String type = "";
                Object payload = message.payload;
                if (payload instanceof Map) {
                    Object titleValue = ((Map) payload).get("title");
                    Object contentValue = ((Map) message.payload).get("description");
                    Object linkValue = ((Map) message.payload).get("link");
                    Object typeValue = ((Map) message.payload).get("type");
                    if (titleValue != null) {
                        title = titleValue.toString().trim();
                    }
                    if (contentValue != null) {
                        content = contentValue.toString().trim();
                    }
                    if (linkValue != null) {
                        link = linkValue.toString().trim();
                    }
                    if (typeValue != null) {
                        type = typeValue.toString().trim().toLowerCase();
                    }
                }
                type = normalizeShareType(type);
                // Joins title, description and link on separate lines, skipping empty parts. For
                // example, title Join, description Play now and link L give "Join\nPlay now\nL".
                StringBuilder text = new StringBuilder();
                if (!title.isEmpty()) {
                    text.append(title);
                }
                if (!content.isEmpty()) {
                    if (text.length() > 0) {
                        text.append("\n");
                    }
                    text.append(content);
                }
                // The link is not appended when the title or description already contains it,
                // ignoring case. For Telegram it is never appended, because buildShareIntent
                // passes the link as a separate url parameter.
                boolean linkIncludedInText = containsIgnoreCase(title, link) || containsIgnoreCase(content, link);
                boolean shouldAppendLink = !link.isEmpty() && !linkIncludedInText;
                if ("telegram".equals(type)) {
                    shouldAppendLink = false;
                }
                if (shouldAppendLink) {
                    if (text.length() > 0) {
                        text.append("\n");
                    }
                    text.append(link);
                }
                // Reached only for telegram with a link and no title or description; the link then
                // becomes the whole text.
                if (text.length() == 0 && !link.isEmpty()) {
                    text.append(link);
                }
                // Nothing to share: no title, no description and no link.
                if (text.length() == 0) {
                    sendError(bridge, message.id, BridgeCode.UNKNOWN.code, "empty share content");
                    return;
                }
                try {
                    // A whatsapp, facebook or telegram type gets a direct intent for that service.
                    // Any other type gets null, which falls through to the system chooser with
                    // plain text.
                    Intent intent = buildShareIntent(type, text.toString(), link);
                    if (intent != null) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            appContext.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            String fallbackUrl = buildShareUrl(type, text.toString(), link);
                            if (fallbackUrl != null && !fallbackUrl.isEmpty()) {
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl));
                                browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                appContext.startActivity(browserIntent);
                            } else {
                                throw e;
                            }
                        }
                    } else {
                        Intent textIntent = new Intent(Intent.ACTION_SEND);
                        textIntent.setType("text/plain");
                        textIntent.putExtra(Intent.EXTRA_TEXT, text.toString());
                        // A null title makes the chooser use the system default title.
                        Intent chooser = Intent.createChooser(textIntent, null);
                        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        appContext.startActivity(chooser);
                    }
                    // Success means only that an activity was started. Whether the user completed
                    // the share is not known here.
                    Map<String, Object> result = new HashMap<>();
                    result.put("success", true);
                    sendResponse(bridge, message.id, result);
                } catch (Exception e) {
                    Log.e(TAG_LOGIN, "share failed", e);
                    sendError(bridge, message.id, BridgeCode.UNKNOWN.code, "share failed: " + e.getMessage());
                }
            }
        });
        // The URL is resolved and checked on the calling thread, so a missing URL gets an answer
        // at once. Downloading and saving run on a named worker thread, and the reply is posted
        // back through mainHandler.
        bridge.registerHandler("saveImage", new BridgeHandler() {
            @Override
            public void handle(BridgeMessage message, ComeAppBridge bridge) {
                String messageId = message.id;
                String url = resolveImageUrl(message.payload);
                Log.i(TAG_LOGIN, "saveImage request: payloadType=" + (message.payload == null ? "null" : message.payload.getClass().getSimpleName()) + ", resolvedUrl=" + url);
                if (url == null || url.isEmpty()) {
                    sendError(bridge, messageId, BridgeCode.UNKNOWN.code, "missing image url");
                    return;
                }
                new Thread(() -> {
                    try {
                        String resultPath = downloadAndSaveImage(appContext, url);
                        Map<String, Object> result = new HashMap<>();
                        result.put("success", true);
                        // Both fields carry the content URI string of the saved image, not a file
                        // system path.
                        result.put("path", resultPath);
                        result.put("url", resultPath);
                        mainHandler.post(() -> sendResponse(bridge, messageId, result));
                    } catch (Exception e) {
                        Log.e(TAG_LOGIN, "saveImage failed", e);
                        mainHandler.post(() -> sendError(bridge, messageId, BridgeCode.UNKNOWN.code, "save image failed: " + e.getMessage()));
                    }
                }, "save-image-worker").start();
            }
        });
        // Logs the login analytics event from the page's payload first, then calls
        // StartupBindManager, then replies with an empty map.
        bridge.registerHandler("loginSuccess", new BridgeHandler() {
            @Override
            public void handle(BridgeMessage message, ComeAppBridge bridge) {
                reportLoginSuccess(appContext, message.payload);
                StartupBindManager.bindAfterLoginSuccess(appContext);
                sendResponse(bridge, message.id, new HashMap<String, Object>());
            }
        });
        // The payload is turned into a string as it stands, so a null payload pushes the text null
        // and a map pushes its toString form.
        bridge.registerHandler("pushHistory", new BridgeHandler() {
            @Override
            public void handle(BridgeMessage message, ComeAppBridge bridge) {
                bridgeManager.pushHistory(String.valueOf(message.payload));
                sendResponse(bridge, message.id, new HashMap<String, Object>());
            }
        });
        bridge.registerHandler("popHistory", new BridgeHandler() {
            @Override
            public void handle(BridgeMessage message, ComeAppBridge bridge) {
                bridgeManager.popHistory();
                sendResponse(bridge, message.id, new HashMap<String, Object>());
            }
        });
        // Logs the payload and calls findHost, whose result is not used. No reply is sent for the
        // request id.
        bridge.registerHandler("casinoGameClick", new BridgeHandler() {
            @Override
            public void handle(BridgeMessage message, ComeAppBridge bridge) {
                Log.i(TAG, "casinoGameClick payload=" + message.payload);
                findHost(getContext());
                Log.w(TAG, "casinoGameClick skipped w2a check: requester not found");
            }
        });
        // Same log-only pattern as casinoGameClick.
        bridge.registerHandler("fantasyModuleClick", new BridgeHandler() {
            @Override
            public void handle(BridgeMessage message, ComeAppBridge bridge) {
                Log.i(TAG, "fantasyModuleClick payload=" + message.payload);
                findHost(getContext());
                Log.w(TAG, "fantasyModuleClick skipped w2a check: requester not found");
            }
        });
        // Same log-only pattern as casinoGameClick.
        bridge.registerHandler("rummyTabClick", new BridgeHandler() {
            @Override
            public void handle(BridgeMessage message, ComeAppBridge bridge) {
                Log.i(TAG, "rummyTabClick payload=" + message.payload);
                findHost(getContext());
                Log.w(TAG, "rummyTabClick skipped w2a check: requester not found");
            }
        });
        // Same log-only pattern as casinoGameClick.
        bridge.registerHandler("carouselBannerClick", new BridgeHandler() {
            @Override
            public void handle(BridgeMessage message, ComeAppBridge bridge) {
                Log.i(TAG, "carouselBannerClick payload=" + message.payload);
                findHost(getContext());
                Log.w(TAG, "carouselBannerClick skipped w2a check: requester not found");
            }
        });
        // Serves both the injected fetch hook and direct page calls. An error reply is sent when
        // no event name is found or when the analytics call throws.
        bridge.registerHandler("appsflyerReport", new BridgeHandler() {
            @Override
            public void handle(BridgeMessage message, ComeAppBridge bridge) {
                boolean ok = reportAppsFlyerEvent(appContext, message.payload);
                if (ok) {
                    Map<String, Object> result = new HashMap<>();
                    result.put("success", true);
                    sendResponse(bridge, message.id, result);
                } else {
                    sendError(bridge, message.id, BridgeCode.UNKNOWN.code, "invalid appsflyer payload");
                }
            }
        });
        // One interface object is exposed under three global names. The fetch hook posts to
        // comeAppWebView or ComeAppBridge, and injectOpShim installs only when __ComeRawOpBridge
        // is present.
        JsBridgeInterface jsBridge = new JsBridgeInterface(bridge, bundleName, appContext, this);
        addJavascriptInterface(jsBridge, "ComeAppBridge");
        addJavascriptInterface(jsBridge, "comeAppWebView");
        addJavascriptInterface(jsBridge, "__ComeRawOpBridge");
        Log.i(TAG, "bridge injected: comeAppWebView.getBundleName available, bundleName=" + bundleName + ", ENABLE_BUNDLE_NAME_JSB=false");
    }

    /**
     * Gives the host the manager that holds the insets and the history stack these handlers use.
     */
    public JsBridgeManager getJsBridgeManager() {
        return bridgeManager;
    }

    /**
     * Runs the script in whatever page is loaded at the time. A flag on window makes repeat calls
     * on the same page do nothing; a new page load starts with a fresh window and needs another
     * call.
     */
    public void injectAppsFlyerHook() {
        // The script wraps window.fetch. A request to the appsflyer report path forwards its JSON
        // body's event_name and event_value to appsflyerReport. Notice responses with event_type 2
        // and status 1 are reported once as af_purchase. Status 3 is held as pending with the
        // current balance, and is reported once a balance list shows a rise of at least the
        // amount. For example, base 100, amount 50 and balance 150 is reported; the 0.000001
        // allows for float rounding. With no balance known yet, the next list sets the base.
        String js = "(function(){"
                + "try{"
                + "if(window.__comeAppsFlyerNativeHookInstalled)return;"
                + "window.__comeAppsFlyerNativeHookInstalled=true;"
                + "var originalFetch=window.fetch;"
                + "if(typeof originalFetch!=='function')return;"
                + "var pendingOrders={};"
                + "var balanceByCurrency={};"
                + "var reportedOrders={};"
                + "function parseAmount(value){var n=parseFloat(String(value==null?'':value).replace(/,/g,''));return isFinite(n)?n:0;}"
                + "function postAppsFlyer(eventName,eventValue){"
                + "try{"
                + "var msg={type:'request',id:'af-'+Date.now()+'-'+Math.random().toString(36).slice(2),action:'appsflyerReport',payload:{event_name:eventName,event_value:eventValue||{}}};"
                + "var json=JSON.stringify(msg);"
                + "if(window.comeAppWebView&&typeof window.comeAppWebView.postMessage==='function'){window.comeAppWebView.postMessage(json);return;}"
                + "if(window.ComeAppBridge&&typeof window.ComeAppBridge.postMessage==='function'){window.ComeAppBridge.postMessage(json);return;}"
                + "if(window.ComeAppBridge&&typeof window.ComeAppBridge.sendMessage==='function'){window.ComeAppBridge.sendMessage(json);return;}"
                + "}catch(e){}"
                + "}"
                + "function normalizeBody(init){"
                + "try{"
                + "if(!init||init.body==null)return null;"
                + "if(typeof init.body==='string')return init.body;"
                + "if(init.body instanceof Blob)return null;"
                + "if(init.body instanceof FormData)return null;"
                + "return String(init.body);"
                + "}catch(e){return null;}"
                + "}"
                + "function handleAppsFlyerRequest(url,init){"
                + "try{"
                + "if(url.indexOf('/wallet/v1/appsflyer/report')===-1)return;"
                + "var body=normalizeBody(init);"
                + "if(!body)return;"
                + "var payload=JSON.parse(body);"
                + "if(payload&&payload.event_name)postAppsFlyer(payload.event_name,payload.event_value||{});"
                + "}catch(e){}"
                + "}"
                + "function handleNotice(data){"
                + "try{"
                + "var d=data&&data.data?data.data:data;"
                + "if(!d||Number(d.event_type)!==2)return;"
                + "var status=Number(d.event_status),amount=parseAmount(d.amount),currency=String(d.currency||''),orderId=String(d.order_id||d.msg_id||'');"
                + "if(!currency||!amount)return;"
                + "if(status===1){"
                + "var directId=orderId||('notice-'+currency+'-'+amount);"
                + "if(!reportedOrders[directId]){reportedOrders[directId]=true;postAppsFlyer('af_purchase',{af_revenue:amount,af_currency:currency,af_order_id:orderId,order_id:orderId,recharge_method:'Deposit'});}"
                + "return;"
                + "}"
                + "if(status===3&&orderId){pendingOrders[orderId]={orderId:orderId,amount:amount,currency:currency,base:balanceByCurrency[currency]};}"
                + "}catch(e){}"
                + "}"
                + "function handleBalance(data){"
                + "try{"
                + "var d=data&&data.data?data.data:data;"
                + "var list=d&&d.balance_list;"
                + "if(!Array.isArray(list))return;"
                + "list.forEach(function(row){if(!row||!row.currency)return;balanceByCurrency[String(row.currency)]=parseAmount(row.balance);});"
                + "Object.keys(pendingOrders).forEach(function(orderId){"
                + "var p=pendingOrders[orderId];"
                + "if(!p||reportedOrders[orderId])return;"
                + "var current=balanceByCurrency[p.currency];"
                + "if(typeof current!=='number')return;"
                + "if(typeof p.base!=='number'){p.base=current;return;}"
                + "if(current-p.base+0.000001>=p.amount){reportedOrders[orderId]=true;postAppsFlyer('af_purchase',{af_revenue:p.amount,af_currency:p.currency,af_order_id:orderId,order_id:orderId,recharge_method:'Deposit'});delete pendingOrders[orderId];}"
                + "});"
                + "}catch(e){}"
                + "}"
                + "window.fetch=function(input,init){"
                + "var url='';"
                + "try{url=typeof input==='string'?input:(input&&input.url)||'';}catch(e){}"
                + "handleAppsFlyerRequest(url,init);"
                + "return originalFetch.apply(this,arguments).then(function(resp){"
                + "try{"
                + "if(!resp.ok){console.warn('[NativeFetchDebug] status='+resp.status+' url='+url);}"
                + "if(url.indexOf('/message/notice')!==-1){resp.clone().json().then(handleNotice).catch(function(){});}"
                + "else if(url.indexOf('/wallet/v1/balance_list')!==-1){resp.clone().json().then(handleBalance).catch(function(){});}"
                + "}catch(e){}"
                + "return resp;"
                + "}).catch(function(err){"
                + "try{console.warn('[NativeFetchDebug] failed url='+url+' error='+(err&&err.message?err.message:err));}catch(e){}"
                + "throw err;"
                + "});"
                + "};"
                + "var originalOpen=window.XMLHttpRequest&&window.XMLHttpRequest.prototype&&window.XMLHttpRequest.prototype.open;"
                + "var originalSend=window.XMLHttpRequest&&window.XMLHttpRequest.prototype&&window.XMLHttpRequest.prototype.send;"
                + "if(originalOpen&&originalSend&&!window.XMLHttpRequest.prototype.__comeNativeDebugHooked){"
                + "window.XMLHttpRequest.prototype.__comeNativeDebugHooked=true;"
                + "window.XMLHttpRequest.prototype.open=function(method,url){this.__comeNativeDebugUrl=url;return originalOpen.apply(this,arguments);};"
                + "window.XMLHttpRequest.prototype.send=function(){"
                + "try{var xhr=this;xhr.addEventListener('loadend',function(){try{if(xhr.status>=400){console.warn('[NativeXhrDebug] status='+xhr.status+' url='+xhr.__comeNativeDebugUrl);}}catch(e){}});}catch(e){}"
                + "return originalSend.apply(this,arguments);"
                + "};"
                + "}"
                + "}catch(e){}"
                + "})();";
        // The XMLHttpRequest part only logs console warnings for statuses of 400 and above and
        // reports nothing. Every part catches its own exceptions so the page's requests still go
        // through. The callback is null, so script errors never reach Java.
        evaluateJavascript(js, null);
    }

    /**
     * Installs nothing unless __ComeRawOpBridge exists, and installs only once per page. Each op
     * calls __ComeRawOpBridge.call synchronously with the action and a JSON array of arguments. It
     * returns the string result, JSON-parsed for the ops that return objects, and an empty string
     * if the call throws.
     */
    public void injectOpShim() {
        String js = "(function(){"
                + "if(!window.__ComeRawOpBridge||window.__comeOpJsbShimInstalled)return;"
                + "function call(a,args){try{return window.__ComeRawOpBridge.call(a,JSON.stringify(args||[]));}catch(e){return '';}}"
                + "function parse(v){if(typeof v!=='string')return v;if(!v)return '';try{return JSON.parse(v);}catch(e){return v;}}"
                + "function nativeGuestEnvelope(){var d=parse(call('guestLogin',[]));if(!d||typeof d!=='object'){d={accessToken:d||'',token:d||'',loginStatus:d?1:0};}return {code:0,data:d};}"
                + "function patchGuestFetch(){"
                + "if(window.__comeGuestFetchHookInstalled||typeof window.fetch!=='function'||typeof window.Response!=='function')return;"
                + "var f=window.fetch;"
                + "window.fetch=function(input,init){"
                + "try{"
                + "var url=(typeof input==='string')?input:(input&&input.url)||'';"
                + "if(url.indexOf('/user/auth/v1/guest/login')>-1){return Promise.resolve(new Response(JSON.stringify(nativeGuestEnvelope()),{status:200,headers:{'Content-Type':'application/json'}}));}"
                + "}catch(_e){}"
                + "return f.apply(this,arguments);"
                + "};"
                + "window.__comeGuestFetchHookInstalled=true;"
                + "}"
                + "function textOf(n){var s='';for(var i=0;n&&i<4;i++,n=n.parentElement){s+=' '+((n.innerText||n.textContent||n.value||n.getAttribute&&n.getAttribute('aria-label')||'')+'');}return s;}"
                + "patchGuestFetch();"
                + "document.addEventListener('click',function(e){try{var t=textOf(e.target).toLowerCase();if(t.indexOf('guest')>-1||t.indexOf('游客')>-1){var now=Date.now();if(!window.__comeLastManualGuestLogin||now-window.__comeLastManualGuestLogin>8000){window.__comeLastManualGuestLogin=now;call('guestLogin',[]);}}}catch(_e){}},true);"
                + "window.comeAppOpJSB={"
                + "getStorage:function(k){return call('getStorage',[k]);},"
                + "setStorage:function(a,b){var p=(arguments.length===1&&a&&typeof a==='object')?a:[a,b];return call('setStorage',p);},"
                + "getAccessToken:function(){return call('getAccessToken',[]);},"
                + "setAccessToken:function(v){return call('setAccessToken',[v]);},"
                + "getFreshToken:function(){return call('getFreshToken',[]);},"
                + "setFreshToken:function(v){return call('setFreshToken',[v]);},"
                + "getDeviceId:function(){return call('getDeviceId',[]);},"
                + "getDeviceInfo:function(){return parse(call('getDeviceInfo',[]));},"
                + "getAFId:function(){return call('getAFId',[]);},"
                + "getServerInfo:function(){return parse(call('getServerInfo',[]));},"
                + "getInsets:function(){return parse(call('getInsets',[]));},"
                + "getBundleName:function(){return call('getBundleName',[]);},"
                + "getFcmToken:function(){return call('getFcmToken',[]);},"
                + "getFCMToken:function(){return call('getFCMToken',[]);},"
                + "guestLogin:function(){return parse(call('guestLogin',[]));},"
                + "saveImage:function(p){return call('saveImage',[p]);},"
                + "share:function(p){return call('share',[p]);},"
                + "openUrlInBrowser:function(p){return call('openUrlInBrowser',[p]);},"
                + "openUrlInWebView:function(p){return call('openUrlInWebView',[p]);},"
                + "loginSuccess:function(p){return call('loginSuccess',[p]);},"
                + "updateApk:function(p){return call('updateApk',[p]);}"
                + "};"
                + "window.__comeOpJsbShimInstalled=true;"
                + "})();";
        // The script also answers any fetch to the guest login path with a local 200 response
        // shaped {code:0,data}. data comes from a synchronous native guestLogin call; a non-object
        // result is wrapped as accessToken and token, with loginStatus 1 when non-empty. A
        // capture-phase click listener also calls guestLogin when the clicked element or one of
        // its three nearest ancestors contains either guest keyword, at most once per 8000 ms.
        evaluateJavascript(js, null);
    }

    @Override
    public void destroy() {
        super.destroy();
    }

    /**
     * Prefers the cached game_id. Otherwise it reads the id from ApkSignatureReader and caches
     * only a non-empty result, so an APK without one is read again on every construction. The
     * result is never null.
     */
    private static String resolveGameId(Context context, SharedPreferences prefs) {
        String gameId = prefs.getString("game_id", "");
        if (gameId != null && !gameId.isEmpty()) {
            return gameId;
        }
        String installedGameId = ApkSignatureReader.getInstalledGameId(context);
        if (installedGameId != null && !installedGameId.isEmpty()) {
            prefs.edit().putString("game_id", installedGameId).apply();
        }
        return installedGameId == null ? "" : installedGameId;
    }

    /**
     * Returns an empty string for a null context or a failed lookup. A package with no versionName
     * returns null, which buildUserAgentSuffix treats as blank.
     */
    private static String getVersionName(Context context) {
        if (context == null) {
            return "";
        }
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return info == null ? "" : info.versionName;
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Produces ComeApp/normal/version/package. A blank version is replaced with 0 and a blank
     * package with unknown.package, so a build without a version name gives ComeApp/normal/0
     * followed by its package.
     */
    private static String buildUserAgentSuffix(Context context) {
        String versionName = getVersionName(context);
        String packageName = context == null ? "" : context.getPackageName();
        if (packageName == null || packageName.trim().isEmpty()) {
            packageName = "unknown.package";
        }
        if (versionName == null || versionName.trim().isEmpty()) {
            versionName = "0";
        }
        return "ComeApp/normal/" + versionName + "/" + packageName;
    }

    // Walks down to the base context; no host is resolved there, so the result is always null.
    private static WebHost findHost(Context context) {
        for (; context instanceof ContextWrapper; context = ((ContextWrapper) context).getBaseContext()) {
        }
        return null;
    }

    /**
     * Unlike sendError, the reply is typed response and carries an error field in its payload.
     * Both its own id and its BridgeMeta reuse the request id, so the page matches failures the
     * same way it matches success.
     */
    @SuppressWarnings("unchecked")
    private static void sendGuestLoginError(ComeAppBridge bridge, String messageId, String reason) {
        Log.e(TAG_LOGIN, "guestLogin sendError id=" + messageId + " reason=" + reason);
        Map<String, Object> payload = new HashMap<>();
        payload.put("error", reason);
        bridge.sendToJs(new BridgeMessage(
                "response",
                null,
                messageId,
                payload,
                new BridgeMeta(messageId),
                null,
                null
        ));
    }

    /**
     * Error replies get a new id; the request id travels only in BridgeMeta. The code and message
     * are set both in the payload map and in the message's own fields. A null message becomes
     * empty text in the payload but stays null in the field.
     */
    @SuppressWarnings("unchecked")
    private static void sendError(ComeAppBridge bridge, String messageId, int code, String message) {
        Map<String, Object> payload = new HashMap<>();
        payload.put("code", code);
        payload.put("message", message != null ? message : "");
        bridge.sendToJs(new BridgeMessage(
                "error",
                null,
                bridge.generateId(),
                payload,
                new BridgeMeta(messageId),
                code,
                message
        ));
    }

    /**
     * Search order is key, then name, then a nested data map, searched the same way. A string that
     * looks like a JSON object is parsed and searched too, falling back to the trimmed text if
     * parsing fails. Any other string is itself the name, so " lang " gives lang.
     */
    @SuppressWarnings("unchecked")
    private static String extractName(Object payload) {
        if (payload == null) {
            return "";
        }
        if (payload instanceof Map) {
            Map<String, Object> map = (Map<String, Object>) payload;
            Object key = map.get("key");
            if (key == null) {
                key = map.get("name");
            }
            if (key != null) {
                return key.toString();
            }
            Object data = map.get("data");
            if (data instanceof Map) {
                return extractName(data);
            }
            return "";
        }
        String value = payload.toString();
        if (value == null) {
            return "";
        }
        String trimmed = value.trim();
        if (trimmed.startsWith("{") && trimmed.endsWith("}")) {
            try {
                return extractName(new Gson().fromJson(trimmed, Map.class));
            } catch (Exception ignored) {
                return trimmed;
            }
        }
        return trimmed;
    }

    /**
     * Keys are tried in the given order at the top level, then inside a nested data map; an empty
     * string is returned when none qualifies. A JSON object string is searched the same way via
     * JsonObject, but only at its top level. A string that is not a JSON object, or fails to
     * parse, is returned whole, so abc gives abc.
     */
    private static String firstNonEmptyValue(Object payload, String... keys) {
        if (payload == null) {
            return "";
        }
        if (payload instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) payload;
            for (String key : keys) {
                Object value = map.get(key);
                if (value != null) {
                    String text = value.toString();
                    if (!text.isEmpty() && !"null".equalsIgnoreCase(text)) {
                        return text;
                    }
                }
            }
            Object data = map.get("data");
            if (data instanceof Map) {
                return firstNonEmptyValue(data, keys);
            }
            return "";
        }
        String value = payload.toString();
        if (value == null) {
            return "";
        }
        String trimmed = value.trim();
        if (trimmed.isEmpty() || "null".equalsIgnoreCase(trimmed)) {
            return "";
        }
        if (trimmed.startsWith("{") && trimmed.endsWith("}")) {
            try {
                JsonObject root = new Gson().fromJson(trimmed, JsonObject.class);
                if (root != null) {
                    for (String key : keys) {
                        JsonElement element = root.get(key);
                        if (element != null && !element.isJsonNull()) {
                            // getAsString throws for a nested object or array. The catch below
                            // then returns the whole trimmed string.
                            String text = element.getAsString();
                            if (!text.isEmpty() && !"null".equalsIgnoreCase(text)) {
                                return text;
                            }
                        }
                    }
                    return "";
                }
            } catch (Exception ignored) {
                return trimmed;
            }
        }
        return trimmed;
    }

    /**
     * Every normal reply gets a newly generated id and no action name. BridgeMeta carries the
     * request id the page uses to match it.
     */
    @SuppressWarnings("unchecked")
    private static void sendResponse(ComeAppBridge bridge, String messageId, Object payload) {
        bridge.sendToJs(new BridgeMessage(
                "response",
                null,
                bridge.generateId(),
                payload,
                new BridgeMeta(messageId),
                null,
                null
        ));
    }

    /**
     * Events are not answers to a request: the name goes in the action slot and BridgeMeta is
     * built without a request id.
     */
    @SuppressWarnings("unchecked")
    private static void sendEvent(ComeAppBridge bridge, String name, Object payload) {
        bridge.sendToJs(new BridgeMessage(
                "event",
                name,
                bridge.generateId(),
                payload,
                new BridgeMeta(),
                null,
                null
        ));
    }

    /**
     * Precedence: a nested data map replaces the outer map entirely. Otherwise a key or name field
     * stores one value, with a missing value stored as empty text. Otherwise every non-null entry
     * is stored under its string key, so {lang: en, theme: dark} stores two entries. JSON object
     * strings are parsed first, parse errors are ignored, and other strings store nothing.
     */
    @SuppressWarnings("unchecked")
    private static void storeEntries(Context context, Object payload) {
        if (payload == null) {
            return;
        }
        if (payload instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) payload;
            Object data = map.get("data");
            if (data instanceof Map) {
                storeEntries(context, data);
                return;
            }
            Object key = map.get("key");
            if (key == null) {
                key = map.get("name");
            }
            if (key != null) {
                Object value = map.get("value");
                TokenStore.saveStorageValue(context, key.toString(), value == null ? "" : value.toString());
                return;
            }
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    TokenStore.saveStorageValue(context, entry.getKey().toString(), entry.getValue().toString());
                }
            }
            return;
        }
        String value = payload.toString();
        if (value == null) {
            return;
        }
        String trimmed = value.trim();
        if (trimmed.startsWith("{") && trimmed.endsWith("}")) {
            try {
                Map parsed = new Gson().fromJson(trimmed, Map.class);
                storeEntries(context, parsed);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * tg is the only alias. Everything else is trimmed and lower-cased as it is, and null becomes
     * empty.
     */
    private static String normalizeShareType(String type) {
        String value = type == null ? "" : type.trim().toLowerCase();
        if ("tg".equals(value)) {
            return "telegram";
        }
        return value;
    }

    /**
     * Trims both strings and compares them lower-cased. A null or empty target gives false, so an
     * empty link never counts as already included.
     */
    private static boolean containsIgnoreCase(String source, String target) {
        if (source == null || target == null) {
            return false;
        }
        String normalizedSource = source.trim();
        String normalizedTarget = target.trim();
        if (normalizedSource.isEmpty() || normalizedTarget.isEmpty()) {
            return false;
        }
        return normalizedSource.toLowerCase().contains(normalizedTarget.toLowerCase());
    }

    /**
     * Telegram gets an app deep link pinned to the Telegram package, with url blanked when the
     * text already contains the link so it is not shown twice. whatsapp and facebook get their web
     * share URL as a view intent. Any other type gives null.
     */
    private static Intent buildShareIntent(String type, String text, String link) {
        String normalizedType = normalizeShareType(type);
        String safeText = text == null ? "" : text;
        String safeLink = link == null ? "" : link;
        if ("telegram".equals(normalizedType)) {
            String shareText = safeText;
            if (shareText.isEmpty() && !safeLink.isEmpty()) {
                shareText = safeLink;
            }
            String url = safeLink;
            if (containsIgnoreCase(shareText, safeLink)) {
                url = "";
            }
            String deepLink = "tg://msg_url"
                    + "?url=" + Uri.encode(url)
                    + "&text=" + Uri.encode(shareText);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(deepLink));
            intent.setPackage("org.telegram.messenger");
            return intent;
        }
        String url = buildShareUrl(normalizedType, safeText, safeLink);
        if (url != null && !url.isEmpty()) {
            return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        }
        return null;
    }

    /**
     * whatsapp sends only the text, since the link has already been folded into it. facebook
     * shares the link, or the Facebook home page when there is none, with the text as the quote.
     * Every value is URL-encoded.
     */
    private static String buildShareUrl(String type, String text, String link) {
        String normalizedType = normalizeShareType(type);
        String safeText = text == null ? "" : text;
        String safeLink = link == null ? "" : link;
        if ("whatsapp".equals(normalizedType)) {
            return "https://wa.me/?text=" + Uri.encode(safeText);
        }
        if ("telegram".equals(normalizedType)) {
            String shareText = safeText;
            if (shareText.isEmpty() && !safeLink.isEmpty()) {
                shareText = safeLink;
            }
            String url = safeLink;
            if (containsIgnoreCase(shareText, safeLink)) {
                url = "";
            }
            return "https://t.me/share/url?url=" + Uri.encode(url)
                    + "&text=" + Uri.encode(shareText);
        }
        if ("facebook".equals(normalizedType)) {
            String shareUrl = safeLink.isEmpty() ? "https://www.facebook.com" : safeLink;
            return "https://www.facebook.com/sharer/sharer.php?u=" + Uri.encode(shareUrl)
                    + "&quote=" + Uri.encode(safeText);
        }
        return null;
    }

    private static String resolveImageUrl(Object payload) {
        if (!(payload instanceof Map)) {
            return null;
        }
        Map<?, ?> map = (Map<?, ?>) payload;
        String url = firstNonEmptyString(
                map.get("url"),
                map.get("imageUrl"),
                map.get("image"),
                map.get("src")
        );
        String path = firstNonEmptyString(
                map.get("path"),
                map.get("filePath"),
                map.get("relativePath")
        );
        if ((url == null || url.isEmpty()) && path != null && !path.isEmpty()) {
            if (!path.startsWith("http://") && !path.startsWith("https://")) {
                if (path.startsWith("/")) {
                    return "http://localhost:8080" + path;
                }
                return "http://localhost:8080/" + path;
            }
            return path;
        }
        return url;
    }

    /**
     * Copies only values that are present and non-null, so absent keys stay absent rather than
     * becoming null entries.
     */
    private static void copyMapValue(Map source, Map target, String key) {
        if (source == null || target == null || key == null || key.isEmpty()) {
            return;
        }
        Object value = source.get(key);
        if (value != null) {
            target.put(key, value);
        }
    }

    /**
     * Returns a copy, so the caller's map is not changed. A JSON string is parsed first. A failed
     * parse, or any other input type, gives an empty map, which reportAppsFlyerEvent then rejects
     * for lacking an event name.
     */
    private static Map copyToLinkedMap(Object payload) {
        if (payload instanceof Map) {
            return new LinkedHashMap<Object, Object>((Map<Object, Object>) payload);
        }
        if (payload instanceof String) {
            try {
                Object parsed = new Gson().fromJson((String) payload, Map.class);
                if (parsed instanceof Map) {
                    return new LinkedHashMap<Object, Object>((Map<Object, Object>) parsed);
                }
            } catch (Exception ignored) {
            }
        }
        return new LinkedHashMap<Object, Object>();
    }

    /**
     * Works like copyToLinkedMap, except that a non-empty string that fails to parse is kept as
     * one value entry, so abc becomes {value=abc}. Null and blank input give an empty map.
     */
    @SuppressWarnings("unchecked")
    private static Map toLinkedMap(Object payload) {
        Map out = new LinkedHashMap();
        if (payload instanceof Map) {
            out.putAll((Map<Object, Object>) payload);
            return out;
        }
        if (payload instanceof String) {
            String value = ((String) payload).trim();
            if (!value.isEmpty()) {
                try {
                    Object parsed = new Gson().fromJson(value, Map.class);
                    if (parsed instanceof Map) {
                        out.putAll((Map<Object, Object>) parsed);
                        return out;
                    }
                } catch (Exception ignored) {
                    out.put("value", value);
                }
            }
        }
        return out;
    }

    /**
     * Splits the game id into pairs on & and returns the value of the first inviteCode or code
     * key, matched ignoring case. With no such pair, a string containing = gives an empty result
     * and any other string is itself the code. For example, ch=7&code=AB gives AB, ch=7 gives
     * empty, and AB gives AB.
     */
    private static String extractInviteCode(String gameId) {
        if (gameId == null) {
            return "";
        }
        String value = gameId.trim();
        if (value.isEmpty()) {
            return "";
        }
        String[] pairs = value.split("&");
        for (String pair : pairs) {
            int idx = pair.indexOf('=');
            // The lower bound skips pairs with an empty key, such as =x, and the upper bound skips
            // pairs with an empty value, such as code=.
            if (idx > 0 && idx < pair.length() - 1) {
                String key = pair.substring(0, idx).trim();
                String val = pair.substring(idx + 1).trim();
                if (!val.isEmpty() && ("inviteCode".equalsIgnoreCase(key) || "code".equalsIgnoreCase(key))) {
                    return val;
                }
            }
        }
        if (value.contains("=")) {
            return "";
        }
        return value;
    }

    /**
     * Only the signature is shortened, to its first 32 characters plus a marker. A null map logs a
     * single body=<null> line.
     */
    private static void logGuestLoginParams(String channel, String url, Map<String, Object> params) {
        if (params == null) {
            Log.i(TAG_LOGIN, EXTERNAL_TAG_GUEST_LOGIN + " params(" + channel + ") url=" + url + " body=<null>");
            return;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(EXTERNAL_TAG_GUEST_LOGIN).append(" params(").append(channel).append(")");
        sb.append(" url=").append(url);
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            String text = value == null ? "null" : value.toString();
            if ("signature".equals(key) && text.length() > 32) {
                text = text.substring(0, 32) + "...(truncated)";
            }
            sb.append(", ").append(key).append("=").append(text);
        }
        Log.i(TAG_LOGIN, sb.toString());
    }

    /**
     * Strings within maxLen are returned unchanged. With maxLen 1200, a 1500-character body logs
     * its first 1200 characters plus a truncation marker.
     */
    private static String truncateForLog(String text, int maxLen) {
        if (text == null) {
            return "null";
        }
        if (text.length() <= maxLen) {
            return text;
        }
        return text.substring(0, maxLen) + "...(truncated)";
    }

    /**
     * Returns the first value whose trimmed text is neither empty nor the word null in any case.
     * Returns null, not an empty string, when none qualifies.
     */
    private static String firstNonEmptyString(Object... values) {
        for (Object value : values) {
            if (value == null) {
                continue;
            }
            String text = String.valueOf(value).trim();
            if (!text.isEmpty() && !"null".equalsIgnoreCase(text)) {
                return text;
            }
        }
        return null;
    }

    /**
     * Truncates toward zero through intValue, so 1.9 gives 1 and -1.9 gives -1. Values parseNumber
     * cannot read give null.
     */
    private static Integer toInteger(Object value) {
        Number number = parseNumber(value);
        return number == null ? null : number.intValue();
    }

    /**
     * Numbers pass through unchanged. Any other value is parsed from its text as a double, so "0"
     * gives 0.0. Null or unparseable text gives null.
     */
    private static Number parseNumber(Object value) {
        if (value instanceof Number) {
            return (Number) value;
        }
        if (value == null) {
            return null;
        }
        try {
            return Double.parseDouble(value.toString());
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Whole-valued numbers lose their decimal part, so 12345.0 gives 12345 while 1.5 stays 1.5.
     * Null gives an empty string.
     */
    private static String stringify(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            long l = (long) d;
            if (d == l) {
                return String.valueOf(l);
            }
        }
        return value.toString();
    }

    /**
     * Sends login_success with at most uid, userId and loginStatus from a map payload, or with
     * null values when none are present. Failures are logged and never reach the caller.
     */
    private static void reportLoginSuccess(Context context, Object payload) {
        if (context == null) {
            return;
        }
        try {
            Map<String, Object> values = new HashMap<>();
            if (payload instanceof Map) {
                Map map = (Map) payload;
                copyMapValue(map, values, "uid");
                copyMapValue(map, values, "userId");
                copyMapValue(map, values, "loginStatus");
            }
            AppsFlyerLib.getInstance().logEvent(
                    context.getApplicationContext(),
                    "login_success",
                    values.isEmpty() ? null : values
            );
            Log.i(TAG_LOGIN, "AppsFlyer logEvent success: login_success, values=" + values);
        } catch (Exception e) {
            Log.w(TAG_LOGIN, "AppsFlyer logEvent login_success failed: " + e.getMessage());
        }
    }

    /**
     * Accepts snake_case or camelCase names for both fields, snake_case first. Returns false for a
     * null context, a missing or blank event name, or an exception from the library. An absent or
     * empty event value is passed as null.
     */
    @SuppressWarnings("unchecked")
    private static boolean reportAppsFlyerEvent(Context context, Object payload) {
        if (context == null) {
            return false;
        }
        try {
            Map rootMap = copyToLinkedMap(payload);
            Object eventNameObj = rootMap.get("event_name");
            if (eventNameObj == null) {
                eventNameObj = rootMap.get("eventName");
            }
            String eventName = eventNameObj == null ? "" : eventNameObj.toString().trim();
            if (eventName.isEmpty()) {
                return false;
            }
            Object eventValueObj = rootMap.get("event_value");
            if (eventValueObj == null) {
                eventValueObj = rootMap.get("eventValue");
            }
            Map eventValue = toLinkedMap(eventValueObj);
            AppsFlyerLib.getInstance().logEvent(
                    context.getApplicationContext(),
                    eventName,
                    eventValue.isEmpty() ? null : eventValue
            );
            Log.i(TAG_LOGIN, "AppsFlyer logEvent from JSB: " + eventName + ", hasValues=" + !eventValue.isEmpty());
            return true;
        } catch (Exception e) {
            Log.w(TAG_LOGIN, "AppsFlyer JSB report failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * Blocks on the network, so it runs only on the saveImage worker. A non-2xx status or
     * undecodable data throws, and the worker turns that into an error reply. The connection is
     * always disconnected in the finally block.
     */
    private static String downloadAndSaveImage(Context context, String imageUrl) throws IOException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(imageUrl).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod("GET");
            AppConfig.addBundleNameHeader(connection, context);
            connection.connect();
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IllegalStateException("http " + code);
            }
            try (InputStream inputStream = connection.getInputStream()) {
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                if (bitmap == null) {
                    throw new IllegalStateException("decode bitmap failed");
                }
                return saveBitmapToGallery(context, bitmap);
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Inserts a MediaStore row named come_ plus the current millis plus .jpg, then writes the
     * bitmap as JPEG at quality 95. On Android 10 and later the row goes under Pictures/Come and
     * is marked pending while it is written, so other apps do not see a half-written file.
     */
    private static String saveBitmapToGallery(Context context, Bitmap bitmap) throws IOException {
        String fileName = "come_" + System.currentTimeMillis() + ".jpg";
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Come");
            values.put(MediaStore.Images.Media.IS_PENDING, 1);
        }
        // A null uri means the media provider refused the insert; no file has been written at that
        // point.
        Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            throw new IllegalStateException("insert media failed");
        }
        try (OutputStream outputStream = context.getContentResolver().openOutputStream(uri)) {
            if (outputStream == null) {
                throw new IllegalStateException("open output stream failed");
            }
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 95, outputStream)) {
                throw new IllegalStateException("compress image failed");
            }
            outputStream.flush();
        }
        // Clearing IS_PENDING publishes the finished image. Older versions never set the flag and
        // need no update.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues publish = new ContentValues();
            publish.put(MediaStore.Images.Media.IS_PENDING, 0);
            context.getContentResolver().update(uri, publish, null, null);
        }
        return uri.toString();
    }

    /**
     * Each store is cleared in its own try block that catches Throwable, so a failure in one is
     * logged and does not stop the others. Cookies are flushed after removal so the cleared cookie
     * store is written out.
     */
    public static void clearWebData(Context context) {
        if (context == null) {
            return;
        }
        Context appContext = context.getApplicationContext();
        try {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookies(null);
            cookieManager.flush();
        } catch (Throwable t) {
            Log.w(TAG_LOGIN, "clearPersistentWebData cookies failed: " + t.getMessage());
        }
        try {
            WebStorage.getInstance().deleteAllData();
        } catch (Throwable t) {
            Log.w(TAG_LOGIN, "clearPersistentWebData webStorage failed: " + t.getMessage());
        }
        try {
            WebViewDatabase webViewDatabase = WebViewDatabase.getInstance(appContext);
            webViewDatabase.clearFormData();
            webViewDatabase.clearHttpAuthUsernamePassword();
            webViewDatabase.clearUsernamePassword();
        } catch (Throwable t) {
            Log.w(TAG_LOGIN, "clearPersistentWebData webViewDatabase failed: " + t.getMessage());
        }
    }
}
