/*
 * Registers the home screen widget module with React Native. Each createNativeModules call builds
 * a new PlaybackWidgetModule for the context it is given, and the package contributes no view
 * managers.
 */
package com.jallelor.app

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * Exposes only the PlaybackWidget native module and no view managers.
 */
class PlaybackWidgetPackage : ReactPackage {
  /**
   * Returns a new module on each call, so the module always holds the context it was built with.
   */
  override fun createNativeModules(context: ReactApplicationContext): List<NativeModule> =
    listOf(PlaybackWidgetModule(context))

  override fun createViewManagers(context: ReactApplicationContext): List<ViewManager<*, *>> =
    emptyList()
}
