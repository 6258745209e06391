/*
 * Turns the tasks feature's state into a flat list of sticky-header adapter items for the view,
 * and turns the view's UI events into feature wishes. The constructor links the feature to the
 * outside world. Shared events arriving under inEventId become reload or filter wishes, and the
 * feature's news becomes coordinator navigation events that carry inEventId. The state and
 * UI-event bindings are made only when setup receives the view.
 */
package com.prilelin.client.features.tasks.page

import androidx.lifecycle.LifecycleOwner
import com.badoo.binder.using
import com.prilelin.client.common.platform.recyclerview.stickyheaders.StickyHeaderHeterogeneousAdapter
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.common.sharedfeature.SharedFeature
import com.prilelin.client.common.sharedfeature.events.DeleteActivitySharedEvent
import com.prilelin.client.common.sharedfeature.events.UpdateTaskSharedEvent
import com.prilelin.client.common.sharedfeature.events.UpdateTasksFilterShareEvent
import com.prilelin.client.common.sharedfeature.events.UpdateTasksSharedEvent
import com.prilelin.client.common.sharedfeature.setSharedEventListener
import com.prilelin.client.domain.datetime.formatMonth
import com.prilelin.client.domain.datetime.formatYear
import com.prilelin.client.domain.datetime.getCurrentIsoDateTime
import com.prilelin.client.domain.datetime.getIsoDateTime
import com.prilelin.client.domain.datetime.isSameMonth
import com.prilelin.client.domain.datetime.isSameYear
import com.prilelin.client.domain.datetime.parseDateTime
import com.prilelin.client.domain.entities.TaskGroupType
import com.prilelin.client.features.tasks.HeaderGroupItem
import com.prilelin.client.features.tasks.HeaderMonthItem
import com.prilelin.client.features.tasks.MoreTasksItem
import com.prilelin.client.features.tasks.TaskItem
import com.prilelin.client.features.tasks.TaskType
import java.util.Date

