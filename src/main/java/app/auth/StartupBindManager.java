/*
 * Runs the app's startup and post-login background work against the configured API. On first start
 * it settles an AppsFlyer id (cached, then from the SDK, then a random UUID) and resolves a game
 * id. If no access or refresh token is stored and guest auto-login is not switched off, it posts a
 * guest login whose tokens go into TokenStore. Once an access token exists, it gets an FCM token
 * (cached, or awaited from Firebase for up to 5 seconds) and posts the FCM bind and then the AF-id
 * bind, with that token as Authorization. State is kept in one SharedPreferences file and in
 * TokenStore. bindAfterLoginSuccess repeats the two binds after a login, and refreshGuestLogin
 * reruns the guest login on the caller's thread.
 */
package app.auth;

import app.apk.ApkSignatureReader;

import logging.LoggerRegistry;

import app.config.AppConfig;

import com.google.gson.Gson;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 启动阶段管理类：
 * - 自动 guest/login 获取 token（如有缓存则跳过）
 * - afid 绑定
 * - fcm token 绑定
 *
 * 注意：该类不做 Activity 页面跳转。
 */
public abstract class StartupBindManager {

    private static final String TAG = "Login";
    /**
     * Name of the SharedPreferences file that holds af_id, fcm_token and game_id, and the
     * af_organic value read by bindAfId.
     */
    private static final String PREFS_LAUNCH = "come_bridge";
    private static final String KEY_AF_ID = "af_id";
    private static final String KEY_FCM_TOKEN = "fcm_token";
    private static final String KEY_GAME_ID = "game_id";

    /**
     * Each path is appended directly to the base URL from AppConfig, with no separator handling.
     */
    private static final String PATH_GUEST_LOGIN = "/user/auth/v1/guest/login";

    private static final String PATH_AFID_BIND = "/user/v1/user/afid/bind";
    private static final String PATH_FCM_BIND = "/user/v1/user/fcmToken/bind";

    /**
     * Applied as both connect and read timeout to every request in this class.
     */
    private static final int CONNECT_TIMEOUT_MS = 15_000;
    private static final int READ_TIMEOUT_MS = 15_000;
    /**
     * Set by the first startWithCallback call so the startup flow runs once per process. Only this
     * class can touch it, and it is never cleared, so a run that failed is not retried until the
     * process restarts.
     */
    private static final AtomicBoolean sStarted = new AtomicBoolean(false);
    private static final AtomicBoolean sPending = new AtomicBoolean(false);

    /**
     * Shortens a token for logs. Null or empty gives "<empty>", and 16 or fewer chars are fully
     * hidden. A 40-char token shows its first 8 chars, "...", its last 6 chars, then "(len=40)".
     */
    private static String maskToken(String token) {
        if (token == null || token.isEmpty()) return "<empty>";
        int len = token.length();
        if (len <= 16) return "***(len=" + len + ")";
        return token.substring(0, 8) + "..." + token.substring(len - 6) + "(len=" + len + ")";
    }

    /**
     * Keeps the first maxLen chars and marks the cut. Null becomes the text "null", so it is safe
     * to concatenate into log lines.
     */
    private static String truncate(String value, int maxLen) {
        if (value == null) return "null";
        if (value.length() <= maxLen) return value;
        return value.substring(0, maxLen) + "...(truncated)";
    }

