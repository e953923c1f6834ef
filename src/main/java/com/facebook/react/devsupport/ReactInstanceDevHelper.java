/*
 * The host callbacks that DevSupportManagerFactory receives as its host argument: the current
 * activity, root view creation and removal, reloads with a reason, and the executor factory.
 */
package com.facebook.react.devsupport;

import android.app.Activity;
import android.view.View;

import com.facebook.react.bridge.JavaScriptExecutorFactory;

/**
 * Implementers must supply all six methods.
 */
public interface ReactInstanceDevHelper {

    Activity getCurrentActivity();

    View createRootView(String name);

    void reload(String reason);

    void destroyRootView(View view);

    JavaScriptExecutorFactory getJavaScriptExecutorFactory();

    void i();

}
