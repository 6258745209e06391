/*
 * Runs the settings screen as an mvicore feature. Each Wish goes straight to the Actor, which
 * turns it into a stream of Effects from use cases or runtime permission requests, and the Reducer
 * folds those Effects into an immutable State. At start the Bootstrapper sends three load wishes,
 * so messages settings, accounts and the app version are fetched as soon as the feature is built.
 * Editing the default email or its tracking flag emits MessagesSettingsUpdated; the PostProcessor
 * answers that with UpdateMessagesSettings, so the Actor then saves whatever settings the State
 * holds. The NewsPublisher reports back navigation, notifications and a granted contact import as
 * one-off News.
 */
package com.prilelin.client.features.settings

import android.Manifest
import android.os.Build
import androidx.activity.result.ActivityResultRegistryOwner
import com.badoo.mvicore.feature.BaseFeature
import com.prilelin.client.common.vendor.rxjava.onError
import com.prilelin.client.domain.entities.ActivityAlertType
import com.prilelin.client.domain.entities.MessagesAccountEntity
import com.prilelin.client.domain.entities.MessagesSettingsEntity
import com.prilelin.client.domain.entities.NotificationSettingsEntity
import com.prilelin.client.domain.errors.ContactPermissionRequiredError
import com.prilelin.client.domain.errors.StoragePermissionRequiredError
import com.prilelin.client.domain.usecases.GetAppVersionUseCase
import com.prilelin.client.domain.usecases.GetMessagesAccountsUseCase
import com.prilelin.client.domain.usecases.GetMessagesSettingsUseCase
import com.prilelin.client.domain.usecases.ShowContactUsUseCase
import com.prilelin.client.domain.usecases.ShowWebUrlUseCase
import com.prilelin.client.domain.usecases.UpdateMessagesSettingsUseCase
import com.vanniktech.rxpermission.RxPermission
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * Wish serves as both the wish and the action type, so wishToAction is the identity. This also
 * lets the Bootstrapper and PostProcessor issue Wishes that pass through the same Actor. The use
 * cases and RxPermission go only to the Actor; every other part is a stateless object.
 */
