/*
 * Hosts the screen for choosing a deal pipeline. It is built from an MVI view and its bindings,
 * and both come from this fragment's Koin scope. newInstance stores the launch values through the
 * argument delegates. The injections are lazy, so they read those values only when first used. The
 * view gets the activity, type and back-navigation flag, and the bindings get the contact, type,
 * stuck flag and outEventId.
 */
package com.prilelin.client.features.choosedealpipeline

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.platform.argument
import com.prilelin.client.common.platform.argumentNotNull
import com.prilelin.client.domain.entities.ChoosePipelineType
import com.prilelin.client.domain.entities.ContactEntity
import org.koin.android.ext.android.inject
import org.koin.androidx.scope.ScopeFragment
import org.koin.core.parameter.parametersOf

class ChooseDealPipelineFragment: ScopeFragment() {

    /**
     * Resolved on first access in onCreate, after newInstance has set the arguments; the cast
     * fails if the host activity is not an AppCompatActivity.
     */
    private val mviView: ChooseDealPipelineView by inject { parametersOf(requireActivity() as AppCompatActivity, type, hasNavigateBack) }
    private val bindings: AndroidBindings<ChooseDealPipelineView> by inject { parametersOf(this, contact, type, stuck, outEventId) }
    private var contact: ContactEntity? by argument()
    private var type: ChoosePipelineType by argumentNotNull()
    private var hasNavigateBack: Boolean by argumentNotNull()
    private var stuck: Boolean by argumentNotNull()
    private var outEventId: String? by argument()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Connects the bindings to the view before the view observes the lifecycle; the view's
        // layout is only created later, in onCreateView.
        bindings.setup(mviView)
        lifecycle.addObserver(mviView)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return mviView.createView(inflater, container)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes the observer that onCreate added, so the two calls stay paired.
        lifecycle.removeObserver(mviView)
    }

    companion object {

        /**
         * contact and outEventId may be null, while type, hasNavigateBack and stuck go through the
         * not-null delegate.
         */
        fun newInstance(
            contact: ContactEntity?,
            type: ChoosePipelineType,
            hasNavigateBack: Boolean,
            stuck: Boolean,
            outEventId: String?
        ): ChooseDealPipelineFragment =
            ChooseDealPipelineFragment().apply {
                this.outEventId = outEventId
                this.type = type
                this.hasNavigateBack = hasNavigateBack
                this.stuck = stuck
                this.contact = contact
            }

    }

}
