// Stand-in for com.google.firebase.installations.FirebaseInstallations: the background step d()
// that registers this installation, or refreshes its expired auth token, without a server.
package com.google.firebase.installations

import java.util.UUID

class FirebaseInstallations {
    var installationId: String? = null
        private set
    var authToken: String? = null
        private set
    private var tokenExpiresAt = 0L

    fun doRegistrationOrRefresh(forceRefresh: Boolean) {
        if (installationId == null) {
            installationId = UUID.randomUUID().toString()
            refreshToken()
        } else if (forceRefresh || System.currentTimeMillis() >= tokenExpiresAt) {
            refreshToken()
        }
    }

    private fun refreshToken() {
        authToken = UUID.randomUUID().toString()
        tokenExpiresAt = System.currentTimeMillis() + TOKEN_LIFETIME_MS
    }

    companion object {
        /**
         * Here a token always lives one fixed hour from issue, while the real class takes each
         * token's expiry from the server's response.
         */
        private const val TOKEN_LIFETIME_MS = 3_600_000L

        @JvmStatic
        fun d(installations: FirebaseInstallations) {
            installations.doRegistrationOrRefresh(false)
        }
    }
}
