/*
 * Hosts the webform response details screen using Koin-injected parts. newInstance stores the
 * webform, users, response and optional outEventId as arguments. The view and bindings are
 * injected lazily and read those arguments the first time they are used. onCreate wires the
 * bindings to the view, onCreateView lets the view inflate its layout, and onDestroy unregisters
 * the view.
 */
package com.prilelin.client.features.webformrespond.page

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.platform.argument
import com.prilelin.client.common.platform.argumentNotNull
import com.prilelin.client.domain.entities.UserEntity
import com.prilelin.client.domain.entities.WebformEntity
import com.prilelin.client.domain.entities.WebformResponseEntity

import org.koin.android.ext.android.inject
import org.koin.androidx.scope.ScopeFragment
import org.koin.core.parameter.parametersOf

class WebformRespondDetailsFragment: ScopeFragment() {

    /**
     * The view is created with childFragmentManager so that it can host nested fragments.
     */
    private val mviView: WebformRespondDetailsView by inject() {
        parametersOf(childFragmentManager)
    }

    /**
     * Resolved on first use in onCreate, so the arguments must already be set, as newInstance
     * does. The parameters are passed by position.
     */
    private val bindings: AndroidBindings<WebformRespondDetailsView> by inject() {
        parametersOf(this, webform, users, respond, outEventId)
    }

    private var webform: WebformEntity by argumentNotNull()
    private var users: List<UserEntity> by argumentNotNull()
    private var respond: WebformResponseEntity by argumentNotNull()
    /**
     * Only outEventId may be absent. Without it, response updates raise no shared event.
     */
    private var outEventId: String? by argument()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The bindings are set up before the view starts observing the lifecycle, so state and
        // events are wired first.
        bindings.setup(mviView)
        lifecycle.addObserver(mviView)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return mviView.createView(inflater, container)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The view stops observing only after super.onDestroy() has run.
        lifecycle.removeObserver(mviView)
    }

    companion object {
        fun newInstance(
            webform: WebformEntity,
            users: List<UserEntity>,
            respond: WebformResponseEntity,
            outEventId: String?
        ): WebformRespondDetailsFragment {
            return WebformRespondDetailsFragment().apply {
                this.webform = webform
                this.users = users
                this.respond = respond
                this.outEventId = outEventId
            }
        }
    }

}
