/*
 * Keeps one process-wide ReactHost in a volatile static field, so a host set on one thread is seen
 * by readers on others; it is null until set.
 */
package com.dordaren;

public final class ReactHostHolder {
    public static final ReactHostHolder INSTANCE = new ReactHostHolder();
    private static volatile com.facebook.react.ReactHost reactHost;

    private ReactHostHolder() {
    }

    public static final com.facebook.react.ReactHost getReactHost() {
        return reactHost;
    }

    /** Set where the app creates its host, so that DordaRen's reload reaches it. */
    public static final void setReactHost(com.facebook.react.ReactHost host) {
        reactHost = host;
    }
}
