/*
 * Hosts the daily alert notifications screen. The view and bindings are injected from the
 * fragment's Koin scope, and the optional outEventId argument is passed to the bindings. onCreate
 * connects the bindings to the view and registers the view as a lifecycle observer, which
 * onDestroy removes. The view also builds the layout.
 */
package com.prilelin.client.features.notifications.dailyalert

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.platform.argument
import org.koin.android.ext.android.inject
import org.koin.core.parameter.parametersOf
import org.koin.androidx.scope.ScopeFragment

class DailyAlertNotificationsFragment : ScopeFragment() {

    private val mviView: DailyAlertNotificationsView by inject {
        parametersOf(requireActivity() as AppCompatActivity, this)
    }

    /**
     * inject is lazy, so outEventId is read only when bindings is first used in onCreate. The
     * argument must be set beforehand, as newInstance does.
     */
    private val bindings: AndroidBindings<DailyAlertNotificationsView> by inject {
        parametersOf(this, outEventId)
    }

    private var outEventId: String? by argument()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Setup runs before the observer is added and before onCreateView asks the view for its
        // layout.
        bindings.setup(mviView)
        lifecycle.addObserver(mviView)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = mviView.createView(inflater, container)

    override fun onDestroy() {
        super.onDestroy()
        lifecycle.removeObserver(mviView)
    }

    companion object {
        fun newInstance(outEventId: String?) = DailyAlertNotificationsFragment().apply {
            this.outEventId = outEventId
        }
    }
}
