/*
 * Drives a contact's workflow screen as an MVICore feature. The bootstrapper asks for users and
 * for the per-pipeline stage data. The actor turns each wish into a stream of effects by calling
 * the use cases, the reducer folds those effects into the immutable State, and the post-processor
 * chains follow-up wishes. The contact's pipelines are built only after ContactsPipelinesLoaded,
 * because that effect is what triggers LoadPipelines, and progress and visible fields are computed
 * against that data. Each call that changes the contact's workflow ends in an effect that triggers
 * LoadPipelines again, and NewsPublisher reports back-navigation, stage changes and convert or
 * edit requests to the host.
 */
package com.prilelin.client.features.workflows

import com.badoo.mvicore.feature.BaseFeature
import com.prilelin.client.common.vendor.rxjava.onError
import com.prilelin.client.domain.entities.ContactEntity
import com.prilelin.client.domain.entities.ContactsPipelineEntity
import com.prilelin.client.domain.entities.DataFieldMemberEntity
import com.prilelin.client.domain.entities.PipelineLostReasonEntity
import com.prilelin.client.domain.entities.UserEntity
import com.prilelin.client.domain.entities.WorkflowPipelineEntity
import com.prilelin.client.domain.entities.WorkflowStageEntity
import com.prilelin.client.domain.usecases.DeleteWorkflowLeadUseCase
import com.prilelin.client.domain.usecases.ExitWorkflowLeadSuccessfulUseCase
import com.prilelin.client.domain.usecases.ExitWorkflowLeadUnsuccessfulUseCase
import com.prilelin.client.domain.usecases.GetAllUsersUseCase
import com.prilelin.client.domain.usecases.GetContactPipelinesUseCase
import com.prilelin.client.domain.usecases.GetContactsFieldsUseCase
import com.prilelin.client.domain.usecases.GetContactsPipelinesUseCase
import com.prilelin.client.domain.usecases.UndoWorkflowLeadStageUseCase
import com.prilelin.client.domain.usecases.UpdateWorkflowLeadStageUseCase
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.concurrent.TimeUnit
import com.prilelin.client.features.workflows.WorkflowsFeature.Wish
import com.prilelin.client.features.workflows.WorkflowsFeature.Effect
import com.prilelin.client.features.workflows.WorkflowsFeature.State
import com.prilelin.client.features.workflows.WorkflowsFeature.News

/**
 * wishToAction is the identity, so the actor, post-processor and news publisher all see the
 * original wish; the use cases are only handed through to Actor.
 */
