/*
 * Shows a list of selectable contact tags and turns taps into UI events, with every widget driven
 * by one stream of view-model states. Each widget property uses a delegate, and bindViews assigns
 * the view found in the inflated layout to it. That assignment subscribes the widget to the state
 * stream, so no subscription starts before the layout exists. Every subscription is added to
 * disposeBag. Errors appear as an indefinite snackbar, which is dismissed when the error clears or
 * the view pauses.
 */
package com.prilelin.client.features.contacts.filter.tags

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import com.hannesdorfmann.adapterdelegates4.dsl.adapterDelegate
import com.jakewharton.rxbinding3.view.visibility
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.common.vendor.mvicore.MviCoreView
import com.prilelin.client.domain.entities.TagEntity
import com.prilelin.client.domain.errors.AppError
import io.reactivex.rxkotlin.addTo
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import kotlinx.collections.equalTo

class ContactsTagsView : MviCoreView<ContactsTagsView.UiEvent, ContactsTagsView.ViewModel>() {

    private var notificationsError: Snackbar? = null

    /**
     * Assigning the list installs an adapter with a single delegate for TagItem rows.
     */
    private var listTags: RecyclerView by onViewBound { view ->
        view.adapter = HeterogeneousAdapter().apply {
            addDelegate(adapterDelegate<TagItem, HeterogeneousAdapter.Item>(R.layout.item_contacts_filter) {
                // The listener reads item when the tap happens, so it sends the tag of whichever
                // TagItem the row is bound to at that moment.
                itemView.setOnClickListener { uiEvents.accept(UiEvent.TagClicked(item.tag)) }
                val textName = findViewById<TextView>(R.id.textview_itemcontactfilter_name)
                bind {
                    itemView.isSelected = item.isSelected
                    textName.text = item.tag.tagName
                }
            })
            // Items are pushed to the adapter only when equalTo reports that the new list differs
            // from the previous one. Loading or error changes therefore do not rebind the rows.
            states
                    .distinctUntilChanged { state, newState -> state.items equalTo newState.items }
                    .subscribe { accept(it.items) }
                    .addTo(disposeBag)
        }
        // The list stays visible while loading, even when items is empty. With no items and no
        // loading, the binding hides it.
        states
                .map { it.items.isNotEmpty() || it.isLoading }
                .distinctUntilChanged()
                .subscribe(view.visibility())
                .addTo(disposeBag)
    }

    /**
     * The empty-list text follows the state's own isEmpty flag, not the size of items.
     */
    private var textEmptyList: View by onViewBound { view ->
        states
                .map { it.isEmpty }
                .distinctUntilChanged()
                .subscribe(view.visibility())
                .addTo(disposeBag)
    }

    /**
     * Toggling the Group shows or hides every view it references together.
     */
    private var groupProgress: Group by onViewBound { group ->
        states
                .map { it.isLoading }
                .distinctUntilChanged()
                .subscribe(group.visibility())
                .addTo(disposeBag)
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup?): View =
            inflater.inflate(R.layout.fragment_contacts_tags, container, false)

    /**
     * Each assignment starts that widget's subscriptions, and reading a property before its
     * assignment throws.
     */
    override fun bindViews(rootView: View) {
        listTags = rootView.findViewById(R.id.recyclerview_contactstags)
        textEmptyList = rootView.findViewById(R.id.textview_contactstags_empty_list)
        groupProgress = rootView.findViewById(R.id.group_contactstags_loading)
        configureNotifications(rootView)
    }

    /**
     * The reference is dropped as well. Because errors pass the filter only when they change, the
     * same error does not return after resume.
     */
    override fun onPause(owner: LifecycleOwner) {
        notificationsError?.dismiss()
        notificationsError = null
    }

    /**
     * The root view anchors the snackbar, and its isShown state decides whether an error is
     * displayed.
     */
    private fun configureNotifications(view: View) {
        states
            .distinctUntilChanged { currentState, newState -> currentState.error == newState.error }
            .subscribe {
                it.error?.let {
                    // An error is not shown while the view is not on screen. Because of the filter
                    // above, that error is not offered again until the error changes. A second
                    // error replaces the snackbar still visible.
                    if (view.isShown.not()) return@let
                    notificationsError?.dismiss()
                    notificationsError = Snackbar.make(
                        view,
                        (it as? AppError)?.messageError ?: view.resources.getString(R.string.something_went_wrong_error),
                        Snackbar.LENGTH_INDEFINITE
                    ).also(Snackbar::show)
                    return@subscribe
                }
                // A null error clears any snackbar that is still showing.
                notificationsError?.dismiss()
                notificationsError = null
            }
            .addTo(disposeBag)
    }

    // Property delegate that runs [onSet] every time a view is assigned to it.
    private inline fun <T : Any> onViewBound(crossinline onSet: (T) -> Unit): ReadWriteProperty<Any?, T> =
            object : ReadWriteProperty<Any?, T> {
                // This stays null until the first assignment.
                private var value: T? = null

                override fun getValue(thisRef: Any?, property: KProperty<*>): T =
                        value ?: throw IllegalStateException("Property " + property.name + " should be initialized before get.")

                override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
                    this.value = value
                    // onSet runs on every assignment, so assigning the same property twice adds a
                    // second set of subscriptions.
                    onSet(value)
                }
            }

    /**
     * This is the single state that every widget subscription reads from.
     */
    data class ViewModel(
            val items: List<HeterogeneousAdapter.Item>,
            val isLoading: Boolean,
            val isEmpty: Boolean,
            val error: Throwable?
    )

    sealed class UiEvent {
        class TagClicked(val tag: TagEntity) : UiEvent()
    }

    /**
     * Pairs a tag with its selection flag, which the row binds to isSelected.
     */
    class TagItem(
            val tag: TagEntity,
            val isSelected: Boolean
    ) : HeterogeneousAdapter.Item
}
