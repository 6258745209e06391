/*
 * Builds the tasks filter screen: it inflates the layout, finds the toolbar, the filter list and
 * the loading group, and wires each of them to the inherited `states` stream and `uiEvents` sink.
 * Assigning a view property in `bindViews` runs its delegate's setter, which sets up that view's
 * subscriptions. Each state then drives the loading group's visibility, the error snackbar and the
 * text of the two list rows. Toolbar navigation and row clicks become `UiEvent`s. Every
 * subscription is added to `disposeBag`.
 */
package com.prilelin.client.features.tasks.filter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.removeItemDecorations
import com.google.android.material.snackbar.Snackbar
import com.jakewharton.rxbinding3.appcompat.navigationClicks
import com.jakewharton.rxbinding3.view.visibility
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.form.FormAdapter
import com.prilelin.client.common.platform.form.delegates.ChoosableItemDelegate
import com.prilelin.client.common.platform.recyclerview.decorations.FormListPaddingDecoration
import com.prilelin.client.common.vendor.mvicore.MviCoreView
import com.prilelin.client.domain.entities.UserEntity
import com.prilelin.client.domain.errors.AppError
import io.reactivex.rxkotlin.addTo
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class TasksFilterView(
    activity: AppCompatActivity
) : MviCoreView<TasksFilterView.UiEvent, TasksFilterView.ViewModel>() {

    /**
     * A null `assignedTo` shows an empty row, and a null `error` dismisses any error snackbar.
     */
    data class ViewModel(
        val assignedTo: UserEntity?,
        val tags: List<String>,
        val isLoading: Boolean,
        val error: Throwable?
    )

    sealed class UiEvent {
        object BackClicked : UiEvent()
        object AssignedToClicked : UiEvent()
        object TaggedWithClicked : UiEvent()
    }

    /**
     * Holds the snackbar now on screen so that a later state or `onPause` can dismiss it.
     */
    private var notificationsError: Snackbar? = null

    // Each view property must be set before it is read; setting it wires the view up.
    private var toolbar: Toolbar by object : ReadWriteProperty<Any?, Toolbar> {
        // Stays null until the first assignment, so a read before `bindViews` throws.
        private var value: Toolbar? = null

        override fun getValue(thisRef: Any?, property: KProperty<*>): Toolbar =
            value ?: throw IllegalStateException("Property ${property.name} should be initialized before get.")

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: Toolbar) {
            this.value = value

            with(activity) {
                setSupportActionBar(value)
            }

            // Each navigation click on this toolbar is sent as `BackClicked`.
            value.navigationClicks()
                .map { UiEvent.BackClicked }
                .subscribe(uiEvents)
                .addTo(disposeBag)
        }
    }

    private var listFilters: RecyclerView by object : ReadWriteProperty<Any?, RecyclerView> {
        private var value: RecyclerView? = null

        override fun getValue(thisRef: Any?, property: KProperty<*>): RecyclerView =
            value ?: throw IllegalStateException("Property ${property.name} should be initialized before get.")

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: RecyclerView) {
            this.value = value

            with(value) {
                // Clearing existing decorations first keeps the padding decoration from being
                // added twice when the list is reassigned.
                removeItemDecorations()
                // With no item animator, rows are not animated when their values change.
                itemAnimator = null
                addItemDecoration(FormListPaddingDecoration)
                val delegateAssignedTo = ChoosableItemDelegate(
                    label = context.getString(R.string.assigned_to),
                    endIcon = ContextCompat.getDrawable(context, R.drawable.ic_right_arrow_borderles_grey),
                    hintText = context.getString(R.string.assigned_to)
                )
                val delegateTagged = ChoosableItemDelegate(
                    label = context.getString(R.string.tagged_with),
                    endIcon = ContextCompat.getDrawable(context, R.drawable.ic_right_arrow_borderles_grey),
                    hintText = context.getString(R.string.tagged_with)
                )
                // The assigned-to delegate is added before the tagged-with delegate.
                adapter = FormAdapter().apply {
                    addDelegate(configureAssignedToItem(delegateAssignedTo))
                    addDelegate(configureTaggedWithItem(delegateTagged))
                }
            }
        }
    }

    private var groupProgress: Group by object : ReadWriteProperty<Any?, Group> {
        private var value: Group? = null

        override fun getValue(thisRef: Any?, property: KProperty<*>): Group =
            value ?: throw IllegalStateException("Property ${property.name} should be initialized before get.")

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: Group) {
            this.value = value

            // `visibility()` shows the group while `isLoading` is true and sets it to GONE
            // otherwise. `distinctUntilChanged` skips states whose loading flag did not change.
            states
                .map { it.isLoading }
                .distinctUntilChanged()
                .subscribe(value.visibility())
                .addTo(disposeBag)
        }
    }

    /** View */

    override fun createView(inflater: LayoutInflater, container: ViewGroup?): View {
        // The root is not attached here, so the caller attaches the returned view.
        return inflater.inflate(R.layout.fragment_tasks_filter, container, false)
    }

    /**
     * Each assignment runs that property's setter, which does the wiring. So this must run before
     * any property is read.
     */
    override fun bindViews(rootView: View) {
        toolbar = rootView.findViewById(R.id.toolbar_tasksfilter)
        listFilters = rootView.findViewById(R.id.recyclerview_tasksfilter)
        groupProgress = rootView.findViewById(R.id.group_tasksfilter_loading)
        configureNotifications(rootView)
    }

    override fun onPause(owner: LifecycleOwner) {
        // Only the snackbar is dismissed here; the state subscription stays active, so a new error
        // shows a snackbar again if the view is on screen.
        notificationsError?.dismiss()
        notificationsError = null
    }

    /** UI */

    private fun configureNotifications(view: View) {
        // States are compared only by `error` using `equals`, so repeated states with the same
        // error do not show the snackbar again.
        states
            .distinctUntilChanged { curState, newState -> curState.error == newState.error }
            .subscribe {
                // A snackbar is shown only for a non-null error, while the view is on screen, in
                // place of one already showing. Any other state dismisses it. So clearing the
                // error hides the message.
                if (it.error != null && view.isShown) {
                    // Non-`AppError` errors fall back to the generic error string.
                    val messageError = (it.error as? AppError)?.messageError
                        ?: view.resources.getString(R.string.something_went_wrong_error)
                    notificationsError?.dismiss()
                    // `LENGTH_INDEFINITE` keeps the message on screen until a later state or
                    // `onPause` dismisses it.
                    notificationsError = with(Snackbar.make(view, messageError, Snackbar.LENGTH_INDEFINITE)) {
                        show()
                        this
                    }
                } else {
                    notificationsError?.dismiss()
                    notificationsError = null
                }
            }
            .addTo(disposeBag)
    }

    /** List */

    private fun configureAssignedToItem(item: ChoosableItemDelegate) = item.apply {
        clicks
            .map { UiEvent.AssignedToClicked }
            .subscribe(uiEvents)
            .addTo(disposeBag)
        // The row shows `fullName` if present, then `email`, then empty text. For example, a user
        // with no full name and email "a@b" shows "a@b", and a null `assignedTo` shows "".
        states
            .map { viewModel -> viewModel.assignedTo?.fullName ?: viewModel.assignedTo?.email ?: "" }
            .distinctUntilChanged()
            .subscribe(values)
            .addTo(disposeBag)
    }

    private fun configureTaggedWithItem(item: ChoosableItemDelegate) = item.apply {
        clicks
            .map { UiEvent.TaggedWithClicked }
            .subscribe(uiEvents)
            .addTo(disposeBag)
        // Tags are joined with a comma and a space, so ["bug", "ui"] shows "bug, ui" and an empty
        // list shows "".
        states
            .map { viewModel -> viewModel.tags.joinToString(", ") }
            .distinctUntilChanged()
            .subscribe(values)
            .addTo(disposeBag)
    }
}
