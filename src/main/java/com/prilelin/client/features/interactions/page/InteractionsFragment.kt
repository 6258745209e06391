/*
 * Hosts the interactions page and hands view creation and state wiring to a view and a bindings
 * object resolved from its Koin scope. newInstance stores the optional contact, deal and activity
 * type plus the event ids. onCreate reads those arguments when it first touches bindings, binds
 * the view, and registers the view as a lifecycle observer. onDestroy unregisters the view.
 */
package com.prilelin.client.features.interactions.page

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.platform.argument
import com.prilelin.client.common.platform.argumentNotNull
import com.prilelin.client.domain.entities.ActivityType
import com.prilelin.client.domain.entities.ContactEntity
import com.prilelin.client.domain.entities.NewDealEntity
import org.koin.android.ext.android.inject
import org.koin.androidx.scope.ScopeFragment
import org.koin.core.parameter.parametersOf

class InteractionsFragment : ScopeFragment() {

    private val mviView: InteractionsView by inject { parametersOf(childFragmentManager) }
    private val bindings: AndroidBindings<InteractionsView> by inject {
        // Koin's inject is lazy, so these arguments are read only on the first access in onCreate,
        // after newInstance has set them. The parameter order must match the destructuring in
        // interactionsModule.
        parametersOf(this, InteractionsBundle(contact, deal, activityType), inEventId, outEventId)
    }

    private var contact: ContactEntity? by argument()
    private var deal: NewDealEntity? by argument()
    private var activityType: ActivityType? by argument()
    /**
     * This is the only required argument, and newInstance accepts only a non-null value for it.
     */
    private var inEventId: String by argumentNotNull()
    private var outEventId: String? by argument()

    companion object {
        fun newInstance(
            contact: ContactEntity?,
            deal: NewDealEntity?,
            activityType: ActivityType?,
            inEventId: String,
            outEventId: String?
        ) =
            InteractionsFragment().apply {
                this.contact = contact
                this.deal = deal
                this.activityType = activityType
                this.inEventId = inEventId
                this.outEventId = outEventId
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Setup runs before the observer is added, so the bindings are connected before the view
        // gets lifecycle callbacks.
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

    override fun onDestroy() {
        super.onDestroy()
        lifecycle.removeObserver(mviView)
    }
}
