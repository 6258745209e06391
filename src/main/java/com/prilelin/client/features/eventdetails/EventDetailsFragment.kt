/*
 * Hosts the event-details screen. newInstance puts the activity id, optional phone event,
 * notification type and out-event id into delegated properties. The fragment passes them as
 * parameters to Koin when it resolves its view and bindings from its own scope. In onCreate the
 * bindings are set up against the view, and the view is registered as a lifecycle observer. View
 * creation and the options menu are then forwarded to that same view.
 */
package com.prilelin.client.features.eventdetails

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
import com.prilelin.client.domain.entities.EventEntity
import com.prilelin.client.domain.entities.NotificationType
import org.koin.android.ext.android.inject
import org.koin.androidx.scope.ScopeFragment
import org.koin.core.parameter.parametersOf

class EventDetailsFragment : ScopeFragment() {
    private var activityId: String by argumentNotNull()
    /**
     * Null when no phone event was supplied. The view is told only whether one exists, while the
     * bindings receive the entity itself.
     */
    private var phoneEvent: EventEntity? by argument()
    private var notificationType: NotificationType? by argument()
    private var outEventId: String? by argument()

    companion object {
        fun newInstance(
            activityId: String,
            phoneEvent: EventEntity?,
            notificationType: NotificationType?,
            outEventId: String?
        ): EventDetailsFragment {
            val eventDetailsFragment = EventDetailsFragment()
            eventDetailsFragment.activityId = activityId
            eventDetailsFragment.phoneEvent = phoneEvent
            eventDetailsFragment.notificationType = notificationType
            eventDetailsFragment.outEventId = outEventId

            return eventDetailsFragment
        }
    }

    /**
     * Resolved lazily on first access, which happens in onCreate, so requireActivity() is already
     * usable there. Because the definition is scoped, later accesses return the same instance and
     * the parameters are ignored.
     */
    private val mviView: EventDetailsView by inject {
        parametersOf(requireActivity() as AppCompatActivity, childFragmentManager, phoneEvent)
    }
    private val bindings: AndroidBindings<EventDetailsView> by inject {
        parametersOf(this, activityId, phoneEvent, notificationType, outEventId)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // Runs before onCreateView, so the bindings are wired to the view before its layout is
        // created.
        bindings.setup(mviView)
        // onDestroy removes it again.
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
        lifecycle.removeObserver(mviView)
    }
}
