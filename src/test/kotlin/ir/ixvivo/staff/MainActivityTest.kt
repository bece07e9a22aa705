/*
 * Robolectric tests that MainActivity, started from the package's launch intent, shows React's
 * root view, holds the splash around content appearing, and finishes on back.
 */
package ir.ixvivo.staff

import android.view.ViewGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import unnamed.ReactMarkerSetup

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  private val app get() = RuntimeEnvironment.getApplication() as MainApplication

  private fun launch() =
    Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName))

  @Test
  fun launcherShowsReactRootViewAndHoldsTheSplashUntilContentAppeared() {
    // Reset because ReactMarkerSetup is an object whose state outlives each test.
    ReactMarkerSetup.contentAppeared = false
    val controller = launch().create()
    val content = controller.get().findViewById<ViewGroup>(android.R.id.content)
    assertTrue(content.viewTreeObserver.dispatchOnPreDraw())

    controller.start().resume().visible()
    // Attaching the root view starts the host if needed and logs CONTENT_APPEARED, so the flag is
    // set once the activity is visible.
    assertTrue(ReactMarkerSetup.contentAppeared)
    assertEquals(1, content.childCount)
    assertFalse(content.viewTreeObserver.dispatchOnPreDraw())
    // False means the window draws behind the system bars.
    assertFalse(controller.get().window.decorFitsSystemWindows())
  }

  @Suppress("DEPRECATION")
  @Test
  fun backTakesTheDefaultPathFromApi31() {
    val activity = launch().setup().get()
    activity.onBackPressed()
    assertTrue(activity.isFinishing)
  }
}
