/*
 * Starts the update for a decision, either as an in-app download or by opening the update URL in a
 * browser. It tries the preferred route first and the other as a fallback. Results go to an
 * optional callback: onSuccess reports which channel worked with a download id (-1 for the
 * browser), and onFailure gives a reason code. Everything runs synchronously on the caller's
 * thread.
 */
package app.update;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public abstract class UpdateNavigator {
    public interface UpdateCallback {
        /**
         * When the channel is internal, downloadId is the positive in-app task id; when it is
         * external, downloadId is -1.
         */
        void onSuccess(String channel, long downloadId);

        void onFailure(String reason);
    }

    /**
     * Browser URLs get update_source=app and delivery=external appended; a URL ending in a.apk
     * with no query becomes a.apk?update_source=app&delivery=external. If parsing fails, the URL
     * is returned unchanged.
     */
    private static String appendTrackingParams(String updateUrl) {
        try {
            Uri uri = Uri.parse(updateUrl);
            return uri.buildUpon().appendQueryParameter("update_source", "app").appendQueryParameter("delivery", DownloadChannel.EXTERNAL.getValue()).build().toString();
        } catch (Exception e) {
            return updateUrl;
        }
    }

    public static boolean openUrlInBrowser(Context context, String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // NEW_TASK is needed because the context may be an application context, which cannot
            // start an activity without it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    public static void startUpdate(Context context, UpdateDecision decision, UpdateCallback callback) {
        // Decisions from a failed or rejected fetch carry null info and stop here with
        // invalid_input.
        if (context == null || decision == null || decision.getInfo() == null) {
            if (callback != null) {
                callback.onFailure("invalid_input");
            }
            return;
        }

        String updateUrl = decision.getInfo().getUpdateUrl();
        if (updateUrl == null || updateUrl.trim().isEmpty()) {
            if (callback != null) {
                callback.onFailure("empty_update_url");
            }
            return;
        }

        DownloadChannel preferredChannel = decision.getInfo().getPreferredChannel();
        if (preferredChannel == DownloadChannel.INTERNAL) {
            long downloadId = startInternalDownload(context, updateUrl);
            // Only a positive id counts as started; zero or a negative id falls through to the
            // browser.
            if (downloadId > 0) {
                if (callback != null) {
                    callback.onSuccess(DownloadChannel.INTERNAL.getValue(), downloadId);
                }
                return;
            }
            // The browser gets the URL with tracking parameters added, while the in-app download
            // always gets the URL untouched.
            String fallbackUrl = appendTrackingParams(updateUrl);
            if (openUrlInBrowser(context, fallbackUrl)) {
                if (callback != null) {
                    callback.onSuccess(DownloadChannel.EXTERNAL.getValue(), -1L);
                }
                return;
            }
            if (callback != null) {
                callback.onFailure("internal_and_external_failed");
            }
            return;
        }

        // Any preferred channel other than INTERNAL takes this browser-first path.
        String externalUrl = appendTrackingParams(updateUrl);
        if (openUrlInBrowser(context, externalUrl)) {
            if (callback != null) {
                callback.onSuccess(DownloadChannel.EXTERNAL.getValue(), -1L);
            }
            return;
        }

        long downloadId = startInternalDownload(context, updateUrl);
        if (downloadId > 0) {
            if (callback != null) {
                callback.onSuccess(DownloadChannel.INTERNAL.getValue(), downloadId);
            }
            return;
        }

        if (callback != null) {
            callback.onFailure("external_and_internal_failed");
        }
    }

    /**
     * Exceptions are logged and mapped to -1 so callers need only the positive-id check.
     * Non-positive ids from the downloader are returned as they are.
     */
    private static long startInternalDownload(Context context, String updateUrl) {
        try {
            long downloadId = UpdateDownloader.startDownload(context, updateUrl);
            if (downloadId > 0) {
                Log.i("UpdatePolicy", "startInternalDownload started by in-app downloader: taskId=" + downloadId + ", url=" + updateUrl);
                return downloadId;
            }
            return downloadId;
        } catch (Exception e) {
            Log.w("UpdatePolicy", "startInternalDownload failed: " + e.getMessage(), e);
            return -1L;
        }
    }
}
