/*
 * Built as an MVICore feature. The bootstrapper starts the bottom-bar items and the auth-event
 * stream, and the view's wishes reach the Actor, whose effect streams the Reducer folds into
 * State. Opening the app restores the session and lays the agenda, then shows the screen for any
 * app bundle. A bundle that arrives before the session is ready is kept in State and replayed by
 * the PostProcessor once SessionLoaded has been reduced. NewsPublisher turns effects first, and
 * tab wishes second, into the screens to show. Session restore and sign-in share one follow-up
 * that checks e-mail verification and the push opt-in.
 */
package com.prilelin.client.main

import android.Manifest
import android.os.Build
import androidx.activity.result.ActivityResultRegistryOwner
import com.badoo.mvicore.feature.BaseFeature
import com.prilelin.client.common.vendor.rxjava.onError
import com.prilelin.client.domain.entities.ActivityType
import com.prilelin.client.domain.entities.AuthEvent
import com.prilelin.client.domain.entities.FieldEntity
import com.prilelin.client.domain.entities.NimbleNavigationItem
import com.prilelin.client.domain.entities.NotificationType
import com.prilelin.client.domain.entities.UserEntity
import com.prilelin.client.domain.errors.CameraPermissionRequiredError
import com.prilelin.client.domain.evironment.EnvironmentEntity
import com.prilelin.client.domain.usecases.ChangeEnvironmentUseCase
import com.prilelin.client.domain.usecases.ChangePushConfigurationLaterUseCase
import com.prilelin.client.domain.usecases.ChangePushConfigurationUseCase
import com.prilelin.client.domain.usecases.CheckOneSignalSubscriptionUseCase
import com.prilelin.client.domain.usecases.GetAuthEventsUseCase
import com.prilelin.client.domain.usecases.GetEmailVerificationDueStatusUseCase
import com.prilelin.client.domain.usecases.GetMainNavigationMenuUseCase
import com.prilelin.client.domain.usecases.GetSessionUseCase
import com.prilelin.client.domain.usecases.HandleNotificationUseCase
import com.prilelin.client.domain.usecases.InitPushConfigurationUseCase
import com.prilelin.client.domain.usecases.LogOutUseCase
import com.prilelin.client.domain.usecases.ResendEmailVerificationCodeUseCase
import com.prilelin.client.domain.usecases.ScanBusinessCardUseCase
import com.prilelin.client.domain.usecases.ShowPushConfirmationUseCase
import com.prilelin.client.navigation.NimbleScreen
import com.vanniktech.rxpermission.RxPermission
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * The app shell: restores the session on open, turns the app bundle of the launching intent and
 * the bottom-navigation clicks into navigation news, and keeps the state of the bottom bar, the
 * push opt-in and e-mail verification dialogs and the environment switcher.
 */
