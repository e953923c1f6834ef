/*
 * Holds shared state for the JS bridge: the application context, a handler that defaults to the
 * main looper, the current ComeAppBridge, an insets object and a history list. The history works
 * as a stack through pushHistory and popHistory, and the rest are plain getters and setters.
 */
package com.dratavik.game.bridge;

import navigation.AppNavigator;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class JsBridgeManager {
    private final Context context;
    private final Handler handler;
    private final List<Object> history;
    private Object insets;
    private ComeAppBridge bridge;
    private AppNavigator appNavigator;

    public JsBridgeManager(Context context, Handler handler) {
        this.context = context.getApplicationContext();
        // With a null handler, a main-looper handler is created, so work posted through getHandler
        // runs on the UI thread.
        this.handler = handler == null ? new Handler(Looper.getMainLooper()) : handler;
        this.history = new ArrayList<Object>();
    }

    public AppNavigator getAppNavigator() {
        return null;
    }

    public void setAppNavigator(AppNavigator appNavigator) {
    }

    public ComeAppBridge getBridge() {
        return bridge;
    }

    public void setBridge(ComeAppBridge bridge) {
        this.bridge = bridge;
    }

    public Context getContext() {
        return context;
    }

    public Object getInsets() {
        return insets;
    }

    public void setInsets(Object insets) {
        this.insets = insets;
    }

    /**
     * Returns the live list rather than a copy, so changes made by callers affect later
     * pushHistory and popHistory calls.
     */
    public List<Object> getHistory() {
        return history;
    }

    public Handler getHandler() {
        return handler;
    }

    public void pushHistory(Object historyItem) {
        history.add(historyItem);
    }

    /**
     * Removes and returns the most recently pushed item, and returns null instead of throwing when
     * the list is empty.
     */
    public Object popHistory() {
        if (history.isEmpty()) {
            return null;
        }
        return history.remove(history.size() - 1);
    }
}
