/*
 * Sets up the React Native runtime when the process starts. `onCreate` picks a release channel,
 * initialises SoLoader with the merged library mapping, applies the feature-flag set for that
 * channel and then initialises React. Application lifecycle listeners from all packages are built
 * once into a shared cache that both `onCreate` and `onConfigurationChanged` fill or reuse.
 * `reactHost` is created lazily on first access.
 */
package ir.ixvivo.staff

import android.app.Application
import android.content.res.Configuration
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsCxxInterop
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.react.views.view.setEdgeToEdgeFeatureFlagOn
import com.facebook.soloader.SoLoader
import java.io.IOException
import unnamed.CrashReporter
import unnamed.ExceptionHandlerRegistry
import unnamed.FeatureFlagsDefault
import unnamed.FeatureFlagsOverride
import unnamed.LazyValue
import unnamed.LifecycleListenerCache
import unnamed.PackageRegistry
import unnamed.ReactHostFactory
import unnamed.ReactInitializer
import unnamed.ReactRuntimeHost
import unnamed.ReleaseChannel
import unnamed.ReleaseConfig

class MainApplication : Application() {
  /**
   * The host factory runs only when `reactHost` is first read.
   */
  val reactHostLazy: LazyValue<ReactRuntimeHost?> = LazyValue(ReactHostFactory(17, this))

  val reactHost: ReactRuntimeHost?
    get() = reactHostLazy.value

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    // The first caller builds the listener list from every package and caches it, so later calls
    // reuse the same list.
    var listeners = LifecycleListenerCache.listeners
    if (listeners == null) {
      listeners = PackageRegistry.packages().flatMap { it.createApplicationLifecycleListeners(this) }
        .also { LifecycleListenerCache.listeners = it }
    }

    // Runs every registered handler once per cached listener; with no listeners, nothing runs.
    listeners.forEach { ExceptionHandlerRegistry.handlers.forEach { it() } }
  }

  override fun onCreate() {
    super.onCreate()
    ReleaseConfig.releaseChannel =
      try {
        // "stable".uppercase() gives STABLE; a name with no matching constant also falls back to
        // STABLE.
        ReleaseChannel.valueOf("stable".uppercase())
      } catch (e: IllegalArgumentException) {
        ReleaseChannel.STABLE
      }
    try {
      // The mapping is set under SoLoader's class lock, before init.
      synchronized(SoLoader::class.java) {
        SoLoader.o = OpenSourceMergedSoMapping
      }
      SoLoader.init(this, 0)
    } catch (e: IOException) {
      CrashReporter.report(e)
      return
    }

    // Feature flag set chosen by the release channel
    when (ReleaseConfig.releaseChannel.ordinal) {
      // Ordinal 0 uses the default flags, 1 uses override 0 and 2 uses override 1; any other
      // ordinal reports and aborts startup.
      0 ->
        ReactNativeFeatureFlagsCxxInterop.override(FeatureFlagsDefault(0))

      1 ->
        ReactNativeFeatureFlagsCxxInterop.override(FeatureFlagsOverride(0))

      2 ->
        ReactNativeFeatureFlagsCxxInterop.override(FeatureFlagsOverride(1))

      else -> return CrashReporter.noBranchMatched()
    }
    ReactInitializer.initialize()
    setEdgeToEdgeFeatureFlagOn()

    var listeners = LifecycleListenerCache.listeners
    if (listeners == null) {
      listeners = PackageRegistry.packages().flatMap { it.createApplicationLifecycleListeners(this) }
        .also { LifecycleListenerCache.listeners = it }
    }

    // The iteration is empty; its effect is that the listener cache is filled during startup.
    listeners.forEach { }
  }


  companion object {
    const val DEFAULT_VALUE = 0
  }
}
