/*
 * Renders a list of saved contact searches from a stream of ViewModel states and reports a tap on
 * a row as UiEvent.SearchClicked. bindViews looks up the views and assigns them to delegated
 * properties. The block given with each property subscribes that view to states, and every
 * subscription is added to disposeBag. Errors appear as an indefinite snackbar kept in
 * notificationsError, which onPause dismisses.
 */
package com.prilelin.client.features.contacts.filter.savedsearches

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.removeItemDecorations
import com.google.android.material.snackbar.Snackbar
import com.hannesdorfmann.adapterdelegates4.dsl.adapterDelegate
import com.jakewharton.rxbinding3.view.visibility
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.didSet as consumable
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.common.vendor.mvicore.MviCoreView
import com.prilelin.client.domain.entities.ContactsSearchEntity
import com.prilelin.client.domain.errors.AppError
import io.reactivex.rxkotlin.addTo
import kotlinx.collections.equalTo

class ContactsSavedSearchesView :
        MviCoreView<ContactsSavedSearchesView.UiEvent, ContactsSavedSearchesView.ViewModel>() {

    /**
     * The snackbar currently shown for an error, or null. It is replaced when a different error
     * arrives and cleared on pause or when the error becomes null.
     */
    private var notificationsError: Snackbar? = null

    /**
     * One render state. isLoading, isEmpty and items each drive their own views, so the flags are
     * not derived from items here.
     */
    data class ViewModel(
            val items: List<HeterogeneousAdapter.Item>,
            val isLoading: Boolean,
            val isEmpty: Boolean,
            val error: Throwable?
    )

    /**
     * isSelected is copied onto the row view's selected state when the row is bound.
     */
    class SearchItem(val search: ContactsSearchEntity, val isSelected: Boolean) :
            HeterogeneousAdapter.Item

    sealed class UiEvent {
        class SearchClicked(val search: ContactsSearchEntity) : UiEvent()
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup?): View =
            inflater.inflate(R.layout.fragment_contacts_saved_searches, container, false)

    /**
     * rootView is also the anchor for error snackbars.
     */
    override fun bindViews(rootView: View) {
        listTags = rootView.findViewById(R.id.recyclerview_contactssavedsearches)
        textEmptyList = rootView.findViewById(R.id.textview_contactssavedsearches_empty_list)
        groupProgress = rootView.findViewById(R.id.group_contactssavedsearches_loading)

        configureNotifications(rootView)
    }

    /**
     * Because states are filtered by error equality, a later state carrying an equal error does
     * not bring the snackbar back. Only a change of error does.
     */
    override fun onPause(owner: LifecycleOwner) {
        notificationsError?.dismiss()
        notificationsError = null
    }

    private fun configureNotifications(view: View) {
        // Runs only when error differs from the previous state's by ==, so changes to loading or
        // items never re-show or dismiss the snackbar.
        states
                .distinctUntilChanged { currentState, newState -> currentState.error == newState.error }
                .subscribe { state ->
                    val error = state.error
                    // Shows a snackbar only when an error exists and the view is on screen; a new
                    // error replaces the snackbar still shown. Every other error change dismisses
                    // the current snackbar.
                    if (error != null && view.isShown) {
                        // AppError supplies its own message, and any other throwable falls back to
                        // a generic string.
                        val message = if (error is AppError) error.messageError
                                else view.resources.getString(R.string.something_went_wrong_error)
                        notificationsError?.dismiss()
                        notificationsError = Snackbar.make(view, message, Snackbar.LENGTH_INDEFINITE)
                                .also { it.show() }
                    } else {
                        notificationsError?.dismiss()
                        notificationsError = null
                    }
                }
                .addTo(disposeBag)
    }

    private var listTags by consumable<RecyclerView> {

        it.removeItemDecorations()
        it.adapter = HeterogeneousAdapter().apply {
            addDelegate(adapterDelegate<SearchItem, HeterogeneousAdapter.Item>(R.layout.item_contacts_filter) {
                // The listener is set once per view holder and reads item at click time, so it
                // reports the search currently bound to that row.
                itemView.setOnClickListener {
                    uiEvents.accept(UiEvent.SearchClicked(item.search))
                }
                val textName: TextView = findViewById(R.id.textview_itemcontactfilter_name)

                bind {
                    itemView.isSelected = item.isSelected
                    textName.text = item.search.name
                }
            })
        }.also {
            // Items reach the adapter only when the list differs by equalTo, so loading-only or
            // error-only changes do not resubmit it.
            states
                    .distinctUntilChanged { first, second -> first.items equalTo second.items }
                    .subscribe { viewModel ->
                        it.accept(viewModel.items)
                    }
                    .addTo(disposeBag)
        }

        // The list stays visible while loading even when empty. For example, no items and loading
        // gives true, so it is visible. No items and not loading gives false, so it is hidden.
        states
                .map { !it.items.isEmpty() || it.isLoading }
                .distinctUntilChanged()
                .subscribe(it.visibility())
                .addTo(disposeBag)
    }

    /**
     * Follows the state's isEmpty flag rather than checking items.
     */
    private var textEmptyList by consumable<View> {

        states
                .map { it.isEmpty }
                .distinctUntilChanged()
                .subscribe(it.visibility())
                .addTo(disposeBag)
    }

    /**
     * The progress group is shown exactly while isLoading is true.
     */
    private var groupProgress by consumable<Group> {
        states
                .map { it.isLoading }
                .distinctUntilChanged()
                .subscribe(it.visibility())
                .addTo(disposeBag)
    }

}
