/*
 * Hosts the tag page in a Koin fragment scope. newInstance sets the preselected tag and outEventId
 * through the argument delegates. onCreate resolves the scoped bindings with this fragment and
 * those values, attaches them to the view, and keeps the view observing the lifecycle until
 * onDestroy.
 */
package com.prilelin.client.features.contacts.filter.tags

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.platform.argument
import com.prilelin.client.common.platform.argumentNotNull
import com.prilelin.client.domain.entities.TagEntity
import org.koin.android.ext.android.inject
import org.koin.androidx.scope.ScopeFragment
import org.koin.core.parameter.parametersOf

class ContactsTagsFragment : ScopeFragment() {

    /**
     * Scoped, so this same view instance is the one the bindings attach to.
     */
    private val mviView by inject<ContactsTagsView>()

    /**
     * Resolved lazily on first use in onCreate, after newInstance has set the arguments it reads.
     */
    private val bindings by inject<AndroidBindings<ContactsTagsView>> { parametersOf(this, tag, outEventId) }

    // Null means nothing is preselected.
    private var tag: TagEntity? by argument()

    private var outEventId: String by argumentNotNull()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This is the first access to bindings, so tag and outEventId must already be set.
        bindings.setup(mviView)
        lifecycle.addObserver(mviView)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = mviView.createView(inflater, container)

    override fun onDestroy() {
        super.onDestroy()
        // Undoes the addObserver call from onCreate.
        lifecycle.removeObserver(mviView)
    }

    companion object {
        fun newInstance(tag: TagEntity?, outEventId: String): ContactsTagsFragment =
            ContactsTagsFragment().apply {
                this.tag = tag
                this.outEventId = outEventId
            }
    }
}
