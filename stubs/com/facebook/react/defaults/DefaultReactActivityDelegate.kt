// Stand-in for React Native's DefaultReactActivityDelegate. There is no renderer here, so the Fabric
// flag changes nothing.
package com.facebook.react.defaults

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate

open class DefaultReactActivityDelegate(
  activity: ReactActivity,
  mainComponentName: String,
  fabricEnabled: Boolean,
) : ReactActivityDelegate(activity, mainComponentName)
