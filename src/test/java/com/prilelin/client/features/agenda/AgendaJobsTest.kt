/*
 * Runs agenda, task, call, event, note and custom activity jobs against the app's use cases and
 * repositories. Most tests take a feature from Koin with parametersOf, collect its News with
 * newsOf, send Wishes, and wait between steps with idle. Features are joined as the navigation
 * would join them: a News from one, such as EditClicked, SaveClicked or ChooseContactsClicked,
 * gives the arguments or Wish for the next. The launcher tests instead drive MainActivity with
 * MainCoordinator through AppRun, tapping toolbars, sheets and rows, and wait with settle and
 * quiet. Results are checked both in feature state and by reading the server's JSON through
 * call().
 */
package com.prilelin.client.features.agenda

import com.google.gson.JsonParser
import com.prilelin.client.JobsTestSetup
import com.prilelin.client.common.vendor.rrule.Frequency
import com.prilelin.client.common.vendor.rrule.WeekDay
import com.prilelin.client.domain.datetime.getCurrentIsoDateTime
import com.prilelin.client.domain.datetime.parseIsoDateTime
import com.prilelin.client.domain.entities.CallResolution
import com.prilelin.client.domain.entities.EventRepetitionType
import com.prilelin.client.domain.entities.NoteType
import com.prilelin.client.domain.entities.RelatedContactEntity
import com.prilelin.client.domain.entities.ScreenType
import com.prilelin.client.domain.entities.SelectionType
import com.prilelin.client.domain.entities.TagEntity
import com.prilelin.client.domain.entities.TaskGroupType
import com.prilelin.client.domain.entities.TodayWidgetEntity
import com.prilelin.client.domain.entities.DueDateType
import com.prilelin.client.domain.errors.ValidationError
import com.prilelin.client.domain.repositories.*
import com.prilelin.client.features.addeditcall.AddEditCallBundle
import com.prilelin.client.features.addeditcall.AddEditCallFeature
import com.prilelin.client.features.addeditevent.AddEditEventBundle
import com.prilelin.client.features.addeditevent.AddEditEventFeature
import com.prilelin.client.features.addeditnote.AddEditNoteBundle
import com.prilelin.client.features.addeditnote.AddEditNoteFeature
import com.prilelin.client.features.addedittask.AddEditTaskBundle
import com.prilelin.client.features.addedittask.AddEditTaskFeature
import com.prilelin.client.features.agenda.filter.AgendaFilterFeature
import com.prilelin.client.features.agenda.today.TodayFeature
import com.prilelin.client.features.calldetails.CallDetailsFeature
import com.prilelin.client.features.choosecontacts.ChooseContactsBundle
import com.prilelin.client.features.choosecontacts.ChooseContactsFeature
import com.prilelin.client.features.customeventrepetition.CustomEventRepetitionFeature
import com.prilelin.client.features.eventdetails.EventDetailsFeature
import com.prilelin.client.features.notedetails.NoteDetailsBundle
import com.prilelin.client.features.notedetails.NoteDetailsFeature
import com.prilelin.client.features.taskdetails.TaskDetailsFeature
import com.prilelin.client.features.tasks.TaskType
import com.prilelin.client.features.tasks.filter.TasksFilterFeature
import com.prilelin.client.features.tasks.filteredtasks.FilteredTasksBundle
import com.prilelin.client.features.tasks.filteredtasks.FilteredTasksFeature
import com.prilelin.client.features.tasks.page.TasksFeature
import android.widget.EditText
import android.widget.ListView
import androidx.appcompat.view.menu.ActionMenuItemView
import androidx.appcompat.widget.Toolbar
import com.prilelin.client.AppRun
import com.prilelin.client.AppRun.awaitScreen
import com.prilelin.client.AppRun.clickRow
import com.prilelin.client.AppRun.row
import com.prilelin.client.AppRun.screen
import com.prilelin.client.AppRun.dragAtEnd
import com.prilelin.client.AppRun.quiet
import com.prilelin.client.AppRun.settle
import com.prilelin.client.AppRun.shown
import com.prilelin.client.AppRun.tap
import com.prilelin.client.AppRun.texts
import com.prilelin.client.AppRun.type
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.main.MainActivity
import com.prilelin.client.navigation.MainCoordinator
import com.prilelin.client.features.onboarding.OnboardingFragment
import org.koin.core.context.loadKoinModules
import org.koin.dsl.module
import org.robolectric.android.controller.ActivityController
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.recyclerview.stickyheaders.StickyHeaderHeterogeneousAdapter
import com.prilelin.client.common.sharedfeature.SharedFeature
import com.prilelin.client.common.sharedfeature.events.UpdateCallSharedEvent
import com.prilelin.client.features.agenda.calendar.CalendarFragment
import com.prilelin.client.features.agenda.calendar.CalendarNavigationEvent
import org.joda.time.DateTimeConstants
import org.joda.time.DateTimeUtils
import org.joda.time.LocalDate
import org.joda.time.LocalDateTime
import org.robolectric.Robolectric
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.parameter.parametersOf
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

/**
 * Agenda, task and activity jobs, each through its feature and the app's use cases (from
 * useCasesModule), repositories and Retrofit API against the stand-in server in-process.
 */
@RunWith(RobolectricTestRunner::class)
class AgendaJobsTest : JobsTestSetup() {

    override val idleMs = 800L

    @Test
    fun `a custom activity is created, opened in its details, completed and commented`() {
        // Uses the first custom activity type the server offers; first() throws if there is none.
        // blockingGet waits for the repository's answer.
        val type = koin.get<ActivitiesRepository>().getCustomActivityTypes().blockingGet().first()
        // The bundle starts an Add form on that type's id, due Today, with no contacts or tags.
        val form = koin.get<com.prilelin.client.features.addeditcustomactvity.AddEditCustomActivityFeature> {
            parametersOf(ScreenType.Add, com.prilelin.client.features.addeditcustomactvity.AddEditCustomActivityBundle(null, type.typeId, null, DueDateType.Today, emptyList(), emptyList(), emptyList(), false, false))
        }
        // Subscribes before any wish, so every News the form emits, including ActivitySaved, is
        // kept.
        val news = newsOf(form.news)
        idle()
        form.accept(com.prilelin.client.features.addeditcustomactvity.AddEditCustomActivityFeature.Wish.ChangeName("Lunch with Dana"))
        idle(300)
        form.accept(com.prilelin.client.features.addeditcustomactvity.AddEditCustomActivityFeature.Wish.SaveActivity)
        idle()
        // single() fails if the save emitted no ActivitySaved or more than one.
        val activity = news.filterIsInstance<com.prilelin.client.features.addeditcustomactvity.AddEditCustomActivityFeature.News.ActivitySaved>().single().activity
        // The details screen is loaded by the saved activity's activityId, as navigation would
        // pass it.
        val details = koin.get<com.prilelin.client.features.customactivitydetails.CustomActivityDetailsFeature> { parametersOf(activity.activityId) }
        idle()
        assertEquals("Lunch with Dana", details.state.name)
        assertEquals(type.typeName, details.state.activityType?.typeName)
        // Each wish is given time to reach the server before the next, so completing the activity
        // and commenting on it do not overlap.
        details.accept(com.prilelin.client.features.customactivitydetails.CustomActivityDetailsFeature.Wish.CompleteActivity(getCurrentIsoDateTime()))
        idle(400)
        details.accept(com.prilelin.client.features.customactivitydetails.CustomActivityDetailsFeature.Wish.CreateComment("Booked"))
        idle(400)
        assertTrue(details.state.isCompleted)
        assertEquals(listOf("Booked"), details.state.comments.map { it.text })
    }

