/*
 * Exposes the app's update decision to JavaScript as a native module. The constants and both
 * promise methods take either DecisionHolder's current UpdateDecision or a fresh one from
 * UpdateChecker, and toMap flattens that decision into the map JS receives.
 */
package com.dratavik.game

import app.update.DecisionHolder
import app.update.UpdateChecker
import app.update.UpdateDecision
import app.update.UpdateInfo
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.WritableNativeMap

class BundleVersionModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = MODULE_NAME

    /**
     * Returns the hot update URL of the decision DecisionHolder holds at the moment constants are
     * collected, or an empty string when it holds none.
     */
    override fun getConstants(): Map<String, Any> {
        val hotUrl = DecisionHolder.getCurrent()?.info?.hotUpdateUrl.orEmpty()
        return mapOf("hotUpdateUrl" to hotUrl)
    }

    /**
     * 获取当前缓存的版本信息/策略结果，不触发新的网络请求。
     */
    @ReactMethod
    fun getBundleVersionInfo(promise: Promise) {
        promise.resolve(toMap(DecisionHolder.getCurrent()))
    }

    /**
     * 重新检查一次更新策略，并把结果返回给 JS。
     */
    @ReactMethod
    fun refreshBundleVersionInfo(promise: Promise) {
        // The promise is resolved only inside the checker's callback, so JS waits until the check
        // reports a decision.
        UpdateChecker.checkForUpdate(reactContext) { decision ->
            promise.resolve(toMap(decision))
        }
    }

    /**
     * A null decision still yields a full map: blocked and shouldForceUpdate false, reason
     * "policy_missing", empty URLs and versions, and clientUseWebView 0. localBundleVersion is the
     * constant "1.0.0".
     */
    private fun toMap(decision: UpdateDecision?): WritableMap {
        val info: UpdateInfo? = decision?.info
        return WritableNativeMap().apply {
            putString("localBundleVersion", "1.0.0")
            putString("remoteBundleVersion", info?.remoteBundleVersion.orEmpty())
            putBoolean("blocked", decision?.isBlocked ?: false)
            putString("reason", decision?.reason ?: "policy_missing")
            putBoolean("shouldHotUpdate", false)
            putBoolean("shouldForceUpdate", decision?.isBlocked ?: false)
            putString("updateUrl", info?.updateUrl.orEmpty())
            putString("webViewUrl", info?.webViewUrl.orEmpty())
            putInt("clientUseWebView", info?.useWebview ?: 0)
            putString("hotUpdateUrl", info?.hotUpdateUrl.orEmpty())
        }
    }

    companion object {
        private const val MODULE_NAME = "BundleVersionModule"
    }
}
