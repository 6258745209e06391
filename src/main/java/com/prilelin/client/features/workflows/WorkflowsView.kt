/*
 * Renders a contact's workflows screen from the stream of ViewModel states and sends user actions
 * back as UiEvent values through uiEvents. bindViews wires everything once: each binding
 * subscribes to states, narrows it with map or distinctUntilChanged to the fields it needs, and
 * adds the subscription to disposeBag. The main list, three bottom-sheet list dialogs, a
 * confirmation AlertDialog and two indefinite snackbars each follow their own ViewModel fields, so
 * the state decides when they appear, and taps or cancels go back as events. onPause closes the
 * snackbars and onDestroy closes the confirmation dialog.
 */
package com.prilelin.client.features.workflows

import android.app.AlertDialog
import android.content.Context
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.view.dip
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.removeItemDecorations
import com.google.android.material.snackbar.Snackbar
import com.hannesdorfmann.adapterdelegates4.dsl.adapterDelegate
import com.jakewharton.rxbinding3.view.visibility
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.HasMenu
import com.prilelin.client.common.platform.didSet
import com.prilelin.client.common.platform.recyclerview.workflowPipelineItemDelegate
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.common.platform.recyclerview.adapters.PipelineLostReasonItem
import com.prilelin.client.common.platform.recyclerview.adapters.PipelineStageItem
import com.prilelin.client.common.platform.recyclerview.adapters.SimpleTextAdapter
import com.prilelin.client.common.platform.recyclerview.decorations.CommonListPaddingDecoration
import com.prilelin.client.common.platform.recyclerview.decorations.PaddingItemDecoration
import com.prilelin.client.common.platform.ui.ListBottomDialogFragment
import com.prilelin.client.common.vendor.mvicore.MviCoreView
import com.prilelin.client.domain.entities.ContactsPipelineEntity
import com.prilelin.client.domain.entities.PipelineLostReasonEntity
import com.prilelin.client.domain.entities.UserEntity
import com.prilelin.client.domain.entities.WorkflowPipelineEntity
import com.prilelin.client.domain.entities.WorkflowStageEntity
import com.prilelin.client.domain.errors.AppError
import io.reactivex.rxkotlin.addTo
import kotlinx.collections.equalTo

/**
 * MviCoreView supplies the states stream, the uiEvents consumer and disposeBag used by every
 * binding below; fragmentManager is used here only to show the bottom dialogs.
 */
