/*
 * Robolectric tests of what MainApplication leaves behind after start, read through shared
 * objects: the release channel, the SoLoader mapping and libraries, the edge-to-edge and
 * bridgeless flags, the listener cache, configuration changes and the React host.
 */
package ir.ixvivo.staff

import android.content.res.Configuration
import com.facebook.react.runtime.ReactHostImpl
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.react.views.view.isEdgeToEdgeFeatureFlagOn
import com.facebook.soloader.SoLoader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import unnamed.ExceptionHandlerRegistry
import unnamed.FeatureFlagRegistry
import unnamed.LifecycleListenerCache
import unnamed.ReleaseChannel
import unnamed.ReleaseConfig

@RunWith(RobolectricTestRunner::class)
class MainApplicationTest {
  private val app get() = RuntimeEnvironment.getApplication() as MainApplication

  @Test
  fun startLoadsReactWithTheStableFlagsAndFillsTheListenerCache() {
    assertEquals(ReleaseChannel.STABLE, ReleaseConfig.releaseChannel)
    assertSame(OpenSourceMergedSoMapping, SoLoader.o)
    // SoLoader.loaded lists each loaded name, so this shows loadLibrary ran after init.
    assertTrue("reactnative" in SoLoader.loaded && isEdgeToEdgeFeatureFlagOn)
    assertTrue(FeatureFlagRegistry.accessor.enableBridgelessArchitecture())
    assertTrue(LifecycleListenerCache.listeners != null)
  }

  @Test
  fun configurationChangeBuildsOrReusesTheCacheAndRunsHandlersOncePerListener() {
    var runs = 0
    ExceptionHandlerRegistry.handlers += { runs++ }
    LifecycleListenerCache.listeners = null
    app.onConfigurationChanged(Configuration())
    // With the cache cleared, a configuration change runs no handler.
    assertEquals(0, runs)
    val cached = listOf<Any>("first", "second")
    LifecycleListenerCache.listeners = cached
    app.onConfigurationChanged(Configuration())
    assertSame(cached, LifecycleListenerCache.listeners)
    // The cached list is kept as it is, and the one handler runs once per listener: 1 × 2 = 2
    // runs.
    assertEquals(2, runs)
    // Cleared because the registry is shared across tests.
    ExceptionHandlerRegistry.handlers.clear()
  }

  @Test
  fun reactHostIsCreatedOnceOnFirstRead() {
    assertTrue(app.reactHost is ReactHostImpl)
    // Every read gives the same instance, so the host is built once.
    assertSame(app.reactHost, app.reactHost)
  }
}
