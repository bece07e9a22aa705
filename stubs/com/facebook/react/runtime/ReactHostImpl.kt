/* Stand-in for React Native's host: `r` are its listeners, `d` the executor that starts it. */
package com.facebook.react.runtime

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import com.facebook.react.ReactInstanceEventListener
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReactMarker
import com.facebook.react.bridge.ReactMarkerConstants
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor
import unnamed.ReactRuntimeHost

class ReactHostImpl(private val context: Context) : ReactRuntimeHost {
  @JvmField val r = CopyOnWriteArrayList<ReactInstanceEventListener>()

  @JvmField val d = Executor { Handler(Looper.getMainLooper()).post(it) }

  override var currentReactContext: ReactContext? = null
    private set

  /**
   * Unlike React Native's asynchronous start, this one builds the context and notifies listeners
   * at once on the calling thread.
   */
  fun start() {
    val reactContext = currentReactContext ?: ReactContext(context).also { currentReactContext = it }
    r.forEach { it.onReactContextInitialized(reactContext) }
  }

  override fun createRootView(context: Context): View = object : View(context) {
    override fun onAttachedToWindow() {
      super.onAttachedToWindow()
      if (currentReactContext == null) start()
      ReactMarker.logMarker(ReactMarkerConstants.CONTENT_APPEARED)
    }
  }
}
