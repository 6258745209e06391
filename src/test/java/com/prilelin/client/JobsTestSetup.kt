package com.prilelin.client

import android.content.ClipboardManager
import android.content.Context
import android.content.SharedPreferences
import androidx.room.Room
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.common.navigation.NavigationEvent
import com.prilelin.client.common.sharedfeature.SharedFeature
import com.prilelin.client.common.vendor.gson.SerializeNullTypeAdapterFactory
import com.prilelin.client.common.vendor.retrofit.RxErrorHandlingCallAdapterFactory
import com.prilelin.client.data.datasources.NimbleDatabase
import com.prilelin.client.data.datasources.NimbleWebApi
import com.prilelin.client.data.repositories.*
import com.prilelin.client.di.analyticsModule
import com.prilelin.client.di.useCasesModule
import com.prilelin.client.domain.evironment.EnvironmentManager
import com.prilelin.client.domain.repositories.*
import com.prilelin.client.stubs.server.NimbleServer
import com.vanniktech.rxpermission.Permission
import com.vanniktech.rxpermission.RxPermission
import io.reactivex.Completable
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
import org.junit.Before
import org.koin.core.Koin
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.core.module.Module
import org.koin.dsl.module
import org.robolectric.RuntimeEnvironment
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.lang.reflect.Proxy

/**
 * What the job tests share: the stand-in server in-process with a registered, signed-in user, and
 * a Koin container (started globally, so screens find it too) with the app's use cases
 * (useCasesModule) and analytics (analyticsModule) on the app's repositories and Retrofit API
 * against that server. A test adds its screens' features in [testModules]; a definition there
 * replaces one of the same type here.
 */
abstract class JobsTestSetup {

    protected lateinit var server: MockWebServer
    protected lateinit var base: String
    protected lateinit var token: String
    protected lateinit var userId: String
    protected lateinit var companyId: String
    protected lateinit var client: OkHttpClient
    protected lateinit var koin: Koin
    protected val http = OkHttpClient()
    protected val news = mutableListOf<Any>()
    protected val navigation = mutableListOf<NavigationEvent>()
    protected val subscriptions = mutableListOf<Disposable>()

    /** The test's own definitions, loaded after the shared ones. */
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
    fun startServerAndKoin() {
        server = NimbleServer.start()
        base = "http://127.0.0.1:${server.port}/"
        val registered = call("POST", "api/reg/register",
            """{"email":"ann@example.com","password":"secret1A","first_name":"Ann","last_name":"Lee"}""", auth = false)
        token = registered.substringAfter("session=").substringBefore("\"")
        val session = call("POST", "api/sessions/$token", "{}", auth = false)
        userId = Regex("\"user_id\":\"([^\"]+)\"").find(session)!!.groupValues[1]
        companyId = Regex("\"company_id\":\"([^\"]+)\"").find(session)?.groupValues?.get(1).orEmpty()

        client = OkHttpClient.Builder().addInterceptor { chain ->
            chain.proceed(chain.request().newBuilder().header("Authorization", "Nimble token=\"$token\"").build())
        }.build()
        val gson = GsonBuilder().registerTypeAdapterFactory(SerializeNullTypeAdapterFactory()).create()
        val api = Retrofit.Builder().baseUrl(base).client(client)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .addCallAdapterFactory(RxErrorHandlingCallAdapterFactory.create()).build().create(NimbleWebApi::class.java)
        val context: Context = RuntimeEnvironment.getApplication()
        val prefs = context.getSharedPreferences("test", Context.MODE_PRIVATE)
        val auth: AuthRepository = proxy { name, _ ->
            when (name) {
                "getUserId" -> userId
                "getCompanyId" -> companyId
                "getUserEmail" -> "ann@example.com"
                "getAccessToken" -> token
                else -> null
            }
        }
        koin = startKoin {
            modules(listOf(useCasesModule, analyticsModule, module {
                single { api }
                single<Gson> { gson }
                single<SharedPreferences> { prefs }
                single { context }
                single { auth }
                single { Room.inMemoryDatabaseBuilder(context, NimbleDatabase::class.java).allowMainThreadQueries().build() }
                single<ContactsRepository> { RemoteContactsRepository(api, prefs, gson) }
                single<TagsRepository> { RemoteTagsRepository(api) }
                single<UsersRepository> { RemoteUsersRepository(api, get()) }
                single<WorkflowRepository> { RemoteWorkflowRepository(api) }
                single<CalendarsRepository> { RemoteCalendarsRepository(api, context) }
                single<DealsRepository> { RemoteDealsRepository(api) }
                single<NewDealRepository> { RemoteNewDealRepository(api) }
                single<DealsFilterRepository> { RemoteDealsFilterRepository(get()) }
                single<ActivitiesRepository> { RemoteActivitiesRepository(get(), api) }
                single<SocialNetworksRepository> { LocalSocialNetworksRepository(context) }
                single<TasksRepository> { RemoteTasksRepository(api) }
                single<TasksFilterRepository> { RemoteTasksFilterRepository(get()) }
                single<AgendaRepository> { RemoteAgendaRepository(api) }
                single<AgendaFilterRepository> { RemoteAgendaFilterRepository(get()) }
                single<EventsRepository> { RemoteEventsRepository(api, context) }
                single<CallsRepository> { RemoteCallsRepository(api) }
                single<NotesRepository> { RemoteNotesRepository(api) }
                single<MessagesRepository> { RemoteMessagesRepository(api, prefs, gson) }
                single<WebformRepository> { RemoteWebformRepository(api, context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager) }
                single<NotificationsRepository> { RemoteNotificationsRepository(api, prefs, context) }
                single { EnvironmentManager(prefs, false, base, base, "", "", "", "", "", "", "", "") }
                single { SharedFeature() }
                single<Coordinator> { object : Coordinator { override fun accept(event: NavigationEvent) { navigation += event } } }
                // No device here: files, uploads and workers do nothing, the device's pages open at once.
                single<FileRepository> { proxy { _, _ -> null } }
                single<FileUploadRepository> { proxy { _, _ -> null } }
                single<WorkerRepository> { proxy { _, _ -> null } }
                single<ContactInfoRepository> { proxy { _, _ -> Completable.complete() } }
                // Phone calendars and contacts are not granted here, as on a device that refused them.
                single<RxPermission> { proxy { name, args -> if (name == "request") Single.just(Permission.denied(args!![0] as String)) else false } }
            }) + testModules())
        }.koin
    }

    @After
    fun stopServerAndKoin() {
        stopKoin()
        subscriptions.forEach { it.dispose() }
        server.shutdown()
    }
}
