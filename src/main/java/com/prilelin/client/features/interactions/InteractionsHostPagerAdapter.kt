/*
 * Feeds fragments to a ViewPager2 of interaction tabs by matching each InteractionsTabItem in
 * items to one of the nine provider lambdas passed to the constructor. The pager reads the page
 * count from getItemCount and calls createFragment for each page it builds. Which pages exist, and
 * in what order, comes from items.
 */
package com.prilelin.client.features.interactions

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter

class InteractionsHostPagerAdapter (fragment: Fragment,
                                    private val allTypesFragmentProvider: () -> Fragment,
                                    private val eventsFragmentProvider: () -> Fragment,
                                    private val tasksFragmentProvider: () -> Fragment,
                                    private val callsFragmentProvider: () -> Fragment,
                                    private val dealsFragmentProvider: () -> Fragment,
                                    private val notesFragmentProvider: () -> Fragment,
                                    private val messagesFragmentProvider: () -> Fragment,
                                    private val filesFragmentProvider: () -> Fragment,
                                    private val webformResponsesFragmentProvider: () -> Fragment) : FragmentStateAdapter(fragment) {

    /**
     * Read on every count and create call. The default setter does not notify the pager when the
     * list is replaced.
     */
    var items: List<InteractionsTabItem> = emptyList()


    override fun getItemCount(): Int {
        return items.size
    }


    /**
     * Each call invokes a provider, so every created page gets whatever fragment that lambda
     * returns. A position outside items throws IndexOutOfBoundsException.
     */
    override fun createFragment(position: Int): Fragment {
        return when (items[position]) {
            is InteractionsTabItem.AllTypes -> allTypesFragmentProvider.invoke()
            is InteractionsTabItem.Tasks -> tasksFragmentProvider.invoke()
            is InteractionsTabItem.Events -> eventsFragmentProvider.invoke()
            is InteractionsTabItem.Calls -> callsFragmentProvider.invoke()
            is InteractionsTabItem.Notes -> notesFragmentProvider.invoke()
            is InteractionsTabItem.Deals -> dealsFragmentProvider.invoke()
            is InteractionsTabItem.Messages -> messagesFragmentProvider.invoke()
            is InteractionsTabItem.Files -> filesFragmentProvider.invoke()
            is InteractionsTabItem.WebformResponses -> webformResponsesFragmentProvider.invoke()

        }

    }




}
