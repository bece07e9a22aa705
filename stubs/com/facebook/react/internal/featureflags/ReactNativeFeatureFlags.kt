/* Stand-in for React Native's feature flags; bridgeless is off until overridden. */
package com.facebook.react.internal.featureflags

fun interface ReactNativeFeatureFlagsProvider {
  fun enableBridgelessArchitecture(): Boolean
}

object ReactNativeFeatureFlagsCxxInterop {
  var provider = ReactNativeFeatureFlagsProvider { false }
    private set

  fun override(provider: ReactNativeFeatureFlagsProvider) {
    this.provider = provider
  }
}
