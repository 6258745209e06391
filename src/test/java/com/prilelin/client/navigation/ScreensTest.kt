/*
 * Opens each listed NimbleScreen through NimbleRouter in one app, signed up through AppRun. First
 * it creates through the app's repositories the contacts, deals, task, event, call, custom
 * activity, note, message and web form response the screens open on. For each screen it navigates,
 * steps the paused main looper frame by frame until the expected fragment is resumed with a view,
 * and then collects failures: a wrong fragment on top, lists with an adapter but no layout
 * manager, clickable text views with neither text nor drawable, toolbars titled with the app's
 * label, and entries newly added to FirebaseCrashlytics' recorded list. A screen that throws is
 * noted and the app relaunched so the rest still run, and a single assertion at the end reports
 * every failure.
 */
package com.prilelin.client.navigation

import com.prilelin.client.LauncherJobs
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.google.android.material.appbar.CollapsingToolbarLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.prilelin.client.AppRun
import com.prilelin.client.AppRun.awaitScreen
import com.prilelin.client.AppRun.click
import com.prilelin.client.AppRun.screen
import com.prilelin.client.AppRun.settle
import com.prilelin.client.AppRun.type
import com.prilelin.client.R
import com.prilelin.client.di.KEY_SERVER_URL
import com.prilelin.client.domain.datetime.getCurrentIsoDateTime
import com.prilelin.client.domain.datetime.getIsoDateTime
import com.prilelin.client.domain.datetime.getTodayDealDate
import com.prilelin.client.domain.entities.CallResolution
import com.prilelin.client.domain.entities.ContactCompanyEntity
import com.prilelin.client.domain.entities.ContactType
import com.prilelin.client.domain.entities.ContactsFilterEntity
import com.prilelin.client.domain.entities.DataFieldMemberEntity
import com.prilelin.client.domain.entities.DataFieldTypeEntity
import com.prilelin.client.domain.entities.FieldEntity
import com.prilelin.client.domain.entities.NoteType
import com.prilelin.client.domain.entities.ParticipantEntity
import com.prilelin.client.domain.entities.PrivacyEntity
import com.prilelin.client.domain.entities.PrivacyType
import com.prilelin.client.domain.entities.RelatedContactEntity
import com.prilelin.client.domain.entities.ScreenType
import com.prilelin.client.domain.entities.SelectionType
import com.prilelin.client.domain.entities.TaskGroupType
import com.prilelin.client.domain.repositories.*
import com.prilelin.client.domain.usecases.GetDealsFilterUseCase
import com.prilelin.client.domain.usecases.GetTasksFilterUseCase
import com.prilelin.client.features.agenda.AgendaFragment
import com.prilelin.client.features.tasks.TaskType
import com.prilelin.client.main.MainActivity
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.joda.time.DateTime
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

/**
 * Every screen of NimbleScreen opens through the app's own router, as MainCoordinator opens them,
 * on the app as it starts (signed up from the launcher) with data made on the stand-in server
 * through the app's repositories: the screen's fragment is on top with its view, and nothing threw
 * or was recorded as an error on the way.
 */
@RunWith(RobolectricTestRunner::class)
class ScreensTest : LauncherJobs() {
    /**
     * A one-value string data field with an empty fieldId. The modifier defaults to empty, so
     * field("email", x, "work") gives a work-typed e-mail.
     */
    private fun field(name: String, value: String, modifier: String = "") =
        DataFieldMemberEntity(name = name, modifier = modifier, value = listOf(value), fieldId = "", fieldType = DataFieldTypeEntity(fieldKind = "string"))

