package com.prilelin.client.features.agenda

import com.prilelin.client.JobsTestSetup
import com.prilelin.client.common.vendor.rrule.Frequency
import com.prilelin.client.common.vendor.rrule.RecurrenceRule
import com.prilelin.client.common.vendor.rrule.WeekDay
import com.prilelin.client.domain.datetime.getCurrentIsoDateTime
import com.prilelin.client.domain.datetime.getIsoDate
import com.prilelin.client.domain.datetime.getIsoDateTime
import com.prilelin.client.domain.datetime.getTodayEndIsoDateTime
import com.prilelin.client.domain.datetime.getTodayStartIsoDateTime
import com.prilelin.client.domain.entities.CallResolution
import com.prilelin.client.domain.entities.DueDateType
import com.prilelin.client.domain.entities.ScreenType
import com.prilelin.client.domain.errors.ValidationError
import com.prilelin.client.domain.repositories.*
import com.prilelin.client.features.addeditcall.AddEditCallFeature
import com.prilelin.client.features.addeditevent.AddEditEventFeature
import com.prilelin.client.features.addedittask.AddEditTaskFeature
import com.prilelin.client.features.agenda.today.TodayFeature
import com.prilelin.client.features.calldetails.CallDetailsFeature
import com.prilelin.client.features.eventdetails.EventDetailsFeature
import com.prilelin.client.features.taskdetails.TaskDetailsFeature
import com.prilelin.client.features.tasks.TaskType
import com.prilelin.client.features.tasks.page.TasksFeature
import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.parameter.parametersOf
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Agenda, task and activity jobs, each through its feature and the app's use cases (from
 * useCasesModule), repositories and Retrofit API against the stand-in server in-process.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AgendaJobsTest : JobsTestSetup() {

    override val idleMs = 800L

    override fun testModules() = listOf(module {
        // The screens' features as FeaturesModule builds them.
        factory { (bundleDate: String) ->
            AddEditTaskFeature(AddEditTaskFeature.State(ScreenType.Add, dueDateType = DueDateType.Today, dueDate = bundleDate),
                get(), get(), get(), get())
        }
        factory { (taskId: String) ->
            TaskDetailsFeature(TaskDetailsFeature.State(taskId = taskId), get(), get(), get(), get(), get(), get(), get(), get())
        }
        factory { (taskType: TaskType) -> TasksFeature(TasksFeature.State(taskType), get(), get(), get(), get(), get()) }
        factory { AddEditCallFeature(AddEditCallFeature.State(ScreenType.Add, dueDate = getCurrentIsoDateTime()), get(), get(), get(), get()) }
        factory { (callId: String) -> CallDetailsFeature(CallDetailsFeature.State(callId), get(), get(), get(), get(), get(), get(), get(), get()) }
        factory {
            val now = DateTime.now()
            AddEditEventFeature(AddEditEventFeature.State(ScreenType.Add,
                startDate = getIsoDateTime(now.millis), endDate = getIsoDateTime(now.plusHours(1).millis),
                startTime = getIsoDate(now.millis), endTime = getIsoDate(now.millis)), get(), get(), get(), get())
        }
        factory { (eventId: String) -> EventDetailsFeature(EventDetailsFeature.State(eventId), get(), get(), get(), get(), get(), get()) }
        factory { (typeId: String) ->
            com.prilelin.client.features.addeditcustomactvity.AddEditCustomActivityFeature(
                com.prilelin.client.features.addeditcustomactvity.AddEditCustomActivityFeature.State(ScreenType.Add, typeId = typeId, dueDate = getCurrentIsoDateTime()),
                get(), get(), get(), get(), get())
        }
        factory { (activityId: String) ->
            com.prilelin.client.features.customactivitydetails.CustomActivityDetailsFeature(
                com.prilelin.client.features.customactivitydetails.CustomActivityDetailsFeature.State(activityId), get(), get(), get(), get(), get(), get())
        }
        factory {
            TodayFeature(TodayFeature.State(getTodayStartIsoDateTime(), getTodayEndIsoDateTime(), emptyList()),
                get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get())
        }
    })

    @Test
    fun `a custom activity is created, opened in its details, completed and commented`() {
        val type = koin.get<ActivitiesRepository>().getCustomActivityTypes().blockingGet().first()
        val form = koin.get<com.prilelin.client.features.addeditcustomactvity.AddEditCustomActivityFeature> { parametersOf(type.typeId) }
        val news = newsOf(form.news)
        idle()
        form.accept(com.prilelin.client.features.addeditcustomactvity.AddEditCustomActivityFeature.Wish.ChangeName("Lunch with Dana"))
        idle(300)
        form.accept(com.prilelin.client.features.addeditcustomactvity.AddEditCustomActivityFeature.Wish.SaveActivity)
        idle()
        val activity = news.filterIsInstance<com.prilelin.client.features.addeditcustomactvity.AddEditCustomActivityFeature.News.ActivitySaved>().single().activity
        val details = koin.get<com.prilelin.client.features.customactivitydetails.CustomActivityDetailsFeature> { parametersOf(activity.activityId) }
        idle()
        assertEquals("Lunch with Dana", details.state.name)
        assertEquals(type.typeName, details.state.activityType?.typeName)
        details.accept(com.prilelin.client.features.customactivitydetails.CustomActivityDetailsFeature.Wish.CompleteActivity(getCurrentIsoDateTime()))
        idle(400)
        details.accept(com.prilelin.client.features.customactivitydetails.CustomActivityDetailsFeature.Wish.CreateComment("Booked"))
        idle(400)
        assertTrue(details.state.isCompleted)
        assertEquals(listOf("Booked"), details.state.comments.map { it.text })
    }

    private fun createTask(name: String): AddEditTaskFeature.News.TaskSaved {
        val form = koin.get<AddEditTaskFeature> { parametersOf(getCurrentIsoDateTime()) }
        val news = newsOf(form.news)
        idle()
        form.accept(AddEditTaskFeature.Wish.ChangeName(name))
        idle(200)
        form.accept(AddEditTaskFeature.Wish.SaveTask)
        idle()
        return news.filterIsInstance<AddEditTaskFeature.News.TaskSaved>().single()
    }

    @Test
    fun `a task with a blank name shows the app's error, a named one is saved and listed under Today`() {
        val form = koin.get<AddEditTaskFeature> { parametersOf(getCurrentIsoDateTime()) }
        idle()
        form.accept(AddEditTaskFeature.Wish.ChangeName("   "))
        idle(200)
        form.accept(AddEditTaskFeature.Wish.SaveTask)
        idle(200)
        assertTrue(form.state.error is ValidationError)

        createTask("Call Bob")
        val tasks = koin.get<TasksFeature> { parametersOf(TaskType.Upcoming) }
        idle(1500)
        assertEquals(listOf("Call Bob"), tasks.state.todayTasks?.tasks?.map { it.subject })
    }

    @Test
    fun `a task opened in its details is starred, completed and commented, and the server keeps it`() {
        val saved = createTask("Send the offer")
        val details = koin.get<TaskDetailsFeature> { parametersOf(saved.task.activityId) }
        idle()
        assertEquals("Send the offer", details.state.name)
        details.accept(TaskDetailsFeature.Wish.MarkTaskAsImportant)
        idle(400)
        details.accept(TaskDetailsFeature.Wish.CompleteTask(getCurrentIsoDateTime()))
        idle(400)
        details.accept(TaskDetailsFeature.Wish.CreateComment("Attach the price list"))
        idle(400)
        assertTrue(details.state.isImportant && details.state.isCompleted)
        val stored = koin.get<ActivitiesRepository>().getActivity(saved.task.id).blockingGet()
        assertTrue(stored.isImportant && stored.completedTime != null)
        assertEquals(listOf("Attach the price list"), stored.comments.map { it.text })
    }

    @Test
    fun `a logged call opens in its details with its number and resolution and is starred there`() {
        val form = koin.get<AddEditCallFeature>()
        val news = newsOf(form.news)
        idle()
        form.accept(AddEditCallFeature.Wish.ChangeName("Call Carl"))
        form.accept(AddEditCallFeature.Wish.ChangePhoneNumber("+15550100"))
        form.accept(AddEditCallFeature.Wish.ChangeCallResolution(CallResolution.Successful, getCurrentIsoDateTime()))
        idle(300)
        form.accept(AddEditCallFeature.Wish.SaveCall)
        idle()
        val call = news.filterIsInstance<AddEditCallFeature.News.CallSaved>().single().call
        val details = koin.get<CallDetailsFeature> { parametersOf(call.activityId) }
        idle()
        assertEquals("+15550100", details.state.phoneNumber)
        assertEquals(CallResolution.Successful, details.state.resolution)
        details.accept(CallDetailsFeature.Wish.MarkCallAsImportant)
        idle(500)
        assertTrue(details.state.isImportant)
    }

    @Test
    fun `an event with a custom repetition opens in its details and shows on Today`() {
        val form = koin.get<AddEditEventFeature>()
        val news = newsOf(form.news)
        idle()
        form.accept(AddEditEventFeature.Wish.ChangeName("Demo"))
        form.accept(AddEditEventFeature.Wish.ChangeCustomRepetition(
            RecurrenceRule.Builder().interval(2).frequency(Frequency.Weekly).startDay(WeekDay.Mo).byDays(listOf(WeekDay.Mo)).build()))
        idle(300)
        form.accept(AddEditEventFeature.Wish.SaveEvent)
        idle()
        val event = news.filterIsInstance<AddEditEventFeature.News.EventSaved>().single().event
        val details = koin.get<EventDetailsFeature> { parametersOf(event.activityId) }
        idle()
        assertEquals("Demo", details.state.name)
        assertTrue(details.state.recurrenceRule.orEmpty().contains("INTERVAL=2"))
        assertFalse(details.state.calendar == null)

        createTask("Prepare the demo")
        val today = koin.get<TodayFeature>()
        idle(2500)
        assertEquals(setOf("Demo", "Prepare the demo"), today.state.activities.map { it.name }.toSet())
    }
}
