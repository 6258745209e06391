/*
 * Runs the deal details screen as an MVICore feature. UI wishes pass unchanged to an actor, which
 * calls the deal and activity use cases and turns the results into effects. A reducer folds each
 * effect into an immutable State, and a news publisher emits one-off events that other parts of
 * the app can act on, such as opening editors or going back. On start the bootstrapper asks for
 * the deal and the custom activity types. The post-processor then sends follow-up wishes that
 * close menus and reason dialogs. Deal fields in State come only from DealLoaded or DealSaved
 * effects, so the deal actions do nothing until a deal has loaded.
 */
package com.prilelin.client.features.dealdetails

import com.badoo.mvicore.feature.BaseFeature
import com.prilelin.client.common.vendor.rxjava.onError
import com.prilelin.client.domain.datetime.getTodayDealDate
import com.prilelin.client.domain.entities.ActivityType
import com.prilelin.client.domain.entities.ActivityTypeEntity
import com.prilelin.client.domain.entities.DealEntity
import com.prilelin.client.domain.entities.DealStageEntity
import com.prilelin.client.domain.entities.DealStatusType
import com.prilelin.client.domain.entities.PipelineEntity
import com.prilelin.client.domain.entities.PrivacyType
import com.prilelin.client.domain.entities.RelatedContactEntity
import com.prilelin.client.domain.entities.UserEntity
import com.prilelin.client.domain.errors.DataLoadingError
import com.prilelin.client.domain.usecases.ActiveDealUseCase
import com.prilelin.client.domain.usecases.DeleteActivityUseCase
import com.prilelin.client.domain.usecases.GetActivityUseCase
import com.prilelin.client.domain.usecases.GetCustomActivityTypesUseCase
import com.prilelin.client.domain.usecases.LostDealUseCase
import com.prilelin.client.domain.usecases.WonDealUseCase
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import com.prilelin.client.features.dealdetails.DealDetailsFeature.Wish
import com.prilelin.client.features.dealdetails.DealDetailsFeature.Effect
import com.prilelin.client.features.dealdetails.DealDetailsFeature.State
import com.prilelin.client.features.dealdetails.DealDetailsFeature.News

/**
 * Wishes serve as actions directly through the identity wishToAction. The use cases go to Actor by
 * name, so their order here does not have to match the order in Actor's constructor.
 */
