package com.prilelin.client.features.contacts

import android.content.Context
import android.content.SharedPreferences
import androidx.room.Room
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import com.prilelin.client.idleUntilQuiet
import com.prilelin.client.common.vendor.gson.SerializeNullTypeAdapterFactory
import com.prilelin.client.common.vendor.retrofit.RxErrorHandlingCallAdapterFactory
import com.prilelin.client.data.datasources.NimbleDatabase
import com.prilelin.client.data.datasources.NimbleWebApi
import com.prilelin.client.data.repositories.LocalSocialNetworksRepository
import com.prilelin.client.data.repositories.RemoteActivitiesRepository
import com.prilelin.client.data.repositories.RemoteCalendarsRepository
import com.prilelin.client.data.repositories.RemoteContactsRepository
import com.prilelin.client.data.repositories.RemoteDealsRepository
import com.prilelin.client.data.repositories.RemoteNewDealRepository
import com.prilelin.client.data.repositories.RemoteWorkflowRepository
import com.prilelin.client.data.repositories.RemoteTasksRepository
import com.prilelin.client.data.repositories.RemoteEventsRepository
import com.prilelin.client.data.repositories.RemoteCallsRepository
import com.prilelin.client.data.repositories.RemoteNotesRepository
import com.prilelin.client.data.repositories.RemoteMessagesRepository
import com.prilelin.client.domain.repositories.TasksRepository
import com.prilelin.client.domain.repositories.WorkerRepository
import com.prilelin.client.domain.repositories.ContactInfoRepository
import com.prilelin.client.domain.repositories.EventsRepository
import com.prilelin.client.domain.repositories.CallsRepository
import com.prilelin.client.domain.repositories.NotesRepository
import com.prilelin.client.domain.repositories.MessagesRepository
import com.prilelin.client.domain.repositories.ActivitiesRepository
import com.prilelin.client.domain.repositories.CalendarsRepository
import com.prilelin.client.domain.repositories.DealsRepository
import com.prilelin.client.domain.repositories.NewDealRepository
import com.prilelin.client.domain.repositories.SocialNetworksRepository
import com.prilelin.client.domain.repositories.WorkflowRepository
import com.prilelin.client.data.repositories.RemoteTagsRepository
import com.prilelin.client.data.repositories.RemoteUsersRepository
import com.prilelin.client.di.useCasesModule
import com.prilelin.client.domain.entities.ContactsFilterEntity
import com.prilelin.client.domain.entities.RemindPeriodType
import com.prilelin.client.domain.entities.SelectionType
import com.prilelin.client.domain.entities.TagEntity
import com.prilelin.client.domain.errors.ValidationError
import com.prilelin.client.domain.repositories.AuthRepository
import com.prilelin.client.domain.repositories.ContactsRepository
import com.prilelin.client.domain.repositories.FileRepository
import com.prilelin.client.domain.repositories.FileUploadRepository
import com.prilelin.client.domain.repositories.TagsRepository
import com.prilelin.client.domain.repositories.UsersRepository
import com.prilelin.client.features.addedittags.AddEditTagsFeature
import com.prilelin.client.features.choosetags.ChooseTagsFeature
import com.prilelin.client.features.chooseusers.ChooseUsersFeature
import com.prilelin.client.features.contact.ContactFeature
import com.prilelin.client.features.contactreminder.ContactReminderFeature
import com.prilelin.client.stubs.server.NimbleServer
import com.vanniktech.rxpermission.RxPermission
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.Koin
import org.koin.dsl.koinApplication
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.lang.reflect.Proxy

