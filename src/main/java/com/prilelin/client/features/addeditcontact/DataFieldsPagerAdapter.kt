/*
 * Supplies a ViewPager2 with one AddEditContactDataPageFragment per tab, passing each page the
 * screen and contact types, the contact, the users, the social profile avatars and the event id it
 * was built with. The caller fills the mutable fields, and each page is built from whatever values
 * they hold when the pager asks for it. Item ids come from each tab's hashCode, and containsItem
 * checks against the same mapping, which lets FragmentStateAdapter match its existing fragments to
 * the current tab list.
 */
package com.prilelin.client.features.addeditcontact

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.prilelin.client.domain.entities.ContactEntity
import com.prilelin.client.domain.entities.ContactTabEntity
import com.prilelin.client.domain.entities.ContactType
import com.prilelin.client.domain.entities.ScreenType
import com.prilelin.client.domain.entities.SocialNetworksType
import com.prilelin.client.domain.entities.UserEntity
import com.prilelin.client.features.addeditcontact.datapage.AddEditContactDataPageFragment
import kotlin.Pair

class DataFieldsPagerAdapter(
    fragment: Fragment,
    private val screenType: ScreenType,
    private val contactType: ContactType,
    private val outEventId: String
) : FragmentStateAdapter(fragment) {

    /**
     * Drives the page count and the item ids. Fragments already created keep the values they were
     * given, so changes here reach only pages created afterwards.
     */
    var tabs: List<ContactTabEntity> = listOf()
    var contact: ContactEntity? = null
    var users: List<UserEntity> = listOf()
    var socialProfileAvatars: List<Pair<SocialNetworksType, String>> = listOf()
    var photoPath: String? = null

    override fun getItemCount(): Int {
        return tabs.size
    }

    /**
     * The photo path goes only to personal-info or company-info tabs. Every other tab gets null.
     */
    override fun createFragment(position: Int): Fragment {
        return AddEditContactDataPageFragment.newInstance(
            screenType,
            contactType,
            contact,
            tabs[position],
            users,
            socialProfileAvatars,
            if (tabs[position].isPersonalInfo() || tabs[position].isCompanyInfo()) photoPath else null,
            outEventId
        )
    }

    /**
     * A tab that still hashes to the same value keeps its id when the list is replaced, so its
     * existing fragment can be reused.
     */
    override fun getItemId(position: Int): Long {
        return tabs[position].hashCode().toLong()
    }

    /**
     * This must use the same hashCode-to-Long mapping as getItemId. Otherwise the adapter would
     * treat live pages as removed, or keep fragments for tabs that are gone.
     */
    override fun containsItem(itemId: Long): Boolean {
        return tabs.map { it.hashCode().toLong() }.contains(itemId)
    }
}
