/*
 * The context is ignored, unlike in Expo.
 */
package expo.modules

import android.content.Context
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage

/** Stand-in for Expo's ReactHost factory: builds the host for the packages and the JS bundle file. */
object ExpoReactHostFactory {
    fun getDefaultReactHost(context: Context, packageList: List<ReactPackage>, jsBundleFilePath: String?): ReactHost =
        ReactHost(packageList, jsBundleFilePath)
}
