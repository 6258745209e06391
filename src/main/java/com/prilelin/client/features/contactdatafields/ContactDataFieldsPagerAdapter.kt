/*
 * Supplies one ContactDataPageFragment per tab to a ViewPager2, built from the contact, users and
 * tabs that the caller sets on the adapter.
 */
package com.prilelin.client.features.contactdatafields

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.prilelin.client.domain.entities.ContactEntity
import com.prilelin.client.domain.entities.ContactTabEntity
import com.prilelin.client.domain.entities.UserEntity
import com.prilelin.client.features.contactdatafields.datapage.ContactDataPageFragment

class ContactDataFieldsPagerAdapter(
    fragment: Fragment,
    private val outEventId: String
) : FragmentStateAdapter(fragment) {

    /**
     * Both must be assigned before the first page is created, because reading either one earlier
     * throws.
     */
    lateinit var contact: ContactEntity
    lateinit var users: List<UserEntity>

    var tabs: List<ContactTabEntity> = emptyList()

    override fun getItemCount() = tabs.size

    override fun createFragment(position: Int): Fragment =
        ContactDataPageFragment.newInstance(contact, tabs[position], users, outEventId)

    /**
     * Page ids come from each tab's hashCode, and containsItem applies the same rule. This lets
     * FragmentStateAdapter tell which existing pages still belong to a replaced tabs list.
     */
    override fun getItemId(position: Int) = tabs[position].hashCode().toLong()

    override fun containsItem(itemId: Long) = itemId in tabs.map { it.hashCode().toLong() }

}
