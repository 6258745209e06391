/*
 * Drives a webform details screen with the MVICore feature pattern. Wishes go straight to the
 * Actor as actions, and the Bootstrapper queues four load wishes at start. The Actor turns each
 * wish into a stream of Effects from the use cases. The Reducer folds those Effects into State,
 * the PostProcessor chains follow-up wishes from them, and the NewsPublisher emits one-off
 * navigation News. The only mutable state outside State is the Actor's interrupter. The response
 * chosen by ShowUsers or ShowStatuses is kept in State so that the later owner or status change
 * knows which response to update.
 */
package com.prilelin.client.features.webformdetails

import com.badoo.mvicore.feature.BaseFeature
import com.jakewharton.rxrelay2.PublishRelay
import com.prilelin.client.common.vendor.rxjava.onError
import com.prilelin.client.domain.entities.UserEntity
import com.prilelin.client.domain.entities.WebformEntity
import com.prilelin.client.domain.entities.WebformReportEntity
import com.prilelin.client.domain.entities.WebformResponseEntity
import com.prilelin.client.domain.usecases.CopyWebformLinkUseCase
import com.prilelin.client.domain.usecases.GetAllUsersUseCase
import com.prilelin.client.domain.usecases.GetNotificationSettingsUseCase
import com.prilelin.client.domain.usecases.GetWebformNotificationSettingsUseCase
import com.prilelin.client.domain.usecases.GetWebformReportsUseCase
import com.prilelin.client.domain.usecases.GetWebformResponseUseCase
import com.prilelin.client.domain.usecases.GetWebformResponsesUseCase
import com.prilelin.client.domain.usecases.GetWebformUseCase
import com.prilelin.client.domain.usecases.UpdateWebformNotificationSettingsUseCase
import com.prilelin.client.domain.usecases.UpdateWebformResponseOwnerUseCase
import com.prilelin.client.domain.usecases.UpdateWebformResponseStatusUseCase
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.concurrent.TimeUnit

/**
 * Takes the use cases only to forward them into the Actor. Because wishToAction is the identity,
 * each Wish also serves as the action, so the Actor, PostProcessor and NewsPublisher all see the
 * same Wish objects.
 */
