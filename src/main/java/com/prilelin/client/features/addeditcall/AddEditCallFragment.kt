/*
 * Hosts a screen built on MVICore. Its inputs live in argument-delegated properties, and it
 * injects a view and a bindings object through Koin, then connects them in onCreate. Both
 * injections are lazy, so their parameters are read only when onCreate first touches them; that
 * includes the AddEditCallBundle built from the argument properties. The view supplies the layout
 * and the options menu, and it observes the fragment's lifecycle from onCreate until onDestroy.
 */
package com.prilelin.client.features.addeditcall

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.platform.argument
import com.prilelin.client.common.platform.argumentNotNull
import com.prilelin.client.domain.entities.DealEntity
import com.prilelin.client.domain.entities.NewDealEntity
import com.prilelin.client.domain.entities.RelatedContactEntity
import com.prilelin.client.domain.entities.ScreenType
import org.koin.android.ext.android.inject
import org.koin.androidx.scope.ScopeFragment
import org.koin.core.parameter.parametersOf

class AddEditCallFragment : ScopeFragment() {

    private val mviView: AddEditCallView by inject {
        // requireActivity() throws if the fragment is not attached, so this lazy value must not be
        // read before onCreate. The cast assumes the host activity is an AppCompatActivity.
        parametersOf(requireActivity() as AppCompatActivity, childFragmentManager, screenType)
    }

    private val bindings by inject<AndroidBindings<AddEditCallView>> {
        parametersOf(
            this,
            screenType,
            AddEditCallBundle(activityId, date, contacts, deals, newDeals, phoneNumber, backToDetails),
            outEventId,
            inEventId
        )
    }

    private var screenType: ScreenType by argumentNotNull()
    private var activityId: String? by argument()
    private var date: String? by argument()
    private var contacts: List<RelatedContactEntity> by argumentNotNull()
    private var deals: List<DealEntity> by argumentNotNull()
    private var newDeals: List<NewDealEntity> by argumentNotNull()
    private var phoneNumber: String? by argument()
    private var backToDetails: Boolean by argumentNotNull()
    private var outEventId: String? by argument()
    private var inEventId: String? by argument()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, the system does not call onCreateOptionsMenu below, and the view never
        // gets to inflate its menu.
        setHasOptionsMenu(true)
        // Both lazy injections are first accessed here, which resolves the view and the bindings
        // with their parameters.
        bindings.setup(mviView)
        lifecycle.addObserver(mviView)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return mviView.createView(inflater, container)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        mviView.onCreateOptionsMenu(menu, inflater)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Undoes the observer added in onCreate, so the view stops receiving lifecycle events.
        lifecycle.removeObserver(mviView)
    }

    companion object {
        fun newInstance(
            screenType: ScreenType,
            activityId: String?,
            date: String?,
            contacts: List<RelatedContactEntity>,
            deals: List<DealEntity>,
            newDeals: List<NewDealEntity>,
            phoneNumber: String?,
            backToDetails: Boolean,
            outEventId: String?,
            inEventId: String?
        ): AddEditCallFragment {
            val fragment = AddEditCallFragment()
            // Each assignment goes through the argument delegates, so all inputs are set before
            // the fragment is attached or created.
            with(fragment) {
                this.screenType = screenType
                this.activityId = activityId
                this.date = date
                this.contacts = contacts
                this.deals = deals
                this.newDeals = newDeals
                this.phoneNumber = phoneNumber
                this.backToDetails = backToDetails
                this.outEventId = outEventId
                this.inEventId = inEventId
            }
            return fragment
        }
    }
}
