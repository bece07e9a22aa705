/* The shift service's base, its tick and the start of its task in React. */
package unnamed

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.os.PowerManager
import com.facebook.react.ReactInstanceEventListener
import com.facebook.react.bridge.ReactContext
import com.facebook.react.runtime.ReactHostImpl
import ir.ixvivo.shift.ShiftService
import ir.ixvivo.staff.MainApplication
import java.util.concurrent.Executor

abstract class ReactService : Service() {
  /**
   * Counts started tasks that have not finished: after two startShift calls, the service stops
   * only once both finish callbacks have run.
   */
  private var activeTasks = 0

  /**
   * Null while the application has no host or the host has no context yet.
   */
  val reactContext: ReactContext?
    get() = (application as MainApplication).reactHost?.currentReactContext

  override fun onBind(intent: Intent?): IBinder? = null

  fun startShift(context: ReactContext, request: ShiftRequest) {
    activeTasks++
    context.startHeadlessTask(request.taskName) { if (--activeTasks == 0) onEmptyHook() }
  }

  open fun onEmptyHook() {
    stopSelf()
  }

  override fun onDestroy() {
    wakeLock?.takeIf { it.isHeld }?.release()
    super.onDestroy()
  }

  companion object {
    /**
     * Shared by every ReactService through the companion, and volatile so that writes are seen
     * across threads; onDestroy releases it only if held.
     */
    @JvmField
    @Volatile
    var wakeLock: PowerManager.WakeLock? = null
  }
}

/** The headless task that runs the shift. */
class ShiftRequest(val taskName: String = "IxvivoShift")

typealias StopCallback = () -> Unit

class ShiftTask(kind: Int, private val service: ShiftService) : Runnable {
  /**
   * Each run launches one shift and posts itself again intervalMs later, so ticks repeat until the
   * task is removed from service.handler.
   */
  override fun run() {
    ShiftService.launchShift(service, ShiftRequest())
    service.handler.postDelayed(this, service.intervalMs)
  }
}

class BridgeStartCallback(
  private val service: ReactService,
  private val request: ShiftRequest,
  private val host: ReactRuntimeHost,
) : ReactInstanceEventListener {
  override fun onReactContextInitialized(context: ReactContext) {
    (host as ReactHostImpl).r.remove(this)
    service.startShift(context, request)
  }
}

class ReactHostTask(private val host: ReactHostImpl, kind: Int) : Runnable {
  override fun run() = host.start()
}

object TaskScheduler {
  fun call(task: Runnable, executor: Executor) = executor.execute(task)
}
