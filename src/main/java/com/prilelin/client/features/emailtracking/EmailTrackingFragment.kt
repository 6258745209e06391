/*
 * Fragment hosting the email tracking screen, which hands all UI work to an EmailTrackingView
 * taken from its Koin scope. In onCreate the view is built from the fragment's activity, child
 * fragment manager and back flag, and bindings built from the message id are attached to it. The
 * view also observes the fragment lifecycle until onDestroy removes it. View creation and the
 * options menu go straight to the same view.
 */
package com.prilelin.client.features.emailtracking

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

class EmailTrackingFragment : ScopeFragment() {

    /**
     * Injection is lazy, so requireActivity() runs on first access in onCreate, when the fragment
     * is already attached. The parameter order must match the destructuring in the module.
     */
    private val mviView: EmailTrackingView by inject {
        parametersOf(requireActivity() as AppCompatActivity, childFragmentManager, hasNavigateBack)
    }

    private val bindings: AndroidBindings<EmailTrackingView> by inject {
        parametersOf(this, messageId)
    }

    private var messageId: String? by argument()
    private var hasNavigateBack: Boolean by argumentNotNull()

    companion object {
        fun newInstance(
            messageId: String?,
            hasNavigateBack: Boolean
        ) = EmailTrackingFragment().apply {
            this.messageId = messageId
            this.hasNavigateBack = hasNavigateBack
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this flag the framework never calls onCreateOptionsMenu, so the view could not
        // add its menu.
        setHasOptionsMenu(true)
        bindings.setup(mviView)
        lifecycle.addObserver(mviView)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        mviView.createView(inflater, container)

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        mviView.onCreateOptionsMenu(menu, inflater)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Runs after super.onDestroy(), so the view still receives the destroy event before it is
        // unregistered.
        lifecycle.removeObserver(mviView)
    }
}
