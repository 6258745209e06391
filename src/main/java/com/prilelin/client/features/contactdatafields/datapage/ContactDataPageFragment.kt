/*
 * Shows one contact tab's data page in a fragment scoped by Koin. newInstance sets the contact,
 * tab, users and outgoing event id through argumentNotNull delegates. The injected bindings
 * receive those values as parameters when they are first accessed. onCreate sets up the bindings
 * on the view before it registers the view as a lifecycle observer, and onDestroy removes it
 * again. onCreateView hands view creation to the same view object.
 */
package com.prilelin.client.features.contactdatafields.datapage

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.platform.argumentNotNull
import com.prilelin.client.domain.entities.ContactEntity
import com.prilelin.client.domain.entities.ContactTabEntity
import com.prilelin.client.domain.entities.UserEntity
import org.koin.android.ext.android.inject
import org.koin.androidx.scope.ScopeFragment
import org.koin.core.parameter.parametersOf

class ContactDataPageFragment : ScopeFragment() {

    companion object {
        fun newInstance(
            contact: ContactEntity,
            contactTab: ContactTabEntity,
            users: List<UserEntity>,
            outEventId: String
        ): ContactDataPageFragment = ContactDataPageFragment().apply {
            // These properties must be set before onCreate, because the bindings read them when
            // they are injected there.
            this.contact = contact
            this.contactTab = contactTab
            this.users = users
            this.outEventId = outEventId
        }
    }

    /**
     * Koin resolves this lazily. Inside the fragment's scope it returns the same scoped view on
     * every access.
     */
    private val mviView: ContactDataPageView by inject { parametersOf(childFragmentManager) }
    private val bindings: AndroidBindings<ContactDataPageView> by inject {
        // These parameters are evaluated on first access, in onCreate. Their order must match the
        // destructuring in the module.
        parametersOf(this, contact, contactTab, users, outEventId)
    }

    private var contact: ContactEntity by argumentNotNull()
    private var contactTab: ContactTabEntity by argumentNotNull()
    private var users: List<UserEntity> by argumentNotNull()
    private var outEventId: String by argumentNotNull()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Setup runs before the observer is registered, so the view is already connected to the
        // bindings when it sees lifecycle events.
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
