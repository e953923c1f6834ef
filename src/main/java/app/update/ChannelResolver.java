/*
 * Works out this install's distribution channel once per process and caches it. It tries a channel
 * read from the installed APK file, then the CHANNEL and FLAVOR fields on AppBuildConfig, and
 * finally the literal internal. It records which source won, for logging. getChannel is the only
 * entry point and always triggers resolution first.
 */
package app.update;

import app.apk.ApkSignatureReader;
import app.apk.AppBuildConfig;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

public abstract class ChannelResolver {
    /**
     * volatile lets the unlocked fast path in resolveChannel see a value written inside the lock.
     * A non-null value means resolution is done.
     */
    private static volatile String cachedChannel;
    private static volatile String channelSource;

    private static void resolveChannel(Context context) {
        if (cachedChannel != null) {
            return;
        }
        // Double-checked locking: the second check stops two threads that both passed the first
        // check from resolving and logging twice.
        synchronized (ChannelResolver.class) {
            if (cachedChannel != null) {
                return;
            }
            String channel = readApkChannel(context);
            channelSource = "apk_cnl";
            if (TextUtils.isEmpty(channel)) {
                channel = readBuildChannel();
                channelSource = "build_config";
            }
            if (TextUtils.isEmpty(channel)) {
                channel = "internal";
                channelSource = "fallback";
            }
            // Assigned last, after channelSource, so a reader that sees cachedChannel non-null
            // also sees the source set.
            cachedChannel = channel == null ? "" : channel.trim();
            Log.i("UpdatePolicy", "resolved channel=" + cachedChannel + ", source=" + channelSource);
        }
    }

    private static String readApkChannel(Context context) {
        if (context == null) {
            return "";
        }
        try {
            String apkPath = context.getPackageCodePath();
            // getPackageCodePath is preferred; ApplicationInfo.sourceDir is consulted only when it
            // is empty.
            if (TextUtils.isEmpty(apkPath) && context.getApplicationInfo() != null) {
                apkPath = context.getApplicationInfo().sourceDir;
            }
            if (TextUtils.isEmpty(apkPath)) {
                return "";
            }
            return ApkSignatureReader.readChannel(apkPath);
        } catch (Throwable e) {
            Log.w("UpdatePolicy", "read cnl failed: " + e.getMessage());
            return "";
        }
    }

    private static String readBuildChannel() {
        try {
            // Reflection lets this work whether or not AppBuildConfig declares CHANNEL or FLAVOR;
            // a missing field throws and is ignored. Static fields are read with a null receiver.
            Object channelField = AppBuildConfig.class.getField("CHANNEL").get(null);
            if (channelField instanceof String) {
                String value = ((String) channelField).trim();
                if (!value.isEmpty()) return value;
            }
        } catch (Throwable ignored) {
        }
        try {
            Object flavorField = AppBuildConfig.class.getField("FLAVOR").get(null);
            if (flavorField instanceof String) {
                return ((String) flavorField).trim();
            }
        } catch (Throwable ignored) {
        }
        return "";
    }

    public static String getChannel(Context context) {
        resolveChannel(context);
        return cachedChannel;
    }
}
