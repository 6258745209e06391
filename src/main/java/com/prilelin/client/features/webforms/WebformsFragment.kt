/*
 * Hosts the webforms screen by handing view creation to a view and its bindings, both resolved
 * from this fragment's own Koin scope. Both are built lazily on first use in onCreate, so the
 * argument properties must already be set, as newInstance does.
 */
package com.prilelin.client.features.webforms

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.platform.argument
import com.prilelin.client.common.platform.argumentNotNull
import org.koin.android.ext.android.getKoinScope
import org.koin.androidx.scope.ScopeFragment
import org.koin.core.parameter.parametersOf

class WebformsFragment : ScopeFragment() {

    /**
     * The cast throws if the host activity is not an AppCompatActivity.
     */
    private val mviView: WebformsView by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        getKoinScope().get { parametersOf(requireActivity() as AppCompatActivity, hasNavigateBack) }
    }

    /**
     * The fragment is passed as the lifecycle owner, and the id and flag arguments are read only
     * at this point.
     */
    private val bindings: AndroidBindings<WebformsView> by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        getKoinScope().get { parametersOf(this, webformId, responseId, assignedForCurrentUser) }
    }

    private var webformId: String? by argument()
    private var responseId: String? by argument()
    private var hasNavigateBack: Boolean by argumentNotNull()
    private var assignedForCurrentUser: Boolean by argumentNotNull()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // This first access builds both lazy values, and the bindings are set up before the view
        // starts observing the lifecycle.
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
        // Detaches the view so it gets no further lifecycle callbacks from this fragment.
        lifecycle.removeObserver(mviView)
    }

    companion object {

        fun newInstance(
            webformId: String?,
            responseId: String?,
            hasNavigateBack: Boolean,
            assignedForCurrentUser: Boolean
        ): WebformsFragment {
            val fragment = WebformsFragment()
            fragment.apply {
                this.webformId = webformId
                this.responseId = responseId
                this.hasNavigateBack = hasNavigateBack
                this.assignedForCurrentUser = assignedForCurrentUser
            }
            return fragment
        }
    }

}
