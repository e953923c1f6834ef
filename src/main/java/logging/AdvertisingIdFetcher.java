/*
 * Resolves the Google advertising ID through three tiers: a volatile in-memory copy, a value
 * persisted in private SharedPreferences, and a live AdvertisingIdClient query. getAdvertisingId
 * returns any valid cached value at once. On the main thread it only schedules a background fetch
 * and returns an empty string; on other threads it queries synchronously with retries, and on
 * failure it schedules a background fetch. prefetchId schedules that background fetch only when
 * nothing valid is cached. Background fetches run on one daemon thread, an AtomicBoolean keeps a
 * second one from being queued while one is pending, and each success writes both caches.
 */
package logging;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AdvertisingIdFetcher {
    /**
     * Sleep after a failed attempt: 1000 ms after attempt 0 and 3000 ms after attempt 1; attempt 2
     * has no entry, so the loop ends without a third sleep.
     */
    private static final long[] retryDelays = {1000L, 3000L};
    /**
     * One daemon thread, so background fetches run one at a time and do not keep the process's JVM
     * from exiting.
     */
    private static final ExecutorService fetchExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "gaid-fetcher");
        t.setDaemon(true);
        return t;
    });
    /**
     * True from the moment a background fetch is scheduled until its task's finally block runs.
     */
    private static final AtomicBoolean asyncInProgress = new AtomicBoolean(false);
    /**
     * Written by both the calling thread and the fetcher thread; volatile makes each write visible
     * to the other. Empty means no id known yet.
     */
    private static volatile String cachedId = "";

    private static Context applicationContextOf(Context context) {
        return context == null ? null : context.getApplicationContext();
    }

    /**
     * Every outcome becomes an IdResult whose id is empty unless the status is "ok". Any Throwable
     * from the query is caught and reported as a status such as "exception_IOException" rather
     * than thrown.
     */
    private static IdResult fetchIdResult(Context context) {
        try {
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
            if (info == null) {
                return new IdResult("", "info_null");
            }
            if (info.isLimitAdTrackingEnabled()) {
                return new IdResult("", "limit_ad_tracking_enabled");
            }
            // A null id becomes "", and whitespace is trimmed before the empty and zeroed checks.
            String id = info.getId() == null ? "" : info.getId().trim();
            return id.isEmpty()
                ? new IdResult("", "id_empty")
                : "00000000-0000-0000-0000-000000000000".equals(id)
                    ? new IdResult("", "id_zeroed_by_system")
                    : new IdResult(id, "ok");
        } catch (Throwable t) {
            return new IdResult("", "exception_" + t.getClass().getSimpleName());
        }
    }

    /**
     * Makes up to three attempts and returns the first valid result, otherwise the last failure.
     * This can block for about four seconds plus call time. An interrupt ends it at once with
     * status "interrupted".
     */
    private static IdResult fetchIdWithRetries(Context context) {
        IdResult last = new IdResult("", "unknown");
        for (int attempt = 0; attempt < 3; attempt++) {
            last = fetchIdResult(context);
            if (isValidId(last.gaid)) {
                return last;
            }
            if (attempt < retryDelays.length) {
                try {
                    Thread.sleep(retryDelays[attempt]);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so code further up the stack still sees the
                    // interruption.
                    Thread.currentThread().interrupt();
                    return new IdResult("", "interrupted");
                }
            }
        }
        return last;
    }

    /**
     * Never returns null; an empty string means no id is available yet.
     */
    public static String getAdvertisingId(Context context) {
        Context appCtx = applicationContextOf(context);
        if (appCtx == null) {
            return "";
        }
        String memoryCached = readCachedId(appCtx);
        if (isValidId(memoryCached)) {
            return memoryCached;
        }
        // On the main thread it never blocks on the query or the retry sleeps. A later call can
        // find the value once the background fetch has stored it.
        if (isOnMainThread()) {
            fetchIdAsync(appCtx);
            Log.i("Login", "GAID fetch deferred on main thread");
            return "";
        }
        IdResult result = fetchIdWithRetries(appCtx);
        if (isValidId(result.gaid)) {
            // Persists first and then updates memory, so the next call in this process and the
            // next process both find the id.
            cacheId(appCtx, result.gaid);
            cachedId = result.gaid;
            Log.i("Login", "GAID fetch success source=sync");
            return result.gaid;
        }
        // Does nothing if a background fetch is already pending.
        fetchIdAsync(appCtx);
        Log.w("Login", "GAID fetch failed source=sync reason=" + result.status);
        return "";
    }

    /**
     * A valid persisted value is copied into cachedId so later reads skip SharedPreferences. Read
     * errors are logged and treated as no value.
     */
    private static String readCachedId(Context context) {
        String memoryCached = cachedId;
        if (isValidId(memoryCached)) {
            return memoryCached;
        }
        try {
            String persisted = context.getSharedPreferences("come_bridge", Context.MODE_PRIVATE)
                .getString("gaid_cached", "");
            if (isValidId(persisted)) {
                cachedId = persisted;
                return persisted;
            }
        } catch (Throwable t) {
            Log.w("Login", "GAID read cache failed: " + t.getClass().getSimpleName());
        }
        return "";
    }

    private static boolean isOnMainThread() {
        // A thread without a Looper has a null myLooper(), so it counts as not main.
        return Looper.getMainLooper() == Looper.myLooper();
    }

    private static boolean isValidId(String id) {
        return id != null && !id.trim().isEmpty() && !"00000000-0000-0000-0000-000000000000".equals(id);
    }

    /**
     * apply() saves in the background and reports no failure; only exceptions thrown by the call
     * are caught and logged.
     */
    private static void cacheId(Context context, String id) {
        if (!isValidId(id)) {
            return;
        }
        try {
            context.getSharedPreferences("come_bridge", Context.MODE_PRIVATE)
                .edit()
                .putString("gaid_cached", id)
                .apply();
        } catch (Throwable t) {
            Log.w("Login", "GAID persist cache failed: " + t.getClass().getSimpleName());
        }
    }

    private static void fetchIdAsync(Context context) {
        // Only the caller that flips false to true schedules the task; concurrent callers return
        // at once, so their requests merge into one fetch.
        if (!asyncInProgress.compareAndSet(false, true)) {
            return;
        }
        fetchExecutor.execute(() -> {
            try {
                IdResult result = fetchIdWithRetries(context);
                if (isValidId(result.gaid)) {
                    cacheId(context, result.gaid);
                    cachedId = result.gaid;
                    Log.i("Login", "GAID fetch success source=async");
                } else {
                    Log.w("Login", "GAID fetch failed source=async reason=" + result.status);
                }
            } catch (Throwable t) {
                Log.w("Login", "GAID async fetch exception: " + t.getClass().getSimpleName());
            } finally {
                // Runs in finally so that a failed or thrown fetch still lets later calls schedule
                // a new one.
                asyncInProgress.set(false);
            }
        });
    }

    /**
     * Never blocks, so it can be called from the main thread to warm the caches before
     * getAdvertisingId is needed.
     */
    public static void prefetchId(Context context) {
        Context appCtx = applicationContextOf(context);
        if (appCtx == null) {
            return;
        }
        if (isValidId(readCachedId(appCtx))) {
            return;
        }
        fetchIdAsync(appCtx);
    }

    /**
     * Pairs the id with a status string that the code uses only in log messages.
     */
    private static final class IdResult {
        final String gaid;
        final String status;

        IdResult(String gaid, String status) {
            this.gaid = gaid;
            this.status = status;
        }
    }
}
