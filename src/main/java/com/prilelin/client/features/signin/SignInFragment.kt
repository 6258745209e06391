/*
 * Hosts the sign-in screen. The view and the bindings are lazy injections from this fragment's
 * Koin scope, and both are first resolved in onCreate. There the bindings attach to the view, and
 * the view starts observing the fragment lifecycle until onDestroy removes it.
 */
package com.prilelin.client.features.signin

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import com.badoo.mvicore.android.AndroidBindings
import org.koin.android.ext.android.inject
import org.koin.androidx.scope.ScopeFragment
import org.koin.core.parameter.parametersOf

class SignInFragment : ScopeFragment() {

    companion object {
        fun newInstance(): SignInFragment = SignInFragment()
    }

    // View associated with this screen
    private val mviView: SignInView by inject { parametersOf(requireActivity() as AppCompatActivity) }

    // Binding between View and Feature
    private val bindings: AndroidBindings<SignInView> by inject { parametersOf(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The first access to the lazy bindings passes this fragment as lifecycle owner, and the
        // first access to mviView casts the attached activity, which must be an AppCompatActivity.
        bindings.setup(mviView)
        lifecycle.addObserver(mviView)
    }

    /**
     * The layout comes from the same scoped view that was bound in onCreate.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = mviView.createView(inflater, container)

    override fun onDestroy() {
        super.onDestroy()
        // This undoes the addObserver call from onCreate, so the view stops getting lifecycle
        // callbacks.
        lifecycle.removeObserver(mviView)
    }
}