/**
 * The contacts jobs, each through its feature and the app's use cases (from useCasesModule),
 * repositories and Retrofit API against the stand-in server in-process.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ContactsJobsTest {

    private lateinit var server: MockWebServer
    private lateinit var base: String
    private lateinit var token: String
    private lateinit var userId: String
    private lateinit var koin: Koin
    private val http = OkHttpClient()
    private val news = mutableListOf<Any>()
    private val subscriptions = mutableListOf<Disposable>()

    private inline fun <reified T> proxy(crossinline f: (String, Array<Any?>?) -> Any?): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, m, a -> f(m.name, a) } as T

    private lateinit var client: OkHttpClient

    private fun idle(ms: Long = 600) = idleUntilQuiet(client, ms)

    private fun call(method: String, path: String, body: String? = null, auth: Boolean = true): String {
        val request = Request.Builder().url(base + path)
            .method(method, body?.toRequestBody("application/json".toMediaType()))
        if (auth) request.header("Authorization", "Nimble token=\"$token\"")
        return http.newCall(request.build()).execute().body!!.string()
    }

    @Before
    fun setUp() {
        server = NimbleServer.start()
        base = "http://127.0.0.1:${server.port}/"
        val registered = call("POST", "api/reg/register",
            """{"email":"ann@example.com","password":"secret1A","first_name":"Ann","last_name":"Lee"}""", auth = false)
        token = registered.substringAfter("session=").substringBefore("\"")
        val session = call("POST", "api/sessions/$token", "{}", auth = false)
        userId = Regex("\"user_id\":\"([^\"]+)\"").find(session)!!.groupValues[1]
        val companyId = Regex("\"company_id\":\"([^\"]+)\"").find(session)?.groupValues?.get(1).orEmpty()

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
        koin = koinApplication {
            modules(useCasesModule, module {
                single { api }
                single<Gson> { gson }
                single<SharedPreferences> { prefs }
                single { context }
                single { auth }
                single<ContactsRepository> { RemoteContactsRepository(api, prefs, gson) }
                single<TagsRepository> { RemoteTagsRepository(api) }
                single { Room.inMemoryDatabaseBuilder(context, NimbleDatabase::class.java).allowMainThreadQueries().build() }
                single<UsersRepository> { RemoteUsersRepository(api, get()) }
                single<FileRepository> { proxy { _, _ -> null } }
                single<FileUploadRepository> { proxy { _, _ -> null } }
                single<RxPermission> { proxy { _, _ -> null } }
                single<WorkflowRepository> { RemoteWorkflowRepository(api) }
                single<CalendarsRepository> { RemoteCalendarsRepository(api, context) }
                single<NewDealRepository> { RemoteNewDealRepository(api) }
                single<DealsRepository> { RemoteDealsRepository(api) }
                single<ActivitiesRepository> { RemoteActivitiesRepository(get(), api) }
                single<SocialNetworksRepository> { LocalSocialNetworksRepository(context) }
                single<TasksRepository> { RemoteTasksRepository(api) }
                single<WorkerRepository> { proxy { _, _ -> null } }
                single<ContactInfoRepository> { proxy { _, _ -> null } }
                single<EventsRepository> { RemoteEventsRepository(api, context) }
                single<CallsRepository> { RemoteCallsRepository(api) }
                single<NotesRepository> { RemoteNotesRepository(api) }
                single<MessagesRepository> { RemoteMessagesRepository(api, prefs, gson) }
            })
        }.koin
    }

    @After
    fun tearDown() {
        subscriptions.forEach { it.dispose() }
        server.shutdown()
    }

    private fun newContact(body: String): String {
        val created = JsonParser.parseString(call("POST", "api/v1/contact", body)).asJsonObject
        return (created.get("resources")?.asJsonArray?.get(0)?.asJsonObject ?: created).get("id").asString
    }

    private fun person(first: String, last: String) = newContact(
        """{"record_type":"person","fields":{"first name":[{"value":"$first","modifier":""}],"last name":[{"value":"$last","modifier":""}]}}"""
    )

    private fun company(name: String) = newContact(
        """{"record_type":"company","fields":{"company name":[{"value":"$name","modifier":""}]}}"""
    )

    private fun contactsFeature() = ContactsFeature(
        ContactsFeature.State(),
        koin.get(), koin.get(), koin.get(), koin.get(), koin.get(), koin.get(), koin.get(), koin.get()
    ).also { feature -> subscriptions += Observable.wrap(feature.news).subscribe { news += it } }

    @Test
    fun `the list shows a person and a company, finds one by name, stars it and sets its stay-in-touch reminder`() {
        val bobId = person("Bob", "Stone")
        company("Acme")
        val feature = contactsFeature()
        idle()
        assertEquals(setOf("Bob Stone", "Acme"), feature.state.contacts.map { it.fullName }.toSet())

        feature.accept(ContactsFeature.Wish.SearchContacts("Bob"))
        idle()
        assertEquals(listOf(bobId), feature.state.contacts.map { it.id })

        val bob = feature.state.contacts.single()
        feature.accept(ContactsFeature.Wish.ChangeContactImportance(bob))
        idle()
        assertTrue(feature.state.contacts.single().isImportant)
        assertTrue(call("GET", "api/v1/contact/$bobId").contains("\"is_important\":true"))

        feature.accept(ContactsFeature.Wish.ShowStayInTouchValues(feature.state.contacts.single()))
        idle(200)
        feature.accept(ContactsFeature.Wish.ChangeStayInTouch(RemindPeriodType.Monthly, "2026-12-16T00:00:00"))
        idle()
        assertEquals(30, feature.state.contacts.single().reminder?.period)
        assertTrue(call("GET", "api/v1/contact/$bobId").contains("\"period\":30"))
    }

    @Test
    fun `tags set on a contact filter the list, and a tag with a forbidden character is refused`() {
        val bobId = person("Bob", "Stone")
        person("Eve", "Moss")
        val tags = AddEditTagsFeature(AddEditTagsFeature.State(contactId = bobId), koin.get(), koin.get())
        subscriptions += Observable.wrap(tags.news).subscribe { news += it }
        tags.accept(AddEditTagsFeature.Wish.AddTag("bad;tag"))
        idle(200)
        assertTrue(tags.state.error is ValidationError)
        tags.accept(AddEditTagsFeature.Wish.AddTag("vip"))
        idle(200)
        tags.accept(AddEditTagsFeature.Wish.SaveTags)
        idle()
        assertTrue(news.any { it is AddEditTagsFeature.News.SaveClicked })

        val feature = contactsFeature()
        idle()
        feature.accept(ContactsFeature.Wish.ChangeFilter(ContactsFilterEntity(tag = TagEntity(tagName = "vip"))))
        idle()
        assertEquals(listOf(bobId), feature.state.contacts.map { it.id })
    }

    @Test
    fun `the profile opens with the contact, stars it and deletes it`() {
        val bobId = person("Bob", "Stone")
        val profile = ContactFeature(
            ContactFeature.State(contactId = bobId),
            koin.get(), koin.get(), koin.get(), koin.get(), koin.get(), koin.get(), koin.get(), koin.get(), koin.get(),
            koin.get(), koin.get(), koin.get(), koin.get(), koin.get(), koin.get(), koin.get(), koin.get(), koin.get(),
            koin.get(), koin.get(), koin.get(), koin.get(), koin.get(), koin.get(), koin.get(), koin.get(), koin.get(),
            koin.get(), koin.get(), koin.get(), koin.get(), koin.get(), koin.get(), koin.get(), koin.get(), koin.get(),
            koin.get(), koin.get(), koin.get(), koin.get(), koin.get(), koin.get(), koin.get(), koin.get(), koin.get(),
            koin.get(), koin.get()
        )
        subscriptions += Observable.wrap(profile.news).subscribe { news += it }
        profile.accept(ContactFeature.Wish.OpenScreen)
        idle(1200)
        assertEquals("Bob Stone", profile.state.contact?.fullName)

        profile.accept(ContactFeature.Wish.ChangeContactImportance)
        idle()
        assertTrue(call("GET", "api/v1/contact/$bobId").contains("\"is_important\":true"))

        profile.accept(ContactFeature.Wish.DeleteContact)
        idle(200)
        assertTrue(profile.state.wantRemoveContact)
        profile.accept(ContactFeature.Wish.ConfirmContactRemoving)
        idle()
        assertTrue(news.any { it is ContactFeature.News.DeleteContactClicked })
        assertTrue(call("GET", "api/v1/contacts").let { !it.contains(bobId) })
    }

    @Test
    fun `the stay-in-touch period and the pickers check what they are given`() {
        val reminder = ContactReminderFeature()
        subscriptions += Observable.wrap(reminder.news).subscribe { news += it }
        reminder.accept(ContactReminderFeature.Wish.ChangedPeriod("0"))
        idle(200)
        reminder.accept(ContactReminderFeature.Wish.SavePeriod)
        idle(200)
        assertTrue(reminder.state.error is ValidationError)
        reminder.accept(ContactReminderFeature.Wish.ChangedPeriod("14"))
        idle(200)
        reminder.accept(ContactReminderFeature.Wish.SavePeriod)
        idle(200)
        assertTrue(news.any { it is ContactReminderFeature.News.SaveClicked && it.period == 14 })

        val tags = ChooseTagsFeature(ChooseTagsFeature.State(), koin.get())
        tags.accept(ChooseTagsFeature.Wish.ChooseTag(TagEntity(tagName = "a|b")))
        idle(200)
        assertTrue(tags.state.error is ValidationError)

        val users = ChooseUsersFeature(ChooseUsersFeature.State(SelectionType.Single), koin.get())
        subscriptions += Observable.wrap(users.news).subscribe { news += it }
        idle()
        val me = users.state.allUsers.single { it.userId == userId }
        users.accept(ChooseUsersFeature.Wish.ChooseUser(me, false))
        idle(200)
        assertTrue(news.any { it is ChooseUsersFeature.News.UsersChosen && it.users.single().userId == userId })
    }
}
