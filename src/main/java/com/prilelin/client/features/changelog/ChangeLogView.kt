/*
 * Renders a change-log screen as an MVI view that reads ViewModel states and emits UiEvents.
 * bindViews looks up the toolbar, list, empty-text and progress views; each assignment runs that
 * property's binder block, which subscribes the view to the shared states stream or forwards its
 * clicks into uiEvents. Every subscription is added to disposeBag. The error field drives an
 * indefinite snackbar, which is dismissed when the error clears or the view pauses.
 */
package com.prilelin.client.features.changelog

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.Group
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.removeItemDecorations
import com.google.android.material.snackbar.Snackbar
import com.hannesdorfmann.adapterdelegates4.dsl.adapterDelegate
import com.jakewharton.rxbinding3.appcompat.navigationClicks
import com.jakewharton.rxbinding3.view.visibility
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.common.platform.ui.DealChangeLogView
import com.prilelin.client.common.vendor.mvicore.MviCoreView
import com.prilelin.client.domain.entities.ChangeLogEntity
import com.prilelin.client.domain.entities.UserEntity
import com.prilelin.client.domain.errors.AppError
import io.reactivex.rxkotlin.addTo
import kotlinx.collections.equalTo
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class ChangeLogView(
    private val activity: AppCompatActivity
) : MviCoreView<ChangeLogView.UiEvent, ChangeLogView.ViewModel>() {

    /**
     * Holds the snackbar currently on screen so that a newer error, a cleared error or onPause can
     * dismiss it. It is null when no error snackbar is shown.
     */
    private var notificationsError: Snackbar? = null

    /**
     * Assigning the toolbar makes it the activity's action bar and turns each navigation click
     * into BackClicked.
     */
    private var toolbar: Toolbar by androidValReadWriteBinder {
        activity.setSupportActionBar(it)
        it.navigationClicks()
            .map { UiEvent.BackClicked }
            .subscribe(uiEvents)
            .addTo(disposeBag)
    }

    private var listLogs: RecyclerView by androidValReadWriteBinder {
        // The binder runs on every assignment, so clearing existing decorations first stops them
        // from stacking.
        it.removeItemDecorations()
        it.itemAnimator = null

        val adapter = HeterogeneousAdapter().apply {
            // Change-log rows show the entry together with the users list carried in the same
            // item.
            addDelegate(adapterDelegate<ChangeLogItem, HeterogeneousAdapter.Item>(R.layout.item_change_log) {
                val listChangeLog = findViewById<DealChangeLogView>(R.id.dealchangelogviewview_itemchangelog)
                bind { listChangeLog.setChangeLog(item.changeLog, item.users) }
            })
            // The "show more" row only emits MoreChangeLogsRequested and binds no data.
            addDelegate(adapterDelegate<LoadMoreItem, HeterogeneousAdapter.Item>(R.layout.item_show_more) {
                itemView.setOnClickListener {
                    uiEvents.accept(UiEvent.MoreChangeLogsRequested)
                }
            })
        }

        // The list is resubmitted only when the items differ under equalTo. A change to isLoading
        // or error alone leaves the adapter untouched.
        states
            .distinctUntilChanged { state, newState ->
                state.items.equalTo(newState.items)
            }
            .subscribe { adapter.accept(it.items) }.addTo(disposeBag)

        it.adapter = adapter

        // The list stays visible while it has items or is loading. For example, with no items and
        // isLoading true, it stays shown with the progress group.
        states
            .map { it.items.isNotEmpty() || it.isLoading }
            .distinctUntilChanged()
            .subscribe(it.visibility())
            .addTo(disposeBag)
    }

    private var textEmptyList: View by androidValReadWriteBinder {
        // This is the exact complement of the list's condition, so exactly one of the list and the
        // empty text is visible for any state.
        states
            .map { it.items.isEmpty() && !it.isLoading }
            .distinctUntilChanged()
            .subscribe(it.visibility())
            .addTo(disposeBag)

    }

    private var groupProgress: Group by androidValReadWriteBinder {
        // Progress follows isLoading alone, independent of whether items exist.
        states
            .map { it.isLoading }
            .distinctUntilChanged()
            .subscribe(it.visibility())
            .addTo(disposeBag)
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup?): View =
        inflater.inflate(R.layout.fragment_new_deal_change_log, container, false)

    /**
     * Each assignment below triggers its binder, so the state subscriptions start here rather than
     * at creation.
     */
    override fun bindViews(rootView: View) {
        toolbar = rootView.findViewById(R.id.toolbar_changelog)
        listLogs = rootView.findViewById(R.id.recyclerview_changelog_logs)
        textEmptyList = rootView.findViewById(R.id.textview_changelog_empty_list)
        groupProgress = rootView.findViewById(R.id.group_changelog_loading)
        configureNotifications(rootView)
    }


    /**
     * Only the snackbar is dropped. Because the error subscription skips unchanged errors, the
     * same error is not shown again after resume.
     */
    override fun onPause(owner: LifecycleOwner) {
        notificationsError?.dismiss()
        notificationsError = null
    }

    private fun configureNotifications(view: View) {
        states
            .distinctUntilChanged { currentState, newState ->
                currentState.error == newState.error
            }
            .subscribe {
                // Shows a snackbar for each new error, replacing one still on screen. A cleared
                // error dismisses the current one.
                if (it.error != null) {
                    // AppError supplies its own message, and any other throwable gets the generic
                    // string.
                    val messageError = if (it.error is AppError) it.error.messageError
                    else view.resources.getString(R.string.something_went_wrong_error)

                    notificationsError?.dismiss()
                    val notificationError =
                        Snackbar.make(view, messageError, Snackbar.LENGTH_INDEFINITE)
                    notificationError.show()
                    notificationsError = notificationError
                } else {
                    notificationsError?.dismiss()
                    notificationsError = null
                }
            }
            .addTo(disposeBag)
    }

    sealed class UiEvent {
        object BackClicked : UiEvent()
        object MoreChangeLogsRequested : UiEvent()
    }

    data class ViewModel(
        val items: List<HeterogeneousAdapter.Item>,
        val isLoading: Boolean,
        val isLoadingMore: Boolean,
        val error: Throwable?
    )

    data class ChangeLogItem(val changeLog: ChangeLogEntity, val users: List<UserEntity>) : HeterogeneousAdapter.Item
    object LoadMoreItem : HeterogeneousAdapter.Item
}

// Delegate that runs onSet on every assignment and fails on a read before the first one.
private inline fun <T : Any> androidValReadWriteBinder(crossinline onSet: (T) -> Unit): ReadWriteProperty<Any?, T> =
    object : ReadWriteProperty<Any?, T> {
        // This stays null until the first assignment, and any read before that throws.
        private var value: T? = null

        override fun getValue(thisRef: Any?, property: KProperty<*>): T =
            value ?: throw IllegalStateException("Property ${property.name} should be initialized before get.")

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
            // The value is stored before onSet runs, so a read of the property inside the block
            // already returns the new view.
            this.value = value
            onSet(value)
        }
    }
