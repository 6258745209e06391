/*
 * Runs the add/edit deal form as an MVICore feature. Each Wish goes to the Actor, which turns it
 * into a stream of Effects built from use-case calls or from the current State. The Reducer folds
 * each Effect into a new State, the PostProcessor can feed a follow-up Wish back in, and the
 * NewsPublisher emits one-off News for navigation and outside pickers. Startup is a chain: the
 * Bootstrapper asks for pipelines, and each load result triggers the next until the deal and its
 * editable field rows are in state. Field-level pickers share selectedFieldId, so a Change wish
 * without a field id edits whichever field the last Show effect selected, and it must run before
 * the matching Hide effect clears that id.
 */
package com.prilelin.client.features.addeditnewdeal

import com.badoo.mvicore.feature.BaseFeature
import com.jakewharton.rxrelay2.PublishRelay
import com.prilelin.client.common.vendor.rxjava.onError
import com.prilelin.client.domain.entities.AddressModifierType
import com.prilelin.client.domain.entities.ContactCompanyEntity
import com.prilelin.client.domain.entities.DescriptionModifierType
import com.prilelin.client.domain.entities.EmailModifierType
import com.prilelin.client.domain.entities.FieldEntity
import com.prilelin.client.domain.entities.NewDealEntity
import com.prilelin.client.domain.entities.NewDealPipelineFields
import com.prilelin.client.domain.entities.NewDealPipelineEntity
import com.prilelin.client.domain.entities.NewDealPipelineFieldEntity
import com.prilelin.client.domain.entities.NewDealPipelineTabEntity
import com.prilelin.client.domain.entities.NewDealRelatedContactEntity
import com.prilelin.client.domain.entities.NewDealStageEntity
import com.prilelin.client.domain.entities.PhoneModifierType
import com.prilelin.client.domain.entities.PrivacyEntity
import com.prilelin.client.domain.entities.PrivacySettingsEntity
import com.prilelin.client.domain.entities.PrivacyType
import com.prilelin.client.domain.entities.RelatedContactEntity
import com.prilelin.client.domain.entities.ScreenType
import com.prilelin.client.domain.entities.SocialModifierType
import com.prilelin.client.domain.entities.TagEntity
import com.prilelin.client.domain.entities.UrlModifierType
import com.prilelin.client.domain.entities.UserEntity
import com.prilelin.client.domain.errors.ValidationError
import com.prilelin.client.domain.usecases.CreateNewDealUseCase
import com.prilelin.client.domain.usecases.GetActivityUseCase
import com.prilelin.client.domain.usecases.GetAllUsersUseCase
import com.prilelin.client.domain.usecases.GetContactsCompanySuggestionsUseCase
import com.prilelin.client.domain.usecases.GetCurrentUserUseCase
import com.prilelin.client.domain.usecases.GetDealFieldsUseCase
import com.prilelin.client.domain.usecases.GetNewDealPipelinesUseCase
import com.prilelin.client.domain.usecases.UpdateNewDealUseCase
import com.prilelin.client.domain.usecases.searchCompanySuggestions
import com.prilelin.client.features.addeditnewdeal.AddEditNewDealFeature.Effect
import com.prilelin.client.features.addeditnewdeal.AddEditNewDealFeature.News
import com.prilelin.client.features.addeditnewdeal.AddEditNewDealFeature.State
import com.prilelin.client.features.addeditnewdeal.AddEditNewDealFeature.Wish
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.jvm.functions.Function2
import com.prilelin.client.domain.entities.name
import com.prilelin.client.domain.entities.description
import com.prilelin.client.domain.entities.amount
import com.prilelin.client.domain.entities.isFinal
import com.prilelin.client.domain.entities.company
import com.prilelin.client.domain.entities.emptyCompanyValue
import com.prilelin.client.domain.entities.isContactEmploymentField
import com.prilelin.client.domain.entities.isPhoneGroup
import com.prilelin.client.domain.entities.isEmailGroup
import com.prilelin.client.domain.entities.isDescriptionGroup
import com.prilelin.client.domain.entities.isUrlGroup
import com.prilelin.client.domain.entities.isSocialGroup
import com.prilelin.client.domain.entities.isAddressGroup

/**
 * wishToAction is the identity, so the Actor, PostProcessor and NewsPublisher all receive the
 * original Wish objects. initialState.screenType is read once here to choose the startup wishes.
 */
