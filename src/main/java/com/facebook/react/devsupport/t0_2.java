package com.facebook.react.devsupport;

import android.app.Activity;
import android.view.View;

import com.facebook.react.bridge.JavaScriptExecutorFactory;

/**
 * Implementers must supply all six methods; the only names used are a, b, c, e, f and i.
 */
public interface t0_2 {

    Activity a();

    View b(String name);

    void c(String message);

    void e(View view);

    JavaScriptExecutorFactory f();

    void i();

}
