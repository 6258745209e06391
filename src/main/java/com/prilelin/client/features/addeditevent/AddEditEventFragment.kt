/*
 * Hosts the add/edit event screen. newInstance stores every argument in delegated properties, and
 * Koin resolves the view and bindings lazily from this fragment's scope using those values.
 * onCreate connects the bindings to the view and registers the view as a lifecycle observer.
 * onCreateView and the options menu are handed to the view, and onDestroy unregisters it.
 * Arguments must be set before onCreate, because that is where the injected properties are first
 * read.
 */
package com.prilelin.client.features.addeditevent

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

internal class AddEditEventFragment : ScopeFragment() {

    /**
     * Non-null arguments are required values; the nullable ones (activityId, date, outEventId,
     * inEventId) may be left null.
     */
    private var screenType: ScreenType by argumentNotNull()
    private var activityId: String? by argument()
    private var date: String? by argument()
    private var contacts: List<RelatedContactEntity> by argumentNotNull()
    private var deals: List<DealEntity> by argumentNotNull()
    private var newDeals: List<NewDealEntity> by argumentNotNull()
    private var backToDetails: Boolean by argumentNotNull()

    private var outEventId: String? by argument()
    private var inEventId: String? by argument()

    /**
     * Resolved lazily on first access, so requireActivity() needs the fragment to be attached; the
     * first read happens in onCreate.
     */
    private val mviView: AddEditEventView by inject {
        parametersOf(requireActivity() as AppCompatActivity, childFragmentManager, screenType)
    }
    /**
     * The parameter order (owner, screenType, bundle, outEventId, inEventId) must match the
     * destructuring order in addEditEventModule, because Koin matches parameters by position.
     */
    private val bindings: AndroidBindings<AddEditEventView> by inject {
        parametersOf(
            this,
            screenType,
            AddEditEventBundle(
                activityId,
                date,
                contacts,
                deals,
                newDeals,
                backToDetails
            ),
            outEventId,
            inEventId
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call onCreateOptionsMenu is never invoked, so the view's menu would not
        // appear.
        setHasOptionsMenu(true)
        // This is the first read of bindings and mviView, so both lambdas run here using the
        // current argument values.
        bindings.setup(mviView)
        lifecycle.addObserver(mviView)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? =
        mviView.createView(inflater, container)

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) =
        mviView.onCreateOptionsMenu(menu, inflater)

    override fun onDestroy() {
        super.onDestroy()
        // Matches the addObserver call in onCreate, so the lifecycle holds no reference to the
        // view after destruction.
        lifecycle.removeObserver(mviView)
    }

    companion object {
        @Suppress("LongParameterList")
        fun newInstance(
            screenType: ScreenType,
            activityId: String?,
            date: String?,
            contacts: List<RelatedContactEntity>,
            deals: List<DealEntity>,
            newDeals: List<NewDealEntity>,
            backToDetails: Boolean,
            outEventId: String?,
            inEventId: String?
        ): AddEditEventFragment =
            AddEditEventFragment().also {
                // Each argument is assigned on the fresh instance before it is returned, so later
                // lazy injection reads these values.
                it.screenType = screenType
                it.activityId = activityId
                it.date = date
                it.contacts = contacts
                it.deals = deals
                it.newDeals = newDeals
                it.backToDetails = backToDetails
                it.outEventId = outEventId
                it.inEventId = inEventId
            }
    }
}
