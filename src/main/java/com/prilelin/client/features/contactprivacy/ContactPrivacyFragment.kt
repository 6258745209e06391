/*
 * Hosts the contact privacy screen, handing view creation and the options menu to an injected MVI
 * view and wiring that view to bindings built from the fragment's arguments. The newInstance
 * factory stores the contact, owner, privacy and event identifiers. onCreate first resolves the
 * bindings and the view and connects them, then registers the view as a lifecycle observer, which
 * onDestroy removes.
 */
package com.prilelin.client.features.contactprivacy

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
import com.prilelin.client.domain.entities.PrivacyEntity
import org.koin.android.ext.android.inject
import org.koin.androidx.scope.ScopeFragment
import org.koin.core.parameter.parametersOf

class ContactPrivacyFragment : ScopeFragment() {

    companion object {
        fun newInstance(
            contactId: String,
            ownerId: String?,
            privacy: PrivacyEntity?,
            outEventId: String
        ): ContactPrivacyFragment {
            return ContactPrivacyFragment().apply {
                this.contactId = contactId
                this.ownerId = ownerId
                this.privacy = privacy
                this.outEventId = outEventId
            }
        }
    }

    /**
     * Resolved lazily on first use, so requireActivity only runs once the fragment is attached,
     * first in onCreate.
     */
    private val mviView: ContactPrivacyView by inject {
        parametersOf(requireActivity() as AppCompatActivity, childFragmentManager)
    }

    /**
     * Also lazy, so the arguments are read when onCreate first touches bindings, after newInstance
     * has set them.
     */
    private val bindings: AndroidBindings<ContactPrivacyView> by inject {
        parametersOf(this, contactId, ownerId, privacy, outEventId)
    }

    private var contactId: String by argumentNotNull()
    private var ownerId: String? by argument()
    private var privacy: PrivacyEntity? by argument()
    private var outEventId: String by argumentNotNull()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        bindings.setup(mviView)
        // Without this flag the framework does not call onCreateOptionsMenu below.
        setHasOptionsMenu(true)
        lifecycle.addObserver(mviView)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        mviView.createView(inflater, container)

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        mviView.onCreateOptionsMenu(menu, inflater)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the addObserver call in onCreate so the view stops receiving lifecycle
        // events.
        lifecycle.removeObserver(mviView)
    }
}