class TasksBindings(
    lifecycleOwner: LifecycleOwner,
    private val feature: TasksFeature,
    sharedFeature: SharedFeature,
    inEventId: String,
    coordinator: Coordinator
) : AndroidBindings<TasksView>(lifecycleOwner) {

    init {
        // Listens for shared events sent to inEventId for as long as lifecycleOwner allows. A
        // filter change passes the new filter on, a tasks-list update reloads the filter, and a
        // single-task update or an activity deletion reloads the tasks; any other event maps to
        // null and is dropped.
        sharedFeature.setSharedEventListener(inEventId, lifecycleOwner) { _, event ->
            val wish = when (event) {
                is UpdateTasksFilterShareEvent -> TasksFeature.Wish.UpdateFilter(event.filter)
                is UpdateTasksSharedEvent -> TasksFeature.Wish.LoadTasksFilter
                is UpdateTaskSharedEvent -> TasksFeature.Wish.LoadTasks
                is DeleteActivitySharedEvent -> TasksFeature.Wish.LoadTasks
                else -> null
            }

            wish?.let(feature::accept)
        }

        // Both news types are rebuilt as navigation events, with inEventId appended to the news
        // data.
        binder.bind(feature.news to coordinator using { news ->
            when (news) {
                is TasksFeature.News.ShowAllTasksByGroupClicked -> TasksNavigationEvent.ShowAllTasksByGroupClicked(
                    news.taskType,
                    news.groupType,
                    news.filter,
                    inEventId
                )
                is TasksFeature.News.ShowTaskClicked -> TasksNavigationEvent.ShowTaskClicked(
                    news.task,
                    inEventId
                )
            }
        })
    }

    override fun setup(view: TasksView) {
        // Rebuilds the whole item list on each state emission. Completed gets date headers,
        // Overdue gets one flat list, and every other type gets grouped sections.
        binder.bind(feature to view using { state ->
            val items = mutableListOf<StickyHeaderHeterogeneousAdapter.Item>()
            if (state.taskType == TaskType.Completed) {
                // Month headers inside the current year, year headers for older completed tasks
                var currentMonth = getCurrentIsoDateTime()
                var currentYear = getCurrentIsoDateTime()
                val now = Date()
                // If the current time string fails to parse, the device's Date() is used instead,
                // and the markers below fall back the same way.
                val currentTime = (parseDateTime(getCurrentIsoDateTime()) ?: now).time
                // The current month's header is written up front only when at least one completed
                // task falls in this month.
                if (state.completedTasks?.tasks?.any { task ->
                        isSameMonth(
                            parseDateTime(task.completedTime)?.time,
                            parseDateTime(currentMonth)?.time
                        )
                    } == true
                ) {
                    items.add(HeaderMonthItem(currentMonth, formatMonth(currentMonth) ?: ""))
                }
                // A header is added whenever a task leaves the previous task's group. Inside the
                // current year the groups are months; before it they are years, and the year
                // header is also built as a HeaderMonthItem. For example, with now in June and
                // tasks completed in June, May, May and March of last year, the list is June
                // header, task, May header, task, task, last-year header, task.
                state.completedTasks?.tasks?.forEach { task ->
                    val monthTime = (parseDateTime(currentMonth) ?: now).time
                    val yearTime = (parseDateTime(currentYear) ?: now).time
                    val completedDate = parseDateTime(task.completedTime)
                    // Tasks whose completedTime does not parse are left out of the list and never
                    // move the markers.
                    if (completedDate != null) {
                        if (isSameYear(completedDate.time, currentTime) &&
                            !isSameMonth(completedDate.time, monthTime)
                        ) {
                            currentMonth = getIsoDateTime(completedDate)
                            items.add(HeaderMonthItem(currentMonth, formatMonth(currentMonth) ?: ""))
                        } else if (!isSameYear(completedDate.time, yearTime)) {
                            currentYear = getIsoDateTime(completedDate)
                            items.add(HeaderMonthItem(currentYear, formatYear(currentYear) ?: ""))
                        }
                        items.add(TaskItem(task.id, task, true))
                    }
                }
            } else if (state.taskType == TaskType.Overdue) {
                state.overdueTasks?.tasks?.forEach { task ->
                    items.add(TaskItem(task.id, task))
                }
                // A MoreTasksItem reports how many tasks lie beyond the first page: with total 25
                // and perPage 10 it carries 15. When total is missing or at most perPage, none is
                // added.
                state.overdueTasks?.meta?.total?.takeIf { it > state.perPage }?.let { total ->
                    items.add(MoreTasksItem("Overdue", TaskGroupType.Overdue, total - state.perPage))
                }
            } else {
                // Upcoming leaves out the overdue section; every other non-completed type shows it
                // first, before Today, Upcoming and NoDueDate.
                if (state.taskType != TaskType.Upcoming) {
                    val overdueTasks = state.overdueTasks?.tasks
                    // A section's header, tasks and more-item are all skipped when its task list
                    // is null or empty, even if its meta total is positive.
                    if (!overdueTasks.isNullOrEmpty()) {
                        items.add(HeaderGroupItem("Overdue", TaskGroupType.Overdue))
                        overdueTasks.forEach { task -> items.add(TaskItem(task.id, task)) }
                        state.overdueTasks?.meta?.total?.takeIf { it > state.perPage }?.let { total ->
                            items.add(MoreTasksItem("Overdue", TaskGroupType.Overdue, total - state.perPage))
                        }
                    }
                }
                val todayTasks = state.todayTasks?.tasks
                if (!todayTasks.isNullOrEmpty()) {
                    items.add(HeaderGroupItem("Today", TaskGroupType.Today))
                    todayTasks.forEach { task -> items.add(TaskItem(task.id, task)) }
                    state.todayTasks?.meta?.total?.takeIf { it > state.perPage }?.let { total ->
                        items.add(MoreTasksItem("Today", TaskGroupType.Today, total - state.perPage))
                    }
                }
                val upcomingTasks = state.upcomingTasks?.tasks
                if (!upcomingTasks.isNullOrEmpty()) {
                    items.add(HeaderGroupItem("Upcoming", TaskGroupType.Upcoming))
                    upcomingTasks.forEach { task -> items.add(TaskItem(task.id, task)) }
                    state.upcomingTasks?.meta?.total?.takeIf { it > state.perPage }?.let { total ->
                        items.add(MoreTasksItem("Upcoming", TaskGroupType.Upcoming, total - state.perPage))
                    }
                }
                val noDueDateTasks = state.noDueDateTasks?.tasks
                if (!noDueDateTasks.isNullOrEmpty()) {
                    items.add(HeaderGroupItem("NoDueDate", TaskGroupType.NoDueDate))
                    noDueDateTasks.forEach { task -> items.add(TaskItem(task.id, task)) }
                    state.noDueDateTasks?.meta?.total?.takeIf { it > state.perPage }?.let { total ->
                        items.add(MoreTasksItem("NoDueDate", TaskGroupType.NoDueDate, total - state.perPage))
                    }
                }
            }
            // Loading and error flags pass through from the state unchanged.
            TasksView.ViewModel(items, state.isLoading, state.error)
        })

        // Each UI event maps one-to-one to a wish; complete and uncomplete also forward the time
        // carried by the event.
        binder.bind(view to feature using { uiEvent ->
            when (uiEvent) {
                is TasksView.UiEvent.MoreTasksClicked ->
                    TasksFeature.Wish.ShowAllTasksByGroup(uiEvent.groupType)
                is TasksView.UiEvent.TaskClicked ->
                    TasksFeature.Wish.ShowTask(uiEvent.task)
                is TasksView.UiEvent.CompleteTaskClicked ->
                    TasksFeature.Wish.CompleteTask(uiEvent.task, uiEvent.completeTime)
                is TasksView.UiEvent.UncompleteTaskClicked ->
                    TasksFeature.Wish.UncompleteTask(uiEvent.task, uiEvent.completeTime)
                is TasksView.UiEvent.FavoriteTaskClicked ->
                    TasksFeature.Wish.MarkTaskAsImportant(uiEvent.task)
                is TasksView.UiEvent.UnfavoriteTaskClicked ->
                    TasksFeature.Wish.UnmarkTaskAsImportant(uiEvent.task)
            }
        })
    }

}
