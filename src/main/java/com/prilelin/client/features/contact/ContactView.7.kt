package com.prilelin.client.features.contact

import android.content.Context
import androidx.fragment.app.FragmentManager
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.HasMenu
import com.prilelin.client.common.platform.recyclerview.PrivacyItem
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.common.platform.recyclerview.adapters.PipelineStageItem
import com.prilelin.client.common.platform.recyclerview.adapters.SimpleTextAdapter
import com.prilelin.client.common.platform.recyclerview.decorations.CommonListPaddingDecoration
import com.prilelin.client.common.platform.recyclerview.privacyItemDelegate
import com.prilelin.client.common.platform.recyclerview.reminderItemDelegate
import com.prilelin.client.common.platform.recyclerview.userItemDelegate
import com.prilelin.client.common.platform.recyclerview.workflowPipelineItemDelegate
import com.prilelin.client.common.platform.ui.ListBottomDialogFragment
import com.prilelin.client.common.vendor.mvicore.MviCoreView
import com.prilelin.client.domain.datetime.getCurrentIsoDateTime
import com.prilelin.client.domain.entities.PrivacyType
import com.prilelin.client.domain.entities.WorkflowStageEntity
import io.reactivex.rxkotlin.addTo
import kotlinx.collections.equalTo

class ContactView : MviCoreView<ContactView.UiEvent, ContactView.ViewModel>(), HasMenu {

    private val fragmentManager: FragmentManager

    /**
     * The dialog is not stored in a field. It stays reachable through the subscriptions held in
     * disposeBag.
     */
    private fun configurePrivacyTypesDialog(context: Context) {
        ListBottomDialogFragment().apply {
            addItemDecoration(CommonListPaddingDecoration(16, 0))
            setTitle(context.getString(R.string.set_privacy))

            adapter = HeterogeneousAdapter().apply {
                addDelegate(privacyItemDelegate { uiEvents.accept(UiEvent.PrivacyChanged(it)) })
                // Privacy options come from the PrivacyType enum, so they are fixed and set once
                // rather than observed from state.
                PrivacyType.values().map(::PrivacyItem).also {
                    setItems(it)
                    notifyDataSetChanged()
                }
            }

            states.map { it.privacyValuesVisible }
                .distinctUntilChanged()
                .subscribe {
                    when {
                        // Both checks keep this idempotent: a true flag shows the dialog only
                        // while hidden, and a false flag dismisses it only while shown. Each
                        // dialog uses its own tag, so several can coexist in the fragment manager.
                        it && !isVisible -> show(this@ContactView.fragmentManager, "tag:privacy_types")
                        !it && isVisible -> dismiss()
                    }
                }
                .addTo(disposeBag)

            // Cancelling must report back so the state flag returns to false. If the flag stayed
            // true, distinctUntilChanged would suppress the next true and the dialog could not be
            // reopened.
            setCancelListener { uiEvents.accept(UiEvent.PrivacyValuesHidden) }
        }
    }

    private fun configureRemindTypesDialog(context: Context) {
        ListBottomDialogFragment().apply {
            addItemDecoration(CommonListPaddingDecoration(16, 0))
            setTitle(context.getString(R.string.stay_in_touch_reminder))

            val adapter = HeterogeneousAdapter().apply {
                addDelegate(reminderItemDelegate {
                    // The timestamp is taken when the item is clicked, not when the list is built.
                    uiEvents.accept(UiEvent.StayInTouchChanged(it, getCurrentIsoDateTime()))
                })
            }

            // Rows are refreshed only when the list contents differ per equalTo, which avoids a
            // full rebind on unrelated state changes.
            states.distinctUntilChanged { lhs, rhs -> lhs.reminderValues.equalTo(rhs.reminderValues) }
                .subscribe {
                    adapter.apply {
                        accept(it.reminderValues)
                        notifyDataSetChanged()
                    }
                }
                .addTo(disposeBag)

            this.adapter = adapter

            states.map { it.reminderValuesVisible }
                .distinctUntilChanged()
                .subscribe {
                    when {
                        it && !isVisible -> show(this@ContactView.fragmentManager, "tag:remind_types")
                        !it && isVisible -> dismiss()
                    }
                }
                .addTo(disposeBag)

            // Resets reminderValuesVisible, so a later true passes distinctUntilChanged again.
            setCancelListener { uiEvents.accept(UiEvent.StayInTouchValuesHidden) }
        }
    }

