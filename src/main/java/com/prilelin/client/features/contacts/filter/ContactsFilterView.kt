/*
 * Builds the contacts-filter screen: a toolbar whose title follows the current filter and whose
 * back arrow emits BackClicked, plus a four-page pager with matching tabs. Incoming states drive
 * both the toolbar title and the selected page, and the pager adapter comes from the injected
 * provider. bindViews must assign toolbar, then tabs, then pager, because the pager setup reads
 * the tabs.
 */
package com.prilelin.client.features.contacts.filter

import android.content.getContactsFilterName
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.jakewharton.rxbinding3.appcompat.navigationClicks
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.didSet
import com.prilelin.client.common.vendor.mvicore.MviCoreView
import com.prilelin.client.domain.entities.ContactsFilterEntity
import io.reactivex.rxkotlin.addTo

class ContactsFilterView(
    activity: AppCompatActivity,
    private val pagerAdapterProvider: () -> ContactsFiltersPagerAdapter
) : MviCoreView<ContactsFilterView.UiEvent, ContactsFilterView.ViewModel>() {
    sealed class UiEvent {
        object BackClicked : UiEvent()
    }

    data class ViewModel(val filter: ContactsFilterEntity)

    /**
     * This block runs against the newly assigned toolbar. It installs the toolbar as the
     * activity's action bar, then wires title updates and back clicks, and both subscriptions are
     * tied to disposeBag.
     */
    private var toolbar: Toolbar by didSet {
        activity.setSupportActionBar(this)

        /**
         * distinctUntilChanged skips retitling when consecutive states carry an equal filter.
         */
        states
            .map { it.filter }
            .distinctUntilChanged()
            .subscribe { filter ->
                title = context.getContactsFilterName(filter)
            }
            .addTo(disposeBag)

        navigationClicks()
            .map { UiEvent.BackClicked }
            .subscribe(uiEvents)
            .addTo(disposeBag)
    }

    /**
     * No setup of its own; the pager's TabLayoutMediator reads it later, so it must be assigned
     * before pagerFilters.
     */
    private var tabsFilters: TabLayout by didSet {
    }

    private var pagerFilters: ViewPager2 by didSet {
        // The null check keeps the adapter, the state subscription and the mediator from being
        // created twice if a pager that already has an adapter is assigned again.
        if (adapter == null) {
            val pagerAdapter = pagerAdapterProvider()
            // List position is the page index (0 categories, 1 saved searches, 2 tags, 3
            // workflows), and the currentItem mapping below relies on it.
            pagerAdapter.titles = listOf(
                ContactsFilterItem.Categories(
                    title = activity.getString(R.string.categories)
                ),
                ContactsFilterItem.SavedSearches(
                    title = activity.getString(R.string.saved_searches)
                ),
                ContactsFilterItem.Tags(
                    title = activity.getString(R.string.tags)
                ),
                ContactsFilterItem.Workflows(
                    title = activity.getString(R.string.workflows)
                )
            )
            pagerAdapter.notifyDataSetChanged()
            adapter = pagerAdapter

            // Switch to the tab that matches the active filter
            states
                .map { vm -> vm.filter }
                .distinctUntilChanged()
                .subscribe { filter ->
                    post {
                        // The checks run in order, so the first match wins. A filter with both a
                        // saved search and a tag opens page 1, one with only inAnyWorkflow true
                        // opens page 3, and one with nothing set opens page 0. post defers the
                        // change to the pager's message queue.
                        currentItem = when {
                                filter.savedSearch != null -> 1
                                filter.tag != null -> 2
                                filter.inAnyWorkflow || filter.workflow != null -> 3
                                else -> 0
                            }

                    }
                }
                .addTo(disposeBag)

            // autoRefresh is true, so the tabs are rebuilt when the adapter's data changes, and
            // each tab's text is read back from the adapter's titles.
            TabLayoutMediator(tabsFilters, this, true) { tab: TabLayout.Tab, position: Int ->
                tab.text = (adapter as ContactsFiltersPagerAdapter).titles[position].title
            }.attach()
        }
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup?): View {
        return inflater.inflate(R.layout.fragment_contacts_filter, container, false)
    }

    override fun bindViews(rootView: View) {
        toolbar = rootView.findViewById(R.id.toolbar_contactsfilter)
        tabsFilters = rootView.findViewById(R.id.tablayout_contactsfilter)
        pagerFilters = rootView.findViewById(R.id.viewpager_contactsfilter)
    }
}
