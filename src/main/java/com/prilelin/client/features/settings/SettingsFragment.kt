/*
 * Hosts the settings screen in a Koin-scoped fragment and resolves its view and bindings from that
 * fragment's scope. The view is built from the activity, the fragment and the hasNavigateBack
 * flag. onCreate connects the bindings to the view and registers the view as a lifecycle observer,
 * and onDestroy unregisters it.
 */
package com.prilelin.client.features.settings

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

class SettingsFragment : ScopeFragment() {
    /**
     * inject is lazy, so requireActivity() runs only on first access in onCreate, after the
     * fragment is attached. Reading mviView any earlier would throw.
     */
    private val mviView by inject<SettingsView> {
        parametersOf(
            requireActivity() as AppCompatActivity,
            this,
            hasNavigateBack
        )
    }
    private val bindings by inject<AndroidBindings<SettingsView>> { parametersOf(this@SettingsFragment) }

    private var hasNavigateBack by argumentNotNull<Boolean>()

    companion object {
        // Set hasNavigateBack here, before the fragment is attached, because mviView reads it when
        // it is first resolved.
        fun newInstance(hasNavigateBack: Boolean) = SettingsFragment().apply {
            this.hasNavigateBack = hasNavigateBack
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bindings.setup(view = mviView)
        lifecycle.addObserver(mviView)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = mviView.createView(
        inflater = inflater,
        container = container
    )

    override fun onDestroy() {
        super.onDestroy()
        lifecycle.removeObserver(mviView)
    }
}
