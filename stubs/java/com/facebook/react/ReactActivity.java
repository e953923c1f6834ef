package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for React Native's ReactActivity (its runtime is native and cannot load here): the
 * activity hosting the main JS component. c0 names that component, b0 makes the delegate that
 * shows it, and back presses go to b, whose default is the activity's own back behaviour.
 */
public abstract class ReactActivity extends Activity {
    private ReactActivityDelegate delegate;

    protected String c0() {
        return null;
    }

    protected ReactActivityDelegate b0() {
        return new ReactActivityDelegate(this, c0());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        delegate = b0();
        delegate.onCreate(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        b();
    }

    public void b() {
        super.onBackPressed();
    }
}
