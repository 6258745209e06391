/*
 * Hosts the live profile screen as a Koin-scoped fragment: it gets a LiveProfileView and its
 * AndroidBindings from the fragment scope, connects them in onCreate, and hands view creation and
 * the options menu to the view. The view also observes the fragment lifecycle from onCreate until
 * onDestroy.
 */
package com.prilelin.client.features.liveprofile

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

class LiveProfileFragment : ScopeFragment() {

    private val mviView by inject<LiveProfileView> {
        parametersOf(requireActivity() as AppCompatActivity, childFragmentManager)
    }

    /**
     * Lazy, so its parameters are read on first access in onCreate; socialProfileLink must already
     * be set by then, as newInstance does.
     */
    private val bindings by inject<AndroidBindings<LiveProfileView>> {
        parametersOf(this, socialProfileLink, outEventId)
    }

    private var socialProfileLink: String by argumentNotNull()
    private var outEventId: String? by argument()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bindings.setup(mviView)
        // Without this the fragment's onCreateOptionsMenu is not called, and the view gets no
        // menu.
        setHasOptionsMenu(true)
        lifecycle.addObserver(mviView)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        mviView.createView(inflater, container)

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        mviView.onCreateOptionsMenu(menu, inflater)
    }

    override fun onDestroy() {
        super.onDestroy()
        lifecycle.removeObserver(mviView)
    }

    companion object {
        fun newInstance(socialProfileLink: String, outEventId: String?): LiveProfileFragment {
            return LiveProfileFragment().apply {
                this.socialProfileLink = socialProfileLink
                this.outEventId = outEventId
            }
        }
    }
}
