/*
 * Hosts the contact reminder screen. It builds its MVI view and its bindings lazily from its Koin
 * fragment scope, passing along the outEventId given to newInstance. onCreate sets the bindings up
 * on the view, turns on the options menu and registers the view as a lifecycle observer, which
 * onDestroy removes again. Creating the view and the menu is handed to the MVI view.
 */
package com.prilelin.client.features.contactreminder

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.platform.argumentNotNull
import kotlin.LazyThreadSafetyMode
import org.koin.android.ext.android.getKoinScope
import org.koin.androidx.scope.ScopeFragment
import org.koin.core.parameter.parametersOf

class ContactReminderFragment : ScopeFragment() {

    companion object {
        fun newInstance(outEventId: String): ContactReminderFragment {
            val fragment = ContactReminderFragment()
            fragment.outEventId = outEventId
            return fragment
        }
    }

    private val mviView: ContactReminderView by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        // The first access must come once the fragment is attached: requireActivity throws before
        // that, and the cast fails if the host is not an AppCompatActivity.
        getKoinScope().get<ContactReminderView> { parametersOf(requireActivity() as AppCompatActivity) }
    }
    private val bindings: AndroidBindings<ContactReminderView> by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        // The parameters are the lifecycle owner and then the event id, in the order the module's
        // bindings definition destructures them.
        getKoinScope().get<AndroidBindings<ContactReminderView>> { parametersOf(this, outEventId) }
    }

    private var outEventId: String by argumentNotNull()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This first touches both lazy properties, so the view and the bindings are created here,
        // before the menu and the lifecycle observer are set up.
        bindings.setup(mviView)
        setHasOptionsMenu(true)
        lifecycle.addObserver(mviView)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return mviView.createView(inflater, container)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        mviView.onCreateOptionsMenu(menu, inflater)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Paired with addObserver in onCreate, so the view stops getting lifecycle events from
        // this fragment.
        lifecycle.removeObserver(mviView)
    }
}
