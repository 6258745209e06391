/*
 * Runs a deal's change-log screen as a BaseFeature, where every Wish goes straight to the Actor,
 * and the Actor's effects pass through the Reducer, then the PostProcessor and the NewsPublisher.
 * On start the Bootstrapper requests users and deal fields. When the fields arrive, the
 * PostProcessor asks for the first page of change logs, so they are built with the fields already
 * in State. Later pages are fetched with the cursor kept in State.changeLogsNextPage and added to
 * the end of the list.
 */
package com.prilelin.client.features.changelog

import com.badoo.mvicore.feature.BaseFeature
import com.prilelin.client.common.vendor.rxjava.onError
import com.prilelin.client.domain.entities.ActivityType
import com.prilelin.client.domain.entities.ChangeLogEntity
import com.prilelin.client.domain.entities.ChangeType
import com.prilelin.client.domain.entities.DirectionType
import com.prilelin.client.domain.entities.NewDealPipelineFieldEntity
import com.prilelin.client.domain.entities.NextPageEntity
import com.prilelin.client.domain.entities.UserEntity
import com.prilelin.client.domain.entities.handleFieldType
import com.prilelin.client.domain.usecases.GetAllUsersUseCase
import com.prilelin.client.domain.usecases.GetDealFieldsUseCase
import com.prilelin.client.domain.usecases.GetNewDealProceedingsUseCase
import com.prilelin.client.features.changelog.ChangeLogFeature.Effect
import com.prilelin.client.features.changelog.ChangeLogFeature.News
import com.prilelin.client.features.changelog.ChangeLogFeature.State
import com.prilelin.client.features.changelog.ChangeLogFeature.Wish
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * The constructor parameters exist only to build the Actor. The initial State must carry the
 * activityId and dealId, because no effect ever changes them.
 */