    /**
     * backToDetails is true only when an activity id is given, that is, when an existing task is
     * edited.
     */
    private fun taskForm(screenType: ScreenType, activityId: String?) = koin.get<AddEditTaskFeature> {
        parametersOf(screenType, AddEditTaskBundle(activityId, getCurrentIsoDateTime(), name = null, description = null, isCompleted = false, backToDetails = activityId != null))
    }

    /**
     * The date is null for a call started from the toolbar. The calendar test passes the day's
     * date from its navigation event.
     */
    private fun callForm(date: String?) = koin.get<AddEditCallFeature> {
        parametersOf(ScreenType.Add, AddEditCallBundle(null, date, emptyList(), emptyList(), emptyList(), null, false))
    }

    /**
     * Today is built with no widgets.
     */
    private fun today() = koin.get<TodayFeature> { parametersOf(emptyList<TodayWidgetEntity>()) }

    /**
     * Types the name and, only if tags are given, the tags, then saves. It returns the single
     * TaskSaved News and fails if there is none or more than one.
     */
    private fun createTask(name: String, tags: List<TagEntity> = emptyList()): AddEditTaskFeature.News.TaskSaved {
        val form = taskForm(ScreenType.Add, null)
        val news = newsOf(form.news)
        idle()
        form.accept(AddEditTaskFeature.Wish.ChangeName(name))
        if (tags.isNotEmpty()) form.accept(AddEditTaskFeature.Wish.ChangeTags(tags))
        idle(200)
        form.accept(AddEditTaskFeature.Wish.SaveTask)
        idle()
        return news.filterIsInstance<AddEditTaskFeature.News.TaskSaved>().single()
    }

    @Test
    fun `a task with a blank name shows the app's error, a named one is saved and listed under Today`() {
        val form = taskForm(ScreenType.Add, null)
        idle()
        // A name of spaces only counts as blank.
        form.accept(AddEditTaskFeature.Wish.ChangeName("   "))
        idle(200)
        form.accept(AddEditTaskFeature.Wish.SaveTask)
        idle(200)
        // The refusal shows in the form's state as a ValidationError.
        assertTrue(form.state.error is ValidationError)

        createTask("Call Bob")
        val tasks = koin.get<TasksFeature> { parametersOf(TaskType.Upcoming) }
        // A long wait gives the Upcoming page time to load its groups from the server.
        idle(1500)
        // If todayTasks is null, the chain yields null and the comparison fails.
        assertEquals(listOf("Call Bob"), tasks.state.todayTasks?.tasks?.map { it.subject })
    }

    @Test
    fun `a task opened in its details is edited, starred, completed and commented, and the server keeps it`() {
        val saved = createTask("Send the offer")
        // var, because details is rebuilt after the edit so it reads the task again.
        var details = koin.get<TaskDetailsFeature> { parametersOf(saved.task.activityId) }
        val detailsNews = newsOf(details.news)
        idle()
        assertEquals("Send the offer", details.state.name)
        details.accept(TaskDetailsFeature.Wish.EditTask)
        idle(200)
        // The edit form gets the activity id that the details screen gave in EditClicked, as
        // navigation would pass it.
        val form = taskForm(ScreenType.Edit, detailsNews.filterIsInstance<TaskDetailsFeature.News.EditClicked>().single().activityId)
        val formNews = newsOf(form.news)
        idle()
        assertEquals("Send the offer", form.state.name)
        form.accept(AddEditTaskFeature.Wish.ChangeName("Send the signed offer"))
        idle(200)
        form.accept(AddEditTaskFeature.Wish.SaveTask)
        idle()
        // Reopens the details on the saved task's activityId, so its state comes from the stored
        // task, not from the first load.
        details = koin.get<TaskDetailsFeature> { parametersOf(formNews.filterIsInstance<AddEditTaskFeature.News.TaskSaved>().single().task.activityId) }
        idle()
        assertEquals("Send the signed offer", details.state.name)
        details.accept(TaskDetailsFeature.Wish.MarkTaskAsImportant)
        idle(400)
        details.accept(TaskDetailsFeature.Wish.CompleteTask(getCurrentIsoDateTime()))
        idle(400)
        details.accept(TaskDetailsFeature.Wish.CreateComment("Attach the price list"))
        idle(400)
        assertTrue(details.state.isImportant && details.state.isCompleted)
        // The repository is asked by task.id, not activityId, and reports what the server keeps.
        val stored = koin.get<ActivitiesRepository>().getActivity(saved.task.id).blockingGet()
        assertTrue(stored.isImportant && stored.completedTime != null)
        assertEquals(listOf("Attach the price list"), stored.comments.map { it.text })
    }

    @Test
    fun `a logged call opens in its details with its number and resolution and is starred there`() {
        val form = callForm(null)
        val news = newsOf(form.news)
        idle()
        form.accept(AddEditCallFeature.Wish.ChangeName("Call Carl"))
        form.accept(AddEditCallFeature.Wish.ChangePhoneNumber("+15550100"))
        // The resolution is set with the current time.
        form.accept(AddEditCallFeature.Wish.ChangeCallResolution(CallResolution.Successful, getCurrentIsoDateTime()))
        idle(300)
        form.accept(AddEditCallFeature.Wish.SaveCall)
        idle()
        // The saved call's activityId opens its details, as the form's navigation would.
        val call = news.filterIsInstance<AddEditCallFeature.News.CallSaved>().single().call
        val details = koin.get<CallDetailsFeature> { parametersOf(call.activityId) }
        idle()
        assertEquals("+15550100", details.state.phoneNumber)
        assertEquals(CallResolution.Successful, details.state.resolution)
        details.accept(CallDetailsFeature.Wish.MarkCallAsImportant)
        idle(500)
        assertTrue(details.state.isImportant)
    }


    /** The app from the launcher, signed in as this test's user, navigating with its own coordinator. */
    private fun launch(): ActivityController<MainActivity> {
        // Binds Coordinator to a new MainCoordinator before launch, so the app navigates between
        // real screens.
        loadKoinModules(module { single<Coordinator> { MainCoordinator(get()) } })
        return AppRun.launchToAgenda()
    }