class MainFeature(
    state: State,
    getSessionUseCase: GetSessionUseCase,
    handleNotificationUseCase: HandleNotificationUseCase,
    getEmailVerificationDueStatusUseCase: GetEmailVerificationDueStatusUseCase,
    resendEmailVerificationCodeUseCase: ResendEmailVerificationCodeUseCase,
    getAuthEventsUseCase: GetAuthEventsUseCase,
    checkOneSignalSubscriptionUseCase: CheckOneSignalSubscriptionUseCase,
    showPushConfirmationUseCase: ShowPushConfirmationUseCase,
    changePushConfigurationUseCase: ChangePushConfigurationUseCase,
    changePushConfigurationLaterUseCase: ChangePushConfigurationLaterUseCase,
    initPushConfigurationUseCase: InitPushConfigurationUseCase,
    getMainNavigationMenuUseCase: GetMainNavigationMenuUseCase,
    scanBusinessCardUseCase: ScanBusinessCardUseCase,
    changeEnvironmentUseCase: ChangeEnvironmentUseCase,
    logOutUseCase: LogOutUseCase,
    permission: RxPermission,
) : BaseFeature<MainFeature.Wish, MainFeature.Wish, MainFeature.Effect, MainFeature.State, MainFeature.News>(
    initialState = state,
    bootstrapper = Bootstrapper,
    wishToAction = { it },
    actor = Actor(
        getSessionUseCase,
        handleNotificationUseCase,
        getEmailVerificationDueStatusUseCase,
        resendEmailVerificationCodeUseCase,
        getAuthEventsUseCase,
        checkOneSignalSubscriptionUseCase,
        showPushConfirmationUseCase,
        changePushConfigurationUseCase,
        changePushConfigurationLaterUseCase,
        initPushConfigurationUseCase,
        getMainNavigationMenuUseCase,
        scanBusinessCardUseCase,
        changeEnvironmentUseCase,
        logOutUseCase,
        permission
    ),
    reducer = Reducer,
    postProcessor = PostProcessor,
    newsPublisher = NewsPublisher
) {

    /**
     * appBundle holds a bundle that arrived before the session was restored; it is shown once the
     * session is there. The bottom bar is shown on every screen but the signed-out ones.
     */
    data class State(
        val allEnvironments: List<EnvironmentEntity>,
        val currentEnvironment: EnvironmentEntity,
        val isEnvironmentSwitcherEnabled: Boolean,
        val environmentsVisible: Boolean = false,
        val navigationItems: List<NimbleNavigationItem> = listOf(),
        val selectedNavigationItem: NimbleNavigationItem? = null,
        val currentScreen: NimbleScreen? = null,
        val user: UserEntity? = null,
        val appBundle: AppBundle = AppBundle.EmptyBundle,
        val confirmNotificationsMessageVisible: Boolean = false,
        val notificationsPermissionRequiredMessageVisible: Boolean = false,
        val emailVerificationDueMessageVisible: Boolean = false,
        val emailVerificationSent: Boolean = false,
        val isLoading: Boolean = false,
        val error: Throwable? = null,
    ) {
        /**
         * Also hidden while currentScreen is still null, that is, until the first ScreenChanged
         * arrives.
         */
        val bottomNavigationVisible: Boolean
            get() = currentScreen != null && currentScreen !is NimbleScreen.SignInScreen &&
                    currentScreen !is NimbleScreen.SignUpScreen &&
                    currentScreen !is NimbleScreen.ResetPasswordScreen &&
                    currentScreen !is NimbleScreen.OnboardingScreen &&
                    currentScreen !is NimbleScreen.DefaultScreen

        val userEmail: String
            get() = user?.email ?: ""
    }

    sealed class Wish {
        data object LoadNavigationItems : Wish()
        data object ObserveAuthEvents : Wish()
        data object OpenApp : Wish()
        /**
         * Sent by the PostProcessor as well, to replay a bundle that was kept while the session
         * loaded.
         */
        data class HandleAppBundle(val appBundle: AppBundle) : Wish()
        data class ChangeScreen(val screen: NimbleScreen) : Wish()
        data object EnablePushNotifications : Wish()
        data object DisablePushNotifications : Wish()
        data object CancelPushNotificationsConfirmation : Wish()
        data object ResendEmailVerificationCode : Wish()
        data object SignOut : Wish()
        data object ShowAgenda : Wish()
        data object ShowWorkflowLeads : Wish()
        data object ShowContacts : Wish()
        data object ShowDeals : Wish()
        data object ShowWebforms : Wish()
        data object ShowTasks : Wish()
        data object ShowEmailTracking : Wish()
        data object ShowSettings : Wish()
        data object ShowMoreFeatures : Wish()
        data class ScanBusinessCard(val registryOwner: ActivityResultRegistryOwner) : Wish()
        data object ShowEnvironments : Wish()
        data object HideEnvironments : Wish()
        data class ChangeEnvironment(val environment: EnvironmentEntity) : Wish()
    }

    sealed class Effect {
        data object LoadingStarted : Effect()
        data object LoadingFinished : Effect()
        data object AppOpened : Effect()
        data class NavigationItemsLoaded(val items: List<NimbleNavigationItem>) : Effect()
        /**
         * appBundle is the bundle that was in State when the open began, which lets the Reducer
         * tell whether a newer one was kept in the meantime.
         */
        data class SessionLoaded(val user: UserEntity, val appBundle: AppBundle) : Effect()
        data object SessionMissing : Effect()
        data object UserSignedIn : Effect()
        data object UserSignedOut : Effect()
        data class AppBundleKept(val appBundle: AppBundle) : Effect()
        /**
         * The open flow also emits this with EmptyBundle, and its news is then null.
         */
        data class AppBundleShown(val appBundle: AppBundle) : Effect()
        data class ScreenChanged(val screen: NimbleScreen) : Effect()
        data class EmailVerificationStatusLoaded(val user: UserEntity) : Effect()
        data object EmailVerificationSent : Effect()
        /**
         * The Actor only emits this with true; the dialog is hidden by PushConfirmationHidden and
         * NotificationsPermissionRequired.
         */
        data class PushConfirmationLoaded(val visible: Boolean) : Effect()
        data object PushConfirmationHidden : Effect()
        data object NotificationsPermissionRequired : Effect()
        data object BusinessCardScannerStarted : Effect()
        data class BusinessCardScanned(val scanDataId: String, val fields: Map<String, List<FieldEntity>>) : Effect()
        data class EnvironmentsVisibilityChanged(val visible: Boolean) : Effect()
        data class EnvironmentChanged(val environment: EnvironmentEntity) : Effect()
        data class ErrorOccurred(val error: Throwable) : Effect()
        data object ClearErrors : Effect()
        /**
         * Changes nothing; it lets NewsPublisher publish from the wish alone.
         */
        data object NoEffect : Effect()
    }

    // Screens for the navigator to show, all built by NewsPublisher.
    sealed class News {
        data object AppOpened : News()
        data object AppUsed : News()
        data object SignInShown : News()
        data object AgendaShown : News()
        data object WorkflowLeadsShown : News()
        /**
         * vcardUri is set only when a vCard bundle opens the contacts; the tab passes null.
         */
        data class ContactsShown(val vcardUri: String? = null) : News()
        data object DealsShown : News()
        data object WebformsShown : News()
        data object TasksShown : News()
        data object SettingsShown : News()
        data object MoreFeaturesShown : News()
        data object BusinessCardScannerShown : News()
        data class LiveProfileShown(val link: String) : News()
        data class ActivityShown(
            val activityId: String,
            val activityType: ActivityType,
            val notificationType: NotificationType
        ) : News()
        data class EmailTrackingShown(val messageId: String?) : News()
        data class MessageTrackingShown(val trackedId: String, val messageId: String?, val messageSubject: String) : News()
        data class ContactShown(val contactId: String) : News()
        data class WebformShown(val webformId: String, val responseId: String?) : News()
        data class ScannedContactShown(val scanDataId: String, val fields: Map<String, List<FieldEntity>>) : News()
    }

    /**
     * The bottom-bar items and the auth events are followed for the life of the feature, without a
     * wish from the view.
     */
    object Bootstrapper : () -> Observable<Wish> {
        /**
         * Both wishes are sent once, at start, in this order.
         */
        override fun invoke(): Observable<Wish> =
            Observable.fromArray(Wish.LoadNavigationItems, Wish.ObserveAuthEvents)
    }

    // Example for ScreenChanged: moving from ContactsScreen to a screen with no tab mapping
    // updates currentScreen but leaves Contacts selected.
    object Reducer : (State, Effect) -> State {
        /**
         * LoadingStarted and LoadingFinished only toggle isLoading. AppOpened, UserSignedIn and
         * NoEffect leave State unchanged and exist for their news.
         */
        override fun invoke(state: State, effect: Effect): State =
            when (effect) {
                Effect.LoadingStarted -> state.copy(isLoading = true)
                Effect.LoadingFinished -> state.copy(isLoading = false)
                Effect.AppOpened -> state
                is Effect.NavigationItemsLoaded -> state.copy(navigationItems = effect.items)
                // A bundle kept before the open began is shown with the session, so it is cleared here;
                // one kept while the session was loading stays until it is shown.
                is Effect.SessionLoaded -> state.copy(
                    isLoading = false,
                    user = effect.user,
                    appBundle = if (state.appBundle == effect.appBundle) AppBundle.EmptyBundle else state.appBundle
                )
                // No user is set, so bundles that arrive later are still kept rather than shown.
                Effect.SessionMissing -> state.copy(isLoading = false)
                Effect.UserSignedIn -> state
                // Clears the user and the dialogs tied to that user; the bundle, the screen and
                // the navigation items stay as they are.
                Effect.UserSignedOut -> state.copy(
                    user = null,
                    emailVerificationDueMessageVisible = false,
                    emailVerificationSent = false,
                    confirmNotificationsMessageVisible = false
                )
                is Effect.AppBundleKept -> state.copy(appBundle = effect.appBundle)
                is Effect.AppBundleShown -> state.copy(appBundle = AppBundle.EmptyBundle)
                is Effect.ScreenChanged -> state.copy(
                    currentScreen = effect.screen,
                    selectedNavigationItem = effect.screen.toNavigationItem() ?: state.selectedNavigationItem
                )
                is Effect.EmailVerificationStatusLoaded -> state.copy(
                    user = effect.user,
                    emailVerificationDueMessageVisible = effect.user.emailVerificationDue,
                    emailVerificationSent = false
                )
                // isLoading was set by the LoadingStarted that the resend emits first.
                Effect.EmailVerificationSent -> state.copy(isLoading = false, emailVerificationSent = true)
                is Effect.PushConfirmationLoaded -> state.copy(confirmNotificationsMessageVisible = effect.visible)
                // Hides both push messages, so it closes the opt-in dialog and the permission
                // notice alike.
                Effect.PushConfirmationHidden -> state.copy(
                    isLoading = false,
                    confirmNotificationsMessageVisible = false,
                    notificationsPermissionRequiredMessageVisible = false
                )
                // Replaces the opt-in dialog with the notice that the permission is needed.
                Effect.NotificationsPermissionRequired -> state.copy(
                    confirmNotificationsMessageVisible = false,
                    notificationsPermissionRequiredMessageVisible = true
                )
                // Its news opens the scanner; BusinessCardScanned, LoadingFinished or
                // ErrorOccurred clear isLoading again.
                Effect.BusinessCardScannerStarted -> state.copy(isLoading = true)
                is Effect.BusinessCardScanned -> state.copy(isLoading = false)
                is Effect.EnvironmentsVisibilityChanged -> state.copy(environmentsVisible = effect.visible)
                is Effect.EnvironmentChanged -> state.copy(currentEnvironment = effect.environment, environmentsVisible = false)
                is Effect.ErrorOccurred -> state.copy(isLoading = false, error = effect.error)
                // The permission notice is cleared together with the error.
                Effect.ClearErrors -> state.copy(error = null, notificationsPermissionRequiredMessageVisible = false)
                Effect.NoEffect -> state
            }

        /**
         * The tab a screen belongs to; screens opened on top of a tab keep the tab selected.
         */
        private fun NimbleScreen.toNavigationItem(): NimbleNavigationItem? =
            when (this) {
                is NimbleScreen.AgendaScreen -> NimbleNavigationItem.Agenda
                is NimbleScreen.ChoosePipelineScreen -> NimbleNavigationItem.Workflows
                is NimbleScreen.ContactsScreen -> NimbleNavigationItem.Contacts
                is NimbleScreen.ChooseDealPipelineScreen -> NimbleNavigationItem.Deals
                is NimbleScreen.WebformsScreen -> NimbleNavigationItem.Webforms
                is NimbleScreen.TasksScreen -> NimbleNavigationItem.Tasks
                is NimbleScreen.EmailTrackingScreen -> NimbleNavigationItem.EmailTracking
                is NimbleScreen.SettingsScreen -> NimbleNavigationItem.Settings
                is NimbleScreen.MoreFeaturesScreen -> NimbleNavigationItem.More
                else -> null
            }
    }

    /**
     * A bundle kept while the session was loading is handled once the session is there.
     */
    object PostProcessor : (Wish, Effect, State) -> Wish? {
        /**
         * The state passed here is the state after SessionLoaded was reduced, so appBundle holds
         * only a bundle that arrived while the session loaded. Example: bundle A is in State at
         * OpenApp and bundle B is kept during loading. SessionLoaded keeps B, this returns
         * HandleAppBundle(B), and with the user now set, B's screen is shown.
         */
        override fun invoke(wish: Wish, effect: Effect, state: State): Wish? =
            if (effect is Effect.SessionLoaded && state.appBundle != AppBundle.EmptyBundle) {
                Wish.HandleAppBundle(state.appBundle)
            } else {
                null
            }
    }

    /**
     * Effect checks come first, so the session and bundle results publish their screens; the tab
     * wishes only produce NoEffect, so their news comes from the wish alone.
     */
    object NewsPublisher : (Wish, Effect, State) -> News? {
        override fun invoke(wish: Wish, effect: Effect, state: State): News? =
            when {
                effect is Effect.AppOpened -> News.AppOpened
                // With a bundle waiting, the agenda root is laid first and the bundle's screen is
                // published by the AppBundleShown effect that follows.
                effect is Effect.SessionLoaded -> News.AgendaShown
                effect is Effect.SessionMissing -> News.SignInShown
                // Comes from the auth event stream, so it fires for every sign-out that stream
                // reports, not only for the SignOut wish.
                effect is Effect.UserSignedOut -> News.SignInShown
                // A fresh sign-in publishes AppUsed rather than a tab; the agenda is published
                // only for a restored session.
                effect is Effect.UserSignedIn -> News.AppUsed
                effect is Effect.AppBundleShown -> effect.appBundle.toNews()
                effect is Effect.BusinessCardScannerStarted -> News.BusinessCardScannerShown
                effect is Effect.BusinessCardScanned -> News.ScannedContactShown(effect.scanDataId, effect.fields)
                // Any other effect, such as ScreenChanged, EmailVerificationStatusLoaded or
                // PushConfirmationLoaded, publishes nothing. A NoEffect from OpenApp, SignOut or
                // the auth stream falls through to else and publishes nothing either.
                effect !is Effect.NoEffect -> null
                wish is Wish.ShowAgenda -> News.AgendaShown
                wish is Wish.ShowWorkflowLeads -> News.WorkflowLeadsShown
                // The tab opens contacts without a vCard.
                wish is Wish.ShowContacts -> News.ContactsShown()
                wish is Wish.ShowDeals -> News.DealsShown
                wish is Wish.ShowWebforms -> News.WebformsShown
                wish is Wish.ShowTasks -> News.TasksShown
                // The tab opens e-mail tracking without a message id.
                wish is Wish.ShowEmailTracking -> News.EmailTrackingShown(null)
                wish is Wish.ShowSettings -> News.SettingsShown
                wish is Wish.ShowMoreFeatures -> News.MoreFeaturesShown
                else -> null
            }

        private fun AppBundle.toNews(): News? =
            when (this) {
                is AppBundle.ActivityBundle -> News.ActivityShown(activityId, activityType, notificationType)
                is AppBundle.AgendaBundle -> News.AgendaShown
                is AppBundle.ContactBundle -> News.ContactShown(contactId)
                is AppBundle.EmailTrackingBundle -> News.EmailTrackingShown(messageId)
                is AppBundle.LiveProfileBundle -> News.LiveProfileShown(url)
                is AppBundle.MessageTrackingBundle -> News.MessageTrackingShown(trackedId, messageId, subject)
                is AppBundle.VCardBundle -> News.ContactsShown(uri)
                is AppBundle.WebformBundle -> News.WebformShown(webformId, responseId)
                // Publishes nothing, which covers the AppBundleShown that the open flow emits when
                // no bundle was waiting.
                AppBundle.EmptyBundle -> null
            }
    }

    // Each wish becomes one stream of effects. Failures that reach the end are turned into
    // ErrorOccurred by the project's onError helper, and every effect is delivered on the main
    // thread.
    class Actor(
        private val getSessionUseCase: GetSessionUseCase,
        private val handleNotificationUseCase: HandleNotificationUseCase,
        private val getEmailVerificationDueStatusUseCase: GetEmailVerificationDueStatusUseCase,
        private val resendEmailVerificationCodeUseCase: ResendEmailVerificationCodeUseCase,
        private val getAuthEventsUseCase: GetAuthEventsUseCase,
        private val checkOneSignalSubscriptionUseCase: CheckOneSignalSubscriptionUseCase,
        private val showPushConfirmationUseCase: ShowPushConfirmationUseCase,
        private val changePushConfigurationUseCase: ChangePushConfigurationUseCase,
        private val changePushConfigurationLaterUseCase: ChangePushConfigurationLaterUseCase,
        private val initPushConfigurationUseCase: InitPushConfigurationUseCase,
        private val getMainNavigationMenuUseCase: GetMainNavigationMenuUseCase,
        private val scanBusinessCardUseCase: ScanBusinessCardUseCase,
        private val changeEnvironmentUseCase: ChangeEnvironmentUseCase,
        private val logOutUseCase: LogOutUseCase,
        private val rxPermission: RxPermission,
    ) : (State, Wish) -> Observable<Effect> {

        override fun invoke(state: State, wish: Wish): Observable<Effect> =
            when (wish) {
                Wish.LoadNavigationItems -> loadNavigationItems()
                Wish.ObserveAuthEvents -> observeAuthEvents()
                // openApp reads state.appBundle once, when the open begins, and emits AppOpened
                // and LoadingStarted, then SessionLoaded and AppBundleShown for that bundle. A
                // failing notification call is ignored, and any error of the session read turns
                // into SessionMissing, so opening never ends in ErrorOccurred.
                Wish.OpenApp -> openApp(state)
                is Wish.HandleAppBundle -> handleAppBundle(state, wish.appBundle)
                is Wish.ChangeScreen -> Observable.just<Effect>(Effect.ScreenChanged(wish.screen))
                Wish.EnablePushNotifications -> enablePushNotifications()
                // Postpones the opt-in through its use case, then hides the dialog; the cancel
                // wish below hides it without any call.
                Wish.DisablePushNotifications -> changePushConfigurationLaterUseCase.invoke()
                    .andThen(Observable.just<Effect>(Effect.PushConfirmationHidden))
                Wish.CancelPushNotificationsConfirmation -> Observable.just<Effect>(Effect.PushConfirmationHidden)
                // LoadingStarted comes first; EmailVerificationSent then clears isLoading and
                // marks the code as sent.
                Wish.ResendEmailVerificationCode -> resendEmailVerificationCodeUseCase()
                    .andThen(Observable.just<Effect>(Effect.EmailVerificationSent))
                    .startWith(Effect.LoadingStarted)
                // The auth event SignedOut that the use case sends publishes the sign-in screen.
                Wish.SignOut -> logOutUseCase.invoke().andThen(Observable.just<Effect>(Effect.NoEffect))
                // Tab clicks change nothing in State; the NoEffect lets NewsPublisher publish the
                // tab's screen from the wish.
                Wish.ShowAgenda,
                Wish.ShowWorkflowLeads,
                Wish.ShowContacts,
                Wish.ShowDeals,
                Wish.ShowWebforms,
                Wish.ShowTasks,
                Wish.ShowEmailTracking,
                Wish.ShowSettings,
                Wish.ShowMoreFeatures -> Observable.just<Effect>(Effect.NoEffect)
                is Wish.ScanBusinessCard -> verifyScanningBusinessCardPermissions(wish.registryOwner)
                // These only show or hide the switcher. The environment switch below emits
                // EnvironmentChanged only after its use case completes, so a failed switch keeps
                // the current environment and the switcher open.
                Wish.ShowEnvironments -> Observable.just<Effect>(Effect.EnvironmentsVisibilityChanged(true))
                Wish.HideEnvironments -> Observable.just<Effect>(Effect.EnvironmentsVisibilityChanged(false))
                is Wish.ChangeEnvironment -> changeEnvironmentUseCase.invoke(wish.environment)
                    .andThen(Observable.just<Effect>(Effect.EnvironmentChanged(wish.environment)))
            }.onError(Effect.ClearErrors) { error ->
                Effect.ErrorOccurred(error)
            }.observeOn(AndroidSchedulers.mainThread())

        /**
         * Every list the use case sends replaces navigationItems.
         */
        private fun loadNavigationItems(): Observable<Effect> =
            getMainNavigationMenuUseCase().map<Effect> { Effect.NavigationItemsLoaded(it) }

        /**
         * flatMap lets the follow-up of one sign-in run alongside later events instead of queueing
         * them.
         */
        private fun observeAuthEvents(): Observable<Effect> =
            getAuthEventsUseCase().flatMap { event ->
                when (event) {
                    // UserSignedIn is emitted before the follow-up, so AppUsed is published before
                    // any verification or push effect.
                    AuthEvent.SignedIn -> Observable.just<Effect>(Effect.UserSignedIn)
                        .concatWith(afterSignIn())
                    AuthEvent.SignedOut -> Observable.just<Effect>(Effect.UserSignedOut)
                }
            }

        /**
         * A session that can't be restored (no stored account, or the server refuses the token)
         * opens the sign-in screen. A restored one opens the agenda, then the kept bundle, then
         * checks e-mail verification and the push opt-in.
         */
        private fun openApp(state: State): Observable<Effect> =
            getSessionUseCase()
                .toObservable()
                .flatMap { session ->
                    Observable.just<Effect>(
                        Effect.SessionLoaded(session.user, state.appBundle),
                        Effect.AppBundleShown(state.appBundle)
                    ).concatWith(
                        handleNotificationUseCase(state.appBundle.notificationType())
                            .onErrorComplete()
                            .andThen(afterSignIn())
                            .onErrorResumeNext(Observable.empty<Effect>())
                    )
                }
                .onErrorResumeNext { _: Throwable -> Observable.just<Effect>(Effect.SessionMissing) }
                .startWith(Observable.just<Effect>(Effect.AppOpened, Effect.LoadingStarted))

        /**
         * Every failure in here is dropped. A failed verification read emits nothing, a failed
         * push init still goes on to the opt-in check, and a failed opt-in or subscription check
         * ends the stream quietly. So these steps never turn a sign-in or an open into
         * ErrorOccurred.
         */
        private fun afterSignIn(): Observable<Effect> =
            getEmailVerificationDueStatusUseCase()
                .map<Effect> { Effect.EmailVerificationStatusLoaded(it) }
                .toObservable()
                .onErrorResumeNext(Observable.empty<Effect>())
                .concatWith(
                    initPushConfigurationUseCase.invoke()
                        .onErrorComplete()
                        .andThen(showPushConfirmationUseCase().toObservable())
                        .flatMap { visible ->
                            if (visible) {
                                // The opt-in dialog is shown, and the subscription is not checked
                                // on this path.
                                Observable.just<Effect>(Effect.PushConfirmationLoaded(true))
                            } else {
                                // The opt-in is not due: the device's push subscription is kept
                                // in step with the signed-in account.
                                checkOneSignalSubscriptionUseCase.invoke()
                                    .ignoreElement()
                                    .andThen(Observable.just<Effect>(Effect.NoEffect))
                            }
                        }
                        .onErrorResumeNext(Observable.empty<Effect>())
                )

        /**
         * Before the session is restored a bundle is kept and shown with it; afterwards it is shown
         * at once.
         */
        private fun handleAppBundle(state: State, appBundle: AppBundle): Observable<Effect> =
            if (state.user == null) {
                // With no user yet, the bundle only waits in State; the open flow or the
                // PostProcessor shows it later.
                Observable.just<Effect>(Effect.AppBundleKept(appBundle))
            } else {
                // The notification step runs before the screen is published; AppBundleShown then
                // clears appBundle, and NewsPublisher maps the bundle to its screen.
                handleNotificationUseCase(appBundle.notificationType())
                    .andThen(Observable.just<Effect>(Effect.AppBundleShown(appBundle)))
            }

        /**
         * Only activity and agenda bundles carry a notification type; every other bundle gives
         * null.
         */
        private fun AppBundle.notificationType(): NotificationType? =
            when (this) {
                is AppBundle.ActivityBundle -> notificationType
                is AppBundle.AgendaBundle -> notificationType
                else -> null
            }

        /**
         * From Android 13 posting notifications needs the runtime permission; without it the
         * configuration is left as it is and the view asks for the permission.
         */
        private fun enablePushNotifications(): Observable<Effect> {
            // Built once and used by both grant paths: LoadingStarted comes first, and
            // PushConfirmationHidden clears isLoading when the change completes.
            val enable = changePushConfigurationUseCase.invoke(true, true)
                .andThen(Observable.just<Effect>(Effect.PushConfirmationHidden))
                .startWith(Effect.LoadingStarted)
            // The system permission dialog is shown only on Android 13 and later, and only when
            // the permission is not yet held.
            return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                rxPermission.isGranted(Manifest.permission.POST_NOTIFICATIONS)
            ) {
                enable
            } else {
                rxPermission.request(Manifest.permission.POST_NOTIFICATIONS)
                    .flatMapObservable { permission ->
                        if (rxPermission.isGranted(permission.name())) {
                            enable
                        } else {
                            // The push configuration stays unchanged; the Reducer swaps the opt-in
                            // dialog for the permission notice.
                            Observable.just<Effect>(Effect.NotificationsPermissionRequired)
                        }
                    }
            }
        }

        /**
         * Scans at once if the camera permission is held, otherwise asks for it first. A refusal
         * becomes CameraPermissionRequiredError, which the error mapping in invoke turns into
         * ErrorOccurred.
         */
        private fun verifyScanningBusinessCardPermissions(registryOwner: ActivityResultRegistryOwner): Observable<Effect> =
            if (rxPermission.isGranted(Manifest.permission.CAMERA)) {
                scanBusinessCard(registryOwner)
            } else {
                rxPermission.request(Manifest.permission.CAMERA)
                    .flatMapObservable { permission ->
                        if (rxPermission.isGranted(permission.name())) {
                            scanBusinessCard(registryOwner)
                        } else {
                            Observable.error(CameraPermissionRequiredError())
                        }
                    }
            }

        /**
         * A picture that was not taken (NoSuchElementException) only ends the loading.
         */
        private fun scanBusinessCard(registryOwner: ActivityResultRegistryOwner): Observable<Effect> =
            scanBusinessCardUseCase(registryOwner)
                .toObservable()
                .map<Effect> { Effect.BusinessCardScanned(it.first, it.second) }
                .onErrorResumeNext { error: Throwable ->
                    if (error is NoSuchElementException) {
                        Observable.just<Effect>(Effect.LoadingFinished)
                    } else {
                        // Any other failure passes on and ends as ErrorOccurred, which also clears
                        // isLoading.
                        Observable.error<Effect>(error)
                    }
                }
                .startWith(Effect.BusinessCardScannerStarted)
    }
}
