/*
 * Hosts the choose-pipeline screen by pairing a ChoosePipelineView with bindings, both resolved
 * from this fragment's Koin scope. The four argument properties feed the Koin parameters, so
 * newInstance must set them before the fragment is used. onCreate connects the bindings to the
 * view and registers the view as a lifecycle observer. onDestroy removes that observer again.
 */
package com.prilelin.client.features.choosepipeline

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.platform.argument
import com.prilelin.client.common.platform.argumentNotNull
import com.prilelin.client.domain.entities.UserEntity
import org.koin.android.ext.android.inject
import org.koin.androidx.scope.ScopeFragment
import org.koin.core.parameter.parametersOf

class ChoosePipelineFragment : ScopeFragment() {

    private var outEventId: String? by argument()
    private var hasNavigateBack: Boolean by argumentNotNull()
    private var stuck: Boolean by argumentNotNull()
    private var assignedTo: UserEntity? by argument()

    /**
     * The inject delegate is lazy, so this lambda first runs when onCreate reads the property; by
     * then the fragment is attached and requireActivity() can return the activity.
     */
    private val mviView: ChoosePipelineView by inject { parametersOf(requireActivity() as AppCompatActivity, hasNavigateBack) }
    /**
     * Passes the fragment itself as the LifecycleOwner that the module's bindings factory expects.
     */
    private val bindings: AndroidBindings<ChoosePipelineView> by inject { parametersOf(this, stuck, assignedTo, outEventId) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reading bindings here also reads stuck, assignedTo and outEventId for the first time, so
        // these must be set by newInstance.
        bindings.setup(mviView)
        lifecycle.addObserver(mviView)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            mviView.createView(inflater, container)

    override fun onDestroy() {
        super.onDestroy()
        // Balances the addObserver call in onCreate.
        lifecycle.removeObserver(mviView)
    }

    companion object {

        fun newInstance(
                outEventId: String?,
                hasNavigateBack: Boolean,
                stuck: Boolean,
                assignedTo: UserEntity?
        ) = ChoosePipelineFragment().apply {
            this.outEventId = outEventId
            this.hasNavigateBack = hasNavigateBack
            this.stuck = stuck
            this.assignedTo = assignedTo
        }

    }

}