    @Test
    fun `every screen opens through the router with its view`() {
        // Declared with var because relaunch replaces the controller after a screen throws.
        var app = AppRun.signUp()
        val koin = GlobalContext.get()
        val auth = koin.get<AuthRepository>()
        val contacts = koin.get<ContactsRepository>()
        // The current user, used as owner or assignee of the deals, task, call and custom activity
        // below.
        val me = koin.get<UsersRepository>().getCurrentUser(auth.getUserId()).blockingFirst()
        val users = koin.get<UsersRepository>().getUsers(false).blockingFirst()
        val groups = koin.get<UsersRepository>().getUsersGroups().blockingGet()

        // The data the screens open on, made through the app's repositories.
        val company = contacts.createContact(ContactType.Company, listOf(field("company name", "Acme"), field("domain", "acme.com")), null).blockingGet()
        // The person carries a work e-mail, so the message and contact screens have an address.
        val person = contacts.createContact(ContactType.Person,
            listOf(field("first name", "Bob"), field("last name", "Ray"), field("email", "bob@example.com", "work")), null).blockingGet()
        // The person as a related-contact reference, which deals, tasks, calls, notes and messages
        // take.
        val bob = RelatedContactEntity(id = person.id, name = "Bob Ray", email = listOf("bob@example.com"))
        val tags = contacts.getContactsTags().blockingGet()
        // The first contact pipeline stands as the workflow for the contact and workflow screens.
        val workflow = contacts.getContactsPipelines().blockingGet().first()
        val pipeline = koin.get<DealsRepository>().getPipelines().blockingGet().first()
        val deal = koin.get<DealsRepository>().createDeal("Acme renewal", PrivacyType.ReadWrite, bob, me, pipeline, pipeline.stages.first(),
            null, 50, "1200", getTodayDealDate(), emptyList()).blockingGet()
        // Deals exist in two repositories, each with its own pipelines and deal types, and each
        // feeds its own set of screens.
        val newPipeline = koin.get<NewDealRepository>().getPipelines().blockingGet().first()
        val newDeal = koin.get<NewDealRepository>().createDeal("Globex pilot", null, null, "900", getTodayDealDate(), PrivacyEntity(PrivacyType.ReadWrite),
            me.id, newPipeline.pipelineId, newPipeline.stages.first().stageId, listOf(bob), emptyList(), emptyList()).blockingGet()
        val task = koin.get<TasksRepository>().createTask("Send the offer", null, false, false, null, getCurrentIsoDateTime(), me,
            listOf(bob), emptyList(), emptyList(), emptyList()).blockingGet()
        val calendar = koin.get<CalendarsRepository>().getCalendars().blockingGet().first()
        val now = DateTime.now()
        // An event from now to one hour later in the first calendar.
        val event = koin.get<EventsRepository>().createEvent(calendar.calendarId, "Demo", getIsoDateTime(now.millis), getIsoDateTime(now.plusHours(1).millis),
            null, false, emptyList(), false, null, null, null, null, emptyList(), emptyList()).blockingGet()
        val call = koin.get<CallsRepository>().createCall("Call Bob", null, false, null, null, CallResolution.Successful, getCurrentIsoDateTime(),
            null, listOf(bob), emptyList(), emptyList(), emptyList(), me).blockingGet()
        val activityType = koin.get<ActivitiesRepository>().getCustomActivityTypes().blockingGet().first()
        val custom = koin.get<ActivitiesRepository>().createCustomActivity("Lunch with Bob", activityType, null, false, null, listOf(bob),
            emptyList(), emptyList(), emptyList(), getCurrentIsoDateTime(), me).blockingGet()
        val note = koin.get<NotesRepository>().createNote("Likes tea", listOf(bob)).blockingGet()
        val messages = koin.get<MessagesRepository>()
        messages.createMessage("Hello Bob", "Hi", messages.getMessagesAccounts().blockingGet().first(), emptyList(), emptyList(),
            listOf(ParticipantEntity(bob)), emptyList(), true).blockingAwait()
        // The sent message is the contact's last contact.
        val messageId = Regex("\"object_id\":\"([^\"]+)\"").find(server("GET", "api/v1/contact/${person.id}", auth.getAccessToken()))!!.groupValues[1]
        // The message found through the contact's last-contact entry, whose thread and tracking id
        // open the message screens.
        val message = messages.getMessage(messageId).blockingGet()
        val webform = koin.get<WebformRepository>().getWebforms(null, null).blockingGet().first()
        // A visitor answers the web form at its public address.
        server("POST", "forms/${webform.formId}", null, """{"first name":"Cid","last name":"Moe","email":"cid@example.com"}""")
        // The first response on the form's first page, 10 responses per page.
        val response = koin.get<WebformRepository>().getResponses(webform.formId, 1, 10).blockingGet().first()
        val dealsFilter = koin.get<GetDealsFilterUseCase>()().blockingFirst()
        val tasksFilter = koin.get<GetTasksFilterUseCase>()().blockingFirst()
        // Falls back to the created company when the person lists no companies, so the company
        // info screen always gets a non-empty list.
        val companies = person.companies.ifEmpty { listOf(ContactCompanyEntity(contactId = company.id, companyName = "Acme")) }
        // The first stage of the old-style pipeline, shared by the filtered-deals and add-deal
        // screens.
        val stage = pipeline.stages.first()

        // Left out: DefaultScreen names no fragment (the navigator has nothing to show for it).
        val screens = listOf(
            NimbleScreen.OnboardingScreen, NimbleScreen.SignUpScreen, NimbleScreen.SignInScreen, NimbleScreen.MoreFeaturesScreen,
            NimbleScreen.ResetPasswordScreen("ann@example.com"), NimbleScreen.ContactScreen(person.id),
            NimbleScreen.ContactScreen(person.id, showDuplicates = true, pipelineId = workflow.pipelineId),
            NimbleScreen.NotificationsScreen, NimbleScreen.TaskNotificationsScreen(), NimbleScreen.ActivityNotificationsScreen(),
            NimbleScreen.DailyAlertNotificationsScreen(), NimbleScreen.AgendaScreen(true), NimbleScreen.ContactsScreen(hasNavigateBack = true),
            NimbleScreen.TasksScreen(true), NimbleScreen.InteractionsScreen(contact = person, outEventId = null),
            NimbleScreen.InteractionsScreen(deal = newDeal, outEventId = null), NimbleScreen.DealsScreen(pipeline.pipelineId, false),
            NimbleScreen.DealsScreen(newPipeline.pipelineId, true), NimbleScreen.EmailTrackingScreen(hasNavigateBack = true),
            NimbleScreen.SettingsScreen(true), NimbleScreen.WebformsScreen(hasNavigateBack = true), NimbleScreen.ContactBioScreen(person),
            NimbleScreen.ContactInfoScreen(person.id, "e"), NimbleScreen.SocialInfoScreen(person.id),
            NimbleScreen.AddEditContactScreen(ScreenType.Add, ContactType.Person), NimbleScreen.AddEditContactScreen(ScreenType.Edit, ContactType.Person, contact = person),
            NimbleScreen.NewContactScreen("scan1", mapOf("first name" to listOf(FieldEntity("first name", "", "Dan")))),
            NimbleScreen.ContactReminderScreen("e"), NimbleScreen.CompanyContactsScreen("Acme"),
            NimbleScreen.ContactsFilterScreen(ContactsFilterEntity(), "e"), NimbleScreen.ImportContactsScreen,
            NimbleScreen.AddEditTagsScreen(person.id, tags, "e"), NimbleScreen.WorkflowsScreen(person, outEventId = "e"),
            NimbleScreen.LiveProfileScreen("https://twitter.com/bobray"), NimbleScreen.FilesScreen(person.id),
            NimbleScreen.CompanyInfoScreen(companies), NimbleScreen.ContactPrivacyScreen(person.id, me.id, null, "e"),
            NimbleScreen.ChangeLogScreen(newDeal.activityId, newDeal.dealId), NimbleScreen.ChoosePipelineScreen(hasNavigateBack = true),
            NimbleScreen.ChooseDealPipelineScreen(contact = person), NimbleScreen.WorkflowLeadsScreen(workflow, false, null),
            NimbleScreen.DealDetailsScreen(deal.activityId), NimbleScreen.NewDealDetailsScreen(newDeal.activityId),
            NimbleScreen.DealsFilterScreen(dealsFilter, "e"), NimbleScreen.FilteredDealsScreen(stage.id, stage.label, dealsFilter, "e"),
            NimbleScreen.DealDataFieldsScreen(newDeal.activityId), NimbleScreen.EditDealDataFieldsScreen(newDeal.activityId),
            NimbleScreen.FilteredTasksScreen(TaskType.Upcoming, TaskGroupType.Today, tasksFilter, "e"), NimbleScreen.TasksFilterScreen("e"),
            NimbleScreen.NoteDetailsScreen(note.id), NimbleScreen.AgendaFilterScreen("e"),
            NimbleScreen.AddEditCallScreen(ScreenType.Add), NimbleScreen.AddEditCallScreen(ScreenType.Edit, call.activityId),
            NimbleScreen.AddEditCustomActivityScreen(ScreenType.Add, typeId = activityType.typeId),
            NimbleScreen.AddEditCustomActivityScreen(ScreenType.Edit, custom.activityId),
            NimbleScreen.AddEditTaskScreen(ScreenType.Add), NimbleScreen.AddEditTaskScreen(ScreenType.Edit, task.activityId),
            NimbleScreen.AddEditDealScreen(ScreenType.Add, contact = bob, pipeline = pipeline, stage = stage),
            NimbleScreen.AddEditDealScreen(ScreenType.Edit, deal.activityId),
            NimbleScreen.AddEditNewDealScreen(ScreenType.Add, contact = bob, pipeline = newPipeline, stage = newPipeline.stages.first()),
            NimbleScreen.AddEditNewDealScreen(ScreenType.Edit, newDeal.activityId),
            NimbleScreen.AddEditNoteScreen(ScreenType.Add, contact = bob), NimbleScreen.AddEditNoteScreen(ScreenType.Edit, note.id, bob, note.note),
            NimbleScreen.AddEditEventScreen(ScreenType.Add), NimbleScreen.AddEditEventScreen(ScreenType.Edit, event.activityId),
            NimbleScreen.ChooseUsersScreen(users, SelectionType.Multiple, outEventId = "e"),
            NimbleScreen.ChooseGroupsScreen(groups, SelectionType.Multiple, "e"),
            NimbleScreen.ChooseContactsScreen(selectionType = SelectionType.Multiple, outEventId = "e"),
            NimbleScreen.ChooseDealsScreen(listOf(deal), SelectionType.Multiple, "e"), NimbleScreen.ChooseTagsScreen(tags, "e"),
            NimbleScreen.AddMessageScreen(bob), NimbleScreen.MessageWebFormScreen(bob),
            NimbleScreen.ThreadDetailsScreen(message.threadId), NimbleScreen.MessageDetailsScreen(messageId),
            NimbleScreen.TrackingHistoryScreen(messageId, message.trackedId!!, "Hello Bob"),
            NimbleScreen.WebformDetailsScreen(webform, null, "e"),
            NimbleScreen.WebformRespondDetailsScreen(webform, listOf(response), response, null),
            NimbleScreen.ShareViaPromotionScreen("e"), NimbleScreen.CallDetailsScreen(call.activityId),
            NimbleScreen.CustomActivityDetailsScreen(custom.activityId), NimbleScreen.TaskDetailsScreen(task.activityId),
            NimbleScreen.EventDetailsScreen(event.activityId), NimbleScreen.CustomEventRepetitionScreen("e"),
            NimbleScreen.EditMoreFeaturesScreen
        )

        // The screens run frame by frame on the clock: the contact screen lays out again on every
        // frame (its app bar's offset listener restyles the toolbar's menu icon at each layout), which
        // Robolectric's unpaused frames would run without end.
        ShadowChoreographer.setPaused(true)
        // Unlike the main loop, the lookups below are not wrapped in try, so a failure here ends
        // the test at once.
        val router = koin.get<NimbleRouter>()
        // The growing list of errors recorded through Crashlytics.
        val recorded = FirebaseCrashlytics.getInstance().recorded
        val failures = mutableListOf<String>()
        for (screen in screens) {
            val name = screen.javaClass.simpleName
            // The recorded count before this screen, so line-by-line only its own new entries are
            // reported.
            val errors = recorded.size
            try {
                // The fragment class the screen names; the !! throws for a screen with none, and
                // the catch below reports that.
                val expected = screen.getFragment()!!.javaClass
                router.navigateTo(screen)
                // Waits up to 5 s of wall time until a fragment of the expected class is on top,
                // resumed and with a view.
                frames(5_000) { app.get().screen()?.let { it.javaClass == expected && it.view != null && it.isResumed } == true }
                // Another 500 ms of frames lets late loads and errors show before checking.
                frames(500)
                val top = app.get().screen()
                if (top?.javaClass != expected || top.view == null) failures += "$name: ${top?.javaClass?.simpleName} on top"
                // Every view of the top screen, flattened once for the checks.
                val views = top?.view?.let { views(it) }.orEmpty()
                // A RecyclerView without a layout manager lays out none of its adapter's rows.
                views.filterIsInstance<RecyclerView>().filter { it.adapter != null && it.layoutManager == null }
                    .forEach { failures += "$name: list ${it.resources.getResourceEntryName(it.id)} lays out no rows" }
                // What the user sees: no blank button (a menu icon is no blank), no toolbar reading the app's name.
                fun blanks() = top?.view?.let { views(it) }.orEmpty().filter { it is TextView && it !is EditText && it.isShown &&
                    it.hasOnClickListeners() && it.text.isNullOrBlank() && it.compoundDrawables.all { d -> d == null } }
                // Blank buttons are re-checked for up to 3 s, since rows may still be filling in.
                frames(3_000) { blanks().isEmpty() } // rows fill in as the screen's data comes
                // A view without an id is reported by its own toString.
                blanks().forEach { failures += "$name: ${if (it.id > 0) it.resources.getResourceEntryName(it.id) else it} shows no text" }
                // A collapsing toolbar with its title enabled is skipped, because its parent draws
                // that title.
                views.filter { it is Toolbar && it.isShown && (it.parent as? CollapsingToolbarLayout)?.isTitleEnabled != true && "${it.title}" == "${app.get().applicationInfo.loadLabel(app.get().packageManager)}" }
                    .forEach { failures += "$name: toolbar ${it.resources.getResourceEntryName(it.id)} reads the app's name" }
                // Reads the list under its lock, and drop skips the entries that were there before
                // this screen.
                synchronized(recorded) { recorded.drop(errors) }.forEach { failures += "$name: recorded $it" }
                // Leaves the screen before the next one, with 100 ms of frames to finish the exit.
                router.exit()
                frames(100)
            } catch (e: Throwable) {
                // Keeps each report short: the first line of the error and its top three stack
                // frames.
                failures += "$name: ${e.toString().lines().first()} at ${e.stackTrace.take(3).joinToString(" < ")}"
                System.err.println("$name failed:"); e.printStackTrace()
                // The activity may be left half-way, so later screens run in a relaunched one.
                app = relaunch(app)
            }
        }
        // Fails once, listing how many and which screens failed.
        assertTrue("${failures.size} of ${screens.size} screens failed:\n" + failures.joinToString("\n"), failures.isEmpty())
    }