    /**
     * Lists the view and every descendant depth first, each parent before its children.
     */
    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    private fun ActivityController<MainActivity>.toolbarItem(id: Int) {
        // Runs the action of the first Toolbar on the top screen by its item id, whether or not
        // the item is shown on the bar.
        views(get().screen()!!.requireView()).filterIsInstance<Toolbar>().first().menu.performIdentifierAction(id, 0)
        settle()
    }

    /**
     * Taps the toolbar action that reads [word] as a finger does, on the toolbar or in the menu that its overflow button
     * opens, and gives the words of all its actions, found where a user sees them.
     */
    private fun ActivityController<MainActivity>.tapToolbarWord(word: String): List<String> {
        // Actions shown on the bar with a word are kept. Icon-only items have blank text and are
        // left out.
        val toolbar = views(get().screen()!!.requireView()).filterIsInstance<Toolbar>().first()
        val onBar = views(toolbar).filterIsInstance<ActionMenuItemView>().filter { it.isShown && it.text.isNotBlank() }
        // The overflow button is found by appcompat's content description and tapped if exactly
        // one is present. With none, no menu opens.
        views(toolbar).singleOrNull { it.contentDescription == get().getString(androidx.appcompat.R.string.abc_action_menu_overflow_description) }?.tap()
        settle()
        // The overflow menu opens in its own window, so every window except the activity's decor
        // view is searched for ListView rows.
        val rows = Shadow.extract<ShadowWindowManagerImpl>(get().windowManager).views.filter { it !== get().window.decorView }
            .flatMap { views(it) }.filterIsInstance<ListView>().flatMap { list -> (0 until list.childCount).map(list::getChildAt) }
        // The words a user sees: those on the bar, then the non-blank texts of the menu rows.
        val words = onBar.map { it.text.toString() } + rows.flatMap { it.texts() }.filter { it.isNotBlank() }
        val inMenu = rows.firstOrNull { word in it.texts() }
        // When the word is not in the menu, the menu is closed so the tap reaches the bar item.
        if (inMenu == null) toolbar.hideOverflowMenu()
        (inMenu ?: onBar.firstOrNull { it.text.toString() == word } ?: throw AssertionError("no $word among $words")).tap()
        AppRun.frames(300)
        return words
    }

    /**
     * Returns null when no snackbar is shown.
     */
    private fun ActivityController<MainActivity>.snackbar(): String? =
        get().window.decorView.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()

    private fun ActivityController<MainActivity>.back() {
        get().onBackPressedDispatcher.onBackPressed()
        settle()
    }

    /** Taps the entry showing [text] on the list sheet tagged [tag] over the screen. */
    private fun ActivityController<MainActivity>.pick(tag: String, text: String) {
        // The list sheets are hosted by the top screen's child fragment manager.
        val sheets = get().screen()!!.childFragmentManager
        settle(shown = { shown() }) { sheets.findFragmentByTag(tag)?.view != null }
        val sheet = sheets.findFragmentByTag(tag)!!.requireView()
        val list = views(sheet).filterIsInstance<RecyclerView>().first()
        // Each adapter position is scrolled to before its texts are read, so rows off screen can
        // be found as well. first() throws if no row shows the text.
        rowView(list, (0 until list.adapter!!.itemCount).first { text in rowView(list, it).texts() }).performClick()
        settle()
    }

    /** Whether the server keeps the activity [id] starred. */
    private fun starred(id: String) = JsonParser.parseString(call("GET", "api/v1/activities/$id")).asJsonObject.get("is_important").asBoolean

    /** The rows shown on Today, by the name they show. */
    private fun ActivityController<MainActivity>.todayRow(name: String): View {
        val list = get().findViewById<RecyclerView>(R.id.recyclerview_today_events)
        // Only attached children are searched, so the row must be on screen. settle waits until a
        // row's name equals the given one exactly.
        settle(shown = { shown() }) { (0 until list.childCount).any { list.getChildAt(it).findViewById<TextView>(R.id.textview_itemagendaactivity_name)?.text?.toString() == name } }
        return (0 until list.childCount).map(list::getChildAt).first { it.findViewById<TextView>(R.id.textview_itemagendaactivity_name)?.text?.toString() == name }
    }

    @Test
    fun `from the agenda's + menu a task, a call, an event and a custom activity are typed into their forms and saved`() {
        // The custom entry in the + menu reads the first custom type's name.
        val type = koin.get<ActivitiesRepository>().getCustomActivityTypes().blockingGet().first()
        val app = launch()
        val entries = listOf(R.string.task, R.string.call, R.string.event).map { app.get().getString(it) } + type.typeName
        // Pairs each menu entry with a name: the task, call, event and custom activity in that
        // order.
        for ((entry, name) in entries.zip(listOf("Call Bob", "Ring Carl", "Demo", "Lunch with Dana"))) {
            app.toolbarItem(R.id.menuitem_add_activity)
            app.pick("tag:add_new_activity_menu", entry)
            settle(shown = { app.shown() }) { app.get().screen()?.javaClass?.simpleName?.startsWith("AddEdit") == true }
            // A blank name is refused with the form's own message.
            val nameField = views(app.get().screen()!!.requireView()).filterIsInstance<EditText>().first { it.id == R.id.edittext_editableformitem_value }
            nameField.setText("  ")
            // Gives the typed text time to reach the form before saving.
            AppRun.pause(400)
            app.toolbarItem(R.id.menuitem_save)
            // Two spaces count as blank, and the form answers with its fill-empty-fields snackbar
            // instead of saving.
            settle(shown = { app.shown() }) { app.snackbar() == app.get().getString(R.string.validation_error_fill_empty_fields) }
            nameField.setText(name)
            AppRun.pause(400)
            app.toolbarItem(R.id.menuitem_save)
            // A successful save opens the saved activity's details screen, whose class name ends
            // in DetailsFragment.
            settle(shown = { app.shown() }) { app.get().screen()?.javaClass?.simpleName?.endsWith("DetailsFragment") == true }
            settle(shown = { app.shown() }) { name in app.get().screen()!!.requireView().texts() }
            app.back()
            // Back from the details returns to the agenda, ready for the next entry.
            app.awaitScreen<AgendaFragment>()
        }
        // A timestamp far in the past asks for activities from any time, so all four saved ones
        // are listed.
        val stored = call("GET", "api/v1/activities?next_tstamp=2000-01-01T00:00:00Z")
        listOf("Call Bob", "Ring Carl", "Demo", "Lunch with Dana").forEach { assertTrue(stored, stored.contains("\"$it\"")) }
    }

