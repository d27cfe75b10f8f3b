// Stand-in for Crashlytics' RemoteConfigDeferredProxy: subscribes the listener to rollouts once
// Remote Config is available.
package com.google.firebase.crashlytics.internal

import com.google.firebase.inject.Provider
import com.google.firebase.remoteconfig.interop.FirebaseRemoteConfigInterop

object RemoteConfigDeferredProxy {
    @JvmStatic
    fun a(listener: CrashlyticsRemoteConfigListener, provider: Provider<Any?>) {
        (provider.get() as FirebaseRemoteConfigInterop).registerRolloutsStateSubscriber("firebase", listener)
    }
}
