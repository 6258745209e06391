package com.prilelin.client.features.newdealdetails

import android.Manifest
import android.os.Build
import androidx.activity.result.ActivityResultRegistryOwner
import com.badoo.mvicore.feature.BaseFeature
import com.prilelin.client.domain.entities.ActivityType
import com.prilelin.client.domain.entities.ProceedingEntity
import com.prilelin.client.domain.errors.StoragePermissionRequiredError
import com.prilelin.client.domain.usecases.ChooseFileUseCase
import com.prilelin.client.domain.usecases.UploadNewDealFileUseCase
import com.vanniktech.rxpermission.RxPermission
import io.reactivex.Observable
import java.util.concurrent.TimeUnit

/**
 * Saved state from stateKeeper takes priority, so after restore the id, name and initial fields
 * passed in here are ignored. Wishes go to the actor unchanged, since wishToAction is the
 * identity.
 */
class NewDealDetailsFeature(
    newDealId: String?,
    newDealName: String,
    newDealType: String,
    newDealProcess: String,
    stateKeeper: StateKeeper,
    dealsRepository: DealsRepository,
    activitiesRepository: ActivitiesRepository,
    settingsRepository: SettingsRepository,
    filesRepository: FilesRepository,
    newsPublisher: NewsPublisher<Wish, Effect, State, NewDealDetailsFeature.News>,
    organisationsRepository: OrganisationsRepository,
    getContactsUseCase: GetContactsUseCase,
    logsManager: LogsManager,
    loggedInUserRepository: LoggedInUserRepository,
    chooseFileUseCase: ChooseFileUseCase,
    uploadNewDealFileUseCase: UploadNewDealFileUseCase,
    newDealInitialFields: NewDealEntity?,
    unitType: UnitType,
    rxPermission: RxPermission,
    proceedingsPagingDataSourceBuilder: PagingDataSourceBuilder<ProceedingEntity, Event>,
    pastProceedingsPagingDataSourceBuilder: PagingDataSourceBuilder<ProceedingEntity, Event>,
) : BaseFeature<Wish, Wish, Effect, State, News>(
    initialState = stateKeeper.getState() ?: State(
        newDealId = newDealId,
        newDealName = newDealName,
        newDeal = newDealInitialFields,
    ),
    wishToAction = { it },
    actor = Actor(
        dealsRepository = dealsRepository,
        activitiesRepository = activitiesRepository,
        settingsRepository = settingsRepository,
        filesRepository = filesRepository,
        organisationsRepository = organisationsRepository,
        getContactsUseCase = getContactsUseCase,
        logsManager = logsManager,
        loggedInUserRepository = loggedInUserRepository,
        chooseFileUseCase = chooseFileUseCase,
        uploadFileUseCase = uploadNewDealFileUseCase,
        rxPermission = rxPermission,
    ),
    newsPublisher = newsPublisher,
    bootstrapper = BootstrapperImpl(
        proceedingsPagingDataSourceBuilder = proceedingsPagingDataSourceBuilder,
        pastProceedingsPagingDataSourceBuilder = pastProceedingsPagingDataSourceBuilder
    ),
    reducer = ReducerImpl()
) {
    private companion object

    // Turns the current state and one wish into a stream of effects for the reducer. Effects are
    // applied in the order they are emitted.
    class Actor(
        private val dealsRepository: DealsRepository,
        private val activitiesRepository: ActivitiesRepository,
        private val settingsRepository: SettingsRepository,
        private val filesRepository: FilesRepository,
        private val organisationsRepository: OrganisationsRepository,
        private val getContactsUseCase: GetContactsUseCase,
        private val logsManager: LogsManager,
        private val loggedInUserRepository: LoggedInUserRepository,
        private val chooseFileUseCase: ChooseFileUseCase,
        private val uploadFileUseCase: UploadNewDealFileUseCase,
        private val rxPermission: RxPermission,
    ) : (State, Wish) -> Observable<out Effect> {

        // Toggles the important (or, for messages, starred) flag of the item with the given id
        // in the overdue, pending and past lists.
        private fun updateImportantActivity(activityId: String, state: State): Observable<out Effect> =
            Observable.fromArray(
                Effect.OverdueActivitiesShown(
                    state.overdueActivities.map { activity ->
                        if (activity.activityId == activityId) {
                            // Only Task, Call and Custom are toggled in the overdue list. Any
                            // other type, including Message, comes back unchanged, and so does an
                            // unknown type id.
                            when (ActivityType.fromString(activity.activityType.typeId)) {
                                ActivityType.Task -> {
                                    // The !! inside the argument runs only when task is non-null,
                                    // because a safe call skips its arguments when the receiver is
                                    // null. A null task gives a null task again, so the flag is
                                    // unchanged.
                                    activity.copy(
                                        details = activity.details.copy(
                                            task = activity.details.task?.copy(
                                                isImportant = !(activity.details.task!!.isImportant)
                                            )
                                        )
                                    )
                                }
                                ActivityType.Call -> {
                                    activity.copy(
                                        details = activity.details.copy(
                                            call = activity.details.call?.copy(
                                                isImportant = !(activity.details.call!!.isImportant)
                                            )
                                        )
                                    )
                                }
                                // Custom activities keep the flag on the activity itself, not
                                // inside details.
                                ActivityType.Custom -> {
                                    activity.copy(
                                        isImportant = !(activity.isImportant)
                                    )
                                }
                                else -> activity
                            }
                        } else {
                            activity
                        }
                    }
                ),
                Effect.PendingProceedingsShown(
                    state.pendingProceedings.map { proceeding ->
                        if (proceeding.proceedingId == activityId) {
                            // All three lists are rebuilt on every call, even when the id is found
                            // in only one of them. fromArray emits overdue, then pending, then
                            // past, so the reducer gets three full lists in that order.
                            when (ActivityType.fromString(proceeding.proceedingType.typeId)) {
                                ActivityType.Task -> {
                                    // A proceeding with no nested activity keeps a null activity.
                                    // The !! chain is evaluated only after the ?. receiver is
                                    // known to be non-null.
                                    proceeding.copy(
                                        details = proceeding.details.copy(
                                            activity = proceeding.details.activity?.copy(
                                                details = proceeding.details.activity!!.details.copy(
                                                    task = proceeding.details.activity!!.details.task?.copy(
                                                        isImportant = !(proceeding.details.activity!!.details.task!!.isImportant)
                                                    )
                                                )
                                            )
                                        )
                                    )
                                }
                                ActivityType.Call -> {
                                    proceeding.copy(
                                        details = proceeding.details.copy(
                                            activity = proceeding.details.activity?.copy(
                                                details = proceeding.details.activity!!.details.copy(
                                                    call = proceeding.details.activity!!.details.call?.copy(
                                                        isImportant = !(proceeding.details.activity!!.details.call!!.isImportant)
                                                    )
                                                )
                                            )
                                        )
                                    )
                                }
                                ActivityType.Custom -> {
                                    proceeding.copy(
                                        details = proceeding.details.copy(
                                            activity = proceeding.details.activity?.copy(
                                                isImportant = !(proceeding.details.activity!!.isImportant)
                                            )
                                        )
                                    )
                                }
                                // Messages have no important flag. The star on the thread is
                                // toggled instead, and only in the pending and past lists.
                                ActivityType.Message -> {
                                    proceeding.copy(
                                        details = proceeding.details.copy(
                                            message = proceeding.details.message?.copy(
                                                thread = proceeding.details.message!!.thread.copy(
                                                    isStarred = !(proceeding.details.message!!.thread.isStarred)
                                                )
                                            )
                                        )
                                    )
                                }
                                else -> proceeding
                            }
                        } else {
                            proceeding
                        }
                    }
                ),
                Effect.PastProceedingsShown(
                    state.pastProceedings.map { proceeding ->
                        if (proceeding.proceedingId == activityId) {
                            // This repeats the pending-list rules, so a change to one branch must
                            // also be made here to keep the lists in step.
                            when (ActivityType.fromString(proceeding.proceedingType.typeId)) {
                                ActivityType.Task -> {
                                    proceeding.copy(
                                        details = proceeding.details.copy(
                                            activity = proceeding.details.activity?.copy(
                                                details = proceeding.details.activity!!.details.copy(
                                                    task = proceeding.details.activity!!.details.task?.copy(
                                                        isImportant = !(proceeding.details.activity!!.details.task!!.isImportant)
                                                    )
                                                )
                                            )
                                        )
                                    )
                                }
                                ActivityType.Call -> {
                                    proceeding.copy(
                                        details = proceeding.details.copy(
                                            activity = proceeding.details.activity?.copy(
                                                details = proceeding.details.activity!!.details.copy(
                                                    call = proceeding.details.activity!!.details.call?.copy(
                                                        isImportant = !(proceeding.details.activity!!.details.call!!.isImportant)
                                                    )
                                                )
                                            )
                                        )
                                    )
                                }
                                ActivityType.Custom -> {
                                    proceeding.copy(
                                        details = proceeding.details.copy(
                                            activity = proceeding.details.activity?.copy(
                                                isImportant = !(proceeding.details.activity!!.isImportant)
                                            )
                                        )
                                    )
                                }
                                ActivityType.Message -> {
                                    proceeding.copy(
                                        details = proceeding.details.copy(
                                            message = proceeding.details.message?.copy(
                                                thread = proceeding.details.message!!.thread.copy(
                                                    isStarred = !(proceeding.details.message!!.thread.isStarred)
                                                )
                                            )
                                        )
                                    )
                                }
                                else -> proceeding
                            }
                        } else {
                            proceeding
                        }
                    }
                )
            )

        /**
         * Returns a stream whose first item is NoEffect once file picking starts. A permission
         * refusal below ends it with an error.
         */
        private fun attachFile(activityResultRegistry: ActivityResultRegistryOwner): Observable<Effect> =
            // Storage access permission is not required on Android 11+
            if (Build.VERSION.SDK_INT >= 30) {
                chooseFileObservable(activityResultRegistry)
            } else {
                // When both storage permissions are already held, the picker opens with no prompt.
                when {
                    (rxPermission.isGranted(Manifest.permission.READ_EXTERNAL_STORAGE) && rxPermission.isGranted(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )
                            ) -> chooseFileObservable(activityResultRegistry)
                    else -> rxPermission.requestEach(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )
                        .flatMap<Effect> {
                            // requestEach emits one result per requested permission, and each
                            // result is checked by its own name. A refused permission fails the
                            // stream with StoragePermissionRequiredError, which the subscriber
                            // must handle.
                            if (rxPermission.isGranted(it.name())) {
                                chooseFileObservable(activityResultRegistry)
                            } else {
                                Observable.error(StoragePermissionRequiredError())
                            }
                        }
                }
            }

        /**
         * NoEffect is emitted at once, before the picker returns. Only the first element of the
         * pair from the use case is passed on as the chosen file.
         */
        private fun chooseFileObservable(activityResultRegistry: ActivityResultRegistryOwner): Observable<Effect> =
            chooseFileUseCase(activityResultRegistry)
                .flatMapObservable<Effect> { filePath ->
                    Observable.just(Effect.FileChosen(filePath.first))
                }
                .startWith(Effect.NoEffect)

        /**
         * The sequence is LoadingStarted, then the upload, then FileAttachedMessageShown, and 5000
         * ms later FileAttachedMessageHidden. For example, if the upload ends at t = 2 s, the
         * message shows at 2 s and hides at 7 s. andThen waits for the upload to complete, so a
         * failed upload emits only LoadingStarted and then the error. In that case the attached
         * message is never shown. The timer runs on the RxJava computation scheduler by default.
         */
        private fun uploadFile(dealId: String, fileString: String): Observable<out Effect> =
            uploadFileUseCase(dealId, fileString)
                .andThen(
                    Observable.timer(5000, TimeUnit.MILLISECONDS)
                        .map<Effect> { Effect.FileAttachedMessageHidden }
                        .startWith(Effect.FileAttachedMessageShown)
                )
                .startWith(Effect.LoadingStarted)
    }
}