    /**
     * Not guarded by sStarted, so each call starts its own thread and sends its own pair of binds.
     * Unlike startWithCallback, it has no UUID fallback: if neither prefs nor the SDK give an AF
     * id, the AF-id bind is skipped.
     */
    public static void bindAfterLoginSuccess(Context context) {
        if (context == null) return;
        // The thread keeps the application context instead of the caller's context, which may be
        // an Activity.
        Context appContext = context.getApplicationContext();
        new Thread(() -> {
            try {
                String apiBase = AppConfig.getApiBaseUrl(appContext);
                if (apiBase == null || apiBase.isEmpty()) {
                    Log.w(TAG, "loginSuccess bind skip: apiBase empty");
                    return;
                }
                SharedPreferences prefs = appContext.getSharedPreferences(PREFS_LAUNCH, Context.MODE_PRIVATE);
                String afId = prefs.getString(KEY_AF_ID, null);
                if (afId == null || afId.isEmpty()) {
                    String sdkAfId = null;
                    try {
                        sdkAfId = AppsFlyerLib.getInstance().getAppsFlyerUID(appContext);
                    } catch (Exception ignored) {}
                    // The SDK id is written back only when it is non-empty, so a later call can
                    // still try the SDK again.
                    if (sdkAfId != null && !sdkAfId.isEmpty()) {
                        prefs.edit().putString(KEY_AF_ID, sdkAfId).apply();
                    }
                    afId = sdkAfId;
                }
                // May block this thread for up to 5 seconds while Firebase is asked for a token.
                String fcmToken = fetchFcmToken(prefs);
                Log.i(TAG, "loginSuccess bind start, hasAfId=" + (afId != null && !afId.isEmpty())
                        + ", hasFcmToken=" + (fcmToken != null && !fcmToken.isEmpty()));

                if (fcmToken != null && !fcmToken.isEmpty()) {
                    // bindFcmToken reads the Authorization value from TokenStore itself, so it
                    // uses whatever access token is stored at that moment.
                    bindFcmToken(appContext, apiBase, fcmToken, prefs);
                } else {
                    Log.w(TAG, "loginSuccess fcm bind skip: token empty");
                }

                if (afId != null && !afId.isEmpty()) {
                    bindAfId(appContext, apiBase, afId, prefs);
                } else {
                    Log.w(TAG, "loginSuccess afid bind skip: afid empty");
                }
            } catch (Exception e) {
                // Any exception ends this thread after logging, and the binds are not retried.
                Log.e(TAG, "bindAfIdAndFcmAfterLoginSuccess exception", e);
            }
        }, "loginSuccess-bind").start();
    }

    /**
     * Called once per startWithCallback call. It runs at once on the caller's thread if startup
     * already ran; otherwise it runs on the worker thread after the token bootstrap and before the
     * binds.
     */
    public interface BindCallback {
        void onComplete();
    }

    /**
     * Fire-and-forget form of startWithCallback with no completion notice.
     */
    public static void start(Context context) {
        startWithCallback(context, null);
    }

