/*
 * Hosts the add/edit tags screen. newInstance stores the contact id, tag list and output event id
 * through argument delegates. onCreate then injects the view and the bindings built from those
 * values and connects them. After that, the fragment hands view creation and options-menu
 * inflation to the view, which observes the fragment lifecycle until onDestroy.
 */
package com.prilelin.client.features.addedittags

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.platform.argumentNotNull
import com.prilelin.client.domain.entities.TagEntity
import org.koin.android.ext.android.inject
import org.koin.androidx.scope.ScopeFragment
import org.koin.core.parameter.parametersOf

class AddEditTagsFragment : ScopeFragment() {

    /**
     * Resolved lazily from the fragment scope on first use. requireActivity needs the fragment to
     * be attached, which holds by onCreate.
     */
    private val mviView: AddEditTagsView by inject { parametersOf(requireActivity() as AppCompatActivity) }

    private var contactId: String by argumentNotNull()
    private var tags: List<TagEntity> by argumentNotNull()
    private var outEventId: String by argumentNotNull()

    /**
     * The parametersOf order must match the destructuring order in the module's scoped definition.
     * Resolving this reads all three argument delegates, so newInstance must have set them first.
     */
    private val bindings: AndroidBindings<AddEditTagsView> by inject {
        parametersOf(
            this,
            contactId,
            tags,
            outEventId
        )
    }

    companion object {

        fun newInstance(
            contactId: String,
            tags: List<TagEntity>,
            outEventId: String
        ): AddEditTagsFragment {
            val fragment = AddEditTagsFragment()
            fragment.contactId = contactId
            fragment.tags = tags
            fragment.outEventId = outEventId
            return fragment
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The first access to bindings here triggers its injection, so the arguments are read at
        // this point.
        bindings.setup(mviView)
        setHasOptionsMenu(true)
        lifecycle.addObserver(mviView)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return mviView.createView(inflater, container)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        mviView.onCreateOptionsMenu(menu, inflater)
    }

    override fun onDestroy() {
        super.onDestroy()
        lifecycle.removeObserver(mviView)
    }

}
