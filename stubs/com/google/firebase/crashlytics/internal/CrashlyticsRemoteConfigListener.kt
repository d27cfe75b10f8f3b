// Stand-in for Crashlytics' CrashlyticsRemoteConfigListener, the subscriber to rollout changes.
package com.google.firebase.crashlytics.internal

open class CrashlyticsRemoteConfigListener
