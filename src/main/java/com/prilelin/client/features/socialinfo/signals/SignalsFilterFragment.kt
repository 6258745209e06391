/*
 * Shows a tabbed ViewPager2 for one contact, with one page for each SocialSignalFilterType.
 * Assigning the pager property in onViewCreated attaches SignalFilterPagerAdapter and a
 * TabLayoutMediator that labels each tab from the adapter's filter list. onDestroyView clears the
 * pager first, which detaches the mediator and drops the adapter, and then clears the tabs. The
 * contact id set through newInstance reaches every page fragment.
 */
package com.prilelin.client.features.socialinfo.signals

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2

import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.argumentNotNull
import com.prilelin.client.domain.entities.SocialSignalFilterType
import com.prilelin.client.features.socialinfo.signals.page.SignalsPageFragment

class SignalsFilterFragment : Fragment() {

    /**
     * Set by newInstance and read by the pager setter, which passes it to the adapter and so to
     * each page.
     */
    private var contactId: String by argumentNotNull()

    private var tabs: TabLayout? = null

    private var mediator: TabLayoutMediator? = null

    // Setting the pager attaches the adapter and the tab mediator once
    private var pager: ViewPager2? = null
        set(pager) {
            // A null pager detaches the mediator and adapter and clears the previous pager.
            if (pager == null) {
                mediator?.detach()
                mediator = null
                field?.adapter = null
                field = null
                return
            }
            field = pager
            // A pager that already has an adapter is only stored, so it gets no second adapter or
            // mediator.
            if (field!!.adapter == null) {
                field!!.adapter = SignalFilterPagerAdapter(this, contactId)
                // The true argument makes the mediator rebuild the tabs when the adapter's data
                // changes.
                mediator = TabLayoutMediator(
                    tabs!!,
                    pager,
                    true,
                    TabLayoutMediator.TabConfigurationStrategy { tab, position ->
                        tab.setText(
                            when ((pager.adapter as SignalFilterPagerAdapter).filterTypes[position]) {
                                SocialSignalFilterType.All -> R.string.all_engagements
                                SocialSignalFilterType.Birthday -> R.string.birthdays
                                SocialSignalFilterType.PositionChange -> R.string.job_changes
                                SocialSignalFilterType.NewConnections -> R.string.new_connections
                                SocialSignalFilterType.Interactions -> R.string.interactions
                            }
                        )
                    }
                ).also { it.attach() }
            }
        }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(
            R.layout.fragment_signals_filter, container, false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // tabs must be assigned before pager, because the pager setter hands tabs to the mediator;
        // reversing these lines throws on the null tabs.
        tabs = view.findViewById(R.id.tablayout_signalsfilter)
        pager = view.findViewById(R.id.viewpager_signalsfilter)
    }

    override fun onDestroyView() {
        // Runs the setter's null branch, which detaches the mediator and removes the adapter
        // before the views are destroyed.
        pager = null
        tabs = null
        super.onDestroyView()
    }

    companion object {

        fun newInstance(contactId: String): SignalsFilterFragment {
            return SignalsFilterFragment().apply {
                this.contactId = contactId
            }
        }
    }

    class SignalFilterPagerAdapter(
        fragment: Fragment,
        private val contactId: String
    ) : FragmentStateAdapter(fragment) {

        /**
         * Holds the constants in declaration order; this one array sets both the page count and
         * the tab labels.
         */
        val filterTypes = SocialSignalFilterType.values()

        override fun getItemCount(): Int {
            return filterTypes.size
        }

        override fun createFragment(position: Int): Fragment {
            return SignalsPageFragment.newInstance(contactId, filterTypes[position])
        }
    }
}
