/*
 * Hosts the choose-contacts screen. newInstance stores the caller's settings through property
 * delegates. On creation, the fragment packs those settings into a ChooseContactsBundle to resolve
 * scoped bindings from Koin. The bindings are set up against an injected view, which then builds
 * the layout, fills the options menu and observes the fragment's lifecycle until onDestroy.
 */
package com.prilelin.client.features.choosecontacts

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleObserver
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.platform.argument
import com.prilelin.client.common.platform.argumentNotNull
import com.prilelin.client.domain.entities.RelatedContactEntity
import com.prilelin.client.domain.entities.SelectionType
import org.koin.android.ext.android.inject
import org.koin.androidx.scope.ScopeFragment
import org.koin.core.parameter.parametersOf

class ChooseContactsFragment : ScopeFragment() {
    /**
     * Resolved lazily from the fragment's Koin scope on first use. requireActivity throws if it
     * runs before the fragment is attached, so the first access must come in onCreate or later.
     */
    private val mviView: ChooseContactsView by inject {
        parametersOf(requireActivity() as AppCompatActivity)
    }

    private var contacts: List<RelatedContactEntity> by argumentNotNull()
    private var selectionType: SelectionType by argumentNotNull()
    private var requireEmail: Boolean by argumentNotNull()
    /**
     * Only pipelineId may be absent, so it alone uses the nullable delegate.
     */
    private var pipelineId: String? by argument()
    private var maxContactCount: Int by argumentNotNull()
    private var addWithoutContact: Boolean by argumentNotNull()
    private var outEventId: String by argumentNotNull()

    /**
     * Built on first access, so the argument delegates must already hold the values set in
     * newInstance. outEventId is passed as a separate parameter beside the bundle.
     */
    private val bindings by inject<AndroidBindings<ChooseContactsView>> {
        parametersOf(
            this,
            ChooseContactsBundle(
                contacts = contacts,
                selectionType = selectionType,
                requireEmail = requireEmail,
                pipelineId = pipelineId,
                maxContactCount = maxContactCount,
                addWithoutContact = addWithoutContact
            ),
            outEventId
        )
    }

    companion object {
        fun newInstance(
            contacts: List<RelatedContactEntity>,
            selectionType: SelectionType,
            requireEmail: Boolean,
            pipelineId: String?,
            maxContactCount: Int,
            addWithoutContact: Boolean,
            outEventId: String
        ): ChooseContactsFragment {
            val fragment = ChooseContactsFragment()
            fragment.contacts = contacts
            fragment.selectionType = selectionType
            fragment.requireEmail = requireEmail
            fragment.pipelineId = pipelineId
            fragment.maxContactCount = maxContactCount
            fragment.addWithoutContact = addWithoutContact
            fragment.outEventId = outEventId
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This call reads both bindings and mviView, so it is what first resolves both lazy
        // injections.
        bindings.setup(mviView)
        // Without this flag, onCreateOptionsMenu is not called, and the view never gets to fill
        // the menu.
        setHasOptionsMenu(true)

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
        // Pairs with addObserver in onCreate, so the view stops receiving events from this
        // fragment's lifecycle.
        lifecycle.removeObserver(mviView)
    }

}
