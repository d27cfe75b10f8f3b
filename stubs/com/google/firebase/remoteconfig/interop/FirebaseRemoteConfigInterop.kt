// Stand-in for Remote Config's interop interface, through which Crashlytics follows rollouts.
package com.google.firebase.remoteconfig.interop

import com.google.firebase.crashlytics.internal.CrashlyticsRemoteConfigListener

fun interface FirebaseRemoteConfigInterop {
    fun registerRolloutsStateSubscriber(namespace: String, subscriber: CrashlyticsRemoteConfigListener)
}
