/*
 * Checks the account side of a signed-in app. The bound AuthenticatorService must answer with the
 * same binder as the NimbleAuthenticator in the app's graph, and that authenticator must hand out
 * the token stored at sign-in. The app's OkHttp client, when answered 401, must repeat the call
 * with the token stored in the meantime. Each test gets a fresh SignedInApp, while the server is
 * started once for the class in the companion.
 */
package com.prilelin.client.authentication

import android.accounts.AccountManager
import android.content.Intent
import com.prilelin.client.domain.repositories.AuthRepository
import com.prilelin.client.worker.SignedInApp
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class AuthorisedCallsTest {
    /**
     * A new app for each test instance; close() runs after each test, and the server outlives it.
     */
    private val app = SignedInApp("auth@example.com")

    @After
    fun close() = app.close()

    @Test
    fun `the authenticator hands out the signed-in account's token, and a 401 retries with a newer stored token`() {
        app.signIn()
        val auth = app.get<AuthRepository>()
        val token = auth.getAccessToken()
        // The system binds AuthenticatorService; it answers with NimbleAuthenticator, which hands
        // out the token the sign-in stored with the account.
        val binder = Robolectric.buildService(AuthenticatorService::class.java).create().get()
            .onBind(Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT))
        val authenticator = app.get<NimbleAuthenticator>()
        assertSame(authenticator.iBinder, binder)
        // Sign-in must leave exactly one account of type "prilelin.com"; single() throws when
        // there are none or several.
        val account = AccountManager.get(app.app).getAccountsByType("prilelin.com").single()
        assertEquals(token, authenticator.getAuthToken(null, account, "default_auth_token_type.com", null).getString(AccountManager.KEY_AUTHTOKEN))

        // A call goes out with an old token; while it is answered 401, a new sign-in stores the
        // current one, and the app's authenticator repeats the call with it.
        auth.setAccessToken(app.email, "old-token")
        // A network interceptor sees each answer before the app's authenticator does. On the 401
        // it stores the real token again, so the retry reads that token instead of "old-token".
        val client = app.get<OkHttpClient>().newBuilder()
            .addNetworkInterceptor { chain ->
                chain.proceed(chain.request()).also { if (it.code == 401) auth.setAccessToken(app.email, token) }
            }
            .build()
        val response = client.newCall(Request.Builder().url(app.server.url("/api/v1/calendars")).build()).execute()

        // The 401 as priorResponse shows the call was repeated once, and the final request carries
        // the token in the "Nimble token=..." header form.
        assertEquals(200, response.code)
        assertEquals(401, response.priorResponse?.code)
        assertEquals("Nimble token=\"$token\"", response.request.header("Authorization"))
    }

    companion object {
        @JvmStatic @BeforeClass
        fun startServer() = SignedInApp.startServer()

        @JvmStatic @AfterClass
        fun stopServer() = SignedInApp.stopServer()
    }
}