    @Test
    fun `a task due This week, made on a Saturday, is not due before that Saturday`() {
        val app = launch()
        // Taken after the launch, which sets Joda's zone to the user's.
        val saturday = LocalDate.now().withDayOfWeek(DateTimeConstants.SATURDAY).toDateTimeAtStartOfDay()
        // Joda's clock is fixed at 10:00 that Saturday, so the form takes "now" as that day.
        DateTimeUtils.setCurrentMillisFixed(saturday.plusHours(10).millis)
        try {
            app.toolbarItem(R.id.menuitem_add_activity)
            app.pick("tag:add_new_activity_menu", app.get().getString(R.string.task))
            app.awaitScreen("AddEditTaskFragment")
            val form = app.get().findViewById<RecyclerView>(R.id.recyclerview_addedittask_form)
            // The due date row opens the due date type sheet, where This week is picked.
            form.clickRow(app.get().getString(R.string.due_date))
            settle()
            app.pick("tag:due_date_types", app.get().getString(R.string.this_week))
            views(form).filterIsInstance<EditText>().first { it.id == R.id.edittext_editableformitem_value }.setText("Plan the week")
            AppRun.pause(400)
            app.toolbarItem(R.id.menuitem_save)
            app.awaitScreen("TaskDetailsFragment")
            // The server holds exactly one task, so single() finds the one just saved.
            val task = JsonParser.parseString(call("GET", "api/v1/tasks")).asJsonObject.getAsJsonArray("tasks").single().asJsonObject
            val due = task.get("due_date").asString
            // The due time must not fall before 00:00 of the Saturday the form took as today.
            assertFalse(due, parseIsoDateTime(due)!!.time < saturday.millis)
        } finally {
            // Restores the system clock even when the test fails, so later tests read real time.
            DateTimeUtils.setCurrentMillisSystem()
        }
    }

    @Test
    fun `a call and a task opened from a Today row show their name, assignee and date`() {
        val now = getCurrentIsoDateTime()
        // The task is seeded due now and starred, and its id is kept to read its star back from
        // the server.
        val task = JsonParser.parseString(call("POST", "api/v1/tasks", """{"subject":"Send the offer","due_date":"$now","is_important":true}""")).asJsonObject.get("id").asString
        call("POST", "api/v1/calls", """{"name":"Ring Carl","scheduled_tstamp":"$now"}""")
        val app = launch()
        // The star on the starred task's row takes its star off, and the server keeps it off.
        app.todayRow("Send the offer").findViewById<View>(R.id.imageview_itemagendaactivity_importance).performClick()
        // Waits up to 5,000 ms for the server to report the task unstarred.
        settle(5_000, shown = { app.shown() }) { !starred(task) }
        for ((name, screen) in listOf("Ring Carl" to "CallDetailsFragment", "Send the offer" to "TaskDetailsFragment")) {
            app.todayRow(name).performClick()
            app.awaitScreen(screen)
            settle(shown = { app.shown() }) { name in app.get().screen()!!.requireView().texts() }
            val shown = app.get().screen()!!.requireView().texts()
            // Each details screen shows the assignee's name and no "no due date" text, since both
            // activities were seeded with a date.
            assertTrue(shown.toString(), "Ann Lee" in shown && app.get().getString(R.string.no_due_date) !in shown)
            app.back()
            app.awaitScreen<AgendaFragment>()
        }
    }

    @Test
    fun `the Tasks list's Upcoming page opened from More lists a task due today once, and the toolbar's Create task opens the task form`() {
        // One task is due today and one has no due date.
        call("POST", "api/v1/tasks", """{"subject":"Call Bob","due_date":"${getCurrentIsoDateTime()}"}""")
        call("POST", "api/v1/tasks", """{"subject":"Water the plants"}""")
        val app = openTasks()
        val names = { views(app.get().screen()!!.requireView()).filter { it.id == R.id.textview_itemtask_name && it.isShown }.map { (it as TextView).text.toString() } }
        settle(shown = { app.shown() }) { "Water the plants" in names() }
        // Equality with the whole list fails if the task due today were listed twice.
        assertEquals(listOf("Call Bob", "Water the plants"), names())
        // The toolbar's actions read their words, and Create task opens the task form.
        val words = app.tapToolbarWord(app.get().getString(R.string.create_task))
        // The toolbar shows exactly Filters and Create task, in any order.
        assertEquals(listOf(R.string.filters, R.string.create_task).map { app.get().getString(it) }.sorted(), words.sorted())
        app.awaitScreen("AddEditTaskFragment")
    }

    /** From the launcher: More, then Tasks, up to the Tasks list. */
    private fun openTasks() = launch().also { app ->
        app.get().findViewById<com.google.android.material.bottomnavigation.BottomNavigationView>(R.id.navigation).menu
            .performIdentifierAction(com.prilelin.client.domain.entities.NimbleNavigationItem.More.id, 0)
        // More, then its Tasks row, leads to TasksHostFragment.
        app.awaitScreen("MoreFeaturesFragment")
        val more = app.get().findViewById<RecyclerView>(R.id.recyclerview_morefeatures_form)
        // Waits until the More list has rows before clicking one.
        settle { more.childCount > 0 }
        more.clickRow(app.get().getString(R.string.nav_bar_tasks))
        app.awaitScreen("TasksHostFragment")
    }

