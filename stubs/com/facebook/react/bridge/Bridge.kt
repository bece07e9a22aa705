/* Stand-in for React Native's bridge: its context runs no JavaScript but records each task. */
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper
import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList

object UiThreadUtil {
  fun assertOnUiThread() {
    check(Looper.myLooper() == Looper.getMainLooper()) { "Expected to run on UI thread!" }
  }
}

enum class ReactMarkerConstants { CONTENT_APPEARED }

object ReactMarker {
  fun interface MarkerListener {
    fun logMarker(name: ReactMarkerConstants, tag: String?, instanceKey: Int)
  }

  private val listeners = CopyOnWriteArrayList<MarkerListener>()

  fun addListener(listener: MarkerListener) {
    listeners.addIfAbsent(listener)
  }

  fun logMarker(name: ReactMarkerConstants) {
    listeners.forEach { it.logMarker(name, null, 0) }
  }
}

class ReactContext(base: Context) : ContextWrapper(base) {
  val startedTasks = CopyOnWriteArrayList<String>()

  /**
   * Runs no JavaScript, unlike React Native's; each task is just recorded and posted as finished.
   */
  fun startHeadlessTask(name: String, finished: () -> Unit) {
    startedTasks += name
    Handler(Looper.getMainLooper()).post(finished)
  }
}
