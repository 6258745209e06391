/*
 * Binds a filtered task list screen to a stream of ViewModel states and turns toolbar, list and
 * scroll interactions into UiEvents pushed to uiEvents. bindViews looks up each view and assigns
 * it to a property delegated with didSet, whose block configures that view and subscribes it to
 * states, adding every subscription to disposeBag. The list renders items with sticky headers,
 * adds or removes a trailing progress item as paging starts and stops, and asks for the next page
 * when scrolling stops near the bottom. Errors appear as an indefinite snackbar that is replaced
 * when the error changes and dismissed when it clears or on pause.
 */
package com.prilelin.client.features.tasks.filteredtasks

import android.content.getTaskGroupName
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.Group
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.checkLoadingMoreBottomThreshold
import androidx.recyclerview.widget.removeItemDecorations
import com.google.android.material.snackbar.Snackbar
import com.jakewharton.rxbinding3.appcompat.navigationClicks
import com.jakewharton.rxbinding3.recyclerview.scrollStateChanges
import com.jakewharton.rxbinding3.view.visibility
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.didSet
import com.prilelin.client.common.platform.recyclerview.stickyheaders.StickyHeaderHeterogeneousAdapter
import com.prilelin.client.common.platform.recyclerview.stickyheaders.StickyLayoutManager
import com.prilelin.client.common.vendor.mvicore.MviCoreView
import com.prilelin.client.domain.datetime.getCurrentIsoDateTime
import com.prilelin.client.domain.entities.TaskEntity
import com.prilelin.client.domain.entities.TaskGroupType
import com.prilelin.client.domain.errors.AppError
import com.prilelin.client.common.platform.recyclerview.ProgressBarItem
import com.prilelin.client.features.tasks.TaskClickEventType
import com.prilelin.client.features.tasks.progressBarDelegate
import com.prilelin.client.features.tasks.taskDelegate
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.withLatestFrom
import kotlinx.collections.equalTo

