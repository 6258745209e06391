/*
 * Drives an add-or-edit deal form with the MVICore actor–reducer pattern. Wishes from the
 * bootstrapper or the view go to the Actor, which turns each wish into a stream of Effects and
 * runs use cases to load and save. The Reducer folds every Effect into a new immutable State. The
 * NewsPublisher turns selected wish or effect cases into one-off News for navigation and pickers.
 * At startup the screen type decides whether an existing deal or the current user is loaded, and
 * pipelines are loaded in both cases. Pipeline and stage are resolved in both the Actor and the
 * Reducer, because the deal and pipeline loads can finish in either order.
 */
package com.prilelin.client.features.addeditdeal

import com.badoo.mvicore.feature.ActorReducerFeature
import com.prilelin.client.common.vendor.rxjava.onError
import com.prilelin.client.domain.entities.DealEntity
import com.prilelin.client.domain.entities.DealStageEntity
import com.prilelin.client.domain.entities.PipelineEntity
import com.prilelin.client.domain.entities.PrivacyType
import com.prilelin.client.domain.entities.RelatedContactEntity
import com.prilelin.client.domain.entities.ScreenType
import com.prilelin.client.domain.entities.UserEntity
import com.prilelin.client.domain.errors.ValidationError
import com.prilelin.client.domain.usecases.CreateDealUseCase
import com.prilelin.client.domain.usecases.GetActivityUseCase
import com.prilelin.client.domain.usecases.GetCurrentUserUseCase
import com.prilelin.client.domain.usecases.GetPipelinesUseCase
import com.prilelin.client.domain.usecases.UpdateDealUseCase
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.concurrent.TimeUnit
import com.prilelin.client.features.addeditdeal.AddEditDealFeature.Wish
import com.prilelin.client.features.addeditdeal.AddEditDealFeature.Effect
import com.prilelin.client.features.addeditdeal.AddEditDealFeature.State
import com.prilelin.client.features.addeditdeal.AddEditDealFeature.News

/**
 * The screen type in the initial state is read once here to build the Bootstrapper, so it fixes
 * the startup loads for the life of the feature. Reducer and NewsPublisher are stateless objects;
 * only the Actor holds the use cases.
 */
