package com.prilelin.client.features.newdealdetails

import com.badoo.mvicore.feature.BaseFeature
import com.prilelin.client.common.vendor.rxjava.onError
import com.prilelin.client.domain.entities.ActivityType
import com.prilelin.client.domain.errors.DataLoadingError
import com.prilelin.client.domain.usecases.GetActivityUseCase
import com.prilelin.client.domain.usecases.GetAllUsersUseCase
import com.prilelin.client.domain.usecases.GetCalendarsUseCase
import com.prilelin.client.domain.usecases.GetCustomActivityTypesUseCase
import com.prilelin.client.domain.usecases.GetDealFieldsUseCase
import com.prilelin.client.domain.usecases.GetNewDealOverdueActivitiesUseCase
import com.prilelin.client.domain.usecases.GetNewDealPipelinesUseCase
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

class NewDealDetailsFeature : BaseFeature<Wish, Wish, Effect, State, News>() {

    private companion object

    /**
     * Maps each Wish, with the current State, to a stream of Effects. The feature's reducer
     * consumes those Effects.
     */
    class Actor(
        private val getDealFieldsUseCase: GetDealFieldsUseCase,
        private val getPipelinesUseCase: GetNewDealPipelinesUseCase,
        private val getUsersUseCase: GetAllUsersUseCase,
        private val getActivityUseCase: GetActivityUseCase,
        private val getCalendarsUseCase: GetCalendarsUseCase,
        private val getActivityTypesUseCase: GetCustomActivityTypesUseCase,
        private val getOverdueActivitiesUseCase: GetNewDealOverdueActivitiesUseCase
    ) : Function2<State, Wish, Observable<out Effect>> {

        /**
         * Every branch is followed by the onError helper, which maps a failure to
         * Effect.ErrorOccurred with Effect.ClearErrors passed in. Effects are then delivered on
         * the Android main thread whatever scheduler the use case ran on.
         */
        override fun invoke(state: State, wish: Wish): Observable<Effect> {
            return when (wish) {
                Wish.LoadUsers -> loadUsers()

                Wish.LoadDealFields -> loadDealFields()

                Wish.LoadPipelines -> loadPipelines()

                Wish.LoadDeal -> loadDeal(state)

                Wish.LoadCalendars -> loadCalendars()

                Wish.LoadActivityTypes -> loadActivityTypes()

                Wish.LoadActivities -> loadActivities(state, state.dealId)

                // A null dealId is passed on as an empty string here, while LoadActivities with a
                // null dealId emits no effect.
                Wish.LoadChangeLogs -> loadChangeLogs(state, state.dealId ?: "")

                Wish.UpdateDeal -> updateDeal(state)

                is Wish.ShowDealDataFields -> showDealDataFields(wish.deal, state)

                Wish.UndoDeal -> undoDeal(state)

                Wish.CloseScreen -> noEffect()

                Wish.EditDeal -> noEffect()

                Wish.ShowStages -> showStages(state)

                is Wish.ChangeStage -> changeStage(state, wish.stage)

                Wish.HideStages -> hideStages()

                Wish.WonDeal -> showWonReason()

                Wish.LostDeal -> showLostReason()

                Wish.DeleteDeal -> deleteDeal(state)

                Wish.ShowOptionsMenu -> showOptionsMenu()

                Wish.HideOptionsMenu -> hideOptionsMenu()

                is Wish.SaveWonReason -> wonDeal(state, wish.reason, wish.amount, wish.date)

                Wish.SkipWonReason -> wonDeal(state)

                Wish.CancelWonReason -> cancelWonReason()

                is Wish.SaveLostReason -> lostDeal(state, wish.reason, wish.notes, wish.date)

                Wish.SkipLostReason -> lostDeal(state)

                Wish.CancelLostReason -> cancelLostReason()

                is Wish.RefreshDeal -> refreshDeal(state, wish.deal)

                is Wish.UpdateDealRelatedData -> updateDealRelatedData(state, wish.contacts, wish.tags)

                is Wish.ChangeRelatedContacts -> changeRelatedContacts(wish.contacts)

                is Wish.ChangeTags -> changeTags(wish.tags)

                is Wish.ChangeRelatedContactNote -> changeRelatedContactNote(state, wish.contact, wish.note)

                is Wish.ShowContact -> noEffect()

                is Wish.RemoveRelatedContactNote -> removeRelatedContact(state, wish.contact)

                Wish.ShowMoreLessRelatedContacts -> showMoreLessRelatedContacts(state)

                Wish.ShowScheduleActivityMenu -> showScheduleActivityMenu()

                Wish.HideScheduleActivityMenu -> hideScheduleActivityMenu()

                Wish.ShowLogActivityMenu -> showLogActivityMenu()

                Wish.HideLogActivityMenu -> hideLogActivityMenu()

                Wish.HideActivityMenu -> hideActivityMenu()

                is Wish.ShowActivityOptionsMenu -> showActivityOptionsMenu(wish.activityId, wish.nestedActivityId, wish.activityType)

                Wish.HideActivityOptionsMenu -> hideActivityOptionsMenu()

                Wish.EditActivity -> noEffect()

                Wish.DeleteActivity -> showActivityRemovingConfirmation()

                Wish.ConfirmActivityRemoving -> deleteActivity(state)

                Wish.CancelActivityRemoving -> cancelActivityRemovingConfirmation()

                is Wish.ShowActivity -> noEffect()

                is Wish.CompleteActivity -> completeActivity(wish, state)

                is Wish.UnCompleteActivity -> uncompleteActivity(wish, state)

                is Wish.MarkAsImportantActivity -> markAsImportantActivity(wish, state)

                is Wish.UnMarkAsImportantActivity -> unmarkAsImportantActivity(wish, state)

                is Wish.AttachFile -> attachFile(wish.registryOwner)

                is Wish.UploadFile -> uploadFile(state.dealId ?: "", wish.filePath)

                is Wish.ChangeTextField -> changeTextField(wish.fieldId, wish.value, state)

                is Wish.ShowFieldValues -> showFieldValues(wish.fieldId, state)

                is Wish.ChangeFieldValue -> changeFieldValue(wish.value, state)

                Wish.HideFieldValues -> hideFieldValues()

                is Wish.ShowUsers -> showUsers(wish.fieldId)

                is Wish.ChangeUserFieldValue -> changeUserFieldValue(wish.value, state)

                Wish.HideUsers -> hideUsers()

                Wish.ShowPrivacyTypes -> showPrivacyTypes()

                is Wish.ChangePrivacy -> changePrivacy(wish.privacy)

                Wish.HidePrivacyTypes -> hidePrivacyTypes()

                Wish.ShowOwners -> showOwners()

                is Wish.ChangeOwner -> changeOwner(wish.user)

                Wish.HideOwners -> hideOwners()

                else -> noEffect()
            }
                .onError(Effect.ClearErrors) { error -> Effect.ErrorOccurred(error) }
                .observeOn(AndroidSchedulers.mainThread())
        }

        /**
         * This load and the other lookup loads start with NoEffect rather than LoadingStarted.
         * Only the deal-fields and deal loads emit the loading effect.
         */
        private fun loadUsers(): Observable<Effect> =
            getUsersUseCase()
                .map<Effect> { Effect.UsersLoaded(it) }
                .startWith(Effect.NoEffect)

        /**
         * The tabs of every pipeline are flattened into one list, keeping the pipeline order and
         * then the tab order within each pipeline.
         */
        private fun loadDealFields(): Observable<Effect> =
            getDealFieldsUseCase()
                .toObservable()
                .map<Effect> { entity ->
                    Effect.DealFieldsLoaded(
                        entity.pipelinesTabs.flatMap { it.tabs },
                        entity.standardFields
                    )
                }
                .startWith(Effect.LoadingStarted)

        /**
         * Pipelines whose isAvailable is false never reach the state.
         */
        private fun loadPipelines(): Observable<Effect> =
            getPipelinesUseCase()
                .toObservable()
                .map<Effect> { pipelines ->
                    Effect.PipelinesLoaded(pipelines.filter { it.isAvailable })
                }
                .startWith(Effect.NoEffect)

        /**
         * A missing newDeal is reported as an ErrorOccurred value inside the stream, not as a
         * stream error. The loaded deal's standardFields are replaced by those already held in
         * state.
         */
        private fun loadDeal(state: State): Observable<Effect> =
            getActivityUseCase(state.activityId)
                .toObservable()
                .map { activity ->
                    activity.details.newDeal?.let { Effect.DealLoaded(it.copy(standardFields = state.standardFields)) }
                        ?: Effect.ErrorOccurred(DataLoadingError())
                }
                .startWith(Effect.LoadingStarted)

        private fun loadCalendars(): Observable<Effect> =
            getCalendarsUseCase()
                .toObservable()
                .map<Effect> { Effect.CalendarsLoaded(calendars = it) }
                .startWith(Effect.NoEffect)

        private fun loadActivityTypes(): Observable<Effect> =
            getActivityTypesUseCase()
                .toObservable()
                .map<Effect> { Effect.ActivityTypeLoaded(it) }
                .startWith(Effect.NoEffect)

        /**
         * The four loads run at once through merge, so their effects arrive interleaved in
         * completion order. If one of them errors, merge terminates and the rest stop emitting.
         */
        private fun loadActivities(state: State, dealId: String?): Observable<Effect> =
            if (dealId != null) {
                // The dealId is non-null in this branch, so each sub-load receives a String.
                Observable.merge(
                    loadOverdueActivities(state, dealId),
                    loadPendingProceedings(state, dealId),
                    loadPastProceedings(state, dealId),
                    loadChangeLogs(state, dealId)
                )
            } else {
                noEffect()
            }

        /**
         * Entries whose type id parses to ActivityType.DealLifecycle are dropped after loading, so
         * fewer than the requested count may be shown.
         */
        private fun loadOverdueActivities(state: State, dealId: String): Observable<Effect> =
            getOverdueActivitiesUseCase(dealId, 10, state.overdueActivityTypes)
                .toObservable()
                .map<Effect> { activities ->
                    val filteredActivities =
                        activities.filter { ActivityType.fromString(it.activityType.typeId) != ActivityType.DealLifecycle }

                    Effect.OverdueActivitiesShown(filteredActivities)
                }
                .startWith(Effect.NoEffect)
    }
}
