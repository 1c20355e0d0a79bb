// Stand-in for Expo's ExpoReactHostFactory: it returns the React Native host stand-in.
package expo.modules

import android.content.Context
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage
import com.facebook.react.runtime.ReactHostImpl

object ExpoReactHostFactory {
  /**
   * useDevSupport is ignored here.
   */
  @JvmStatic
  fun getDefaultReactHost(
    context: Context,
    packageList: List<ReactPackage>,
    useDevSupport: Boolean,
  ): ReactHost = ReactHostImpl(context, packageList)
}
