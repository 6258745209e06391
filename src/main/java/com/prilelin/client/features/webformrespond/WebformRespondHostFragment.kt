/*
 * Hosts the webform-respond screen. newInstance stores the webform, its responses, the current
 * respond and an optional outEventId in argument delegates. onCreate resolves a view and bindings
 * from this fragment's Koin scope, connects them, and registers the view as a lifecycle observer
 * until onDestroy.
 */
package com.prilelin.client.features.webformrespond

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.platform.argument
import com.prilelin.client.common.platform.argumentNotNull
import com.prilelin.client.domain.entities.WebformEntity
import com.prilelin.client.domain.entities.WebformResponseEntity
import org.koin.android.ext.android.inject
import org.koin.androidx.scope.ScopeFragment
import org.koin.core.parameter.parametersOf

class WebformRespondHostFragment : ScopeFragment() {

    /**
     * Resolved lazily on first access, so requireActivity() and outEventId are read only once
     * onCreate touches it. Within this fragment's scope the scoped definition returns the same
     * instance.
     */
    private val mviView: WebformRespondHostView by inject {
        parametersOf(requireActivity() as AppCompatActivity, this, outEventId) }
    /**
     * Also lazy, so the three non-null arguments must be assigned before onCreate; newInstance
     * does this at construction.
     */
    private val bindings: AndroidBindings<WebformRespondHostView> by inject {
        parametersOf(this, webform, responses, respond) }

    private var webform: WebformEntity by argumentNotNull()
    private var responses: List<WebformResponseEntity> by argumentNotNull()
    private var respond: WebformResponseEntity by argumentNotNull()
    private var outEventId: String? by argument()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Bindings are connected to the view before the view is added as a lifecycle observer.
        bindings.setup(mviView)
        lifecycle.addObserver(mviView)
    }

    /**
     * The view builds its own layout from the inflater and container.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        mviView.createView(inflater, container)

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the addObserver call in onCreate, so the scoped view stops receiving this
        // fragment's lifecycle events.
        lifecycle.removeObserver(mviView)
    }

    companion object {
        /**
         * outEventId may be null; it reaches the pager adapter through the view definition.
         */
        fun newInstance(
            webform: WebformEntity,
            responses: List<WebformResponseEntity>,
            respond: WebformResponseEntity,
            outEventId: String?
        ) =
            WebformRespondHostFragment().apply {
                this.webform = webform
                this.responses = responses
                this.respond = respond
                this.outEventId = outEventId
            }
    }
}