class FilteredTasksView(activity: AppCompatActivity) :
    MviCoreView<FilteredTasksView.UiEvent, FilteredTasksView.ViewModel>() {
    private var toolbar: Toolbar by didSet {
        activity.setSupportActionBar(this)
        setNavigationIcon(R.drawable.ic_back_blue)

        // The title is recomputed only when groupType differs from the previous state, so changes
        // to items or loading flags leave it alone.
        states
            .distinctUntilChanged { old, new ->
                old.groupType == new.groupType
            }
            .map { viewModel ->
                context.getTaskGroupName(viewModel.groupType)
            }
            .subscribe { name ->
                setTitle(name)
            }
            .addTo(disposeBag)

        this
            .navigationClicks()
            .map { UiEvent.BackClicked }
            .subscribe(uiEvents)
            .addTo(disposeBag)
    }

    /**
     * Shown while isLoading is true and hidden otherwise; distinctUntilChanged skips repeated
     * values so visibility is set only on a flip.
     */
    private var groupProgress: Group by didSet {
        states
            .map { it.isLoading }
            .distinctUntilChanged()
            .subscribe(visibility())
            .addTo(disposeBag)
    }

    private var listTasks: RecyclerView by didSet {
        removeItemDecorations()
        itemAnimator = null // disables animation

        val adapter = StickyHeaderHeterogeneousAdapter().apply {
            // Each click type maps to one UiEvent; Complete and Uncomplete capture the current ISO
            // date-time at the moment of the click, not when the event is handled.
            addDelegate(taskDelegate { task, eventType ->
                when (eventType) {
                    TaskClickEventType.View -> uiEvents.accept(UiEvent.TaskClicked(task))
                    TaskClickEventType.Complete -> uiEvents.accept(
                        UiEvent.CompleteTaskClicked(
                            task,
                            getCurrentIsoDateTime()
                        )
                    )
                    TaskClickEventType.Uncomplete -> uiEvents.accept(
                        UiEvent.UncompleteTaskClicked(
                            task,
                            getCurrentIsoDateTime()
                        )
                    )
                    TaskClickEventType.Favorite -> uiEvents.accept(UiEvent.FavoriteTaskClicked(task))
                    TaskClickEventType.Unfavorite -> uiEvents.accept(
                        UiEvent.UnfavoriteTaskClicked(
                            task
                        )
                    )
                }
            })
            addDelegate(progressBarDelegate)
        }
        // Items are compared with equalTo, so the adapter gets a new list only when contents
        // differ, not on every state emission.
        states
            .distinctUntilChanged { old, new ->
                old.items.equalTo(new.items)
            }
            .subscribe { viewModel ->
                adapter.accept(viewModel.items)
            }
            .addTo(disposeBag)

        // When isLoadingMore turns true, a ProgressBarItem is appended and scrolled to; when it
        // turns false, a trailing ProgressBarItem is dropped. Example: with 10 items, true gives
        // 11 items, notifyItemInserted(10) and a scroll to 10; false drops back to 10 and calls
        // notifyItemRemoved(10).
        states
            .map { it.isLoadingMore }
            .distinctUntilChanged()
            .subscribe { isLoadingMore ->
                if (isLoadingMore && adapter.items.orEmpty().lastOrNull() !is ProgressBarItem) {
                    adapter.accept(adapter.items.orEmpty() + ProgressBarItem())
                    // After appending, size - 1 is the index of the new progress item.
                    adapter.notifyItemInserted(adapter.items.orEmpty().size - 1)
                    smoothScrollToPosition(adapter.itemCount - 1)
                } else if (adapter.items.orEmpty().lastOrNull() is ProgressBarItem) {
                    adapter.accept(adapter.items.orEmpty().dropLast(1))
                    // After dropLast, the new size equals the index the removed item held.
                    adapter.notifyItemRemoved(adapter.items.orEmpty().size)
                }
            }
            .addTo(disposeBag)

        this.adapter = adapter
        layoutManager = StickyLayoutManager(context, adapter)

        // Each scroll state change is paired with the latest state, so changes before the first
        // state are dropped. LoadMoreRequested is emitted only when scrolling is idle, no load or
        // page load is running, not all data is loaded, and the bottom threshold check passes.
        this
            .scrollStateChanges()
            .withLatestFrom(states)
            .filter { (scrollState, viewModel) ->
                !viewModel.isLoading &&
                        !viewModel.isLoadingMore &&
                        !viewModel.areAllDataLoaded &&
                        scrollState == RecyclerView.SCROLL_STATE_IDLE
                        && checkLoadingMoreBottomThreshold()
            }
            .map { UiEvent.LoadMoreRequested }
            .subscribe(uiEvents)
            .addTo(disposeBag)

        // The list is visible while it has items or the first load is running, so a finished load
        // with no items hides it.
        states
            .map { viewModel -> viewModel.items.isNotEmpty() || viewModel.isLoading }
            .distinctUntilChanged()
            .subscribe(visibility())
            .addTo(disposeBag)
    }

    /**
     * The snackbar currently shown for an error, or null when none is shown.
     */
    private var notificationsError: Snackbar? = null

    override fun createView(inflater: LayoutInflater, container: ViewGroup?): View {
        return inflater.inflate(R.layout.fragment_filtered_tasks, container, false)
    }

    /**
     * The root view is also the anchor the error snackbar is made on.
     */
    override fun bindViews(rootView: View) {
        toolbar = rootView.findViewById(R.id.toolbar_tasks)
        listTasks = rootView.findViewById(R.id.recyclerview_tasks)
        groupProgress = rootView.findViewById(R.id.group_tasks_loading)

        configureNotifications(rootView)
    }

    /**
     * Clearing the reference lets the next error create a fresh snackbar. An error unchanged after
     * resume is not shown again, because the error stream emits only when the error changes.
     */
    override fun onPause(owner: LifecycleOwner) {
        notificationsError?.dismiss()
        notificationsError = null
    }

    private fun configureNotifications(view: View) {
        states
            .distinctUntilChanged { old, new ->
                old.error == new.error
            }
            .subscribe { viewModel ->
                if (viewModel.error != null) {
                    // An AppError carries its own message; any other Throwable gets the generic
                    // error string.
                    val messageError = when (viewModel.error) {
                        is AppError -> viewModel.error.messageError
                        else -> view.resources.getString(R.string.something_went_wrong_error)
                    }
                    // The previous snackbar is dismissed first so only one error is shown at a
                    // time.
                    notificationsError?.dismiss()
                    notificationsError = Snackbar.make(view, messageError, Snackbar.LENGTH_INDEFINITE)
                    notificationsError?.show()
                } else {
                    notificationsError?.dismiss()
                    notificationsError = null
                }
            }
            .addTo(disposeBag)
    }

    /**
     * The state this view renders. areAllDataLoaded stops further page requests, and a null error
     * hides the snackbar.
     */
    data class ViewModel(
        val items: List<StickyHeaderHeterogeneousAdapter.Item>,
        val groupType: TaskGroupType,
        val isLoading: Boolean,
        val isLoadingMore: Boolean,
        val areAllDataLoaded: Boolean,
        val error: Throwable?
    )

    /**
     * Events sent to uiEvents; completeTime holds the ISO date-time taken when the task's complete
     * state was toggled.
     */
    sealed class UiEvent {
        object BackClicked : UiEvent()
        class TaskClicked(val task: TaskEntity) : UiEvent()
        class CompleteTaskClicked(val task: TaskEntity, val completeTime: String) : UiEvent()
        class UncompleteTaskClicked(val task: TaskEntity, val completeTime: String) : UiEvent()
        class FavoriteTaskClicked(val task: TaskEntity) : UiEvent()
        class UnfavoriteTaskClicked(val task: TaskEntity) : UiEvent()
        object LoadMoreRequested : UiEvent()
    }
}
