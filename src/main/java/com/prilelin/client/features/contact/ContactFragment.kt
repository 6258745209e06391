/*
 * Hosts the contact screen, taking its ContactView and bindings from the Koin scope named for this
 * fragment. newInstance writes the four arguments, and the bindings receive them as Koin
 * parameters on first access. onCreate connects the bindings to the view and registers the view as
 * a lifecycle observer, and onDestroy removes it. The view builds both the layout and the options
 * menu.
 */
package com.prilelin.client.features.contact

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
import org.koin.android.ext.android.inject
import org.koin.androidx.scope.ScopeFragment
import org.koin.core.parameter.parametersOf

class ContactFragment : ScopeFragment() {

    // 1) create View with the hosting activity and this fragment
    private val mviView: ContactView by inject { parametersOf(requireActivity() as AppCompatActivity, this) }

    // 2) create bindings with the fragment args
    private val bindings: AndroidBindings<ContactView> by inject {
        // This lambda runs on first access in onCreate, so the argument delegates must already be
        // set; the order must match the destructuring in contactModule.
        parametersOf(this, contactId, showDuplicates, pipelineId, outEventId)
    }

    // fragment Args
    private var contactId by argumentNotNull<String>()
    private var showDuplicates by argumentNotNull<Boolean>()
    private var pipelineId by argument<String>()
    private var outEventId: String? by argument()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call onCreateOptionsMenu is never invoked, so the view's menu would not
        // appear.
        setHasOptionsMenu(true)
        // Setup happens before onCreateView, so the bindings are wired before the view's layout is
        // created.
        bindings.setup(mviView)
        lifecycle.addObserver(mviView)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return mviView.createView(inflater, container)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        mviView.onCreateOptionsMenu(menu, inflater)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with addObserver in onCreate, so the view does not stay registered after the
        // fragment is destroyed.
        lifecycle.removeObserver(mviView)
    }

    companion object {
        /**
         * pipelineId and outEventId may be null; contactId and showDuplicates go through non-null
         * delegates.
         */
        fun newInstance(
            contactId: String,
            showDuplicates: Boolean,
            pipelineId: String?,
            outEventId: String?
        ) =
            ContactFragment().also {
                it.contactId = contactId
                it.showDuplicates = showDuplicates
                it.pipelineId = pipelineId
                it.outEventId = outEventId
            }
    }
}
