/*
 * Hosts the calendar screen. A Koin-scoped CalendarView draws it and observes the fragment
 * lifecycle. Injected bindings connect that view to the calendar features, using the event id that
 * newInstance puts into the fragment.
 */
package com.prilelin.client.features.agenda.calendar

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.platform.argumentNotNull
import org.koin.android.ext.android.inject
import org.koin.androidx.scope.ScopeFragment
import org.koin.core.parameter.parametersOf

class CalendarFragment : ScopeFragment() {

    private val mviView: CalendarView by inject { parametersOf(childFragmentManager) }
    private val bindings: AndroidBindings<CalendarView> by inject {
        parametersOf(this, inEventId)
    }
    private var inEventId: String by argumentNotNull()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This first use of the lazy injections resolves both scoped objects, so inEventId must
        // already be set, as newInstance does.
        bindings.setup(mviView)

        lifecycle.apply {
            addObserver(mviView)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = mviView.createView(inflater, container)

    override fun onDestroy() {
        super.onDestroy()
        // Detaches the view so it receives no more lifecycle events after this fragment is
        // destroyed.
        lifecycle.removeObserver(mviView)
    }

    companion object {
        fun newInstance(inEventId: String) =
            CalendarFragment().apply {
                this.inEventId = inEventId
            }
    }
}