class WebformDetailsFeature(
        initialState: State,
        getWebformUseCase: GetWebformUseCase,
        getUsersUseCase: GetAllUsersUseCase,
        getWebformReportsUseCase: GetWebformReportsUseCase,
        getWebformResponsesUseCase: GetWebformResponsesUseCase,
        getWebformResponseUseCase: GetWebformResponseUseCase,
        copyWebformLinkUseCase: CopyWebformLinkUseCase,
        updateWebformResponseOwnerUseCase: UpdateWebformResponseOwnerUseCase,
        updateWebformResponseStatusUseCase: UpdateWebformResponseStatusUseCase,
        updateWebformNotificationSettingsUseCase: UpdateWebformNotificationSettingsUseCase,
        getWebformNotificationSettingsUseCase: GetWebformNotificationSettingsUseCase,
        getNotificationSettingsUseCase: GetNotificationSettingsUseCase
) : BaseFeature<WebformDetailsFeature.Wish, WebformDetailsFeature.Wish, WebformDetailsFeature.Effect, WebformDetailsFeature.State, WebformDetailsFeature.News>(
        initialState = initialState,
        bootstrapper = Bootstrapper,
        wishToAction = { it },
        actor = Actor(
                getWebformUseCase = getWebformUseCase,
                getUsersUseCase = getUsersUseCase,
                getWebformReportsUseCase = getWebformReportsUseCase,
                getWebformResponsesUseCase = getWebformResponsesUseCase,
                getWebformResponseUseCase = getWebformResponseUseCase,
                copyWebformLinkUseCase = copyWebformLinkUseCase,
                updateWebformResponseOwnerUseCase = updateWebformResponseOwnerUseCase,
                updateWebformResponseStatusUseCase = updateWebformResponseStatusUseCase,
                updateWebformNotificationSettingsUseCase = updateWebformNotificationSettingsUseCase,
                getWebformNotificationSettingsUseCase = getWebformNotificationSettingsUseCase,
                getNotificationSettingsUseCase = getNotificationSettingsUseCase
        ),
        reducer = Reducer,
        postProcessor = PostProcessor,
        newsPublisher = NewsPublisher
) {

    // NavigateBack and ShowWebformResponse do no work in the Actor and exist for the
    // NewsPublisher. UpdateNotificationsSettings is normally dispatched by the PostProcessor after
    // ChangeNotifications.
    sealed class Wish {
        object NavigateBack : Wish()
        object LoadNotificationsSettings : Wish()
        object LoadUsers : Wish()
        object LoadWebformReports : Wish()
        object LoadWebformResponses : Wish()
        object LoadMoreWebformResponses : Wish()
        object UpdateWebform : Wish()
        object CopyWebformLink : Wish()
        object ChangeNotifications : Wish()
        object UpdateNotificationsSettings : Wish()
        data class ShowWebformResponse(val response: WebformResponseEntity) : Wish()
        data class ShowUsers(val response: WebformResponseEntity) : Wish()
        object HideUsers : Wish()
        data class ChangeAssignedTo(val user: UserEntity?) : Wish()
        data class ShowStatuses(val response: WebformResponseEntity) : Wish()
        object HideStatuses : Wish()
        data class ChangeStatus(val status: String) : Wish()
    }

    // NoEffect leaves State unchanged in the Reducer, but it still passes through the
    // PostProcessor and NewsPublisher together with its wish.
    sealed class Effect {
        object NoEffect : Effect()
        object LoadingStarted : Effect()
        object LoadingMoreStarted : Effect()
        data class UsersLoaded(val users: List<UserEntity>) : Effect()
        data class WebformReportsLoaded(val reports: List<WebformReportEntity>) : Effect()
        data class WebformResponsesLoaded(val responses: List<WebformResponseEntity>) : Effect()
        /**
         * newPage travels with the result so that State.page moves forward only once that page has
         * actually arrived.
         */
        data class MoreWebformResponsesLoaded(val responses: List<WebformResponseEntity>, val newPage: Int) : Effect()
        data class WebformUpdated(val webform: WebformEntity) : Effect()
        /**
         * responses becomes the State list. shownResponses is what the News carries: either the
         * whole first page, or a one-item list when the response had to be fetched on its own.
         */
        data class WebformResponseShown(
                val response: WebformResponseEntity,
                val responses: List<WebformResponseEntity>,
                val shownResponses: List<WebformResponseEntity>
        ) : Effect()
        data class WebformResponsesUpdated(val responses: List<WebformResponseEntity>) : Effect()
        data class UsersShown(val respond: WebformResponseEntity) : Effect()
        object UsersHidden : Effect()
        data class StatusesShown(val respond: WebformResponseEntity) : Effect()
        object StatusesHidden : Effect()
        object WebformLinkCopiedMessageShown : Effect()
        object WebformLinkCopiedMessageHidden : Effect()
        data class NotificationsSettingsLoaded(val enabled: Boolean, val buttonEnabled: Boolean) : Effect()
        data class NotificationsSettingsChanged(val enabled: Boolean) : Effect()
        data class ErrorOccurred(val error: Throwable) : Effect()
        object ClearErrors : Effect()
    }

    // areAllDataLoaded starts true and is recomputed from each page size. selectedResponseId asks
    // for that response to be opened once the first page loads, and the Reducer clears it after it
    // is shown. selectedResponse is set only while the users or statuses picker is open.
    data class State(
            val webform: WebformEntity,
            val reports: List<WebformReportEntity> = emptyList(),
            val responses: List<WebformResponseEntity> = emptyList(),
            val users: List<UserEntity> = emptyList(),
            val selectedResponseId: String? = null,
            val selectedResponse: WebformResponseEntity? = null,
            val areAllDataLoaded: Boolean = true,
            val perPage: Int = DEFAULT_ITEM_COUNT,
            val page: Int = DEFAULT_PAGE,
            val notificationsEnabled: Boolean = false,
            val notificationsButtonEnabled: Boolean = true,
            val isLoading: Boolean = false,
            val isLoadingMore: Boolean = false,
            val statusesVisible: Boolean = false,
            val usersVisible: Boolean = false,
            val linkCopiedMessageVisible: Boolean = false,
            val error: Throwable? = null
    )

    // One-off events for the host to act on. They are not kept in State, so nothing replays them
    // after a reducer pass.
    sealed class News {
        object BackClicked : News()
        data class WebformRespondClicked(
                val webform: WebformEntity,
                val responses: List<WebformResponseEntity>,
                val respond: WebformResponseEntity
        ) : News()
        object WebformResponsesUpdated : News()
    }

    // Dispatched once at start in this order, and each wish runs through the Actor like a user
    // wish.
    object Bootstrapper : () -> Observable<Wish> {
        override fun invoke() = Observable.fromArray(
                Wish.LoadNotificationsSettings,
                Wish.LoadUsers,
                Wish.LoadWebformReports,
                Wish.LoadWebformResponses
        )
    }

    // Maps each wish to an Effect stream built from the current State at dispatch time. Later
    // State changes do not reach a request that is already running.
    class Actor(
            private val getWebformUseCase: GetWebformUseCase,
            private val getUsersUseCase: GetAllUsersUseCase,
            private val getWebformReportsUseCase: GetWebformReportsUseCase,
            private val getWebformResponsesUseCase: GetWebformResponsesUseCase,
            private val getWebformResponseUseCase: GetWebformResponseUseCase,
            private val copyWebformLinkUseCase: CopyWebformLinkUseCase,
            private val updateWebformResponseOwnerUseCase: UpdateWebformResponseOwnerUseCase,
            private val updateWebformResponseStatusUseCase: UpdateWebformResponseStatusUseCase,
            private val updateWebformNotificationSettingsUseCase: UpdateWebformNotificationSettingsUseCase,
            private val getWebformNotificationSettingsUseCase: GetWebformNotificationSettingsUseCase,
            private val getNotificationSettingsUseCase: GetNotificationSettingsUseCase
    ) : (State, Wish) -> Observable<Effect> {

        /**
         * Fired by each UpdateNotificationsSettings before its new request is built, which ends
         * any earlier update stream still running. A PublishRelay does not replay, so the new
         * request's own signal does not end itself.
         */
        private val interrupter: PublishRelay<Unit> = PublishRelay.create()

        /**
         * Every branch's stream is passed to the shared onError helper with ClearErrors and an
         * ErrorOccurred mapper, then observed on the Android main thread, so the Reducer always
         * runs there.
         */
        override fun invoke(state: State, wish: Wish) = when (wish) {
            Wish.NavigateBack -> noEffect()
            Wish.LoadNotificationsSettings -> loadNotificationsSettings(state)
            Wish.LoadUsers -> loadUsers()
            Wish.LoadWebformReports -> loadWebformReports(state)
            Wish.LoadWebformResponses -> loadWebformResponses(state)
            Wish.LoadMoreWebformResponses -> loadMoreWebformResponses(state)
            Wish.UpdateWebform -> updateWebform(state)
            Wish.CopyWebformLink -> copyWebformLink(state)
            Wish.ChangeNotifications -> changeNotifications(state)
            Wish.UpdateNotificationsSettings -> updateNotificationsSettings(state)
            is Wish.ShowWebformResponse -> noEffect()
            is Wish.ShowUsers -> showUsers(wish.response)
            Wish.HideUsers -> hideUsers()
            is Wish.ChangeAssignedTo -> changeAssignedTo(state, wish.user)
            is Wish.ShowStatuses -> showStatuses(wish.response)
            Wish.HideStatuses -> hideStatuses()
            is Wish.ChangeStatus -> changeStatus(state, wish.status)
        }
                .onError(Effect.ClearErrors as Effect) { Effect.ErrorOccurred(it) }
                .observeOn(AndroidSchedulers.mainThread())

        // The account-wide alert setting is fetched after the webform's own setting.
        private fun loadNotificationsSettings(state: State): Observable<Effect> =
                getWebformNotificationSettingsUseCase(state.webform.formId)
                        .flatMapObservable { webformNotificationEnabled ->
                            getNotificationSettingsUseCase()
                                    .toObservable()
                                    .map {
                                        // The toggle is on only if both settings are on, and it
                                        // can be tapped only if the account-wide alert is on. For
                                        // example, account false and webform true give enabled
                                        // false and buttonEnabled false.
                                        Effect.NotificationsSettingsLoaded(
                                                it.newResponseAlert && webformNotificationEnabled,
                                                it.newResponseAlert
                                        ) as Effect
                                    }
                        }
                        .startWith(Effect.NoEffect)

        /**
         * getUsersUseCase already returns an Observable, so no conversion is needed. LoadUsers
         * shows no loading flag.
         */
        private fun loadUsers(): Observable<Effect> = getUsersUseCase(false)
                .map { Effect.UsersLoaded(it) as Effect }
                .startWith(Effect.NoEffect)

        /**
         * LoadingStarted sets isLoading, which only WebformReportsLoaded or ErrorOccurred clear.
         * The loading spinner therefore follows the reports request, not the responses request.
         */
        private fun loadWebformReports(state: State): Observable<Effect> = getWebformReportsUseCase(state.webform.formId)
                .toObservable()
                .map { it -> Effect.WebformReportsLoaded(it) as Effect }
                .startWith(Effect.LoadingStarted)

        /**
         * Always asks for the first page. With a pending selectedResponseId, a match in that page
         * is shown with the full page as both lists; no match leads to fetching the response by
         * id. Without one, the page just replaces the list.
         */
        private fun loadWebformResponses(state: State): Observable<Effect> = getWebformResponsesUseCase(
                state.webform.formId,
                DEFAULT_PAGE,
                state.perPage
        ).toObservable()
                .flatMap { responses ->
                    state.selectedResponseId?.let { id ->
                        responses.firstOrNull { it.responseId == id }?.let {
                            Observable.just<Effect>(Effect.WebformResponseShown(it, responses, responses))
                        } ?: loadWebformResponse(state.webform.formId, id, responses)

                    } ?: Observable.just<Effect>(Effect.WebformResponsesLoaded(responses))
                }
                .startWith(Effect.NoEffect)

        /**
         * Used when the wanted response is not in the first page. The loaded page still replaces
         * State.responses, but the News opens a list holding only the fetched response.
         */
        private fun loadWebformResponse(
                webformId: String,
                responseId: String,
                responses: List<WebformResponseEntity>
        ): Observable<Effect> = getWebformResponseUseCase(webformId, responseId)
                .toObservable()
                .map { it -> Effect.WebformResponseShown(it, responses, listOf(it)) as Effect }
                .startWith(Effect.NoEffect)

        /**
         * Asks for the page after the last one stored. For example, with page 2 it requests page
         * 3, and the Reducer appends the results and sets page to 3.
         */
        private fun loadMoreWebformResponses(state: State): Observable<Effect> {
            val nextPage = state.page + 1
            return getWebformResponsesUseCase(
                    state.webform.formId,
                    nextPage,
                    state.perPage
            ).toObservable()
                    .map { it -> Effect.MoreWebformResponsesLoaded(it, nextPage) as Effect }
                    .startWith(Effect.LoadingMoreStarted)
        }

        /**
         * Only statistics are taken from the fetched webform, and every other field comes from the
         * webform already in State.
         */
        private fun updateWebform(state: State): Observable<Effect> = getWebformUseCase(state.webform.formId)
                .toObservable()
                .map { it -> Effect.WebformUpdated(state.webform.copy(statistics = it.statistics)) as Effect }
                .startWith(Effect.NoEffect)

        /**
         * The message appears only after the copy completes, and a timer hides it 5000 ms later.
         * If the copy fails, neither message effect is emitted.
         */
        private fun copyWebformLink(state: State): Observable<Effect> = copyWebformLinkUseCase(state.webform)
                .andThen(
                        Observable
                                .timer(5000, TimeUnit.MILLISECONDS)
                                .map { Effect.WebformLinkCopiedMessageHidden as Effect }
                                .startWith(Effect.WebformLinkCopiedMessageShown)
                )
                .startWith(Effect.NoEffect)

        /**
         * Flips the flag locally first. The PostProcessor reacts to this effect with
         * UpdateNotificationsSettings, which runs after the Reducer and so reads the new value.
         */
        private fun changeNotifications(state: State) = Observable
                .just(Effect.NotificationsSettingsChanged(!state.notificationsEnabled) as Effect)

        /**
         * Sends the value already toggled in State. Rapid toggles each start a request, but only
         * the newest request's stream stays subscribed.
         */
        private fun updateNotificationsSettings(state: State): Observable<Effect> {
            interrupter.accept(Unit)

            return updateWebformNotificationSettingsUseCase(
                    state.webform.formId,
                    state.notificationsEnabled
            )
                    .toObservable()
                    .map { Effect.NoEffect as Effect }
                    .takeUntil(interrupter)
        }

        /**
         * Carries the response so the Reducer can remember it as selectedResponse for the
         * following ChangeAssignedTo.
         */
        private fun showUsers(respond: WebformResponseEntity) = Observable
                .just<Effect>(Effect.UsersShown(respond))

        /**
         * The Reducer also clears selectedResponse here, so the picker and its target are dropped
         * together.
         */
        private fun hideUsers() = Observable.just<Effect>(Effect.UsersHidden)

        /**
         * Targets the response remembered by UsersShown, or an empty id if none is set, and a null
         * user sends a null userId. After the server call completes, only the matching local
         * response gets the new assignee. For example, assigning user U to response R changes R in
         * the list and leaves the others as they are.
         */
        private fun changeAssignedTo(state: State, user: UserEntity?): Observable<Effect> = updateWebformResponseOwnerUseCase(
                state.webform.formId,
                state.selectedResponse?.responseId.orEmpty(),
                user?.userId
        ).andThen(
                Observable.just<Effect>(
                        Effect.WebformResponsesUpdated(
                                responses = state.responses.map {
                                    if (it.responseId == state.selectedResponse?.responseId) it.copy(
                                            assignee = user
                                    ) else it
                                }
                        )
                )
        )
                .startWith(Effect.NoEffect)

        /**
         * Carries the response so the Reducer can remember it as selectedResponse for the
         * following ChangeStatus.
         */
        private fun showStatuses(respond: WebformResponseEntity) = Observable
                .just<Effect>(Effect.StatusesShown(respond))

        /**
         * Also clears selectedResponse in the Reducer, in the same way as hideUsers.
         */
        private fun hideStatuses() = Observable
                .just<Effect>(Effect.StatusesHidden)

        /**
         * Works the same way as changeAssignedTo, but sends the status string and copies it onto
         * the matching local response once the call completes.
         */
        private fun changeStatus(state: State, status: String): Observable<Effect> = updateWebformResponseStatusUseCase(
                state.webform.formId,
                state.selectedResponse?.responseId.orEmpty(),
                status
        ).andThen(
                Observable.just<Effect>(
                        Effect.WebformResponsesUpdated(
                                responses = state.responses.map {
                                    if (it.responseId == state.selectedResponse?.responseId) it.copy(
                                            status = status
                                    ) else it
                                }
                        )
                )
        )
                .startWith(Effect.NoEffect)

        /**
         * Gives wishes with no work one effect, so that the PostProcessor and NewsPublisher still
         * run for them.
         */
        private fun noEffect() = Observable.just<Effect>(Effect.NoEffect)
    }

    // A pure function of State and Effect. Loading flags are cleared only by the matching loaded
    // effect or by ErrorOccurred.
    object Reducer : (State, Effect) -> State {
        override fun invoke(state: State, effect: Effect) = when (effect) {
            Effect.NoEffect -> state
            // Cleared by WebformReportsLoaded or ErrorOccurred.
            Effect.LoadingStarted -> state.copy(isLoading = true)
            // Cleared by MoreWebformResponsesLoaded or ErrorOccurred.
            Effect.LoadingMoreStarted -> state.copy(isLoadingMore = true)
            is Effect.UsersLoaded -> state.copy(users = effect.users)
            is Effect.WebformReportsLoaded -> state.copy(reports = effect.reports, isLoading = false)
            is Effect.WebformResponsesLoaded -> state.copy(
                    responses = effect.responses,
                    areAllDataLoaded = effect.responses.size < state.perPage,
                    page = DEFAULT_PAGE
            )
            is Effect.MoreWebformResponsesLoaded -> state.copy(
                    responses = state.responses + effect.responses,
                    areAllDataLoaded = effect.responses.size < state.perPage,
                    page = effect.newPage,
                    isLoadingMore = false
            )
            is Effect.WebformUpdated -> state.copy(webform = effect.webform)
            is Effect.WebformResponseShown -> state.copy(
                    responses = effect.responses,
                    areAllDataLoaded = effect.responses.size < state.perPage,
                    selectedResponseId = null
            )
            is Effect.WebformResponsesUpdated -> state.copy(responses = effect.responses)
            is Effect.UsersShown -> state.copy(selectedResponse = effect.respond, usersVisible = true)
            // Clearing selectedResponse ends the target of any further owner change.
            Effect.UsersHidden -> state.copy(selectedResponse = null, usersVisible = false)
            is Effect.StatusesShown -> state.copy(selectedResponse = effect.respond, statusesVisible = true)
            // Clearing selectedResponse ends the target of any further status change.
            Effect.StatusesHidden -> state.copy(selectedResponse = null, statusesVisible = false)
            // Normally reached 5000 ms after the shown effect, by copyWebformLink's timer.
            Effect.WebformLinkCopiedMessageHidden -> state.copy(linkCopiedMessageVisible = false)
            // Paired with the hidden effect that follows from the same copy stream.
            Effect.WebformLinkCopiedMessageShown -> state.copy(linkCopiedMessageVisible = true)
            is Effect.NotificationsSettingsLoaded -> state.copy(
                    notificationsEnabled = effect.enabled,
                    notificationsButtonEnabled = effect.buttonEnabled
            )
            is Effect.NotificationsSettingsChanged -> state.copy(notificationsEnabled = effect.enabled)
            is Effect.ErrorOccurred -> state.copy(isLoading = false, isLoadingMore = false, error = effect.error)
            // Removes the stored error while keeping every other field.
            Effect.ClearErrors -> state.copy(error = null)
        }
    }

    // Checks run in order and the first match wins. The wish checks fire for every effect the wish
    // produces, starting with its leading NoEffect. The picker therefore closes right away, while
    // the request keeps using the State captured when the wish was handled.
    object PostProcessor : (Wish, Effect, State) -> Wish? {
        override fun invoke(wish: Wish, effect: Effect, state: State) = when {
            // Matching on the effect rather than the wish ties the server update to the local
            // toggle.
            effect is Effect.NotificationsSettingsChanged -> Wish.UpdateNotificationsSettings
            // Hides the users picker and clears selectedResponse after an owner change.
            wish is Wish.ChangeAssignedTo -> Wish.HideUsers
            // Hides the statuses picker and clears selectedResponse after a status change.
            wish is Wish.ChangeStatus -> Wish.HideStatuses
            else -> null
        }
    }

    // Effect checks come before wish checks, so a response that opens during loading wins over any
    // wish in the same pass.
    object NewsPublisher : (Wish, Effect, State) -> News? {
        override fun invoke(wish: Wish, effect: Effect, state: State) = when {
            // Signals that a fresh first page is in State.
            effect is Effect.WebformResponsesLoaded -> News.WebformResponsesUpdated
            // Uses State after the Reducer, so the webform here is the current one.
            effect is Effect.WebformResponseShown -> News.WebformRespondClicked(
                    state.webform,
                    effect.shownResponses,
                    effect.response
            )
            // Reached through the NoEffect from noEffect, with the list currently in State.
            wish is Wish.ShowWebformResponse -> News.WebformRespondClicked(state.webform, state.responses, wish.response)
            // Also reached through noEffect, since NavigateBack does nothing in the Actor.
            wish == Wish.NavigateBack -> News.BackClicked
            else -> null
        }
    }

    // DEFAULT_ITEM_COUNT is the default perPage, and DEFAULT_PAGE is the page that full reloads
    // request and reset to.
    private companion object {
        /**
         * Also the threshold that areAllDataLoaded compares page sizes against, unless State sets
         * another perPage.
         */
        const val DEFAULT_ITEM_COUNT = 10
        /**
         * Load-more starts counting from here, so the first extra request asks for page 2.
         */
        const val DEFAULT_PAGE = 1
    }
}
