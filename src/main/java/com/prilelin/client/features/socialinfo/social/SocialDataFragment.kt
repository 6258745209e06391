/*
 * Hosts the social-data screen as a Koin-scoped fragment whose MVI view and bindings are both
 * injected lazily. newInstance stores contactId and outEventId as fragment arguments. They are
 * read back when the bindings are first resolved in onCreate, and passed to Koin with the fragment
 * as lifecycle owner. The view is built with the activity and the child fragment manager. onCreate
 * connects the bindings to the view before any view is inflated. The view observes the fragment's
 * lifecycle from onCreate until onDestroy.
 */
package com.prilelin.client.features.socialinfo.social

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.platform.argument
import com.prilelin.client.common.platform.argumentNotNull
import org.koin.android.ext.android.inject
import org.koin.androidx.scope.ScopeFragment
import org.koin.core.parameter.parametersOf

internal class SocialDataFragment: ScopeFragment() {

    companion object {
        /**
         * Creating the fragment through this factory sets the non-null contactId argument that the
         * bindings need when they are injected.
         */
        fun newInstance(contactId: String, outEventId: String?) = SocialDataFragment().apply {
            this.contactId = contactId
            this.outEventId = outEventId
        }
    }

    private val mviView by inject<SocialDataView> {
        parametersOf(requireActivity() as AppCompatActivity, childFragmentManager)
    }

    private val bindings by inject<AndroidBindings<SocialDataView>> {
        parametersOf(this, contactId, outEventId)
    }

    private var contactId : String by argumentNotNull()
    private var outEventId : String? by argument()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This first access resolves both lazy injections, so the arguments and the attached
        // activity must already be available at this point.
        bindings.setup(mviView)
        lifecycle.addObserver(mviView)
    }

    /**
     * The injected view inflates its own layout, and its setup has already run in onCreate.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = mviView.createView(inflater, container)

    override fun onDestroy() {
        super.onDestroy()
        lifecycle.removeObserver(mviView)
    }
}
