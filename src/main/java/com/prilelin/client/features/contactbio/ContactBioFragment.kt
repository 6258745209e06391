/*
 * Hosts the bio screen. The view and the bindings come from the fragment's Koin scope, and the
 * contact arrives as a fragment argument. onCreate binds the feature to the view before
 * onCreateView builds the view hierarchy. The view object observes the fragment's lifecycle from
 * onCreate until onDestroy.
 */
package com.prilelin.client.features.contactbio

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.platform.argumentNotNull
import com.prilelin.client.domain.entities.ContactEntity
import org.koin.android.ext.android.inject
import org.koin.androidx.scope.ScopeFragment
import org.koin.core.parameter.parametersOf

class ContactBioFragment : ScopeFragment() {

    /**
     * The activity is passed as the injection parameter that ContactBioView's constructor takes.
     */
    private val mviView: ContactBioView by inject { parametersOf(requireActivity() as AppCompatActivity) }

    /**
     * Resolved lazily on its first read in onCreate; the fragment serves as the lifecycle owner,
     * and contact must already be set, which newInstance does.
     */
    private val bindings: AndroidBindings<ContactBioView> by inject { parametersOf(this, contact) }

    private var contact by argumentNotNull<ContactEntity>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bindings.setup(mviView)
        lifecycle.addObserver(mviView)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        mviView.createView(inflater, container)

    override fun onDestroy() {
        super.onDestroy()
        lifecycle.removeObserver(mviView)
    }

    companion object {
        /**
         * Sets the contact before the fragment is shown, so it is available when onCreate resolves
         * the bindings.
         */
        fun newInstance(contact: ContactEntity) = ContactBioFragment().apply {
            this.contact = contact
        }
    }
}
