/*
 * Hosts the saved-searches screen as a Koin-scoped fragment. The view is injected with the hosting
 * activity, and the bindings are injected with this fragment, the search argument and outEventId.
 * onCreate connects the bindings to the view and registers the view as a lifecycle observer, which
 * onDestroy removes again. newInstance sets both arguments before the fragment is attached.
 */
package com.prilelin.client.features.contacts.filter.savedsearches

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.platform.argument
import com.prilelin.client.common.platform.argumentNotNull
import com.prilelin.client.domain.entities.ContactsSearchEntity
import org.koin.android.ext.android.inject
import org.koin.androidx.scope.ScopeFragment
import org.koin.core.parameter.parametersOf

class ContactsSavedSearchesFragment : ScopeFragment() {

    /**
     * The injection is lazy, so requireActivity runs on first access in onCreate, when an activity
     * is attached.
     */
    private val mviView by inject<ContactsSavedSearchesView> { parametersOf(requireActivity() as AppCompatActivity) }

    /**
     * The parameters read search and outEventId on first access, so both must already be set, as
     * newInstance does.
     */
    private val bindings by inject<AndroidBindings<ContactsSavedSearchesView>> { parametersOf(this, search, outEventId) }

    private var search: ContactsSearchEntity? by argument()

    /**
     * Non-null argument, so it must be assigned before it is read.
     */
    private var outEventId: String by argumentNotNull()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bindings.setup(mviView)
        lifecycle.addObserver(mviView)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = mviView.createView(inflater, container)

    override fun onDestroy() {
        super.onDestroy()
        lifecycle.removeObserver(mviView)
    }

    companion object {
        /**
         * Arguments are assigned inside apply on the new instance, before any lifecycle callback
         * runs. search may be null.
         */
        fun newInstance(
            search: ContactsSearchEntity?,
            outEventId: String
        ): ContactsSavedSearchesFragment =
            ContactsSavedSearchesFragment().apply {
                this.search = search
                this.outEventId = outEventId
            }
    }

}
