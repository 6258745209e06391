/*
 * Runs a pipeline board of leads grouped by stage as an MVICore feature. Each Wish goes unchanged
 * to Actor, which calls use cases and emits a stream of Effects. Reducer folds each Effect into
 * the immutable State, PostProcessor turns some effects or wishes into follow-up wishes, and
 * NewsPublisher emits News for navigation handled outside. At start, Bootstrapper asks for column
 * fields and users, and the UsersLoaded effect triggers the first leads load so each lead's owner
 * can be matched against State.users. Filter, sort and stage changes feed back into a full reload
 * from the first page, while LoadMoreLeads appends one page to a single stage.
 */
package com.prilelin.client.features.workflowleads

import com.badoo.mvicore.feature.BaseFeature
import com.prilelin.client.common.vendor.rxjava.onError
import com.prilelin.client.domain.entities.ContactEntity
import com.prilelin.client.domain.entities.ContactsPipelineEntity
import com.prilelin.client.domain.entities.DataFieldMemberEntity
import com.prilelin.client.domain.entities.PipelineLostReasonEntity
import com.prilelin.client.domain.entities.SortType
import com.prilelin.client.domain.entities.TagEntity
import com.prilelin.client.domain.entities.UserEntity
import com.prilelin.client.domain.entities.WorkflowContactType
import com.prilelin.client.domain.entities.WorkflowFieldEntity
import com.prilelin.client.domain.entities.WorkflowLeadEntity
import com.prilelin.client.domain.entities.WorkflowLeadsDataEntity
import com.prilelin.client.domain.entities.WorkflowPipelineEntity
import com.prilelin.client.domain.entities.WorkflowStageEntity
import com.prilelin.client.domain.entities.toDataField
import com.prilelin.client.domain.usecases.DeleteWorkflowLeadUseCase
import com.prilelin.client.domain.usecases.ExitWorkflowLeadSuccessfulUseCase
import com.prilelin.client.domain.usecases.ExitWorkflowLeadUnsuccessfulUseCase
import com.prilelin.client.domain.usecases.GetAllUsersUseCase
import com.prilelin.client.domain.usecases.GetContactsColumnFieldsUseCase
import com.prilelin.client.domain.usecases.GetStageLeadsUseCase
import com.prilelin.client.domain.usecases.GetWorkflowLeadsUseCase
import com.prilelin.client.domain.usecases.UndoWorkflowLeadStageUseCase
import com.prilelin.client.domain.usecases.UpdateWorkflowLeadStageUseCase
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.concurrent.TimeUnit
import com.prilelin.client.features.workflowleads.WorkflowLeadsFeature.Wish
import com.prilelin.client.features.workflowleads.WorkflowLeadsFeature.Effect
import com.prilelin.client.features.workflowleads.WorkflowLeadsFeature.State
import com.prilelin.client.features.workflowleads.WorkflowLeadsFeature.News

/**
 * Wires the use cases into one Actor instance alongside the stateless Reducer, PostProcessor,
 * NewsPublisher and Bootstrapper objects. The initial State must carry the selected pipeline,
 * since most requests and all news read its pipelineId.
 */
