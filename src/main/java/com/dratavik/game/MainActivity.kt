package com.dratavik.game

import android.os.Build
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint.fabricEnabled
import com.facebook.react.defaults.DefaultReactActivityDelegate
import m6.o_2
import z7.d_2

class MainActivity : ReactActivity() {

    /**
     * Returns the name of the main component registered from JavaScript.
     */
    override fun c0(): String = "main"
    override fun onCreate(savedInstanceState: Bundle?) {
        // d_2.a.k runs before super.onCreate, and null is passed so saved instance state is never
        // restored.
        d_2.a.k(this)
        super.onCreate(null)
    }

    /**
     * Returns the [ReactActivityDelegate]: a [DefaultReactActivityDelegate] wrapped in [o_2].
     */
    override fun b0(): ReactActivityDelegate =
        o_2(this, true, object : DefaultReactActivityDelegate(this, c0(), fabricEnabled) {})

    override fun b() {
        // On API 30 and below the task is moved to the back instead; super.b() runs only if that
        // move fails.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
            if (!moveTaskToBack(false)) {
                super.b()
            }
            return
        }
        super.b()
    }
}
