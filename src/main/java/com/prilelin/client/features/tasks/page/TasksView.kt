/*
 * Renders the task list screen from a stream of ViewModel states and turns user clicks into
 * UiEvents. Each view property uses a delegate that, when assigned in bindViews, subscribes that
 * view to states and adds the subscription to disposeBag. The list adapter receives item lists,
 * and three views toggle visibility from items and isLoading. A Snackbar follows the error field.
 * onStart and onPause read the list's sticky layout manager, so bindViews must run before them.
 */
package com.prilelin.client.features.tasks.page

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.constraintlayout.widget.Group
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.removeItemDecorations
import com.google.android.material.snackbar.Snackbar
import com.jakewharton.rxbinding3.view.visibility
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.recyclerview.stickyheaders.StickyHeaderHeterogeneousAdapter
import com.prilelin.client.common.platform.recyclerview.stickyheaders.StickyLayoutManager
import com.prilelin.client.common.vendor.mvicore.MviCoreView
import com.prilelin.client.domain.datetime.getCurrentIsoDateTime
import com.prilelin.client.domain.entities.TaskEntity
import com.prilelin.client.domain.entities.TaskGroupType
import com.prilelin.client.domain.errors.AppError
import com.prilelin.client.features.tasks.TaskClickEventType
import com.prilelin.client.features.tasks.headerGroupDelegate
import com.prilelin.client.features.tasks.headerMonthDelegate
import com.prilelin.client.features.tasks.moreTasksDelegate
import com.prilelin.client.features.tasks.taskDelegate
import io.reactivex.rxkotlin.addTo
import kotlinx.collections.equalTo
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Not-null delegate that runs [configure] on every assigned value.
 */
private inline fun <T : Any> notNull(crossinline configure: T.() -> Unit): ReadWriteProperty<Any?, T> =
    object : ReadWriteProperty<Any?, T> {
        // Stays null until the first assignment, and any read before then throws
        // IllegalStateException.
        private var value: T? = null

        override fun getValue(thisRef: Any?, property: KProperty<*>): T =
            value ?: throw IllegalStateException("Property ${property.name} should be initialized before get.")

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
            this.value = value
            // configure runs after every assignment, not just the first, so each assignment adds
            // another set of subscriptions to disposeBag.
            value.configure()
        }
    }

class TasksView : MviCoreView<TasksView.UiEvent, TasksView.ViewModel>() {

    private var listTasks: RecyclerView by notNull<RecyclerView> {
        removeItemDecorations()
        itemAnimator = null
        // One adapter handles group headers, month headers, "more tasks" rows and task rows, and
        // each delegate's callback forwards clicks into uiEvents.
        adapter = StickyHeaderHeterogeneousAdapter().apply {
            addDelegate(headerGroupDelegate)
            addDelegate(headerMonthDelegate)
            addDelegate(moreTasksDelegate { groupType ->
                uiEvents.accept(UiEvent.MoreTasksClicked(groupType))
            })
            addDelegate(taskDelegate { task, clickType ->
                when(clickType) {
                    TaskClickEventType.View -> uiEvents.accept(UiEvent.TaskClicked(task))
                    // The completion time is read at the moment of the click, as an ISO date-time
                    // string, and travels inside the event.
                    TaskClickEventType.Complete -> uiEvents.accept(UiEvent.CompleteTaskClicked(task = task, completeTime = getCurrentIsoDateTime()))
                    TaskClickEventType.Uncomplete -> uiEvents.accept(UiEvent.UncompleteTaskClicked(task = task, completeTime = getCurrentIsoDateTime()))
                    TaskClickEventType.Favorite -> uiEvents.accept(UiEvent.FavoriteTaskClicked(task = task))
                    TaskClickEventType.Unfavorite -> uiEvents.accept(UiEvent.UnfavoriteTaskClicked(task = task))
                }
            })
            // Items are passed to the adapter only when the new list differs from the previous one
            // by equalTo, so a state change in only isLoading or error does not resubmit the
            // items.
            states.distinctUntilChanged { state, newState -> state.items.equalTo(newState.items) }
                .subscribe { accept(it.items) }
                .addTo(disposeBag)
        }
        // The cast hands the same adapter instance to StickyLayoutManager, which needs the
        // sticky-header adapter type rather than the general RecyclerView one.
        layoutManager = StickyLayoutManager(context, adapter as StickyHeaderHeterogeneousAdapter).apply {
            elevateHeaders(true)
        }
    }

