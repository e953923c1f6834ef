/*
 * Runs one update check on a background thread and publishes the result. The worker fetches remote
 * info and rejects it when the package or channel does not match this install. It then applies the
 * remote WebView URL to AppConfig and chooses between a blocking mandatory decision and a
 * non-blocking recommended one. Every failure, mismatches included, becomes a non-blocking
 * remote_fetch_failed decision. The decision is stored in DecisionHolder before the listener is
 * called, and the listener runs on the worker thread.
 */
package app.update;

import app.config.AppConfig;

import android.content.Context;
import android.util.Log;

public abstract class UpdateChecker {
    // Returns 1 when the remote version is newer than the local one, otherwise 0.
    private static int compareVersions(String localVersion, String remoteVersion) {
        if (remoteVersion == null || remoteVersion.trim().isEmpty()) {
            return 0;
        }
        if (localVersion == null || localVersion.trim().isEmpty()) {
            return 1;
        }

        int[] localParts = parseVersionParts(localVersion);
        int[] remoteParts = parseVersionParts(remoteVersion);
        // Both arrays always have length 3, so indexing localParts by the remote length stays in
        // range.
        for (int i = 0; i < remoteParts.length; i++) {
            if (remoteParts[i] > localParts[i]) {
                return 1;
            }
            if (remoteParts[i] < localParts[i]) {
                return 0;
            }
        }
        return 0;
    }

    private static int[] parseVersionParts(String version) {
        int[] values = new int[]{0, 0, 0};
        if (version == null) {
            return values;
        }
        String[] parts = version.trim().split("\\.");
        for (int i = 0; i < values.length && i < parts.length; i++) {
            try {
                // The regex drops everything from the first non-digit, so "3-beta" reads as 3. A
                // segment that starts with a non-digit becomes empty and parseInt throws, giving
                // 0; digits beyond int range also throw and give 0. Parts past the third are
                // ignored.
                values[i] = Math.max(Integer.parseInt(parts[i].replaceAll("[^0-9].*$", "")), 0);
            } catch (Exception ignored) {
                values[i] = 0;
            }
        }
        return values;
    }

    public static void checkForUpdate(Context context, ResultListener listener) {
        if (context == null) {
            return;
        }

        // Only the application context is captured by the thread, so an Activity passed in is not
        // held while the request runs.
        Context appContext = context.getApplicationContext();
        Thread thread = new Thread(() -> {
            UpdateDecision decision;
            try {
                UpdateInfo info = BundleInfoClient.fetchBundleInfo(appContext);
                String localPackage = appContext.getPackageName();
                if (!PackageMatcher.matchesPackage(info, localPackage)) {
                    String targetPackage = info.getTargetPackageName();
                    Log.w("UpdatePolicy", "refreshFromServerAsync package mismatch: local="
                            + localPackage + ", target=" + targetPackage);
                    // Thrown to reach the shared catch below, so a mismatch is published as the
                    // same remote_fetch_failed decision as a network error.
                    throw new IllegalStateException("package_mismatch");
                }
                String localChannel = ChannelResolver.getChannel(appContext);
                if (!ChannelMatcher.matchesChannel(info, localChannel)) {
                    String targetChannel = info.getTargetChannel();
                    Log.w("UpdatePolicy", "refreshFromServerAsync channel mismatch: local="
                            + localChannel + ", target=" + targetChannel);
                    throw new IllegalStateException("channel_mismatch");
                }
                // The override is applied only after both matches pass and before the version
                // rules, so it is set even when the decision ends up blocking.
                AppConfig.setOverrideUrl(info.getWebViewUrl());

                int currentVersionCode = BundleInfoClient.getVersionCode(appContext);
                String localBundleVersion = BundleInfoClient.getBundleVersion(appContext);
                String remoteBundleVersion = info.getRemoteBundleVersion();
                int bundleVersionCompare = compareVersions(localBundleVersion, remoteBundleVersion);
                boolean bundleVersionMatched = bundleVersionCompare == 0;

                // Rule order matters. A newer remote bundle version forces a mandatory update only
                // when an update URL exists; otherwise the version code floor is checked. For
                // example, local 1.0.0 against remote 1.1.0 with a URL gives
                // bundle_version_mismatch. The same versions with no URL, and version code 3
                // against a minimum of 5, give below_min_safe_version.
                if (bundleVersionCompare == 1 && info.getUpdateUrl() != null && !info.getUpdateUrl().trim().isEmpty()) {
                    decision = new UpdateDecision(info, UpdateLevel.MANDATORY, true, "bundle_version_mismatch");
                } else if (currentVersionCode < info.getMinVersionCode()) {
                    decision = new UpdateDecision(info, UpdateLevel.MANDATORY, true, "below_min_safe_version");
                } else {
                    decision = new UpdateDecision(info, UpdateLevel.RECOMMENDED, false, "allowed");
                }

                // compareVersions returns 0 for equal and for newer local versions alike, so this
                // warning fires only when the remote version is newer.
                if (!bundleVersionMatched) {
                    Log.w("UpdatePolicy",
                            "bundle version mismatch: local=" + displayVersion(localBundleVersion)
                                    + ", remote=" + displayVersion(remoteBundleVersion)
                                    + ", forceUpdateUrl=" + displayUrl(info.getUpdateUrl())
                                    + ", blocked=" + decision.isBlocked());
                }

                Log.i("UpdatePolicy", "refreshFromServerAsync success: currentVersionCode=" + currentVersionCode
                        + ", localBundleVersion=" + displayVersion(localBundleVersion)
                        + ", remoteBundleVersion=" + displayVersion(remoteBundleVersion)
                        + ", bundleVersionMatched=" + bundleVersionMatched
                        + ", bundleVersionCompare=" + bundleVersionCompare
                        + ", blocked=" + decision.isBlocked()
                        + ", reason=" + decision.getReason()
                        + ", minAllowedVersionCode=" + info.getMinVersionCode()
                        + ", targetPackageName=" + (info.getTargetPackageName() == null || info.getTargetPackageName().trim().isEmpty() ? "<all>" : info.getTargetPackageName())
                        + ", preferredChannel=" + info.getPreferredChannel().getValue()
                        + ", targetChannel=" + info.getTargetChannel()
                        + ", webViewUrl=" + displayUrl(info.getWebViewUrl())
                        + ", updateUrl=" + displayUrl(info.getUpdateUrl()));
            } catch (Exception e) {
                Log.w("UpdatePolicy", "refreshFromServerAsync failed, allow startup: " + e.getMessage());
                // info is null here, so UpdateNavigator.startUpdate rejects this decision with
                // invalid_input.
                decision = new UpdateDecision(null, UpdateLevel.RECOMMENDED, false, "remote_fetch_failed");
            }

            // Stored before the listener runs, so code called from onResult can already read it
            // through DecisionHolder.
            DecisionHolder.setCurrent(decision);
            if (listener != null) {
                listener.onResult(decision);
            }
        });
        // Each call starts its own thread. Overlapping calls race, and the last one to finish is
        // the decision left in DecisionHolder.
        thread.start();
    }

    private static String displayUrl(String url) {
        return url == null || url.trim().isEmpty() ? "<empty>" : url;
    }

    private static String displayVersion(String version) {
        return version == null || version.trim().isEmpty() ? "<empty>" : version.trim();
    }

    /**
     * Called exactly once per check on the worker thread, with either the computed decision or the
     * failure fallback.
     */
    public interface ResultListener {
        void onResult(UpdateDecision decision);
    }
}