class WorkflowLeadsFeature(
    initialState: State,
    getContactsColumnFieldsUseCase: GetContactsColumnFieldsUseCase,
    updateWorkflowLeadStageUseCase: UpdateWorkflowLeadStageUseCase,
    exitWorkflowLeadSuccessfulUseCase: ExitWorkflowLeadSuccessfulUseCase,
    exitWorkflowLeadUnsuccessfulUseCase: ExitWorkflowLeadUnsuccessfulUseCase,
    deleteWorkflowLeadUseCase: DeleteWorkflowLeadUseCase,
    undoWorkflowLeadStageUseCase: UndoWorkflowLeadStageUseCase,
    getWorkflowLeadsUseCase: GetWorkflowLeadsUseCase,
    getStageLeadsUseCase: GetStageLeadsUseCase,
    getUsersUseCase: GetAllUsersUseCase
) : BaseFeature<Wish, Wish, Effect, State, News>(
    initialState = initialState,
    bootstrapper = Bootstrapper,
    wishToAction = { it },
    actor = Actor(
        getContactsColumnFieldsUseCase,
        updateWorkflowLeadStageUseCase,
        exitWorkflowLeadSuccessfulUseCase,
        exitWorkflowLeadUnsuccessfulUseCase,
        deleteWorkflowLeadUseCase,
        undoWorkflowLeadStageUseCase,
        getWorkflowLeadsUseCase,
        getStageLeadsUseCase,
        getUsersUseCase
    ),
    reducer = Reducer,
    postProcessor = PostProcessor,
    newsPublisher = NewsPublisher
) {

    // Wishes double as actions because wishToAction is the identity, so Actor, PostProcessor and
    // NewsPublisher all match on these types, and PostProcessor can send new wishes back into the
    // feature.
    sealed class Wish {

        object LoadFieldsData : Wish()

        object LoadUsers : Wish()

        object LoadWorkflowLeads : Wish()

        /**
         * When true, the Actor emits only NoEffect and the board is not reloaded. PostProcessor
         * passes State.stuck after a stage change and false after a removal or a win.
         */
        data class UpdateWorkflowLeads(val displayStuckContacts: Boolean) : Wish()

        /**
         * Requests the next page of one stage; lastStagePosition is copied into State by
         * MoreWorkflowLeadsLoaded.
         */
        class LoadMoreLeads(
            val stage: WorkflowStageEntity,
            val lastStagePosition: Int
        ) : Wish()

        object ShowFilters : Wish()

        object HideFilters : Wish()

        object ShowSortType : Wish()

        class ChangeSortType(val type: SortType) : Wish()

        object HideSortTypes : Wish()

        object ShowAssignedTo : Wish()

        class ChangeAssignedTo(val users: List<UserEntity>) : Wish()

        object ShowTags : Wish()

        class ChangeTags(val tags: List<TagEntity>) : Wish()

        class ChangeStuck(val stuck: Boolean) : Wish()

        object ShowStages : Wish()

        class ChangeStage(val stage: WorkflowStageEntity) : Wish()

        object HideStages : Wish()

        /**
         * Only opens the confirmation; the delete request runs on ConfirmRemovingFromWorkflow and
         * acts on State.contact.
         */
        object RemoveContactFromWorkflow : Wish()

        object ConfirmRemovingFromWorkflow : Wish()

        object CancelRemovingFromWorkflow : Wish()

        /**
         * Stores State.selectedStage as the target stage; FinishConvertingWorkflowToDeal then
         * moves State.contact into it.
         */
        object ConvertWorkflowToDeal : Wish()

        object FinishConvertingWorkflowToDeal : Wish()

        object ExitSuccessful : Wish()

        /**
         * Makes no request and only shows the pipeline's lost reasons; the exit runs once a reason
         * is picked with ChooseLostReason.
         */
        object ExitUnsuccessful : Wish()

        object ShowFields : Wish()

        object HideFields : Wish()

        /**
         * The Actor flips the field's current enabled flag and does not read visible.
         */
        class ChangeFieldsVisibility(val field: WorkflowFieldEntity, val visible: Boolean) : Wish()

        /**
         * Opens the contact-type chooser and stores the stage as State.selectedStage, which
         * addContactsToWorkflow later uses as the target stage.
         */
        class ShowContactTypes(
            val stage: WorkflowStageEntity,
            val lastStagePosition: Int
        ) : Wish()

        object HideContactTypes : Wish()

        class ChooseContactType(val type: WorkflowContactType) : Wish()

        class ChooseLostReason(val lostReason: PipelineLostReasonEntity) : Wish()

        object HideLostReasons : Wish()

        /**
         * Acts on State.contact within the given pipeline.
         */
        class UndoStage(val pipeline: WorkflowPipelineEntity) : Wish()

        /**
         * Toggles isFieldsExpanded of the matching pipeline in State.pipelines, starting from the
         * flag on the passed copy.
         */
        class ChangeWorkflowFieldsVisibility(val pipeline: WorkflowPipelineEntity) : Wish()

        object NavigateBack : Wish()

        class ShowContact(val contact: ContactEntity) : Wish()

        class SendEmail(val email: String) : Wish()

        class UpdateContact(val contact: ContactEntity) : Wish()

        class ShowOptionsMenu(
            val stage: WorkflowStageEntity,
            val contact: ContactEntity
        ) : Wish()

        object HideOptionsMenu : Wish()

        class AddContactToWorkflow(val contact: ContactEntity) : Wish()

        class AddContactsToWorkflow(val contacts: List<ContactEntity>) : Wish()

        /**
         * newStagePosition is an index into State.leads, whose entry supplies the target stage.
         */
        class ChangeWorkflowStage(
            val lead: ContactEntity,
            val newStagePosition: Int
        ) : Wish()

        /**
         * Stored in State as lastFocusedColumn.
         */
        class ChangeFocusedColumn(val focusedColumn: Int) : Wish()

        /**
         * The Actor builds the whole new expanded list from State.expandedLeads.
         */
        class ChangeExpandedLeads(val lead: ContactEntity, val isExpanded: Boolean) : Wish()
    }

    sealed class Effect {

        class FieldsDataLoaded(
            val workflowFields: List<WorkflowFieldEntity>,
            val contactDataFields: List<DataFieldMemberEntity>
        ) : Effect()

        class UsersLoaded(val users: List<UserEntity>) : Effect()

        /**
         * Holds the complete rebuilt pipelines list, not only the changed pipeline.
         */
        class PipelinesShown(val pipelines: List<WorkflowPipelineEntity>) : Effect()

        class WorkflowLeadsLoaded(val leads: List<WorkflowLeadsDataEntity>) : Effect()

        /**
         * Carries the whole leads list with one stage extended, not only the new page, so the
         * Reducer replaces State.leads wholesale.
         */
        class MoreWorkflowLeadsLoaded(
            val leads: List<WorkflowLeadsDataEntity>,
            val page: Int,
            val stage: WorkflowStageEntity,
            val lastStagePosition: Int
        ) : Effect()

        object FiltersShown : Effect()

        object FiltersHidden : Effect()

        class StuckChanged(val stuck: Boolean) : Effect()

        class AssignedToChanged(val users: List<UserEntity>) : Effect()

        class TagsChanged(val tags: List<TagEntity>) : Effect()

        class ContactTypesShown(val stage: WorkflowStageEntity, val lastStagePosition: Int) : Effect()

        object ContactTypesHidden : Effect()

        object SelectExistingContactClicked : Effect()

        object AddNewPersonClicked : Effect()

        object AddNewCompanyClicked : Effect()

        class ContactToWorkflowAdded(val contact: ContactEntity) : Effect()

        class WorkflowStageChanged(val contact: ContactEntity) : Effect()

        /**
         * Only stores the target stage; no request runs until FinishConvertingWorkflowToDeal.
         */
        class ConvertWorkflowToDealShown(val stage: WorkflowStageEntity) : Effect()

        object RemovingFromWorkflowConfirmationShown : Effect()

        object RemovingFromWorkflowConfirmationHidden : Effect()

        class ContactFromWorkflowRemoved(val contact: ContactEntity) : Effect()

        class WorkflowLostReasonsShown(val lostReasons: List<PipelineLostReasonEntity>) : Effect()

        object WorkflowLostReasonsHidden : Effect()

        /**
         * Carries the contact returned by the exit or conversion request; the Reducer shows the
         * success message and stores the contact.
         */
        class WorkflowStageWon(val contact: ContactEntity) : Effect()

        object WorkflowStageWonMessageHidden : Effect()

        class ContactUpdated(val contact: ContactEntity) : Effect()

        class OptionsMenuShown(
            val stage: WorkflowStageEntity,
            val contact: ContactEntity
        ) : Effect()

        object OptionsMenuHidden : Effect()

        object FieldsShown : Effect()

        object FieldsHidden : Effect()

        class FieldsVisibilityChanged(val fields: List<WorkflowFieldEntity>) : Effect()

        object StagesShown : Effect()

        object StagesHidden : Effect()

        class SortTypeChanged(val type: SortType) : Effect()

        object SortTypesShown : Effect()

        object SortTypesHidden : Effect()

        class FocusedColumnChanged(val focusedColumn: Int) : Effect()

        /**
         * Holds the complete new list, which replaces the old one in State.
         */
        class ExpandedLeadsChanged(val leads: List<ContactEntity>) : Effect()

        object LoadingStarted : Effect()

        object LoadingMoreStarted : Effect()

        /**
         * Leaves State unchanged; it exists so wishes with no work still yield one effect, because
         * PostProcessor and NewsPublisher are invoked per effect.
         */
        object NoEffect : Effect()

        /**
         * The Reducer stores the throwable and clears both loading flags, so a failed request does
         * not leave a spinner running.
         */
        class ErrorOccurred(val error: Throwable) : Effect()

        /**
         * Passed to the onError helper in Actor.invoke; the Reducer sets State.error back to null.
         */
        object ClearErrors : Effect()
    }

    // Each item carries what the receiver needs, taken from the triggering wish or from State at
    // the moment it is published.
    sealed class News {
        object BackClicked : News()
        class ChooseAssignedToClicked(val users: List<UserEntity>) : News()
        class ChooseTagsClicked(val tags: List<TagEntity>) : News()
        class ContactShown(val contact: ContactEntity, val pipelineId: String) : News()
        class SelectExistingContactClicked(val pipelineId: String) : News()
        /**
         * workflowDataFields is the State list built by loadFieldsData, empty until
         * FieldsDataLoaded has been reduced.
         */
        class AddNewPersonClicked(
            val pipelineId: String,
            val workflowDataFields: List<DataFieldMemberEntity>
        ) : News()
        class AddNewCompanyClicked(
            val pipelineId: String,
            val workflowDataFields: List<DataFieldMemberEntity>
        ) : News()
        class SendEmailClicked(val email: String) : News()
    }

    // Immutable snapshot. The Actor reads it when a wish arrives, so requests built from it do not
    // see effects reduced afterwards. isLoading starts true because the first leads load is
    // already chained from startup.
    data class State constructor(
        val selectedPipeline: ContactsPipelineEntity,
        val contact: ContactEntity? = null,
        val expandedPipelineId: String? = null,
        val pipelines: List<WorkflowPipelineEntity> = emptyList(),
        val users: List<UserEntity> = emptyList(),
        val leads: List<WorkflowLeadsDataEntity> = emptyList(),
        val sortType: SortType = SortType.NameAsc,
        val assignedTo: List<UserEntity> = emptyList(),
        val tags: List<TagEntity> = emptyList(),
        val stuck: Boolean = false,
        val lostReasons: List<PipelineLostReasonEntity> = emptyList(),
        val convertToDealStage: WorkflowStageEntity? = null,
        val selectedStage: WorkflowStageEntity? = null,
        val workflowFields: List<WorkflowFieldEntity> = emptyList(),
        val workflowDataFields: List<DataFieldMemberEntity> = emptyList(),
        val expandedLeads: List<ContactEntity> = emptyList(),
        val filtersVisible: Boolean = false,
        val fieldsVisible: Boolean = false,
        val contactTypesVisible: Boolean = false,
        val lostReasonsVisible: Boolean = false,
        val exitWorkflowSuccessfulVisible: Boolean = false,
        val wantRemoveFromWorkflow: Boolean = false,
        val optionsMenuVisible: Boolean = false,
        val sortTypesVisible: Boolean = false,
        val stagesVisible: Boolean = false,
        val lastStagePosition: Int = 0,
        val lastFocusedColumn: Int = 0,
        val perPage: Int = DEFAULT_LEADS_PER_PAGE,
        val page: Int = DEFAULT_LEADS_PAGE,
        val limit: Int = DEFAULT_LEADS_LIMIT,
        val isLoading: Boolean = true,
        val isLoadingMore: Boolean = false,
        val error: Throwable? = null
    )

    // Emits two wishes at startup. LoadWorkflowLeads is not among them: PostProcessor sends it
    // once UsersLoaded arrives, so owners can be matched against the loaded users.
    object Bootstrapper : () -> Observable<out Wish> {
        override fun invoke(): Observable<Wish> =
            Observable.fromArray(Wish.LoadFieldsData, Wish.LoadUsers)
    }

    class Actor constructor(
        private val getContactsColumnFieldsUseCase: GetContactsColumnFieldsUseCase,
        private val updateWorkflowLeadStageUseCase: UpdateWorkflowLeadStageUseCase,
        private val exitWorkflowLeadSuccessfulUseCase: ExitWorkflowLeadSuccessfulUseCase,
        private val exitWorkflowLeadUnsuccessfulUseCase: ExitWorkflowLeadUnsuccessfulUseCase,
        private val deleteWorkflowLeadUseCase: DeleteWorkflowLeadUseCase,
        private val undoWorkflowLeadStageUseCase: UndoWorkflowLeadStageUseCase,
        private val getWorkflowLeadsUseCase: GetWorkflowLeadsUseCase,
        private val getStageLeadsUseCase: GetStageLeadsUseCase,
        private val getUsersUseCase: GetAllUsersUseCase
    ) : (State, Wish) -> Observable<out Effect> {

        /**
         * The when is exhaustive over the sealed Wish, so a new subtype needs a branch here. Each
         * stream is wrapped by the onError helper with ClearErrors and a mapping to ErrorOccurred,
         * then observed on the Android main thread, so timer and delay emissions also reach the
         * Reducer on that thread.
         */
        override fun invoke(state: State, wish: Wish): Observable<Effect> =
            when (wish) {
                is Wish.NavigateBack -> noEffect()
                is Wish.LoadFieldsData -> loadFieldsData(state)
                is Wish.LoadUsers -> loadUsers()
                is Wish.LoadWorkflowLeads -> loadWorkflowLeads(state)
                is Wish.UpdateWorkflowLeads -> updateWorkflowLeads(wish.displayStuckContacts, state)
                is Wish.LoadMoreLeads -> loadMoreLeads(wish, state)
                is Wish.ShowFilters -> showFilters()
                is Wish.HideFilters -> hideFilters()
                is Wish.ShowSortType -> showSortTypes()
                is Wish.ShowAssignedTo -> noEffect()
                is Wish.ShowTags -> noEffect()
                is Wish.ChangeStuck -> changeStuck(wish.stuck)
                is Wish.ChangeAssignedTo -> changeAssignedTo(wish.users)
                is Wish.ChangeTags -> changeTags(wish.tags)
                is Wish.ShowContactTypes -> showContactTypes(wish.stage, wish.lastStagePosition)
                is Wish.ChooseContactType -> chooseContactType(wish.type)
                is Wish.HideContactTypes -> hideContactTypes()
                is Wish.AddContactToWorkflow -> addContactsToWorkflow(listOf(wish.contact), state)
                is Wish.AddContactsToWorkflow -> addContactsToWorkflow(wish.contacts, state)
                is Wish.ChangeWorkflowStage -> changeWorkflowStage(wish, state)
                is Wish.ShowContact -> noEffect()
                is Wish.ConvertWorkflowToDeal -> convertWorkflowToDeal(state)
                is Wish.RemoveContactFromWorkflow -> showRemovingFromWorkflowConfirmation()
                is Wish.ConfirmRemovingFromWorkflow -> removeContactFromWorkflow(state)
                is Wish.CancelRemovingFromWorkflow -> hideRemovingFromWorkflowConfirmation()
                is Wish.FinishConvertingWorkflowToDeal -> finishConvertingWorkflowToDeal(state)
                is Wish.ChooseLostReason -> chooseLostReason(wish.lostReason, state)
                is Wish.HideLostReasons -> hideLostReasons()
                is Wish.UndoStage -> undoStage(wish.pipeline, state)
                is Wish.ChangeWorkflowFieldsVisibility -> changeWorkflowFieldsVisibility(wish.pipeline, state)
                is Wish.UpdateContact -> updateContact(wish.contact)
                is Wish.ShowOptionsMenu -> showOptionsMenu(wish.stage, wish.contact)
                is Wish.HideOptionsMenu -> hideOptionsMenu()
                is Wish.ExitSuccessful -> exitWorkflowSuccessful(state)
                is Wish.ExitUnsuccessful -> exitWorkflowUnsuccessful(state)
                is Wish.ShowFields -> showFields()
                is Wish.HideFields -> hideFields()
                is Wish.ChangeFieldsVisibility -> changeFieldsVisibility(state, wish)
                is Wish.ShowStages -> showStages()
                is Wish.HideStages -> hideStages()
                is Wish.ChangeStage -> changeWorkflowStage(wish.stage, state)
                is Wish.HideSortTypes -> hideSortTypes()
                is Wish.ChangeSortType -> changeSortType(wish.type)
                is Wish.ChangeFocusedColumn -> changeFocusedColumn(wish.focusedColumn)
                is Wish.ChangeExpandedLeads -> changeExpandedLeads(state, wish.lead, wish.isExpanded)
                is Wish.SendEmail -> noEffect()
            }.onError(Effect.ClearErrors) { Effect.ErrorOccurred(it) }
                .observeOn(AndroidSchedulers.mainThread())

        /**
         * Builds two lists from the column-field groups returned by the use case. It first keeps
         * only the fields whose id matches a columnId in the selected pipeline; these give display
         * names and the data fields for new contacts. NoEffect goes out before the request
         * completes.
         */
        private fun loadFieldsData(state: State): Observable<Effect> =
            getContactsColumnFieldsUseCase()
                .toObservable()
                .map<Effect> { fields ->
                    val selectedWorkflowFields = fields
                        .map { it.getFields() }.flatten()
                        .mapNotNull { field ->
                            state.selectedPipeline.fields
                                .firstOrNull { it.columnId == field.id }
                                .let { if (it != null) field else null }
                        }

                    // Lead fields go first, followed by the remaining pipeline fields
                    val contactWorkflowFields = mutableListOf<WorkflowFieldEntity>()
                        .also {
                            // Adds lead fields in the order of ContactEntity.leadFields, marked
                            // defaultField, and skips ids the pipeline lacks; map is used only for
                            // its side effect. If leadFields lists ids a and b and the pipeline
                            // has only b, one entry for b is added.
                            ContactEntity.leadFields.map { fieldId ->
                                state.selectedPipeline.fields
                                    .firstOrNull { pipelineField -> pipelineField.columnId == fieldId }
                                    ?.let { pipelineField ->
                                        it.add(pipelineField.copy(
                                            fieldName = selectedWorkflowFields.firstOrNull { workflowField ->
                                                workflowField.id == pipelineField.columnId
                                            }?.name,
                                            defaultField = true
                                        ))
                                    }
                            }
                            // Then appends every other pipeline field in pipeline order; fieldName
                            // is null when no matching column field was found.
                            state.selectedPipeline.fields
                                .mapNotNull { pipelineField ->
                                    pipelineField
                                        .let {
                                            // A field is dropped here when its columnId is a lead
                                            // field, because the loop above already added it.
                                            if (ContactEntity.leadFields.contains(it.columnId)) null
                                            else it
                                        }
                                }.forEach { pipelineField ->
                                    it.add(pipelineField.copy(
                                        fieldName = selectedWorkflowFields.firstOrNull { field ->
                                            field.id == pipelineField.columnId
                                        }?.name
                                    ))
                                }
                        }

                    // Data fields exclude both lead and defined field ids; the rest are the ones
                    // sent with AddNewPersonClicked and AddNewCompanyClicked news.
                    val dataFields = selectedWorkflowFields
                        .filter {
                            !ContactEntity.leadFields.contains(it.id) &&
                                    !ContactEntity.definedFields.contains(it.id)
                        }
                        .map { it.toDataField() }

                    // Only this effect writes workflowFields and workflowDataFields; it replaces
                    // both lists.
                    Effect.FieldsDataLoaded(
                        workflowFields = contactWorkflowFields,
                        contactDataFields = dataFields
                    )
                }
                .startWith(Effect.NoEffect)

        /**
         * Emits NoEffect, then UsersLoaded, which PostProcessor turns into LoadWorkflowLeads.
         */
        private fun loadUsers(): Observable<Effect> =
            getUsersUseCase()
                .map<Effect> { Effect.UsersLoaded(it) }
                .startWith(Effect.NoEffect)

        /**
         * Starts a full reload from the first page with the current filters.
         */
        private fun loadWorkflowLeads(
            state: State
        ): Observable<Effect> =
            getWorkflowLeadsObservable(state)
                .startWith(Effect.LoadingStarted)

        /**
         * With displayStuckContacts true, only NoEffect is emitted and the list stays as it is.
         */
        private fun updateWorkflowLeads(
            displayStuckContacts: Boolean,
            state: State
        ): Observable<Effect> =
            if (displayStuckContacts) { noEffect() }
            else { getWorkflowLeadsObservable(state) }

        /**
         * Requests page DEFAULT_LEADS_PAGE for all stages, with the filters, sort and page sizes
         * from State, then resolves each contact's owner from State.users. A lead whose ownerId
         * matches no loaded user gets a null owner.
         */
        private fun getWorkflowLeadsObservable(
            state: State
        ): Observable<Effect> =
            getWorkflowLeadsUseCase(
                pipelineId = state.selectedPipeline.pipelineId,
                page = DEFAULT_LEADS_PAGE,
                perPage = state.perPage,
                limit = state.limit,
                sortType = state.sortType,
                assignedTo = state.assignedTo,
                tags = state.tags,
                stuck = state.stuck
            )
                .toObservable()
                .map { leads ->
                    leads.map { contactsData ->
                        contactsData.copy(
                            leads = contactsData.leads.map { leadData ->
                                leadData.copy(
                                    contact = leadData.contact.apply {
                                        // owner is assigned through apply on the contact object
                                        // returned by the use case, so that object is changed in
                                        // place.
                                        owner = state.users
                                            .firstOrNull { user -> user.userId == leadData.contact.ownerId }
                                    }
                                )
                            }
                        )
                    }
                }
                .map<Effect> { Effect.WorkflowLeadsLoaded(it) }
                .startWith(Effect.LoadingStarted)

        /**
         * Fetches the next page of one stage with the same sort and assignee and tag filters as
         * the board, without stuck or limit, and merges it into State.leads.
         */
        private fun loadMoreLeads(
            wish: Wish.LoadMoreLeads,
            state: State
        ): Observable<Effect> =
            getStageLeadsUseCase(
                pipelineId = state.selectedPipeline.pipelineId,
                stageId = wish.stage.stageId,
                page = nextStagePage(wish.stage, state),
                perPage = state.perPage,
                sortType = state.sortType,
                assignedTo = state.assignedTo,
                tags = state.tags
            )
                .toObservable()
                .map { leads ->
                    state.leads.map { leadsData ->
                        if (leadsData.stage.stageId == wish.stage.stageId) {
                            // Each returned contact becomes a WorkflowLeadEntity with its owner
                            // resolved from State.users.
                            val newLeads = leads.mapNotNull { contact ->
                                WorkflowLeadEntity(
                                    contact = contact.apply {
                                        owner = state.users.firstOrNull { user ->
                                            user.userId == contact.ownerId
                                        }
                                    }
                                )
                            }
                            // New leads are appended after the ones already shown for that stage.
                            leadsData.copy(
                                leads = leadsData.leads + newLeads
                            )
                        }
                        else {
                            // Stages other than the requested one are passed through unchanged.
                            leadsData
                        }
                    }
                }
                .map<Effect> {
                    // page is recomputed from the same State, so it equals the page just
                    // requested.
                    Effect.MoreWorkflowLeadsLoaded(
                        leads = it,
                        page = nextStagePage(wish.stage, state),
                        stage = wish.stage,
                        lastStagePosition = wish.lastStagePosition
                    )
                }
                .startWith(Effect.LoadingMoreStarted)

        /**
         * Counts the leads already loaded for the stage and returns the page after the last one
         * they fill, using ceiling division. With perPage 10, 0 leads give page 1, 10 give
         * (10+9)/10+1 = 2, and 15 give (15+9)/10+1 = 3. A stage missing from State.leads counts as
         * 0; perPage must be non-zero.
         */
        private fun nextStagePage(stage: WorkflowStageEntity, state: State): Int =
            (state.leads.firstOrNull { it.stage.stageId == stage.stageId }?.leads?.size ?: 0)
                .let { (it + state.perPage - 1) / state.perPage + 1 }

        private fun showFilters(): Observable<Effect> =
            Observable.just(Effect.FiltersShown)

        private fun hideFilters(): Observable<Effect> =
            Observable.just(Effect.FiltersHidden)

        private fun changeStuck(stuck: Boolean): Observable<Effect> =
            Observable.just(Effect.StuckChanged(stuck))

        /**
         * Drops users flagged isUnassigned before storing the filter; AssignedToChanged then
         * triggers a reload through PostProcessor.
         */
        private fun changeAssignedTo(users: List<UserEntity>): Observable<Effect> =
            users.filter { !it.isUnassigned }
                .let { Observable.just(Effect.AssignedToChanged(it)) }

        private fun changeTags(tags: List<TagEntity>): Observable<Effect> =
            Observable.just(Effect.TagsChanged(tags))

        private fun showContactTypes(
            stage: WorkflowStageEntity,
            lastStagePosition: Int
        ): Observable<Effect> =
            Observable.just(Effect.ContactTypesShown(stage, lastStagePosition))

        private fun hideContactTypes(): Observable<Effect> =
            Observable.just(Effect.ContactTypesHidden)

        /**
         * Each contact type maps to its own effect. The Reducer closes the chooser for all three,
         * and NewsPublisher turns them into navigation news carrying the pipeline id.
         */
        private fun chooseContactType(type: WorkflowContactType): Observable<Effect> =
            when (type) {
                WorkflowContactType.Existing -> Effect.SelectExistingContactClicked
                WorkflowContactType.Person -> Effect.AddNewPersonClicked
                WorkflowContactType.Company -> Effect.AddNewCompanyClicked
            }.let { Observable.just(it) }

        private fun showStages(): Observable<Effect> =
            Observable.just(Effect.StagesShown)

        private fun hideStages(): Observable<Effect> =
            Observable.just(Effect.StagesHidden)

        private fun showSortTypes(): Observable<Effect> =
            Observable.just(Effect.SortTypesShown)

        private fun hideSortTypes(): Observable<Effect> =
            Observable.just(Effect.SortTypesHidden)

        private fun changeSortType(type: SortType): Observable<Effect> =
            Observable.just(Effect.SortTypeChanged(type))

        private fun changeFocusedColumn(focusedColumn: Int): Observable<Effect> =
            Observable.just(Effect.FocusedColumnChanged(focusedColumn))

        /**
         * Expanding appends the lead as given, and collapsing removes every entry whose id
         * matches; either way a new list is built.
         */
        private fun changeExpandedLeads(state: State, lead: ContactEntity, isExpanded: Boolean): Observable<Effect> =
            if (isExpanded) { state.expandedLeads + lead }
            else { state.expandedLeads.filter { it.id != lead.id } }
                .let { Observable.just(Effect.ExpandedLeadsChanged(it)) }

        /**
         * Sends one stage update per contact into State.selectedStage, merged with flatMap so
         * results arrive in completion order. Each ContactToWorkflowAdded makes PostProcessor
         * request a full reload, so n contacts lead to n reloads. The stage id comes from the
         * State passed in, so the Reducer clearing selectedStage after the first result does not
         * change the other requests.
         */
        private fun addContactsToWorkflow(newContacts: List<ContactEntity>, state: State) =
            Single.just(newContacts)
                .flattenAsObservable { contacts ->
                    contacts.map { contact ->
                        updateWorkflowLeadStageUseCase(
                            pipelineId = state.selectedPipeline.pipelineId,
                            stageId = state.selectedStage?.stageId ?: "",
                            leadId = contact.id
                        )
                            .toObservable()
                            .map<Effect> {
                                Effect.ContactToWorkflowAdded(it)
                            }
                    }
                }
                .flatMap { it }
                .startWith(Effect.LoadingStarted)

        /**
         * Moves the dragged lead to the stage at newStagePosition in State.leads. The index must
         * be within that list: the lookup runs in invoke before any stream exists, so a bad index
         * throws there instead of becoming ErrorOccurred.
         */
        private fun changeWorkflowStage(
            wish: Wish.ChangeWorkflowStage,
            state: State
        ): Observable<Effect> =
            state.leads[wish.newStagePosition].stage.let { stage ->
                updateWorkflowLeadStageUseCase(
                    pipelineId = stage.pipelineId,
                    stageId = stage.stageId,
                    leadId = wish.lead.id
                )
                    .toObservable()
                    .map<Effect> {
                        Effect.WorkflowStageChanged(it)
                    }
                    .startWith(Effect.LoadingStarted)
            }

        /**
         * Used for ChangeStage from the stage picker. It moves State.contact, set when the options
         * menu opened, to the chosen stage, or emits NoEffect when no contact is set;
         * PostProcessor then closes the picker.
         */
        private fun changeWorkflowStage(
            stage: WorkflowStageEntity,
            state: State
        ): Observable<Effect> =
            state.contact?.let {
                updateWorkflowLeadStageUseCase(
                    pipelineId = stage.pipelineId,
                    stageId = stage.stageId,
                    leadId = it.id
                )
                    .toObservable()
                    .map<Effect> {
                        Effect.WorkflowStageChanged(it)
                    }
                    .startWith(Effect.LoadingStarted)
            } ?: noEffect()

        /**
         * Emits LoadingStarted, then WorkflowStageWon once the request succeeds, then
         * WorkflowStageWonMessageHidden 5000 ms later, so the success message stays for five
         * seconds. isLoading is reset by the reload that PostProcessor requests after
         * WorkflowStageWon.
         */
        private fun exitWorkflowSuccessful(state: State): Observable<Effect> =
            exitWorkflowLeadSuccessfulUseCase(
                pipelineId = state.selectedPipeline.pipelineId,
                leadId = state.contact?.id ?: ""
            )
                .flatMapObservable { contact ->
                    Observable.timer(5000, TimeUnit.MILLISECONDS)
                        .map<Effect> { Effect.WorkflowStageWonMessageHidden }
                        .startWith(Effect.WorkflowStageWon(contact))
                }
                .startWith(Effect.LoadingStarted)

        /**
         * Makes no request; the reasons come from the selected pipeline, and the exit itself
         * happens in chooseLostReason.
         */
        private fun exitWorkflowUnsuccessful(state: State): Observable<Effect> =
            Observable.just(Effect.WorkflowLostReasonsShown(state.selectedPipeline.lostReasons))

        /**
         * Only records the stage for the conversion; with selectedStage null it emits NoEffect.
         */
        private fun convertWorkflowToDeal(state: State): Observable<Effect> =
            state.selectedStage?.let {
                Observable.just(Effect.ConvertWorkflowToDealShown(it))
            } ?: noEffect()

        /**
         * Needs both a stored convertToDealStage and State.contact, otherwise NoEffect. On success
         * it shows the same five-second won message as exitWorkflowSuccessful, but opens with
         * NoEffect rather than LoadingStarted.
         */
        private fun finishConvertingWorkflowToDeal(state: State): Observable<Effect> =
            when {
                state.convertToDealStage == null -> noEffect()
                state.contact != null ->
                    updateWorkflowLeadStageUseCase(
                        pipelineId = state.convertToDealStage.pipelineId,
                        stageId = state.convertToDealStage.stageId,
                        leadId = state.contact.id
                    )
                        .flatMapObservable { contact ->
                            Observable.timer(5000, TimeUnit.MILLISECONDS)
                                .map<Effect> { Effect.WorkflowStageWonMessageHidden }
                                .startWith(Effect.WorkflowStageWon(contact))
                        }
                        .startWith(Effect.NoEffect)
                else -> noEffect()
            }

        private fun chooseLostReason(
            lostReason: PipelineLostReasonEntity,
            state: State
        ): Observable<Effect> =
            when {
                // Needs a stage whose role is lost; that stage's pipelineId goes to the request,
                // and the chosen reason is sent as its text. Without State.contact it emits
                // NoEffect.
                state.selectedPipeline.stages.firstOrNull { it.role.isLost() } == null -> noEffect()
                state.contact != null ->
                    exitWorkflowLeadUnsuccessfulUseCase(
                        pipelineId = state.selectedPipeline.stages.first { it.role.isLost() }.pipelineId,
                        leadId = state.contact.id,
                        lostReason = lostReason.text
                    )
                        .toObservable()
                        .map<Effect> { Effect.WorkflowStageChanged(it) }
                        .startWith(Effect.LoadingStarted)
                else -> noEffect()
            }

        private fun hideLostReasons(): Observable<Effect> =
            Observable.just(Effect.WorkflowLostReasonsHidden)

        /**
         * Reverts State.contact's stage in the passed pipeline. The result goes through
         * WorkflowStageChanged, so the board reloads unless the stuck filter is on.
         */
        private fun undoStage(pipeline: WorkflowPipelineEntity, state: State): Observable<Effect> =
            state.contact?.let {
                undoWorkflowLeadStageUseCase(
                    pipelineId = pipeline.pipelineId,
                    leadId = it.id
                )
                    .toObservable()
                    .map<Effect> { Effect.WorkflowStageChanged(it) }
                    .startWith(Effect.NoEffect)
            } ?: noEffect()

        /**
         * Deletes State.contact from the selected pipeline. The Reducer stores the returned
         * contact and clears the confirmation flag, and PostProcessor requests a reload.
         */
        private fun removeContactFromWorkflow(state: State): Observable<Effect> =
            state.contact?.let {
                deleteWorkflowLeadUseCase(
                    pipelineId = state.selectedPipeline.pipelineId,
                    leadId = it.id
                )
                    .toObservable()
                    .map<Effect> { Effect.ContactFromWorkflowRemoved(it) }
                    .startWith(Effect.NoEffect)
            } ?: noEffect()

        private fun showRemovingFromWorkflowConfirmation(): Observable<Effect> =
            Observable.just(Effect.RemovingFromWorkflowConfirmationShown)

        private fun hideRemovingFromWorkflowConfirmation(): Observable<Effect> =
            Observable.just(Effect.RemovingFromWorkflowConfirmationHidden)

        /**
         * Rebuilds State.pipelines with the matching pipeline's isFieldsExpanded set to the
         * opposite of the passed copy's flag; other pipelines are kept.
         */
        private fun changeWorkflowFieldsVisibility(
            pipeline: WorkflowPipelineEntity,
            state: State
        ): Observable<Effect> =
            state.pipelines.map {
                if (it.pipelineId == pipeline.pipelineId) {
                    it.copy(isFieldsExpanded = !pipeline.isFieldsExpanded)
                } else {
                    it
                }
            }.let { Observable.just(Effect.PipelinesShown(it)) }

        private fun updateContact(contact: ContactEntity): Observable<Effect> =
            Observable.just(Effect.ContactUpdated(contact))

        private fun showOptionsMenu(
            stage: WorkflowStageEntity,
            contact: ContactEntity
        ): Observable<Effect> =
            Observable.just(Effect.OptionsMenuShown(stage, contact))

        private fun hideOptionsMenu(): Observable<Effect> =
            Observable.just(Effect.OptionsMenuHidden)

        private fun showFields(): Observable<Effect> =
            Observable.just(Effect.FieldsShown)

        private fun hideFields(): Observable<Effect> =
            Observable.just(Effect.FieldsHidden)

        /**
         * Flips enabled for the field with the same columnId and keeps the rest. The new list is
         * built from State when the wish arrives and reaches the Reducer 300 ms later, after an
         * immediate NoEffect.
         */
        private fun changeFieldsVisibility(
            state: State,
            wish: Wish.ChangeFieldsVisibility
        ): Observable<Effect> =
            state.workflowFields.map {
                it.copy(enabled = if (it.columnId == wish.field.columnId) !it.enabled else it.enabled)
            }
                .let {
                    Observable.just<Effect>(Effect.FieldsVisibilityChanged(it))
                        .delay(300, TimeUnit.MILLISECONDS)
                        .startWith(Effect.NoEffect)
                }

        /**
         * A single NoEffect, which leaves State unchanged but still lets PostProcessor and
         * NewsPublisher react to the wish.
         */
        private fun noEffect(): Observable<Effect> =
            Observable.just(Effect.NoEffect)
    }

    // Pure function from State and Effect to a new State through copy. Loading flags are set by
    // LoadingStarted or LoadingMoreStarted and cleared by the effect that ends each request, or by
    // ErrorOccurred.
    object Reducer : (State, Effect) -> State {
        /**
         * Exhaustive over Effect. PipelinesShown also clears expandedPipelineId and isLoading,
         * WorkflowLeadsLoaded resets page to the first page, and ContactToWorkflowAdded clears
         * selectedStage.
         */
        override fun invoke(state: State, effect: Effect): State =
            when (effect) {
                is Effect.NoEffect -> state
                is Effect.FieldsDataLoaded -> state.copy(
                    workflowFields = effect.workflowFields,
                    workflowDataFields = effect.contactDataFields
                )
                is Effect.UsersLoaded -> state.copy(users = effect.users)
                is Effect.PipelinesShown -> state.copy(
                    pipelines = effect.pipelines,
                    expandedPipelineId = null,
                    isLoading = false
                )
                is Effect.WorkflowLeadsLoaded -> state.copy(
                    leads = effect.leads,
                    page = DEFAULT_LEADS_PAGE,
                    isLoading = false
                )
                is Effect.MoreWorkflowLeadsLoaded -> state.copy(
                    leads = effect.leads,
                    selectedStage = effect.stage,
                    page = effect.page,
                    lastStagePosition = effect.lastStagePosition,
                    isLoadingMore = false
                )
                is Effect.FiltersShown -> state.copy(
                    filtersVisible = true
                )
                is Effect.FiltersHidden -> state.copy(
                    filtersVisible = false
                )
                is Effect.StuckChanged -> state.copy(
                    stuck = effect.stuck
                )
                is Effect.AssignedToChanged -> state.copy(
                    assignedTo = effect.users
                )
                is Effect.TagsChanged -> state.copy(
                    tags = effect.tags
                )
                is Effect.ContactTypesShown -> state.copy(
                    selectedStage = effect.stage,
                    lastStagePosition = effect.lastStagePosition,
                    contactTypesVisible = true
                )
                is Effect.ContactTypesHidden -> state.copy(
                    contactTypesVisible = false
                )
                is Effect.SelectExistingContactClicked -> state.copy(
                    contactTypesVisible = false
                )
                is Effect.AddNewPersonClicked -> state.copy(
                    contactTypesVisible = false
                )
                is Effect.AddNewCompanyClicked -> state.copy(
                    contactTypesVisible = false
                )
                is Effect.ContactToWorkflowAdded -> state.copy(
                    selectedStage = null,
                    isLoading = false
                )
                is Effect.WorkflowStageChanged -> state.copy(
                    contact = effect.contact,
                    isLoading = false
                )
                is Effect.ConvertWorkflowToDealShown -> state.copy(
                    convertToDealStage = effect.stage
                )
                is Effect.RemovingFromWorkflowConfirmationShown -> state.copy(
                    wantRemoveFromWorkflow = true
                )
                is Effect.RemovingFromWorkflowConfirmationHidden -> state.copy(
                    wantRemoveFromWorkflow = false
                )
                is Effect.ContactFromWorkflowRemoved -> state.copy(
                    contact = effect.contact,
                    wantRemoveFromWorkflow = false
                )
                is Effect.WorkflowLostReasonsShown -> state.copy(
                    lostReasonsVisible = true,
                    lostReasons = effect.lostReasons
                )
                is Effect.WorkflowLostReasonsHidden -> state.copy(
                    lostReasonsVisible = false,
                    lostReasons = emptyList()
                )
                is Effect.WorkflowStageWon -> state.copy(
                    exitWorkflowSuccessfulVisible = true,
                    contact = effect.contact
                )
                is Effect.WorkflowStageWonMessageHidden -> state.copy(
                    exitWorkflowSuccessfulVisible = false
                )
                is Effect.ContactUpdated -> state.copy(
                    contact = effect.contact
                )
                is Effect.OptionsMenuShown -> state.copy(
                    optionsMenuVisible = true,
                    contact = effect.contact,
                    selectedStage = effect.stage
                )
                is Effect.OptionsMenuHidden -> state.copy(
                    optionsMenuVisible = false
                )
                is Effect.FieldsShown -> state.copy(
                    fieldsVisible = true
                )
                is Effect.FieldsHidden -> state.copy(
                    fieldsVisible = false
                )
                is Effect.FieldsVisibilityChanged -> state.copy(
                    workflowFields = effect.fields
                )
                is Effect.StagesShown -> state.copy(
                    stagesVisible = true
                )
                is Effect.StagesHidden -> state.copy(
                    stagesVisible = false
                )
                is Effect.SortTypesShown -> state.copy(
                    sortTypesVisible = true
                )
                is Effect.SortTypesHidden -> state.copy(
                    sortTypesVisible = false
                )
                is Effect.SortTypeChanged -> state.copy(
                    sortType = effect.type,
                    sortTypesVisible = false
                )
                is Effect.FocusedColumnChanged -> state.copy(
                    lastFocusedColumn = effect.focusedColumn
                )
                is Effect.ExpandedLeadsChanged -> state.copy(
                    expandedLeads = effect.leads
                )
                is Effect.LoadingStarted -> state.copy(
                    isLoading = true
                )
                is Effect.LoadingMoreStarted -> state.copy(
                    isLoadingMore = true
                )
                is Effect.ErrorOccurred -> state.copy(
                    isLoading = false,
                    isLoadingMore = false,
                    error = effect.error
                )
                is Effect.ClearErrors -> state.copy(
                    error = null
                )
            }
    }

    // Effect checks come before wish checks and the first match wins, and a wish that emits
    // several effects is checked once per effect. ChooseLostReason first emits LoadingStarted,
    // which matches no effect rule and yields HideLostReasons, then WorkflowStageChanged, which
    // yields UpdateWorkflowLeads.
    object PostProcessor : (Wish, Effect, State) -> Wish? {
        override fun invoke(wish: Wish, effect: Effect, state: State): Wish? =
            when {
                // The first leads load waits for users so owners can be resolved.
                effect is Effect.UsersLoaded -> Wish.LoadWorkflowLeads
                effect is Effect.AssignedToChanged -> Wish.LoadWorkflowLeads
                effect is Effect.TagsChanged -> Wish.LoadWorkflowLeads
                effect is Effect.StuckChanged -> Wish.LoadWorkflowLeads
                // Passes the stuck filter, so stage changes skip the reload while it is on.
                effect is Effect.WorkflowStageChanged -> Wish.UpdateWorkflowLeads(state.stuck)
                effect is Effect.ContactToWorkflowAdded -> Wish.LoadWorkflowLeads
                effect is Effect.ContactFromWorkflowRemoved -> Wish.UpdateWorkflowLeads(false)
                effect is Effect.SortTypeChanged -> Wish.LoadWorkflowLeads
                effect is Effect.WorkflowStageWon -> Wish.UpdateWorkflowLeads(false)
                wish is Wish.ChooseLostReason -> Wish.HideLostReasons
                wish is Wish.ChangeStage -> Wish.HideStages
                // Opening the sort, assignee or tag chooser closes the filters panel.
                wish is Wish.ShowSortType -> Wish.HideFilters
                wish is Wish.ShowAssignedTo -> Wish.HideFilters
                wish is Wish.ShowTags -> Wish.HideFilters
                // Actions started from the options menu close it.
                wish is Wish.ShowStages -> Wish.HideOptionsMenu
                wish is Wish.ExitSuccessful -> Wish.HideOptionsMenu
                wish is Wish.ExitUnsuccessful -> Wish.HideOptionsMenu
                wish is Wish.RemoveContactFromWorkflow -> Wish.HideOptionsMenu
                else -> null
            }
    }

    // Wish checks come first. NavigateBack, ShowAssignedTo, ShowTags, ShowContact and SendEmail
    // emit only NoEffect, so each publishes exactly once.
    object NewsPublisher : (Wish, Effect, State) -> News? {
        override fun invoke(wish: Wish, effect: Effect, state: State): News? =
            when {
                wish is Wish.NavigateBack -> News.BackClicked
                // Passes the current selections to the receiver.
                wish is Wish.ShowAssignedTo -> News.ChooseAssignedToClicked(state.assignedTo)
                wish is Wish.ShowTags -> News.ChooseTagsClicked(state.tags)
                wish is Wish.ShowContact -> News.ContactShown(wish.contact, state.selectedPipeline.pipelineId)
                wish is Wish.SendEmail -> News.SendEmailClicked(wish.email)
                effect is Effect.SelectExistingContactClicked -> News.SelectExistingContactClicked(state.selectedPipeline.pipelineId)
                effect is Effect.AddNewPersonClicked -> News.AddNewPersonClicked(state.selectedPipeline.pipelineId, state.workflowDataFields)
                effect is Effect.AddNewCompanyClicked -> News.AddNewCompanyClicked(state.selectedPipeline.pipelineId, state.workflowDataFields)
                else -> null
            }
    }

    // Paging defaults; State.page goes back to DEFAULT_LEADS_PAGE on every full reload.
    private companion object {

        /**
         * Leads per request; the same value is the divisor in nextStagePage.
         */
        const val DEFAULT_LEADS_PER_PAGE = 10

        const val DEFAULT_LEADS_PAGE = 1

        /**
         * Sent as limit only with the full reload, not with per-stage paging.
         */
        const val DEFAULT_LEADS_LIMIT = 10
    }
}
