package com.dratavik.game

import android.os.Build
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint.fabricEnabled
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.splashscreen.SplashScreenManager

class MainActivity : ReactActivity() {

    /**
     * Returns the name of the main component registered from JavaScript.
     */
    override fun getMainComponentName(): String = "main"
    override fun onCreate(savedInstanceState: Bundle?) {
        // SplashScreenManager.registerOnActivity runs before super.onCreate, and null is passed so
        // saved instance state is never restored.
        SplashScreenManager.registerOnActivity(this)
        super.onCreate(null)
    }

    /**
     * Returns the [ReactActivityDelegate]: a [DefaultReactActivityDelegate] wrapped in
     * [ReactActivityDelegateWrapper].
     */
    override fun createReactActivityDelegate(): ReactActivityDelegate =
        ReactActivityDelegateWrapper(
            this, true, object : DefaultReactActivityDelegate(this, getMainComponentName(), fabricEnabled) {})

    override fun invokeDefaultOnBackPressed() {
        // On API 30 and below the task is moved to the back instead; super.invokeDefaultOnBackPressed()
        // runs only if that move fails.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
            if (!moveTaskToBack(false)) {
                super.invokeDefaultOnBackPressed()
            }
            return
        }
        super.invokeDefaultOnBackPressed()
    }
}
