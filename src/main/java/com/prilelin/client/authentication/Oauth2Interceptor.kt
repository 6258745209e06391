/*
 * Adds client and session headers to every outgoing request before passing it down the chain. The
 * headers are rebuilt on each call from the package version and the AuthRepository's current
 * values, so a new sign-in applies from the next request. Empty session values are left out rather
 * than sent blank.
 */
package com.prilelin.client.authentication

import android.content.Context
import com.prilelin.client.domain.repositories.AuthRepository
import java.io.IOException
import kotlinx.formatNimbleToken
import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.Response

class Oauth2Interceptor(
    private val authRepository: AuthRepository,
    private val context: Context
) : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val serviceHeaders = Headers.Builder().apply {
            // addUnsafeNonAscii accepts non-ASCII values, such as a company name with accented
            // letters, which plain add would reject.
            addUnsafeNonAscii(HEADER_CLIENT, "android")
            addUnsafeNonAscii(HEADER_CLIENT_VERSION,
                context.packageManager.getPackageInfo(context.packageName, 0).versionName)
            // When no token is stored this is "", and the request goes out without an
            // Authorization header.
            authRepository.getAccessToken().takeIf { it.isNotEmpty() }?.let { accessToken ->
                addUnsafeNonAscii(HEADER_AUTHORIZATION, accessToken.formatNimbleToken())
            }
            authRepository.getUserId().takeIf { it.isNotEmpty() }?.let { userId ->
                addUnsafeNonAscii(HEADER_USER_ID, userId)
            }
            authRepository.getUserEmail().takeIf { it.isNotEmpty() }?.let { userEmail ->
                addUnsafeNonAscii(HEADER_USER, userEmail)
            }
            authRepository.getCompanyId().takeIf { it.isNotEmpty() }?.let { companyId ->
                addUnsafeNonAscii(HEADER_COMPANY_ID, companyId)
            }
            authRepository.getCompanyName().takeIf { it.isNotEmpty() }?.let { companyName ->
                addUnsafeNonAscii(HEADER_COMPANY, companyName)
            }
        }.build()

        // headers() replaces every header of the original request with this set, so headers the
        // caller added are not kept.
        val request = chain.request()
            .newBuilder()
            .headers(serviceHeaders)
            .build()

        return chain.proceed(request)
    }

    companion object {
        const val HEADER_AUTHORIZATION = "Authorization"
        const val HEADER_CLIENT = "X-Nimble-Client"
        const val HEADER_CLIENT_VERSION = "X-Nimble-Client-Version"
        const val HEADER_USER = "X-Nimble-User"
        const val HEADER_USER_ID = "X-Nimble-User-Id"
        const val HEADER_COMPANY = "X-Nimble-Company"
        const val HEADER_COMPANY_ID = "X-Nimble-Company-Id"
    }
}
