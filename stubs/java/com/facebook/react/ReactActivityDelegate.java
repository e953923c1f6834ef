package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

/**
 * Stand-in for React Native's ReactActivityDelegate: on create it takes the app's ReactHost, as
 * React Native does, and shows a plain root view for the main component (tagged with its name);
 * no JS runs here.
 */
public class ReactActivityDelegate {
    private final Activity activity;
    private final String mainComponentName;

    public ReactActivityDelegate(Activity activity, String mainComponentName) {
        this.activity = activity;
        this.mainComponentName = mainComponentName;
    }

    public String getMainComponentName() {
        return mainComponentName;
    }

    public void onCreate(Bundle savedInstanceState) {
        ((ReactApplication) activity.getApplication()).getReactHost();
        // This runs even when the name is null, where React Native's delegate loads nothing.
        FrameLayout rootView = new FrameLayout(activity);
        rootView.setTag(getMainComponentName());
        activity.setContentView(rootView);
    }
}
