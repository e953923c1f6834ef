package com.dordaren;

public final class ReactHostHolder {
    public static final ReactHostHolder INSTANCE = new ReactHostHolder();
    private static volatile com.facebook.react.q_2 reactHost;

    private ReactHostHolder() {
    }

    public static final com.facebook.react.q_2 getReactHost() {
        return reactHost;
    }
}
