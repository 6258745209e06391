package com.prilelin.client.features.newdealdetails

import com.badoo.mvicore.feature.BaseFeature
import com.jakewharton.rxrelay2.PublishRelay
import com.prilelin.client.domain.usecases.ChooseFileUseCase
import com.prilelin.client.domain.usecases.DeleteActivityUseCase
import com.prilelin.client.domain.usecases.GetActivityUseCase
import com.prilelin.client.domain.usecases.GetAllUsersUseCase
import com.prilelin.client.domain.usecases.GetCalendarsUseCase
import com.prilelin.client.domain.usecases.GetCustomActivityTypesUseCase
import com.prilelin.client.domain.usecases.GetDealFieldsUseCase
import com.prilelin.client.domain.usecases.GetNewDealOverdueActivitiesUseCase
import com.prilelin.client.domain.usecases.GetNewDealPipelinesUseCase
import com.prilelin.client.domain.usecases.GetNewDealProceedingsUseCase
import com.prilelin.client.domain.usecases.LostNewDealUseCase
import com.prilelin.client.domain.usecases.UndoNewDealUseCase
import com.prilelin.client.domain.usecases.UpdateActivityCompletionUseCase
import com.prilelin.client.domain.usecases.UpdateActivityImportanceUseCase
import com.prilelin.client.domain.usecases.UpdateNewDealUseCase
import com.prilelin.client.domain.usecases.UploadNewDealFileUseCase
import com.prilelin.client.domain.usecases.WonNewDealUseCase
import com.vanniktech.rxpermission.RxPermission
import io.reactivex.Observable

/**
 * Wish doubles as the Action type because wishToAction is the identity, so the Bootstrapper's
 * wishes and the UI's wishes take the same path through Actor.
 */
class NewDealDetailsFeature(
    initialState: State,
    getDealFieldsUseCase: GetDealFieldsUseCase,
    getPipelinesUseCase: GetNewDealPipelinesUseCase,
    getUsersUseCase: GetAllUsersUseCase,
    getActivityUseCase: GetActivityUseCase,
    winDealUseCase: WonNewDealUseCase,
    lostDealUseCase: LostNewDealUseCase,
    undoNewDealUseCase: UndoNewDealUseCase,
    deleteActivityUseCase: DeleteActivityUseCase,
    getCalendarsUseCase: GetCalendarsUseCase,
    getActivityTypesUseCase: GetCustomActivityTypesUseCase,
    getOverdueActivitiesUseCase: GetNewDealOverdueActivitiesUseCase,
    getProceedingsUseCase: GetNewDealProceedingsUseCase,
    updateActivityImportanceUseCase: UpdateActivityImportanceUseCase,
    updateActivityCompletionUseCase: UpdateActivityCompletionUseCase,
    chooseFileUseCase: ChooseFileUseCase,
    uploadFileUseCase: UploadNewDealFileUseCase,
    updateDealUseCase: UpdateNewDealUseCase,
    rxPermission: RxPermission
) : BaseFeature<Wish, Wish, Effect, State, News>(
    initialState = initialState,
    bootstrapper = Bootstrapper,
    wishToAction = { it },
    actor = Actor(
        getDealFieldsUseCase,
        getPipelinesUseCase,
        getUsersUseCase,
        getActivityUseCase,
        deleteActivityUseCase,
        winDealUseCase,
        lostDealUseCase,
        undoNewDealUseCase,
        getCalendarsUseCase,
        getActivityTypesUseCase,
        getOverdueActivitiesUseCase,
        getProceedingsUseCase,
        updateActivityImportanceUseCase,
        updateActivityCompletionUseCase,
        chooseFileUseCase,
        uploadFileUseCase,
        updateDealUseCase,
        rxPermission
    ),
    newsPublisher = NewsPublisher,
    reducer = Reducer,
    postProcessor = PostProcessor
) {


    // Private, yet the nested Actor can still read these values, since Kotlin lets nested classes
    // reach private members of the enclosing class.
    private companion object {
        const val ACTIVITY_ITEM_COUNT = 10
        const val CHANGE_LOG_ITEM_COUNT = 30
        const val MIN_RELATED_CONTACTS_VISIBLE_COUNT = 3
    }

    // Loads the reference data the screen needs as soon as the feature starts.
    object Bootstrapper : () -> Observable<out Wish> {
        /**
         * fromArray emits these wishes synchronously and in this order, so the loads are started
         * in this order. Their results can still arrive in any order, depending on each use case.
         */
        override fun invoke(): Observable<Wish> = Observable.fromArray(
            Wish.LoadUsers,
            Wish.LoadPipelines,
            Wish.LoadDealFields,
            Wish.LoadCalendars,
            Wish.LoadActivityTypes
        )
    }

    // For each Wish, this returns a stream of Effects that the Reducer folds into State. An empty
    // stream leaves State untouched.
    class Actor(
        private val getDealFieldsUseCase: GetDealFieldsUseCase,
        private val getPipelinesUseCase: GetNewDealPipelinesUseCase,
        private val getUsersUseCase: GetAllUsersUseCase,
        private val getActivityUseCase: GetActivityUseCase,
        private val deleteActivityUseCase: DeleteActivityUseCase,
        private val wonDealUseCase: WonNewDealUseCase,
        private val lostDealUseCase: LostNewDealUseCase,
        private val undoNewDealUseCase: UndoNewDealUseCase,
        private val getCalendarsUseCase: GetCalendarsUseCase,
        private val getActivityTypesUseCase: GetCustomActivityTypesUseCase,
        private val getOverdueActivitiesUseCase: GetNewDealOverdueActivitiesUseCase,
        private val getProceedingsUseCase: GetNewDealProceedingsUseCase,
        private val updateActivityImportanceUseCase: UpdateActivityImportanceUseCase,
        private val updateActivityCompletionUseCase: UpdateActivityCompletionUseCase,
        private val chooseFileUseCase: ChooseFileUseCase,
        private val uploadFileUseCase: UploadNewDealFileUseCase,
        private val updateDealUseCase: UpdateNewDealUseCase,
        private val rxPermission: RxPermission
    ) : (State, Wish) -> Observable<out Effect> {

        /**
         * A relay has no onError or onComplete, so it can never be terminated and stays usable for
         * the Actor's whole life. PublishRelay replays nothing: a value reaches only the streams
         * subscribed when accept is called.
         */
        private val interrupter = PublishRelay.create<Unit>()

    }
}
