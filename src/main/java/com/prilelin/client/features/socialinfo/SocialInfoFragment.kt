/*
 * Shows a contact's social info as two tabs over a ViewPager2. Position 0 holds the social
 * profiles and position 1 the signals, both built from the contactId stored in the fragment
 * arguments. TabLayoutMediator links the tab strip to the pager and labels each tab by its
 * position.
 */
package com.prilelin.client.features.socialinfo

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2

import com.google.android.material.tabs.TabLayoutMediator
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.argument
import com.prilelin.client.common.platform.argumentNotNull
import com.prilelin.client.features.socialinfo.signals.SignalsFilterFragment
import com.prilelin.client.features.socialinfo.social.SocialDataFragment

/**
 * The contact's social info: the social profiles and the signals side by side as two tabs.
 */
class SocialInfoFragment : Fragment() {

    /**
     * Set by newInstance. contactId must be present, while outEventId may stay null.
     */
    private var contactId: String by argumentNotNull()
    private var outEventId: String? by argument()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_social_info, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val pager = view.findViewById<ViewPager2>(R.id.viewpager_socialinfo)
        // outEventId goes only to the social page; the signals page gets the contact alone.
        pager.adapter = SocialInfoPagerAdapter(this, contactId, outEventId)
        // The signals page swipes between its own filter tabs, so this pager turns by its tabs only.
        pager.isUserInputEnabled = false
        // Position 0 is labelled social and any other position signals.
        TabLayoutMediator(view.findViewById(R.id.tablayout_socialinfo), pager) { tab, position ->
            tab.setText(if (position == 0) R.string.social else R.string.signals)
        }.attach()
    }

    companion object {

        fun newInstance(contactId: String, outEventId: String?): SocialInfoFragment {
            return SocialInfoFragment().apply {
                this.contactId = contactId
                this.outEventId = outEventId
            }
        }
    }

    private class SocialInfoPagerAdapter(
        fragment: Fragment,
        private val contactId: String,
        private val outEventId: String?
    ) : FragmentStateAdapter(fragment) {

        /**
         * Fixed at two pages, matching the two labels chosen by position above.
         */
        override fun getItemCount(): Int = 2

        override fun createFragment(position: Int): Fragment {
            return if (position == 0) SocialDataFragment.newInstance(contactId, outEventId)
            else SignalsFilterFragment.newInstance(contactId)
        }
    }
}
