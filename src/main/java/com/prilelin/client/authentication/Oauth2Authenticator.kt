package com.prilelin.client.authentication

import com.prilelin.client.di.provide
import com.prilelin.client.domain.repositories.AuthRepository
import kotlinx.formatNimbleToken
import okhttp3.Authenticator
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

class Oauth2Authenticator(authRepositoryProvider: () -> AuthRepository) : Authenticator {
    /**
     * Lazy, so the repository is resolved on the first 401 rather than at construction.
     */
    private val authRepository by lazy { provide(authRepositoryProvider) }

    private fun getAccessToken() = authRepository.getAccessToken().takeIf { it.isNotEmpty() }

    override fun authenticate(route: Route?, response: Response): Request? {

        // The token the failed request carried. If the stored token is still that one, retrying
        // would repeat the 401, so the request gives up; a token stored since (a new sign-in) is
        // retried.
        val tokenRefresh = response.request.header("Authorization")

        return synchronized(this) {
            // Return null if access token is not present
            val accessToken = getAccessToken() ?: return@synchronized null

            val request = response.request
            // Also gives up when the failed request carried no Authorization header.
            if (request.header("Authorization") == null
                || accessToken.formatNimbleToken() == tokenRefresh )  return null // Give up
            request.newBuilder()
                .header("Authorization", "Nimble token=\"$accessToken\"")
                .build()
        }
    }
}