    /**
     * Depth-first: each view comes before its children.
     */
    private fun views(view: View): List<View> = listOf(view) +
        if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    /** A screen that threw may leave the activity half-way: the rest go on in a new one. */
    private fun relaunch(old: ActivityController<MainActivity>): ActivityController<MainActivity> {
        // Each step may throw on an activity that was left half-way, so the errors are ignored.
        runCatching { old.pause().stop().destroy() }
        // Drains pending main-looper work up to ten times, ignoring anything it throws.
        repeat(10) { runCatching { shadowOf(Looper.getMainLooper()).idle() } }
        // Up to three launches, each waiting for the agenda; if all fail, a plain launch that does
        // not wait is used.
        val app = (1..3).firstNotNullOfOrNull { runCatching { AppRun.launch().also { it.awaitScreen<AgendaFragment>() } }.getOrNull() }
            ?: AppRun.launch()
        frames(1_000)
        return app
    }

    /** Runs the main looper frame by frame (16 ms of clock each) for [ms] or until [done] holds. */
    private fun frames(ms: Long, done: () -> Boolean = { false }) {
        // ms bounds wall time, not looper time.
        val end = System.currentTimeMillis() + ms
        do {
            // Each round advances the main looper's clock by 16 ms. The 10 ms sleep lets
            // background work post its results, so frames(500) runs at most about 50 rounds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            Thread.sleep(10)
        } while (!done() && System.currentTimeMillis() < end)
    }

    /** Calls the stand-in server straight, as the user's other client or a visitor would. */
    private fun server(method: String, path: String, token: String?, body: String? = null): String {
        // The server's base URL comes from the KEY_SERVER_URL system property, with path appended
        // as given.
        val request = Request.Builder().url(System.getProperty(KEY_SERVER_URL) + path)
            .method(method, body?.toRequestBody("application/json".toMediaType()))
        // Without a token the call goes unauthenticated, as the visitor's web form answer does.
        if (token != null) request.header("Authorization", "Nimble token=\"$token\"")
        // Returns the reply body as text; the !! fails on a response with no body.
        return OkHttpClient().newCall(request.build()).execute().body!!.string()
    }
}
