/*
 * Hosts the webform details screen, building its view and bindings from this fragment's Koin
 * scope. newInstance stores the webform, optional response id and outgoing event id through
 * argument delegates, and those values are handed to the bindings when they are first resolved.
 * onCreate resolves and sets up the bindings, then registers the view as a lifecycle observer.
 * onDestroy removes that observer again.
 */
package com.prilelin.client.features.webformdetails

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.platform.argument
import com.prilelin.client.common.platform.argumentNotNull
import com.prilelin.client.domain.entities.WebformEntity
import org.koin.android.ext.android.inject
import org.koin.androidx.scope.ScopeFragment
import org.koin.core.parameter.parametersOf

class WebformDetailsFragment : ScopeFragment() {

    companion object {

        fun newInstance(
            webform: WebformEntity,
            responseId: String?,
            outEventId: String
        ): WebformDetailsFragment =
            WebformDetailsFragment().also {
                it.webform = webform
                it.responseId = responseId
                it.outEventId = outEventId
            }
    }

    private var webform by argumentNotNull<WebformEntity>()
    private var responseId by argument<String?>()
    private var outEventId by argumentNotNull<String>()

    /**
     * Resolved lazily on first access. requireActivity fails unless the fragment is attached,
     * which holds by onCreate.
     */
    private val mviView: WebformDetailsView by inject {
        parametersOf(requireActivity() as AppCompatActivity, childFragmentManager)
    }

    /**
     * Also lazy, so the argument delegates are read only when onCreate first touches bindings.
     * This fragment is passed as the lifecycle owner.
     */
    private val bindings: AndroidBindings<WebformDetailsView> by inject {
        parametersOf(this, webform, responseId, outEventId)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // This first access builds the bindings and runs their init block. setup then adds the
        // state and UI event links.
        bindings.setup(mviView)
        lifecycle.addObserver(mviView)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        mviView.createView(inflater, container)

    override fun onDestroy() {
        super.onDestroy()
        lifecycle.removeObserver(mviView)
    }
}
