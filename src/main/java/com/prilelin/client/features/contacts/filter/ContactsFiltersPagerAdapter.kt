/*
 * Supplies one fragment per filter page for a ViewPager2, with the page list set through titles.
 * The item count equals the size of titles, so an empty list yields no pages.
 */
package com.prilelin.client.features.contacts.filter

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter

class ContactsFiltersPagerAdapter(
    fragment: Fragment,
    private val categoriesFragmentProvider: () -> Fragment,
    private val savedSearchesFragmentProvider: () -> Fragment,
    private val tagsFragmentProvider: () -> Fragment,
    private val workflowsFragmentProvider: () -> Fragment
) : FragmentStateAdapter(fragment) {

    var titles: List<ContactsFilterItem> = listOf()

    override fun getItemCount(): Int = titles.size

    override fun createFragment(position: Int): Fragment {
        // Each call invokes the matching provider afresh. This when has no else branch, so a new
        // ContactsFilterItem subtype needs its own branch here.
        return when (titles[position]) {
            is ContactsFilterItem.Categories -> categoriesFragmentProvider()
            is ContactsFilterItem.SavedSearches -> savedSearchesFragmentProvider()
            is ContactsFilterItem.Tags -> tagsFragmentProvider()
            is ContactsFilterItem.Workflows -> workflowsFragmentProvider()
        }
    }
}