class AddEditNewDealFeature(
    initialState: State,
    getDealFieldsUseCase: GetDealFieldsUseCase,
    createDealUseCase: CreateNewDealUseCase,
    updateDealUseCase: UpdateNewDealUseCase,
    getActivityUseCase: GetActivityUseCase,
    getPipelinesUseCase: GetNewDealPipelinesUseCase,
    getCurrentUserUseCase: GetCurrentUserUseCase,
    getUsersUseCase: GetAllUsersUseCase,
    getCompanySuggestionsUseCase: GetContactsCompanySuggestionsUseCase
) : BaseFeature<Wish, Wish, Effect, State, News>(
    initialState = initialState,
    actor = Actor(
        getDealFieldsUseCase,
        createDealUseCase,
        updateDealUseCase,
        getActivityUseCase,
        getPipelinesUseCase,
        getCurrentUserUseCase,
        getUsersUseCase,
        getCompanySuggestionsUseCase
    ),
    bootstrapper = Bootstrapper(initialState.screenType),
    reducer = Reducer,
    postProcessor = PostProcessor,
    wishToAction = { it },
    newsPublisher = NewsPublisher
) {

    // Emits the startup wishes once, when the feature is created. Both branches put LoadPipelines
    // before LoadUsers, and LoadPipelines is the wish that starts the PostProcessor chain that
    // loads the fields and then the deal.
    class Bootstrapper(
        private val screenType: ScreenType
    ) : () -> Observable<Wish> {

        // The current user is only loaded when the screen is not in edit mode
        override fun invoke(): Observable<Wish> {
            // Outside Edit mode the loaded current user becomes assignedTo through
            // CurrentUserLoaded. In Edit mode assignedTo comes from the deal's owner when
            // DealLoaded arrives.
            val wishes = if (screenType == ScreenType.Edit) {
                mutableListOf(
                    Wish.LoadPipelines,
                    Wish.LoadUsers
                )
            } else {
                mutableListOf(
                    Wish.LoadCurrentUser,
                    Wish.LoadPipelines,
                    Wish.LoadUsers
                )
            }
            // The wishes are emitted in list order, and each is dispatched to the Actor as it
            // arrives.
            return Observable.fromArray(*wishes.toTypedArray())
        }
    }

    // Screen data and visibility flags of the add/edit deal screen.
    data class State(
        val screenType: ScreenType,
        val activityId: String? = null,
        val dealId: String? = null,
        val name: String? = null,
        val description: String? = null,
        val privacy: PrivacyEntity = PrivacyEntity(PrivacySettingsEntity(), PrivacySettingsEntity()),
        val pipelines: List<NewDealPipelineEntity> = emptyList(),
        val stages: List<NewDealStageEntity> = emptyList(),
        val pipeline: NewDealPipelineEntity? = null,
        val stage: NewDealStageEntity? = null,
        val probability: String? = null,
        val pipelineId: String? = null,
        val amount: String? = null,
        val closeDate: String? = null,
        val assignedTo: UserEntity? = null,
        val relatedContacts: List<RelatedContactEntity> = emptyList(),
        val tags: List<TagEntity> = emptyList(),
        val dealFields: Map<String, List<FieldEntity>> = emptyMap(),
        val standardFields: List<NewDealPipelineFieldEntity> = emptyList(),
        val isFinal: Boolean = false,
        val closeDatePickerVisible: Boolean = false,
        val isPrivacyTypesVisible: Boolean = false,
        val isPipelinesVisible: Boolean = false,
        val isStagesVisible: Boolean = false,
        val isProbabilitiesVisible: Boolean = false,
        val isNameError: Boolean = false,
        val backToDetails: Boolean = false,
        val convertWorkflow: Boolean = false,
        val users: List<UserEntity> = emptyList(),
        val countries: List<String> = emptyList(),
        val dataFields: List<NewDealPipelineTabEntity> = emptyList(),
        val fields: List<NewDealPipelineFieldEntity> = emptyList(),
        val selectedFieldId: String? = null,
        val selectedFieldDate: String? = null,
        val selectedFieldModifiers: List<String> = emptyList(),
        val selectedFieldValues: List<String> = emptyList(),
        val selectedCompany: ContactCompanyEntity? = null,
        val suggestedCompanies: List<String> = emptyList(),
        val suggestedCompaniesFieldId: String? = null,
        val fieldModifiersVisible: Boolean = false,
        val fieldValuesVisible: Boolean = false,
        val datePickerVisible: Boolean = false,
        val timePickerVisible: Boolean = false,
        val usersVisible: Boolean = false,
        val countriesVisible: Boolean = false,
        val companyPeriodDatesVisible: Boolean = false,
        val isLoading: Boolean = false,
        val error: Throwable? = null
    )

    // Wishes double as actions. Some carry the id of the field they change. ChangeFieldValue,
    // ChangeCountryFieldValue, ChangeUserFieldValue, ChangeFieldModifier, ChangeDateTimeFieldValue
    // and ChangeCompanyPeriodFieldValue carry no field id and act on state.selectedFieldId, which
    // the matching Show wish set.
    sealed class Wish {

        // The Actor returns NoEffect for this wish, and the NewsPublisher turns it into
        // NavigateBackClicked or CloseScreenClicked.
        object CloseScreen : Wish()

        // The PostProcessor queues this after DealFieldsLoaded. Finding the deal's pipeline and
        // copying standardFields onto the deal both need the earlier loads to be in state.
        object LoadDeal : Wish()

        // The PostProcessor queues this after PipelinesLoaded.
        object LoadDealFields : Wish()

        object LoadPipelines : Wish()

        // Creates the deal in Add mode and updates it in every other mode. Both paths validate
        // name, pipeline, stage and close date first.
        object SaveDeal : Wish()

        // Rebuilds state.fields for the current pipeline. The PostProcessor queues it after
        // DealLoaded and after PipelineChanged.
        object ShowDealDataFields : Wish()

        // Like ShowUsers and ShowTags, this wish only matters to the NewsPublisher, which sends
        // the current selection out. The Actor answers with NoEffect.
        object ShowRelatedContacts : Wish()

        object ShowTags : Wish()

        object ShowPipelines : Wish()

        object HidePipelines : Wish()

        object LoadCurrentUser : Wish()

        object LoadUsers : Wish()

        // Picks the deal's assignee through News. ShowFieldUsers is different: it opens the
        // in-screen user list for a single field.
        object ShowUsers : Wish()

        object HideUsers : Wish()

        object ShowStages : Wish()

        object HideStages : Wish()

        object ShowProbabilities : Wish()

        object HideProbabilities : Wish()

        object ShowPrivacyTypes : Wish()

        object HidePrivacyTypes : Wish()

        object ShowCalendar : Wish()

        object HideCalendar : Wish()

        // Adds a blank field to the group with this id, right after the group's last member.
        class AddField(val groupId: String) : Wish()

        // Marks the field as removed but keeps it in the list.
        class DeleteField(val fieldId: String) : Wish()

        class ChangeOnFieldFocus(val fieldId: String) : Wish()

        class ChangePipeline(val pipeline: NewDealPipelineEntity) : Wish()

        // The PostProcessor also issues this after every ChangeCompanyNameFieldValue, using the
        // text just typed as the query.
        class SearchCompanySuggestions(val fieldId: String, val query: String) : Wish()

        class ChangePrimaryCompany(val fieldId: String) : Wish()

        class ChangeCompanyNameFieldValue(
            val fieldId: String,
            val value: String
        ) : Wish()

        class ChangeTitleFieldValue(
            val fieldId: String,
            val value: String
        ) : Wish()

        class ChangeTextField(
            val fieldId: String,
            val value: String
        ) : Wish()

        // The fieldId becomes selectedFieldId. ChangeCountryFieldValue later writes to that field.
        class ShowCountries(val fieldId: String) : Wish()

        object HideCountries : Wish()

        class ChangeZipFieldValue(
            val fieldId: String,
            val value: String
        ) : Wish()

        class ChangeCityFieldValue(
            val fieldId: String,
            val value: String
        ) : Wish()

        class ChangeStateFieldValue(
            val fieldId: String,
            val value: String
        ) : Wish()

        class ChangeStreetFieldValue(
            val fieldId: String,
            val value: String
        ) : Wish()

        class ShowTimePicker(val fieldId: String) : Wish()

        // Serves both the date picker and the time picker. A null value is stored as an empty
        // string.
        class ChangeDateTimeFieldValue(val value: String?) : Wish()

        object HideTimePicker : Wish()

        class ShowDatePicker(val fieldId: String) : Wish()

        object HideDatePicker : Wish()

        class ShowFieldValues(val fieldId: String) : Wish()

        // Writes to the field whose values list is open. The PostProcessor then queues
        // HideFieldValues.
        class ChangeFieldValue(val value: String) : Wish()

        class ChangeCountryFieldValue(val value: String) : Wish()

        object HideFieldValues : Wish()

        class ShowFieldUsers(val fieldId: String) : Wish()

        // Writes to the field set by ShowFieldUsers. A null value is stored as an empty string,
        // and HideUsers follows.
        class ChangeUserFieldValue(val value: String?) : Wish()

        class ShowFieldModifiers(val fieldId: String) : Wish()

        // For social fields the chosen entry becomes the field name rather than the modifier.
        class ChangeFieldModifier(val modifier: String) : Wish()

        object HideFieldModifiers : Wish()

        class ShowCompanyPeriodDates(
            val fieldId: String,
            val company: ContactCompanyEntity?
        ) : Wish()

        // Applies to the field selected by ShowCompanyPeriodDates. HideCompanyPeriodDates follows.
        class ChangeCompanyPeriodFieldValue(
            val startDate: String?,
            val endDate: String?,
            val isPresent: Boolean
        ) : Wish()

        object HideCompanyPeriodDates : Wish()

        // Closes both pickers in one wish. The PostProcessor queues it after
        // ChangeDateTimeFieldValue.
        object HideDateTimePicker : Wish()

        class ChangeName(val name: String) : Wish()

        class ChangeStage(val stage: NewDealStageEntity) : Wish()

        // The probability may be null.
        class ChangeProbability(val probability: String?) : Wish()

        class ChangeAmount(val amount: String) : Wish()

        class ChangeCloseDate(val date: String) : Wish()

        class ChangeDescription(val description: String) : Wish()

        // Both null and a user whose isUnassigned is true clear the assignee.
        class ChangeAssignedTo(val user: UserEntity?) : Wish()

        class ChangeRelatedContacts(val contacts: List<RelatedContactEntity>) : Wish()

        class ChangeTags(val tags: List<TagEntity>) : Wish()

        class ChangePrivacy(val privacy: PrivacyType) : Wish()
    }

    // These are the Actor's results. The Reducer's when is exhaustive over this sealed class and
    // is the only place where State changes.
    sealed class Effect {
        object LoadingStarted : Effect()
        object LoadingFinished : Effect()
        object ProbabilitiesShown : Effect()
        object ProbabilitiesHidden : Effect()
        object StagesShown : Effect()
        object StagesHidden : Effect()
        object PipelinesShown : Effect()
        object PipelinesHidden : Effect()
        object UsersHidden : Effect()
        object CountriesHidden : Effect()
        object FieldValuesHidden : Effect()
        object FieldModifiersHidden : Effect()
        object CompanyPeriodDatesHidden : Effect()
        object CalendarShown : Effect()
        object CalendarHidden : Effect()
        object DatePickerHidden : Effect()
        object TimePickerHidden : Effect()
        object PrivacyTypesHidden : Effect()
        object PrivacyTypesShown : Effect()
        object ClearErrors : Effect()
        /**
         * Leaves State unchanged. It still reaches the PostProcessor and NewsPublisher, which is
         * how CloseScreen and the Show wishes for users, contacts and tags produce News. Some
         * loads also start with it so that their stream emits at once.
         */
        object NoEffect : Effect()
        class FieldModifiersShown(val fieldId: String, val modifiers: List<String>) : Effect()
        class FieldValuesShown(val fieldId: String, val values: List<String>) : Effect()
        class UsersShown(val fieldId: String) : Effect()
        class CountriesShown(val fieldId: String) : Effect()
        class DatePickerShown(val fieldId: String, val date: String?) : Effect()
        class TimePickerShown(val fieldId: String, val date: String?) : Effect()
        class CompanyPeriodDatesShown(val fieldId: String, val company: ContactCompanyEntity?) : Effect()
        class PipelineChanged(val pipeline: NewDealPipelineEntity) : Effect()
        class StageChanged(val stage: NewDealStageEntity) : Effect()
        class ProbabilityChanged(val probability: String?) : Effect()
        class SuggestedCompaniesShown(val fieldId: String, val companies: List<String>) : Effect()
        class PrivacyChanged(val privacy: PrivacyEntity) : Effect()
        class NameChanged(val name: String) : Effect()
        class AmountChanged(val amount: String) : Effect()
        class DescriptionChanged(val description: String) : Effect()
        class CloseDateChanged(val date: String) : Effect()
        class TagsChanged(val tags: List<TagEntity>) : Effect()
        class AssignedToChanged(val user: UserEntity?) : Effect()
        class RelatedContactsChanged(val contacts: List<RelatedContactEntity>) : Effect()
        /**
         * pipelines holds only available pipelines. stage may be the one already in State rather
         * than one derived from pipeline.
         */
        class PipelinesLoaded(
            val pipelines: List<NewDealPipelineEntity>,
            val pipeline: NewDealPipelineEntity?,
            val stages: List<NewDealStageEntity>,
            val stage: NewDealStageEntity?
        ) : Effect()
        class DealFieldsLoaded(
            val fields: List<NewDealPipelineTabEntity>,
            val standardFields: List<NewDealPipelineFieldEntity>
        ) : Effect()
        /**
         * pipeline is looked up among the pipelines already in State and is null when the deal's
         * pipeline id is not there. stages is then empty.
         */
        class DealLoaded(
            val deal: NewDealEntity,
            val pipeline: NewDealPipelineEntity?,
            val stages: List<NewDealStageEntity>
        ) : Effect()
        class CurrentUserLoaded(val user: UserEntity) : Effect()
        class DealDataFieldsLoaded(val fields: List<NewDealPipelineFieldEntity>) : Effect()
        /**
         * Carries the whole replacement field list, not a diff.
         */
        class FieldsUpdated(val fields: List<NewDealPipelineFieldEntity>) : Effect()
        class UsersLoaded(val users: List<UserEntity>) : Effect()
        /**
         * The saved deal carries the standardFields copied from State.
         */
        class DealSaved(val deal: NewDealEntity) : Effect()
        class ErrorOccurred(val error: Throwable) : Effect()
    }

    // One-off events for the hosting screen. Only the NewsPublisher creates them.
    sealed class News {
        class WorkflowToDealConverted(val deal: NewDealEntity) : News()
        class DealSaved(val deal: NewDealEntity, val screenType: ScreenType) : News()
        object CloseScreenClicked : News()
        class NavigateBackClicked(val activityId: String) : News()
        /**
         * Carries the current tags so the outside picker can start from them.
         */
        class ChooseTagsClicked(val tags: List<TagEntity>) : News()
        class ChooseUsersClicked(val users: List<UserEntity>) : News()
        class ChooseContactsClicked(val contacts: List<RelatedContactEntity>) : News()
    }

    // DealSaved is checked first, so a save result wins over the wish that caused it. The other
    // branches compare the wish by identity, which works because those wishes are singleton
    // objects.
    object NewsPublisher : Function3<Wish, Effect, State, News?> {

        override fun invoke(wish: Wish, effect: Effect, state: State): News? = when {
            // convertWorkflow decides which save News is sent. The screenType goes along only with
            // the plain DealSaved.
            effect is Effect.DealSaved -> when (state.convertWorkflow) {
                true -> News.WorkflowToDealConverted(effect.deal)
                false -> News.DealSaved(effect.deal, state.screenType)
            }
            wish === Wish.CloseScreen -> when {
                // Both conditions are needed because activityId is passed on in the News. Without
                // it the screen simply closes.
                state.backToDetails && state.activityId != null ->
                    News.NavigateBackClicked(state.activityId)
                else -> News.CloseScreenClicked
            }
            // Sends the current assignee as a one-element list, or an empty list when no one is
            // assigned.
            wish === Wish.ShowUsers -> News.ChooseUsersClicked(
                state.assignedTo?.let { listOf(element = it) } ?: emptyList()
            )
            wish === Wish.ShowRelatedContacts ->
                News.ChooseContactsClicked(state.relatedContacts)
            wish === Wish.ShowTags -> News.ChooseTagsClicked(state.tags)
            else -> null
        }
    }

    // Effect checks run before wish checks, so the load chain continues whatever wish produced the
    // effect. A wish can match here only when its effect matched no branch above.
    object PostProcessor : Function3<Wish, Effect, State, Wish?> {

        override fun invoke(wish: Wish, effect: Effect, state: State): Wish? = when {
            // Edit startup example: LoadPipelines gives NoEffect and then PipelinesLoaded, which
            // queues LoadDealFields. DealFieldsLoaded queues LoadDeal, and DealLoaded queues
            // ShowDealDataFields. The chain ends when DealDataFieldsLoaded arrives. Without an
            // activityId, LoadDeal produces DealDataFieldsLoaded directly.
            effect is Effect.PipelinesLoaded -> Wish.LoadDealFields
            effect is Effect.DealFieldsLoaded -> Wish.LoadDeal
            effect is Effect.DealLoaded -> Wish.ShowDealDataFields
            effect is Effect.PipelineChanged -> Wish.ShowDealDataFields
            // Each of these follow-ups closes a picker after its value is applied. The Change wish
            // has to run first because it reads selectedFieldId, which the Hide effect then sets
            // to null.
            wish is Wish.ChangeCountryFieldValue -> Wish.HideCountries
            wish is Wish.ChangeUserFieldValue -> Wish.HideUsers
            wish is Wish.ChangeFieldModifier -> Wish.HideFieldModifiers
            wish is Wish.ChangeFieldValue -> Wish.HideFieldValues
            wish is Wish.ChangeDateTimeFieldValue -> Wish.HideDateTimePicker
            // Every change to a company name field starts a suggestion search for the typed text.
            wish is Wish.ChangeCompanyNameFieldValue ->
                Wish.SearchCompanySuggestions(wish.fieldId, wish.value)
            wish is Wish.ChangeCompanyPeriodFieldValue -> Wish.HideCompanyPeriodDates
            else -> null
        }
    }

    // A pure mapping from the old State and one Effect to a copied State. It makes no calls out.
    object Reducer : (State, Effect) -> State {
        override fun invoke(state: State, effect: Effect): State {
            return when (effect) {
                Effect.NoEffect -> state
                // Only LoadingFinished, DealFieldsLoaded, DealLoaded, DealSaved and ErrorOccurred set
                // isLoading back to false. Users, pipelines and the current user load without touching it.
                Effect.LoadingStarted -> state.copy(isLoading = true)
                Effect.LoadingFinished -> state.copy(isLoading = false)

                is Effect.UsersLoaded -> {
                    // Replaces the whole users list. isLoading is left as it is.
                    state.copy(users = effect.users)
                }

                // Each Shown/Hidden pair below flips exactly one visibility flag and changes
                // nothing else.
                Effect.CalendarShown -> state.copy(closeDatePickerVisible = true)
                Effect.CalendarHidden -> state.copy(closeDatePickerVisible = false)
                Effect.PrivacyTypesShown -> state.copy(isPrivacyTypesVisible = true)
                Effect.PrivacyTypesHidden -> state.copy(isPrivacyTypesVisible = false)
                Effect.PipelinesShown -> state.copy(isPipelinesVisible = true)
                Effect.PipelinesHidden -> state.copy(isPipelinesVisible = false)
                Effect.StagesShown -> state.copy(isStagesVisible = true)
                Effect.StagesHidden -> state.copy(isStagesVisible = false)
                Effect.ProbabilitiesShown -> state.copy(isProbabilitiesVisible = true)
                Effect.ProbabilitiesHidden -> state.copy(isProbabilitiesVisible = false)

                is Effect.CurrentUserLoaded -> {
                    // Preassigns the current user. A later DealLoaded or AssignedToChanged
                    // replaces this value.
                    state.copy(assignedTo = effect.user)
                }

                is Effect.DealFieldsLoaded -> {
                    // Tabs and standard fields arrive together. The editable rows in fields are
                    // built only later, when ShowDealDataFields runs.
                    state.copy(
                            standardFields = effect.standardFields,
                            dataFields = effect.fields,
                            isLoading = false
                    )
                }

                is Effect.DealDataFieldsLoaded -> {
                    // FieldsUpdated writes the same fields, so the latest of the two replaces
                    // the whole list rather than merging into it.
                    state.copy(fields = effect.fields)
                }

                is Effect.DealLoaded -> {
                    // Copies the loaded deal into the form. stage is the deal's last stage, not
                    // the first available one. dealFields keeps the raw stored values that
                    // showDealDataFields then merges into the field rows.
                    state.copy(
                            dealId = effect.deal.dealId,
                            name = effect.deal.getName(),
                            description = effect.deal.getDescription(),
                            privacy = effect.deal.privacy,
                            pipeline = effect.pipeline,
                            stages = effect.stages,
                            stage = effect.deal.getLastStage(),
                            probability = effect.deal.getProbabilityPercents(),
                            pipelineId = effect.deal.stageTransitions.pipelineId,
                            amount = effect.deal.getAmount(),
                            closeDate = effect.deal.getExpectedClose(),
                            assignedTo = effect.deal.owner,
                            relatedContacts = effect.deal.relatedContacts,
                            tags = effect.deal.tags,
                            dealFields = effect.deal.fields,
                            isFinal = effect.deal.isFinal(),
                            isLoading = false
                    )
                }

                is Effect.DealSaved -> state.copy(isLoading = false)

                is Effect.PipelinesLoaded -> {
                    // Unlike DealLoaded, this leaves isLoading unchanged, because pipelines load
                    // with NoEffect rather than LoadingStarted.
                    state.copy(
                            pipelines = effect.pipelines,
                            pipeline = effect.pipeline,
                            stage = effect.stage,
                            stages = effect.stages
                    )
                }

                is Effect.NameChanged -> {
                    state.copy(name = effect.name)
                }
                is Effect.DescriptionChanged -> {
                    state.copy(description = effect.description)
                }
                is Effect.PrivacyChanged -> {
                    // Choosing a privacy type closes the privacy list in the same step. The stage,
                    // probability and close-date changes below follow the same pattern.
                    state.copy(privacy = effect.privacy, isPrivacyTypesVisible = false)
                }
                is Effect.PipelineChanged -> {
                    // only available stages of the new pipeline can be picked; the first one is preselected
                    state.copy(pipeline = effect.pipeline,
                            stages = effect.pipeline.stages.filter { it.isAvailable },
                            stage = effect.pipeline.stages.firstOrNull { it.isAvailable },
                            isPipelinesVisible = false)
                }
                is Effect.StageChanged -> {
                    state.copy(stage = effect.stage, isStagesVisible = false)
                }
                is Effect.ProbabilityChanged -> {
                    state.copy(probability = effect.probability, isProbabilitiesVisible = false)
                }
                is Effect.AmountChanged -> {
                    state.copy(amount = effect.amount)
                }
                is Effect.CloseDateChanged -> {
                    state.copy(closeDate = effect.date, closeDatePickerVisible = false)
                }
                is Effect.AssignedToChanged -> {
                    state.copy(assignedTo = effect.user)
                }
                is Effect.RelatedContactsChanged -> {
                    state.copy(relatedContacts = effect.contacts)
                }
                is Effect.TagsChanged -> {
                    state.copy(tags = effect.tags)
                }
                is Effect.FieldsUpdated -> {
                    state.copy(fields = effect.fields)
                }

                is Effect.FieldModifiersShown -> {
                    // All field-level pickers share selectedFieldId. Opening one
                    // overwrites the field another picker had set.
                    state.copy(
                            selectedFieldId = effect.fieldId,
                            selectedFieldModifiers = effect.modifiers,
                            fieldModifiersVisible = true
                    )
                }
                Effect.FieldModifiersHidden -> {
                    // Hiding any field-level picker nulls selectedFieldId, even if a
                    // different picker set it, and drops the option list so stale entries never
                    // reappear.
                    state.copy(
                            selectedFieldId = null,
                            selectedFieldModifiers = emptyList(),
                            fieldModifiersVisible = false
                    )
                }
                is Effect.FieldValuesShown -> {
                    state.copy(
                            selectedFieldId = effect.fieldId,
                            selectedFieldValues = effect.values,
                            fieldValuesVisible = true
                    )
                }
                Effect.FieldValuesHidden -> {
                    state.copy(
                            selectedFieldId = null,
                            selectedFieldValues = emptyList(),
                            fieldValuesVisible = false
                    )
                }
                is Effect.DatePickerShown -> {
                    // Date and time pickers share selectedFieldDate. Hiding either one resets
                    // it to null.
                    state.copy(
                            selectedFieldId = effect.fieldId,
                            selectedFieldDate = effect.date,
                            datePickerVisible = true
                    )
                }
                Effect.DatePickerHidden -> {
                    state.copy(
                            selectedFieldId = null,
                            selectedFieldDate = null,
                            datePickerVisible = false
                    )
                }
                is Effect.TimePickerShown -> {
                    state.copy(
                            selectedFieldId = effect.fieldId,
                            selectedFieldDate = effect.date,
                            timePickerVisible = true
                    )
                }
                Effect.TimePickerHidden -> {
                    state.copy(
                            selectedFieldId = null,
                            selectedFieldDate = null,
                            timePickerVisible = false
                    )
                }
                is Effect.UsersShown -> {
                    // Only the field id and the flag change. No option list travels with this
                    // effect.
                    state.copy(
                            selectedFieldId = effect.fieldId,
                            usersVisible = true
                    )
                }
                Effect.UsersHidden -> {
                    state.copy(
                            selectedFieldId = null,
                            usersVisible = false
                    )
                }
                is Effect.CountriesShown -> {
                    state.copy(
                            selectedFieldId = effect.fieldId,
                            countriesVisible = true
                    )
                }
                Effect.CountriesHidden -> {
                    state.copy(
                            selectedFieldId = null,
                            countriesVisible = false
                    )
                }
                is Effect.CompanyPeriodDatesShown -> {
                    // selectedCompany is whatever the ShowCompanyPeriodDates wish passed and may
                    // be null.
                    state.copy(
                            selectedFieldId = effect.fieldId,
                            selectedCompany = effect.company,
                            companyPeriodDatesVisible = true
                    )
                }
                Effect.CompanyPeriodDatesHidden -> {
                    state.copy(
                            selectedFieldId = null,
                            selectedCompany = null,
                            companyPeriodDatesVisible = false
                    )
                }
                is Effect.SuggestedCompaniesShown -> {
                    // Suggestions use their own field id, so showing them leaves
                    // selectedFieldId and any open picker untouched. Nothing here clears
                    // suggestedCompaniesFieldId or the list.
                    state.copy(
                            suggestedCompaniesFieldId = effect.fieldId,
                            suggestedCompanies = effect.companies
                    )
                }
                is Effect.ErrorOccurred -> {
                    // Also turns off the loading flag, so a failed load or save does not leave the
                    // screen busy.
                    state.copy(isLoading = false, error = effect.error)
                }
                // createDeal and updateDeal send this three seconds after a validation error.
                Effect.ClearErrors -> {
                    state.copy(error = null)
                }
            }
        }

    }

    // Maps each Wish to an Observable of Effects. It reads the State as it was when the wish
    // arrived. Most branches are synchronous single-effect streams; loads, saves and company
    // search go through use cases.
    class Actor(
        private val getDealFieldsUseCase: GetDealFieldsUseCase,
        private val createDealUseCase: CreateNewDealUseCase,
        private val updateDealUseCase: UpdateNewDealUseCase,
        private val getActivityUseCase: GetActivityUseCase,
        private val getPipelinesUseCase: GetNewDealPipelinesUseCase,
        private val getCurrentUserUseCase: GetCurrentUserUseCase,
        private val getUsersUseCase: GetAllUsersUseCase,
        private val getCompanySuggestionsUseCase: GetContactsCompanySuggestionsUseCase
    ) : (State, Wish) -> Observable<Effect> {

        /**
         * Each ChangeTextField pushes to this relay before emitting. The same relay is handed to
         * the company-suggestion search helper.
         */
        private val interrupter = PublishRelay.create<Unit>()

        /**
         * Every branch is wrapped in the project's onError helper, which gets ClearErrors and a
         * mapper to ErrorOccurred. Results are observed on the Android main thread, so the Reducer
         * runs there even when a use case emits on another thread.
         */
        override fun invoke(state: State, wish: Wish): Observable<Effect> {
            return when (wish) {
                Wish.LoadDealFields -> loadDealFields()
                Wish.LoadDeal -> loadDeal(state)
                Wish.LoadPipelines -> loadPipelines(state)
                Wish.LoadCurrentUser -> loadCurrentUser()
                Wish.LoadUsers -> loadUsers()
                // NoEffect lets CloseScreen reach the NewsPublisher without touching State.
                Wish.CloseScreen -> noEffect()
                Wish.SaveDeal -> saveDeal(state)
                Wish.ShowPrivacyTypes -> showPrivacyTypes()
                Wish.HidePrivacyTypes -> hidePrivacyTypes()
                Wish.ShowPipelines -> showPipelines()
                Wish.HidePipelines -> hidePipelines()
                Wish.ShowStages -> showStages()
                Wish.HideStages -> hideStages()
                Wish.ShowProbabilities -> showProbabilities()
                Wish.HideProbabilities -> hideProbabilities()
                Wish.ShowCalendar -> showCalendar()
                Wish.HideCalendar -> hideCalendar()
                is Wish.ChangeName -> changeName(wish.name)
                is Wish.ChangeDescription -> changeDescription(wish.description)
                is Wish.ChangePrivacy -> changePrivacy(wish.privacy)
                is Wish.ChangePipeline -> changePipeline(wish.pipeline)
                is Wish.ChangeStage -> changeStage(wish.stage)
                is Wish.ChangeProbability -> changeProbability(wish.probability)
                is Wish.ChangeAmount -> changeAmount(wish.amount)
                is Wish.ChangeCloseDate -> changeCloseDate(wish.date)
                is Wish.ChangeAssignedTo -> changeAssignedTo(wish.user)
                is Wish.ChangeRelatedContacts -> changeRelatedContacts(wish.contacts)
                is Wish.ChangeTags -> changeTags(wish.tags)
                // The PostProcessor usually sends this wish after DealLoaded or PipelineChanged,
                // and then state.pipeline and state.dealFields are already set.
                Wish.ShowDealDataFields -> showDealDataFields(state)
                is Wish.ChangeTextField -> changeTextField(wish.fieldId, wish.value, state)
                is Wish.ShowFieldModifiers -> showFieldModifiers(wish.fieldId, state)
                is Wish.ShowFieldValues -> showFieldValues(wish.fieldId, state)
                is Wish.ShowFieldUsers -> showUsers(wish.fieldId)
                Wish.HideUsers -> hideUsers()
                is Wish.ChangeFieldModifier -> changeFieldModifier(wish.modifier, state)
                Wish.HideFieldModifiers -> hideFieldModifiers()
                Wish.HideFieldValues -> hideFieldValues()
                is Wish.ChangeFieldValue -> changeFieldValue(wish.value, state)
                is Wish.DeleteField -> deleteField(wish.fieldId, state)
                is Wish.AddField -> addField(wish.groupId, state)
                is Wish.ChangeDateTimeFieldValue -> changeDateTimeFieldValue(wish.value, state)
                is Wish.ShowDatePicker -> showDatePicker(wish.fieldId, state)
                Wish.HideDatePicker -> hideDatePicker()
                is Wish.ShowTimePicker -> showTimePicker(wish.fieldId, state)
                Wish.HideTimePicker -> hideTimePicker()
                Wish.HideDateTimePicker -> hideDateTimePicker()
                is Wish.ChangeUserFieldValue -> changeUserFieldValue(wish.value, state)
                Wish.ShowRelatedContacts -> noEffect()
                Wish.ShowUsers -> noEffect()
                Wish.ShowTags -> noEffect()
                is Wish.ShowCountries -> showCountries(wish.fieldId)
                Wish.HideCountries -> hideCountries()
                is Wish.ChangeCountryFieldValue -> fieldsUpdated(NewDealPipelineFields.changeCountryFieldValue(state.selectedFieldId, wish.value, state.fields))
                is Wish.ChangeStreetFieldValue -> fieldsUpdated(NewDealPipelineFields.changeStreetFieldValue(wish.fieldId, wish.value, state.fields))
                is Wish.ChangeCityFieldValue -> fieldsUpdated(NewDealPipelineFields.changeCityFieldValue(wish.fieldId, wish.value, state.fields))
                is Wish.ChangeStateFieldValue -> fieldsUpdated(NewDealPipelineFields.changeStateFieldValue(wish.fieldId, wish.value, state.fields))
                is Wish.ChangeZipFieldValue -> fieldsUpdated(NewDealPipelineFields.changeZipFieldValue(wish.fieldId, wish.value, state.fields))
                is Wish.ShowCompanyPeriodDates -> showCompanyPeriodDates(wish.fieldId, wish.company)
                Wish.HideCompanyPeriodDates -> hideCompanyPeriodDates()
                is Wish.ChangeCompanyPeriodFieldValue -> fieldsUpdated(NewDealPipelineFields.changeCompanyPeriodFieldValue(state.selectedFieldId, wish.startDate, wish.endDate, wish.isPresent, state.fields))
                is Wish.ChangeCompanyNameFieldValue -> fieldsUpdated(NewDealPipelineFields.changeCompanyNameFieldValue(wish.fieldId, wish.value, state.fields))
                is Wish.SearchCompanySuggestions -> searchCompanySuggestions(wish.fieldId, wish.query)
                is Wish.ChangeTitleFieldValue -> fieldsUpdated(NewDealPipelineFields.changeTitleFieldValue(wish.fieldId, wish.value, state.fields))
                is Wish.ChangePrimaryCompany -> fieldsUpdated(NewDealPipelineFields.changePrimaryCompany(wish.fieldId, state.fields))
                is Wish.ChangeOnFieldFocus -> fieldsUpdated(NewDealPipelineFields.changeOnFieldFocus(wish.fieldId, state.fields))
            }.onError(Effect.ClearErrors) { Effect.ErrorOccurred(it) }
                .observeOn(AndroidSchedulers.mainThread())
        }

        /**
         * Starts with NoEffect, so isLoading is not touched. Each list the users use case emits
         * replaces state.users.
         */
        private fun loadUsers(): Observable<Effect> = getUsersUseCase.invoke()
            .map<Effect> { Effect.UsersLoaded(it) }.startWith(Effect.NoEffect)

        /**
         * Flattens the tabs of every pipeline into one list, and showDealDataFields later picks
         * tabs by pipelineId. Example: pipelines with two tabs and three tabs give five entries.
         * LoadingStarted is emitted before the request.
         */
        private fun loadDealFields(): Observable<Effect> = getDealFieldsUseCase.invoke()
            .toObservable()
            .map<Effect> {
                Effect.DealFieldsLoaded(
                    it.pipelinesTabs
                        .map { pipelinesTabsData -> pipelinesTabsData.tabs }.flatten(),
                    it.standardFields,
                )
            }
            .startWith(Effect.LoadingStarted)



        /**
         * Without an activityId there is no deal to fetch, so the field rows are built from the
         * current State right away.
         */
        private fun loadDeal(state: State): Observable<Effect> =
                state.activityId?.let { id ->
                    getActivityUseCase(id).toObservable()
                            .delay(300, TimeUnit.MILLISECONDS)
                            .map {
                                // An activity with no new-deal details yields LoadingFinished. The loaded
                                // deal keeps the standardFields already in state.
                                it.details.newDeal?.let { newDeal ->
                                    val pipeline = state.pipelines.find { pipeline -> pipeline.pipelineId == newDeal.stageTransitions.pipelineId }
                                    // The pipeline lookup uses state.pipelines, which the startup
                                    // chain has already filled through PipelinesLoaded.
                                    Effect.DealLoaded(newDeal.copy(standardFields = state.standardFields), pipeline,
                                            pipeline?.stages?.filter { stage -> stage.isAvailable }
                                                    ?: emptyList()) as Effect
                                } ?: Effect.LoadingFinished
                            }.startWith(Effect.LoadingStarted)
                } ?: showDealDataFields(state)

        /**
         * Example: the use case returns pipelines A (unavailable), B and C, and pipelineId is
         * null. The list becomes [B, C], B is chosen, and stages holds B's available stages.
         */
        private fun loadPipelines(state: State): Observable<Effect> =
                getPipelinesUseCase().toObservable().map {
                    val pipelines = it.filter { pipeline -> pipeline.isAvailable }
                    // pipelineId comes only from the initial State or from DealLoaded. When it is
                    // absent or not among the available pipelines, the first available pipeline is
                    // used, and none means null.
                    val currentPipeline = state.pipelineId?.let { id -> pipelines.find { pipeline -> pipeline.pipelineId == id } }
                            ?: pipelines.firstOrNull()
                    val stages = currentPipeline?.stages?.filter { stage -> stage.isAvailable } ?: emptyList()
                    // A stage already in State is kept as it is. Only when it is null is the first
                    // available stage of the chosen pipeline picked.
                    Effect.PipelinesLoaded(pipelines, currentPipeline, stages, state.stage
                            ?: currentPipeline?.stages?.firstOrNull { stage -> stage.isAvailable }) as Effect
                }.startWith(Effect.NoEffect)


        /**
         * Starts with NoEffect, so the loading flag is not touched. The loaded user becomes the
         * assignee.
         */
        private fun loadCurrentUser(): Observable<Effect> =
                getCurrentUserUseCase()
                        .map<Effect> { Effect.CurrentUserLoaded(it) }
                        .startWith(Effect.NoEffect)

        /**
         * Any screen type other than Add, Edit included, goes to updateDeal.
         */
        private fun saveDeal(state: State): Observable<Effect> =
                if (state.screenType == ScreenType.Add)
                    createDeal(state)
                else
                    updateDeal(state)

        /**
         * Validates, then calls the create use case. The name is sent trimmed, and an empty
         * description or amount is sent as null. Fields marked removed are sent with value [""]
         * rather than left out.
         */
        private fun createDeal(state: State): Observable<Effect> {
            val name = state.name
            val pipeline = state.pipeline
            val stage = state.stage
            val closeDate = state.closeDate
            // Example: the name "  " trims to empty and fails. The stream then emits
            // ErrorOccurred(ValidationError) at once and ClearErrors after 3000 ms, and no use
            // case is called.
            return if (name.isNullOrEmpty() || name.trim().isEmpty()
                    || pipeline == null || stage == null || closeDate == null)
                Observable.timer(3000, TimeUnit.MILLISECONDS)
                        .map<Effect> { Effect.ClearErrors }
                        .startWith(Effect.ErrorOccurred(ValidationError()))
            else
                createDealUseCase(name.trim(), state.description?.takeIf { it.isNotEmpty() }, state.probability, state.amount?.takeIf { it.isNotEmpty() },
                        closeDate, state.privacy, state.assignedTo?.userId,
                        pipeline.pipelineId, stage.stageId, state.relatedContacts, state.tags, state.fields.map { if (it.isRemoved) it.copy(value = listOf("")) else it })
                        .toObservable()
                        .map<Effect> { Effect.DealSaved(it.copy(standardFields = state.standardFields)) }
                        .startWith(Effect.LoadingStarted)
        }

        /**
         * Uses the same validation and field mapping as createDeal. It also wraps each related
         * contact in NewDealRelatedContactEntity. Without a dealId it returns NoEffect, so nothing
         * is saved and no error appears.
         */
        private fun updateDeal(state: State): Observable<Effect> {
            val name = state.name
            val pipeline = state.pipeline
            val stage = state.stage
            val closeDate = state.closeDate

            // A name made only of whitespace is rejected here, and the trimmed name is what gets
            // sent.
            return if (name.isNullOrEmpty() || name.trim().isEmpty()
                    || pipeline == null || stage == null || closeDate == null)
                Observable.timer(3000, TimeUnit.MILLISECONDS)
                        .map<Effect> { Effect.ClearErrors }
                        .startWith(Effect.ErrorOccurred(ValidationError()))
            else
                state.dealId?.let {
                    // The stage is not sent once the deal is final.
                    updateDealUseCase(it, name.trim(), state.description?.takeIf { it.isNotEmpty() }, state.probability, state.amount?.takeIf { it.isNotEmpty() },
                            closeDate, state.privacy, state.assignedTo?.userId,
                            pipeline.pipelineId, if (!state.isFinal) stage.stageId else null,
                            state.relatedContacts.map { contact -> NewDealRelatedContactEntity(contact) }, state.tags, state.fields.map { if (it.isRemoved) it.copy(value = listOf("")) else it })
                            .toObservable()
                            .map<Effect> { Effect.DealSaved(it.copy(standardFields = state.standardFields)) }
                            .startWith(Effect.LoadingStarted)
                } ?: noEffect()
        }

        /**
         * Each Show/Hide helper from here down emits one effect, and the Reducer turns that effect
         * into one visibility flag.
         */
        private fun showCalendar(): Observable<Effect> = Observable.just(Effect.CalendarShown)

        private fun hideCalendar(): Observable<Effect> = Observable.just(Effect.CalendarHidden)

        private fun showPrivacyTypes(): Observable<Effect> = Observable.just(Effect.PrivacyTypesShown)

        private fun hidePrivacyTypes(): Observable<Effect> = Observable.just(Effect.PrivacyTypesHidden)

        private fun showPipelines(): Observable<Effect> = Observable.just(Effect.PipelinesShown)

        private fun hidePipelines(): Observable<Effect> = Observable.just(Effect.PipelinesHidden)

        private fun showStages(): Observable<Effect> = Observable.just(Effect.StagesShown)

        private fun hideStages(): Observable<Effect> = Observable.just(Effect.StagesHidden)

        private fun showProbabilities(): Observable<Effect> = Observable.just(Effect.ProbabilitiesShown)

        private fun hideProbabilities(): Observable<Effect> = Observable.just(Effect.ProbabilitiesHidden)

        /**
         * Text is stored as typed. Trimming and turning empty text into null happen only when
         * saving.
         */
        private fun changeName(name: String): Observable<Effect> = Observable.just(Effect.NameChanged(name))

        private fun changeDescription(description: String): Observable<Effect> = Observable.just(Effect.DescriptionChanged(description))

        /**
         * A new PrivacyEntity is built from the chosen type and replaces the whole privacy value
         * in State.
         */
        private fun changePrivacy(privacy: PrivacyType): Observable<Effect> = Observable.just(Effect.PrivacyChanged(PrivacyEntity(privacy)))

        /**
         * The Reducer narrows stages to the new pipeline's available ones. The PostProcessor then
         * rebuilds the field rows for that pipeline.
         */
        private fun changePipeline(pipeline: NewDealPipelineEntity): Observable<Effect> = Observable.just(Effect.PipelineChanged(pipeline))

        private fun changeStage(stage: NewDealStageEntity): Observable<Effect> = Observable.just(Effect.StageChanged(stage))

        private fun changeProbability(probability: String?): Observable<Effect> = Observable.just(Effect.ProbabilityChanged(probability))

        private fun changeAmount(amount: String): Observable<Effect> = Observable.just(Effect.AmountChanged(amount))

        private fun changeCloseDate(date: String): Observable<Effect> = Observable.just(Effect.CloseDateChanged(date))

        /**
         * A user flagged isUnassigned is turned into null, so State never holds that user as
         * assignee.
         */
        private fun changeAssignedTo(user: UserEntity?): Observable<Effect> = Observable.just(Effect.AssignedToChanged(if (user == null || user.isUnassigned) null else user))

        private fun changeRelatedContacts(contacts: List<RelatedContactEntity>): Observable<Effect> = Observable.just(Effect.RelatedContactsChanged(contacts))

        private fun changeTags(tags: List<TagEntity>): Observable<Effect> = Observable.just(Effect.TagsChanged(tags))

        
        
        /**
         * Builds one editable list from the tabs whose pipelineId matches the current pipeline.
         * Each group member contributes every field of its group, and each plain member
         * contributes its own field. Each field is copied and filled with the values stored in
         * state.dealFields under its fieldId. NewDealPipelineFields.valuesAsRows then turns the
         * list into rows.
         */
        private fun showDealDataFields(state: State): Observable<Effect> {
            val list = mutableListOf<NewDealPipelineFieldEntity>()
            
            state.dataFields
                    .filter { it.pipelineId == state.pipeline?.pipelineId }
                    .map { it.members }.forEach { members ->
                        members.forEach { member ->
                            /** if dealGroup **/
                            member.group?.fields?.forEach { dealGroupField ->
                                val groupField = dealGroupField.field?.copy()
                                state.dealFields[groupField?.fieldId]?.forEach { value ->
                                    groupField?.value = groupField?.value?.toMutableList()?.apply {
                                        // Values are appended to whatever the field already holds,
                                        // and a null stored value becomes an empty string. With an
                                        // existing [""] and stored "a", "b", the field holds
                                        // ["", "a", "b"] until it is split into rows below.
                                        add(value.value ?: "")
                                    } ?: listOf(value.value ?: "")
                                }
                                
                                // A field with neither its own value nor any stored value gets one
                                // empty entry, so every field added to the list has a value.
                                if (null == groupField?.value) {
                                    groupField?.value = listOf("")
                                }
                                groupField?.let { list.add(it) }
                            }
                            /** if dealField **/
                            member.field?.let { dealField ->
                                val dataField = dealField.field?.copy()
                                // Plain fields get the same merge as group fields: stored values
                                // are appended, and null becomes an empty string.
                                state.dealFields[dataField?.fieldId]?.forEach { value ->
                                    dataField?.value = dataField?.value?.toMutableList()?.apply {
                                        add(value.value ?: "")
                                    } ?: listOf(value.value ?: "")
                                }
                                if (null == dataField?.value) {
                                    dataField?.value = listOf("")
                                }
                                dataField?.let { list.add(it) }
                            }
                        }
                    }
            
            // The result replaces state.fields entirely.
            return Observable.just(Effect.DealDataFieldsLoaded(NewDealPipelineFields.valuesAsRows(list)))
        }
        
        /**
         * Sets the matching field's value to the typed text. Matching entries are changed in place
         * and reused in the returned list, as in the other field helpers. The stream emits
         * NoEffect and then FieldsUpdated, passed through takeUntil(interrupter).
         */
        private fun changeTextField(fieldId: String, value: String, state: State): Observable<Effect> {
            // The relay is pushed before this stream is built. Since a PublishRelay does not
            // replay, this stream's own takeUntil never sees this signal; only a later push can
            // cut it.
            interrupter.accept(Unit)
            val fields = state.fields
                    .map {
                        if (it.fieldId == fieldId) {
                            it.value = listOf(value)
                            // Typing into a removed field brings it back.
                            it.isRemoved = false
                        }
                        return@map it
                    }
            
            val effect = Effect.FieldsUpdated(fields)
            return Observable.just<Effect>(effect).takeUntil(interrupter).startWith(Effect.NoEffect)
        }
        
        /**
         * The field stays in the list with isRemoved set. At save time removed fields are sent
         * with value [""].
         */
        private fun deleteField(fieldId: String, state: State): Observable<Effect> {
            val fields = state.fields.map {
                if (it.fieldId == fieldId) {
                    it.isRemoved = true
                }
                return@map it
            }
            return Observable.just(Effect.FieldsUpdated(fields))
        }
        
        /**
         * Example: fields [p1(g), p2(g), e1] and groupId g. The last match is p2 at index 1, and
         * the copy is inserted at index 2. If no field has this groupId the list is unchanged, but
         * FieldsUpdated is still emitted.
         */
        private fun addField(groupId: String?, state: State): Observable<Effect> {
            val fields = state.fields.toMutableList()
            state.fields.findLast {
                it.groupId == groupId
            }?.let {
                val index = state.fields.indexOf(it)
                // When the last match is an empty group entry, the new field takes its index and
                // pushes that entry one place down. Otherwise it goes right after the match.
                val newIndex = if (it.isEmptyGroup) index else index + 1
                val field = it.copy(
                        fieldId = UUID.randomUUID().toString(),
                        isAdded = true,
                        modifier = when {
                            // Each listed group type starts from the first constant of its
                            // modifier enum. Social fields and any others fall to the else branch
                            // and keep the copied modifier.
                            it.isPhoneGroup -> PhoneModifierType.values().first().toString()
                            it.isEmailGroup -> EmailModifierType.values().first().toString()
                            it.isAddressGroup -> AddressModifierType.values().first().toString()
                            it.isDescriptionGroup -> DescriptionModifierType.values().first().toString()
                            it.isUrlGroup -> UrlModifierType.values().first().toString()
                            else -> it.modifier
                        },
                        value = if (it.isContactEmploymentField) it.emptyCompanyValue else null
                )
                
                fields.add(newIndex, field)
            }
            return Observable.just(Effect.FieldsUpdated(fields))
        }
        
        /**
         * A missing field id, or a field in none of the listed groups, gives an empty list. The
         * Reducer still opens the modifiers sheet with that list.
         */
        private fun showFieldModifiers(fieldId: String, state: State): Observable<Effect> {
            val field = state.fields.firstOrNull { it.fieldId == fieldId }
            val modifiers = when {
                field == null -> emptyList()
                field.isPhoneGroup -> PhoneModifierType.values()
                        .map { it.toString() }
                field.isEmailGroup -> EmailModifierType.values()
                        .map { it.toString() }
                field.isAddressGroup -> AddressModifierType.values()
                        .map { it.toString() }
                field.isDescriptionGroup -> DescriptionModifierType.values()
                        .map { it.toString() }
                field.isUrlGroup -> UrlModifierType.values()
                        .map { it.toString() }
                field.isSocialGroup -> SocialModifierType.values()
                        .map { it.toString() }
                else -> emptyList()
            }
            return Observable.just(Effect.FieldModifiersShown(fieldId, modifiers))
        }
        
        /**
         * Applies to state.selectedFieldId, so it has to run while the modifiers sheet is open.
         * The PostProcessor then queues HideFieldModifiers.
         */
        private fun changeFieldModifier(
                modifier: String,
                state: State
        ): Observable<Effect> {
            val fields = state.fields.map {
                when {
                    // The social check comes first. A social field therefore gets its fieldName
                    // changed and never reaches the modifier branch.
                    it.fieldId == state.selectedFieldId && it.isSocialGroup -> {
                        it.fieldName = modifier
                    }
                    it.fieldId == state.selectedFieldId -> {
                        it.modifier = modifier
                    }
                }
                return@map it
            }
            return Observable.just(Effect.FieldsUpdated(fields))
        }
        
        private fun hideFieldModifiers(): Observable<Effect> {
            return Observable.just(Effect.FieldModifiersHidden)
        }
        
        /**
         * Opens the values list with the options defined by the field's type.
         */
        private fun showFieldValues(
                fieldId: String,
                state: State
        ): Observable<Effect> {
            // fieldType.values.values holds the allowed options. A missing field, type or option
            // set gives an empty list.
            val dealFieldTypeId = state.fields.firstOrNull { it.fieldId == fieldId }?.fieldType?.values?.values
            
            val values = dealFieldTypeId?.map { it.value } ?: emptyList()
            
            return Observable.just(Effect.FieldValuesShown(fieldId, values))
        }
        
        /**
         * Replaces the whole value list with the one chosen entry and clears isRemoved.
         */
        private fun changeFieldValue(
                value: String,
                state: State
        ): Observable<Effect> {
            val fields = state.fields.map {
                when {
                    it.fieldId == state.selectedFieldId -> {
                        it.value = listOf(value)
                        it.isRemoved = false
                    }
                }
                return@map it
            }
            return Observable.just(Effect.FieldsUpdated(fields))
        }
        
        private fun hideFieldValues(): Observable<Effect> {
            return Observable.just(Effect.FieldValuesHidden)
        }
        
        /**
         * Unlike changeFieldValue, this leaves isRemoved as it is.
         */
        private fun changeDateTimeFieldValue(value: String?, state: State): Observable<Effect> {
            val fields = state.fields.map {
                when {
                    it.fieldId == state.selectedFieldId -> {
                        it.value = listOf(value ?: "")
                    }
                }
                return@map it
            }
            return Observable.just(Effect.FieldsUpdated(fields))
        }
        
        /**
         * The field's first value, or null, becomes the date the picker starts from.
         */
        private fun showDatePicker(fieldId: String, state: State): Observable<Effect> {
            val value = state.fields.firstOrNull { it.fieldId == fieldId }?.value?.firstOrNull()
            
            return Observable.just(Effect.DatePickerShown(fieldId, value))
        }
        
        private fun hideDatePicker(): Observable<Effect> {
            return Observable.just(Effect.DatePickerHidden)
        }
        
        private fun showTimePicker(fieldId: String, state: State): Observable<Effect> {
            val value = state.fields.firstOrNull { it.fieldId == fieldId }?.value?.firstOrNull()
            
            return Observable.just(Effect.TimePickerShown(fieldId, value))
        }
        
        private fun hideTimePicker(): Observable<Effect> {
            return Observable.just(Effect.TimePickerHidden)
        }
        
        /**
         * Emits both hidden effects, so whichever picker is open closes and selectedFieldId and
         * selectedFieldDate end up null.
         */
        private fun hideDateTimePicker(): Observable<Effect> {
            return Observable.fromArray(
                    Effect.DatePickerHidden,
                    Effect.TimePickerHidden
            )
        }
        
        private fun showUsers(fieldId: String): Observable<Effect> {
            return Observable.just(Effect.UsersShown(fieldId))
        }
        
        /**
         * Writes only to state.selectedFieldId, which ShowFieldUsers set. It must therefore run
         * before HideUsers clears that id.
         */
        private fun changeUserFieldValue(value: String?, state: State): Observable<Effect> {
            val fields = state.fields.map {
                when {
                    it.fieldId == state.selectedFieldId -> {
                        it.value = listOf(value ?: "")
                    }
                }
                return@map it
            }
            return Observable.just(Effect.FieldsUpdated(fields))
        }
        
        private fun hideUsers(): Observable<Effect> {
            return Observable.just(Effect.UsersHidden)
        }
        
        private fun showCountries(fieldId: String): Observable<Effect> {
            return Observable.just(Effect.CountriesShown(fieldId))
        }
        
        private fun hideCountries(): Observable<Effect> {
            return Observable.just(Effect.CountriesHidden)
        }

        private fun showCompanyPeriodDates(fieldId: String, company: ContactCompanyEntity?): Observable<Effect> =
            Observable.just(Effect.CompanyPeriodDatesShown(fieldId, company))

        private fun hideCompanyPeriodDates(): Observable<Effect> =
            Observable.just(Effect.CompanyPeriodDatesHidden)

        /**
         * The relay and NoEffect are passed to the shared helper. Each suggestion list it yields
         * becomes SuggestedCompaniesShown for this field.
         */
        private fun searchCompanySuggestions(fieldId: String, query: String): Observable<Effect> =
            getCompanySuggestionsUseCase.searchCompanySuggestions(query, interrupter, Effect.NoEffect) {
                Effect.SuggestedCompaniesShown(fieldId, it)
            }

        /**
         * Wraps a list already computed by NewDealPipelineFields. The list replaces state.fields
         * as a whole.
         */
        private fun fieldsUpdated(fields: List<NewDealPipelineFieldEntity>): Observable<Effect> =
            Observable.just(Effect.FieldsUpdated(fields))

        /**
         * Used wherever a wish must reach the PostProcessor or NewsPublisher without changing
         * State.
         */
        private fun noEffect(): Observable<Effect> = Observable.just(Effect.NoEffect)

    }

}
