/*
 * Hosts the interactions screen. newInstance stores the contact, deal and outgoing event id as
 * arguments, and the scoped view and bindings are resolved from them on first use. onCreate wires
 * the bindings to the view and registers the view as a lifecycle observer. View creation and the
 * options menu are then delegated to the view, and onDestroy unregisters it.
 */
package com.prilelin.client.features.interactions

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.platform.argument
import com.prilelin.client.domain.entities.ContactEntity
import com.prilelin.client.domain.entities.NewDealEntity
import org.koin.android.ext.android.inject
import org.koin.androidx.scope.ScopeFragment
import org.koin.core.parameter.parametersOf

class InteractionsHostFragment : ScopeFragment() {

    companion object {

        fun newInstance(
            contact: ContactEntity?,
            deal: NewDealEntity?,
            outEventId: String?
        ) = InteractionsHostFragment().also {
            it.contact = contact
            it.deal = deal
            it.outEventId = outEventId
        }
    }

    private var contact: ContactEntity? by argument()
    private var deal: NewDealEntity? by argument()
    private var outEventId: String? by argument()

    /**
     * Koin resolves this lazily on first access, so the argument values are read at that moment.
     * The host activity must be an AppCompatActivity or the cast throws.
     */
    private val mviView: InteractionsHostView by inject {
        parametersOf(
            requireActivity() as AppCompatActivity,
            this,
            contact,
            deal,
            outEventId
        )
    }
    private val bindings: AndroidBindings<InteractionsHostView> by inject { parametersOf(this, contact, deal) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // The bindings are set up before the view starts observing, so they exist when addObserver
        // replays the current lifecycle state to it.
        bindings.setup(mviView)
        lifecycle.addObserver(mviView)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        mviView.createView(inflater, container)

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) =
        mviView.onCreateOptionsMenu(menu, inflater)

    override fun onDestroy() {
        super.onDestroy()
        lifecycle.removeObserver(mviView)
    }
}
