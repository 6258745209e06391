/*
 * Hosts the add/edit custom activity screen by resolving a view and its bindings from the Koin
 * scope tied to this fragment. newInstance stores every screen input through the argument
 * delegates, and both lazy properties read those inputs on first access. onCreate touches the
 * bindings and the view, then attaches the view as a lifecycle observer; onDestroy detaches it.
 * View inflation and the options menu are handed to the same view instance.
 */
package com.prilelin.client.features.addeditcustomactvity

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
import com.prilelin.client.domain.entities.DueDateType
import com.prilelin.client.domain.entities.NewDealEntity
import com.prilelin.client.domain.entities.RelatedContactEntity
import com.prilelin.client.domain.entities.ScreenType
import org.koin.android.ext.android.getKoinScope
import org.koin.androidx.scope.ScopeFragment
import org.koin.core.parameter.parametersOf

class AddEditCustomActivityFragment : ScopeFragment() {

    /**
     * Resolved lazily because requireActivity() throws until the fragment is attached. The first
     * access happens in onCreate, after attachment.
     */
    private val mviView: AddEditCustomActivityView by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
        getKoinScope().get<AddEditCustomActivityView> {
            parametersOf(
                requireActivity() as AppCompatActivity,
                childFragmentManager,
                screenType
            )
        }
    }

    /**
     * The bundle is built from the argument values at the moment of first access, so later writes
     * to these properties do not reach the bindings.
     */
    private val bindings: AndroidBindings<AddEditCustomActivityView> by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
        getKoinScope().get<AndroidBindings<AddEditCustomActivityView>> {
            parametersOf(
                this,
                screenType,
                AddEditCustomActivityBundle(
                    activityId,
                    typeId,
                    date,
                    dueDateType,
                    contacts,
                    deals,
                    newDeals,
                    isCompleted,
                    backToDetails
                ),
                outEventId,
                inEventId
            )
        }
    }

    /**
     * Read by both lazy properties, so it must be set before onCreate runs.
     */
    private var screenType: ScreenType by argumentNotNull()

    private var isCompleted: Boolean by argumentNotNull()

    private var activityId: String? by argument()
    private var typeId: String? by argument()
    private var date: String? by argument()
    private var dueDateType: DueDateType by argumentNotNull()
    private var contacts: List<RelatedContactEntity> by argumentNotNull()
    private var deals: List<DealEntity> by argumentNotNull()
    private var newDeals: List<NewDealEntity> by argumentNotNull()
    private var backToDetails: Boolean by argumentNotNull()

    /**
     * Passed only to the bindings. A null inEventId makes the module fall back to a default event
     * name.
     */
    private var outEventId: String? by argument()
    private var inEventId: String? by argument()

    companion object {
        fun newInstance(
            screenType: ScreenType,
            activityId: String?,
            typeId: String?,
            date: String?,
            dueDateType: DueDateType,
            contacts: List<RelatedContactEntity>,
            deals: List<DealEntity>,
            newDeals: List<NewDealEntity>,
            isCompleted: Boolean,
            backToDetails: Boolean,
            outEventId: String?,
            inEventId: String?
        ) = AddEditCustomActivityFragment().apply {
            // Each assignment goes through its argument delegate, including nulls for the optional
            // values, so all twelve inputs are set before the fragment is shown.
            this.screenType = screenType
            this.activityId = activityId
            this.typeId = typeId
            this.date = date
            this.dueDateType = dueDateType
            this.contacts = contacts
            this.deals = deals
            this.newDeals = newDeals
            this.isCompleted = isCompleted
            this.backToDetails = backToDetails
            this.outEventId = outEventId
            this.inEventId = inEventId
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onCreateOptionsMenu below is not called and the view gets no chance to
        // build its menu.
        setHasOptionsMenu(true)
        // This call creates the bindings and the view through their lazy delegates.
        bindings.setup(mviView)
        // A new observer is brought up to the current lifecycle state, so the view still receives
        // the create event even though it is added inside onCreate.
        lifecycle.addObserver(mviView)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return mviView.createView(inflater, container)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        mviView.onCreateOptionsMenu(menu, inflater)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the addObserver call in onCreate, so the view stops getting lifecycle events
        // from this fragment.
        lifecycle.removeObserver(mviView)
    }

}
