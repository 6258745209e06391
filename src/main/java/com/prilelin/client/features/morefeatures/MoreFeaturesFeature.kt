/*
 * Implements an MVICore feature that loads the navigation items missing from the main menu and the
 * current user, starts business card scanning behind runtime permissions, and logs the user out.
 * Each Wish goes to the Actor, which turns it into a stream of Effects. The Reducer folds each
 * Effect into the immutable State, and the NewsPublisher maps wish and effect pairs to one-off
 * News. The Bootstrapper sends both load wishes at creation, while the Show and EditMoreFeatures
 * wishes change no state and exist only to produce News.
 */
package com.prilelin.client.features.morefeatures

import android.Manifest
import android.os.Build
import androidx.activity.result.ActivityResultRegistryOwner
import com.badoo.mvicore.feature.ActorReducerFeature
import com.prilelin.client.common.vendor.rxjava.onError
import com.prilelin.client.domain.entities.FieldEntity
import com.prilelin.client.domain.entities.NimbleNavigationItem
import com.prilelin.client.domain.entities.UserEntity
import com.prilelin.client.domain.errors.CameraPermissionRequiredError
import com.prilelin.client.domain.errors.StoragePermissionRequiredError
import com.prilelin.client.domain.usecases.GetCurrentUserUseCase
import com.prilelin.client.domain.usecases.GetMainNavigationMenuUseCase
import com.prilelin.client.domain.usecases.LogOutUseCase
import com.prilelin.client.domain.usecases.ScanBusinessCardUseCase
import com.vanniktech.rxpermission.RxPermission
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * The constructor parameters are passed only to the Actor; the other parts are stateless objects
 * shared by every instance.
 */
