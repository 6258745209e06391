/*
 * Renders a contact's details screen from a stream of ViewModel states and turns toolbar clicks
 * into UiEvent values. bindViews looks up the toolbar, tab strip, pager and loading view, and each
 * property's setter subscribes that widget to the states or pushes its clicks into uiEvents. All
 * subscriptions go into disposeBag. The pager's setter reads tabsDataFields, so the tab layout
 * must be assigned before the pager.
 */
package com.prilelin.client.features.contactdatafields

import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.jakewharton.rxbinding3.appcompat.itemClicks
import com.jakewharton.rxbinding3.appcompat.navigationClicks
import com.jakewharton.rxbinding3.view.visibility
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.HasMenu
import com.prilelin.client.common.vendor.mvicore.MviCoreView
import com.prilelin.client.domain.entities.ContactEntity
import com.prilelin.client.domain.entities.ContactTabEntity
import com.prilelin.client.domain.entities.UserEntity
import io.reactivex.rxkotlin.addTo
import kotlinx.collections.equalTo

class ContactDataFieldsView(
        private val activity: AppCompatActivity,
        private val pagerAdapterProvider: () -> ContactDataFieldsPagerAdapter
) : MviCoreView<ContactDataFieldsView.UiEvent, ContactDataFieldsView.ViewModel>(), HasMenu {

    private var toolbar: Toolbar? = null
        set(value) {
            field = value
            value?.let {
                activity.setSupportActionBar(it)

                //back btn clicked
                it.navigationClicks()
                        .map { UiEvent.BackClicked }
                        .subscribe(uiEvents)
                        .addTo(disposeBag)

                //edit contact clicked
                it.itemClicks()
                        .map { item ->
                            when (item.itemId) {
                                // An unknown item id throws, and the retry below then resubscribes
                                // to itemClicks, so that click is dropped without ending the
                                // stream.
                                R.id.menuitem_edit -> {
                                    // The cast relies on the pager's setter having installed the
                                    // adapter. The current page picks the tab, so currentItem 2
                                    // gives tabs[2], and a null pager falls back to index 0.
                                    val adapter = pagerDataFields?.adapter as ContactDataFieldsPagerAdapter
                                    val currentTab = adapter.tabs[pagerDataFields?.currentItem ?: 0]

                                    UiEvent.EditContactInfoClicked(currentTab)
                                }
                                else -> throw IllegalArgumentException()
                            }
                        }
                        .retry()
                        .subscribe(uiEvents)
                        .addTo(disposeBag)
            }
        }

    private var tabsDataFields: TabLayout? = null

    private var pagerDataFields: ViewPager2? = null
        set(value) {
            field = value
            value?.let {
                // The guard keeps an existing adapter and avoids adding a second set of state
                // subscriptions to the same pager.
                if (it.adapter == null) {
                    //TODO: separate submit of each param (tabs, contact, users) to adapter + use NotifyListUpdated method
                    val adapter = pagerAdapterProvider.invoke()

                    // Tabs are reassigned only when the list content changes under equalTo, not on
                    // every state emission.
                    states.distinctUntilChanged { old, new -> old.tabs.equalTo(new.tabs) }
                            .subscribe {
                                adapter.tabs = it.tabs
                                adapter.notifyDataSetChanged()
                            }
                            .addTo(disposeBag)

                    states.distinctUntilChanged { old, new -> old.users.equalTo(new.users) }
                            .subscribe {
                                adapter.users = it.users
                                adapter.notifyDataSetChanged()
                            }
                            .addTo(disposeBag)

                    // This stream fires when either the contact or the users change, but only once
                    // a contact exists. States with a null contact are filtered out, so the
                    // adapter keeps the last contact it received.
                    states.distinctUntilChanged { old, new -> old.contact == new.contact && old.users.equalTo(new.users) }
                            .filter { it.contact != null }
                            .subscribe {
                                adapter.users = it.users
                                it.contact?.let { contact ->
                                    adapter.contact = contact

                                    adapter.notifyDataSetChanged()
                                }
                            }
                            .addTo(disposeBag)

                    // The adapter is set before the mediator attaches, because
                    // TabLayoutMediator.attach needs the pager to already have an adapter.
                    it.adapter = adapter

                    // The non-null assertion fails unless bindViews assigned the tab layout first.
                    // Passing true enables auto-refresh, so the tab titles are rebuilt after each
                    // notifyDataSetChanged.
                    TabLayoutMediator(tabsDataFields!!, it, true) { tab, position ->
                        tab.text = (it.adapter as ContactDataFieldsPagerAdapter).tabs[position].tabName
                    }.attach()
                }
            }
        }

    private var viewProgress: View? = null
        set(value) {
            field = value
            value?.let {
                // RxBinding's visibility consumer shows the view while isLoading is true and hides
                // it otherwise. distinctUntilChanged skips repeated values.
                states.map { it.isLoading }
                        .distinctUntilChanged()
                        .subscribe(it.visibility())
                        .addTo(disposeBag)
            }
        }

    override fun createView(inflater: LayoutInflater, container: ViewGroup?): View
            = inflater.inflate(R.layout.fragment_contact_data_fields, container, false)

    /**
     * The order matters: tabsDataFields must be set before pagerDataFields, whose setter
     * dereferences it.
     */
    override fun bindViews(rootView: View) {
        toolbar = rootView.findViewById(R.id.toolbar_contactdatafields)

        tabsDataFields = rootView.findViewById(R.id.tablayout_contactdatafields)
        pagerDataFields = rootView.findViewById(R.id.viewpager_contactdatafields)

        viewProgress = rootView.findViewById(R.id.view_contactdatafields_loading)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_contact_data_fields, menu)
    }

    sealed class UiEvent {
        object BackClicked : UiEvent()
        class EditContactInfoClicked(val currentTab: ContactTabEntity) : UiEvent()
    }

    /**
     * contact stays null until a contact is loaded, and the pager only pushes a contact once it is
     * non-null.
     */
    data class ViewModel(
            val contact: ContactEntity?,
            val tabs: List<ContactTabEntity>,
            val users: List<UserEntity>,
            val isLoading: Boolean,
            val error: Throwable?
    )
}
