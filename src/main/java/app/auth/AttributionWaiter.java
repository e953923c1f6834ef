/*
 * A one-shot gate shared by the whole process: one latch with a count of one is opened by
 * markDone, and waiting threads block for at most the timeout they pass.
 */
package app.auth;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Released once AppsFlyer's conversion data has arrived (or will not arrive); the afid bind waits
 * for it so that the organic flag it sends is known.
 */
public abstract class AttributionWaiter {
    /**
     * Static, so it opens once per process and never closes again; markDone calls after the first
     * change nothing.
     */
    private static final CountDownLatch done = new CountDownLatch(1);

    public static void markDone() {
        done.countDown();
    }

    /**
     * Returns true once markDone has been called, or false when the wait timed out.
     */
    public static boolean awaitConversion(long timeoutMs) {
        try {
            return done.await(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers further up still see it, and treats the
            // interrupted wait like a timeout.
            Thread.currentThread().interrupt();
            return false;
        }
    }
}