class MoreFeaturesFeature(
    getCurrentUserUseCase: GetCurrentUserUseCase,
    getMainNavigationMenuUseCase: GetMainNavigationMenuUseCase,
    scanBusinessCardUseCase: ScanBusinessCardUseCase,
    logOutUseCase: LogOutUseCase,
    rxPermission: RxPermission,
) : ActorReducerFeature<MoreFeaturesFeature.Wish, MoreFeaturesFeature.Effect, MoreFeaturesFeature.State, MoreFeaturesFeature.News>(
    initialState = State(),
    bootstrapper = Bootstrapper,
    reducer = Reducer,
    newsPublisher = NewsPublisher,
    actor = Actor(
        getCurrentUserUseCase,
        getMainNavigationMenuUseCase,
        scanBusinessCardUseCase,
        logOutUseCase,
        rxPermission
    )
) {

    /**
     * The loaded user stays null until CurrentUserLoaded arrives, and error keeps the last failure
     * until ClearErrors resets it.
     */
    data class State(
        val navigationItems: List<NimbleNavigationItem> = listOf(),
        val currentUser: UserEntity? = null,
        val isLoading: Boolean = false,
        val error: Throwable? = null,
    )

    sealed class Wish {

        data object LoadNavigationItems : Wish()

        data object LoadCurrentUser : Wish()

        data object EditMoreFeatures : Wish()

        data object ShowAgenda : Wish()

        data object ShowWorkflowLeads : Wish()

        data object ShowContacts : Wish()

        data object ShowDeals : Wish()

        data object ShowWebforms : Wish()

        data object ShowTasks : Wish()

        data object ShowEmailTracking : Wish()

        data object ShowSettings : Wish()

        data object LogOut : Wish()

        /**
         * The registry owner is passed unchanged to the scan use case.
         */
        data class ScanBusinessCard(val registryOwner: ActivityResultRegistryOwner) : Wish()
    }

    sealed class Effect {

        data object LoadingStarted : Effect()

        data object LoadingFinished : Effect()

        data object UserLoggedOut : Effect()

        data class NavigationItemsLoaded(
            val items: List<NimbleNavigationItem>,
        ) : Effect()

        data class CurrentUserLoaded(
            val user: UserEntity,
        ) : Effect()

        data object BusinessCardScannerStarted : Effect()

        /**
         * The scan id and fields are not stored in State; the NewsPublisher copies them into
         * ScannedContactShown.
         */
        data class BusinessCardScanned(
            val scanDataId: String,
            val fields: Map<String, List<FieldEntity>>,
        ) : Effect()

        /**
         * The Reducer stores this error in State and also clears isLoading.
         */
        data class ErrorOccurred(val error: Throwable) : Effect()

        data object ClearErrors : Effect()

        /**
         * Leaves State unchanged, so its reducer pass only gives the NewsPublisher a chance to
         * publish news for the wish.
         */
        data object NoEffect : Effect()
    }

    sealed class News {

        data object AgendaShown : News()

        data object WorkflowLeadsShown : News()

        data object ContactsShown : News()

        data object DealsShown : News()

        data object WebformsShown : News()

        data object TasksShown : News()

        data object EmailTrackingShown : News()

        data object SettingsShown : News()

        data object EditMoreFeaturesShown : News()

        data object BusinessCardScannerShown : News()

        data class ScannedContactShown(
            val scanDataId: String,
            val fields: Map<String, List<FieldEntity>>,
        ) : News()

        data object UserLoggedOut : News()
    }

    /**
     * Runs once when the feature is created and sends LoadNavigationItems, then LoadCurrentUser,
     * through the Actor like user wishes.
     */
    object Bootstrapper : () -> Observable<Wish> {
        override fun invoke(): Observable<Wish> =
            Observable.fromArray(Wish.LoadNavigationItems, Wish.LoadCurrentUser)
    }

    /**
     * Only the scanner start and LoadingStarted set isLoading. CurrentUserLoaded, LoadingFinished,
     * UserLoggedOut, BusinessCardScanned and ErrorOccurred all clear it.
     */
    object Reducer : (State, Effect) -> State {
        override fun invoke(state: State, effect: Effect): State =
            when (effect) {
                Effect.NoEffect -> state
                is Effect.NavigationItemsLoaded -> state.copy(navigationItems = effect.items)
                is Effect.CurrentUserLoaded -> state.copy(isLoading = false, currentUser = effect.user)
                Effect.LoadingStarted -> state.copy(isLoading = true)
                Effect.LoadingFinished -> state.copy(isLoading = false)
                Effect.UserLoggedOut -> state.copy(isLoading = false)
                // Stays true until the scan ends with BusinessCardScanned, LoadingFinished or
                // ErrorOccurred.
                Effect.BusinessCardScannerStarted -> state.copy(isLoading = true)
                is Effect.BusinessCardScanned -> state.copy(isLoading = false)
                is Effect.ErrorOccurred -> state.copy(isLoading = false, error = effect.error)
                // Changes only error and leaves isLoading as it is.
                Effect.ClearErrors -> state.copy(error = null)
            }
    }

    /**
     * This runs for every effect, so a wish can publish several news items. For example,
     * ScanBusinessCard publishes BusinessCardScannerShown for its first effect and
     * ScannedContactShown for the scan result. Effect checks come before wish checks. The Show
     * wishes reach the wish branches because their only effect is NoEffect.
     */
    object NewsPublisher : (Wish, Effect, State) -> News? {
        override fun invoke(wish: Wish, effect: Effect, state: State): News? =
            when {
                // Carries the scan result out as news, since State keeps no copy of it.
                effect is Effect.BusinessCardScanned -> News.ScannedContactShown(
                    effect.scanDataId,
                    effect.fields
                )
                effect is Effect.UserLoggedOut -> News.UserLoggedOut
                effect is Effect.BusinessCardScannerStarted -> News.BusinessCardScannerShown
                wish is Wish.ShowAgenda -> News.AgendaShown
                wish is Wish.ShowWorkflowLeads -> News.WorkflowLeadsShown
                wish is Wish.ShowContacts -> News.ContactsShown
                wish is Wish.ShowDeals -> News.DealsShown
                wish is Wish.ShowWebforms -> News.WebformsShown
                wish is Wish.ShowTasks -> News.TasksShown
                wish is Wish.ShowEmailTracking -> News.EmailTrackingShown
                wish is Wish.ShowSettings -> News.SettingsShown
                wish is Wish.EditMoreFeatures -> News.EditMoreFeaturesShown
                else -> null
            }
    }

    /**
     * Holds the use cases and permission helper. It is the only part with side effects and the
     * only part that reads outside data.
     */
    class Actor(
        private val getCurrentUserUseCase: GetCurrentUserUseCase,
        private val getMainNavigationMenuUseCase: GetMainNavigationMenuUseCase,
        private val scanBusinessCardUseCase: ScanBusinessCardUseCase,
        private val logOutUseCase: LogOutUseCase,
        private val rxPermission: RxPermission,
    ) : (State, Wish) -> Observable<Effect> {

        /**
         * Each branch returns a stream of effects. The stream goes through the project's onError
         * helper, which is given ClearErrors and a lambda that wraps any thrown error in
         * ErrorOccurred, and it is then observed on Android's main thread.
         */
        override fun invoke(state: State, wish: Wish): Observable<Effect> =
            when (wish) {
                is Wish.LoadNavigationItems -> loadMainNavigationItems()
                is Wish.LoadCurrentUser -> loadCurrentUser()
                is Wish.EditMoreFeatures -> noEffect()
                is Wish.ShowAgenda -> noEffect()
                is Wish.ShowWorkflowLeads -> noEffect()
                is Wish.ShowContacts -> noEffect()
                is Wish.ShowDeals -> noEffect()
                is Wish.ShowWebforms -> noEffect()
                is Wish.ShowTasks -> noEffect()
                is Wish.ShowEmailTracking -> noEffect()
                is Wish.ShowSettings -> noEffect()
                is Wish.LogOut -> logOut()
                is Wish.ScanBusinessCard -> verifyScanningBusinessCardPermissions(wish.registryOwner)
            }.onError(Effect.ClearErrors) { error ->
                Effect.ErrorOccurred(error)
            }.observeOn(AndroidSchedulers.mainThread())

        /**
         * Keeps the items of the NimbleNavigationItem enum that the main menu does not contain, in
         * enum order. For example, with entries A, B, C, D and a menu of A and C, State receives B
         * and D.
         */
        private fun loadMainNavigationItems(): Observable<Effect> =
            getMainNavigationMenuUseCase().map { mainNavigationItems ->
                NimbleNavigationItem.values().toList().filterNot { navigationItem ->
                    mainNavigationItems.contains(navigationItem)
                }
            }.map<Effect> { Effect.NavigationItemsLoaded(it) }
                .startWith(Effect.NoEffect)

        /**
         * As with the navigation items, NoEffect is emitted before the use case result, so the
         * first reducer pass leaves State unchanged.
         */
        private fun loadCurrentUser(): Observable<Effect> =
            getCurrentUserUseCase().map<Effect> { user ->
                Effect.CurrentUserLoaded(user)
            }.startWith(Effect.NoEffect)

        /**
         * On API 30 (R) and above only the camera permission is needed. Below that, both external
         * storage permissions are needed as well. If the needed permissions are already granted,
         * scanning starts without a prompt.
         */
        private fun verifyScanningBusinessCardPermissions(registryOwner: ActivityResultRegistryOwner): Observable<Effect> =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (rxPermission.isGranted(Manifest.permission.CAMERA)) {
                    getScanBusinessCardObservable(registryOwner)
                } else {
                    // The requested permission's name is checked again with isGranted, and a
                    // refusal becomes CameraPermissionRequiredError.
                    rxPermission.request(Manifest.permission.CAMERA)
                        .flatMapObservable { permission ->
                            if (rxPermission.isGranted(permission.name())) {
                                getScanBusinessCardObservable(registryOwner)
                            } else {
                                Observable.error(CameraPermissionRequiredError())
                            }
                        }
                }
            } else {
                if (
                    rxPermission.isGranted(Manifest.permission.READ_EXTERNAL_STORAGE) &&
                    rxPermission.isGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
                    rxPermission.isGranted(Manifest.permission.CAMERA)
                ) {
                    getScanBusinessCardObservable(registryOwner)
                } else {
                    // requestEach emits one result per permission. takeLast(1) waits for all three
                    // answers and keeps only the last, so the check below runs once and reads the
                    // current grant state for all three permissions.
                    rxPermission.requestEach(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA
                    ).takeLast(1).flatMap {
                        if (rxPermission.isGranted(Manifest.permission.READ_EXTERNAL_STORAGE) &&
                            rxPermission.isGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
                            rxPermission.isGranted(Manifest.permission.CAMERA)
                        ) {
                            getScanBusinessCardObservable(registryOwner)
                        } else if (rxPermission.isGranted(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                            // This branch is reached when read storage is granted but not all
                            // three permissions are. A denied read storage permission falls
                            // through to StoragePermissionRequiredError instead.
                            Observable.error(CameraPermissionRequiredError())
                        } else {
                            Observable.error(StoragePermissionRequiredError())
                        }
                    }
                }
            }

        /**
         * BusinessCardScannerStarted comes first, setting isLoading and publishing
         * BusinessCardScannerShown. The result pair becomes BusinessCardScanned, and its first
         * value is the scan id.
         */
        private fun getScanBusinessCardObservable(registryOwner: ActivityResultRegistryOwner): Observable<Effect> =
            scanBusinessCardUseCase(registryOwner)
                .toObservable()
                .map<Effect> { scanResult ->
                    Effect.BusinessCardScanned(scanResult.first, scanResult.second)
                }
                .onErrorResumeNext { error: Throwable ->
                    if (error is NoSuchElementException) {
                        // A NoSuchElementException ends the scan with LoadingFinished, which
                        // clears isLoading and records no error. Any other error goes on to the
                        // onError handling in invoke.
                        Observable.just<Effect>(Effect.LoadingFinished)
                    } else {
                        Observable.error<Effect>(error)
                    }
                }
                .startWith(Effect.BusinessCardScannerStarted)

        /**
         * UserLoggedOut comes only after the log-out call completes. If that call fails, the user
         * is not marked as logged out and the error goes to the handler in invoke.
         */
        private fun logOut(): Observable<Effect> =
            logOutUseCase().andThen(
                Observable.just<Effect>(
                    Effect.UserLoggedOut
                )
            ).startWith(Effect.NoEffect)

        /**
         * Emits a single NoEffect, so the NewsPublisher can still publish news for the wish.
         */
        private fun noEffect(): Observable<Effect> = Observable.just(Effect.NoEffect)

    }

}