class SettingsFeature(
    getMessagesSettingsUseCase: GetMessagesSettingsUseCase,
    getMessagesAccountsUseCase: GetMessagesAccountsUseCase,
    updateMessagesSettingsUseCase: UpdateMessagesSettingsUseCase,
    showWebUrlUseCase: ShowWebUrlUseCase,
    showContactUsUseCase: ShowContactUsUseCase,
    getAppVersionUseCase: GetAppVersionUseCase,
    rxPermission: RxPermission
) : BaseFeature<SettingsFeature.Wish, SettingsFeature.Wish, SettingsFeature.Effect, SettingsFeature.State, SettingsFeature.News>(
    initialState = SettingsFeature.State(),
    bootstrapper = SettingsFeature.Bootstrapper,
    wishToAction = { it },
    actor = SettingsFeature.Actor(
        getMessagesSettingsUseCase,
        getMessagesAccountsUseCase,
        updateMessagesSettingsUseCase,
        showWebUrlUseCase,
        showContactUsUseCase,
        getAppVersionUseCase,
        rxPermission
    ),
    reducer = SettingsFeature.Reducer,
    postProcessor = SettingsFeature.PostProcessor,
    newsPublisher = SettingsFeature.NewsPublisher
) {

    // Holds every side effect of the feature. It reads the current State only to pick up
    // messagesSettings, either to save them or to build an edited copy.
    @Suppress("LongParameterList")
    class Actor(
        private val getMessagesSettingsUseCase: GetMessagesSettingsUseCase,
        private val getMessagesAccountsUseCase: GetMessagesAccountsUseCase,
        private val updateMessagesSettingsUseCase: UpdateMessagesSettingsUseCase,
        private val showWebUrlUseCase: ShowWebUrlUseCase,
        private val showContactUsUseCase: ShowContactUsUseCase,
        private val getAppVersionUseCase: GetAppVersionUseCase,
        private val rxPermission: RxPermission
    ) : (SettingsFeature.State, SettingsFeature.Wish) -> Observable<out SettingsFeature.Effect> {
        override operator fun invoke(
            state: SettingsFeature.State,
            wish: SettingsFeature.Wish
        ): Observable<SettingsFeature.Effect> {
            // The when covers the sealed Wish, so a new Wish subtype needs a branch here.
            // NavigateBack and ShowNotifications map to NoEffect because their only outcome is
            // News, which the NewsPublisher derives from the wish itself.
            val result = when (wish) {
                is SettingsFeature.Wish.LoadMessagesSettings -> loadMessagesSettings()
                is SettingsFeature.Wish.LoadMessagesAccounts -> loadMessagesAccounts()
                is SettingsFeature.Wish.LoadAppVersion -> loadAppVersion()
                is SettingsFeature.Wish.NavigateBack -> noEffect()
                is SettingsFeature.Wish.UpdateMessagesSettings -> updateMessagesSettings(state)
                is SettingsFeature.Wish.ShowImportContacts ->
                    showImportContacts(wish.registryOwner)
                is SettingsFeature.Wish.ShowNotifications -> noEffect()

                is SettingsFeature.Wish.ShowEmails -> showEmails()
                is SettingsFeature.Wish.ChangeDefaultEmail ->
                    changeDefaultEmail(wish.email, state)
                is SettingsFeature.Wish.ChangeDefaultEmailTracking -> changeDefaultEmailTracking(wish.value, state)
                is SettingsFeature.Wish.HideEmails -> hideEmails()

                is SettingsFeature.Wish.ShowContactUs -> showContactUs()
                is SettingsFeature.Wish.ShowFaq -> showFaq()
                is SettingsFeature.Wish.ShowPrivacyPolicy -> showPrivacyPolicy()
                is SettingsFeature.Wish.ShowTermsOfService -> showTermsOfService()
            }
            // Each branch's stream, including errors such as ContactPermissionRequiredError, goes
            // through the project's onError helper with ClearErrors and a mapper to ErrorOccurred.
            // The results are then observed on the Android main thread, so the Reducer gets them
            // there.
            return result
                .onError(SettingsFeature.Effect.ClearErrors) { error ->
                    SettingsFeature.Effect.ErrorOccurred(error)
                }
                .observeOn(AndroidSchedulers.mainThread())
        }

        /**
         * This use case already returns an Observable, so each value it emits becomes its own
         * MessagesSettingsLoaded and replaces the stored settings. The leading NoEffect is emitted
         * on subscription and leaves State unchanged.
         */
        private fun loadMessagesSettings(): Observable<SettingsFeature.Effect> {
            return getMessagesSettingsUseCase.invoke()
                .map<SettingsFeature.Effect> { settings -> SettingsFeature.Effect.MessagesSettingsLoaded(settings) }
                .startWith(SettingsFeature.Effect.NoEffect)
        }

        /**
         * The result is converted to an Observable to fit the Actor's return type. The accounts
         * list replaces State.accounts as a whole, even when it is empty.
         */
        private fun loadMessagesAccounts(): Observable<SettingsFeature.Effect> {
            return getMessagesAccountsUseCase.invoke()
                .toObservable()
                .map<SettingsFeature.Effect> { accounts -> SettingsFeature.Effect.MessagesAccountsLoaded(accounts) }
                .startWith(SettingsFeature.Effect.NoEffect)
        }

        /**
         * Same shape as the accounts load: NoEffect first, then AppVersionLoaded with the string
         * the use case returns.
         */
        private fun loadAppVersion(): Observable<SettingsFeature.Effect> {
            return getAppVersionUseCase.invoke()
                .toObservable()
                .map<SettingsFeature.Effect> { version -> SettingsFeature.Effect.AppVersionLoaded(version) }
                .startWith(SettingsFeature.Effect.NoEffect)
        }

        /**
         * Saves the settings currently in State; after a MessagesSettingsUpdated these are the
         * edited copy the Reducer just stored. NoEffect is emitted once before the save starts and
         * once after it completes, and a failed save ends the stream with an error. While settings
         * are still null, nothing is written.
         */
        private fun updateMessagesSettings(state: SettingsFeature.State): Observable<SettingsFeature.Effect> =
            state.messagesSettings?.let { settings ->
                updateMessagesSettingsUseCase.invoke(settings)
                    .andThen(Observable.just<SettingsFeature.Effect>(SettingsFeature.Effect.NoEffect))
                    .startWith(SettingsFeature.Effect.NoEffect)
            } ?: noEffect()

        /**
         * Picks the permission set by platform level. On success it emits a single
         * ImportContactsShown, which the NewsPublisher turns into ImportContactsClicked.
         */
        private fun showImportContacts(
            @Suppress("UNUSED_PARAMETER") registryOwner: ActivityResultRegistryOwner
        ): Observable<SettingsFeature.Effect> {
            // From Android 11 on only the contacts permissions are requested
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                requestContactsPermissions()
            } else {
                // Below Android 11, storage access is requested alongside contacts access, and all
                // four permissions are checked together.
                val permissions = listOf(
                    Manifest.permission.READ_CONTACTS,
                    Manifest.permission.WRITE_CONTACTS,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
                // all() stops at the first permission that is not granted. If every one is
                // granted, no request is made.
                val permissionsGranted = permissions.all { rxPermission.isGranted(it) }
                // Example: contacts are granted but READ_EXTERNAL_STORAGE is missing, so the check
                // is false and all four are requested again, with toList waiting for four results.
                // If storage is still refused afterwards, the stream errors with
                // ContactPermissionRequiredError.
                if (!permissionsGranted) {
                    // requestEach emits one result per permission. The results are collected, so
                    // ImportContactsShown is emitted once when all are granted, and any denial
                    // ends the stream with an error.
                    rxPermission.requestEach(
                        Manifest.permission.READ_CONTACTS,
                        Manifest.permission.WRITE_CONTACTS,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )
                        .toList()
                        .flatMapObservable { results ->
                            if (results.all { rxPermission.isGranted(it.name()) }) {
                                // Each result is judged by asking rxPermission again by the
                                // result's name, so what counts is the grant state after the
                                // request.
                                Observable.just<SettingsFeature.Effect>(SettingsFeature.Effect.ImportContactsShown)
                            } else {
                                // A refused storage permission also ends up as
                                // ContactPermissionRequiredError on this path. The error reaches
                                // the onError handling in invoke.
                                Observable.error<SettingsFeature.Effect>(ContactPermissionRequiredError())
                            }
                        }
                } else {
                    Observable.just(SettingsFeature.Effect.ImportContactsShown)
                }
            }
        }

        /**
         * Android 11 and later ask only for READ_CONTACTS and WRITE_CONTACTS, following the same
         * request, collect and check sequence as the older path.
         */
        private fun requestContactsPermissions(): Observable<SettingsFeature.Effect> {
            val permissions = listOf(
                Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS
            )
            val permissionsGranted = permissions.all { rxPermission.isGranted(it) }
            return if (!permissionsGranted) {
                // As above, a single ImportContactsShown once all are granted. A denial errors the
                // stream.
                rxPermission.requestEach(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
                    .toList()
                    .flatMapObservable { results ->
                        if (results.all { rxPermission.isGranted(it.name()) }) {
                            Observable.just<SettingsFeature.Effect>(SettingsFeature.Effect.ImportContactsShown)
                        } else {
                            Observable.error<SettingsFeature.Effect>(ContactPermissionRequiredError())
                        }
                    }
            } else {
                // Both permissions are already granted, so ImportContactsShown is emitted at once
                // without any request.
                Observable.just(SettingsFeature.Effect.ImportContactsShown)
            }
        }

        /**
         * Sets the flag to the requested value. With settings not loaded, this emits
         * MessagesSettingsUpdated(null), the Reducer keeps messagesSettings null, and the
         * follow-up save does nothing.
         */
        private fun changeDefaultEmailTracking(value: Boolean, state: SettingsFeature.State): Observable<SettingsFeature.Effect> =
            Observable.just(
                SettingsFeature.Effect.MessagesSettingsUpdated(
                    state.messagesSettings?.copy(
                        defaultEmailTracking = value
                    )
                )
            )

        /**
         * Opens the email list; the Reducer only sets emailsVisible to true.
         */
        private fun showEmails(): Observable<SettingsFeature.Effect> =
            Observable.just(SettingsFeature.Effect.EmailsShown)

        /**
         * Keeps the tracking flag and replaces only defaultEmail. Example: settings with
         * defaultEmail "a" and tracking true, plus ChangeDefaultEmail("b"), emit
         * MessagesSettingsUpdated with "b" and true. The Reducer stores it and sets emailsVisible
         * to false, closing the list, and the PostProcessor then issues UpdateMessagesSettings,
         * which saves it. Without loaded settings the copy is null.
         */
        private fun changeDefaultEmail(email: String, state: SettingsFeature.State): Observable<SettingsFeature.Effect> =
            Observable.just(
                SettingsFeature.Effect.MessagesSettingsUpdated(
                    state.messagesSettings?.copy(
                        defaultEmailTracking = state.messagesSettings.defaultEmailTracking,
                        defaultEmail = email
                    )
                )
            )

        private fun hideEmails(): Observable<SettingsFeature.Effect> =
            Observable.just(SettingsFeature.Effect.EmailsHidden)

        /**
         * Runs the contact use case. State does not change, since only NoEffect is emitted, once
         * before and once after the use case completes.
         */
        private fun showContactUs(): Observable<SettingsFeature.Effect> =
            showContactUsUseCase.invoke()
                .andThen(Observable.just<SettingsFeature.Effect>(SettingsFeature.Effect.NoEffect))
                .startWith(SettingsFeature.Effect.NoEffect)

        /**
         * Web pages open through ShowWebUrlUseCase with a fixed address. As with contact us, only
         * NoEffect reaches the Reducer, and failures flow into the error handling in invoke.
         */
        private fun showFaq(): Observable<SettingsFeature.Effect> =
            showWebUrlUseCase.invoke("http://support.crm.example/getting-started/android-app")
                .andThen(Observable.just<SettingsFeature.Effect>(SettingsFeature.Effect.NoEffect))
                .startWith(SettingsFeature.Effect.NoEffect)

        private fun showPrivacyPolicy(): Observable<SettingsFeature.Effect> =
            showWebUrlUseCase.invoke("http://www.crm.example/company/privacy")
                .andThen(Observable.just<SettingsFeature.Effect>(SettingsFeature.Effect.NoEffect))
                .startWith(SettingsFeature.Effect.NoEffect)

        private fun showTermsOfService(): Observable<SettingsFeature.Effect> =
            showWebUrlUseCase.invoke("http://www.crm.example/company/terms-of-service")
                .andThen(Observable.just<SettingsFeature.Effect>(SettingsFeature.Effect.NoEffect))
                .startWith(SettingsFeature.Effect.NoEffect)

        /**
         * A single NoEffect that completes at once. It is used where a wish has no state change or
         * nothing to save.
         */
        private fun noEffect(): Observable<SettingsFeature.Effect> =
            Observable.just(SettingsFeature.Effect.NoEffect)
    }

    // Emits the three load wishes in this order on start. Each one goes through the Actor exactly
    // like a user wish.
    object Bootstrapper : () -> Observable<out SettingsFeature.Wish> {
        override operator fun invoke(): Observable<SettingsFeature.Wish> {
            return Observable.fromArray(
                SettingsFeature.Wish.LoadMessagesSettings,
                SettingsFeature.Wish.LoadMessagesAccounts,
                SettingsFeature.Wish.LoadAppVersion
            )
        }
    }

    // Every settings change is followed by saving the settings
    object PostProcessor : (SettingsFeature.Wish, SettingsFeature.Effect, SettingsFeature.State) -> SettingsFeature.Wish? {
        /**
         * Only MessagesSettingsUpdated produces a follow-up; every other Effect returns null. The
         * follow-up wish yields only NoEffect, so a save never triggers another save.
         */
        override fun invoke(
            action: SettingsFeature.Wish,
            effect: SettingsFeature.Effect,
            state: SettingsFeature.State
        ): SettingsFeature.Wish? =
            when (effect) {
                is SettingsFeature.Effect.MessagesSettingsUpdated -> SettingsFeature.Wish.UpdateMessagesSettings
                else -> null
            }
    }

    // A pure function of State and Effect. ImportContactsShown leaves State as it is because its
    // only result is News. MessagesSettingsUpdated also hides the email list, so each edit closes
    // it. ErrorOccurred stores the error and clears isLoading.
    object Reducer : (SettingsFeature.State, SettingsFeature.Effect) -> SettingsFeature.State {
        override fun invoke(
            state: SettingsFeature.State,
            effect: SettingsFeature.Effect
        ): SettingsFeature.State =
            when (effect) {
                is SettingsFeature.Effect.NoEffect -> state

                is SettingsFeature.Effect.MessagesSettingsLoaded ->
                    state.copy(messagesSettings = effect.settings)

                is SettingsFeature.Effect.MessagesAccountsLoaded ->
                    state.copy(accounts = effect.accounts)

                is SettingsFeature.Effect.AppVersionLoaded ->
                    state.copy(appVersion = effect.appVersion)

                is SettingsFeature.Effect.MessagesSettingsUpdated ->
                    state.copy(messagesSettings = effect.settings, emailsVisible = false)

                is SettingsFeature.Effect.ImportContactsShown -> state

                is SettingsFeature.Effect.EmailsShown -> state.copy(emailsVisible = true)
                is SettingsFeature.Effect.EmailsHidden -> state.copy(emailsVisible = false)

                is SettingsFeature.Effect.LoadingStarted -> state.copy(isLoading = true)

                is SettingsFeature.Effect.ErrorOccurred ->
                    state.copy(error = effect.error, isLoading = false)

                is SettingsFeature.Effect.ClearErrors ->
                    state.copy(error = null)
            }
    }

    // The wish is checked first: NavigateBack and ShowNotifications publish News whatever Effect
    // came with them. For other wishes only ImportContactsShown publishes News; a denied
    // permission yields no News, only ErrorOccurred in State.
    object NewsPublisher : (SettingsFeature.Wish, SettingsFeature.Effect, SettingsFeature.State) -> SettingsFeature.News? {
        override fun invoke(
            wish: SettingsFeature.Wish,
            effect: SettingsFeature.Effect,
            state: SettingsFeature.State
        ): SettingsFeature.News? =
            when (wish) {
                is SettingsFeature.Wish.NavigateBack -> SettingsFeature.News.BackClicked
                is SettingsFeature.Wish.ShowNotifications ->
                    SettingsFeature.News.NotificationsClicked

                else -> when (effect) {
                    is SettingsFeature.Effect.ImportContactsShown ->
                        SettingsFeature.News.ImportContactsClicked

                    else -> null
                }
            }
    }

    // An immutable snapshot; the defaults mean nothing is loaded, there is no error and the email
    // list is hidden. messagesSettings stays null until MessagesSettingsLoaded arrives, and the
    // edit and save paths act only when it is not null.
    data class State(
        val notificationSettings: NotificationSettingsEntity? = null,
        val messagesSettings: MessagesSettingsEntity? = null,
        val accounts: List<MessagesAccountEntity> = emptyList(),
        val appVersion: String? = null,
        val selectedAlertType: ActivityAlertType? = null,
        val alertTimeBeforeVisible: Boolean = false,
        val alertAllDayEventTimeVisible: Boolean = false,
        val emailsVisible: Boolean = false,
        val isLoading: Boolean = false,
        val error: Throwable? = null
    )

    // These Wishes also serve as actions. User input, the Bootstrapper and the PostProcessor all
    // feed them into the Actor.
    sealed class Wish {
        class ChangeDefaultEmail(val email: String) : Wish()
        class ChangeDefaultEmailTracking(val value: Boolean) : Wish()
        object HideEmails : Wish()
        object LoadAppVersion : Wish()
        object LoadMessagesAccounts : Wish()
        object LoadMessagesSettings : Wish()
        object NavigateBack : Wish()
        object ShowContactUs : Wish()
        object ShowEmails : Wish()
        object ShowFaq : Wish()
        class ShowImportContacts(val registryOwner: ActivityResultRegistryOwner) : Wish()
        object ShowNotifications : Wish()
        object ShowPrivacyPolicy : Wish()
        object ShowTermsOfService : Wish()
        /**
         * Carries no data, because the Actor saves the settings found in State. The PostProcessor
         * issues it after each settings edit.
         */
        object UpdateMessagesSettings : Wish()
    }

    // Effects are the only input to the Reducer. NoEffect lets an Actor stream emit without
    // changing State.
    sealed class Effect {
        class AppVersionLoaded(val appVersion: String) : Effect()
        /**
         * Resets State.error to null and leaves isLoading untouched.
         */
        object ClearErrors : Effect()
        object EmailsHidden : Effect()
        object EmailsShown : Effect()
        class ErrorOccurred(val error: Throwable) : Effect()
        object ImportContactsShown : Effect()
        /**
         * The Reducer sets isLoading to true for this Effect. Within the Reducer, only
         * ErrorOccurred sets it back to false.
         */
        object LoadingStarted : Effect()
        class MessagesAccountsLoaded(val accounts: List<MessagesAccountEntity>) : Effect()
        class MessagesSettingsLoaded(val settings: MessagesSettingsEntity) : Effect()
        /**
         * The settings may be null, so an edit made before the settings load still passes through,
         * keeping State.messagesSettings null.
         */
        class MessagesSettingsUpdated(val settings: MessagesSettingsEntity?) : Effect()
        object NoEffect : Effect()
    }

    // One-off events for the screen; they are published, not kept in State.
    sealed class News {
        data object BackClicked : News()
        data object ImportContactsClicked : News()
        data object NotificationsClicked : News()
    }
}
