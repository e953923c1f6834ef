package com.appsflyer.lvl;

import android.content.Context;

/**
 * Stand-in for AppsFlyer's licence verification companion library, which no registry serves. The
 * AppsFlyer SDK names these types; on a device it copes without the library, but the JVM that
 * runs the tests must resolve them before the SDK can log an event. Like any licence check here,
 * it always refuses.
 */
public final class AppsFlyerLVL {
    public interface resultListener {
        void onLvlResult(String signedData, String signature);

        void onLvlFailure(Exception error);
    }

    /**
     * Fails at once, unlike the library, which first asks the licensing service and answers later.
     */
    public static void checkLicense(long nonce, Context context, resultListener listener) {
        listener.onLvlFailure(new Exception("no licence verification service here"));
    }
}
