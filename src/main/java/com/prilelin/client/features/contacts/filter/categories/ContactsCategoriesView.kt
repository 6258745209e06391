/*
 * Renders a selectable list of contact filter categories, a loading indicator and error snackbars
 * from the stream of ViewModel states, and reports taps as CategoryClicked events. bindViews
 * assigns the list and progress group through delegated properties whose setters subscribe to
 * states, so these bindings exist only after bindViews runs. All subscriptions are added to
 * disposeBag. An error shows as an indefinite snackbar that is replaced on each new error and
 * dismissed when the error clears or the view pauses.
 */
package com.prilelin.client.features.contacts.filter.categories

import android.content.getContactsCategoryName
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
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.common.vendor.mvicore.MviCoreView
import com.prilelin.client.domain.entities.ContactsFilterCategory
import com.prilelin.client.domain.errors.AppError
import io.reactivex.rxkotlin.addTo
import kotlinx.collections.equalTo
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class ContactsCategoriesView : MviCoreView<ContactsCategoriesView.UiEvent, ContactsCategoriesView.ViewModel>() {

    /**
     * items feed the adapter, isLoading drives both the progress group and the list's visibility,
     * and a non-null error triggers a snackbar.
     */
    data class ViewModel(
        val items: List<HeterogeneousAdapter.Item>,
        val isLoading: Boolean,
        val error: Throwable?
    )

    sealed class UiEvent {
        class CategoryClicked(val category: ContactsFilterCategory) : UiEvent()
    }

    /**
     * isSelected is copied to itemView.isSelected on each bind.
     */
    class CategoryItem(val category: ContactsFilterCategory, val isSelected: Boolean)
        : HeterogeneousAdapter.Item

    // Assigning the list sets up its adapter and binds it to the state stream.
    private var listCategories: RecyclerView by object : ReadWriteProperty<Any?, RecyclerView> {
        // Stays null until bindViews assigns the list, so reading the property earlier throws
        // IllegalStateException.
        private var value: RecyclerView? = null

        override fun getValue(thisRef: Any?, property: KProperty<*>): RecyclerView =
            value ?: throw IllegalStateException("Property ${property.name} should be initialized before get.")

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: RecyclerView) {
            this.value = value
            with(value) {
                // Clears any decorations already on the RecyclerView before the adapter is set up.
                removeItemDecorations()
                val adapter = HeterogeneousAdapter()
                adapter.addDelegate(
                        adapterDelegate<CategoryItem, HeterogeneousAdapter.Item>(R.layout.item_contacts_filter) {
                            // The listener is attached once per view holder and reads the bound
                            // item at click time, so recycled holders report their current
                            // category.
                            itemView.setOnClickListener { uiEvents.accept(UiEvent.CategoryClicked(item.category)) }
                            val textName = findViewById<TextView>(R.id.textview_itemcontactfilter_name)
                            bind {
                                itemView.isSelected = item.isSelected
                                textName.text = context.getContactsCategoryName(item.category)
                            }
                        }
                )
                // The adapter gets a new list only when equalTo reports different items, so
                // changes to isLoading or error alone do not resubmit items.
                states.distinctUntilChanged { old, new -> old.items.equalTo(new.items) }
                        .subscribe { adapter.accept(it.items) }
                        .addTo(disposeBag)
                this.adapter = adapter
                // The list is visible while it has items or is loading. With no items and
                // isLoading false, it is hidden.
                states.map { it.items.isNotEmpty() || it.isLoading }
                        .distinctUntilChanged()
                        .subscribe(visibility())
                        .addTo(disposeBag)
            }
        }
    }

    // Assigning the group binds its visibility to the loading state.
    private var groupProgress: Group by object : ReadWriteProperty<Any?, Group> {
        private var value: Group? = null

        override fun getValue(thisRef: Any?, property: KProperty<*>): Group =
            value ?: throw IllegalStateException("Property ${property.name} should be initialized before get.")

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: Group) {
            this.value = value
            // Each assignment adds another subscription to disposeBag. Earlier ones are not
            // removed.
            states.map { it.isLoading }
                .distinctUntilChanged()
                .subscribe(value.visibility())
                .addTo(disposeBag)
        }
    }

    private var notificationsError: Snackbar? = null

    override fun createView(inflater: LayoutInflater, container: ViewGroup?): View =
            inflater.inflate(R.layout.fragment_contacts_categories, container, false)

    override fun bindViews(rootView: View) {
        // These assignments run the delegate setters that subscribe to states.
        listCategories = rootView.findViewById(R.id.recyclerview_contactscategories)
        groupProgress = rootView.findViewById(R.id.group_contactscategories_loading)
        configureNotifications(rootView)
    }

    override fun onPause(owner: LifecycleOwner) {
        // Dropping the reference means a later error state creates a fresh snackbar.
        notificationsError?.dismiss()
        notificationsError = null
    }

    private fun configureNotifications(view: View) {
        // Reacts only when the error changes by equality, so repeated states carrying an equal
        // error do not show the snackbar again.
        states.distinctUntilChanged { old, new -> old.error == new.error }
            .subscribe { vm ->
                if (vm.error != null && view.isShown) {
                    // AppError supplies its own message. Any other Throwable gets the generic
                    // string resource.
                    val messageError = if (vm.error is AppError) vm.error.messageError
                    else view.resources.getString(R.string.something_went_wrong_error)
                    // A snackbar still on screen is replaced by the new error's.
                    notificationsError?.dismiss()
                    notificationsError = Snackbar
                        .make(view, messageError, Snackbar.LENGTH_INDEFINITE)
                        .also(Snackbar::show)
                } else {
                    notificationsError?.dismiss()
                    notificationsError = null
                }
            }
            .addTo(disposeBag)
    }

}
