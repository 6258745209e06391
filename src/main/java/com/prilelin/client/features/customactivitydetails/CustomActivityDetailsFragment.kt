/*
 * Hosts the custom activity details screen. newInstance stores activityId and an optional
 * outEventId as arguments. Koin then builds the view and the bindings from them on first use.
 * onCreate connects the bindings to the view and registers the view as a lifecycle observer, which
 * onDestroy removes again.
 */
package com.prilelin.client.features.customactivitydetails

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

class CustomActivityDetailsFragment: ScopeFragment() {
    /**
     * Lazily injected; the cast throws if the host activity is not an AppCompatActivity.
     */
    private val mviView: CustomActivityDetailsView by inject {
        parametersOf(
            requireActivity() as AppCompatActivity,
            childFragmentManager
        )
    }
    /**
     * Lazily injected on first use in onCreate, so the parameters read the argument values of that
     * moment.
     */
    private val bindings: AndroidBindings<CustomActivityDetailsView> by inject {
        parametersOf(this, activityId, outEventId)
    }

    private var activityId: String by argumentNotNull()

    private var outEventId: String? by argument()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needed so that onCreateOptionsMenu is called, which hands menu creation to the view.
        setHasOptionsMenu(true)

        // Runs once per fragment instance in onCreate, not per view creation in onCreateView.
        bindings.setup(mviView)

        lifecycle.addObserver(mviView)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = mviView.createView(inflater, container)

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        mviView.onCreateOptionsMenu(menu, inflater)
    }

    override fun onDestroy() {
        super.onDestroy()

        // Balances the addObserver call in onCreate.
        lifecycle.removeObserver(mviView)
    }

    companion object {
        fun newInstance(
            activityId: String,
            outEventId: String?
        ): CustomActivityDetailsFragment = CustomActivityDetailsFragment().also {
            it.activityId = activityId
            it.outEventId = outEventId
        }
    }
}
