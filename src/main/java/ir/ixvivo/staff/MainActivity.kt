/*
 * Main launcher activity: it installs a splash screen suited to the API level, registers a React
 * marker listener and a pre-draw listener on the content view, then delegates to the base
 * `onCreate`.
 */
package ir.ixvivo.staff

import android.os.Build
import android.os.Bundle
import android.view.View
import com.facebook.react.bridge.ReactMarker
import unnamed.BaseActivity
import unnamed.ContentPending
import unnamed.PreDrawListener
import unnamed.ReactMarkerSetup
import unnamed.SplashScreenApi31
import unnamed.SplashScreenHelper

class MainActivity : BaseActivity() {
  @Suppress("DEPRECATION")
  override fun handleBack() {
    // On API 30 and below, back moves the task to the background; the default handling runs only
    // if that move fails.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
      if (!moveTaskToBack(false)) super.handleBack()
    } else super.handleBack()
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    val splashScreen =
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) SplashScreenApi31(this) else SplashScreenHelper(this)
    splashScreen.install()
    ReactMarker.addListener(ReactMarkerSetup.listener)
    val content = findViewById<View>(android.R.id.content)
    content.viewTreeObserver.addOnPreDrawListener(PreDrawListener(2, content))
    splashScreen.setKeepCondition(ContentPending(14))
    // Passing null ignores any saved state, so the base activity always starts fresh.
    super.onCreate(null)
  }
}
