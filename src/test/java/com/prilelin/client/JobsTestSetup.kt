package com.prilelin.client

import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.common.navigation.NavigationEvent
import com.prilelin.client.di.KEY_SERVER_URL
import com.prilelin.client.domain.repositories.AuthRepository
import com.prilelin.client.domain.repositories.SessionsRepository
import com.prilelin.client.domain.usecases.SignInUseCase
import com.prilelin.client.stubs.server.NimbleServer
import com.vanniktech.rxpermission.Permission
import com.vanniktech.rxpermission.RxPermission
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.AfterClass
import org.junit.Before
import org.junit.BeforeClass
import org.koin.core.Koin
import org.koin.core.context.GlobalContext
import org.koin.core.context.loadKoinModules
import org.koin.core.context.stopKoin
import org.koin.core.module.Module
import org.koin.dsl.module
import java.lang.reflect.Proxy
import java.util.UUID

/**
 * What the job tests share: the app as it starts (NimbleApplication, created by Robolectric, with
 * its own Koin modules) against the stand-in server in-process, and a user signed up and signed
 * in through the app's own use cases. The server starts before the application, as the app reads
 * its address at start. A test adds its screens' features in [testModules]; a definition there
 * replaces the app's one of the same type.
 */
abstract class JobsTestSetup {

    companion object {
        private lateinit var running: MockWebServer

        @JvmStatic
        @BeforeClass
        fun startServer() {
            running = NimbleServer.start()
            System.setProperty(KEY_SERVER_URL, "http://127.0.0.1:${running.port}/")
        }

        @JvmStatic
        @AfterClass
        fun stopServer() {
            System.clearProperty(KEY_SERVER_URL)
            running.shutdown()
        }
    }

    protected val server: MockWebServer get() = running
    protected val base: String get() = "http://127.0.0.1:${running.port}/"
    protected lateinit var token: String
    protected lateinit var userId: String
    protected lateinit var companyId: String
    protected lateinit var client: OkHttpClient
    protected lateinit var koin: Koin
    protected val http = OkHttpClient()
    protected val news = mutableListOf<Any>()
    protected val navigation = mutableListOf<NavigationEvent>()
    protected val subscriptions = mutableListOf<Disposable>()

    /** The test's own definitions, loaded over the app's. */
    protected open fun testModules(): List<Module> = emptyList()

    /** The least time [idle] runs the main looper. */
    protected open val idleMs = 600L

    protected fun idle(ms: Long = idleMs) = idleUntilQuiet(client, ms)

    protected inline fun <reified T> proxy(crossinline f: (String, Array<Any?>?) -> Any?): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, m, a -> f(m.name, a) } as T

    /** Collects what [source] publishes. */
    protected fun <N : Any> newsOf(source: ObservableSource<N>): MutableList<N> =
        mutableListOf<N>().also { list -> subscriptions += Observable.wrap(source).subscribe { list += it } }

    /** Calls the stand-in server straight, as the user's other client would. */
    protected fun call(method: String, path: String, body: String? = null, auth: Boolean = true): String {
        val request = Request.Builder().url(base + path)
            .method(method, body?.toRequestBody("application/json".toMediaType()))
        if (auth) request.header("Authorization", "Nimble token=\"$token\"")
        return http.newCall(request.build()).execute().body!!.string()
    }

    @Before
    fun signInAndLoadTestModules() {
        koin = GlobalContext.get()
        val email = "ann.${UUID.randomUUID().toString().take(8)}@example.com"
        koin.get<SessionsRepository>().signUp("Ann", "Lee", email, null, "secret1A", false).blockingGet()
        koin.get<SignInUseCase>()(email, "secret1A").blockingAwait()
        val auth = koin.get<AuthRepository>()
        token = auth.getAccessToken()
        userId = auth.getUserId()
        companyId = auth.getCompanyId()
        client = koin.get()
        loadKoinModules(listOf(module {
            single<Coordinator> { object : Coordinator { override fun accept(event: NavigationEvent) { navigation += event } } }
            // Phone calendars and contacts are not granted here, as on a device that refused them.
            single<RxPermission> { proxy { name, args -> if (name == "request") Single.just(Permission.denied(args!![0] as String)) else false } }
        }) + testModules())
    }

    @After
    fun stopApp() {
        subscriptions.forEach { it.dispose() }
        stopKoin()
    }
}