class ChangeLogFeature(
    initialState: State,
    getUsersUseCase: GetAllUsersUseCase,
    getDealFieldsUseCase: GetDealFieldsUseCase,
    getProceedingsUseCase: GetNewDealProceedingsUseCase
) : BaseFeature<Wish, Wish, Effect, State, News>(
    initialState = initialState,
    bootstrapper = Bootstrapper,
    wishToAction = { it },
    actor = Actor(
        getUsersUseCase,
        getDealFieldsUseCase,
        getProceedingsUseCase
    ),
    reducer = Reducer,
    postProcessor = PostProcessor,
    newsPublisher = NewsPublisher
) {

    private companion object {
        /**
         * Default page size, used as State.limit for both the first and the later change-log
         * requests.
         */
        const val DEFAULT_ITEM_COUNT = 30
    }

    // The fields list holds the flattened pipeline fields from loadDealFields. handleFieldType
    // reads them when change logs are built, so they must be loaded before any change-log request.
    data class State(
        val activityId: String,
        val dealId: String,
        val users: List<UserEntity> = emptyList(),
        val fields: List<NewDealPipelineFieldEntity> = emptyList(),
        val changeLogs: List<ChangeLogEntity> = emptyList(),
        val changeLogsNextPage: NextPageEntity? = null,
        val limit: Int = DEFAULT_ITEM_COUNT,
        val isLoading: Boolean = false,
        val isLoadingMore: Boolean = false,
        val error: Throwable? = null
    )

    sealed class Wish {
        object LoadUsers : Wish()
        object LoadDealFields : Wish()
        object LoadChangeLogs : Wish()
        object LoadMoreChangeLogs : Wish()
        object CloseScreen : Wish()
    }

    sealed class Effect {
        object NoEffect : Effect()
        object LoadingStarted : Effect()
        object LoadingMoreStarted : Effect()
        class UsersLoaded(val users: List<UserEntity>) : Effect()
        class DealFieldsLoaded(val fields: List<NewDealPipelineFieldEntity>) : Effect()
        /**
         * A first page; the Reducer replaces the whole list with it.
         */
        class ChangeLogsLoaded(
            val changeLogs: List<ChangeLogEntity>,
            val nextPage: NextPageEntity?
        ) : Effect()

        /**
         * A later page; the Reducer appends it to the list.
         */
        class MoreChangeLogsLoaded(
            val changeLogs: List<ChangeLogEntity>,
            val nextPage: NextPageEntity?
        ) : Effect()

        class ErrorOccurred(val error: Throwable) : Effect()
        /**
         * Clears only error and leaves both loading flags as they are.
         */
        object ClearErrors : Effect()
    }

    object Bootstrapper : () -> Observable<Wish> {
        override fun invoke(): Observable<Wish> {
            // Both wishes start in parallel. LoadChangeLogs is left out on purpose, because the
            // PostProcessor sends it once the fields are in State.
            return Observable.fromArray(
                Wish.LoadUsers,
                Wish.LoadDealFields
            )
        }
    }

    object PostProcessor : (Wish, Effect, State) -> Wish? {
        /**
         * The Reducer has already stored the fields when this runs, so loadChangeLogs receives a
         * State whose fields list is filled.
         */
        override fun invoke(wish: Wish, effect: Effect, state: State): Wish? =
            when (effect) {
                is Effect.DealFieldsLoaded -> Wish.LoadChangeLogs
                else -> null
            }
    }

    object Reducer : (State, Effect) -> State {
        override fun invoke(state: State, effect: Effect): State =
            when (effect) {
                is Effect.NoEffect -> state
                // loadDealFields and loadChangeLogs both emit LoadingStarted. DealFieldsLoaded
                // does not reset isLoading, so the flag stays true from the fields request until
                // ChangeLogsLoaded or ErrorOccurred.
                Effect.LoadingStarted -> state.copy(isLoading = true)
                is Effect.UsersLoaded -> state.copy(users = effect.users)
                is Effect.DealFieldsLoaded -> state.copy(fields = effect.fields)
                is Effect.ChangeLogsLoaded -> state.copy(
                    changeLogs = effect.changeLogs,
                    changeLogsNextPage = effect.nextPage,
                    isLoading = false
                )
                // isLoadingMore is tracked apart from isLoading, so the full-screen and paging
                // indicators can differ.
                Effect.LoadingMoreStarted -> state.copy(isLoadingMore = true)
                is Effect.MoreChangeLogsLoaded -> state.copy(
                    changeLogs = state.changeLogs + effect.changeLogs,
                    changeLogsNextPage = effect.nextPage,
                    isLoadingMore = false
                )
                is Effect.ErrorOccurred -> state.copy(error = effect.error, isLoading = false, isLoadingMore = false)
                // An error stays in State until the next Actor stream sends ClearErrors.
                Effect.ClearErrors -> state.copy(error = null)
            }
    }

    object NewsPublisher : (Wish, Effect, State) -> News? {
        override fun invoke(wish: Wish, effect: Effect, state: State): News? =
            when (wish) {
                // The Actor answers CloseScreen with one NoEffect, so this publishes BackClicked
                // once per CloseScreen.
                Wish.CloseScreen -> News.BackClicked
                else -> null
            }
    }

    sealed class News {
        object BackClicked : News()
    }

    class Actor(
        private val getUsersUseCase: GetAllUsersUseCase,
        private val getDealFieldsUseCase: GetDealFieldsUseCase,
        private val getProceedingsUseCase: GetNewDealProceedingsUseCase
    ) : Function2<State, Wish, Observable<out Effect>> {

        /**
         * Each branch returns its own stream. The project's onError extension is given ClearErrors
         * and a lambda that wraps a Throwable in ErrorOccurred. Effects are observed on the
         * Android main thread before they reach the Reducer.
         */
        override fun invoke(state: State, wish: Wish): Observable<Effect> {
            return when (wish) {
                Wish.LoadUsers -> loadUsers()
                Wish.LoadDealFields -> loadDealFields()
                Wish.LoadChangeLogs -> loadChangeLogs(state)
                Wish.LoadMoreChangeLogs -> loadMoreChangeLogs(state)
                // noEffect supplies one effect, so the NewsPublisher gets a chance to publish.
                Wish.CloseScreen -> noEffect()
            }
                .onError(Effect.ClearErrors) { Effect.ErrorOccurred(it) }
                .observeOn(AndroidSchedulers.mainThread())
        }

        private fun loadUsers(): Observable<Effect> {
            // Starts with NoEffect rather than LoadingStarted, so loading users never changes the
            // loading flags.
            return getUsersUseCase.invoke()
                .map<Effect> { Effect.UsersLoaded(it) }
                .startWith(Effect.NoEffect)
        }

        private fun loadDealFields(): Observable<Effect> {
            // Walks pipelinesTabs, then tabs, then members, and collects fields in two passes. For
            // example, member A has a group with fields x and y, and member B has field z. The
            // result is [x.field, y.field, z.field], group fields first. Members or group entries
            // with a null field are dropped.
            return getDealFieldsUseCase.invoke()
                .toObservable()
                .map { fieldsEntity ->
                    fieldsEntity.pipelinesTabs
                        .map { it.tabs }
                        .flatten()
                        .map { it.members }
                        .flatten()
                        .run {
                            // Null groups, and group entries whose field is null, are skipped by
                            // mapNotNull.
                            val groups = mapNotNull { it.group?.fields }
                                .flatten()
                                .mapNotNull { it.field }
                            val memberFields = mapNotNull { it.field?.field }
                            // Group fields come before member fields. Nothing removes duplicates.
                            groups + memberFields
                        }
                }
                .map<Effect> { Effect.DealFieldsLoaded(it) }
                .startWith(Effect.LoadingStarted)
        }

        private fun loadChangeLogs(state: State): Observable<Effect> {
            // Asks for past DealLifecycle proceedings, limited to State.limit, with no cursor.
            // Proceedings without a changeLog are dropped, and each remaining log takes its
            // proceeding's feedTimestamp. A log is kept only if the ChangeType of its first change
            // is in availableChangeTypes. Every change is then passed through handleFieldType with
            // State.fields. Each log is split into one copy per changeType, and the copies are
            // flattened into one list. For example, the changes [Stage s, Field a, Field b] become
            // two logs, [a, b] and then [s].
            return getProceedingsUseCase.invoke(
                dealId = state.dealId,
                limit = state.limit,
                directionType = DirectionType.Past,
                activityTypes = listOf(ActivityType.DealLifecycle.toString())
            ).toObservable()
                .map<Effect> { pastProceedings ->
                    Effect.ChangeLogsLoaded(
                        pastProceedings.proceedings
                            .asSequence()
                            .mapNotNull { proceeding ->
                                proceeding.details.changeLog?.copy(feedTimestamp = proceeding.feedTimestamp)
                            }
                            .filter { changeLog ->
                                changeLog.availableChangeTypes.contains(
                                    ChangeType.of(
                                        changeLog.changes.firstOrNull()?.changeType
                                    )
                                )
                            }
                            .map { changeLog ->
                                changeLog.copy(
                                    changes = changeLog.changes.map { change ->
                                        change.handleFieldType(
                                            state.fields
                                        )
                                    }
                                )
                            }
                            .map { changeLog ->
                                // One change log per change type, stage changes last
                                changeLog.changes.groupBy { it.changeType }
                                    .entries
                                    .sortedBy { ChangeType.of(it.key) == ChangeType.Stage }
                                    .map { entry -> changeLog.copy(changes = entry.value) }
                            }
                            .flatten()
                            .toList(),
                        pastProceedings.nextPage
                    )
                }
                .startWith(Effect.LoadingStarted)
        }

        private fun loadMoreChangeLogs(state: State): Observable<Effect> {
            // A null cursor sends null nextId and nextTimestamp.
            val nextPage = state.changeLogsNextPage

            // Uses the same filtering, field handling and splitting as loadChangeLogs, and differs
            // only in the cursor arguments and the effects it emits. A change to one pipeline has
            // to be copied to the other, or later pages will be shaped differently from the first.
            return getProceedingsUseCase.invoke(
                dealId = state.dealId,
                limit = state.limit,
                directionType = DirectionType.Past,
                activityTypes = listOf(ActivityType.DealLifecycle.toString()),
                nextId = nextPage?.nextId,
                nextTimestamp = nextPage?.nextTimestamp
            ).toObservable()
                .map<Effect> { pastProceedings ->
                    Effect.MoreChangeLogsLoaded(
                        pastProceedings.proceedings
                            .asSequence()
                            .mapNotNull { proceeding ->
                                proceeding.details.changeLog?.copy(feedTimestamp = proceeding.feedTimestamp)
                            }
                            .filter { changeLog ->
                                changeLog.availableChangeTypes.contains(
                                    ChangeType.of(
                                        changeLog.changes.firstOrNull()?.changeType
                                    )
                                )
                            }
                            .map { changeLog ->
                                changeLog.copy(
                                    changes = changeLog.changes.map { change ->
                                        change.handleFieldType(
                                            state.fields
                                        )
                                    }
                                )
                            }
                            .map { changeLog ->
                                // One change log per change type, stage changes last
                                changeLog.changes.groupBy { it.changeType }
                                    .entries
                                    .sortedBy { ChangeType.of(it.key) == ChangeType.Stage }
                                    .map { entry -> changeLog.copy(changes = entry.value) }
                            }
                            .flatten()
                            .toList(),
                        pastProceedings.nextPage
                    )
                }
                .startWith(Effect.LoadingMoreStarted)
        }

        private fun noEffect(): Observable<Effect> {
            // Gives the Reducer an effect that leaves State unchanged while still letting the
            // NewsPublisher see the wish.
            return Observable.just(Effect.NoEffect)
        }
    }
}
