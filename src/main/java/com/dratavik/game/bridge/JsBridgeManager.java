package com.dratavik.game.bridge;

import navigation.AppNavigator;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class JsBridgeManager {
    private final Context context;
    private final Handler scope;
    private final List<Object> list;
    private Object insets;
    private ComeAppBridge bridge;
    private AppNavigator appNavigator;

    public JsBridgeManager(Context context, Handler scope) {
        this.context = context.getApplicationContext();
        this.scope = scope == null ? new Handler(Looper.getMainLooper()) : scope;
        this.list = new ArrayList<Object>();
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

    public List<Object> getList() {
        return list;
    }

    public Handler getScope() {
        return scope;
    }

    public void pushHistory(Object historyItem) {
        list.add(historyItem);
    }

    public Object popHistory() {
        if (list.isEmpty()) {
            return null;
        }
        return list.remove(list.size() - 1);
    }
}
