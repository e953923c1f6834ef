/*
 * Bridges token, device id and login calls from JavaScript to TokenStore, DeviceIdProvider and
 * StartupBindManager. Each method runs its call inside try/catch. It either resolves the promise
 * with the result or rejects it with the code "TOKEN_STORE_ERROR" and the exception message. Token
 * values reach the log only through mask, while device ids are logged as they are.
 */
package com.dratavik.game

import app.auth.DeviceIdProvider
import app.auth.StartupBindManager
import app.auth.TokenStore
import android.util.Log
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableNativeMap

class TokenStoreModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = MODULE_NAME

    // -----------------------------------------------------------------------
    //  Token
    // -----------------------------------------------------------------------

    @ReactMethod
    fun getAccessToken(promise: Promise) {
        try {
            val value = TokenStore.getAccessToken(reactContext)
            Log.e(LOG_TAG, "shell getAccessToken=${mask(value)}")
            promise.resolve(value)
        } catch (e: Exception) {
            promise.reject("TOKEN_STORE_ERROR", e.message)
        }
    }

    @ReactMethod
    fun getFreshToken(promise: Promise) {
        try {
            val value = TokenStore.getFreshToken(reactContext)
            Log.e(LOG_TAG, "shell getFreshToken=${mask(value)}")
            promise.resolve(value)
        } catch (e: Exception) {
            promise.reject("TOKEN_STORE_ERROR", e.message)
        }
    }

    @ReactMethod
    fun setTokenPair(accessToken: String, refreshToken: String, promise: Promise) {
        try {
            Log.e(LOG_TAG, "shell setTokenPair access=${mask(accessToken)} fresh=${mask(refreshToken)}")
            // The access token is written before the refresh token; if the second write throws,
            // the promise is rejected but the first write stays.
            TokenStore.setAccessToken(reactContext, accessToken)
            TokenStore.setFreshToken(reactContext, refreshToken)
            promise.resolve(null)
        } catch (e: Exception) {
            promise.reject("TOKEN_STORE_ERROR", e.message)
        }
    }

    @ReactMethod
    fun clearTokenPair(promise: Promise) {
        try {
            Log.e(LOG_TAG, "shell clearTokenPair")
            // Tokens are cleared by storing empty strings, which mask logs as "EMPTY".
            TokenStore.setAccessToken(reactContext, "")
            TokenStore.setFreshToken(reactContext, "")
            promise.resolve(null)
        } catch (e: Exception) {
            promise.reject("TOKEN_STORE_ERROR", e.message)
        }
    }

    // -----------------------------------------------------------------------
    //  Device / Distinct
    // -----------------------------------------------------------------------

    @ReactMethod
    fun getDeviceId(promise: Promise) {
        try {
            val value = DeviceIdProvider.getDeviceId(reactContext)
            Log.e(LOG_TAG, "shell getDeviceId=$value")
            promise.resolve(value)
        } catch (e: Exception) {
            promise.reject("TOKEN_STORE_ERROR", e.message)
        }
    }

    @ReactMethod
    fun getDistinctId(promise: Promise) {
        try {
            // Reads DeviceIdProvider.getDeviceIdValue, a different call from the one getDeviceId
            // uses.
            val value = DeviceIdProvider.getDeviceIdValue(reactContext)
            Log.e(LOG_TAG, "shell getDistinctId=$value")
            promise.resolve(value)
        } catch (e: Exception) {
            promise.reject("TOKEN_STORE_ERROR", e.message)
        }
    }

    // -----------------------------------------------------------------------
    //  Login flow (Shell side)
    // -----------------------------------------------------------------------

    /**
     * Called by JS after a successful login.
     * Triggers [StartupBindManager.bindAfterLoginSuccess].
     */
    @ReactMethod
    fun loginSuccess(promise: Promise) {
        try {
            Log.e(LOG_TAG, "shell loginSuccess")
            // The guest auto-login-out flag is reset to false before binding starts, so it is
            // already cleared even if binding throws.
            TokenStore.setGuestAutoLoginOut(reactContext, false)
            StartupBindManager.bindAfterLoginSuccess(reactContext)
            promise.resolve(null)
        } catch (e: Exception) {
            promise.reject("TOKEN_STORE_ERROR", e.message)
        }
    }

    /**
     * Called by JS to refresh auto guest login.
     * Kotlin triggers the guest login flow and returns tokens.
     */
    @ReactMethod
    fun guestLogin(promise: Promise) {
        try {
            // Runs the guest login synchronously on the calling thread with the source tag
            // "rn_guestLogin". The refresh token is read from TokenStore after that call returns,
            // and a null one becomes an empty string.
            val accessToken = StartupBindManager.refreshGuestLogin(reactContext, "rn_guestLogin")
            val freshToken = TokenStore.getFreshToken(reactContext).orEmpty()
            Log.e(LOG_TAG, "shell guestLogin access=${mask(accessToken)} fresh=${mask(freshToken)}")
            val result = WritableNativeMap().apply {
                putString("accessToken", accessToken)
                putString("freshToken", freshToken)
                // loginStatus is 1 for a non-empty access token and 0 for an empty one; a null
                // token makes !! throw, and the catch rejects the promise.
                putInt("loginStatus", if (accessToken!!.isNotEmpty()) 1 else 0)
            }
            promise.resolve(result)
        } catch (e: Exception) {
            promise.reject("TOKEN_STORE_ERROR", e.message)
        }
    }

    companion object {
        const val MODULE_NAME = "TokenStoreModule"
        private const val LOG_TAG = "ShellAuth"

        /**
         * Null or empty gives "EMPTY"; any other value gives only its length, so a 40-character
         * token logs as "len=40".
         */
        private fun mask(value: String?): String {
            if (value.isNullOrEmpty()) return "EMPTY"
            return "len=${value.length}"
        }
    }
}