    private fun configureUsersDialog(context: Context) {
        ListBottomDialogFragment().apply {
            addItemDecoration(CommonListPaddingDecoration(16, 0))
            setTitle(context.getString(R.string.change_owner))

            val adapter = HeterogeneousAdapter().apply {
                addDelegate(userItemDelegate { uiEvents.accept(UiEvent.OwnerChanged(it)) })
            }

            states.distinctUntilChanged { lhs, rhs -> lhs.users.equalTo(rhs.users) }
                .subscribe {
                    adapter.apply {
                        accept(it.users)
                        notifyDataSetChanged()
                    }
                }
                .addTo(disposeBag)

            this.adapter = adapter

            states.map { it.usersVisible }
                .distinctUntilChanged()
                .subscribe {
                    when {
                        it && !isVisible -> show(this@ContactView.fragmentManager, "tag:users")
                        !it && isVisible -> dismiss()
                    }
                }
                .addTo(disposeBag)

            // Resets usersVisible, so a later true passes distinctUntilChanged again.
            setCancelListener { uiEvents.accept(UiEvent.UsersHidden) }
        }
    }

    private fun configureWorkflowPipelinesDialog(context: Context) {
        ListBottomDialogFragment().apply {
            setTitle(context.getString(R.string.select_workflow))
            addItemDecoration(CommonListPaddingDecoration(16, 0))

            val adapter = HeterogeneousAdapter().apply {
                addDelegate(workflowPipelineItemDelegate { uiEvents.accept(UiEvent.WorkflowPipelineSelected(it)) })
            }

            states.distinctUntilChanged { lhs, rhs -> lhs.workflowPipelines.equalTo(rhs.workflowPipelines) }
                .subscribe {
                    adapter.apply {
                        accept(it.workflowPipelines)
                        notifyDataSetChanged()
                    }
                }
                .addTo(disposeBag)

            this.adapter = adapter

            states.map { it.workflowPipelinesVisible }
                .distinctUntilChanged()
                .subscribe {
                    when {
                        it && !isVisible -> show(this@ContactView.fragmentManager, "tag:workflow_pipelines")
                        !it && isVisible -> dismiss()
                    }
                }
                .addTo(disposeBag)

            // Resets workflowPipelinesVisible, so a later true passes distinctUntilChanged again.
            setCancelListener { uiEvents.accept(UiEvent.WorkflowPipelinesHidden) }
        }
    }

    private fun configurePipelineStagesDialog(context: Context) {
        ListBottomDialogFragment().apply {
            setTitle(context.getString(R.string.select_stage))

            // The adapter and its click listener are rebuilt for every distinct stage list, then
            // swapped into the dialog.
            states.map { it.pipelineStages }.distinctUntilChanged()
                .subscribe { stageEntities ->
                    val adapter = SimpleTextAdapter<PipelineStageItem>()
                    val stageItems = stageEntities.map { stageEntity ->
                        val wonOrLostValue = if (stageEntity.role.isWon) {
                            context.getString(R.string.exit_successful)
                        } else if (stageEntity.role.isLost) {
                            context.getString(R.string.exit_unsuccessful)
                        } else {
                            stageEntity.name
                        }

                        PipelineStageItem(
                            stage = stageEntity,
                            removeFromWorkflow = false,
                            convertToDeal = false,
                            wonOrLostValue = wonOrLostValue
                        )
                    }.toMutableList()

                    // add an additional options to remove from workflow and convert to deal
                    stageEntities.findLast { it.role.isWon }?.let {
                        // Both extra rows reuse the last won stage and are added only if such a
                        // stage exists. For example, stages [Lead, Won, Lost] give 3 rows plus 2
                        // extras, 5 in total. With no won stage, neither extra row appears.
                        stageItems.add(PipelineStageItem(
                            stage = it,
                            removeFromWorkflow = true,
                            convertToDeal = false,
                            wonOrLostValue = context.getString(R.string.remove_from_workflow)
                        ))

                        stageItems.add(PipelineStageItem(
                            stage = it,
                            removeFromWorkflow = false,
                            convertToDeal = true,
                            wonOrLostValue = context.getString(R.string.convert_to_deal)
                        ))
                    }

                    adapter.acceptItems(stageItems)
                    adapter.setItemClickListener {
                        // convertToDeal is checked before removeFromWorkflow. The two flags are
                        // never both true here, so any other row selects its stage.
                        uiEvents.accept(
                            if (it.convertToDeal) UiEvent.ConvertWorkflowToDealClicked(it.stage)
                            else if (it.removeFromWorkflow) UiEvent.RemoveFromWorkflowClicked
                            else UiEvent.PipelineStageChanged(it.stage)
                        )
                    }

                    this.adapter = adapter
                }
                .addTo(disposeBag)

            states.map { it.pipelineStagesVisible }
                .distinctUntilChanged()
                .subscribe {
                    when {
                        it && !isVisible -> show(this@ContactView.fragmentManager, "tag:pipeline_stages")
                        !it && isVisible -> dismiss()
                    }
                }
                .addTo(disposeBag)

            // Resets pipelineStagesVisible, so a later true passes distinctUntilChanged again.
            setCancelListener { uiEvents.accept(UiEvent.PipelineStagesHidden) }
        }
    }
}
