package m6

import android.content.Context
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage

/** Stand-in for Expo's ReactHost factory: builds the host for the packages and the JS bundle file. */
object h_2 {
    fun b(context: Context, packageList: List<ReactPackage>, jsBundleFilePath: String?): ReactHost =
        ReactHost(packageList, jsBundleFilePath)
}
