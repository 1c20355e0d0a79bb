// Stand-in for React Native's ReactHost: start() brings up the React context and its modules.
package com.facebook.react

import com.facebook.react.bridge.ReactContext

interface ReactHost {
  val currentReactContext: ReactContext?

  fun start()
}
