/*
 * Hosts the activity notifications screen as a Koin scoped fragment: it injects the MVI view and
 * its bindings, connects them in onCreate, and lets the view inflate the layout.
 */
package com.prilelin.client.features.notifications.activity

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.platform.argument
import org.koin.android.ext.android.inject
import org.koin.androidx.scope.ScopeFragment
import org.koin.core.parameter.parametersOf

class ActivityNotificationsFragment : ScopeFragment() {
    private val mviView: ActivityNotificationsView by inject {
        parametersOf(requireActivity() as AppCompatActivity, this)
    }

    /**
     * Injection is lazy, so outEventId is read when onCreate first touches bindings, after
     * newInstance has set it.
     */
    private val bindings: AndroidBindings<ActivityNotificationsView> by inject {
        parametersOf(this, outEventId)
    }

    private var outEventId: String? by argument()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bindings.setup(mviView)
        lifecycle.addObserver(mviView)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return mviView.createView(inflater, container)
    }

    /**
     * Removes the view as a lifecycle observer, undoing the registration made in onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()
        lifecycle.removeObserver(mviView)
    }

    companion object {
        fun newInstance(outEventId: String?) = ActivityNotificationsFragment().apply {
            this.outEventId = outEventId
        }
    }
}
