/*
 * Hosts the change log screen. It resolves its view and bindings from its Koin scope and binds
 * them in onCreate. The view then observes the fragment lifecycle until onDestroy removes it.
 */
package com.prilelin.client.features.changelog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.platform.argumentNotNull
import org.koin.android.ext.android.inject
import org.koin.androidx.scope.ScopeFragment
import org.koin.core.parameter.parametersOf

internal class ChangeLogFragment : ScopeFragment() {

    companion object {
        /**
         * The ids must be set here because the lazy bindings lookup reads them on first access.
         */
        fun newInstance(activityId: String, dealId: String) = ChangeLogFragment().apply {
            this.activityId = activityId
            this.dealId = dealId
        }
    }

    private val mviView by inject<ChangeLogView> { parametersOf(requireActivity() as AppCompatActivity, this) }
    /**
     * The parameter order must match the module definition: fragment, activityId, dealId.
     */
    private val bindings by inject<AndroidBindings<ChangeLogView>> { parametersOf(this, activityId, dealId) }
    private var activityId by argumentNotNull<String>()
    private var dealId by argumentNotNull<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setHasOptionsMenu(true)
        // Using bindings here resolves both lazy injections while the fragment is attached, so
        // requireActivity succeeds.
        bindings.setup(mviView)
        lifecycle.addObserver(mviView)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        mviView.createView(inflater, container)

    override fun onDestroy() {
        super.onDestroy()
        // The observer is removed after super.onDestroy so the view receives the destroy callback
        // first.
        lifecycle.removeObserver(mviView)
    }
}
