/*
 * Supplies ViewPager2 with one page per AgendaScreenType in items, kept in list order. It builds
 * either a CalendarFragment or a TodayFragment and picks a tab title by matching the type.
 * FragmentStateAdapter creates pages lazily, so widgets must be set before a Today page is first
 * created.
 */
package com.prilelin.client.features.agenda

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter

import com.prilelin.client.common.R
import com.prilelin.client.domain.entities.TodayWidgetEntity
import com.prilelin.client.features.agenda.calendar.CalendarFragment
import com.prilelin.client.features.agenda.today.TodayFragment

class AgendaPagerAdapter(
    private val fragment: Fragment,
    private val items: List<AgendaScreenType>
) : FragmentStateAdapter(fragment) {

    /**
     * Read only in createFragment; reassigning it leaves pages already created holding the list
     * they were given.
     */
    var widgets: List<TodayWidgetEntity> = emptyList()

    /**
     * A position outside items throws IndexOutOfBoundsException, as in getItem and createFragment.
     */
    fun getTitle(position: Int): String {
        val item = items[position]
        return when (item) {
            is AgendaScreenType.Calendar -> fragment.resources.getString(R.string.calendar)
            is AgendaScreenType.Today -> fragment.resources.getString(R.string.today)
        }
    }

    fun getItem(position: Int): AgendaScreenType {
        return items[position]
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Each page receives its own screen type's inEventId.
     */
    override fun createFragment(position: Int): Fragment {
        val item = items[position]
        return when (item) {
            is AgendaScreenType.Calendar -> CalendarFragment.newInstance(item.inEventId)
            is AgendaScreenType.Today -> TodayFragment.newInstance(widgets, item.inEventId)
        }
    }
}
