/*
 * Hosts the add/edit contact screen as a thin shell. newInstance sets the launch data, and the
 * fragment's Koin scope lazily builds an AddEditContactView and AddEditContactBindings from it. In
 * onCreate the bindings are set up with the view, and the view observes the fragment lifecycle
 * until onDestroy. View creation and the options menu are handed to the view.
 */
package com.prilelin.client.features.addeditcontact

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
import com.prilelin.client.domain.entities.ContactEntity
import com.prilelin.client.domain.entities.ContactType
import com.prilelin.client.domain.entities.DataFieldMemberEntity
import com.prilelin.client.domain.entities.DossierEntity
import com.prilelin.client.domain.entities.ScreenType
import org.koin.android.ext.android.inject
import org.koin.androidx.scope.ScopeFragment
import org.koin.core.parameter.parametersOf

class AddEditContactFragment : ScopeFragment() {

    /**
     * Koin's inject is lazy, so this block runs on first access in onCreate, after newInstance has
     * set the properties and the fragment is attached for requireActivity. The parameter order
     * must match the destructuring in the module's scoped view definition.
     */
    private val mviView: AddEditContactView by inject {
        parametersOf(requireActivity() as AppCompatActivity, this, screenType, contactType)
    }

    /**
     * Also lazy. The fragment is passed as the LifecycleOwner, and the nullable launch data is
     * grouped into one AddEditContactBundle for the feature.
     */
    private val bindings: AndroidBindings<AddEditContactView> by inject {
        parametersOf(
            this,
            screenType,
            AddEditContactBundle(
                contactType,
                selectedTabId,
                contact,
                vCardUri,
                dossier,
                pipelineId,
                workflowDataFields
            ),
            outEventId
        )
    }

    /**
     * newInstance always assigns screenType, contactType and workflowDataFields. The other
     * properties may hold null.
     */
    private var screenType: ScreenType by argumentNotNull()
    private var contactType by argumentNotNull<ContactType>()
    private var selectedTabId by argument<String>()
    private var contact by argument<ContactEntity>()
    private var vCardUri: String? by argument()
    private var dossier: DossierEntity? by argument()
    private var pipelineId: String? by argument()
    private var workflowDataFields by argumentNotNull<List<DataFieldMemberEntity>>()
    private var outEventId: String? by argument()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call, onCreateOptionsMenu below is not invoked and the view adds no menu
        // items.
        setHasOptionsMenu(true)
        bindings.setup(mviView)
        lifecycle.addObserver(mviView)
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? = mviView.createView(inflater, container)

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        mviView.onCreateOptionsMenu(menu, inflater)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Paired with the addObserver in onCreate, so the scoped view stops receiving this
        // fragment's lifecycle events.
        lifecycle.removeObserver(mviView)
    }

    companion object{
        fun newInstance(
                screenType: ScreenType,
                contactType: ContactType,
                selectedTabId: String?,
                contact: ContactEntity?,
                vCardUri: String?,
                dossier: DossierEntity?,
                pipelineId: String?,
                workflowDataFields: List<DataFieldMemberEntity>,
                outEventId: String?
        ): AddEditContactFragment {
            // Each value is written through its property delegate. The non-null properties read in
            // onCreate get their values only here.
            val fragment = AddEditContactFragment()
            fragment.screenType = screenType
            fragment.contactType = contactType
            fragment.selectedTabId = selectedTabId
            fragment.contact = contact
            fragment.vCardUri = vCardUri
            fragment.dossier = dossier
            fragment.pipelineId = pipelineId
            fragment.workflowDataFields = workflowDataFields
            fragment.outEventId = outEventId
            return fragment
        }
        
    }
}