class AddEditDealFeature(
    initialState: State,
    createDealUseCase: CreateDealUseCase,
    updateDealUseCase: UpdateDealUseCase,
    getActivityUseCase: GetActivityUseCase,
    getPipelinesUseCase: GetPipelinesUseCase,
    getCurrentUserUseCase: GetCurrentUserUseCase
) : ActorReducerFeature<Wish, Effect, State, News>(
    initialState = initialState,
    bootstrapper = Bootstrapper(initialState.screenType),
    actor = Actor(
        createDealUseCase = createDealUseCase,
        updateDealUseCase = updateDealUseCase,
        getActivityUseCase = getActivityUseCase,
        getPipelinesUseCase = getPipelinesUseCase,
        getCurrentUserUseCase = getCurrentUserUseCase
    ),
    reducer = Reducer,
    newsPublisher = NewsPublisher
) {

    /**
     * Whole form snapshot, which the Reducer replaces through copy for every effect.
     * backToDetails, convertWorkflow and activityId are only read in this feature and never
     * changed, so they must be set in the initial state. The is...Visible flags drive the selector
     * dialogs, and error holds the last failure until ClearErrors arrives.
     */
    data class State(
        val screenType: ScreenType,
        val activityId: String? = null,
        val dealId: String? = null,
        val name: String? = null,
        val description: String? = null,
        val privacy: PrivacyType = PrivacyType.Private,
        val primaryContact: RelatedContactEntity? = null,
        val pipelines: List<PipelineEntity> = emptyList(),
        val stages: List<DealStageEntity> = emptyList(),
        val pipeline: PipelineEntity? = null,
        val stage: DealStageEntity? = null,
        val probability: Int = 0,
        val pipelineId: String? = null, // when edit, assigned from loaded deal entity
        val amount: String? = null,
        val closeDate: String? = null,
        val assignedTo: UserEntity? = null,
        val relatedContacts: List<RelatedContactEntity> = emptyList(),
        val isDatePickerVisible: Boolean = false,
        val isPrivacyTypesVisible: Boolean = false,
        val isPipelinesVisible: Boolean = false,
        val isStagesVisible: Boolean = false,
        val isProbabilitiesVisible: Boolean = false,
        val isNameError: Boolean = false,
        val backToDetails: Boolean = false,
        val convertWorkflow: Boolean = false,
        val isLoading: Boolean = false,
        val error: Throwable? = null
    )

    /**
     * Load wishes come from startup, Show and Hide toggle selectors, and Change wishes carry a
     * picked or typed value. ShowUsers, ShowRelatedContacts, ShowPrimaryContacts and CloseScreen
     * change no state and only lead to News.
     */
    sealed class Wish {
        object LoadDeal : Wish()
        object LoadCurrentUser : Wish()
        object LoadPipelines : Wish()

        object ShowCalendar : Wish()
        object HideCalendar : Wish()

        object ShowPrivacyTypes : Wish()
        object HidePrivacyTypes : Wish()

        object ShowPipelines : Wish()
        object HidePipelines : Wish()

        object ShowStages : Wish()
        object HideStages : Wish()

        object ShowProbabilities : Wish()
        object HideProbabilities : Wish()

        object ShowUsers : Wish()
        object ShowRelatedContacts : Wish()
        object ShowPrimaryContacts : Wish()

        object SaveDeal : Wish()
        object CloseScreen : Wish()

        class ChangeName(val name: String) : Wish()
        class ChangeDescription(val description: String) : Wish()
        class ChangePrivacy(val privacy: PrivacyType) : Wish()
        class ChangePrimaryContact(val contact: RelatedContactEntity) : Wish()

        class ChangePipeline(val pipeline: PipelineEntity) : Wish()
        class ChangeStage(val stage: DealStageEntity) : Wish()
        class ChangeProbability(val probability: Int) : Wish()

        class ChangeAmount(val amount: String) : Wish()
        class ChangeCloseDate(val date: String) : Wish()
        class ChangeAssignedTo(val user: UserEntity) : Wish()

        class ChangeRelatedContacts(val contacts: List<RelatedContactEntity>) : Wish()
    }

    /**
     * Besides one effect per Change wish and per selector toggle, there are loading markers, load
     * results, DealSaved and ErrorOccurred. NoEffect leaves State untouched but still gives the
     * NewsPublisher a turn for the wish that produced it.
     */
    sealed class Effect {
        object ClearErrors : Effect()
        object NoEffect : Effect()
        object LoadingStarted : Effect()
        object LoadingFinished : Effect()

        object CalendarShown : Effect()
        object CalendarHidden : Effect()

        object PrivacyTypesShown : Effect()
        object PrivacyTypesHidden : Effect()

        object PipelinesShown : Effect()
        object PipelinesHidden : Effect()

        object StagesShown : Effect()
        object StagesHidden : Effect()

        object ProbabilitiesShown : Effect()
        object ProbabilitiesHidden : Effect()

        class DealLoaded(val deal: DealEntity) : Effect()
        class CurrentUserLoaded(val user: UserEntity) : Effect()
        /**
         * Carries the Actor's choice of pipeline and stage, worked out from the State as it was
         * when the wish was handled. The Reducer may replace the pipeline using the State as it is
         * when this effect arrives.
         */
        class PipelinesLoaded(
            val pipelines: List<PipelineEntity>,
            val pipeline: PipelineEntity?,
            val stages: List<DealStageEntity>,
            val stage: DealStageEntity?
        ) : Effect()


        class DealSaved(val deal: DealEntity) : Effect()

        class NameChanged(val name: String) : Effect()
        class DescriptionChanged(val description: String) : Effect()
        class PrivacyChanged(val privacy: PrivacyType) : Effect()
        class PrimaryContactChanged(val contact: RelatedContactEntity) : Effect()

        class PipelineChanged(val pipeline: PipelineEntity) : Effect()
        class StageChanged(val stage: DealStageEntity) : Effect()
        class ProbabilityChanged(val probability: Int) : Effect()

        class AmountChanged(val amount: String) : Effect()
        class CloseDateChanged(val date: String) : Effect()
        class AssignedToChanged(val user: UserEntity) : Effect()
        class RelatedContactsChanged(val contacts: List<RelatedContactEntity>) : Effect()

        class ErrorOccurred(val error: Throwable) : Effect()
    }

    /**
     * One-shot events for the host to act on, such as navigation or opening a picker; they are not
     * stored in State.
     */
    sealed class News {
        class ChooseUsersClicked(val users: List<UserEntity>) : News()
        class ChooseContactsClicked(val contacts: List<RelatedContactEntity>) : News()
        /**
         * contact is null when no primary contact has been chosen yet.
         */
        class ChooseContactClicked(val contact: RelatedContactEntity?) : News()

        class NavigateBackClicked(val activityId: String) : News()

        object CloseScreenClicked : News()
        /**
         * screenType lets the receiver tell a created deal from an updated one.
         */
        class DealSaved(val deal: DealEntity, val screenType: ScreenType) : News()
        class WorkflowToDealConverted(val deal: DealEntity) : News()
    }

    /**
     * Maps each wish, together with the State at the moment the wish is handled, to an Observable
     * of effects. Simple wishes give one effect at once; loads and saves first emit a marker
     * effect, then the use case result.
     */
    class Actor(
        private val createDealUseCase: CreateDealUseCase,
        private val updateDealUseCase: UpdateDealUseCase,
        private val getActivityUseCase: GetActivityUseCase,
        private val getPipelinesUseCase: GetPipelinesUseCase,
        private val getCurrentUserUseCase: GetCurrentUserUseCase
    ) : (State, Wish) -> Observable<out Effect> {

        /**
         * A function value rather than a shared Observable, so each call builds a fresh
         * single-item stream that emits NoEffect.
         */
        private val noEffect = fun(): Observable<Effect> = Observable.just(Effect.NoEffect)

        /**
         * The when covers every Wish subclass, so a new wish needs a branch here. Every resulting
         * stream then goes through the project's onError helper, given ClearErrors and a mapping
         * from the error to ErrorOccurred. It is then observed on the Android main thread, so
         * effects reach the reducer there.
         */
        override fun invoke(state: State, wish: Wish): Observable<Effect> =
            when (wish) {
                Wish.ShowCalendar -> showCalendar()
                Wish.HideCalendar -> hideCalendar()

                Wish.ShowPrivacyTypes -> showPrivacyTypes()
                Wish.HidePrivacyTypes -> hidePrivacyTypes()

                Wish.ShowPipelines -> showPipelines()
                Wish.HidePipelines -> hidePipelines()

                Wish.ShowStages -> showStages()
                Wish.HideStages -> hideStages()

                Wish.ShowProbabilities -> showProbabilities()
                Wish.HideProbabilities -> hideProbabilities()

                // Looks the deal up through the activity, not through dealId. With no activityId
                // nothing is loaded and isLoading stays false.
                Wish.LoadDeal -> state.activityId?.let { loadDeal(it) } ?: noEffect()
                Wish.LoadPipelines -> loadPipelines(state)
                Wish.LoadCurrentUser -> loadCurrentUser()
                Wish.SaveDeal -> saveDeal(state)
                Wish.CloseScreen -> noEffect()
                Wish.ShowUsers -> noEffect()
                Wish.ShowRelatedContacts -> noEffect()
                Wish.ShowPrimaryContacts -> noEffect()

                is Wish.ChangeName -> changeName(name = wish.name)
                is Wish.ChangeDescription -> changeDescription(description = wish.description)
                is Wish.ChangePrivacy -> changePrivacy(privacy = wish.privacy)
                is Wish.ChangePrimaryContact -> changePrimaryContact(contact = wish.contact)
                is Wish.ChangePipeline -> changePipeline(pipeline = wish.pipeline)
                is Wish.ChangeStage -> changeStage(stage = wish.stage)
                is Wish.ChangeProbability -> changeProbability(probability = wish.probability)
                is Wish.ChangeAmount -> changeAmount(amount = wish.amount)
                is Wish.ChangeCloseDate -> changeCloseDate(date = wish.date)
                is Wish.ChangeAssignedTo -> changeAssignedTo(user = wish.user)
                is Wish.ChangeRelatedContacts -> changeRelatedContacts(contacts = wish.contacts)
            }
                .onError(Effect.ClearErrors) { error ->
                    Effect.ErrorOccurred(error)
                }
                .observeOn(AndroidSchedulers.mainThread())

        /**
         * Emits LoadingStarted first, then after 300 ms either DealLoaded or LoadingFinished when
         * the activity has no deal. In Edit mode the bootstrapper sends LoadPipelines right after
         * LoadDeal, and this delay normally lets PipelinesLoaded reach the reducer first. If
         * DealLoaded landed earlier, the reducer keeps the deal's pipeline and stage when
         * PipelinesLoaded arrives.
         */
        private fun loadDeal(activityId: String) =
            getActivityUseCase.invoke(activityId)
                .toObservable()
                .delay(300L, TimeUnit.MILLISECONDS)
                .map<Effect> { activity ->
                    activity.details.deal?.let { dealEntity ->
                        Effect.DealLoaded(dealEntity)
                    } ?: Effect.LoadingFinished
                }
                .startWith(Effect.LoadingStarted)

        /**
         * Drops pipelines without stages, so every pipeline later put in State has at least one
         * stage. Pipeline and stage are chosen from the State as it was when LoadPipelines was
         * handled. In Edit mode that is usually before DealLoaded has set pipelineId, which is why
         * the Reducer resolves the pipeline again.
         */
        private fun loadPipelines(state: State) =
            getPipelinesUseCase.invoke()
                .toObservable()
                .map<Effect> { pipelines ->
                    val filteredPipelines = pipelines.filter { it.stages.isNotEmpty() }
                    // Prefers the pipeline whose id matches state.pipelineId. If the id is set but
                    // no pipeline with stages has it, find returns null and the elvis falls back
                    // to the first pipeline. For pipelines [A, B] with pipelineId of B, B is
                    // picked; for an unknown id, A is picked.
                    val pipeline = state.pipelineId?.let {
                        filteredPipelines.find { it.pipelineId == state.pipelineId }
                    } ?: filteredPipelines.firstOrNull()

                    // With no usable pipelines, the stage list is empty and the stage is null
                    // unless State already has one.
                    val stages = pipeline?.stages ?: emptyList()
                    // A stage already in State wins; otherwise the first stage of the chosen
                    // pipeline is used.
                    val stage = state.stage ?: pipeline?.stages?.firstOrNull()

                    Effect.PipelinesLoaded(
                        pipelines = filteredPipelines,
                        pipeline = pipeline,
                        stages = stages,
                        stage = stage
                    )
                }
                .startWith(Effect.NoEffect)

        /**
         * Emits NoEffect first, then CurrentUserLoaded, which makes the current user the default
         * assignee; without an assignee, saving fails validation.
         */
        private fun loadCurrentUser() =
            getCurrentUserUseCase
                .invoke()
                .map<Effect> { user -> Effect.CurrentUserLoaded(user) }
                .startWith(Effect.NoEffect)

        /**
         * Only ScreenType.Add creates a deal; every other screen type goes down the update path,
         * which needs dealId.
         */
        private fun saveDeal(state: State): Observable<Effect> {
            return if (state.screenType == ScreenType.Add) {
                createDeal(state)
            } else {
                updateDeal(state)
            }
        }

        private fun createDeal(state: State): Observable<Effect> {
            val name = state.name

            // Validation fails for a null, empty or whitespace-only name such as "  ", or for a
            // missing assignee. The stream then emits ErrorOccurred with a ValidationError at once
            // and ClearErrors three seconds later, so the error shows briefly and clears without
            // user action.
            return if (name.isNullOrEmpty() || name.trim().isEmpty() || state.assignedTo == null) {
                Observable.timer(3L, TimeUnit.SECONDS)
                    .map<Effect> { Effect.ClearErrors }
                    .startWith(Effect.ErrorOccurred(ValidationError()))
            } else {
                // Sends the trimmed name, so " Big deal " is stored as "Big deal". An empty
                // description or amount becomes null, while closeDate, pipeline and stage are sent
                // as they are, possibly null. LoadingStarted comes before DealSaved so the form
                // shows progress during the request.
                createDealUseCase.invoke(
                    name = name.trim(),
                    privacyType = state.privacy,
                    primaryContact = state.primaryContact,
                    assignedTo = state.assignedTo,
                    pipeline = state.pipeline,
                    stage = state.stage,
                    description = state.description?.takeIf { it.isNotEmpty() },
                    probability = state.probability,
                    amount = state.amount?.takeIf { it.isNotEmpty() },
                    expectedCloseDate = state.closeDate,
                    relatedContacts = state.relatedContacts
                ).toObservable()
                    .map<Effect> { dealEntity -> Effect.DealSaved(dealEntity) }
                    .startWith(Effect.LoadingStarted)
            }
        }

        private fun updateDeal(state: State): Observable<Effect> {
            val name = state.name
            // As in create, a whitespace-only name is rejected and the trimmed name is sent.
            return if (name.isNullOrEmpty() || name.trim().isEmpty() || state.assignedTo == null) {
                Observable.timer(3L, TimeUnit.SECONDS)
                    .map<Effect> { Effect.ClearErrors }
                    .startWith(Effect.ErrorOccurred(ValidationError()))
            } else {
                // Without a dealId, for instance in Edit mode before DealLoaded has arrived,
                // saving emits only NoEffect: no request, no error and no loading state.
                state.dealId?.let { dealId ->
                    updateDealUseCase.invoke(
                        dealId = dealId,
                        name = name.trim(),
                        privacyType = state.privacy,
                        primaryContact = state.primaryContact,
                        assignedTo = state.assignedTo,
                        pipeline = state.pipeline,
                        stage = state.stage,
                        description = state.description?.takeIf { it.isNotEmpty() },
                        probability = state.probability,
                        amount = state.amount?.takeIf { it.isNotEmpty() },
                        expectedCloseDate = state.closeDate,
                        relatedContacts = state.relatedContacts
                    ).toObservable()
                        .map<Effect> { dealEntity -> Effect.DealSaved(dealEntity) }
                        .startWith(Effect.LoadingStarted)
                } ?: noEffect()
            }
        }

        /**
         * Each selector toggle emits one effect that only flips a visibility flag in State.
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
         * The change helpers pass values on unchecked, so name and amount are stored as typed;
         * trimming and the empty checks happen only at save time.
         */
        private fun changeName(name: String): Observable<Effect> = Observable.just(Effect.NameChanged(name))

        private fun changeDescription(description: String): Observable<Effect> =
            Observable.just(Effect.DescriptionChanged(description))

        private fun changePrivacy(privacy: PrivacyType): Observable<Effect> =
            Observable.just(Effect.PrivacyChanged(privacy))

        private fun changePrimaryContact(contact: RelatedContactEntity): Observable<Effect> =
            Observable.just(Effect.PrimaryContactChanged(contact))

        private fun changePipeline(pipeline: PipelineEntity): Observable<Effect> =
            Observable.just(Effect.PipelineChanged(pipeline))

        private fun changeStage(stage: DealStageEntity): Observable<Effect> =
            Observable.just(Effect.StageChanged(stage))

        private fun changeProbability(probability: Int): Observable<Effect> =
            Observable.just(Effect.ProbabilityChanged(probability))

        private fun changeAmount(amount: String): Observable<Effect> = Observable.just(Effect.AmountChanged(amount))

        private fun changeCloseDate(date: String): Observable<Effect> = Observable.just(Effect.CloseDateChanged(date))

        private fun changeAssignedTo(user: UserEntity): Observable<Effect> =
            Observable.just(Effect.AssignedToChanged(user))

        private fun changeRelatedContacts(contacts: List<RelatedContactEntity>): Observable<Effect> =
            Observable.just(Effect.RelatedContactsChanged(contacts))
    }

    /**
     * Called for each effect and decides whether to publish News. DealSaved is checked first, so
     * it wins over every wish test. The wish branches fire once per wish, because CloseScreen and
     * the three Show picker wishes each produce a single NoEffect.
     */
    object NewsPublisher : (Wish, Effect, State) -> News? {
        override fun invoke(wish: Wish, effect: Effect, state: State): News? =
            when {
                effect is Effect.DealSaved ->
                    when {
                        // A deal saved while converting a workflow is reported as a conversion
                        // instead of an ordinary save.
                        state.convertWorkflow -> News.WorkflowToDealConverted(effect.deal)
                        else -> News.DealSaved(effect.deal, state.screenType)
                    }

                wish == Wish.CloseScreen ->
                    when {
                        // Goes back to the activity details only when the flag is set and there is
                        // an activityId; otherwise the screen just closes.
                        state.backToDetails && state.activityId != null -> {
                            News.NavigateBackClicked(state.activityId)
                        }

                        else -> News.CloseScreenClicked
                    }

                wish == Wish.ShowUsers -> {
                    // The user picker gets the current assignee as a list of zero or one user.
                    val users = state.assignedTo?.let { listOf(it) } ?: emptyList()
                    News.ChooseUsersClicked(users)
                }

                wish == Wish.ShowRelatedContacts -> News.ChooseContactsClicked(state.relatedContacts)

                wish == Wish.ShowPrimaryContacts -> News.ChooseContactClicked(state.primaryContact)

                else -> null
            }
    }

    /**
     * Pure state transitions, one per effect, each built by copy. Picking a privacy, pipeline,
     * stage, probability or close date also hides the matching selector. PipelineChanged switches
     * to the new pipeline's stages and selects its first stage, so the pipeline must have at least
     * one stage; pipelines that came through loadPipelines always do.
     */
    object Reducer : (State, Effect) -> State {
        override fun invoke(state: State, effect: Effect): State =
            when (effect) {
                Effect.NoEffect -> state

                // isLoading is cleared again by DealLoaded, DealSaved and ErrorOccurred. An
                // activity without a deal yields LoadingFinished, which clears it too.
                Effect.LoadingStarted -> state.copy(isLoading = true)
                Effect.LoadingFinished -> state.copy(isLoading = false)
                // Only the error is cleared; isLoading and all other fields keep their values.
                Effect.ClearErrors -> state.copy(error = null)

                // Show effects raise a selector flag and Hide effects lower it; most of the
                // value-changing effects lower their flag as well.
                Effect.CalendarShown -> state.copy(isDatePickerVisible = true)
                Effect.CalendarHidden -> state.copy(isDatePickerVisible = false)

                Effect.PrivacyTypesShown -> state.copy(isPrivacyTypesVisible = true)
                Effect.PrivacyTypesHidden -> state.copy(isPrivacyTypesVisible = false)

                Effect.PipelinesShown -> state.copy(isPipelinesVisible = true)
                Effect.PipelinesHidden -> state.copy(isPipelinesVisible = false)

                Effect.StagesShown -> state.copy(isStagesVisible = true)
                Effect.StagesHidden -> state.copy(isStagesVisible = false)

                Effect.ProbabilitiesShown -> state.copy(isProbabilitiesVisible = true)
                Effect.ProbabilitiesHidden -> state.copy(isProbabilitiesVisible = false)

                is Effect.DealLoaded -> {
                    // Copies the deal's fields into the form and sets pipelineId, so a later
                    // PipelinesLoaded can still find the deal's pipeline.
                    val deal = effect.deal
                    // Looks in the pipelines already in State. If they have not loaded yet,
                    // pipeline is null and stages keeps its old value; PipelinesLoaded fills both
                    // in later by pipelineId.
                    val pipeline = state.pipelines.firstOrNull { it.pipelineId == deal.pipelineId }
                    state.copy(
                        dealId = deal.dealId,
                        name = deal.name,
                        description = deal.description,
                        privacy = deal.privacy,
                        primaryContact = deal.primaryContact,
                        pipeline = pipeline,
                        stages = pipeline?.stages ?: state.stages,
                        stage = deal.stage,
                        probability = deal.probabilityPercents,
                        pipelineId = deal.pipelineId,
                        amount = deal.amount,
                        closeDate = deal.expectedClose,
                        assignedTo = deal.owner,
                        relatedContacts = deal.relatedContacts,
                        isLoading = false
                    )
                }
                is Effect.DealSaved -> state.copy(isLoading = false)

                is Effect.PipelinesLoaded -> {
                    // Uses the current State's pipelineId, not the one the Actor saw, so a deal
                    // loaded in between still wins. Example: the Actor picks the first pipeline A
                    // because pipelineId was null, then DealLoaded sets pipelineId to B; here B is
                    // found and replaces A.
                    val pipeline = state.pipelineId?.let { id ->
                        effect.pipelines.find { it.pipelineId == id }
                    } ?: effect.pipeline
                    // stages follows the resolved pipeline and falls back to the Actor's list when
                    // none resolved. A stage already in State, such as the loaded deal's, is kept.
                    state.copy(
                        pipelines = effect.pipelines,
                        stages = pipeline?.stages ?: effect.stages,
                        pipeline = pipeline,
                        stage = state.stage ?: effect.stage
                    )
                }

                is Effect.CurrentUserLoaded -> state.copy(assignedTo = effect.user)

                is Effect.NameChanged -> state.copy(name = effect.name)
                is Effect.DescriptionChanged -> state.copy(description = effect.description)
                is Effect.PrivacyChanged -> state.copy(privacy = effect.privacy, isPrivacyTypesVisible = false)
                is Effect.PrimaryContactChanged -> state.copy(primaryContact = effect.contact)

                is Effect.PipelineChanged -> state.copy(
                    pipeline = effect.pipeline,
                    stages = effect.pipeline.stages,
                    stage = effect.pipeline.stages.first(),
                    isPipelinesVisible = false
                )
                is Effect.StageChanged -> state.copy(stage = effect.stage, isStagesVisible = false)
                is Effect.ProbabilityChanged -> state.copy(
                    probability = effect.probability,
                    isProbabilitiesVisible = false
                )

                is Effect.AmountChanged -> state.copy(amount = effect.amount)
                is Effect.CloseDateChanged -> state.copy(closeDate = effect.date, isDatePickerVisible = false)
                is Effect.AssignedToChanged -> state.copy(assignedTo = effect.user)
                is Effect.RelatedContactsChanged -> state.copy(relatedContacts = effect.contacts)

                is Effect.ErrorOccurred -> state.copy(error = effect.error, isLoading = false)
            }
    }

    /**
     * Emits the startup wishes in order, right after the feature is built.
     */
    class Bootstrapper(private val screenType: ScreenType) : () -> Observable<out Wish> {
        override fun invoke(): Observable<out Wish> =
            when (screenType) {
                // Edit loads the deal through the activity, then the pipelines. Any other screen
                // type loads the current user as the default assignee, then the pipelines.
                ScreenType.Edit ->
                    Observable.fromArray(Wish.LoadDeal, Wish.LoadPipelines)

                else ->
                    Observable.fromArray(Wish.LoadCurrentUser, Wish.LoadPipelines)
            }
    }
}
