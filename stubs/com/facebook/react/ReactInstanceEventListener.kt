/* Stand-in for React Native's listener for a ready React context. */
package com.facebook.react

import com.facebook.react.bridge.ReactContext

fun interface ReactInstanceEventListener {
  fun onReactContextInitialized(context: ReactContext)
}
