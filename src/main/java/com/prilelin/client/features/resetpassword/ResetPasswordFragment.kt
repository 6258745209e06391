/*
 * Hosts the reset password screen. The MVI view is injected with the host activity, and the
 * bindings with this fragment and the email argument. onCreate then connects them and registers
 * the view as a lifecycle observer, which onDestroy removes. newInstance sets the email before the
 * fragment is shown.
 */
package com.prilelin.client.features.resetpassword

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.platform.argument
import org.koin.android.ext.android.inject
import org.koin.androidx.scope.ScopeFragment
import org.koin.core.parameter.parametersOf

class ResetPasswordFragment : ScopeFragment() {
    private val mviView: ResetPasswordView by inject { parametersOf(requireActivity() as AppCompatActivity) }
    /**
     * Koin resolves this lazily on first use in onCreate, so email already holds the value set by
     * newInstance.
     */
    private val bindings: AndroidBindings<ResetPasswordView> by inject { parametersOf(this, email) }

    private var email: String? by argument()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bindings.setup(mviView)
        lifecycle.addObserver(mviView)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View = mviView.createView(inflater, container)

    override fun onDestroy() {
        super.onDestroy()
        lifecycle.removeObserver(mviView)
    }

    companion object {
        fun newInstance(email: String?) = ResetPasswordFragment().apply {
            this.email = email
        }
    }
}
