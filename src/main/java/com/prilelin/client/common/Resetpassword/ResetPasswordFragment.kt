/*
 * Hosts the reset-password screen as a Koin-scoped fragment. The view and bindings are injected
 * lazily. onCreate binds them and attaches the view to the lifecycle, and onDestroy detaches it.
 * newInstance stores the optional prefilled email, which is passed to the bindings.
 */
package com.prilelin.client.common.Resetpassword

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
    private var email: String? by argument()
    /**
     * Injection is lazy, so email is read only when the bindings are first used in onCreate.
     */
    private val bindings: AndroidBindings<ResetPasswordView> by inject { parametersOf(this, email) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bindings.setup(mviView)
        lifecycle.addObserver(mviView)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return mviView.createView(inflater, container)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Paired with the addObserver call in onCreate.
        lifecycle.removeObserver(mviView)
    }

    companion object {

        fun newInstance(email: String?): ResetPasswordFragment {
            val fragment = ResetPasswordFragment()
            fragment.email = email
            return fragment
        }
    }


}
