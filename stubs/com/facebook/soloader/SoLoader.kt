/* Stand-in for SoLoader: native libraries cannot load here, so it records their names. */
package com.facebook.soloader

import android.content.Context
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList

object SoLoader {
  @JvmField var o: OpenSourceMergedSoMapping? = null

  var initialized = false
    private set

  val loaded = CopyOnWriteArrayList<String>()

  @Throws(IOException::class)
  fun init(context: Context, flags: Int) {
    initialized = true
  }

  fun loadLibrary(name: String): Boolean {
    check(initialized) { "SoLoader.init() not yet called" }
    loaded += name
    return true
  }
}
