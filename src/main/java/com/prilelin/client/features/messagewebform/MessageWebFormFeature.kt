/*
 * Drives a screen that shows a message-composing web form. It loads the form's address and the
 * user's message accounts, lets the user link an email account, picks files for the page's file
 * input, and asks for confirmation before closing. Actor turns each Wish into a stream of Effects
 * built from the use cases. Reducer folds each Effect into the immutable State, and NewsPublisher
 * turns two Effects into one-off News. Bootstrapper queues both loading wishes at start, so the
 * initial State must already hold the receiver, recipients, subject, message, messageId and action
 * type that the form URL is built from.
 */
package com.prilelin.client.features.messagewebform

import android.Manifest
import android.net.Uri
import android.os.Build
import android.webkit.ValueCallback
import androidx.activity.result.ActivityResultRegistryOwner
import com.badoo.mvicore.feature.ActorReducerFeature
import com.prilelin.client.common.vendor.rxjava.onError
import com.prilelin.client.domain.entities.MessageActionType
import com.prilelin.client.domain.entities.MessagesAccountEntity
import com.prilelin.client.domain.entities.ParticipantEntity
import com.prilelin.client.domain.entities.RelatedContactEntity
import com.prilelin.client.domain.errors.StoragePermissionRequiredError
import com.prilelin.client.domain.usecases.ChooseFileUseCase
import com.prilelin.client.domain.usecases.GetMessageFormUrlUseCase
import com.prilelin.client.domain.usecases.GetMessagesAccountsUseCase
import com.prilelin.client.domain.usecases.ShowWebUrlUseCase
import com.vanniktech.rxpermission.RxPermission
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * Builds the Actor from the use cases and the permission helper. Bootstrapper, Reducer and
 * NewsPublisher are stateless objects shared by every instance.
 */
