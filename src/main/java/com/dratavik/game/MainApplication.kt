/*
 * Boots the application process. onCreate installs a no-op logger, prefetches the advertising id,
 * runs AppStartup, starts AppsFlyer and then loads React Native, while the ReactHost is built
 * lazily with two extra packages. AppsFlyer results go to the private "come_bridge" preferences:
 * the install flag, the organic status, af_status and the UID. AttributionWaiter.markDone is
 * called on four paths: an empty dev key, an init exception, a conversion data failure, and the
 * end of storing conversion data.
 */
package com.dratavik.game

import app.apk.BundleVersionPackage
import app.apk.TokenStorePackage
import app.auth.AttributionWaiter
import logging.AdvertisingIdFetcher
import logging.LoggerRegistry
import logging.NoOpLogger
import startup.AppStartup
import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.util.Log
import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.dordaren.ReactHostHolder
import com.dordaren.DordaRen
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoReactHostFactory
import java.util.Locale

class MainApplication : Application(), ReactApplication {

  /**
   * Built on the first read of reactHost rather than in onCreate; the default lazy is
   * synchronized, so concurrent first reads build a single host.
   */
  private val reactHostLazy: Lazy<ReactHost> = lazy { createReactHost(this) }
  override val reactHost: ReactHost
    get() = reactHostLazy.value

  override fun onCreate() {
    super.onCreate()
    LoggerRegistry.setLogger(NoOpLogger.instance)
    AdvertisingIdFetcher.prefetchId(this)
    AppStartup.initialize(this)
    initAppsFlyer()
    // Both branches end at STABLE: "stable".uppercase() is "STABLE", and the catch covers valueOf
    // finding no such constant. This is set before loadReactNative runs.
    DefaultNewArchitectureEntryPoint.releaseLevel = try {
      ReleaseLevel.valueOf("stable".uppercase())
    } catch (e: IllegalArgumentException) {
      ReleaseLevel.STABLE
    }
    ReactNativeApplicationEntryPoint.loadReactNative(this)
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }

  private fun createReactHost(application: MainApplication): ReactHost {
    // Autolinked packages plus the two app packages; the JS bundle path comes from DordaRen, and
    // the built host is also handed to ReactHostHolder.
    val packages = PackageList(application).packages
    val apkPlugins = listOf(BundleVersionPackage(), TokenStorePackage())
    packages.addAll(apkPlugins)
    val jsBundleFile = DordaRen.getJSBundleFile(application.applicationContext)
    return ExpoReactHostFactory.getDefaultReactHost(
        application.applicationContext,
        packages,
        jsBundleFilePath = jsBundleFile,
    ).also { ReactHostHolder.setReactHost(it) }
  }

  private fun trackAppInstall() {
    try {
      // Logs the install event once per install. The flag is set only after logEvent returns, so a
      // throw leaves it unset and the event is tried again on a later launch.
      val prefs = getSharedPreferences("come_bridge", MODE_PRIVATE)
      if (prefs.getBoolean("af_app_install_tracked", false)) {
        return
      }
      AppsFlyerLib.getInstance().logEvent(applicationContext, "app_install", null)
      prefs.edit().putBoolean("af_app_install_tracked", true).apply()
      Log.i("Login", "AppsFlyer logEvent success: app_install")
    } catch (e: Exception) {
      Log.w("Login", "AppsFlyer logEvent app_install failed: ${e.message}")
    }
  }

  private fun initAppsFlyer() {
    // An empty or blank key skips AppsFlyer entirely but still marks attribution done.
    val devKey = getString(R.string.AfDevKey).trim()
    if (devKey.isEmpty()) {
      Log.i("Login", "AppsFlyer init skipped: AfDevKey empty, package=$packageName")
      AttributionWaiter.markDone()
      return
    }
    try {
      // Only the two conversion callbacks mark attribution done; attribution failure just logs,
      // and app-open attribution does nothing.
      val listener = object : AppsFlyerConversionListener {
        override fun onAppOpenAttribution(attributionData: MutableMap<String, String>?) = Unit
        override fun onAttributionFailure(error: String?) {
          Log.w("Login", "AppsFlyer attribution fail: $error")
        }

        override fun onConversionDataFail(error: String?) {
          Log.w("Login", "AppsFlyer conversion data fail: $error")
          AttributionWaiter.markDone()
        }

        override fun onConversionDataSuccess(conversionData: MutableMap<String, Any>?) {
          persistConversionData(conversionData)
        }
      }

      Log.i("Login", "AppsFlyer init: key=${maskKey(devKey)}, package=$packageName")
      // init runs before start. trackAppInstall and persistAppsFlyerUid catch their own errors, so
      // only init or start failures reach the outer catch.
      AppsFlyerLib.getInstance().init(devKey, listener, this)
      AppsFlyerLib.getInstance().start(this)
      trackAppInstall()
      persistAppsFlyerUid(this)
    } catch (e: Exception) {
      Log.e("Login", "AppsFlyer init exception", e)
      AttributionWaiter.markDone()
    }
  }

  private fun persistConversionData(conversionData: Map<String, Any>?) {
    try {
      val afStatus = conversionData?.get("af_status")?.toString().orEmpty()
      // Case-insensitive: "Non-Organic" maps to 2, while "Organic", any other value or a missing
      // key (empty string) maps to 1.
      val organicOrNonOrganic = when (afStatus.lowercase(Locale.US)) {
        "non-organic" -> 2
        else -> 1
      }

      getSharedPreferences("come_bridge", MODE_PRIVATE)
          .edit()
          .putInt("af_organic", organicOrNonOrganic)
          .putString("af_status", afStatus)
          .apply()
      Log.i(
          "Login",
          "AppsFlyer conversion: organic=$organicOrNonOrganic, af_status=${afStatus.ifEmpty { "<empty>" }}, media_source=${getConversionValue(conversionData, "media_source")}, campaign=${getConversionValue(conversionData, "campaign")}, package=$packageName")
    } catch (e: Exception) {
      Log.w("Login", "AppsFlyer conversion persist failed: ${e.message}")
    } finally {
      // Runs whether storing succeeded or threw, so a successful conversion callback always marks
      // attribution done.
      AttributionWaiter.markDone()
    }
  }

  private fun persistAppsFlyerUid(context: Context) {
    try {
      val uid = AppsFlyerLib.getInstance().getAppsFlyerUID(context)
      // A null or empty UID is not stored, which leaves any earlier af_id in place.
      if (uid.isNullOrEmpty()) {
        return
      }

      context.getSharedPreferences("come_bridge", Context.MODE_PRIVATE)
          .edit()
          .putString("af_id", uid)
          .apply()
      Log.i("Login", "AppsFlyer UID persisted: ${maskKey(uid)}")
    } catch (e: Exception) {
      Log.w("Login", "persist AppsFlyer UID failed: ${e.message}")
    }
  }

  private fun getConversionValue(conversionData: Map<String, Any>?, key: String): String {
    // A null map, a missing key or an empty string all give "<empty>" for logging.
    return conversionData?.get(key)?.toString()?.ifEmpty { null } ?: "<empty>"
  }

  private fun maskKey(value: String?): String {
    // Keeps the first and last four characters of values longer than eight, so a 12-character
    // "abcdefghijkl" becomes "abcd...ijkl"; null values and values of eight characters or fewer
    // become "<masked>".
    return if (value != null && value.length > 8) {
      "${value.take(4)}...${value.takeLast(4)}"
    } else {
      "<masked>"
    }
  }

  companion object
}
