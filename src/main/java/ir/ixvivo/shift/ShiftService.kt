/*
 * Keeps a shift running as a foreground service with an ongoing notification, and posts `tick` to
 * a main-thread handler while the shift is on. `onStartCommand` either handles the STOP action by
 * clearing the saved "on" flag, cancelling `tick`, leaving the foreground and invoking
 * `stopCallback`, or it merges intent extras with saved preferences, stores them back and then
 * goes to the foreground. The companion flag `running` is shared state that follows these
 * transitions. `launchShift` takes a partial wake lock before handing the request to React, either
 * directly or once the bridgeless host has started.
 */
package ir.ixvivo.shift

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Color
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.runtime.ReactHostImpl
import ir.ixvivo.staff.MainApplication
import unnamed.BridgeStartCallback
import unnamed.ChannelBuilder
import unnamed.ContentPending
import unnamed.ExpandedTextStyle
import unnamed.FeatureFlagRegistry
import unnamed.ForegroundServiceCompat
import unnamed.NotificationBuilder
import unnamed.NotificationChannels
import unnamed.ReactHostTask
import unnamed.ReactService
import unnamed.ShiftRequest
import unnamed.ShiftTask
import unnamed.StopCallback
import unnamed.TaskScheduler

class ShiftService : ReactService() {
  /**
   * Bound to the main looper, so `tick` runs on the UI thread, and `removeCallbacks` only works on
   * this same handler.
   */
  val handler = Handler(Looper.getMainLooper())
  /**
   * Overwritten on every non-STOP start with the merged value, which is never below 5000.
   */
  var intervalMs: Long = 10_000
  val tick = ShiftTask(21, this)

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // This action comes from the stop button that `buildNotification` attaches via `stopPi`.
    if (intent?.action == "ir.ixvivo.shift.STOP") {
      // Persisting on=false means a later start without the action has to explicitly turn the
      // shift back on.
      getSharedPreferences("ixvivo-shift", Context.MODE_PRIVATE).edit().putBoolean("on", false).apply()
      handler.removeCallbacks(tick); running = false
      stopForeground(Service.STOP_FOREGROUND_REMOVE); stopSelf(); stopCallback?.invoke()
      return START_NOT_STICKY
    }
    // Each value is taken from the intent extra first, then from the last saved preference, then
    // from a built-in default, so a sticky restart with a null intent shows the previous text.
    val p = getSharedPreferences("ixvivo-shift", Context.MODE_PRIVATE)
    val title = intent?.getStringExtra("title") ?: p.getString("title", null)
      ?: "\u062f\u0631 \u0634\u06cc\u0641\u062a \u0647\u0633\u062a\u06cc\u062f"
    val text = intent?.getStringExtra("body") ?: p.getString("body", null) ?: ""
    val cancel = intent?.getStringExtra("stopLabel") ?: p.getString("stopLabel", null)
      ?: "\u067e\u0627\u06cc\u0627\u0646 \u0634\u06cc\u0641\u062a"
    // Interval is at least 5 s
    intervalMs = (intent?.getLongExtra("intervalMs", 0L)?.takeIf { it > 0 }
      ?: p.getLong("intervalMs", 10_000L)).coerceAtLeast(5_000L)
    // Saving the merged values lets the next restart reuse them. For example, an intervalMs extra
    // of 3000 is stored as 5000, while an extra of 0 or a missing extra keeps the saved value.
    p.edit().putBoolean("on", true).putString("title", title).putString("body", text)
      .putString("stopLabel", cancel).putLong("intervalMs", intervalMs).apply()
    try {
      val n = buildNotification(title, text, cancel)
      // The special-use type is only passed on API 34 and above; older releases get 0.
      val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
        ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE else 0
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
        ForegroundServiceCompat.startForegroundApi34(this, 4711, n, type)
      else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        ForegroundServiceCompat.startForegroundApi29(this, 4711, n, type)
      else startForeground(4711, n)
    } catch (e: Exception) {
      // If the service cannot go to the foreground, the state is rolled back and START_NOT_STICKY
      // keeps the system from restarting it.
      Log.w("IxvivoShift", "shift could not go to the foreground", e)
      p.edit().putBoolean("on", false).apply()
      running = false
      stopSelf()
      return START_NOT_STICKY
    }
    running = true
    // Removing before posting keeps repeated start commands from queuing duplicate ticks.
    handler.removeCallbacks(tick); handler.post(tick)
    // A sticky service may be recreated with a null intent, which is the case the preference
    // fallbacks above cover.
    return START_STICKY
  }

  override fun onDestroy() {
    // Cancels any pending tick so nothing runs on the handler after the service is gone.
    handler.removeCallbacks(tick); running = false
    super.onDestroy()
  }

  override fun onEmptyHook() {}

  /**
   * Creates the channel only on API 26+ when it does not exist yet, then builds the ongoing shift
   * notification.
   */
  fun buildNotification(title: String, text: String, cancel: String): Notification {
    val nm = getSystemService(NotificationManager::class.java)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        && ChannelBuilder.existingChannel(nm) == null) {
      NotificationChannels.ensureCreated()
      val ch = ChannelBuilder.newChannel()
      ChannelBuilder.applyDefaults(ch)
      ChannelBuilder.applyOptions(ch)
      nm.createNotificationChannel(ch)
    }

    // Null when the package has no launch intent; in that case the notification gets no tap
    // action.
    val open = packageManager.getLaunchIntentForPackage(packageName)?.let {
      PendingIntent.getActivity(
        this,
        0,
        it,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
      )
    }

    // Request code 1 keeps this PendingIntent separate from the request-code-0 activity intent
    // above.
    val stopPi = PendingIntent.getService(
      this, 1,
      Intent(this, ShiftService::class.java).setAction("ir.ixvivo.shift.STOP"),
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    return NotificationBuilder(this, CHANNEL_ID).apply {
      // Falls back to the app icon when there is no notification_icon drawable
      notification.icon = resources.getIdentifier("notification_icon", "drawable", packageName)
        .takeIf { it != 0 } ?: applicationInfo.icon
      color = Color.parseColor("#1E90FF")
      contentTitle = NotificationBuilder.limitLength(title)
      contentText = NotificationBuilder.limitLength(text)
      val style = ExpandedTextStyle(0)
      style.bigText = NotificationBuilder.limitLength(text)
      setStyle(style)
      setFlag(Notification.FLAG_ONGOING_EVENT, true)
      setFlag(Notification.FLAG_ONLY_ALERT_ONCE, true)
      showWhen = false
      category = "service"
      // Show the foreground service notification immediately
      foregroundServiceBehavior = Notification.FOREGROUND_SERVICE_IMMEDIATE
      open?.let { contentIntent = it }
      addAction(0, cancel, stopPi)
    }.build()
  }

  companion object {
    private const val CHANNEL_ID = "shift"

    @JvmField
    @Volatile
    var running = false

    @JvmField
    @Volatile
    var stopCallback: StopCallback? = null

    /**
     * Must be called on the UI thread, which the assert enforces.
     */
    @JvmStatic
    fun launchShift(
      service: ShiftService,
      options: ShiftRequest,
    ) {
      UiThreadUtil.assertOnUiThread()
      val wakeLock = ReactService.wakeLock
      // An existing wake lock that is still held is reused. A new lock is not reference-counted,
      // so a single release frees it however often it was acquired.
      if (wakeLock == null || !wakeLock.isHeld) {
        val powerManager = service.getSystemService(Context.POWER_SERVICE) as PowerManager
        val lock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, ReactService::class.java.canonicalName)
        lock.setReferenceCounted(false)
        lock.acquire()
        ReactService.wakeLock = lock
      }
      // When there is no React context and bridgeless mode is on, the callback is registered on
      // the host and the host start is scheduled. Otherwise an existing context starts the shift
      // at once.
      when (val reactContext = service.reactContext) {
        null -> if (FeatureFlagRegistry.accessor.enableBridgelessArchitecture()) {
          val application = service.application as MainApplication
          val host = checkNotNull(application.reactHost)
          val callback = BridgeStartCallback(service, options, host)
          val impl = host as ReactHostImpl
          impl.r.add(callback)
          TaskScheduler.call(ReactHostTask(impl, 0), impl.d)
        } else {
          service.application as MainApplication
          ContentPending.fail("You should not use ReactNativeHost directly in the New Architecture")
        }

        else -> service.startShift(reactContext, options)
      }
    }
  }
}
