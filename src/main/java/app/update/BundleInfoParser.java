/*
 * Turns a JSON response body into an UpdateInfo, accepting both snake_case and camelCase spellings
 * of each field. The payload is read from a nested data object when one is present, otherwise from
 * the root. A non-zero top-level code rejects the whole body. Missing or mistyped fields fall back
 * to empty strings or defaults instead of failing, so only an empty body, malformed JSON, a
 * non-object root or a bad code throw.
 */
package app.update;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public abstract class BundleInfoParser {
    /**
     * Returns the first argument with non-whitespace content, untrimmed. For example, ("", " ",
     * "x") yields "x", and all-blank arguments yield "".
     */
    private static String firstNonBlank(String... values) {
        if (values == null) {
            return "";
        }
        for (String value : values) {
            if (value != null && !value.trim().isEmpty()) {
                return value;
            }
        }
        return "";
    }

    /**
     * A value getAsInt cannot convert, such as the string "abc" or a JSON null, lands in the catch
     * and yields fallback.
     */
    private static int optInt(JsonObject object, String key, int fallback) {
        try {
            if (object.has(key)) {
                return object.get(key).getAsInt();
            }
            return fallback;
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Numbers and booleans come back in their string form. Objects, arrays and JSON null throw
     * inside getAsString and yield "".
     */
    private static String optString(JsonObject object, String key) {
        try {
            if (object.has(key)) {
                JsonElement element = object.get(key);
                return element.getAsString();
            }
            return "";
        } catch (Exception ignored) {
            return "";
        }
    }

    public static UpdateInfo parseBundleInfo(String body) {
        if (body == null || body.trim().isEmpty()) {
            throw new IllegalArgumentException("empty_body");
        }

        JsonObject root = JsonParser.parseString(body).getAsJsonObject();
        JsonElement code = root.get("code");
        // A code that is a non-numeric string makes getAsInt throw NumberFormatException, which
        // propagates to the caller.
        if (code != null && code.isJsonPrimitive() && code.getAsInt() != 0) {
            throw new IllegalArgumentException("non_zero_code");
        }

        JsonObject data = root;
        if (root.has("data") && root.get("data").isJsonObject()) {
            data = root.getAsJsonObject("data");
        }

        // A non-blank force update URL becomes the update URL ahead of appDownloadUrl and
        // updateUrl, and it also sets forceUpdate below.
        String forceUpdateUrl = firstNonBlank(
                optString(data, "force_update_url"),
                optString(data, "forceUpdateUrl")
        );
        String updateUrl = firstNonBlank(
                forceUpdateUrl,
                optString(data, "appDownloadUrl"),
                optString(data, "updateUrl")
        );
        String webviewUrl = firstNonBlank(
                optString(data, "webview_url"),
                optString(data, "webViewUrl")
        );
        String hotUpdateUrl = firstNonBlank(
                optString(data, "hot_update_url"),
                optString(data, "hotUpdateUrl")
        );

        return new UpdateInfo.Builder()
                .setSourceName(forceUpdateUrl.isEmpty() ? "remote" : "bundle_info")
                .setPreferredChannel(DownloadChannel.fromString(firstNonBlank(
                        optString(data, "preferredChannel"),
                        optString(data, "preferred_channel"),
                        DownloadChannel.INTERNAL.getValue()
                )))
                .setMinVersionCode(optInt(data, "minAllowedVersionCode", 1))
                .setTargetPackageName(firstNonBlank(
                        optString(data, "targetPackageName"),
                        optString(data, "packageName"),
                        optString(data, "package")
                ))
                .setTargetChannel(firstNonBlank(
                        optString(data, "targetChannel"),
                        optString(data, "channel")
                ))
                .setUpdateUrl(updateUrl)
                .setForceUpdate(!forceUpdateUrl.isEmpty())
                .setWebViewUrl(webviewUrl)
                .setUseWebview(optInt(data, "client_use_webview", 0))
                .setRemoteBundleVersion(optString(data, "bundle_version"))
                .setHotUpdateUrl(hotUpdateUrl)
                .build();
    }
}
