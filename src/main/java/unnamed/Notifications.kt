/* The shift notification, its channel and the foreground start. */
package unnamed

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.os.Build

object NotificationChannels {
  class Settings(val id: String, val name: String, val importance: Int)

  /**
   * Null until ensureCreated runs; ChannelBuilder.newChannel reads it through checkNotNull, so
   * calling that first throws IllegalStateException.
   */
  var shift: Settings? = null
    private set

  fun ensureCreated() {
    if (shift == null) shift = Settings("shift", "Shift", NotificationManager.IMPORTANCE_LOW)
  }
}

object ChannelBuilder {
  /**
   * NotificationManager returns null while no channel with this id exists.
   */
  fun existingChannel(nm: NotificationManager): NotificationChannel? = nm.getNotificationChannel("shift")

  fun newChannel(): NotificationChannel =
    checkNotNull(NotificationChannels.shift).let { NotificationChannel(it.id, it.name, it.importance) }

  fun applyDefaults(ch: NotificationChannel) = ch.setShowBadge(false)

  /**
   * A null sound URI and null attributes leave the channel with no sound.
   */
  fun applyOptions(ch: NotificationChannel) = ch.setSound(null, null)
}

class ExpandedTextStyle(kind: Int) {
  /**
   * Only this value is read: build wraps it in a platform BigTextStyle.
   */
  var bigText: CharSequence? = null
}

class NotificationBuilder(private val context: Context, private val channelId: String) {
  /**
   * build copies its icon and the flags set through setFlag.
   */
  val notification = Notification()
  var color = 0
  var contentTitle: CharSequence? = null
  var contentText: CharSequence? = null
  var showWhen = true
  var category: String? = null
  /**
   * Applied only from API 31; 0 is the platform's default behaviour.
   */
  var foregroundServiceBehavior = 0
  var contentIntent: PendingIntent? = null
  private var style: ExpandedTextStyle? = null
  private val actions = mutableListOf<Notification.Action>()

  fun setStyle(style: ExpandedTextStyle) {
    this.style = style
  }

  fun setFlag(flag: Int, on: Boolean) {
    // With flags 0x2, setFlag(0x10, true) gives 0x12; setFlag(0x2, false) then gives 0x10.
    notification.flags = if (on) notification.flags or flag else notification.flags and flag.inv()
  }

  @Suppress("DEPRECATION")
  fun addAction(icon: Int, title: CharSequence, intent: PendingIntent) {
    actions += Notification.Action.Builder(icon, title, intent).build()
  }

  @Suppress("DEPRECATION")
  fun build(): Notification {
    // Channels exist from API 26; older builds take no channel, so channelId is not used there.
    val b = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(context, channelId)
    else Notification.Builder(context)
    b.setSmallIcon(notification.icon).setColor(color).setContentTitle(contentTitle).setContentText(contentText)
      .setShowWhen(showWhen).setCategory(category).setContentIntent(contentIntent)
    style?.let { b.setStyle(Notification.BigTextStyle().bigText(it.bigText)) }
    actions.forEach { b.addAction(it) }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) b.setForegroundServiceBehavior(foregroundServiceBehavior)
    // ORs the setFlag bits onto the flags the platform builder chose, so both sets end up on.
    return b.build().apply { flags = flags or notification.flags }
  }

  companion object {
    /**
     * Text over 5,120 characters keeps its first 5,120 (6,000 keeps indices 0 to 5,119); null and
     * shorter text pass through.
     */
    fun limitLength(text: CharSequence?): CharSequence? =
      if (text != null && text.length > 5_120) text.subSequence(0, 5_120) else text
  }
}

/**
 * Both methods make the same three-argument startForeground call, which exists from API 29.
 */
object ForegroundServiceCompat {
  fun startForegroundApi34(service: Service, id: Int, notification: Notification, type: Int) =
    service.startForeground(id, notification, type)

  fun startForegroundApi29(service: Service, id: Int, notification: Notification, type: Int) =
    service.startForeground(id, notification, type)
}
