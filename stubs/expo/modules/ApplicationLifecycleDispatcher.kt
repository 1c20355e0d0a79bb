// Stand-in for Expo's ApplicationLifecycleDispatcher: there are no Expo modules to tell here.
package expo.modules

import android.app.Application
import android.content.res.Configuration

object ApplicationLifecycleDispatcher {
  @JvmStatic
  fun onApplicationCreate(application: Application) {
  }

  @JvmStatic
  fun onConfigurationChanged(application: Application, newConfig: Configuration) {
  }
}
