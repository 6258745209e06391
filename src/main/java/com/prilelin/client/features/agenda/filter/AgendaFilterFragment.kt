/*
 * Hosts the agenda filter screen as a Koin-scoped fragment. It resolves its MVI view and bindings
 * lazily from the Koin scope and connects them in onCreate, before onCreateView asks the view to
 * inflate. The view observes the fragment lifecycle from onCreate until onDestroy.
 */
package com.prilelin.client.features.agenda.filter

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.platform.argumentNotNull
import kotlin.LazyThreadSafetyMode
import org.koin.android.ext.android.getKoinScope
import org.koin.androidx.scope.ScopeFragment
import org.koin.core.parameter.parametersOf

class AgendaFilterFragment : ScopeFragment() {
    companion object {
        fun newInstance(outEventId: String) = AgendaFilterFragment().apply {
            this.outEventId = outEventId
        }
    }

    private var outEventId: String by argumentNotNull()

    private val mviView: AgendaFilterView by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        getKoinScope().get<AgendaFilterView> { parametersOf(requireActivity() as AppCompatActivity) }
    }

    @Suppress("UNCHECKED_CAST")
    private val bindings: AndroidBindings<AgendaFilterView> by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        // Koin returns the bindings typed as AndroidBindings<*>, so the cast is unchecked. The
        // fragment is passed as the lifecycle owner, together with outEventId.
        getKoinScope().get<AndroidBindings<*>> { parametersOf(this, outEventId) } as AndroidBindings<AgendaFilterView>
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Binding happens here, before onCreateView, so state flows into the view as soon as it
        // creates its layout.
        bindings.setup(mviView)

        lifecycle.addObserver(mviView)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return mviView.createView(inflater, container)
    }

    override fun onDestroy() {
        super.onDestroy()

        lifecycle.removeObserver(mviView)
    }
}
