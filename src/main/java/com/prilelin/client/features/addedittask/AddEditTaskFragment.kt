/*
 * Hosts the add/edit task screen as a fragment that only wires parts together. newInstance stores
 * the screen inputs in delegated properties. In onCreate the fragment pulls a view and a bindings
 * object from its Koin scope, built from those inputs, connects them and registers the view as a
 * lifecycle observer. View creation and the options menu are handed to the view, and onDestroy
 * unregisters it.
 */
package com.prilelin.client.features.addedittask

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

class AddEditTaskFragment : ScopeFragment() {

    /**
     * Resolved on first access, in onCreate. requireActivity() throws unless the fragment is
     * attached, and the cast fails unless the host is an AppCompatActivity.
     */
    private val mviView: AddEditTaskView
            by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
                getKoinScope().get<AddEditTaskView> {
                    // The order must match the destructuring in addEditTaskModule: activity,
                    // fragment manager, screen type.
                    parametersOf(
                        requireActivity() as AppCompatActivity,
                        childFragmentManager,
                        screenType
                    )
                }
            }

    private val bindings: AndroidBindings<AddEditTaskView>
            by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
                getKoinScope().get<AndroidBindings<AddEditTaskView>> {
                    // Positional: the module reads these as lifecycle owner, screen type, bundle,
                    // outEventId, inEventId. Swapping the two id arguments here would swap them in
                    // the bindings.
                    parametersOf(
                        this,
                        screenType,
                        AddEditTaskBundle(
                            activityId,
                            date,
                            dueDateType,
                            contacts,
                            deals,
                            newDeals,
                            name,
                            description,
                            isCompleted,
                            backToDetails
                        ),
                        outEventId,
                        inEventId
                    )
                }
            }

    /**
     * Nullable inputs use argument() and the rest argumentNotNull(). The non-null ones are
     * expected to be set by newInstance before the lazy lookups read them.
     */
    private var screenType: ScreenType by argumentNotNull()
    private var activityId: String? by argument()
    private var date: String? by argument()
    private var dueDateType: DueDateType by argumentNotNull()
    private var contacts: List<RelatedContactEntity> by argumentNotNull()
    private var deals: List<DealEntity> by argumentNotNull()
    private var newDeals: List<NewDealEntity> by argumentNotNull()
    private var name: String? by argument()
    private var description: String? by argument()
    private var isCompleted: Boolean by argumentNotNull()
    private var backToDetails: Boolean by argumentNotNull()
    private var outEventId: String? by argument()
    private var inEventId: String? by argument()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this the framework does not call onCreateOptionsMenu, so the view's menu would
        // never be inflated.
        setHasOptionsMenu(true)
        // This is where both lazy properties are first accessed, so the view and bindings are
        // built here from the stored inputs.
        bindings.setup(mviView)
        lifecycle.addObserver(mviView)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = mviView.createView(inflater, container)

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        mviView.onCreateOptionsMenu(menu, inflater)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the addObserver call in onCreate, so the view stops receiving events from
        // this lifecycle.
        lifecycle.removeObserver(mviView)
    }

    companion object {

        /**
         * Creates the fragment and sets every input before it is attached. onCreate resolves the
         * lazy dependencies from these values, so an input left unset would break the lookups.
         */
        @Suppress("LongParameterList")
        fun newInstance(
            screenType: ScreenType,
            activityId: String?,
            date: String?,
            dueDateType: DueDateType,
            contacts: List<RelatedContactEntity>,
            deals: List<DealEntity>,
            newDeals: List<NewDealEntity>,
            name: String?,
            description: String?,
            isCompleted: Boolean,
            backToDetails: Boolean,
            outEventId: String?,
            inEventId: String?
        ) = AddEditTaskFragment().apply {
            this.screenType = screenType
            this.activityId = activityId
            this.date = date
            this.dueDateType = dueDateType
            this.contacts = contacts
            this.deals = deals
            this.newDeals = newDeals
            this.name = name
            this.description = description
            this.isCompleted = isCompleted
            this.backToDetails = backToDetails
            this.outEventId = outEventId
            this.inEventId = inEventId
        }
    }
}
