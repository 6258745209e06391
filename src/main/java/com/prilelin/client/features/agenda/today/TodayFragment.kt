/*
 * Hosts the today agenda screen. newInstance stores the widget list and the incoming event id.
 * onCreate then resolves the scoped bindings with those values and connects the view to the
 * feature. The view observes the fragment lifecycle from onCreate until onDestroy.
 */
package com.prilelin.client.features.agenda.today

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.platform.argumentNotNull
import com.prilelin.client.domain.entities.TodayWidgetEntity
import org.koin.android.ext.android.inject
import org.koin.androidx.scope.ScopeFragment
import org.koin.core.parameter.parametersOf

class TodayFragment : ScopeFragment() {

    private val mviView: TodayView by inject()
    /**
     * Resolved lazily on first access in onCreate, after newInstance has set the arguments. The
     * parameter order here must match the destructuring in todayModule.
     */
    private val bindings: AndroidBindings<TodayView> by inject {
        parametersOf(this, widgets, inEventId)
    }
    private var widgets: List<TodayWidgetEntity> by argumentNotNull()
    private var inEventId: String by argumentNotNull()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Bindings are set up before the view starts observing the lifecycle.
        bindings.setup(mviView)
        lifecycle.addObserver(mviView)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return mviView.createView(inflater, container)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Undoes the addObserver call made in onCreate.
        lifecycle.removeObserver(mviView)
    }

    companion object {
        fun newInstance(widgets: List<TodayWidgetEntity>, inEventId: String): TodayFragment {
            return TodayFragment().also {
                it.widgets = widgets
                it.inEventId = inEventId
            }
        }
    }
}
