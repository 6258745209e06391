/*
 * Hosts the edit deal data fields screen as a Koin-scoped fragment that gets its view and bindings
 * from its own scope. newInstance stores the activity id and the optional out-event id as
 * arguments, and the bindings are resolved with those values. In onCreate the bindings are wired
 * to the view, and the view is registered as a lifecycle observer until onDestroy. The view
 * inflates both the layout and the options menu.
 */
package com.prilelin.client.features.editdealdatafields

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

class EditDealDataFieldsFragment : ScopeFragment() {

    private val mviView by inject<EditDealDataFieldsView> { parametersOf(requireActivity() as AppCompatActivity, childFragmentManager) }
    /**
     * Injected lazily, so the argument-backed activityId and outEventId are only read on first use
     * in onCreate, after newInstance has set them.
     */
    private val bindings by inject<AndroidBindings<EditDealDataFieldsView>> { parametersOf(this, activityId, outEventId) }

    private var activityId by argumentNotNull<String>()
    private var outEventId by argument<String?>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onCreateOptionsMenu below is not called and the view's menu items never
        // appear.
        setHasOptionsMenu(true)
        // Uses this fragment as lifecycle owner when connecting the view, before onCreateView asks
        // it for a layout.
        bindings.setup(mviView)
        // onDestroy removes the same observer.
        lifecycle.addObserver(mviView)
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? =
            mviView.createView(inflater, container)

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        with(mviView) {
            onCreateOptionsMenu(menu, inflater)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        lifecycle.removeObserver(mviView)
    }

    companion object {
        fun newInstance(activityId: String, outEventId: String?): EditDealDataFieldsFragment =
                EditDealDataFieldsFragment().also {
                    it.activityId = activityId
                    it.outEventId = outEventId
                }
    }
}