    public static void startWithCallback(Context context, BindCallback callback) {
        if (context == null) return;

        // Only the first caller wins this compare-and-set and runs the flow.
        if (!sStarted.compareAndSet(false, true)) {
            // Later callers are released immediately, even if the first run has not finished its
            // login yet.
            if (callback != null) {
                callback.onComplete();
            }
            return;
        }

        final Context appContext = context.getApplicationContext();
        new Thread(() -> {
            try {
                SharedPreferences prefs = appContext.getSharedPreferences(PREFS_LAUNCH, Context.MODE_PRIVATE);
                // 读取或生成 afid
                String afId = prefs.getString(KEY_AF_ID, null);
                // The AF id is taken from the cache first, then from the AppsFlyer SDK, then from
                // a random UUID, so afId is always non-empty after this block.
                if (afId == null || afId.isEmpty()) {
                    String sdkAfId = null;
                    try {
                        sdkAfId = AppsFlyerLib.getInstance().getAppsFlyerUID(appContext);
                    } catch (Exception ignored) {}
                    if (sdkAfId == null || sdkAfId.isEmpty()) {
                        sdkAfId = UUID.randomUUID().toString();
                    }
                    afId = sdkAfId;
                }
                // Written back on every run, so bindAfterLoginSuccess and later starts reuse the
                // same id.
                prefs.edit().putString(KEY_AF_ID, afId).apply();
                String gameId = resolveGameId(appContext, prefs);
                Log.i(TAG, "StartupBindManager resolved gameId=" + (gameId.isEmpty() ? "<empty>" : gameId));

                String apiBase = AppConfig.getApiBaseUrl(appContext);
                if (apiBase == null || apiBase.isEmpty()) {
                    Log.w(TAG, "StartupBindManager skip: apiBase empty");
                    if (callback != null) callback.onComplete();
                    return;
                }

                // A refresh token alone also skips guest login. In that case hasAccessToken stays
                // false, and the binds are skipped at the check below.
                String accessToken = TokenStore.getAccessToken(appContext);
                String freshToken = TokenStore.getFreshToken(appContext);
                boolean hasAccessToken = accessToken != null && !accessToken.isEmpty();
                boolean hasFreshToken = freshToken != null && !freshToken.isEmpty();
                boolean guestAutoLoginOut = TokenStore.isGuestAutoLoginOut(appContext);
                Log.i(TAG, "StartupBindManager token bootstrap: hasAccessToken=" + hasAccessToken
                        + ", hasFreshToken=" + hasFreshToken + ", guestAutoLoginOut=" + guestAutoLoginOut);

                // 有 token 就直接跳过启动期自动登录
                if (!hasAccessToken && !hasFreshToken) {
                    // The flag is stored by TokenStore, and performAutoLogin clears it after a
                    // login that returns an access token. While it is set, startup stops here and
                    // leaves login to the user.
                    if (guestAutoLoginOut) {
                        Log.i(TAG, "StartupBindManager auto guest/login skipped: manual login required");
                        if (callback != null) callback.onComplete();
                        return;
                    }
                    // performAutoLogin returns "" on any failure, which leaves hasAccessToken
                    // false.
                    accessToken = performAutoLogin(appContext, apiBase, DeviceIdProvider.getDeviceIdValue(appContext),
                            gameId, prefs);
                    hasAccessToken = accessToken != null && !accessToken.isEmpty();
                }

                // The callback fires before the binds, so the caller does not wait on the FCM
                // fetch, the 5-second attribution wait or the two requests.
                if (callback != null) {
                    callback.onComplete();
                }

                if (!hasAccessToken) {
                    Log.i(TAG, "StartupBindManager bind skipped: access_token empty");
                    return;
                }

                String fcmToken = fetchFcmToken(prefs);

                // The FCM bind needs a fetched token. The AF-id bind below always runs here
                // because afId was made non-empty above.
                if (fcmToken != null && !fcmToken.isEmpty()) {
                    bindFcmToken(appContext, apiBase, fcmToken, prefs);
                }
                bindAfId(appContext, apiBase, afId, prefs);
            } catch (Exception e) {
                Log.e(TAG, "StartupBindManager start exception", e);
            }
        }).start();
    }