class DealDetailsFeature(
    initialState: State,
    getActivityTypesUseCase: GetCustomActivityTypesUseCase,
    getActivityUseCase: GetActivityUseCase,
    wonDealUseCase: WonDealUseCase,
    lostDealUseCase: LostDealUseCase,
    activeDealUseCase: ActiveDealUseCase,
    deleteActivityUseCase: DeleteActivityUseCase
) : BaseFeature<Wish, Wish, Effect, State, News>(
    initialState = initialState,
    bootstrapper = Bootstrapper,
    wishToAction = { it },
    actor = Actor(
        getActivityTypesUseCase = getActivityTypesUseCase,
        getActivityUseCase = getActivityUseCase,
        wonDealUseCase = wonDealUseCase,
        lostDealUseCase = lostDealUseCase,
        activeDealUseCase = activeDealUseCase,
        deleteActivityUseCase = deleteActivityUseCase
    ),
    reducer = Reducer,
    postProcessor = PostProcessor,
    newsPublisher = NewsPublisher
) {

    sealed class Wish {
        object LoadDeal : Wish()
        object LoadActivityTypes : Wish()
        object CloseScreen : Wish()
        object EditDeal : Wish()
        object ShowOptionsMenu : Wish()
        object HideOptionsMenu : Wish()
        object ReopenDeal : Wish()
        object WonDeal : Wish()
        object LostDeal : Wish()
        object DeleteDeal : Wish()
        /**
         * Carries a deal that has already been saved elsewhere. It is applied to State without
         * calling any use case.
         */
        class UpdateDeal(val deal: DealEntity) : Wish()
        /**
         * All three values are raw strings from the dialog and are passed to the won use case
         * without parsing.
         */
        class SaveWonReason(val amount: String, val date: String, val reason: String) : Wish()
        object SkipWonReason : Wish()
        object CancelWonReason : Wish()
        class SaveLostReason(val date: String, val reason: String) : Wish()
        object SkipLostReason : Wish()
        object CancelLostReason : Wish()
        /**
         * Only produces news. The contact id goes straight into ShowContactClicked.
         */
        class ShowContact(val contactId: String) : Wish()

        // Activity menu actions
        object ShowScheduleActivityMenu : Wish()
        object ShowLogActivityMenu : Wish()
        object HideLogActivityMenu : Wish()
        object HideScheduleActivityMenu : Wish()
        object AddNote : Wish()
        object AddTask : Wish()
        object AddEvent : Wish()
        /**
         * typeId picks one of the custom activity types loaded into State.activityTypes.
         */
        class AddCustomActivity(val typeId: String) : Wish()
        object AddCall : Wish()
        object AddMessage : Wish()
        object HideActivityMenu : Wish()
    }

    sealed class Effect {
        object LoadingStarted : Effect()
        object DealDeleted : Effect()

        class ActivityTypeLoaded(val types: List<ActivityTypeEntity>) : Effect()
        class DealLoaded(val deal: DealEntity) : Effect()
        class DealSaved(val deal: DealEntity) : Effect()
        object OptionsMenuShown : Effect()
        object OptionsMenuHidden : Effect()
        object WonReasonShown : Effect()
        object WonReasonCanceled : Effect()
        object LostReasonShown : Effect()
        object LostReasonCanceled : Effect()
        object ScheduleActivityMenuShown : Effect()
        object ScheduleActivityMenuHidden : Effect()
        object LogActivityMenuShown : Effect()
        object LogActivityMenuHidden : Effect()

        /**
         * Lets a wish that only needs news or a follow-up still produce one effect, since the
         * post-processor and news publisher run once per effect.
         */
        object NoEffect : Effect()
        /**
         * Carries an error as a normal effect. The reducer stores it and clears isLoading.
         */
        class ErrorOccurred(val error: Throwable) : Effect()
        object ClearErrors : Effect()
    }

    sealed class News {
        class DealLoaded(val deal: DealEntity) : News()
        class DealSaved(val deal: DealEntity) : News()
        object DealDeleted : News()
        object BackClicked : News()
        /**
         * Despite its name, the id comes from State.activityId, the id the deal was loaded by, not
         * from dealId.
         */
        class EditClicked(val activityId: String) : News()
        class ShowContactClicked(val contactId: String) : News()
        class AddNoteClicked(val deal: DealEntity) : News()
        /**
         * The description argument is always null when this news is built here.
         */
        class AddTaskClicked(val deal: DealEntity, val isCompleted: Boolean, val description: String?) : News()
        class AddEventClicked(val deal: DealEntity) : News()
        class AddCustomActivityClicked(
            val deal: DealEntity,
            val typeId: String,
            val isCompleted: Boolean
        ) : News()

        class AddCallClicked(val deal: DealEntity) : News()
        object AddMessageClicked : News()
    }

    // Emits LoadDeal and then LoadActivityTypes once, when the feature starts, so both loads begin
    // without any UI input.
    object Bootstrapper : () -> Observable<out Wish> {
        override fun invoke(): Observable<Wish> {
            return Observable.fromArray<Wish>(Wish.LoadDeal, Wish.LoadActivityTypes)
        }
    }

    // Runs after each effect and maps the wish that caused it to a follow-up wish that closes the
    // UI that started it. Menu actions close the options menu, saving or skipping a reason closes
    // that dialog, and adding an activity closes both activity menus. A wish whose stream emits
    // two effects, such as SaveWonReason with LoadingStarted and DealLoaded, gets its follow-up
    // twice. These follow-ups only clear flags, so the repeat leaves State the same. AddNote and
    // AddMessage have no follow-up, so the menus stay as they are.
    object PostProcessor : (Wish, Effect, State) -> Wish? {
        override fun invoke(wish: Wish, effect: Effect, state: State): Wish? {
            return when (wish) {
                is Wish.EditDeal -> Wish.HideOptionsMenu
                is Wish.ReopenDeal -> Wish.HideOptionsMenu
                is Wish.WonDeal -> Wish.HideOptionsMenu
                is Wish.LostDeal -> Wish.HideOptionsMenu
                is Wish.DeleteDeal -> Wish.HideOptionsMenu
                is Wish.SaveWonReason -> Wish.CancelWonReason
                is Wish.SkipWonReason -> Wish.CancelWonReason
                is Wish.SaveLostReason -> Wish.CancelLostReason
                is Wish.SkipLostReason -> Wish.CancelLostReason
                is Wish.AddTask -> Wish.HideActivityMenu
                is Wish.AddEvent -> Wish.HideActivityMenu
                is Wish.AddCall -> Wish.HideActivityMenu
                is Wish.AddCustomActivity -> Wish.HideActivityMenu
                else -> null
            }
        }
    }

    object NewsPublisher : (Wish, Effect, State) -> News? {
        override fun invoke(wish: Wish, effect: Effect, state: State): News? {
            // Wish checks come before effect checks. Once a wish branch matches, its value is the
            // result even when it is null, so later effect branches are never reached for that
            // wish.
            return when {
                wish is Wish.CloseScreen -> News.BackClicked
                wish is Wish.EditDeal -> News.EditClicked(state.activityId)
                wish is Wish.ShowContact -> News.ShowContactClicked(wish.contactId)
                // When no deal has loaded yet, the let yields null and no news is published.
                wish is Wish.AddNote -> state.deal?.let { News.AddNoteClicked(it) }
                // AddTask's own effect is NoEffect, so logMenuVisible still shows which menu the
                // user tapped from. A tap from the log menu marks the task as completed, and a tap
                // from the schedule menu does not.
                wish is Wish.AddTask -> state.deal?.let { deal ->
                    News.AddTaskClicked(deal, state.logMenuVisible, null)
                }

                wish is Wish.AddEvent -> state.deal?.let { News.AddEventClicked(it) }
                wish is Wish.AddCall -> state.deal?.let { News.AddCallClicked(it) }
                wish is Wish.AddMessage -> state.deal?.let { News.AddMessageClicked }
                wish is Wish.AddCustomActivity -> state.deal?.let { deal ->
                    News.AddCustomActivityClicked(deal, wish.typeId, state.logMenuVisible)
                }

                // Reached for LoadDeal, ReopenDeal and the won and lost wishes, because all of
                // them emit DealLoaded once the use case answers.
                effect is Effect.DealLoaded -> News.DealLoaded(effect.deal)
                effect is Effect.DealSaved -> News.DealSaved(effect.deal)
                effect is Effect.DealDeleted -> News.DealDeleted
                else -> null
            }
        }
    }

    // The when covers every Effect subtype as an expression, so adding an Effect will not compile
    // until it has a branch here.
    object Reducer : (State, Effect) -> State {
        override fun invoke(state: State, effect: Effect): State {
            return when (effect) {
                is Effect.NoEffect -> state
                is Effect.LoadingStarted -> state.copy(isLoading = true)
                is Effect.ActivityTypeLoaded -> state.copy(activityTypes = effect.types)
                is Effect.DealLoaded -> {
                    // Copies every shown deal field into State and ends loading. dealId becomes
                    // non-null here, which enables reopen, won, lost and delete. The status string
                    // is mapped to a DealStatusType.
                    state.copy(
                        deal = effect.deal,
                        dealId = effect.deal.dealId,
                        name = effect.deal.name,
                        description = effect.deal.description,
                        privacy = effect.deal.privacy,
                        primaryContact = effect.deal.primaryContact,
                        stage = effect.deal.stage,
                        probability = effect.deal.probabilityPercents,
                        pipelineId = effect.deal.pipelineId,
                        amount = effect.deal.amount,
                        expectedCloseDate = effect.deal.expectedClose,
                        closedDate = effect.deal.closed,
                        assignedTo = effect.deal.owner,
                        relatedContacts = effect.deal.relatedContacts,
                        status = DealStatusType.fromString(effect.deal.status),
                        isLoading = false
                    )
                }
                is Effect.DealSaved -> {
                    // Same copy as DealLoaded, but isLoading is left as it was, since UpdateDeal
                    // never sets it.
                    state.copy(
                        deal = effect.deal,
                        dealId = effect.deal.dealId,
                        name = effect.deal.name,
                        description = effect.deal.description,
                        privacy = effect.deal.privacy,
                        primaryContact = effect.deal.primaryContact,
                        stage = effect.deal.stage,
                        probability = effect.deal.probabilityPercents,
                        pipelineId = effect.deal.pipelineId,
                        amount = effect.deal.amount,
                        expectedCloseDate = effect.deal.expectedClose,
                        closedDate = effect.deal.closed,
                        assignedTo = effect.deal.owner,
                        relatedContacts = effect.deal.relatedContacts,
                        status = DealStatusType.fromString(effect.deal.status)
                    )
                }
                is Effect.DealDeleted -> state.copy(isLoading = false)
                is Effect.OptionsMenuShown -> state.copy(optionsMenuVisible = true)
                is Effect.OptionsMenuHidden -> state.copy(optionsMenuVisible = false)
                is Effect.WonReasonShown -> state.copy(wonReasonVisible = true)
                is Effect.WonReasonCanceled -> state.copy(wonReasonVisible = false)
                is Effect.LostReasonShown -> state.copy(lostReasonVisible = true)
                is Effect.LostReasonCanceled -> state.copy(lostReasonVisible = false)
                is Effect.ScheduleActivityMenuShown -> state.copy(scheduleMenuVisible = true)
                is Effect.ScheduleActivityMenuHidden -> state.copy(scheduleMenuVisible = false)
                is Effect.LogActivityMenuShown -> state.copy(logMenuVisible = true)
                is Effect.LogActivityMenuHidden -> state.copy(logMenuVisible = false)
                is Effect.ErrorOccurred -> state.copy(isLoading = false, error = effect.error)
                is Effect.ClearErrors -> state.copy(error = null)
            }
        }
    }

    // Turns a wish plus the current State into a stream of effects. Network wishes emit
    // LoadingStarted first, then their result. Menu and dialog wishes emit one flag effect. Wishes
    // that only need news or a follow-up emit NoEffect.
    class Actor(
        private val getActivityTypesUseCase: GetCustomActivityTypesUseCase,
        private val getActivityUseCase: GetActivityUseCase,
        private val deleteActivityUseCase: DeleteActivityUseCase,
        private val wonDealUseCase: WonDealUseCase,
        private val lostDealUseCase: LostDealUseCase,
        private val activeDealUseCase: ActiveDealUseCase
    ) : (State, Wish) -> Observable<out Effect> {
        /**
         * Every branch is wrapped by the project's onError helper, which is given ClearErrors and
         * a mapper from a throwable to ErrorOccurred. Results are observed on the Android main
         * thread, so the reducer gets them there.
         */
        override fun invoke(state: State, wish: Wish): Observable<Effect> {
            return when (wish) {
                is Wish.LoadDeal -> loadDeal(state.activityId)
                is Wish.LoadActivityTypes -> loadActivityTypes()
                is Wish.CloseScreen -> noEffect()
                is Wish.EditDeal -> noEffect()
                is Wish.ReopenDeal -> reopenDeal(state)
                is Wish.WonDeal -> showWonReason()
                is Wish.LostDeal -> showLostReason()
                is Wish.DeleteDeal -> deleteDeal(state)
                is Wish.ShowOptionsMenu -> showOptionsMenu()
                is Wish.HideOptionsMenu -> hideOptionsMenu()
                is Wish.SaveWonReason -> wonDeal(state.dealId, wish.reason, wish.amount, wish.date)
                is Wish.SkipWonReason -> wonDeal(state.dealId)
                is Wish.CancelWonReason -> cancelWonReason()
                is Wish.SaveLostReason -> lostDeal(state.dealId, wish.reason, wish.date)
                is Wish.SkipLostReason -> lostDeal(state.dealId)
                is Wish.CancelLostReason -> cancelLostReason()
                is Wish.UpdateDeal -> updateDeal(wish.deal)
                is Wish.ShowContact -> noEffect()

                is Wish.AddNote -> noEffect()
                is Wish.ShowScheduleActivityMenu -> showScheduleActivityMenu()
                is Wish.HideScheduleActivityMenu -> hideScheduleActivityMenu()
                is Wish.AddTask -> noEffect()
                is Wish.AddEvent -> noEffect()
                is Wish.AddCustomActivity -> noEffect()
                is Wish.AddCall -> noEffect()
                is Wish.AddMessage -> noEffect()
                is Wish.ShowLogActivityMenu -> showLogActivityMenu()
                is Wish.HideLogActivityMenu -> hideLogActivityMenu()
                is Wish.HideActivityMenu -> hideActivityMenu()
            }.onError(Effect.ClearErrors) { Effect.ErrorOccurred(it) }
                .observeOn(AndroidSchedulers.mainThread())
        }

        /**
         * Emits NoEffect first, which leaves State unchanged, and then one ActivityTypeLoaded with
         * the list the use case returns.
         */
        private fun loadActivityTypes(): Observable<Effect> {
            return getActivityTypesUseCase().toObservable()
                .map<Effect> { Effect.ActivityTypeLoaded(it) }
                .startWith(Effect.NoEffect)
        }

        /**
         * Called with State.activityId. The deal is read from the loaded activity's details, so
         * the stream emits LoadingStarted and then DealLoaded or ErrorOccurred.
         */
        private fun loadDeal(dealId: String): Observable<Effect> {
            return getActivityUseCase(dealId).toObservable()
                .map {
                    val deal = it.details.deal
                    // A missing deal becomes an ErrorOccurred effect, not a stream error, so it
                    // takes the same reducer path and clears isLoading.
                    if (deal != null) {
                        Effect.DealLoaded(deal)
                    } else {
                        Effect.ErrorOccurred(DataLoadingError())
                    }
                }
                .startWith(Effect.LoadingStarted)
        }

        /**
         * dealId is null until a deal has been reduced into State. Before that, reopening only
         * emits NoEffect. The returned deal goes through DealLoaded, which refreshes every field
         * and publishes DealLoaded news.
         */
        private fun reopenDeal(state: State): Observable<Effect> {
            return if (state.dealId != null) {
                activeDealUseCase(state.dealId).toObservable()
                    .map<Effect> { Effect.DealLoaded(it) }
                    .startWith(Effect.LoadingStarted)
            } else {
                noEffect()
            }
        }

        /**
         * Defaults serve SkipWonReason, which passes only dealId, so reason and amount are null
         * and date is today's deal date. SaveWonReason passes its arguments by position as reason,
         * amount, date, which differs from the order of the wish's fields.
         */
        private fun wonDeal(
            dealId: String?,
            reason: String? = null,
            amount: String? = null,
            date: String? = getTodayDealDate()
        ): Observable<Effect> {
            // Without a loaded deal, nothing is sent and only NoEffect is emitted.
            return if (dealId != null) {
                wonDealUseCase(dealId, reason, amount, date).toObservable()
                    .map<Effect> { Effect.DealLoaded(it) }
                    .startWith(Effect.LoadingStarted)
            } else {
                noEffect()
            }
        }

        /**
         * As with wonDeal, SkipLostReason takes the defaults: a null reason and today's date.
         * SaveLostReason passes reason and then date by position.
         */
        private fun lostDeal(
            dealId: String?,
            reason: String? = null,
            date: String? = getTodayDealDate()
        ): Observable<Effect> {
            return if (dealId != null) {
                lostDealUseCase(dealId, reason, date).toObservable()
                    .map<Effect> { Effect.DealLoaded(it) }
                    .startWith(Effect.LoadingStarted)
            } else {
                noEffect()
            }
        }

        /**
         * Deletes the deal as an activity of type Deal. The completion is followed by a single
         * DealDeleted, which clears isLoading and publishes DealDeleted news. Without a dealId,
         * only NoEffect is emitted.
         */
        private fun deleteDeal(state: State): Observable<Effect> {
            return if (state.dealId != null) {
                deleteActivityUseCase(state.dealId, ActivityType.Deal)
                    .andThen(Observable.just(Effect.DealDeleted) as Observable<Effect>)
                    .startWith(Effect.LoadingStarted)
            } else {
                noEffect()
            }
        }

        private fun showOptionsMenu(): Observable<Effect> {
            return Observable.just<Effect>(Effect.OptionsMenuShown)
        }

        private fun hideOptionsMenu(): Observable<Effect> {
            return Observable.just<Effect>(Effect.OptionsMenuHidden)
        }

        private fun showWonReason(): Observable<Effect> {
            return Observable.just<Effect>(Effect.WonReasonShown)
        }

        private fun cancelWonReason(): Observable<Effect> {
            return Observable.just<Effect>(Effect.WonReasonCanceled)
        }

        private fun showLostReason(): Observable<Effect> {
            return Observable.just<Effect>(Effect.LostReasonShown)
        }

        private fun cancelLostReason(): Observable<Effect> {
            return Observable.just<Effect>(Effect.LostReasonCanceled)
        }

        /**
         * Wraps the supplied deal at once with no use case call. The reducer copies it and the
         * news publisher forwards it as DealSaved.
         */
        private fun updateDeal(deal: DealEntity): Observable<Effect> {
            return Observable.just<Effect>(Effect.DealSaved(deal))
        }

        private fun showScheduleActivityMenu(): Observable<Effect> {
            return Observable.just<Effect>(Effect.ScheduleActivityMenuShown)
        }

        private fun hideScheduleActivityMenu(): Observable<Effect> {
            return Observable.just<Effect>(Effect.ScheduleActivityMenuHidden)
        }

        private fun showLogActivityMenu(): Observable<Effect> {
            return Observable.just<Effect>(Effect.LogActivityMenuShown)
        }

        private fun hideLogActivityMenu(): Observable<Effect> {
            return Observable.just<Effect>(Effect.LogActivityMenuHidden)
        }

        /**
         * Merging two single-item sources gives two effects: ScheduleActivityMenuHidden and then
         * LogActivityMenuHidden. This hides both menus whichever one was open.
         */
        private fun hideActivityMenu(): Observable<Effect> {
            return Observable.merge<Effect>(
                hideScheduleActivityMenu(),
                hideLogActivityMenu()
            )
        }

        /**
         * Gives pass-through wishes exactly one effect. Without it, CloseScreen, EditDeal and the
         * Add wishes would produce no news, since the news publisher is only called per effect.
         */
        private fun noEffect(): Observable<Effect> {
            return Observable.just<Effect>(Effect.NoEffect)
        }
    }

    // activityId is the only required value. It keys loading and EditClicked news. The deal fields
    // stay null or at their defaults until DealLoaded or DealSaved fills them, and dealId being
    // null is what the actor checks before it calls any deal use case.
    data class State(
        val activityId: String,
        val activityTypes: List<ActivityTypeEntity> = emptyList(),
        val deal: DealEntity? = null,
        val dealId: String? = null,
        val name: String? = null,
        val description: String? = null,
        val privacy: PrivacyType = PrivacyType.Private,
        val primaryContact: RelatedContactEntity? = null,
        val pipeline: PipelineEntity? = null,
        val stage: DealStageEntity? = null,
        val probability: Int? = null,
        val pipelineId: String? = null,
        val amount: String? = null,
        val expectedCloseDate: String? = null,
        val closedDate: String? = null,
        val assignedTo: UserEntity? = null,
        val relatedContacts: List<RelatedContactEntity> = emptyList(),
        val status: DealStatusType = DealStatusType.Active,
        val optionsMenuVisible: Boolean = false,
        val wonReasonVisible: Boolean = false,
        val lostReasonVisible: Boolean = false,
        val scheduleMenuVisible: Boolean = false,
        val logMenuVisible: Boolean = false,
        val isLoading: Boolean = false,
        val error: Throwable? = null
    )
}