class WorkflowsView(
    activity: AppCompatActivity,
    private val fragmentManager: FragmentManager
) : MviCoreView<WorkflowsView.UiEvent, WorkflowsView.ViewModel>(), HasMenu {

    /**
     * Fragment tags passed to dialog.show, one per bottom dialog, so each shown dialog has its own
     * tag.
     */
    private companion object {
        const val TAG_WORKFLOW_PIPELINES = "tag:workflow_pipelines"
        const val TAG_PIPELINE_STAGES = "tag:pipeline_stages"
        const val TAG_PIPELINE_LOST_REASONS = "tag:pipeline_lost_reasons"
    }

    /**
     * Held so that a state with wantRemoveFromWorkflow false, or onDestroy, can dismiss the dialog
     * currently showing.
     */
    private var removeFromWorkflowDialog: AlertDialog? = null

    /**
     * Error snackbar currently shown, or null; configureNotifications replaces or clears it and
     * onPause drops it.
     */
    private var notificationsError: Snackbar? = null

    /**
     * Success snackbar currently shown, or null; its isShown is checked before a new one is made
     * so two don't stack.
     */
    private var notificationsExitWorkflowSuccessful: Snackbar? = null

    private var toolbar: Any by ToolbarDelegate(activity, this)

    /**
     * The setter runs on each assignment: old decorations are removed first so padding does not
     * pile up if a list is assigned again, and with no item animator the full refresh below
     * redraws rows without change animations.
     */
    private var listWorkflows: RecyclerView by didSet {
        it.removeItemDecorations()
        it.addItemDecoration(ListPaddingDecoration())
        it.itemAnimator = null
        // The adapter picks a delegate by item type; active and final rows share the pipelines
        // layout but use their own matcher, inflater and binder, and the binders get this view so
        // their taps reach uiEvents.
        val adapter = HeterogeneousAdapter().apply {
            // Each pipeline of a row shows its stage, dates and undo; their own taps report that
            // pipeline.
            addDelegate(
                adapterDelegate<ActiveWorkflowsItem, HeterogeneousAdapter.Item>(R.layout.item_workflow_pipelines,
                    ActiveWorkflowsItemMatcher(), ActiveWorkflowsItemInflater, ActiveWorkflowsItemBinder(this@WorkflowsView))
            )
            addDelegate(
                adapterDelegate<FinalWorkflowsItem, HeterogeneousAdapter.Item>(R.layout.item_workflow_pipelines,
                    FinalWorkflowsItemMatcher(), FinalWorkflowsItemInflater, FinalWorkflowsItemBinder(this@WorkflowsView))
            )
            // The empty row only inflates its layout; its binding block does nothing.
            addDelegate(
                adapterDelegate<EmptyWorkflowsItem, HeterogeneousAdapter.Item>(R.layout.item_workflow_empty) {}
            )
        }
        // equalTo decides when two item lists count as unchanged, so a state with equal items
        // skips the refresh; otherwise the whole list is handed over and notifyDataSetChanged
        // redraws every row.
        states
            .distinctUntilChanged { old, new -> old.items.equalTo(new.items) }
            .subscribe {
                adapter.accept(it.items)
                adapter.notifyDataSetChanged()
            }
            .addTo(disposeBag)
        it.adapter = adapter
    }

    /**
     * Only changes of isLoading reach rxbinding's visibility consumer, which shows the progress
     * view for true and hides it for false.
     */
    private var viewProgress: View by didSet {
        states
            .map(ViewModel::isLoading)
            .distinctUntilChanged()
            .subscribe(it.visibility())
            .addTo(disposeBag)
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup?): View =
        inflater.inflate(R.layout.fragment_workflows, container, false)

    /**
     * Each assignment below runs a didSet setter that subscribes to states, and each configure
     * call adds its own subscriptions, so calling bindViews twice would subscribe twice.
     */
    override fun bindViews(rootView: View) {
        // binding views
        toolbar = rootView.findViewById<Toolbar>(R.id.toolbar_workflows)
        listWorkflows = rootView.findViewById(R.id.recyclerview_workflows)
        viewProgress = rootView.findViewById(R.id.view_workflows_loading)
        configureNotifications(rootView)
        configureRemovingContactFromWorkflow(rootView.context)
        configureWorkflowPipelinesDialog(rootView.context)
        configurePipelineStagesDialog(rootView.context)
        configurePipelineLostReasonsDialog(rootView.context)
    }

    /**
     * Only inflates the menu; nothing here handles taps on its items.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_workflows, menu)
    }

    /**
     * Both snackbars are dismissed and forgotten on pause. Because their subscriptions react only
     * when error or exitWorkflowSuccessfulVisible changes, a state that still holds the same error
     * after resuming does not bring the snackbar back until the value changes.
     */
    override fun onPause(owner: LifecycleOwner) {
        notificationsError?.dismiss()
        notificationsError = null
        notificationsExitWorkflowSuccessful?.dismiss()
        notificationsExitWorkflowSuccessful = null
    }

    /**
     * The confirmation dialog is closed so it does not stay on screen after the view is destroyed.
     */
    override fun onDestroy(owner: LifecycleOwner) {
        super.onDestroy(owner)
        removeFromWorkflowDialog?.dismiss()
        removeFromWorkflowDialog = null
    }

    private fun configureNotifications(rootView: View) {
        states
            .distinctUntilChanged { old, new -> old.error == new.error }
            .subscribe {
                // A snackbar is shown only for a non-null error, while the root is on screen; it
                // replaces an error snackbar already visible. In every other case the current one
                // is dismissed and the reference cleared.
                notificationsError =
                        if (it.error != null && rootView.isShown) {
                            notificationsError?.dismiss()
                            // An AppError supplies its own messageError; any other Throwable, such
                            // as an IOException, shows the generic something-went-wrong string.
                            val messageError =
                                    if (it.error is AppError) it.error.messageError else rootView.resources.getString(
                                        R.string.something_went_wrong_error
                                    )
                            Snackbar
                                .make(rootView, messageError, Snackbar.LENGTH_INDEFINITE)
                                .apply { show() }
                        } else {
                            notificationsError?.dismiss()
                            null
                        }
            }
            .addTo(disposeBag)

        states
            .distinctUntilChanged { old, new -> old.exitWorkflowSuccessfulVisible == new.exitWorkflowSuccessfulVisible }
            .subscribe {
                notificationsExitWorkflowSuccessful =
                        if (it.exitWorkflowSuccessfulVisible && rootView.isShown && notificationsExitWorkflowSuccessful?.isShown != true) {
                            Snackbar
                                .make(
                                    rootView,
                                    rootView.resources.getString(R.string.exit_workflow_successful_message, it.contactName),
                                    Snackbar.LENGTH_INDEFINITE
                                ).apply { show() }
                        } else {
                            notificationsExitWorkflowSuccessful?.dismiss()
                            null
                        }
            }
            .addTo(disposeBag)
    }

    /**
     * Only changes of wantRemoveFromWorkflow reach this subscription: a change to true builds and
     * shows a fresh dialog whose message is formatted with selectedPipelineName, and a change to
     * false closes it.
     */
    private fun configureRemovingContactFromWorkflow(context: Context) {
        states
            .distinctUntilChanged { old, new -> old.wantRemoveFromWorkflow == new.wantRemoveFromWorkflow }
            .subscribe {
                removeFromWorkflowDialog = if (it.wantRemoveFromWorkflow) {
                    AlertDialog.Builder(context)
                        .setTitle(R.string.remove_from_workflow)
                        .setMessage(
                            context.getString(
                                R.string.remove_from_workflow_confirm_message,
                                it.selectedPipelineName
                            )
                        )
                        .setPositiveButton(R.string.proceed) { _, _ ->
                            this.uiEvents.accept(UiEvent.RemovingFromWorkflowConfirmed)
                        }
                        .setNegativeButton(android.R.string.cancel) { _, _ ->
                            this.uiEvents.accept(UiEvent.RemovingFromWorkflowCanceled)
                        }
                        .setOnCancelListener {
                            this.uiEvents.accept(UiEvent.RemovingFromWorkflowCanceled)
                        }
                        .show()
                } else {
                    removeFromWorkflowDialog?.dismiss()
                    null
                }
            }

            .addTo(disposeBag)
    }

    /**
     * One bottom dialog and one adapter are built per call; the adapter's list is swapped whenever
     * workflowPipelines change, and a tap on a pipeline sends WorkflowPipelineSelected with the
     * pipeline the delegate passes back.
     */
    private fun configureWorkflowPipelinesDialog(context: Context) {
        val dialog = ListBottomDialogFragment().apply {
            setTitle(context.getString(R.string.select_workflow))
            addItemDecoration(
                CommonListPaddingDecoration(16, 0)
            )
        }

        val workflowPipelinesAdapter = HeterogeneousAdapter().apply {
            addDelegate(workflowPipelineItemDelegate { uiEvents.accept(UiEvent.WorkflowPipelineSelected(it)) })
        }
        states
            .distinctUntilChanged { old, new -> old.workflowPipelines.equalTo(new.workflowPipelines) }
            .subscribe {
                workflowPipelinesAdapter.accept(it.workflowPipelines)
                workflowPipelinesAdapter.notifyDataSetChanged()
            }.addTo(disposeBag)
        dialog.setAdapter(workflowPipelinesAdapter)

        states.map { it.workflowPipelinesVisible }
            .distinctUntilChanged()
            .subscribe {
                // The isVisible checks keep show from being called on a dialog already up and
                // dismiss from being called on one that is not shown.
                if (it && !dialog.isVisible) {
                    dialog.show(fragmentManager, TAG_WORKFLOW_PIPELINES)
                } else if (!it && dialog.isVisible) {
                    dialog.dismiss()
                }
            }
            .addTo(disposeBag)
        // Cancelling sends WorkflowPipelinesHidden so the state can clear
        // workflowPipelinesVisible; if the flag stayed true, distinctUntilChanged would block the
        // next request and the dialog would not reopen.
        dialog.setCancelListener { this.uiEvents.accept(UiEvent.WorkflowPipelinesHidden) }
    }

    /**
     * Unlike the pipelines dialog, a new SimpleTextAdapter is built for every changed stage list.
     * Example: stages A, B (won), C (lost) give entries "A", exit-successful for B,
     * exit-unsuccessful for C, then remove-from-workflow and convert-to-deal, both holding B; with
     * no won stage the last two entries are left out.
     */
    private fun configurePipelineStagesDialog(context: Context) {
        val dialog = ListBottomDialogFragment().apply {
            setTitle(context.getString(R.string.select_stage))
        }
        // distinctUntilChanged compares stage lists with equals, so an equal list keeps the
        // current adapter.
        states.map { it.pipelineStages }
            .distinctUntilChanged()
            .subscribe {
                val adapter = SimpleTextAdapter<PipelineStageItem>().apply {
                    val finalItems = it.map {
                        val title = when {
                            it.role.isWon() -> context.getString(R.string.exit_successful)
                            it.role.isLost() -> context.getString(R.string.exit_unsuccessful)
                            else -> it.name
                        }
                        // Plain stage entries have both flags false; only the two extra entries
                        // set one of them.
                        PipelineStageItem(it, false, false, title)
                    }.toMutableList()
                    // the "remove" and "convert to deal" entries are attached to the last won stage
                    val wonStage = it.findLast { it.role.isWon() }
                    if (wonStage != null) {
                        finalItems.add(
                            PipelineStageItem(
                                wonStage,
                                true,
                                false,
                                context.getString(R.string.remove_from_workflow)
                            )
                        )
                        finalItems.add(
                            PipelineStageItem(
                                wonStage,
                                false,
                                true,
                                context.getString(R.string.convert_to_deal)
                            )
                        )
                    }
                    acceptItems(finalItems)

                    // convertToDeal is checked before removeFromWorkflow, and any entry with
                    // neither flag changes the stage. The remove entry holds the won stage, but
                    // RemoveFromWorkflowClicked carries no stage.
                    setItemClickListener {
                        this@WorkflowsView.uiEvents.accept(
                            when {
                                it.convertToDeal -> UiEvent.ConvertWorkflowToDealClicked(it.stage)
                                it.removeFromWorkflow -> UiEvent.RemoveFromWorkflowClicked
                                else -> UiEvent.PipelineStageChanged(it.stage)
                            }
                        )
                    }
                }
                // Setting the adapter replaces the one from the previous stage list.
                dialog.setAdapter(adapter)
            }.addTo(disposeBag)
        states.map { it.pipelineStagesVisible }
            .distinctUntilChanged()
            .subscribe {
                if (it && !dialog.isVisible) {
                    dialog.show(fragmentManager, TAG_PIPELINE_STAGES)
                } else if (!it && dialog.isVisible) {
                    dialog.dismiss()
                }
            }
            .addTo(disposeBag)
        // PipelineStagesHidden lets the state clear pipelineStagesVisible so a later request can
        // show the dialog again.
        dialog.setCancelListener { this.uiEvents.accept(UiEvent.PipelineStagesHidden) }
    }

    /**
     * Works like the stages dialog: each changed reason list builds a new adapter that shows each
     * reason by its text, and a tap sends PipelineLostReasonChosen with that reason.
     */
    private fun configurePipelineLostReasonsDialog(context: Context) {
        val dialog = ListBottomDialogFragment().apply {
            setTitle(context.getString(R.string.select_lost_reason))
        }
        states.map { it.pipelineLostReasons }
            .distinctUntilChanged()
            .subscribe {
                val adapter = SimpleTextAdapter<PipelineLostReasonItem>().apply {
                    acceptItems(it.map { PipelineLostReasonItem(it, it.text) })
                    setItemClickListener { this@WorkflowsView.uiEvents.accept(UiEvent.PipelineLostReasonChosen(it.lostReason)) }
                }
                dialog.setAdapter(adapter)
            }.addTo(disposeBag)
        states.map { it.pipelineLostReasonsVisible }
            .distinctUntilChanged()
            .subscribe {
                if (it && !dialog.isVisible) {
                    dialog.show(fragmentManager, TAG_PIPELINE_LOST_REASONS)
                } else if (!it && dialog.isVisible) {
                    dialog.dismiss()
                }
            }
            .addTo(disposeBag)
        // PipelineLostReasonsHidden lets the state clear pipelineLostReasonsVisible so the dialog
        // can be shown again later.
        dialog.setCancelListener { this.uiEvents.accept(UiEvent.PipelineLostReasonsHidden) }
    }

    /**
     * One full screen state. items feeds the main list and workflowPipelines the pipelines dialog;
     * the three Visible flags and wantRemoveFromWorkflow open and close the dialogs; a null error
     * means no error snackbar.
     */
    data class ViewModel(
        val contactName: String,
        val items: List<HeterogeneousAdapter.Item>,
        val workflowPipelines: List<HeterogeneousAdapter.Item>,
        val pipelineStages: List<WorkflowStageEntity>,
        val pipelineLostReasons: List<PipelineLostReasonEntity>,
        val selectedPipelineName: String,
        val workflowPipelinesVisible: Boolean,
        val pipelineStagesVisible: Boolean,
        val pipelineLostReasonsVisible: Boolean,
        val exitWorkflowSuccessfulVisible: Boolean,
        val wantRemoveFromWorkflow: Boolean,
        val isLoading: Boolean,
        val error: Throwable?
    )

    /**
     * Events carrying an entity name the pipeline, stage or lost reason they concern; object
     * events carry no data.
     */
    sealed class UiEvent {
        object BackClicked : UiEvent()
        object AddToWorkflowClicked : UiEvent()
        class EditFieldsClicked(val pipeline: WorkflowPipelineEntity) : UiEvent()
        class FieldsVisibilityClicked(val pipeline: WorkflowPipelineEntity) : UiEvent()
        class UndoPipelineClicked(val pipeline: WorkflowPipelineEntity) : UiEvent()
        class ChangePipelineStageClicked(val pipeline: WorkflowPipelineEntity) : UiEvent()
        class WorkflowPipelineSelected(val pipeline: ContactsPipelineEntity) : UiEvent()
        class PipelineStageChanged(val stage: WorkflowStageEntity) : UiEvent()
        object WorkflowPipelinesHidden : UiEvent()
        object PipelineStagesHidden : UiEvent()
        object RemoveFromWorkflowClicked : UiEvent()
        object RemovingFromWorkflowConfirmed : UiEvent()
        object RemovingFromWorkflowCanceled : UiEvent()
        class ConvertWorkflowToDealClicked(val stage: WorkflowStageEntity) : UiEvent()
        object PipelineLostReasonsHidden : UiEvent()
        class PipelineLostReasonChosen(val lostReason: PipelineLostReasonEntity) : UiEvent()
    }

    /**
     * Row holding active pipelines together with users, drawn by the active-workflow delegate.
     */
    class ActiveWorkflowsItem(
        val pipelines: List<WorkflowPipelineEntity>,
        val users: List<UserEntity>
    ) : HeterogeneousAdapter.Item

    /**
     * Row holding final pipelines, drawn by the final-workflow delegate.
     */
    class FinalWorkflowsItem(val pipelines: List<WorkflowPipelineEntity>) : HeterogeneousAdapter.Item

    /**
     * Single instance matched by the empty-row delegate.
     */
    object EmptyWorkflowsItem : HeterogeneousAdapter.Item

    /**
     * Paddings passed to PaddingItemDecoration; getItemOffsets below converts them with view.dip.
     */
    class ListPaddingDecoration : PaddingItemDecoration(
        4,
        4,
        4,
        4
    ) {

        /**
         * Example: the row at adapter position 0 gets top 0 while every later row gets topPadding.
         * A view with no adapter position, where getChildAdapterPosition returns -1, counts as not
         * first.
         */
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            outRect.apply {
                // the first item gets no top offset
                val isFirst = parent.getChildAdapterPosition(view) == 0
                left = view.dip(leftPadding)
                top = view.dip(if (isFirst) 0 else topPadding)
                right = view.dip(rightPadding)
                bottom = view.dip(bottomPadding)
            }
        }

    }
}