class MessageWebFormFeature(
    initialState: State,
    getMessageFormUrlUseCase: GetMessageFormUrlUseCase,
    getMessagesAccountsUseCase: GetMessagesAccountsUseCase,
    showWebUrlUseCase: ShowWebUrlUseCase,
    chooseFileUseCase: ChooseFileUseCase,
    rxPermission: RxPermission,
) : ActorReducerFeature<MessageWebFormFeature.Wish, MessageWebFormFeature.Effect, MessageWebFormFeature.State, MessageWebFormFeature.News>(
    initialState = initialState,
    bootstrapper = Bootstrapper,
    actor = Actor(
        getMessageFormUrlUseCase = getMessageFormUrlUseCase,
        getMessagesAccountsUseCase = getMessagesAccountsUseCase,
        showWebUrlUseCase = showWebUrlUseCase,
        chooseFileUseCase = chooseFileUseCase,
        rxPermission = rxPermission
    ),
    reducer = Reducer,
    newsPublisher = NewsPublisher
) {

    /**
     * Emits the form-URL wish before the accounts wish, and each then runs through Actor like a
     * wish from the view.
     */
    object Bootstrapper : () -> Observable<Wish> {
        override fun invoke(): Observable<Wish> {
            return Observable.fromArray(
                Wish.LoadMessageFormUrl,
                Wish.LoadMessagesAccounts,
            )
        }
    }

    class Actor(
        private val getMessageFormUrlUseCase: GetMessageFormUrlUseCase,
        private val getMessagesAccountsUseCase: GetMessagesAccountsUseCase,
        private val showWebUrlUseCase: ShowWebUrlUseCase,
        private val chooseFileUseCase: ChooseFileUseCase,
        private val rxPermission: RxPermission,
    ) : (State, Wish) -> Observable<out Effect> {
        /**
         * Each branch's stream is wrapped by onError, which is given ClearErrors and an
         * ErrorOccurred builder. It is then observed on the Android main thread, so the reducer
         * gets effects there whichever thread the use cases emit on.
         */
        override fun invoke(state: State, wish: Wish): Observable<out Effect> =
            when (wish) {
                is Wish.LoadMessageFormUrl -> loadMessageFormUrl(state)
                is Wish.LoadMessagesAccounts -> loadMessagesAccounts()
                is Wish.ConnectEmailAccount -> connectEmailAccount(state.connectEmailUrl)
                is Wish.CloseScreen -> showClosingFormConfirmation()
                is Wish.ConfirmClosingForm -> closeForm()
                is Wish.CancelClosingForm -> hideClosingFormConfirmation()
                is Wish.ResumeScreen -> resumeScreen()
                is Wish.PauseScreen -> pauseScreen()
                is Wish.ChooseFile -> chooseFile(wish.registryOwner, wish.filePathCallback)
            }.onError(
                clearErrorEffect = Effect.ClearErrors,
                errorEffect = Effect::ErrorOccurred
            ).observeOn(AndroidSchedulers.mainThread())

        /**
         * Takes its inputs from the current State. LoadingStarted goes out first, but the loaded
         * effect does not clear isLoading, which stays true until MessagesAccountsLoaded or
         * ErrorOccurred is reduced.
         */
        private fun loadMessageFormUrl(state: State): Observable<Effect> =
            getMessageFormUrlUseCase(
                receiver = state.receiver,
                recipients = state.recipients,
                subject = state.subject,
                message = state.message,
                messageId = state.messageId,
                actionType = state.actionType
            )
                .toObservable()
                .map<Effect> { (formUrl, connectEmailUrl) ->
                    Effect.MessageFormUrlLoaded(
                        formUrl = formUrl,
                        connectEmailUrl = connectEmailUrl,
                    )
                }
                .startWith(Effect.LoadingStarted)

        /**
         * Emits LoadingStarted and then the account list. The reducer then clears isLoading and
         * takes the first account as sender.
         */
        private fun loadMessagesAccounts(): Observable<Effect> =
            getMessagesAccountsUseCase()
                .toObservable()
                .map<Effect> { Effect.MessagesAccountsLoaded(it) }
                .startWith(Effect.LoadingStarted)

        /**
         * connectEmailUrl stays null until MessageFormUrlLoaded has been reduced, so a tap before
         * that gives a single NoEffect and opens nothing. With a URL, NoEffect is emitted at once
         * and again when the web page call completes, and neither one changes State.
         */
        private fun connectEmailAccount(connectEmailUrl: String?): Observable<Effect> =
            connectEmailUrl?.let { url ->
                showWebUrlUseCase(url)
                    .andThen(Observable.just<Effect>(Effect.NoEffect))
                    .startWith(Effect.NoEffect)
            } ?: noEffect()

        /**
         * The reducer sets wantCloseForm back to false, and NewsPublisher turns this effect into
         * BackClicked.
         */
        private fun closeForm(): Observable<Effect> =
            Observable.just(Effect.ScreenClosed)

        /**
         * Both resumed and paused are only ever set to true, here and in pauseScreen. After one
         * resume and one pause, both stay true.
         */
        private fun resumeScreen(): Observable<Effect> =
            Observable.just(Effect.ScreenResumed)

        private fun pauseScreen(): Observable<Effect> =
            Observable.just(Effect.ScreenPaused)

        /**
         * CloseScreen only raises the confirmation. The screen closes only after
         * ConfirmClosingForm, and CancelClosingForm hides the prompt again.
         */
        private fun showClosingFormConfirmation(): Observable<Effect> =
            Observable.just(Effect.ClosingFormConfirmationShown)

        private fun hideClosingFormConfirmation(): Observable<Effect> =
            Observable.just(Effect.ClosingFormConfirmationHidden)

        /**
         * Below Android 11 (API 30), both storage permissions must be granted. If either is
         * missing, both are requested together and toList waits for every answer, so the picker
         * opens only after all replies and a recheck with isGranted.
         */
        private fun chooseFile(
            registryOwner: ActivityResultRegistryOwner,
            filePathCallback: ValueCallback<Array<Uri>>?
        ): Observable<Effect> {
            // From API 30 on, the picker opens with no storage permission check.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                chooseFileObservable(registryOwner, filePathCallback)
            else
                if (rxPermission.isGranted(Manifest.permission.READ_EXTERNAL_STORAGE) && rxPermission.isGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                    // When both permissions are already granted, no prompt is shown.
                    chooseFileObservable(registryOwner, filePathCallback)
                else
                    rxPermission.requestEach(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE).toList().flatMapObservable { permissions ->
                        if (permissions.all { rxPermission.isGranted(it.name()) })
                            // All emitted permissions are checked together. A denied one turns
                            // into StoragePermissionRequiredError, which the onError wrapping
                            // reports.
                            chooseFileObservable(registryOwner, filePathCallback)
                        else {
                            // Releases the WebView's pending callback before failing, the same way
                            // chooseFileObservable does when no file comes back.
                            filePathCallback?.onReceiveValue(null)
                            Observable.error<Effect>(StoragePermissionRequiredError())
                        }
                    }
        }

        /**
         * When the use case ends without a pair, only the null release runs and no FileChosen
         * follows. On every path here and in chooseFile, the callback is called at most once.
         */
        private fun chooseFileObservable(
            registryOwner: ActivityResultRegistryOwner,
            filePathCallback: ValueCallback<Array<Uri>>?
        ): Observable<Effect> {
            // The leading NoEffect makes the stream emit at once, before the picker returns. A
            // closed picker or a failed copy hands the WebView null, so its file input works again.
            return chooseFileUseCase(registryOwner)
                .doOnEvent { pair, _ -> if (pair == null) filePathCallback?.onReceiveValue(null) }
                .flatMapObservable { pair ->
                    val (filePath, uri) = pair
                    // The WebView callback takes an array, so the single URI is wrapped in a
                    // one-element array.
                    filePathCallback?.onReceiveValue(arrayOf(uri))
                    // The reducer returns State unchanged for FileChosen, so the path is not kept
                    // in State.
                    Observable.just<Effect>(Effect.FileChosen(filePath))
                }
                .startWith(Effect.NoEffect)
        }

        /**
         * Used when a wish has nothing to do. The reducer returns State as it is for NoEffect.
         */
        private fun noEffect(): Observable<Effect> =
            Observable.just(Effect.NoEffect)
    }

    object Reducer : (State, Effect) -> State {
        /**
         * Each branch either returns State or copies it with the named fields changed.
         * LoadingStarted sets isLoading on each load, and only MessagesAccountsLoaded or
         * ErrorOccurred clear it.
         */
        override fun invoke(state: State, effect: Effect): State =
            when (effect) {
                is Effect.NoEffect -> state
                is Effect.LoadingStarted -> state.copy(isLoading = true)
                is Effect.ScreenClosed -> state.copy(wantCloseForm = false)
                is Effect.ScreenResumed -> state.copy(resumed = true)
                is Effect.ScreenPaused -> state.copy(paused = true)
                is Effect.ClosingFormConfirmationShown -> state.copy(wantCloseForm = true)
                is Effect.ClosingFormConfirmationHidden -> state.copy(wantCloseForm = false)
                is Effect.MessageFormUrlLoaded ->
                    state.copy(
                        messageFormUrl = effect.formUrl,
                        connectEmailUrl = effect.connectEmailUrl,
                    )
                is Effect.MessagesAccountsLoaded ->
                    state.copy(
                        sender = effect.accounts.firstOrNull(),
                        accounts = effect.accounts,
                        isLoading = false,
                        // keeps a recipient only if no account has the same identifier
                        recipients = state.recipients.filter {
                            // Example: with accounts whose identifiers are "a" and "b", a
                            // recipient with externalId "a" is dropped because "a" matches. With
                            // no accounts, every recipient is kept.
                            effect.accounts.none { account -> account.identifier == it.externalId }
                        }
                    )
                is Effect.FileChosen -> state
                is Effect.ErrorOccurred -> state.copy(error = effect.error, isLoading = false)
                is Effect.ClearErrors -> state.copy(error = null)
            }
    }

    object NewsPublisher : (Wish, Effect, State) -> News? {
        /**
         * The wish and state are ignored. Every MessageFormUrlLoaded sends MessageFormShown,
         * including a repeated load.
         */
        override fun invoke(wish: Wish, effect: Effect, state: State): News? =
            when (effect) {
                is Effect.MessageFormUrlLoaded -> News.MessageFormShown
                is Effect.ScreenClosed -> News.BackClicked
                else -> null
            }
    }

    /**
     * Only actionType has no default, so the creator must supply it along with the message inputs
     * that loadMessageFormUrl reads.
     */
    data class State(
        val actionType: MessageActionType,
        val messageFormUrl: String? = null,
        val connectEmailUrl: String? = null,
        val sender: MessagesAccountEntity? = null,
        val receiver: RelatedContactEntity? = null,
        val subject: String? = null,
        val message: String? = null,
        val messageId: String? = null,
        val recipients: List<ParticipantEntity> = emptyList(),
        val accounts: List<MessagesAccountEntity> = emptyList(),
        val wantCloseForm: Boolean = false,
        val resumed: Boolean = false,
        val paused: Boolean = false,
        val isLoading: Boolean = false,
        val error: Throwable? = null,
    )

    sealed class News {
        data object MessageFormShown : News()
        data object BackClicked : News()
    }

    sealed class Wish {
        data object LoadMessageFormUrl : Wish()
        data object LoadMessagesAccounts : Wish()
        data object ConnectEmailAccount : Wish()
        data object CloseScreen : Wish()
        data object ConfirmClosingForm : Wish()
        data object CancelClosingForm : Wish()
        data object ResumeScreen : Wish()
        data object PauseScreen : Wish()
        /**
         * Carries the activity-result owner that the picker needs and the WebView's file callback,
         * which may be null.
         */
        data class ChooseFile(
            val registryOwner: ActivityResultRegistryOwner,
            val filePathCallback: ValueCallback<Array<Uri>>?
        ) : Wish()
    }

    sealed class Effect {
        data object NoEffect : Effect()
        data object LoadingStarted : Effect()

        /**
         * connectEmailUrl is non-null here, so once this effect is reduced, State.connectEmailUrl
         * is set and ConnectEmailAccount can open it.
         */
        data class MessageFormUrlLoaded(
            val formUrl: String,
            val connectEmailUrl: String,
        ) : Effect()

        /**
         * The first entry becomes the sender. An empty list gives a null sender and keeps every
         * recipient.
         */
        data class MessagesAccountsLoaded(
            val accounts: List<MessagesAccountEntity>,
        ) : Effect()

        data class FileChosen(val filePath: String) : Effect()
        data object ScreenClosed : Effect()
        data object ScreenResumed : Effect()
        data object ScreenPaused : Effect()
        data object ClosingFormConfirmationShown : Effect()
        data object ClosingFormConfirmationHidden : Effect()
        /**
         * Stores the throwable and clears isLoading. ClearErrors later sets error back to null.
         */
        data class ErrorOccurred(val error: Throwable) : Effect()
        data object ClearErrors : Effect()
    }
}
