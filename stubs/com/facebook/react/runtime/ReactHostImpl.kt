// Stand-in for React Native's ReactHostImpl: on start it makes one ReactApplicationContext and the
// modules of every package, which the context then gives by name, as JS's NativeModules does.
package com.facebook.react.runtime

import android.content.Context
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext

class ReactHostImpl(
  private val context: Context,
  private val packages: List<ReactPackage>,
) : ReactHost {
  override var currentReactContext: ReactContext? = null
    private set

  @Synchronized
  override fun start() {
    if (currentReactContext != null) return
    val reactContext = ReactApplicationContext(context)
    reactContext.addNativeModules(packages.flatMap { it.createNativeModules(reactContext) })
    // Set before start returns; React Native starts asynchronously and sets it later.
    currentReactContext = reactContext
  }
}
