/*
 * Hosts the notifications screen. It pulls its view and bindings from its own Koin scope, runs the
 * bindings' setup and registers the view as a lifecycle observer in onCreate, then lets the view
 * inflate the layout.
 */
package com.prilelin.client.features.notifications

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import com.badoo.mvicore.android.AndroidBindings
import org.koin.android.ext.android.inject
import org.koin.androidx.scope.ScopeFragment
import org.koin.core.parameter.parametersOf

internal class NotificationsFragment : ScopeFragment() {

    /**
     * Resolved lazily on first use in onCreate, when the fragment is already attached, so
     * requireActivity succeeds.
     */
    private val mviView by inject<NotificationsView> { parametersOf(requireActivity() as AppCompatActivity) }
    /**
     * The fragment itself is passed as the LifecycleOwner that the bindings' connections depend
     * on.
     */
    private val bindings by inject<AndroidBindings<NotificationsView>> { parametersOf(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bindings.setup(mviView)
        lifecycle.addObserver(mviView)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return mviView.createView(inflater, container)
    }

    override fun onDestroy() {
        super.onDestroy()

        // Balances the addObserver call made in onCreate.
        lifecycle.removeObserver(mviView)
    }

    companion object {
        fun newInstance() = NotificationsFragment()
    }
}