class WorkflowsFeature(
    initialState: State,
    getContactPipelinesUseCase: GetContactPipelinesUseCase,
    getContactsPipelinesUseCase: GetContactsPipelinesUseCase,
    updateWorkflowLeadStageUseCase: UpdateWorkflowLeadStageUseCase,
    exitWorkflowLeadSuccessfulUseCase: ExitWorkflowLeadSuccessfulUseCase,
    exitWorkflowLeadUnsuccessfulUseCase: ExitWorkflowLeadUnsuccessfulUseCase,
    deleteWorkflowLeadUseCase: DeleteWorkflowLeadUseCase,
    undoWorkflowLeadStageUseCase: UndoWorkflowLeadStageUseCase,
    getContactsFieldsUseCase: GetContactsFieldsUseCase,
    getUsersUseCase: GetAllUsersUseCase
) : BaseFeature<Wish, Wish, Effect, State, News>(
    initialState = initialState,
    bootstrapper = Bootstrapper,
    wishToAction = { it },
    actor = Actor(
        getContactPipelinesUseCase,
        getContactsPipelinesUseCase,
        updateWorkflowLeadStageUseCase,
        exitWorkflowLeadSuccessfulUseCase,
        exitWorkflowLeadUnsuccessfulUseCase,
        deleteWorkflowLeadUseCase,
        undoWorkflowLeadStageUseCase,
        getContactsFieldsUseCase,
        getUsersUseCase
    ),
    reducer = Reducer,
    postProcessor = PostProcessor,
    newsPublisher = NewsPublisher
) {

    // Inputs from the UI and from PostProcessor; object wishes carry no data and read what they
    // need from State, such as the selected pipeline or the stored lost stage.
    sealed class Wish {
        object LoadUsers : Wish()
        object LoadContactsPipelines : Wish()
        object LoadPipelines : Wish()
        object ShowWorkflowPipelines : Wish()
        object HideWorkflowPipelines : Wish()

        /**
         * Adds the contact to the chosen pipeline at that pipeline's first available stage.
         */
        class SelectWorkflowPipeline(val pipeline: ContactsPipelineEntity) : Wish()

        class ShowPipelineStages(val pipeline: WorkflowPipelineEntity) : Wish()
        class ChangePipelineStage(val stage: WorkflowStageEntity) : Wish()
        /**
         * Only records the stage and informs the host; the stage change itself runs on
         * FinishConvertingWorkflowToDeal.
         */
        class ConvertWorkflowToDeal(val stage: WorkflowStageEntity) : Wish()
        class ChoosePipelineLostReason(val lostReason: PipelineLostReasonEntity) : Wish()
        class UndoPipelineStage(val pipeline: WorkflowPipelineEntity) : Wish()
        class EditWorkflowFields(val pipeline: WorkflowPipelineEntity) : Wish()
        class UpdateContact(val contact: ContactEntity) : Wish()
        class ChangeWorkflowFieldsVisibility(val pipeline: WorkflowPipelineEntity) : Wish()
        object HidePipelineStages : Wish()
        /**
         * Moves the contact to the stage stored by ConvertWorkflowToDeal, and does nothing if none
         * was stored.
         */
        object FinishConvertingWorkflowToDeal : Wish()
        object HidePipelineLostReasons : Wish()
        object NavigateBack : Wish()
        /**
         * Only opens the confirmation; the delete runs on ConfirmRemovingFromWorkflow against
         * State.selectedPipeline.
         */
        object RemoveContactFromWorkflow : Wish()
        object ConfirmRemovingFromWorkflow : Wish()
        object CancelRemovingFromWorkflow : Wish()
    }

    // Results of the actor; NoEffect leaves state unchanged but still reaches PostProcessor and
    // NewsPublisher, which then react to the wish that produced it.
    sealed class Effect {
        class UsersLoaded(val users: List<UserEntity>) : Effect()

        class ContactsPipelinesLoaded(val pipelines: List<ContactsPipelineEntity>) : Effect()

        object WorkflowPipelinesShown : Effect()
        object WorkflowPipelinesHidden : Effect()

        class ContactToWorkflowAdded(val contact: ContactEntity) : Effect()

        class PipelinesShown(val pipelines: List<WorkflowPipelineEntity>) : Effect()

        class PipelineStagesShown(val pipeline: WorkflowPipelineEntity, val stages: List<WorkflowStageEntity>) : Effect()
        object PipelineStagesHidden : Effect()

        class ConvertWorkflowToDealShown(val stage: WorkflowStageEntity) : Effect()

        object RemovingFromWorkflowConfirmationShown : Effect()
        object RemovingFromWorkflowConfirmationHidden : Effect()

        /**
         * Sets isLoading; only PipelinesShown or ErrorOccurred clear it again.
         */
        object LoadingStarted : Effect()

        class PipelineLostReasonsShown(val stage: WorkflowStageEntity, val lostReasons: List<PipelineLostReasonEntity>) : Effect()
        object PipelineLostReasonsHidden : Effect()

        class PipelineStageWon(val contact: ContactEntity) : Effect()
        /**
         * Emitted 5000 ms after PipelineStageWon to hide the success message.
         */
        object PipelineStageWonMessageHidden : Effect()

        class PipelineStageChanged(val contact: ContactEntity) : Effect()

        class ContactUpdated(val contact: ContactEntity) : Effect()

        class EditWorkflowFieldsShown(val pipeline: WorkflowPipelineEntity) : Effect()

        class ErrorOccurred(val error: Throwable) : Effect()
        object ClearErrors : Effect()
        object NoEffect : Effect()
    }

    // LoadPipelines is not started here because it must wait for the stage data, and it is chained
    // from ContactsPipelinesLoaded instead.
    object Bootstrapper : () -> Observable<Wish> {

        override fun invoke(): Observable<Wish> =
            Observable.fromArray(
                Wish.LoadUsers,
                Wish.LoadContactsPipelines
            )
    }

    // Maps each wish to an effect stream: wishes that only toggle UI return a single effect, while
    // server calls begin with NoEffect or LoadingStarted so the reducer and post-processor react
    // before the call completes.
    class Actor(
        private val getContactPipelinesUseCase: GetContactPipelinesUseCase,
        private val getContactsPipelinesUseCase: GetContactsPipelinesUseCase,
        private val updateWorkflowLeadStageUseCase: UpdateWorkflowLeadStageUseCase,
        private val exitWorkflowLeadSuccessfulUseCase: ExitWorkflowLeadSuccessfulUseCase,
        private val exitWorkflowLeadUnsuccessfulUseCase: ExitWorkflowLeadUnsuccessfulUseCase,
        private val deleteWorkflowLeadUseCase: DeleteWorkflowLeadUseCase,
        private val undoWorkflowLeadStageUseCase: UndoWorkflowLeadStageUseCase,
        private val getContactsFieldsUseCase: GetContactsFieldsUseCase,
        private val getUsersUseCase: GetAllUsersUseCase
    ) : (State, Wish) -> Observable<Effect> {

        /**
         * Each branch builds its own stream; the shared tail hands failures to onError together
         * with ClearErrors and a mapper into ErrorOccurred, then delivers effects on the Android
         * main thread.
         */
        override fun invoke(state: State, wish: Wish): Observable<Effect> {
            return when (wish) {
                is Wish.NavigateBack -> noEffect()
                is Wish.LoadUsers -> loadUsers()
                is Wish.LoadPipelines -> loadPipelines(state)
                is Wish.LoadContactsPipelines -> loadContactsPipelines()
                is Wish.ShowWorkflowPipelines -> showWorkflowPipelines()
                is Wish.SelectWorkflowPipeline -> addContactToWorkflow(wish.pipeline, state)
                is Wish.HideWorkflowPipelines -> hideWorkflowPipelines()
                is Wish.ShowPipelineStages -> showPipelineStages(wish.pipeline, state)
                is Wish.ChangePipelineStage -> changePipelineStage(wish.stage, state)
                is Wish.ConvertWorkflowToDeal -> convertWorkflowToDeal(wish.stage)
                is Wish.RemoveContactFromWorkflow -> showRemovingFromWorkflowConfirmation()
                is Wish.ConfirmRemovingFromWorkflow -> removeContactFromWorkflow(state)
                is Wish.CancelRemovingFromWorkflow -> hideRemovingFromWorkflowConfirmation()
                is Wish.HidePipelineStages -> hidePipelineStages()
                is Wish.FinishConvertingWorkflowToDeal -> finishConvertingWorkflowToDeal(state)
                is Wish.ChoosePipelineLostReason -> choosePipelineLostReason(wish.lostReason, state)
                is Wish.HidePipelineLostReasons -> hidePipelineLostReasons()
                is Wish.UndoPipelineStage -> undoPipelineStage(wish.pipeline, state)
                is Wish.ChangeWorkflowFieldsVisibility -> changeWorkflowFieldsVisibility(wish.pipeline, state)
                is Wish.EditWorkflowFields -> editWorkflowFields(wish.pipeline)
                is Wish.UpdateContact -> updateContact(wish.contact)
            }.onError(
                Effect.ClearErrors,
                errorEffect = { Effect.ErrorOccurred(it) }
            ).observeOn(AndroidSchedulers.mainThread())
        }

        /**
         * The leading NoEffect reaches the reducer before the call returns and changes nothing.
         */
        private fun loadUsers(): Observable<Effect> {
            return getUsersUseCase()
                .map<Effect> { Effect.UsersLoaded(it) }
                .startWith(Effect.NoEffect)
        }

        /**
         * Fetches the field definitions, then the contact's pipelines, and decorates each pipeline
         * in place with progress, visible fields and expansion before emitting PipelinesShown.
         * LoadingStarted sits on the inner stream, so it is emitted only after the field
         * definitions have arrived.
         */
        private fun loadPipelines(state: State): Observable<Effect> {
            return getContactsFieldsUseCase()
                .flatMapObservable { fields ->
                    getContactPipelinesUseCase(state.contact.id)
                        .toObservable()
                        .map<Effect> { pipelines: List<WorkflowPipelineEntity> ->
                            val contactFields = fields.flatMap { it.getFields() }
                                .mapNotNull {
                                    // The contact's values are looked up by the member's name; a
                                    // name the contact lacks yields null and the member keeps its
                                    // current value.
                                    val contactFieldValues = state.contact.fields[it.name]
                                    // Every contact value whose modifier equals this member's
                                    // modifier is appended to the member's value list, which is
                                    // created on the first match. Employment fields take
                                    // companyValue and other fields take value, with null written
                                    // as an empty string. Two matching values give a two-element
                                    // list in the order the contact holds them, and the member
                                    // entity is changed in place.
                                    contactFieldValues?.forEach { value ->
                                        if (value.modifier == it.modifier) {
                                            it.value = if (it.value != null) {
                                                val mutableValue = it.value!!.toMutableList()
                                                if (it.isContactEmploymentField()) {
                                                    mutableValue.add(value.companyValue.orEmpty())
                                                } else {
                                                    mutableValue.add(value.value.orEmpty())
                                                }
                                                mutableValue
                                            } else {
                                                listOf(
                                                    if (it.isContactEmploymentField()) value.companyValue.orEmpty() else value.value.orEmpty()
                                                )
                                            }
                                        }
                                    }
                                    // Members whose value list is null or empty are dropped, so
                                    // contactFields keeps only members that hold at least one
                                    // value.
                                    return@mapNotNull if (it.value.orEmpty().isEmpty()) {
                                        null
                                    } else {
                                        it
                                    }
                                }

                            // Each pipeline is matched by pipelineId; without a match its
                            // stageProgress is left as it was and it gets an empty field list.
                            pipelines.forEach { pipeline ->
                                val nextPipeline =
                                    state.contactsPipelines.find { it.pipelineId == pipeline.pipelineId }

                                // Progress is the 1-based position of the current stage divided by
                                // the number of available stages minus two. Example: five
                                // available stages and a last non-final transition into the stage
                                // at index 2 give (2 + 1) / (5 - 2) = 1.0; if no stage matches,
                                // indexOfFirst gives -1 and progress is 0.
                                if (!nextPipeline?.availableStages.isNullOrEmpty()) {
                                    // index of the stage reached by the last non-final transition
                                    val currentStageIndex = nextPipeline?.availableStages?.indexOfFirst { stage ->
                                        pipeline.transitions.findLast {
                                            // A null role or null isFinal counts as non-final,
                                            // because only true is excluded.
                                            it.toStage?.role?.isFinal != true
                                        }?.toStage?.stageId == stage.stageId
                                    } ?: -1

                                    pipeline.stageProgress =
                                        (currentStageIndex + 1).toFloat() / (nextPipeline?.availableStages.orEmpty().size - 2)
                                }

                                // Visible fields are collected per workflow field column, in
                                // column order. First come contact fields whose name contains the
                                // column id or whose fieldId equals it, then the contact's defined
                                // field values with that fieldId and a non-empty value. A field
                                // that matches several columns is added once for each column.
                                val visibleFields = mutableListOf<DataFieldMemberEntity>()

                                nextPipeline?.fields.orEmpty().forEach { workflowField ->
                                    contactFields.forEach { dataField ->
                                        if (dataField.name.contains(workflowField.columnId) || dataField.fieldId == workflowField.columnId) {
                                            visibleFields.add(dataField)
                                        }
                                    }
                                }

                                nextPipeline?.fields.orEmpty().forEach { workflowField ->
                                    state.contact.definedFieldValues.forEach { dataField ->
                                        if (dataField.fieldId == workflowField.columnId && dataField.value.orEmpty().isNotEmpty()) {
                                            visibleFields.add(dataField)
                                        }
                                    }
                                }

                                // These assignments change the entities returned by the use case,
                                // not copies of them.
                                pipeline.fields = visibleFields
                                // Only the pipeline whose id is in expandedPipelineId opens
                                // expanded; the reducer clears that id on PipelinesShown, so it
                                // applies to a single rebuild.
                                pipeline.isFieldsExpanded = state.expandedPipelineId == pipeline.pipelineId
                            }

                            Effect.PipelinesShown(pipelines)
                        }
                        .startWith(Effect.LoadingStarted)
                }
        }

        /**
         * The isLoading set here stays true through ContactsPipelinesLoaded, which the
         * post-processor follows with LoadPipelines, whose PipelinesShown clears it.
         */
        private fun loadContactsPipelines(): Observable<Effect> {
            return getContactsPipelinesUseCase()
                .toObservable()
                .map<Effect> { Effect.ContactsPipelinesLoaded(it) }
                .startWith(Effect.LoadingStarted)
        }

        private fun showWorkflowPipelines(): Observable<Effect> = Observable.just(Effect.WorkflowPipelinesShown)
        private fun hideWorkflowPipelines(): Observable<Effect> = Observable.just(Effect.WorkflowPipelinesHidden)

        /**
         * Passes an empty stage id if the pipeline has no available stages. The leading NoEffect
         * lets PostProcessor hide the pipeline picker at once, while ContactToWorkflowAdded later
         * stores the returned contact and triggers LoadPipelines.
         */
        private fun addContactToWorkflow(pipeline: ContactsPipelineEntity, state: State): Observable<Effect> {
            return updateWorkflowLeadStageUseCase(pipeline.pipelineId, pipeline.availableStages.firstOrNull()?.stageId.orEmpty(), state.contact.id)
                .toObservable()
                .map<Effect> { Effect.ContactToWorkflowAdded(it) }
                .startWith(Effect.NoEffect)
        }

        /**
         * Stages come from the matching stage data, not from the pipeline itself. An unknown
         * pipeline yields an empty list, which the reducer treats as not visible, though it still
         * records selectedPipeline.
         */
        private fun showPipelineStages(pipeline: WorkflowPipelineEntity, state: State): Observable<Effect> {
            val nextPipeline = state.contactsPipelines.find { it.pipelineId == pipeline.pipelineId }
            val stages = nextPipeline?.availableStages.orEmpty()
            return Observable.just(Effect.PipelineStagesShown(pipeline, stages))
        }

        /**
         * Chooses by the target stage's role: a lost stage first asks for a reason without calling
         * the server, a won stage exits the workflow successfully, and any other stage is a plain
         * move.
         */
        private fun changePipelineStage(stage: WorkflowStageEntity, state: State): Observable<Effect> {
            return if (stage.role.isLost()) {
                val nextPipeline = state.contactsPipelines.find { it.pipelineId == stage.pipelineId }
                val lostReasons = nextPipeline?.lostReasons.orEmpty()
                // PipelineLostReasonsShown stores this stage as lostStage, which
                // choosePipelineLostReason needs later.
                Observable.just(Effect.PipelineLostReasonsShown(stage, lostReasons))
            } else if (stage.role.isWon()) {
                exitWorkflowLeadSuccessfulUseCase(stage.pipelineId, state.contact.id)
                    .flatMapObservable {
                        // The exited contact is emitted as PipelineStageWon at once and
                        // PipelineStageWonMessageHidden follows 5000 ms later, so the success
                        // message shows for five seconds.
                        Observable
                            .timer(5000, TimeUnit.MILLISECONDS)
                            .map<Effect> { Effect.PipelineStageWonMessageHidden }
                            .startWith(Effect.PipelineStageWon(it))
                    }
                    .startWith(Effect.NoEffect)
            } else {
                // NoEffect comes first so PostProcessor can close the stage list before the update
                // returns.
                updateWorkflowLeadStageUseCase(stage.pipelineId, stage.stageId, state.contact.id)
                    .toObservable()
                    .map<Effect> { Effect.PipelineStageChanged(it) }
                    .startWith(Effect.NoEffect)
            }
        }

        private fun hidePipelineStages(): Observable<Effect> = Observable.just(Effect.PipelineStagesHidden)

        private fun convertWorkflowToDeal(stage: WorkflowStageEntity): Observable<Effect> = Observable.just(Effect.ConvertWorkflowToDealShown(stage))

        /**
         * Uses the stage stored by ConvertWorkflowToDealShown, which stays in State until it is
         * replaced; with none stored the wish ends in NoEffect. The update result is shown with
         * the same five-second success message as a won stage.
         */
        private fun finishConvertingWorkflowToDeal(state: State): Observable<Effect> {
            return if (state.convertToDealStage == null) {
                noEffect()
            } else {
                updateWorkflowLeadStageUseCase(state.convertToDealStage.pipelineId, state.convertToDealStage.stageId, state.contact.id)
                    .flatMapObservable {
                        Observable
                            .timer(5000, TimeUnit.MILLISECONDS)
                            .map<Effect> { Effect.PipelineStageWonMessageHidden }
                            .startWith(Effect.PipelineStageWon(it))
                    }
                    .startWith(Effect.NoEffect)
            }
        }

        /**
         * Exits the workflow unsuccessfully in lostStage's pipeline with the reason's text. The
         * leading NoEffect lets PostProcessor hide the reason list straight away. Without a
         * lostStage nothing is called, but the list is still hidden because NoEffect is emitted.
         */
        private fun choosePipelineLostReason(lostReason: PipelineLostReasonEntity, state: State): Observable<Effect> {
            return if (state.lostStage == null) {
                noEffect()
            } else {
                exitWorkflowLeadUnsuccessfulUseCase(state.lostStage.pipelineId, state.contact.id, lostReason.text)
                    .toObservable()
                    .map<Effect> { Effect.PipelineStageChanged(it) }
                    .startWith(Effect.NoEffect)
            }
        }

        private fun hidePipelineLostReasons(): Observable<Effect> = Observable.just(Effect.PipelineLostReasonsHidden)

        /**
         * Steps the contact's stage back in the given pipeline; the result goes through
         * PipelineStageChanged, so pipelines reload and the host gets News.PipelineStageChanged.
         */
        private fun undoPipelineStage(pipeline: WorkflowPipelineEntity, state: State): Observable<Effect> {
            return undoWorkflowLeadStageUseCase(pipeline.pipelineId, state.contact.id)
                .toObservable()
                .map<Effect> { Effect.PipelineStageChanged(it) }
                .startWith(Effect.NoEffect)
        }

        /**
         * Deletes the lead from the pipeline recorded by the last PipelineStagesShown, passing an
         * empty pipeline id if none was recorded. The leading NoEffect lets PostProcessor close
         * the confirmation.
         */
        private fun removeContactFromWorkflow(state: State): Observable<Effect> {
            return deleteWorkflowLeadUseCase(state.selectedPipeline?.pipelineId.orEmpty(), state.contact.id)
                .toObservable()
                .map<Effect> { Effect.PipelineStageChanged(it) }
                .startWith(Effect.NoEffect)
        }

        private fun showRemovingFromWorkflowConfirmation(): Observable<Effect> = Observable.just(Effect.RemovingFromWorkflowConfirmationShown)
        private fun hideRemovingFromWorkflowConfirmation(): Observable<Effect> = Observable.just(Effect.RemovingFromWorkflowConfirmationHidden)

        /**
         * Toggles only in memory, copying the matching pipeline with the flag inverted from the
         * passed pipeline's value rather than from the copy held in State. Going through
         * PipelinesShown also clears isLoading and expandedPipelineId.
         */
        private fun changeWorkflowFieldsVisibility(pipeline: WorkflowPipelineEntity, state: State): Observable<Effect> {
            val newPipelines = state.pipelines.map {
                if (it.pipelineId == pipeline.pipelineId) {
                    it.copy(isFieldsExpanded = pipeline.isFieldsExpanded.not())
                } else {
                    it
                }
            }
            return Observable.just(Effect.PipelinesShown(newPipelines))
        }

        /**
         * Stores the pipeline id so the next rebuild opens it expanded, and NewsPublisher asks the
         * host to edit the contact's fields.
         */
        private fun editWorkflowFields(pipeline: WorkflowPipelineEntity): Observable<Effect> = Observable.just(Effect.EditWorkflowFieldsShown(pipeline))

        /**
         * ContactUpdated replaces the contact and triggers LoadPipelines, so the fields are
         * rebuilt from the new values.
         */
        private fun updateContact(contact: ContactEntity): Observable<Effect> = Observable.just(Effect.ContactUpdated(contact))

        private fun noEffect(): Observable<Effect> = Observable.just(Effect.NoEffect)
    }

    // NoEffect is the only effect that falls to the else branch. lostStage, convertToDealStage and
    // selectedPipeline are never reset here; each is only overwritten by the effect that sets it.
    object Reducer : (State, Effect) -> State {

        override fun invoke(state: State, effect: Effect): State =
            when (effect) {
                is Effect.UsersLoaded -> state.copy(users = effect.users)

                is Effect.PipelinesShown -> state.copy(pipelines = effect.pipelines, isLoading = false, expandedPipelineId = null)
                is Effect.ContactsPipelinesLoaded -> state.copy(contactsPipelines = effect.pipelines)
                is Effect.WorkflowPipelinesShown -> state.copy(workflowPipelinesVisible = true)
                is Effect.WorkflowPipelinesHidden -> state.copy(workflowPipelinesVisible = false)

                is Effect.ContactToWorkflowAdded -> state.copy(contact = effect.contact)
                is Effect.PipelineStagesShown -> state.copy(
                    pipelineStages = effect.stages,
                    pipelineStagesVisible = effect.stages.isNotEmpty(),
                    selectedPipeline = effect.pipeline
                )
                is Effect.PipelineStagesHidden -> state.copy(pipelineStages = emptyList(), pipelineStagesVisible = false)
                is Effect.PipelineStageChanged -> state.copy(contact = effect.contact)
                is Effect.ConvertWorkflowToDealShown -> state.copy(convertToDealStage = effect.stage)

                is Effect.RemovingFromWorkflowConfirmationShown -> state.copy(wantRemoveFromWorkflow = true)
                is Effect.RemovingFromWorkflowConfirmationHidden -> state.copy(wantRemoveFromWorkflow = false)

                is Effect.PipelineLostReasonsShown -> state.copy(
                    pipelineLostReasons = effect.lostReasons,
                    pipelineLostReasonsVisible = true,
                    lostStage = effect.stage
                )
                is Effect.PipelineLostReasonsHidden -> state.copy(pipelineLostReasons = emptyList(), pipelineLostReasonsVisible = false)
                is Effect.PipelineStageWon -> state.copy(exitWorkflowSuccessfulVisible = true, contact = effect.contact)
                is Effect.PipelineStageWonMessageHidden -> state.copy(exitWorkflowSuccessfulVisible = false)

                is Effect.EditWorkflowFieldsShown -> state.copy(expandedPipelineId = effect.pipeline.pipelineId)
                is Effect.ContactUpdated -> state.copy(contact = effect.contact)

                is Effect.LoadingStarted -> state.copy(isLoading = true)
                is Effect.ErrorOccurred -> state.copy(error = effect.error, isLoading = false)
                is Effect.ClearErrors -> state.copy(error = null)
                else -> state
            }
    }

    // Runs after each reduced effect. Effects that bring back a new contact or new stage data
    // chain LoadPipelines; for every other effect, including the leading NoEffect, the originating
    // wish decides which sheet or dialog to close. Example: SelectWorkflowPipeline first yields
    // NoEffect, which maps to HideWorkflowPipelines, and its later ContactToWorkflowAdded maps to
    // LoadPipelines.
    object PostProcessor : (WorkflowsFeature.Wish, WorkflowsFeature.Effect, WorkflowsFeature.State) -> WorkflowsFeature.Wish? {
        override fun invoke(wish: Wish, effect: Effect, state: State): Wish? =
            when (effect) {
                is Effect.ContactsPipelinesLoaded -> Wish.LoadPipelines
                is Effect.PipelineStageChanged -> Wish.LoadPipelines
                is Effect.ContactToWorkflowAdded -> Wish.LoadPipelines
                is Effect.PipelineStageWon -> Wish.LoadPipelines
                is Effect.ContactUpdated -> Wish.LoadPipelines
                else -> when (wish) {
                    is Wish.SelectWorkflowPipeline -> Wish.HideWorkflowPipelines
                    is Wish.ChangePipelineStage -> Wish.HidePipelineStages
                    is Wish.ConvertWorkflowToDeal -> Wish.HidePipelineStages
                    is Wish.RemoveContactFromWorkflow -> Wish.HidePipelineStages
                    is Wish.ConfirmRemovingFromWorkflow -> Wish.CancelRemovingFromWorkflow
                    is Wish.ChoosePipelineLostReason -> Wish.HidePipelineLostReasons
                    else -> null
                }
            }
    }

    // NavigateBack is matched on the wish because its only effect is NoEffect. A won stage and
    // every PipelineStageChanged, whether from a move, a lost exit, an undo or a removal, publish
    // News.PipelineStageChanged. The contact in the news is the one in the state after reduction.
    object NewsPublisher : (WorkflowsFeature.Wish, WorkflowsFeature.Effect, WorkflowsFeature.State) -> WorkflowsFeature.News? {
        override fun invoke(wish: Wish, effect: Effect, state: State): News? =
            when (wish) {
                is Wish.NavigateBack -> News.BackClicked
                else -> when (effect) {
                    is Effect.ConvertWorkflowToDealShown -> News.ConvertWorkflowToDealClicked(state.contact)
                    is Effect.PipelineStageChanged -> News.PipelineStageChanged
                    is Effect.ContactToWorkflowAdded -> News.ContactToWorkflowAdded
                    is Effect.PipelineStageWon -> News.PipelineStageChanged
                    is Effect.EditWorkflowFieldsShown -> News.EditWorkflowFieldsClicked(state.contact)
                    else -> null
                }
            }
    }

    // Immutable snapshot replaced by the reducer; contactsPipelines holds each pipeline's
    // available stages, lost reasons and field columns, which pipelines are matched against by
    // pipelineId.
    data class State(
        val contact: ContactEntity,
        val expandedPipelineId: String? = null,
        val pipelines: List<WorkflowPipelineEntity> = emptyList(),
        val contactsPipelines: List<ContactsPipelineEntity> = emptyList(),
        val users: List<UserEntity> = emptyList(),
        val pipelineStages: List<WorkflowStageEntity> = emptyList(),
        val pipelineLostReasons: List<PipelineLostReasonEntity> = emptyList(),
        val selectedPipeline: WorkflowPipelineEntity? = null,
        val convertToDealStage: WorkflowStageEntity? = null,
        val lostStage: WorkflowStageEntity? = null,
        val workflowPipelinesVisible: Boolean = false,
        val pipelineStagesVisible: Boolean = false,
        val pipelineLostReasonsVisible: Boolean = false,
        val exitWorkflowSuccessfulVisible: Boolean = false,
        val wantRemoveFromWorkflow: Boolean = false,
        val isLoading: Boolean = false,
        val error: Throwable? = null
    ) {
        val activePipelines get() = pipelines.filter { it.isActive }
        /**
         * Builds one entry for each transition into a final stage, so a pipeline that reached
         * final stages twice appears twice and one that reached none is left out. Each entry keeps
         * only the pipeline's first transition and that final transition, and the list is rebuilt
         * on every read.
         */
        val finalPipelines: List<WorkflowPipelineEntity>
            get() {
                val pipelines = mutableListOf<WorkflowPipelineEntity>()
                this.pipelines.forEach { pipeline ->
                    pipeline.transitions.any {
                        if (it.toStage?.role?.isFinal == true) {
                            // index is the position of the transition's fromStage among the
                            // matching available stages; it is null when no pipeline matches,
                            // which gives progress 0.
                            val index = contactsPipelines.find {
                                it.pipelineId == pipeline.pipelineId
                            }?.availableStages?.indexOfFirst { stage -> it.fromStage?.stageId == stage.stageId }

                            // Example: five available stages and a final transition from the stage
                            // at index 1 give (1 + 1) / (5 - 2) ≈ 0.67. isFinished marks the entry
                            // whose final transition matches the pipeline's last transition by
                            // target stage id and timestamp. transitions.first() cannot fail here
                            // because at least one transition exists.
                            pipelines.add(
                                pipeline.copy(
                                    transitions = listOf(pipeline.transitions.first(), it),
                                    stageProgress = index?.let { (it + 1).toFloat() / (contactsPipelines.find { 
                                        it.pipelineId == pipeline.pipelineId
                                    }?.availableStages.orEmpty().size - 2) } ?: 0f,
                                    isFinished = pipeline.transitions.lastOrNull()?.toStage?.stageId == it.toStage?.stageId &&
                                            pipeline.transitions.lastOrNull()?.whenTimestamp == it.whenTimestamp
                                )
                            )
                        }

                        return@any false
                    }
                }
                return pipelines
            }
    }

    // One-off events for the host; ConvertWorkflowToDealClicked and EditWorkflowFieldsClicked
    // carry the contact held in State.
    sealed class News {
        object ContactToWorkflowAdded : News()
        object PipelineStageChanged : News()
        class ConvertWorkflowToDealClicked(val contact: ContactEntity) : News()
        class EditWorkflowFieldsClicked(val contact: ContactEntity) : News()
        object BackClicked : News()
    }
}
