/*
 * Hosts the contact data fields screen. It takes a contact id and an outgoing event id, then pulls
 * a view and its MVI bindings from its own Koin scope. It connects the two when the fragment is
 * created and hands view building and the options menu to the view.
 */
package com.prilelin.client.features.contactdatafields

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.platform.argumentNotNull
import kotlin.LazyThreadSafetyMode.SYNCHRONIZED
import org.koin.android.ext.android.getKoinScope
import org.koin.androidx.scope.ScopeFragment
import org.koin.core.parameter.parametersOf

class ContactDataFieldsFragment : ScopeFragment() {

    /**
     * Both arguments must be set through newInstance before the lazy view or bindings are first
     * read, because their values are passed into Koin.
     */
    private var contactId: String by argumentNotNull()

    private var outEventId: String by argumentNotNull()

    /**
     * The parameter order must match the module's destructuring of the scoped view definition:
     * activity, then fragment, then outEventId.
     */
    private val mviView: ContactDataFieldsView by lazy(SYNCHRONIZED) {
        getKoinScope().get<ContactDataFieldsView> {
            parametersOf(requireActivity() as AppCompatActivity, this, outEventId)
        }
    }
    /**
     * The module reads these by index: 0 is this fragment as the lifecycle owner, 1 is the contact
     * id for the feature, and 2 is the outgoing event id.
     */
    private val bindings: AndroidBindings<ContactDataFieldsView> by lazy(SYNCHRONIZED) {
        getKoinScope().get<AndroidBindings<ContactDataFieldsView>> {
            parametersOf(this, contactId, outEventId)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)

        // Reading bindings and mviView here creates both from the scope. The view then observes
        // the lifecycle until onDestroy removes it.
        bindings.setup(mviView)
        lifecycle.addObserver(mviView)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = mviView.createView(inflater, container)

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        mviView.onCreateOptionsMenu(menu, inflater)
    }

    override fun onDestroy() {
        super.onDestroy()
        lifecycle.removeObserver(mviView)
    }

    companion object {

        fun newInstance(contactId: String, outEventId: String) =
            ContactDataFieldsFragment().apply {
                this.contactId = contactId
                this.outEventId = outEventId
            }

    }

}
