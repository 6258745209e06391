package com.prilelin.client.authentication

import android.accounts.AccountManager
import android.content.Context
import androidx.core.app.NotificationManagerCompat
import androidx.room.Room
import androidx.work.Configuration
import androidx.work.WorkManager
import com.prilelin.client.data.datasources.NimbleDatabase
import com.prilelin.client.di.networkModule
import com.prilelin.client.domain.evironment.EnvironmentManager
import com.prilelin.client.domain.repositories.AuthRepository
import com.prilelin.client.stubs.server.NimbleServer
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.koinApplication
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * A call answered 401 goes out again, through networkModule's Oauth2Authenticator, with the token
 * that the account (AppAuthRepository on the AccountManager) holds by then, and succeeds.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class TokenRenewalTest {

    @Test
    fun `a 401 is answered by the call again with the account's newer token`() {
        val server = NimbleServer.start()
        val base = "http://127.0.0.1:${server.port}/"
        val http = OkHttpClient()
        fun signUpOrIn(path: String, body: String) = http.newCall(Request.Builder().url(base + path)
            .post(body.toRequestBody("application/json".toMediaType())).build()).execute().body!!.string()
        signUpOrIn("api/reg/register", """{"email":"ann@example.com","password":"secret1A","first_name":"Ann","last_name":"Lee"}""")

        val context: Context = RuntimeEnvironment.getApplication()
        runCatching { WorkManager.initialize(context, Configuration.Builder().build()) }
        val auth = AppAuthRepository(AccountManager.get(context), "default_auth_token_type.com", "prilelin.com", "Nimble",
            Room.inMemoryDatabaseBuilder(context, NimbleDatabase::class.java).build(), WorkManager.getInstance(context),
            NotificationManagerCompat.from(context), context.getSharedPreferences("test", Context.MODE_PRIVATE))
        val koin = koinApplication {
            androidContext(context)
            modules(networkModule, module {
                single { EnvironmentManager(context.getSharedPreferences("test", Context.MODE_PRIVATE), false, base, base, "", "", "", "", "", "", "", "") }
                single<AuthRepository> { auth }
            })
        }.koin

        // The account holds a token the server no longer knows; while the call is answered 401, a
        // sign-in stores a new one.
        auth.setAccessToken("ann@example.com", "old-token")
        val client = koin.get<OkHttpClient>().newBuilder().addNetworkInterceptor { chain ->
            chain.proceed(chain.request()).also { response ->
                if (response.code == 401) {
                    val session = signUpOrIn("api/sessions", """{"email":"ann@example.com","password":"secret1A"}""")
                    auth.setAccessToken("ann@example.com", Regex("\"token\":\"([^\"]+)\"").find(session)!!.groupValues[1])
                }
            }
        }.build()
        val response = client.newCall(Request.Builder().url(base + "api/v1/calendars").build()).execute()
        koin.close()
        server.shutdown()

        assertEquals(401, response.priorResponse?.code)
        assertEquals(200, response.code)
        assertEquals("Nimble token=\"${auth.getAccessToken()}\"", response.request.header("Authorization"))
    }
}
