/*
 * Fetches the remote update configuration over HTTP and reads the app's own version identifiers.
 * fetchBundleInfo builds the request URL from AppConfig and sends a GET with a JSON Accept header
 * and the bundle-name header. It reads whichever stream matches the status, logs a shortened body,
 * and hands a 2xx body to BundleInfoParser. getVersionCode and getBundleVersion supply the local
 * side of the comparison done in UpdateChecker. Both swallow failures and return fixed fallbacks
 * rather than throwing.
 */
package app.update;

import app.config.AppConfig;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

public abstract class BundleInfoClient {
    /**
     * Caps log output. With maxLength 600, a 1000-character body is logged as its first 600
     * characters plus the truncation marker; a null body is logged as the literal text null.
     */
    private static String truncateForLog(String source, int maxLength) {
        if (source == null) {
            return "null";
        }
        if (source.length() <= maxLength) {
            return source;
        }
        return source.substring(0, maxLength) + "...(truncated)";
    }

    /**
     * Parses and rebuilds the configured URL without adding any parameters, so the result is the
     * configured value in the form Uri normalises it to.
     */
    private static String buildRequestUrl(Context context) {
        return Uri.parse(AppConfig.getBundleInfoUrl(context))
                .buildUpon()
                .build()
                .toString();
    }

    /**
     * Blocking network call, which UpdateChecker runs on a worker thread. A non-2xx response
     * throws IllegalStateException with a message such as http_503, after its error body has been
     * logged. Parse failures surface from BundleInfoParser as runtime exceptions.
     */
    public static UpdateInfo fetchBundleInfo(Context context) throws IOException {
        HttpURLConnection connection = null;
        try {
            String requestUrl = buildRequestUrl(context);
            Log.i("UpdatePolicy", "fetch bundle info request: " + requestUrl
                    + ", BundleNameKey=" + AppConfig.getBundleName(context));
            URL url = new URL(requestUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept", "application/json");
            AppConfig.addBundleNameHeader(connection, context);
            // Both timeouts are 4000 ms, so a slow connect followed by a slow read can take about
            // 8 seconds before failing.
            connection.setConnectTimeout(4000);
            connection.setReadTimeout(4000);

            int statusCode = connection.getResponseCode();
            // Error responses carry their body on the error stream. getErrorStream may return
            // null, and readStream turns that into an empty string.
            String body = readStream(statusCode >= 200 && statusCode < 300
                    ? connection.getInputStream()
                    : connection.getErrorStream());
            Log.i("UpdatePolicy", "fetch bundle info response: http=" + statusCode
                    + ", body=" + truncateForLog(body, 600));

            if (statusCode < 200 || statusCode >= 300) {
                throw new IllegalStateException("http_" + statusCode);
            }
            return BundleInfoParser.parseBundleInfo(body);
        } finally {
            // Disconnect runs on success and failure alike; connection is still null only if
            // building or opening the URL threw.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public static int getVersionCode(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // The long version code is narrowed to int. The fallback of 1 applies whenever the
            // package lookup throws.
            return (int) info.getLongVersionCode();
        } catch (Exception ignored) {
            return 1;
        }
    }

    public static String getBundleVersion(Context context) {
        // A non-empty bundle_version string resource takes precedence over the manifest
        // versionName.
        String injectedBundleVersion = getStringResource(context, "bundle_version");
        if (!injectedBundleVersion.isEmpty()) {
            return injectedBundleVersion;
        }
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName == null ? "" : info.versionName.trim();
        } catch (Exception ignored) {
            return "";
        }
    }

    private static String getStringResource(Context context, String resourceName) {
        if (context == null || resourceName == null || resourceName.trim().isEmpty()) {
            return "";
        }
        try {
            // getIdentifier returns 0 when no string resource of that name exists in this package.
            int resId = context.getResources().getIdentifier(resourceName, "string", context.getPackageName());
            if (resId == 0) {
                return "";
            }
            String value = context.getString(resId);
            return value == null ? "" : value.trim();
        } catch (Exception ignored) {
            return "";
        }
    }

    private static String readStream(InputStream stream) {
        if (stream == null) {
            return "";
        }
        // "\\A" as delimiter makes the scanner return the whole stream as one token
        Scanner scanner = new Scanner(stream, StandardCharsets.UTF_8.name()).useDelimiter("\\A");
        try {
            return scanner.hasNext() ? scanner.next() : "";
        } finally {
            scanner.close();
        }
    }
}