    @Test
    fun `a Delegated group's list keeps its filter on later pages, a failed page clears its spinner, and a task starred on page 2 brings no repeats`() {
        // A user of another account takes the tasks this test's user delegates, none of them due.
        val email = "bob.${java.util.UUID.randomUUID().toString().take(8)}@example.com"
        call("POST", "api/reg/register", """{"email":"$email","password":"Secret123","first_name":"Bob","last_name":"Hale"}""", auth = false)
        // Signing in as the new user gives their id, which the tasks are assigned to.
        val bob = JsonParser.parseString(call("POST", "api/sessions", """{"email":"$email","password":"Secret123"}""", auth = false)).asJsonObject.getAsJsonObject("user").get("id").asString
        // Zero-padded names keep text order equal to number order. For example, "Task 09" sorts
        // before "Task 10".
        val all = (1..45).map { "Task ${"%02d".format(it)}" }
        all.forEach { call("POST", "api/v1/tasks", """{"subject":"$it","assigned_to":"$bob"}""") }
        // The server notes the group list's pages (20 tasks each) that the app asks for, and answers them with an error while failing is set.
        val asked = java.util.Collections.synchronizedList(mutableListOf<okhttp3.HttpUrl>())
        val failing = java.util.concurrent.atomic.AtomicBoolean(false)
        // The server's own dispatcher is kept so unrelated requests are passed on to it and it is
        // put back afterwards.
        val served = server.dispatcher
        server.dispatcher = object : okhttp3.mockwebserver.Dispatcher() {
            override fun dispatch(request: okhttp3.mockwebserver.RecordedRequest): okhttp3.mockwebserver.MockResponse {
                val url = request.requestUrl!!
                // Only requests for pages of 20 tasks are recorded and may fail. All others pass
                // through unchanged.
                if (url.encodedPath != "/api/v1/tasks" || url.queryParameter("per_page") != "20") return served.dispatch(request)
                asked += url
                // While failing is set, a 503 answer carries a human-readable message, which the
                // app is expected to show in its snackbar.
                return if (failing.get()) okhttp3.mockwebserver.MockResponse().setResponseCode(503).setHeader("Content-Type", "application/json")
                    .setBody("""{"message":"unavailable","human_readable_error":"The server is busy."}""") else served.dispatch(request)
            }
        }
        try {
            val app = openTasks()
            // The Tasks list selects its default page 300 ms after it opens; then the Delegated tab is tapped.
            AppRun.frames(600)
            val tabs = app.get().findViewById<com.google.android.material.tabs.TabLayout>(R.id.tablayout_taskshost)
            (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.first { it.text == TaskType.Delegated.name }.view.performClick()
            settle(shown = { app.shown() }) { "Task 01" in app.get().screen()!!.requireView().texts() }
            // The group shows a few tasks and a row for the rest. Of the 45 tasks, 42 are counted
            // there, which leaves 3 on the group.
            views(app.get().screen()!!.requireView()).filterIsInstance<RecyclerView>().first { it.id == R.id.recyclerview_tasks && "Task 01" in it.texts() }.clickRow("+42 more")
            app.awaitScreen("FilteredTasksFragment")
            val list = app.get().screen()!!.requireView().findViewById<RecyclerView>(R.id.recyclerview_tasks)
            // Reads the adapter's items again on each call, so every wait sees the list as it is
            // now.
            val rows = { (list.adapter as StickyHeaderHeterogeneousAdapter).items.orEmpty() }
            val tasks = { rows().filterIsInstance<com.prilelin.client.features.tasks.TaskItem>().map { it.task } }
            // The first page holds 20 tasks.
            quiet { tasks().size == 20 }

            // Page 2 fails: its error shows and the spinner at the list's end goes.
            failing.set(true)
            dragAtEnd(list)
            // Waits for the list as well: a scroll that settles after the error may ask for page 2 once more.
            quiet { app.snackbar() == "The server is busy." && rows().last() is com.prilelin.client.features.tasks.TaskItem }
            // Page 2 was asked for with page 1's assignee: none, so every delegated task.
            assertEquals(listOf(null), asked.map { it.queryParameter("assignee") }.distinct())
            // Dragged again, page 2 loads.
            failing.set(false)
            dragAtEnd(list)
            // Two pages give at least 40 tasks. The first 40 must be Task 01 to Task 40 in order,
            // with no page repeated.
            quiet { tasks().size >= 40 }
            assertEquals(all.take(40), tasks().take(40).map { it.subject })

            // A task at the list's end starred from its row; the next drag loads page 3, not page 2 again.
            val row = (0 until list.childCount).map(list::getChildAt).last { it.findViewById<View>(R.id.imageview_itemtask_favorite) != null }
            val starredName = row.findViewById<TextView>(R.id.textview_itemtask_name).text.toString()
            row.findViewById<View>(R.id.imageview_itemtask_favorite).performClick()
            // Waits until the list's copy of that task shows it starred.
            quiet { tasks().single { it.subject == starredName }.isImportant }
            dragAtEnd(list)
            // The third page brings the total to 45, and the loading row must be gone.
            quiet { tasks().size >= 45 && rows().last() is com.prilelin.client.features.tasks.TaskItem }
            // Comparing the whole list in order fails on any repeated or missing task.
            assertEquals(all, tasks().map { it.subject })
            // The last page asked for is 3, so page 2 was not fetched again after the star.
            assertEquals("3", asked.last().queryParameter("page"))
            assertEquals(listOf(null), asked.map { it.queryParameter("assignee") }.distinct())
        } finally {
            // Puts the server's own dispatcher back whatever happened in the test.
            server.dispatcher = served
        }
    }

    @Test
    fun `the agenda's Filters opens the filter, whose Show tasks off hides the tasks on Today, and the filter reopens with its choices`() {
        call("POST", "api/v1/tasks", """{"subject":"Water the plants","due_date":"${getCurrentIsoDateTime()}"}""")
        call("POST", "api/v1/calls", """{"name":"Ring Carl","scheduled_tstamp":"${getCurrentIsoDateTime()}"}""")
        val app = launch()
        // Waits until the task shows on Today before the filter is changed.
        app.todayRow("Water the plants")
        // The toolbar's actions read their words, and Filters opens the filter.
        val words = app.tapToolbarWord(app.get().getString(R.string.filters))
        assertEquals(listOf(R.string.sync_now, R.string.filters, R.string.add_new).map { app.get().getString(it) }.sorted(), words.sorted())
        app.awaitScreen("AgendaFilterFragment")
        var form = app.get().findViewById<RecyclerView>(R.id.recyclerview_agendafilter)
        // Waits until the filter has loaded its assignee row before any choice is made.
        settle(shown = { app.shown() }) { "Ann Lee" in form.row(app.get().getString(R.string.assigned_to)).texts() }
        // The switch itself is tapped, not the row beside it.
        form.row(app.get().getString(R.string.show_tasks)).findViewById<View>(R.id.switch_switchableformitem_value).tap()
        settle()
        // The back arrow closes the filter.
        views(app.get().findViewById(R.id.toolbar_agendafilter)).filterIsInstance<android.widget.ImageButton>().single().performClick()
        app.awaitScreen<AgendaFragment>()
        val today = app.get().findViewById<RecyclerView>(R.id.recyclerview_today_events)
        // The call stays on Today while the task is hidden.
        settle(shown = { app.shown() }) { today.texts().let { "Ring Carl" in it && "Water the plants" !in it } }

        app.toolbarItem(R.id.menuitem_filter)
        app.awaitScreen("AgendaFilterFragment")
        form = app.get().findViewById(R.id.recyclerview_agendafilter)
        settle(shown = { app.shown() }) { "Ann Lee" in form.row(app.get().getString(R.string.assigned_to)).texts() }
        // The reopened filter shows Show tasks still off, so the choice was stored.
        assertFalse(form.row(app.get().getString(R.string.show_tasks)).findViewById<android.widget.CompoundButton>(R.id.switch_switchableformitem_value).isChecked)
    }

    /** The rows under the header of [day] on the calendar's list, with their positions. */
    private fun rowsOfDay(list: RecyclerView, day: LocalDate): List<IndexedValue<StickyHeaderHeterogeneousAdapter.Item>> {
        val items = (list.adapter as StickyHeaderHeterogeneousAdapter).items.withIndex().toList()
        // 12 hours are added before the date is taken, so a header time up to 12 hours before
        // midnight still maps to the next day. For example, 22:00 the day before gives 10:00 on
        // the day. first() throws if the day has no header.
        val header = items.first { (_, item) -> item is HeaderItem && LocalDateTime(item.timeMillis).plusHours(12).toLocalDate() == day }.index
        // Rows run from just after the header up to the next header.
        return items.drop(header + 1).takeWhile { it.value !is HeaderItem }
    }

    /** The view of [position] on [list], scrolled to. */
    private fun rowView(list: RecyclerView, position: Int): View {
        list.scrollToPosition(position)
        idle(100)
        // Fails if the position has no bound view holder after the scroll.
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    @Test
    fun `a call scheduled from an empty day of the calendar shows under that day and opens from it`() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).also { it.get().setTheme(R.style.AppThemeBase) }.setup().get()
        // The tag given to newInstance is the event id the saved call is shared back under later.
        val fragment = CalendarFragment.newInstance("calendar")
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        idle(1500)
        val list = fragment.requireView().findViewById<RecyclerView>(R.id.recyclerview_calendar)
        // A day five weeks ahead is picked on the month calendar; its row on the list is empty and opens the add menu.
        val day = LocalDate.now().plusWeeks(5)
        fragment.requireView().findViewById<com.haibin.calendarview.CalendarView>(R.id.calendarview_calendar)
            .scrollToCalendar(day.year, day.monthOfYear, day.dayOfMonth)
        idle(1500)
        val empty = rowsOfDay(list, day).single()
        assertTrue(empty.value is EmptyItem)
        rowView(list, empty.index).findViewById<View>(R.id.textview_itemagendaempty).performClick()
        idle(300)
        val menu = fragment.childFragmentManager.findFragmentByTag("tag:add_new_activity_menu")!!.requireView()
        // Searches the sheet level by level. The sequence ends when a level has no children, and
        // the first RecyclerView found is the menu list.
        val menuList = generateSequence(listOf(menu)) { views -> views.flatMap { v -> (v as? ViewGroup)?.let { g -> (0 until g.childCount).map(g::getChildAt) }.orEmpty() }.ifEmpty { null } }
            .flatten().filterIsInstance<RecyclerView>().first()
        val callEntry = (0 until menuList.adapter!!.itemCount).first { position ->
            rowView(menuList, position).findViewById<TextView>(R.id.textview_itemiconedtext_name).text == activity.getString(R.string.call)
        }
        rowView(menuList, callEntry).performClick()
        idle(300)
        // The calendar asks navigation to add a call on the tapped day, and that date seeds the
        // call form.
        val date = navigation.filterIsInstance<CalendarNavigationEvent.AddCallClicked>().single().date

        val form = callForm(date)
        val formNews = newsOf(form.news)
        idle()
        form.accept(AddEditCallFeature.Wish.ChangeName("Follow up with Carl"))
        idle(300)
        form.accept(AddEditCallFeature.Wish.SaveCall)
        idle()
        val call = formNews.filterIsInstance<AddEditCallFeature.News.CallSaved>().single().call
        // The form sends the saved call back to the calendar, as its bindings do.
        koin.get<SharedFeature>().accept(UpdateCallSharedEvent("calendar", call))
        idle(1500)
        val row = rowsOfDay(list, day).single()
        // The day's single row now holds the call instead of the empty row.
        assertEquals("Follow up with Carl", (row.value as ActivityItem).activity.name)
        val rowView = rowView(list, row.index)
        assertEquals("Follow up with Carl", rowView.findViewById<TextView>(R.id.textview_itemagendaactivity_name).text.toString())
        rowView.performClick()
        idle(300)
        val opened = navigation.filterIsInstance<CalendarNavigationEvent.ShowActivityClicked>().single().activity

        val details = koin.get<CallDetailsFeature> { parametersOf(opened.activityId) }
        idle()
        assertEquals("Follow up with Carl", details.state.name)
        assertEquals(CallResolution.NoResolution, details.state.resolution)
        assertFalse(details.state.isCompleted)
        // The call is due on the day tapped on the calendar.
        assertEquals(day, LocalDate(parseIsoDateTime(details.state.dueDate)))
    }

