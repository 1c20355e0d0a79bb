// Stand-in for React Native's ReactNativeApplicationEntryPoint. Its native libraries do not exist on
// the JVM, so there is nothing to load here.
package com.facebook.react

import android.content.Context

object ReactNativeApplicationEntryPoint {
  @JvmStatic
  fun loadReactNative(context: Context) {
  }
}
