/*
 * Holds the static helpers that every caller uses to reach the same preference file and the same
 * bundle folder layout. It also makes the start-up decision in getJSBundleFile. That method writes
 * the state as well as reading it, so each call counts as one start: it promotes a pending bundle
 * or rolls back a launched one, and it returns the file path to run.
 */
package com.dordaren;

import android.content.Context;

import java.io.File;

/**
 * The installed hot-update bundles. updateBundle installs a bundle as pending; the first start
 * that runs it marks it launched, and notifyAppReady confirms it. A launched bundle that was
 * never confirmed crashed: the next start records it in the crash history and goes back to the
 * bundle before it.
 */
public final class DordaRen {
    /**
     * Reported as the bundle id when no hot update is installed.
     */
    static final String MIN_BUNDLE_ID = "00000000-0000-0000-0000-000000000000";
    static final String KEY_BUNDLE_ID = "bundleId";
    static final String KEY_PREVIOUS_BUNDLE_ID = "previousBundleId";
    static final String KEY_STATE = "state";
    static final String KEY_CRASHED_BUNDLE_ID = "crashedBundleId";
    static final String KEY_CRASH_HISTORY = "crashHistory";
    static final String STATE_PENDING = "pending";
    static final String STATE_LAUNCHED = "launched";

    private DordaRen() {
    }

    static KeyValueStore store(Context context) {
        // A new wrapper on each call over the one "DordaRen" preference file, so every instance
        // reads and writes the same stored entries.
        return new SharedPreferencesStore(context.getSharedPreferences("DordaRen", Context.MODE_PRIVATE));
    }

    static File bundleDir(Context context, String bundleId) {
        // Each bundle unpacks into its own folder, dordaren/<bundleId>, under the app's files
        // directory.
        return new File(context.getFilesDir(), "dordaren/" + bundleId);
    }

    /** The JS bundle file the host is to run: the installed hot update's, or null for the built-in one. */
    public static String getJSBundleFile(Context context) {
        KeyValueStore store = store(context);
        String bundleId = store.load(KEY_BUNDLE_ID);
        String state = store.load(KEY_STATE);
        // Launched but never confirmed. The id is appended to the comma-joined history (first "a",
        // then "a,b"), stored as the crashed id, and replaced by the previous id. A null previous
        // id means the built-in bundle runs.
        if (STATE_LAUNCHED.equals(state)) {
            String history = store.load(KEY_CRASH_HISTORY);
            store.save(KEY_CRASH_HISTORY, history == null ? bundleId : history + "," + bundleId);
            store.save(KEY_CRASHED_BUNDLE_ID, bundleId);
            bundleId = store.load(KEY_PREVIOUS_BUNDLE_ID);
            store.save(KEY_BUNDLE_ID, bundleId);
            store.save(KEY_STATE, null);
        } else if (STATE_PENDING.equals(state)) {
            // First start of a pending bundle. If this start never reaches notifyAppReady, the
            // next call takes the branch above.
            store.save(KEY_STATE, STATE_LAUNCHED);
        }
        File bundle = bundleId == null ? null : new File(bundleDir(context, bundleId), "index.android.bundle");
        // A null id and a missing index.android.bundle file both give null.
        return bundle != null && bundle.isFile() ? bundle.getPath() : null;
    }
}
