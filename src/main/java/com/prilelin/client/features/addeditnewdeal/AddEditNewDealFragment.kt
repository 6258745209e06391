/*
 * Hosts the add/edit new-deal screen as a Koin-scoped fragment that hands view creation, the
 * options menu and lifecycle events to an injected MVI view. newInstance stores the screen
 * parameters through argument delegates. In onCreate, the lazily injected view and bindings are
 * resolved with those stored values, the bindings are set up with the view, and the view then
 * observes the fragment lifecycle until onDestroy.
 */
package com.prilelin.client.features.addeditnewdeal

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
import com.prilelin.client.domain.entities.NewDealPipelineEntity
import com.prilelin.client.domain.entities.NewDealStageEntity
import com.prilelin.client.domain.entities.RelatedContactEntity
import com.prilelin.client.domain.entities.ScreenType
import org.koin.android.ext.android.inject
import org.koin.androidx.scope.ScopeFragment
import org.koin.core.parameter.parametersOf

class AddEditNewDealFragment : ScopeFragment() {

    /**
     * The inject delegate is lazy, so this parameter lambda first runs when onCreate touches the
     * property. By then requireActivity() has an attached activity and screenType has already been
     * set.
     */
    private val mviView: AddEditNewDealView by inject { parametersOf(requireActivity() as AppCompatActivity, childFragmentManager, screenType) }
    /**
     * This is also resolved lazily in onCreate. The bundle is built from the argument values at
     * that moment, so later reassignments of those properties do not reach the bindings.
     */
    private val bindings: AndroidBindings<AddEditNewDealView> by inject {
        parametersOf(
            this,
            screenType,
            AddEditNewDealBundle(activityId, contact, pipeline, stage, backToDetails, convertWorkflow),
            outEventId,
            inEventId
        )
    }

    private var screenType: ScreenType by argumentNotNull()
    private var activityId: String? by argument()
    private var contact: RelatedContactEntity? by argument()
    private var pipeline: NewDealPipelineEntity? by argument()
    private var stage: NewDealStageEntity? by argument()
    private var backToDetails: Boolean by argumentNotNull()
    private var convertWorkflow: Boolean by argumentNotNull()
    private var outEventId: String? by argument()
    private var inEventId: String? by argument()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call Android does not invoke onCreateOptionsMenu, and the view would never
        // get to populate the menu.
        setHasOptionsMenu(true)
        // The receiver is evaluated before the argument, so bindings is injected before mviView,
        // and setup then connects the two.
        bindings.setup(mviView)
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

    companion object {
        fun newInstance(
            screenType: ScreenType,
            activityId: String?,
            contact: RelatedContactEntity?,
            pipeline: NewDealPipelineEntity?,
            stage: NewDealStageEntity?,
            backToDetails: Boolean,
            convertWorkflow: Boolean,
            outEventId: String?,
            inEventId: String?
        ): AddEditNewDealFragment {
            // apply assigns every argument before the fragment is returned, so all values are
            // stored before the system calls onCreate and the lazy injections read them.
            return AddEditNewDealFragment().apply {
                this.screenType = screenType
                this.activityId = activityId
                this.contact = contact
                this.pipeline = pipeline
                this.stage = stage
                this.backToDetails = backToDetails
                this.convertWorkflow = convertWorkflow
                this.outEventId = outEventId
                this.inEventId = inEventId
            }
        }
    }
}
