/*
 * Hosts the add/edit deal screen in a fragment with its own Koin scope. newInstance stores the
 * arguments, and the view and bindings read them when they are first injected. onCreate sets up
 * the bindings with the view and adds the view as a lifecycle observer. View creation and the
 * options menu are handed to the same view, and onDestroy removes the observer.
 */
package com.prilelin.client.features.addeditdeal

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
import com.prilelin.client.domain.entities.DealStageEntity
import com.prilelin.client.domain.entities.PipelineEntity
import com.prilelin.client.domain.entities.RelatedContactEntity
import com.prilelin.client.domain.entities.ScreenType
import org.koin.android.ext.android.inject
import org.koin.androidx.scope.ScopeFragment
import org.koin.core.parameter.parametersOf

class AddEditDealFragment : ScopeFragment() {

  companion object {
    /**
     * Each assignment goes through a delegated argument property. screenType and the two flags
     * need a value, while the other arguments may be null.
     */
    fun newInstance(
        screenType: ScreenType,
        activityId: String?,
        contact: RelatedContactEntity?,
        pipeline: PipelineEntity?,
        stage: DealStageEntity?,
        backToDetails: Boolean,
        convertWorkflow: Boolean,
        outEventId: String?,
        inEventId: String?
    ) = AddEditDealFragment().apply {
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

  /**
   * Koin's inject is lazy, so this runs on first use in onCreate. At that point requireActivity
   * succeeds and the arguments are already set.
   */
  private val mviView: AddEditDealView by inject { parametersOf(requireActivity() as AppCompatActivity, childFragmentManager, screenType) }
  private val bindings: AndroidBindings<AddEditDealView> by inject {
    // The bundle is built once, on first access. Argument changes made after that do not reach the
    // bindings.
    parametersOf(
        this, screenType, AddEditDealBundle(activityId, contact, pipeline, stage, backToDetails, convertWorkflow),
        outEventId, inEventId
    )
  }

  private var screenType: ScreenType by argumentNotNull()
  private var activityId: String? by argument()
  private var contact: RelatedContactEntity? by argument()
  private var pipeline: PipelineEntity? by argument()
  private var stage: DealStageEntity? by argument()
  private var backToDetails: Boolean by argumentNotNull()
  private var convertWorkflow: Boolean by argumentNotNull()
  private var outEventId: String? by argument()
  private var inEventId: String? by argument()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Without this, the framework does not call onCreateOptionsMenu, so the view would never get
    // to fill the menu.
    setHasOptionsMenu(true)
    bindings.setup(mviView)
    lifecycle.addObserver(mviView)
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
      mviView.createView(inflater, container)

  override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
    mviView.onCreateOptionsMenu(menu, inflater)
  }

  override fun onDestroy() {
    super.onDestroy()
    // Matches the addObserver call in onCreate, so the view no longer gets lifecycle events after
    // the fragment is destroyed.
    lifecycle.removeObserver(mviView)
  }
}
