/*
 * Hosts the deal details screen: it takes a view and a bindings object from the Koin scope tied to
 * this fragment and passes its lifecycle callbacks on to them. Both are injected lazily, so
 * nothing is resolved until onCreate first touches them, after the activity is attached and the
 * arguments are readable. onCreate connects bindings to the view and registers the view as a
 * lifecycle observer. onCreateView and the options menu go to the view, and onDestroy unregisters
 * it.
 */
package com.prilelin.client.features.dealdetails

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
import org.koin.core.parameter.parametersOf
import org.koin.androidx.scope.ScopeFragment

class DealDetailsFragment : ScopeFragment() {

    companion object {
        /**
         * Fills the argument delegates on the new instance, so the bindings' parameter lambda can
         * read them later when onCreate resolves it.
         */
        fun newInstance(activityId: String, outEventId: String?) = DealDetailsFragment().apply {
            this.activityId = activityId
            this.outEventId = outEventId
        }
    }

    /**
     * requireActivity throws if the fragment is not attached, so the first access must stay in
     * onCreate or later.
     */
    private val mviView by inject<DealDetailsView>(parameters = {
        parametersOf(requireActivity() as AppCompatActivity, childFragmentManager)
    })

    /**
     * The values are passed in this order (owner, activityId, outEventId), and the module's
     * destructuring depends on that order.
     */
    private val bindings by inject<AndroidBindings<DealDetailsView>>(parameters = {
        parametersOf(this, activityId, outEventId)
    })

    private var activityId by argumentNotNull<String>()
    private var outEventId by argument<String?>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        bindings.setup(mviView)
        lifecycle.addObserver(mviView)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            mviView.createView(inflater, container)

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        mviView.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Undoes the addObserver call in onCreate, so the scoped view stops getting lifecycle
     * callbacks.
     */
    override fun onDestroy() {
        super.onDestroy()
        lifecycle.removeObserver(mviView)
    }
}
