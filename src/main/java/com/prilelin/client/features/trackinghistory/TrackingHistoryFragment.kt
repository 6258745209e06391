/*
 * Hosts the tracking history screen by resolving a view and its bindings from the fragment's Koin
 * scope and tying them to the fragment lifecycle. The view receives the host activity and the
 * child fragment manager, while the bindings receive the fragment as lifecycle owner plus the four
 * values set through newInstance. onCreate connects the bindings to the view and registers the
 * view as a lifecycle observer, and onDestroy unregisters it. The argument values must be set
 * before onCreate, because the bindings are built on their first access there.
 */
package com.prilelin.client.features.trackinghistory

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
import org.koin.androidx.scope.ScopeFragment
import org.koin.android.ext.android.getKoinScope
import org.koin.core.parameter.parametersOf

class TrackingHistoryFragment : ScopeFragment() {

    /**
     * Lazy, so resolution waits until onCreate, when requireActivity succeeds; the cast throws if
     * the host is not an AppCompatActivity.
     */
    private val mviView: TrackingHistoryView by lazy {
        getKoinScope().get<TrackingHistoryView> {
            parametersOf(requireActivity() as AppCompatActivity, childFragmentManager)
        }
    }

    private val bindings: AndroidBindings<TrackingHistoryView> by lazy {
        // Parameter order must match the destructuring in trackingHistoryModule: owner, messageId,
        // trackedId, messageSubject, outEventId.
        getKoinScope().get<AndroidBindings<TrackingHistoryView>> { parametersOf(this, messageId, trackedId, messageSubject, outEventId) }
    }

    private var messageId: String? by argument()
    private var trackedId: String by argumentNotNull()
    private var messageSubject: String by argumentNotNull()
    private var outEventId: String? by argument()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call, onCreateOptionsMenu is not invoked and the view never builds its
        // menu.
        setHasOptionsMenu(true)
        // First access here resolves both lazy properties, the bindings first and then the view.
        bindings.setup(mviView)
        lifecycle.addObserver(mviView)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = mviView.createView(inflater, container)

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        mviView.onCreateOptionsMenu(menu, inflater)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Undoes the addObserver from onCreate.
        lifecycle.removeObserver(mviView)
    }

    companion object {
        fun newInstance(messageId: String?, trackedId: String, messageSubject: String, outEventId: String?) =
            TrackingHistoryFragment().apply {
                this.messageId = messageId
                this.trackedId = trackedId
                this.messageSubject = messageSubject
                this.outEventId = outEventId
            }
    }
}
