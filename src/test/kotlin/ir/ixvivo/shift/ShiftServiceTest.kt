/*
 * Robolectric tests of ShiftService driven through onStartCommand and the main looper: start,
 * sticky restart, the notification, the repeating tick, the stop action and destroy. The React
 * classes add each headless task's name to the context's startedTasks, so the task count is the
 * number of ticks that reached React. idle advances the main looper clock, running the posted
 * ticks and task-finished callbacks.
 */
package ir.ixvivo.shift

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Looper
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsCxxInterop
import com.facebook.react.runtime.ReactHostImpl
import ir.ixvivo.staff.MainApplication
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import unnamed.ReactService
import unnamed.ShiftRequest

@RunWith(RobolectricTestRunner::class)
class ShiftServiceTest {
  private val app get() = RuntimeEnvironment.getApplication() as MainApplication
  private val controller = Robolectric.buildService(ShiftService::class.java).create()
  private val service get() = controller.get()
  /**
   * Empty until the host has built a context.
   */
  private val tasks get() = app.reactHost!!.currentReactContext?.startedTasks.orEmpty()
  private val notification get() = shadowOf(service).lastForegroundNotification

  /**
   * Asks for a 3,000 ms interval, with flags 0 and startId 1.
   */
  private fun start() = service.onStartCommand(Intent().putExtra("title", "T").putExtra("body", "B")
    .putExtra("stopLabel", "S").putExtra("intervalMs", 3_000L), 0, 1)

  private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

  @Test
  fun startFloorsTheIntervalAndGoesToTheForeground() {
    assertEquals(Service.START_STICKY, start())
    assertTrue(ShiftService.running)
    // 3,000 is requested and 5,000 is read back, so the interval is raised to at least 5,000.
    assertEquals(5_000L, service.intervalMs)
    assertEquals(4711, shadowOf(service).lastForegroundNotificationId)
  }

  @Test
  fun stickyRestartWithNullIntentReusesTheSavedValues() {
    start()
    // A fresh instance given a null intent, as after a sticky restart, must show the first start's
    // title and interval.
    val restarted = Robolectric.buildService(ShiftService::class.java).create().get()
    restarted.onStartCommand(null, 0, 1)
    assertEquals("T", shadowOf(restarted).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))
    assertEquals(5_000L, restarted.intervalMs)
  }

  @Test
  fun notificationIsOngoingOnTheShiftChannelWithAStopButton() {
    start()
    val n = notification
    assertEquals(NotificationManager.IMPORTANCE_LOW,
      app.getSystemService(NotificationManager::class.java).getNotificationChannel("shift").importance)
    assertEquals("B", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString())
    assertTrue(n.flags and Notification.FLAG_ONGOING_EVENT != 0 && n.contentIntent != null)
    assertEquals("S", n.actions[0].title)
  }

  @Test
  fun tickStartsTheBridgelessHostOnceThenStartsTheShiftDirectly() {
    start()
    idle()
    assertEquals(listOf("IxvivoShift"), tasks)
    // After the first tick, BridgeStartCallback has removed itself from the host's listeners and
    // the wake lock is held.
    assertTrue((app.reactHost as ReactHostImpl).r.isEmpty() && ReactService.wakeLock!!.isHeld)
    // 5,000 ms later the next tick finds a context and starts the shift directly, which makes two
    // tasks.
    idle(5_000)
    assertEquals(2, tasks.size)
  }

  @Test
  fun launchShiftWithBridgelessOffFails() {
    ReactNativeFeatureFlagsCxxInterop.override { false }
    assertThrows(IllegalStateException::class.java) { ShiftService.launchShift(service, ShiftRequest()) }
  }

  @Test
  fun stopButtonEndsTheShiftAndCallsStopCallback() {
    var stops = 0
    ShiftService.stopCallback = { stops++ }
    start()
    idle()
    // The intent stored in the stop action's PendingIntent, fed back to onStartCommand.
    val stop = shadowOf(notification.actions[0].actionIntent).savedIntent
    assertEquals(Service.START_NOT_STICKY, service.onStartCommand(stop, 0, 2))
    assertEquals(1, stops)
    assertFalse(ShiftService.running)
    assertTrue(shadowOf(service).isStoppedBySelf)
    // No tick runs after the stop, so ten seconds later the count is still 1.
    idle(10_000)
    assertEquals(1, tasks.size)
    // Reset because the callback is shared static state.
    ShiftService.stopCallback = null
  }

  @Test
  fun destroyCancelsTheTickAndReleasesTheWakeLock() {
    start()
    idle()
    controller.destroy()
    assertFalse(ShiftService.running || ReactService.wakeLock!!.isHeld)
    idle(10_000)
    assertEquals(1, tasks.size)
  }
}
