/*
 * Shows a tag-choosing screen whose view and bindings come from this fragment's Koin scope.
 * newInstance stores the tag list and an event id as arguments, and onCreate resolves the bindings
 * with them, wires the bindings to the view, and registers the view as a lifecycle observer until
 * onDestroy. View creation and the options menu are handed to the same view.
 */
package com.prilelin.client.features.choosetags

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.platform.argumentNotNull
import com.prilelin.client.domain.entities.TagEntity
import kotlin.LazyThreadSafetyMode
import org.koin.android.ext.android.getKoinScope
import org.koin.core.parameter.parametersOf
import org.koin.androidx.scope.ScopeFragment

class ChooseTagsFragment : ScopeFragment() {
    private val mviView: ChooseTagsView by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        // Resolved lazily, so requireActivity is only called after the fragment is attached.
        getKoinScope().get<ChooseTagsView> { parametersOf(requireActivity() as AppCompatActivity) }
    }

    private val bindings: AndroidBindings<ChooseTagsView> by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        // This fragment is passed as the lifecycle owner, and reading tags and outEventId here
        // requires newInstance to have set them.
        getKoinScope().get<AndroidBindings<ChooseTagsView>> { parametersOf(this, tags, outEventId) }
    }

    private var tags by argumentNotNull<List<TagEntity>>()

    private var outEventId by argumentNotNull<String>()

    companion object {
        fun newInstance(tags: List<TagEntity>, outEventId: String) = ChooseTagsFragment().apply {
            this.tags = tags
            this.outEventId = outEventId
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The first use of both lazy properties happens here.
        bindings.setup(mviView)

        // Without this call, onCreateOptionsMenu is not invoked.
        setHasOptionsMenu(true)

        // onDestroy removes the same instance.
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
