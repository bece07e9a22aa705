/* The main screen: React's root view, and the splash that waits for its content. */
package unnamed

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewTreeObserver
import com.facebook.react.bridge.ReactMarker
import com.facebook.react.bridge.ReactMarkerConstants
import com.facebook.react.views.view.isEdgeToEdgeFeatureFlagOn
import ir.ixvivo.staff.MainApplication

abstract class BaseActivity : Activity() {
  @Suppress("DEPRECATION")
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // With the flag on, the window draws behind the system bars: from API 30 through
    // setDecorFitsSystemWindows(false), before that through the layout flags.
    if (isEdgeToEdgeFeatureFlagOn) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) window.setDecorFitsSystemWindows(false)
      else window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
    }
    // Throws IllegalStateException when MainApplication has no reactHost; each onCreate makes a
    // new root view.
    setContentView(checkNotNull((application as MainApplication).reactHost).createRootView(this))
  }

  @Deprecated("Deprecated in Java")
  override fun onBackPressed() = handleBack()

  @Suppress("DEPRECATION")
  open fun handleBack() = super.onBackPressed()
}

object ReactMarkerSetup {
  /**
   * Turns true when listener, once added to ReactMarker, gets CONTENT_APPEARED; nothing here sets
   * it back.
   */
  var contentAppeared = false

  val listener = ReactMarker.MarkerListener { name, _, _ ->
    if (name == ReactMarkerConstants.CONTENT_APPEARED) contentAppeared = true
  }
}

/** True while React's content has not appeared. */
class ContentPending(kind: Int) : () -> Boolean {
  override fun invoke() = !ReactMarkerSetup.contentAppeared

  companion object {
    fun fail(message: String): Nothing = throw IllegalStateException(message)
  }
}

class PreDrawListener(
  kind: Int,
  private val view: View,
  private val keep: () -> Boolean = ContentPending(kind),
  private val released: () -> Unit = {},
) : ViewTreeObserver.OnPreDrawListener {
  override fun onPreDraw(): Boolean {
    // False cancels this frame's draw and keeps the splash up; the listener stays registered and
    // is asked again on the next frame.
    if (keep()) return false
    // Removed before released runs, so released fires once.
    view.viewTreeObserver.removeOnPreDrawListener(this)
    released()
    return true
  }
}

/** Before API 31 the splash is the window background in one colour. */
open class SplashScreenHelper(protected val activity: Activity) {
  /**
   * The decor background saved by install and put back by release.
   */
  private var background: Drawable? = null

  open fun install() {
    background = activity.window.decorView.background
    activity.window.setBackgroundDrawable(ColorDrawable(Color.parseColor("#1E90FF")))
  }

  /**
   * Call install first: otherwise release restores a null background.
   */
  fun setKeepCondition(condition: () -> Boolean) {
    val content = activity.findViewById<View>(android.R.id.content)
    content.viewTreeObserver.addOnPreDrawListener(PreDrawListener(2, content, condition, ::release))
  }

  protected open fun release() {
    activity.window.setBackgroundDrawable(background)
  }
}

/** From API 31 the system shows the splash. */
class SplashScreenApi31(activity: Activity) : SplashScreenHelper(activity) {
  /**
   * Both do nothing here; setKeepCondition still holds drawing through the pre-draw listener.
   */
  override fun install() {}

  override fun release() {}
}