    /** Taps [day] on the month calendar as a finger does; another month is brought up first, as a swipe to it would. */
    private fun tapDay(calendar: com.haibin.calendarview.CalendarView, day: LocalDate) {
        if (calendar.selectedCalendar.month != day.monthOfYear) calendar.scrollToCalendar(day.year, day.monthOfYear, 1, false, false)
        // Joda numbers Monday 1 to Sunday 7, so % 7 puts Sunday in column 0. For a month starting
        // on a Wednesday (3), the 15th is cell 3 + 14 = 17.
        val cell = day.withDayOfMonth(1).dayOfWeek % 7 + day.dayOfMonth - 1
        // Cell 17 gives column 17 % 7 = 3 and week 17 / 7 = 2. The tap lands at the middle of the
        // cell, one row's height below the top, because of the +1.5.
        val (x, y) = (cell % 7 + 0.5f) * calendar.width / 7 to (cell / 7 + 1.5f) * calendar.height / 7
        listOf(android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP)
            .forEach { calendar.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, it, x, y, 0)) }
        settle()
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp")
    fun `a day picked two weeks ahead on the Calendar page heads its list with its task, and today picked again heads it`() {
        val day = LocalDate.now().plusWeeks(2)
        // The task is due at noon of the day two weeks ahead and starred, and its id is kept to
        // read the star back.
        val task = JsonParser.parseString(call("POST", "api/v1/tasks", """{"subject":"Renew the lease","due_date":"${day}T12:00:00","is_important":true}""")).asJsonObject.get("id").asString
        val app = launch()
        val tabs = app.get().findViewById<com.google.android.material.tabs.TabLayout>(R.id.tablayout_agenda)
        (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.first { it.text == app.get().getString(R.string.calendar) }.view.performClick()
        settle(shown = { app.shown() }) { app.get().findViewById<View>(R.id.recyclerview_calendar)?.isShown == true }
        val list = app.get().findViewById<RecyclerView>(R.id.recyclerview_calendar)
        val calendar = app.get().findViewById<com.haibin.calendarview.CalendarView>(R.id.calendarview_calendar)
        // The date of the header at the top of the list, or null when the first visible item is
        // not a header.
        val top = { (list.layoutManager as androidx.recyclerview.widget.LinearLayoutManager).findFirstVisibleItemPosition()
            .let { (list.adapter as StickyHeaderHeterogeneousAdapter).items.getOrNull(it) as? HeaderItem }
            ?.let { LocalDateTime(it.timeMillis).plusHours(12).toLocalDate() } }
        tapDay(calendar, day)
        // The picked day must head the list and its task must be shown.
        settle(shown = { "${app.shown()}, first: ${top()}" }) { top() == day && "Renew the lease" in list.texts() }
        // The star on the starred task's row takes its star off, and the server keeps it off.
        (0 until list.childCount).map(list::getChildAt).first { "Renew the lease" in it.texts() }
            .findViewById<View>(R.id.imageview_itemagendaactivity_importance).performClick()
        // Waits up to 5,000 ms for the server to report the task unstarred.
        settle(5_000, shown = { app.shown() }) { !starred(task) }
        tapDay(calendar, LocalDate.now())
        // Picking today again scrolls the list back so today heads it.
        settle(shown = { "${app.shown()}, first: ${top()}" }) { top() == LocalDate.now() }
    }

    @Test
    fun `an event with an attendee and a custom repetition opens in its details and shows on Today`() {
        // The attendee must have an e-mail to be found among the contacts.
        person("Dana", "Fox", "dana@example.com")
        val form = koin.get<AddEditEventFeature> { parametersOf(ScreenType.Add, AddEditEventBundle(null, null, emptyList(), emptyList(), emptyList(), false)) }
        val news = newsOf(form.news)
        idle()
        form.accept(AddEditEventFeature.Wish.ChangeName("Demo"))
        form.accept(AddEditEventFeature.Wish.ChangeRepetitionType(EventRepetitionType.Custom))
        idle(200)
        // Choosing Custom asks for the custom repetition screen through News instead of changing
        // the rule itself.
        assertTrue(news.any { it is AddEditEventFeature.News.CustomRepetitionClicked })

        // The custom repetition screen refuses an interval of 0 and keeps every 2 weeks on Monday and Wednesday.
        val repetition = koin.get<CustomEventRepetitionFeature>()
        val repetitionNews = newsOf(repetition.news)
        repetition.accept(CustomEventRepetitionFeature.Wish.ChangedInterval("0"))
        idle(200)
        repetition.accept(CustomEventRepetitionFeature.Wish.SaveEventRepetition)
        idle(200)
        // An interval of 0 is refused with a ValidationError.
        assertTrue(repetition.state.error is ValidationError)
        repetition.accept(CustomEventRepetitionFeature.Wish.ChangedInterval("2"))
        repetition.accept(CustomEventRepetitionFeature.Wish.ChangedFrequency(Frequency.Weekly))
        repetition.accept(CustomEventRepetitionFeature.Wish.ChangedByDays(listOf(WeekDay.Mo, WeekDay.We)))
        idle(200)
        repetition.accept(CustomEventRepetitionFeature.Wish.SaveEventRepetition)
        idle(200)
        // The rule the repetition screen saved is handed to the form, as navigation would return
        // it.
        form.accept(AddEditEventFeature.Wish.ChangeCustomRepetition(
            repetitionNews.filterIsInstance<CustomEventRepetitionFeature.News.SaveClicked>().single().recurrenceRule))

        // The attendee is picked among the contacts with an e-mail.
        form.accept(AddEditEventFeature.Wish.ShowAttendees)
        idle(200)
        // The form passes its current attendees to the picker.
        val invited = news.filterIsInstance<AddEditEventFeature.News.ChooseContactsClicked>().single().contacts
        // Int.MAX_VALUE sets no practical limit on how many contacts can be chosen.
        val picker = koin.get<ChooseContactsFeature> { parametersOf(ChooseContactsBundle(invited, SelectionType.Multiple, true, null, Int.MAX_VALUE, false)) }
        val pickerNews = newsOf(picker.news)
        picker.accept(ChooseContactsFeature.Wish.SearchContacts("Dana"))
        idle()
        // Searching for the first name must suggest exactly one contact.
        picker.accept(ChooseContactsFeature.Wish.ChooseContact(picker.state.suggestedContacts.single()))
        picker.accept(ChooseContactsFeature.Wish.SaveSelection)
        idle(200)
        form.accept(AddEditEventFeature.Wish.ChangeAttendees(pickerNews.filterIsInstance<ChooseContactsFeature.News.ContactsChosen>().single().contacts))
        idle(300)
        form.accept(AddEditEventFeature.Wish.SaveEvent)
        idle(300)
        // Saving an event with attendees first asks whether to notify them, and the event is saved
        // once that is confirmed.
        assertTrue(form.state.notifyAttendeesMessageVisible)
        form.accept(AddEditEventFeature.Wish.ConfirmEventCreating(true))
        idle()
        val event = news.filterIsInstance<AddEditEventFeature.News.EventSaved>().single().event
        val details = koin.get<EventDetailsFeature> { parametersOf(event.activityId, null, null) }
        idle()
        assertEquals("Demo", details.state.name)
        assertTrue(details.state.recurrenceRule.orEmpty().let { it.contains("INTERVAL=2") && it.contains("BYDAY=MO,WE") })
        // The contact is listed as an attendee under the e-mail address as its id.
        assertEquals(listOf("dana@example.com"), (details.state.allNimbleAttendees + details.state.allNotNimbleAttendees).map { it.id })
        assertFalse(details.state.calendar == null)

        createTask("Prepare the demo")
        val today = today()
        idle(2500)
        // The event and the task both show on Today, in any order.
        assertEquals(setOf("Demo", "Prepare the demo"), today.state.activities.map { it.name }.toSet())
    }

    /** From the launcher: a new event's Repeats row, Custom, up to the custom repetition screen. */
    private fun openCustomRepetition() = launch().also { app ->
        app.toolbarItem(R.id.menuitem_add_activity)
        app.pick("tag:add_new_activity_menu", app.get().getString(R.string.event))
        app.awaitScreen("AddEditEventFragment")
        // The Repeats row opens the repetition type sheet, whose Custom entry leads to the custom
        // repetition screen.
        app.get().findViewById<RecyclerView>(R.id.recyclerview_addeditevent_form).row(app.get().getString(R.string.repeats)).performClick()
        app.pick("tag:repetition_types", app.get().getString(R.string.custom))
        app.awaitScreen("CustomEventRepetitionFragment")
    }

    @Test
    fun `a new event's custom repetition, set to repeat weekly, shows Repeats on above its days`() {
        val app = openCustomRepetition()
        val screen = app.get().screen()!!.requireView()
        val label = screen.findViewById<TextView>(R.id.textview_customeventrepetition_repeats_on_label)
        // The "repeats on" label is hidden before a weekly frequency is chosen.
        assertFalse(label.isShown)
        screen.findViewById<View>(R.id.textview_customeventrepetition_frequency).performClick()
        settle(shown = { app.shown() }) { app.get().supportFragmentManager.findFragmentByTag("tag:frequency_values")?.view != null }
        // The frequency values sheet is hosted by the activity's fragment manager, not the
        // screen's.
        views(app.get().supportFragmentManager.findFragmentByTag("tag:frequency_values")!!.requireView()).filterIsInstance<RecyclerView>().first()
            .row(app.get().getString(R.string.weeks)).performClick()
        settle(shown = { app.shown() }) { label.isShown }
        assertEquals(app.get().getString(R.string.repeats_on), label.text.toString())
        // The label's bottom edge is at or above the day picker's top edge.
        assertTrue(label.bottom <= screen.findViewById<View>(R.id.daypicker_customeventrepetition_by_day).top)
    }

    @Test
    fun `a new event's custom repetition with a word typed for its interval is refused with a message on Done`() {
        val app = openCustomRepetition()
        // A word instead of a number is typed into the interval.
        app.get().screen()!!.requireView().type(R.id.edittext_customeventrepetition_interval, "two")
        app.tapToolbarWord(app.get().getString(R.string.done))
        settle(shown = { app.shown() }) { app.snackbar() == app.get().getString(R.string.validation_error) }
        // The refusal leaves the repetition screen open.
        assertEquals("CustomEventRepetitionFragment", app.get().screen()?.javaClass?.simpleName)
    }

    @Test
    fun `tasks tagged on creation are filtered by tag on their page and in their group`() {
        // Only the first task is tagged.
        createTask("Call Bob", listOf(TagEntity(tagName = "urgent")))
        createTask("Water the plants")
        val tasks = koin.get<TasksFeature> { parametersOf(TaskType.Upcoming) }
        idle(1500)
        assertEquals(setOf("Call Bob", "Water the plants"), tasks.state.todayTasks?.tasks?.map { it.subject }?.toSet())

        val filter = koin.get<TasksFilterFeature>()
        val news = newsOf(filter.news)
        idle()
        filter.accept(TasksFilterFeature.Wish.ChangeTaggedWith(listOf(TagEntity(tagName = "urgent"))))
        idle()
        // The filter reports its saved choice in FilterUpdated, which is handed to the tasks page
        // as navigation would hand it.
        val saved = news.filterIsInstance<TasksFilterFeature.News.FilterUpdated>().single().filter
        tasks.accept(TasksFeature.Wish.UpdateFilter(saved))
        idle(1500)
        assertEquals(listOf("Call Bob"), tasks.state.todayTasks?.tasks?.map { it.subject })
        // The Today group is opened with the same saved filter, so it lists only the tagged task
        // as well.
        val group = koin.get<FilteredTasksFeature> { parametersOf(FilteredTasksBundle(TaskType.Upcoming, TaskGroupType.Today, saved)) }
        idle(1500)
        assertEquals(listOf("Call Bob"), group.state.tasks.map { it.subject })
    }

    @Test
    fun `the agenda filter hides tasks from Today, and closing it with no calendar shows its message`() {
        createTask("Water the plants")
        val today = today()
        idle(1500)
        assertEquals(listOf("Water the plants"), today.state.activities.map { it.name })

        val filter = koin.get<AgendaFilterFeature>()
        val news = newsOf(filter.news)
        idle(1000)
        // Show tasks off takes effect when the filter closes and reports FilterUpdated.
        filter.accept(AgendaFilterFeature.Wish.ChangeShowTasks(false))
        idle(200)
        filter.accept(AgendaFilterFeature.Wish.CloseScreen)
        idle()
        val saved = news.filterIsInstance<AgendaFilterFeature.News.FilterUpdated>().single().filter
        today.accept(TodayFeature.Wish.UpdateFilter(saved))
        idle(1000)
        assertEquals(emptyList<String>(), today.state.activities.map { it.name })
        // A Today opened later reads the stored filter.
        val reopened = today()
        idle(1500)
        assertEquals(false, reopened.state.filter?.showTasks)

        // With no calendar left to show, closing the filter shows its empty-calendars message
        // instead.
        filter.accept(AgendaFilterFeature.Wish.ChangeShowNimbleCalendar(false))
        idle(200)
        filter.accept(AgendaFilterFeature.Wish.CloseScreen)
        idle(300)
        assertTrue(filter.state.emptyCalendarsMessageVisible)
    }

    @Test
    fun `a note on a contact needs its text, opens in its details and is edited from there`() {
        val dana = person("Dana", "Fox", "dana@example.com")
        val form = koin.get<AddEditNoteFeature> { parametersOf(ScreenType.Add, AddEditNoteBundle(null, dana, null, null, NoteType.Contact, false)) }
        val news = newsOf(form.news)
        // A note with no text is refused with a ValidationError before anything is typed.
        form.accept(AddEditNoteFeature.Wish.SaveNote)
        idle(200)
        assertTrue(form.state.error is ValidationError)
        // The description is HTML.
        form.accept(AddEditNoteFeature.Wish.ChangeDescription("<p>Met at the fair</p>"))
        idle(200)
        form.accept(AddEditNoteFeature.Wish.SaveNote)
        idle()
        val note = news.filterIsInstance<AddEditNoteFeature.News.NoteSaved>().single().note
        // The server keeps the note's preview as plain text, as it does after an edit.
        assertEquals("Met at the fair", JsonParser.parseString(call("GET", "api/v1/contacts/notes/${note.id}")).asJsonObject.get("note_preview").asString)

        val details = koin.get<NoteDetailsFeature> { parametersOf(NoteDetailsBundle(note.id, NoteType.Contact, null, null)) }
        val detailsNews = newsOf(details.news)
        idle()
        assertTrue(details.state.description.orEmpty().contains("Met at the fair"))
        assertEquals(listOf("Dana Fox"), details.state.relatedContacts.map { it.name })
        details.accept(NoteDetailsFeature.Wish.EditNote)
        idle(200)
        val edit = detailsNews.filterIsInstance<NoteDetailsFeature.News.EditClicked>().single()
        val editor = koin.get<AddEditNoteFeature> {
            // The editor opens on the note and deal from EditClicked, with backToDetails set, as
            // navigation would pass them.
            parametersOf(ScreenType.Edit, AddEditNoteBundle(edit.noteId, null, edit.note, edit.dealId, edit.noteType, true))
        }
        val editorNews = newsOf(editor.news)
        idle()
        editor.accept(AddEditNoteFeature.Wish.ChangeDescription("<p>Met at the fair, wants a demo</p>"))
        idle(200)
        editor.accept(AddEditNoteFeature.Wish.SaveNote)
        idle()
        // The edited note is handed back to the details, as navigation would return it.
        details.accept(NoteDetailsFeature.Wish.UpdateNote(editorNews.filterIsInstance<AddEditNoteFeature.News.NoteSaved>().single().note))
        idle(200)
        assertTrue(details.state.description.orEmpty().contains("wants a demo"))
        // The server keeps the edited text.
        assertTrue(call("GET", "api/v1/contacts/notes/${note.id}").contains("wants a demo"))
    }

    private fun person(first: String, last: String, email: String): RelatedContactEntity {
        val created = JsonParser.parseString(call("POST", "api/v1/contact",
            """{"record_type":"person","fields":{"first name":[{"value":"$first","modifier":""}],"last name":[{"value":"$last","modifier":""}],"email":[{"value":"$email","modifier":"work"}]}}"""
        )).asJsonObject
        // The id is read from resources[0] when the answer has that array, and from the top level
        // otherwise.
        val id = (created.get("resources")?.asJsonArray?.get(0)?.asJsonObject ?: created).get("id").asString
        // The returned entity carries the full name and the e-mail that note and event tests match
        // on.
        return RelatedContactEntity(id = id, name = "$first $last", email = listOf(email))
    }
}
