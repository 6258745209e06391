/*
 * Fragment hosting the contacts filter screen. Its MVI view and bindings are injected lazily
 * through Koin, with the filter and outEventId taken from the fragment's delegated properties.
 * onCreate connects the bindings to the view and registers the view as a lifecycle observer, and
 * onCreateView lets the view inflate the layout.
 */
package com.prilelin.client.features.contacts.filter

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.platform.argumentNotNull
import com.prilelin.client.domain.entities.ContactsFilterEntity
import org.koin.android.ext.android.inject
import org.koin.androidx.scope.ScopeFragment
import org.koin.core.parameter.parametersOf

class ContactsFilterFragment : ScopeFragment() {
    /**
     * Lazy: the parameters, including filter, are evaluated on first access, which happens in
     * onCreate.
     */
    private val mviView: ContactsFilterView by inject {
        parametersOf(requireActivity() as AppCompatActivity, this, filter)
    }

    private val bindings: AndroidBindings<ContactsFilterView> by inject {
        parametersOf(this, filter, outEventId)
    }

    /**
     * Both properties must be set before onCreate, as newInstance does, because the injection
     * lambdas read them.
     */
    private var filter: ContactsFilterEntity by argumentNotNull()

    private var outEventId: String by argumentNotNull()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bindings.setup(mviView)
        // The view is removed again in onDestroy.
        lifecycle.addObserver(mviView)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return mviView.createView(inflater, container)
    }

    override fun onDestroy() {
        super.onDestroy()
        lifecycle.removeObserver(mviView)
    }

    companion object {
        fun newInstance(filter: ContactsFilterEntity, outEventId: String): ContactsFilterFragment =
            ContactsFilterFragment().apply {
                this.filter = filter
                this.outEventId = outEventId
            }
    }
}
