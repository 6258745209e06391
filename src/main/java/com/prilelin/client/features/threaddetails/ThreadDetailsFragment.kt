/*
 * Hosts the thread screen. Koin's fragment scope builds the view and its bindings from the
 * fragment arguments, onCreate connects them and registers the view on the fragment lifecycle, and
 * the view then supplies both the content and the options menu.
 */
package com.prilelin.client.features.threaddetails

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
import org.koin.android.ext.android.getKoinScope
import org.koin.androidx.scope.ScopeFragment
import org.koin.core.parameter.parametersOf

class ThreadDetailsFragment : ScopeFragment() {

    companion object {
        /**
         * The ids are stored through the argument delegates declared below.
         */
        fun newInstance(
            threadId: String,
            outEventId: String?
        ) =
            ThreadDetailsFragment().apply {
                this.threadId = threadId
                this.outEventId = outEventId
            }
    }

    private var threadId: String by argumentNotNull()
    /**
     * May be null; it is passed on to the bindings as it is.
     */
    private var outEventId: String? by argument()

    /**
     * Resolved lazily because requireActivity() throws until the fragment is attached.
     */
    private val mviView: ThreadDetailsView by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        getKoinScope().get<ThreadDetailsView> { parametersOf(requireActivity() as AppCompatActivity) }
    }

    private val bindings: AndroidBindings<ThreadDetailsView> by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        // The order of these parameters (this fragment as lifecycle owner, then threadId, then
        // outEventId) must match the parameter list declared in the module.
        getKoinScope().get<AndroidBindings<ThreadDetailsView>> { parametersOf(this, threadId, outEventId) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call, onCreateOptionsMenu below is never invoked.
        setHasOptionsMenu(true)
        // Reading bindings here runs both lazy lookups; by onCreate the fragment is attached, so
        // requireActivity() succeeds.
        bindings.setup(mviView)
        lifecycle.addObserver(mviView)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return mviView.createView(inflater, container)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        mviView.onCreateOptionsMenu(menu, inflater)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Undoes the observer registration made in onCreate.
        lifecycle.removeObserver(mviView)
    }
}
