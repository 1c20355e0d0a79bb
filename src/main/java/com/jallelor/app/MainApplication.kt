/*
 * Sets up the app process for React Native and Expo. A lazily built React host takes the
 * autolinked package list plus five app-specific packages. onCreate sets the release level, loads
 * React Native and then notifies the Expo lifecycle dispatcher, and configuration changes are
 * forwarded to the same dispatcher.
 */
package com.jallelor.app

import android.app.Application
import android.content.res.Configuration
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoReactHostFactory

class MainApplication : Application(), ReactApplication {

  /**
   * Built on first access, with dev support off. The autolinked list is mutable, so the five
   * packages added below join it before the host is created.
   */
  override val reactHost: ReactHost by lazy {
    val packages = PackageList(this).packages
    packages.add(AudioEffectsPackage())
    packages.add(FloatingLyricsPackage())
    packages.add(PlaybackWidgetPackage())
    packages.add(SecureDownloadsPackage())
    packages.add(ArtworkTintPackage())
    ExpoReactHostFactory.getDefaultReactHost(
      context = applicationContext,
      packageList = packages,
      useDevSupport = false,
    )
  }

  override fun onCreate() {
    super.onCreate()
    DefaultNewArchitectureEntryPoint.releaseLevel =
      try {
        // The literal always uppercases to "STABLE"; if the enum has no such name, valueOf throws
        // and the catch picks STABLE anyway.
        ReleaseLevel.valueOf("stable".uppercase())
      } catch (e: IllegalArgumentException) {
        ReleaseLevel.STABLE
      }
    loadReactNative(this)
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }
}
