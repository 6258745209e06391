/*
 * Hosts the onboarding screen: Koin lazily injects the view and its bindings, onCreate sets the
 * bindings up with that view once and registers the view as a lifecycle observer, and onDestroy
 * unregisters it.
 */
package com.prilelin.client.features.onboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import com.badoo.mvicore.android.AndroidBindings
import org.koin.android.ext.android.inject
import org.koin.androidx.scope.ScopeFragment
import org.koin.core.parameter.parametersOf

class OnboardingFragment : ScopeFragment() {

    companion object {
        fun newInstance(): OnboardingFragment = OnboardingFragment()
    }

    // View associated with this screen
    private val mviView: OnboardingView by inject { parametersOf(requireActivity() as AppCompatActivity) }

    // Binding between View and Feature
    private val bindings: AndroidBindings<OnboardingView> by inject { parametersOf(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This is the first read of both lazy injects; the view's parameter calls
        // requireActivity(), so it must not run before the fragment is attached.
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
}
