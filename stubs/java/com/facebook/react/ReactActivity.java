package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for React Native's ReactActivity (its runtime is native and cannot load here): the
 * activity hosting the main JS component. getMainComponentName names that component,
 * createReactActivityDelegate makes the delegate that shows it, and back presses go to
 * invokeDefaultOnBackPressed, whose default is the activity's own back behaviour.
 */
public abstract class ReactActivity extends Activity {
    private ReactActivityDelegate delegate;

    protected String getMainComponentName() {
        return null;
    }

    protected ReactActivityDelegate createReactActivityDelegate() {
        return new ReactActivityDelegate(this, getMainComponentName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // React Native's ReactActivity makes its delegate in its constructor instead.
        delegate = createReactActivityDelegate();
        delegate.onCreate(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        // React Native first lets JS handle the press.
        invokeDefaultOnBackPressed();
    }

    public void invokeDefaultOnBackPressed() {
        super.onBackPressed();
    }
}