    /**
     * Posts a guest login and returns the access token, or "" on any failure. Each failure is
     * reported through LoggerRegistry with a short reason. On success it stores the tokens in
     * TokenStore, logs an AppsFlyer login_success event and reports success.
     */
    private static String performAutoLogin(Context context, String apiBase, String deviceId, String gameId, SharedPreferences prefs) {
        HttpURLConnection connection = null;
        try {
            String url = apiBase + PATH_GUEST_LOGIN;
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("User-Agent", "okhttp/5.2.1");
            AppConfig.addBundleNameHeader(connection, context);
            connection.setDoOutput(true);
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);

            Map<String, Object> body = new LinkedHashMap<>();
            body.put("deviceId", deviceId);
            // Build.BRAND is sent as deviceInfo, with "android" used when it is null.
            String deviceInfo = android.os.Build.BRAND;
            if (deviceInfo == null) {
                deviceInfo = "android";
            }
            body.put("deviceInfo", deviceInfo);
            body.put("countryCode", "in");

            // The same seconds value is signed together with deviceId and sent as timeStamp, so
            // the two must stay in step.
            long timeStamp = System.currentTimeMillis() / 1000;
            String signature = RsaEncryptHelper.encryptSigned(deviceId, timeStamp);
            body.put("signature", signature);
            body.put("timeStamp", timeStamp);
            body.put("distinctId", deviceId);

            // The invite code is taken from the game id; the field is left out when
            // parseInviteCode returns "".
            String inviteCode = parseInviteCode(gameId);
            if (!inviteCode.isEmpty()) {
                body.put("inviteCode", inviteCode);
            }

            // logParams prints every body field and shortens only the signature.
            logParams("startup", url, body);
            String bodyJson = new Gson().toJson(body);
            Log.i(TAG, "guest/login request url=" + url
                    + ", ua=okhttp/5.2.1"
                    + ", contentType=application/json; charset=utf-8"
                    + ", BundleNameKey=" + AppConfig.getBundleName(context)
                    + ", distinctId=" + deviceId
                    + ", gameId=" + (gameId == null || gameId.isEmpty() ? "<empty>" : gameId)
                    + ", inviteCode=" + (inviteCode.isEmpty() ? "<empty>" : inviteCode)
                    + ", timeStamp=" + timeStamp
                    + ", body=" + truncate(bodyJson, 1200));

            try (OutputStream os = connection.getOutputStream()) {
                os.write(bodyJson.getBytes(StandardCharsets.UTF_8));
            }

            // getResponseCode completes the request. readBody picks the input or error stream from
            // this status.
            int status = connection.getResponseCode();
            String responseBody = readBody(connection, status);
            Log.i(TAG, "guest/login response http=" + status + ", bodyLength=" + (responseBody == null ? 0 : responseBody.length()));

            // A non-2xx status or an empty body counts as failure and is reported as "http
            // <status>".
            if (status < 200 || status >= 300 || responseBody == null || responseBody.isEmpty()) {
                LoggerRegistry.getLogger().reportGuestLoginFailure("http " + status, deviceId);
                return "";
            }

            // Gson parses into a plain Map, so JSON numbers arrive as Double; that is why code is
            // checked through Number. A missing or non-numeric code is not treated as failure.
            Map<String, Object> responseJson = (Map<String, Object>) new Gson().fromJson(responseBody, Map.class);
            if (responseJson == null) {
                Log.w(TAG, "guest/login parse failed: empty response json");
                LoggerRegistry.getLogger().reportGuestLoginFailure("empty response", deviceId);
                return "";
            }
            Object codeObj = responseJson.get("code");
            if (codeObj instanceof Number && ((Number) codeObj).intValue() != 0) {
                LoggerRegistry.getLogger().reportGuestLoginFailure("biz code=" + codeObj, deviceId);
                return "";
            }

            Object dataObj = responseJson.get("data");
            if (!(dataObj instanceof Map)) {
                LoggerRegistry.getLogger().reportGuestLoginFailure("no data", deviceId);
                return "";
            }
            Map<String, Object> data = (Map<String, Object>) dataObj;
            // Both camelCase and snake_case token keys are accepted, and the camelCase key is
            // tried first.
            Object accessTokenObj = data.get("accessToken");
            if (accessTokenObj == null) accessTokenObj = data.get("access_token");
            Object refreshTokenObj = data.get("refreshToken");
            if (refreshTokenObj == null) refreshTokenObj = data.get("refresh_token");

            String accessToken = accessTokenObj == null ? "" : accessTokenObj.toString();
            // The guest auto-login flag is cleared only when an access token was actually stored.
            if (!accessToken.isEmpty()) {
                TokenStore.setAccessToken(context, accessToken);
                TokenStore.setGuestAutoLoginOut(context, false);
                Log.i(TAG, "guest/login startup saveAccessToken: " + maskToken(accessToken));
            }
            if (refreshTokenObj != null && !refreshTokenObj.toString().isEmpty()) {
                TokenStore.setFreshToken(context, refreshTokenObj.toString());
            }
            // String.valueOf on a Gson-parsed number gives decimal form; for example, a JSON uid
            // of 123 becomes "123.0".
            String uid = data.get("uid") == null ? "" : String.valueOf(data.get("uid"));
            logLoginSuccess(context, uid, deviceId, "startup");
            // 上报登录成功埋点
            LoggerRegistry.getLogger().reportGuestLoginSuccess(uid, accessToken, deviceId);
            return accessToken;
        } catch (Exception e) {
            Log.e(TAG, "StartupBindManager performAutoLogin exception", e);
            // 上报登录异常埋点
            LoggerRegistry.getLogger().reportGuestLoginFailure(e.getMessage(), deviceId);
            return "";
        } finally {
            // Runs on every path, including early returns and exceptions.
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Posts the FCM token. The result is only logged: the status is not checked, and exceptions
     * end in a log line without retry.
     */
    private static void bindFcmToken(Context context, String apiBase, String fcmToken, SharedPreferences prefs) {
        HttpURLConnection connection = null;
        try {
            String url = apiBase + PATH_FCM_BIND;
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("User-Agent", "okhttp/5.2.1");
            AppConfig.addBundleNameHeader(connection, context);
            // The stored access token is sent as the raw Authorization value with no scheme
            // prefix. The header is left out when no token is stored.
            String auth = TokenStore.getAccessToken(context);
            if (auth != null && !auth.isEmpty()) {
                connection.setRequestProperty("Authorization", auth);
            }
            connection.setDoOutput(true);
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);

            Map<String, Object> body = new LinkedHashMap<>();
            body.put("fcmToken", fcmToken);
            body.put("fcmDeviceType", 2);
            body.put("appId", context.getPackageName());

            String bodyJson = new Gson().toJson(body);
            boolean hasAuth = auth != null && !auth.isEmpty();
            Log.i(TAG, "fcmToken/bind request url=" + url + ", BundleNameKey=" + AppConfig.getBundleName(context)
                    + ", hasAuthorization=" + hasAuth
                    + ", authorization=" + maskToken(auth)
                    + ", body=" + truncate(bodyJson, 1000));
            try (OutputStream os = connection.getOutputStream()) {
                os.write(bodyJson.getBytes(StandardCharsets.UTF_8));
            }

            int status = connection.getResponseCode();
            String responseBody = readBody(connection, status);
            Log.i(TAG, "fcmToken/bind response http=" + status + ", hasAuthorization=" + hasAuth
                    + ", body=" + truncate(responseBody, 1000));
        } catch (Exception e) {
            Log.e(TAG, "StartupBindManager fcmToken/bind exception", e);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Gets an invite code from the game id. Examples: "inviteCode=AB12&x=1" gives "AB12",
     * "CODE=XY" gives "XY" because keys ignore case, "a=1&b=2" gives "", and "AB12" with no '=' is
     * returned whole. The first matching pair wins.
     */
    private static String parseInviteCode(String gameId) {
        if (gameId == null) return "";
        String normalized = gameId.trim();
        if (normalized.isEmpty()) return "";
        String[] pairs = normalized.split("&");
        for (String pair : pairs) {
            int idx = pair.indexOf('=');
            // idx <= 0 skips pairs with an empty key such as "=v", and idx at the last char skips
            // pairs with an empty value such as "k=".
            if (idx <= 0 || idx >= pair.length() - 1) continue;
            String key = pair.substring(0, idx).trim();
            String value = pair.substring(idx + 1).trim();
            if (value.isEmpty()) continue;
            if ("inviteCode".equalsIgnoreCase(key) || "code".equalsIgnoreCase(key)) {
                return value;
            }
        }
        // Any '=' marks the string as query form, so an unmatched one gives "" instead of the
        // whole string.
        if (normalized.contains("=")) return "";
        return normalized;
    }

    /**
     * Posts the AF id along with the organic flag and the device id as advertisingId. The outcome
     * is reported with the HTTP status, or with -1 and the exception message on failure.
     */
    private static void bindAfId(Context context, String apiBase, String afId, SharedPreferences prefs) {
        HttpURLConnection connection = null;
        try {
            String url = apiBase + PATH_AFID_BIND;
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("User-Agent", "okhttp/5.2.1");
            AppConfig.addBundleNameHeader(connection, context);
            String auth = TokenStore.getAccessToken(context);
            if (auth != null && !auth.isEmpty()) {
                connection.setRequestProperty("Authorization", auth);
            }
            connection.setDoOutput(true);
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);

            Map<String, Object> body = new LinkedHashMap<>();
            body.put("afid", afId);
            body.put("deviceType", 2);
            body.put("appId", context.getPackageName());

            // Wait briefly for the AppsFlyer conversion callback before bind.
            Log.i(TAG, "afid/bind wait AppsFlyer conversion: timeoutMs=5000");
            // Blocks up to 5 seconds. The result is only logged, and the request goes ahead
            // whether or not conversion data arrived.
            boolean conversionReady = AttributionWaiter.awaitConversion(5000L);
            // Defaults to 1 when no value has been stored under af_organic.
            int organic = prefs.getInt("af_organic", 1);
            body.put("organic", organic);
            body.put("advertisingId", DeviceIdProvider.getDeviceIdValue(context));

            String bodyJson = new Gson().toJson(body);
            boolean hasAuth = auth != null && !auth.isEmpty();
            Log.i(TAG, "afid/bind request url=" + url + ", BundleNameKey=" + AppConfig.getBundleName(context)
                    + ", hasAuthorization=" + hasAuth
                    + ", authorization=" + maskToken(auth)
                    + ", organic=" + organic
                    + ", conversionReady=" + conversionReady
                    + ", body=" + truncate(bodyJson, 1000));
            try (OutputStream os = connection.getOutputStream()) {
                os.write(bodyJson.getBytes(StandardCharsets.UTF_8));
            }

            int status = connection.getResponseCode();
            String responseBody = readBody(connection, status);
            Log.i(TAG, "afid/bind response http=" + status + ", hasAuthorization=" + hasAuth
                    + ", body=" + truncate(responseBody, 1000));
            // 上报 afid/bind 接口埋点
            LoggerRegistry.getLogger().reportAfIdBind(status, responseBody, afId);
        } catch (Exception e) {
            Log.e(TAG, "StartupBindManager afid/bind exception", e);
            // 上报 afid/bind 接口异常埋点
            LoggerRegistry.getLogger().reportAfIdBind(-1, e.getMessage(), afId);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Builds one log line from the request body in insertion order, and cuts the signature to 32
     * chars.
     */
    private static void logParams(String scene, String url, Map<String, Object> body) {
        if (body == null) {
            Log.i(TAG, "guest/login params(" + scene + ") url=" + url + " body=<null>");
            return;
        }

        StringBuilder sb = new StringBuilder();
        sb.append("guest/login params(").append(scene).append(")");
        sb.append(" url=").append(url);
        for (Map.Entry<String, Object> entry : body.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            String str = value == null ? "null" : value.toString();
            if ("signature".equals(key) && str.length() > 32) {
                str = str.substring(0, 32) + "...(truncated)";
            }
            sb.append(", ").append(key).append("=").append(str);
        }
        Log.i(TAG, sb.toString());
    }

    /**
     * 通过 AppsFlyer 记录登录成功事件（event_name: login_success）。
     */
    private static void logLoginSuccess(Context context, String uid, String distinctId, String source) {
        // The uid and distinctId are added only when non-empty, while source is always present and
        // is "" when null. A failure from the SDK is only logged and does not affect the login
        // result.
        if (context == null) return;
        try {
            Map<String, Object> eventValues = new LinkedHashMap<>();
            if (uid != null && !uid.isEmpty()) {
                eventValues.put("uid", uid);
            }
            if (distinctId != null && !distinctId.isEmpty()) {
                eventValues.put("distinctId", distinctId);
            }
            eventValues.put("source", source == null ? "" : source);
            AppsFlyerLib.getInstance().logEvent(
                    context.getApplicationContext(),
                    "login_success",
                    eventValues
            );
            Log.i(TAG, "AppsFlyer logEvent success: login_success, source=" + source
                    + ", uid=" + (uid == null || uid.isEmpty() ? "<empty>" : uid)
                    + ", distinctId=" + (distinctId == null || distinctId.isEmpty() ? "<empty>" : distinctId)
                    + ", package=" + context.getPackageName());
        } catch (Exception e) {
            Log.w(TAG, "AppsFlyer logEvent login_success failed: " + e.getMessage());
        }
    }

    /**
     * 阻塞地重新执行 guest/login 获取 token。
     */
    public static String refreshGuestLogin(Context context, String reason) {
        if (context == null) return "";
        Context appContext = context.getApplicationContext();
        try {
            String apiBase = AppConfig.getApiBaseUrl(appContext);
            if (apiBase == null || apiBase.isEmpty()) {
                Log.w(TAG, "refreshGuestLoginBlocking skip: apiBase empty, reason=" + reason);
                return "";
            }
            SharedPreferences prefs = appContext.getSharedPreferences(PREFS_LAUNCH, Context.MODE_PRIVATE);
            String gameId = resolveGameId(appContext, prefs);
            String deviceId = DeviceIdProvider.getDeviceIdValue(appContext);
            Log.i(TAG, "refreshGuestLoginBlocking start: reason=" + reason);
            return performAutoLogin(appContext, apiBase, deviceId, gameId, prefs);
        } catch (Exception e) {
            Log.e(TAG, "refreshGuestLoginBlocking exception: reason=" + reason, e);
            return "";
        }
    }

    /**
     * Returns the cached FCM token, or asks Firebase and waits up to 5 seconds for it. Firebase
     * delivers the listener on the main thread by default, so calling this on the main thread
     * would block until the timeout; callers here run it on worker threads.
     */
    private static String fetchFcmToken(SharedPreferences prefs) {
        String cached = prefs.getString(KEY_FCM_TOKEN, "");
        if (cached != null && !cached.isEmpty()) {
            return cached;
        }
        // The one-element array lets the listener lambda hand back a value while the variable
        // itself stays effectively final.
        final String[] holder = new String[1];
        final java.util.concurrent.CountDownLatch latch = new java.util.concurrent.CountDownLatch(1);
        try {
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(task -> {
                        try {
                            if (task.isSuccessful()) {
                                String token = task.getResult();
                                if (token != null && !token.isEmpty()) {
                                    holder[0] = token;
                                    try {
                                        prefs.edit().putString(KEY_FCM_TOKEN, token).apply();
                                    } catch (Exception e) {
                                        Log.w(TAG, "StartupBindManager save fcm token failed: " + e.getMessage());
                                    }
                                }
                            } else {
                                Throwable t = task.getException();
                                Log.w(TAG, "StartupBindManager fetch fcm token failed: " + (t == null ? "" : t.getMessage()));
                            }
                        } finally {
                            // The count-down is in finally, so the wait ends on success, on
                            // failure and on an exception inside the listener.
                            latch.countDown();
                        }
                    });
            boolean done = latch.await(5, java.util.concurrent.TimeUnit.SECONDS);
            if (!done) {
                // On timeout "" is returned, but a late listener still saves the token, so the
                // next call finds it cached.
                return "";
            }
            return holder[0] == null ? "" : holder[0];
        } catch (Exception e) {
            Log.w(TAG, "StartupBindManager request fcm token exception: " + e.getMessage());
            return "";
        }
    }

    /**
     * Returns the cached game id or reads it from ApkSignatureReader, and never returns null. Only
     * a non-empty result is cached, so an empty read is tried again on the next call.
     */
    private static String resolveGameId(Context context, SharedPreferences prefs) {
        String gameId = prefs.getString(KEY_GAME_ID, "");
        if (gameId != null && !gameId.isEmpty()) {
            return gameId;
        }
        gameId = ApkSignatureReader.getInstalledGameId(context);
        if (gameId != null && !gameId.isEmpty()) {
            prefs.edit().putString(KEY_GAME_ID, gameId).apply();
        }
        return gameId == null ? "" : gameId;
    }

    private static String readBody(HttpURLConnection connection, int statusCode) {
        if (connection == null) return "";
        try {
            // A 2xx status reads the normal stream and any other status reads the error stream.
            // The error stream can be null, in which case Scanner throws and the catch returns "".
            java.io.InputStream is = statusCode >= 200 && statusCode < 300
                    ? connection.getInputStream()
                    : connection.getErrorStream();
            try (java.util.Scanner scanner = new java.util.Scanner(is, StandardCharsets.UTF_8.name())) {
                // The "\A" delimiter matches only at the start of input, so next() returns the
                // whole stream as one token, and an empty stream returns "".
                scanner.useDelimiter("\\A");
                return scanner.hasNext() ? scanner.next() : "";
            }
        } catch (Exception ignored) {
            return "";
        }
    }
}