    private var viewTasksContainer: FrameLayout by notNull<FrameLayout> {
        // The container shows when there are items or loading is in progress, and textEmptyList
        // uses the exact complement. For example, with empty items and isLoading false, the
        // container hides and the empty text shows; with empty items and isLoading true, the
        // container and progress both show.
        states
            .map { it.items.isNotEmpty() || it.isLoading }
            .distinctUntilChanged()
            .subscribe(visibility())
            .addTo(disposeBag)
    }

    private var textEmptyList: View by notNull<View> {
        states
            .map { it.items.isEmpty() && !it.isLoading }
            .distinctUntilChanged()
            .subscribe(visibility())
            .addTo(disposeBag)
    }

    private var groupProgress: Group by notNull<Group> {
        states
            .map { it.isLoading }
            .distinctUntilChanged()
            .subscribe(visibility())
            .addTo(disposeBag)
    }

    /**
     * Holds the Snackbar currently showing an error so it can be dismissed when the error clears
     * or the screen pauses, and it is null when none is shown.
     */
    private var notificationsError: Snackbar? = null

    sealed class UiEvent {
        class TaskClicked(val task: TaskEntity) : UiEvent()
        class MoreTasksClicked(val groupType: TaskGroupType) : UiEvent()
        class CompleteTaskClicked(val task: TaskEntity, val completeTime: String) : UiEvent()
        class UncompleteTaskClicked(val task: TaskEntity, val completeTime: String) : UiEvent()
        class FavoriteTaskClicked(val task: TaskEntity) : UiEvent()
        class UnfavoriteTaskClicked(val task: TaskEntity) : UiEvent()
    }

    data class ViewModel(
        val items: List<StickyHeaderHeterogeneousAdapter.Item>,
        val isLoading: Boolean,
        val error: Throwable?
    )

    override fun createView(inflater: LayoutInflater, container: ViewGroup?): View =
        inflater.inflate(R.layout.fragment_tasks, container, false)

    override fun bindViews(rootView: View) {
        /**
         * Each assignment triggers its delegate's configuration, so the state subscriptions start
         * here.
         */
        listTasks = rootView.findViewById(R.id.recyclerview_tasks)
        viewTasksContainer = rootView.findViewById(R.id.container_tasks)
        textEmptyList = rootView.findViewById(R.id.textview_tasks_empty_list)
        groupProgress = rootView.findViewById(R.id.group_tasks_loading)

        configureNotifications(rootView)
    }

    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)

        // This cast relies on the layout manager set in the listTasks delegate.
        val layoutManager = listTasks.layoutManager as StickyLayoutManager
        layoutManager.updateHeader()
    }

    override fun onPause(owner: LifecycleOwner) {
        notificationsError?.dismiss()
        notificationsError = null

        val layoutManager = listTasks.layoutManager as StickyLayoutManager
        // The sticky header is cleared on pause, and onStart rebuilds it with updateHeader.
        layoutManager.clearHeader()
    }

    private fun configureNotifications(view: View) {
        // Only a change in error reaches the subscriber, compared with equals, so repeated states
        // that carry the same error do not create a second Snackbar.
        states
            .distinctUntilChanged { first, second -> first.error == second.error }
            .subscribe {
                if (it.error != null) {
                    notificationsError?.dismiss()
                    // An AppError supplies its own message, and any other Throwable falls back to
                    // the generic string resource.
                    val messageError = if (it.error is AppError) {
                        it.error.messageError
                    } else {
                        view.resources.getString(R.string.something_went_wrong_error)
                    }

                    // LENGTH_INDEFINITE keeps the Snackbar visible until the error clears, a new
                    // error replaces it, or onPause dismisses it.
                    notificationsError = Snackbar.make(view, messageError, Snackbar.LENGTH_INDEFINITE).also { it.show() }
                } else {
                    notificationsError?.dismiss()
                    notificationsError = null
                }
            }
            .addTo(disposeBag)
    }
}
