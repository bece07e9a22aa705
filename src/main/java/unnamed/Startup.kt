/* What `MainApplication` sets up at process start. */
package unnamed

import android.app.Application
import android.content.Context
import android.util.Log
import android.view.View
import com.facebook.react.bridge.ReactContext
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsCxxInterop
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsProvider
import com.facebook.react.runtime.ReactHostImpl
import com.facebook.soloader.SoLoader
import java.util.concurrent.CopyOnWriteArrayList

class LazyValue<T>(init: () -> T) {
  /**
   * Computed on the first read and reused; Kotlin's default lazy is synchronized, so init runs
   * once across threads.
   */
  val value: T by lazy(init)
}

interface ReactRuntimeHost {
  val currentReactContext: ReactContext?

  fun createRootView(context: Context): View
}

class ReactHostFactory(kind: Int, private val application: Application) : () -> ReactRuntimeHost {
  /**
   * Each call builds a new host.
   */
  override fun invoke(): ReactRuntimeHost = ReactHostImpl(application)
}

interface AppPackage {
  fun createApplicationLifecycleListeners(context: Context): List<Any>
}

object PackageRegistry {
  /** None are linked yet. */
  fun packages(): List<AppPackage> = emptyList()
}

object LifecycleListenerCache {
  var listeners: List<Any>? = null
}

object ExceptionHandlerRegistry {
  /**
   * Copy-on-write, so iteration sees a snapshot and adding handlers meanwhile does not throw.
   */
  val handlers = CopyOnWriteArrayList<() -> Unit>()
}

enum class ReleaseChannel { STABLE, CANARY, EXPERIMENTAL }

object ReleaseConfig {
  var releaseChannel = ReleaseChannel.STABLE
}

open class FeatureFlagsDefault(kind: Int) : ReactNativeFeatureFlagsProvider {
  /**
   * Only bridgeless is overridden, to true.
   */
  override fun enableBridgelessArchitecture() = true
}

class FeatureFlagsOverride(kind: Int) : FeatureFlagsDefault(kind)

object FeatureFlagRegistry {
  /**
   * Read on each access, so it reflects the latest override.
   */
  val accessor: ReactNativeFeatureFlagsProvider
    get() = ReactNativeFeatureFlagsCxxInterop.provider
}

object CrashReporter {
  fun report(e: Throwable) {
    // Only logs; the error is not rethrown.
    Log.e("IxvivoStaff", "start-up failed", e)
  }

  fun noBranchMatched(): Nothing = throw NoWhenBranchMatchedException()
}

object ReactInitializer {
  fun initialize() {
    // SoLoader.init must run before this, or loadLibrary throws IllegalStateException.
    SoLoader.loadLibrary("reactnative")
  }
}
