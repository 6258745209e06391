package com.prilelin.client.features.addeditnewdeal

import com.prilelin.client.domain.entities.NewDealPipelineEntity
import com.prilelin.client.domain.entities.NewDealRelatedContactEntity
import com.prilelin.client.domain.entities.NewDealStageEntity
import com.prilelin.client.domain.entities.PrivacyEntity
import com.prilelin.client.domain.entities.PrivacyType
import com.prilelin.client.domain.entities.RelatedContactEntity
import com.prilelin.client.domain.entities.ScreenType
import com.prilelin.client.domain.entities.TagEntity
import com.prilelin.client.domain.entities.UserEntity
import com.prilelin.client.domain.errors.ValidationError
import com.prilelin.client.domain.usecases.CreateNewDealUseCase
import com.prilelin.client.domain.usecases.GetActivityUseCase
import com.prilelin.client.domain.usecases.GetCurrentUserUseCase
import com.prilelin.client.domain.usecases.GetNewDealPipelinesUseCase
import com.prilelin.client.domain.usecases.UpdateNewDealUseCase
import io.reactivex.Observable
import java.util.concurrent.TimeUnit

class AddEditNewDealFeature {

    // Turns wishes into streams of effects.
    class Actor(
            private val createDealUseCase: CreateNewDealUseCase,
            private val updateDealUseCase: UpdateNewDealUseCase,
            private val getActivityUseCase: GetActivityUseCase,
            private val getPipelinesUseCase: GetNewDealPipelinesUseCase,
            private val getCurrentUserUseCase: GetCurrentUserUseCase) : Function2<State, Wish, Observable<out Effect>> {

        /**
         * Without an activityId there is nothing to load, so the data fields are shown instead.
         * Otherwise LoadingStarted is emitted first and the result follows at least 300 ms later.
         */
        private fun loadDeal(state: State): Observable<Effect> =
                state.activityId?.let { id ->
                    getActivityUseCase(id).toObservable()
                            .delay(300, TimeUnit.MILLISECONDS)
                            .map {
                                // An activity with no new-deal details yields NoEffect. The loaded
                                // deal keeps the standardFields already in state.
                                it.details.newDeal?.let { newDeal ->
                                    val pipeline = state.pipelines.find { pipeline -> pipeline.pipelineId == newDeal.stageTransitions.pipelineId }
                                    Effect.DealLoaded(newDeal.copy(standardFields = state.standardFields), pipeline,
                                            pipeline?.stages?.filter { stage -> stage.isAvailable }
                                                    ?: emptyList()) as Effect
                                } ?: Effect.NoEffect
                            }.startWith(Effect.LoadingStarted)
                } ?: showDealDataFields(state)

        /**
         * Only available pipelines are kept. The current one is the pipeline matching
         * state.pipelineId, or the first available pipeline when there is no id or no match.
         */
        private fun loadPipelines(state: State): Observable<Effect> =
                getPipelinesUseCase().toObservable().map {
                    val pipelines = it.filter { pipeline -> pipeline.isAvailable }
                    val currentPipeline = state.pipelineId?.let { id -> pipelines.find { pipeline -> pipeline.pipelineId == id } }
                            ?: pipelines.firstOrNull()
                    val stages = currentPipeline?.stages?.filter { stage -> stage.isAvailable } ?: emptyList()
                    // A stage already in state is kept. Otherwise the first available stage of the
                    // current pipeline is used, or null if there is none.
                    Effect.PipelinesLoaded(pipelines, currentPipeline, stages, state.stage
                            ?: currentPipeline?.stages?.firstOrNull { stage -> stage.isAvailable }) as Effect
                }.startWith(Effect.NoEffect)


        /**
         * NoEffect is emitted up front so the stream emits at once, before the user arrives.
         */
        private fun loadCurrentUser(): Observable<Effect> =
                getCurrentUserUseCase()
                        .map { Effect.CurrentUserLoaded(it) as Effect }
                        .startWith(Effect.NoEffect)

        /**
         * Every screen type other than Add goes through update.
         */
        private fun saveDeal(state: State): Observable<Effect> =
                if (state.screenType == ScreenType.Add)
                    createDeal(state)
                else
                    updateDeal(state)

        /**
         * Empty description and amount strings are sent as null.
         */
        private fun createDeal(state: State): Observable<Effect> {
            val name = state.name
            val pipeline = state.pipeline
            val stage = state.stage
            val closeDate = state.closeDate
            // A name made only of whitespace is rejected here, and the trimmed name is what gets
            // saved.
            return if (name.isNullOrEmpty() || name.trim().isEmpty()
                    || pipeline == null || stage == null || closeDate == null)
                // A ValidationError is emitted at once, then ClearErrors 3000 ms later, so the
                // error shows for about three seconds.
                Observable.timer(3000, TimeUnit.MILLISECONDS)
                        .map { Effect.ClearErrors as Effect }
                        .startWith(Effect.ErrorOccurred(ValidationError()))
            else
                createDealUseCase(name.trim(), state.description?.takeIf { it.isNotEmpty() }, state.probability, state.amount?.takeIf { it.isNotEmpty() },
                        closeDate, state.privacy, state.assignedTo?.userId,
                        pipeline.pipelineId, stage.stageId, state.relatedContacts, state.tags, state.fields)
                        .toObservable()
                        .map { Effect.DealSaved(it.copy(standardFields = state.standardFields)) as Effect }
                        .startWith(Effect.LoadingStarted)
        }

        /**
         * Without a dealId nothing is sent and the result is noEffect.
         */
        private fun updateDeal(state: State): Observable<Effect> {
            val name = state.name
            val pipeline = state.pipeline
            val stage = state.stage
            val closeDate = state.closeDate

            // Only null or empty counts as a missing name here. A whitespace-only name passes, and
            // the name is sent without trimming.
            return if (name.isNullOrEmpty() || pipeline == null || stage == null || closeDate == null)
                Observable.timer(3000, TimeUnit.MILLISECONDS)
                        .map { Effect.ClearErrors as Effect }
                        .startWith(Effect.ErrorOccurred(ValidationError()))
            else
                state.dealId?.let {
                    // The stage is not sent once the deal is final.
                    updateDealUseCase(it, name, state.description?.takeIf { it.isNotEmpty() }, state.probability, state.amount?.takeIf { it.isNotEmpty() },
                            closeDate, state.privacy, state.assignedTo?.userId,
                            pipeline.pipelineId, if (!state.isFinal) stage.stageId else null,
                            state.relatedContacts.map { contact -> NewDealRelatedContactEntity(contact) }, state.tags, state.fields)
                            .toObservable()
                            .map { Effect.DealSaved(it.copy(standardFields = state.standardFields)) as Effect }
                            .startWith(Effect.LoadingStarted)
                } ?: noEffect()
        }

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

        private fun changeName(name: String): Observable<Effect> = Observable.just(Effect.NameChanged(name))

        private fun changeDescription(description: String): Observable<Effect> = Observable.just(Effect.DescriptionChanged(description))

        private fun changePrivacy(privacy: PrivacyType): Observable<Effect> = Observable.just(Effect.PrivacyChanged(PrivacyEntity(privacy)))

        private fun changePipeline(pipeline: NewDealPipelineEntity): Observable<Effect> = Observable.just(Effect.PipelineChanged(pipeline))

        private fun changeStage(stage: NewDealStageEntity): Observable<Effect> = Observable.just(Effect.StageChanged(stage))

        private fun changeProbability(probability: String): Observable<Effect> = Observable.just(Effect.ProbabilityChanged(probability))

        private fun changeAmount(amount: String): Observable<Effect> = Observable.just(Effect.AmountChanged(amount))

        private fun changeCloseDate(date: String): Observable<Effect> = Observable.just(Effect.CloseDateChanged(date))

        /**
         * A null user and a user flagged isUnassigned both become null, so both clear the
         * assignment.
         */
        private fun changeAssignedTo(user: UserEntity?): Observable<Effect> = Observable.just(Effect.AssignedToChanged(if (user == null || user.isUnassigned) null else user))

        private fun changeRelatedContacts(contacts: List<RelatedContactEntity>): Observable<Effect> = Observable.just(Effect.RelatedContactsChanged(contacts))

        private fun changeTags(tags: List<TagEntity>): Observable<Effect> = Observable.just(Effect.TagsChanged(tags))

    }
}
