/*
 * Runs the message details screen as an MVICore feature. On start the Bootstrapper dispatches a
 * load and then a mark-as-read. Each wish is passed unchanged to the Actor as its action. The
 * Actor calls a use case and returns a stream of effects, delivered on the Android main thread.
 * The Reducer folds those effects into State. For every effect, the PostProcessor may dispatch a
 * follow-up wish and the NewsPublisher may emit one-shot News for navigation or for parent screens
 * to handle.
 */
package com.prilelin.client.features.messagedetails

import com.badoo.mvicore.feature.BaseFeature
import com.prilelin.client.common.vendor.rxjava.onError
import com.prilelin.client.domain.entities.AttachmentEntity
import com.prilelin.client.domain.entities.ContactEntity
import com.prilelin.client.domain.entities.MessageEntity
import com.prilelin.client.domain.entities.NewDealEntity
import com.prilelin.client.domain.entities.ParticipantEntity
import com.prilelin.client.domain.usecases.DeleteMessageUseCase
import com.prilelin.client.domain.usecases.GetMessageUseCase
import com.prilelin.client.domain.usecases.RemoveMessageImportantUseCase
import com.prilelin.client.domain.usecases.SetMessageImportantUseCase
import com.prilelin.client.domain.usecases.SetMessageReadUseCase
import com.prilelin.client.domain.usecases.ShowAttachmentUseCase

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

import java.util.concurrent.TimeUnit

import kotlinx.fromHtml

/**
 * Wish is used as both the wish and the action type, because wishToAction is the identity
 * function.
 */
class MessageDetailsFeature(
    initialState: State,
    getMessageUseCase: GetMessageUseCase,
    setMessageImportantUseCase: SetMessageImportantUseCase,
    removeMessageImportantUseCase: RemoveMessageImportantUseCase,
    setMessageReadUseCase: SetMessageReadUseCase,
    showAttachmentUseCase: ShowAttachmentUseCase,
    deleteMessageUseCase: DeleteMessageUseCase
) : BaseFeature<MessageDetailsFeature.Wish, MessageDetailsFeature.Wish, MessageDetailsFeature.Effect, MessageDetailsFeature.State, MessageDetailsFeature.News>(
    initialState = initialState,
    bootstrapper = Bootstrapper,
    wishToAction = { it },
    actor = Actor(getMessageUseCase, setMessageImportantUseCase, removeMessageImportantUseCase,
        setMessageReadUseCase, showAttachmentUseCase, deleteMessageUseCase),
    reducer = Reducer,
    postProcessor = PostProcessor,
    newsPublisher = NewsPublisher
) {
    // Only messageId is required up front. The Reducer never changes contact or deal, so they keep
    // whatever the initial state supplied. error stays set until a ClearErrors effect resets it.
    data class State(
        val messageId: String,
        val contact: ContactEntity? = null,
        val deal: NewDealEntity? = null,
        val subject: String? = null,
        val message: String? = null,
        val sentDate: String? = null,
        val sender: ParticipantEntity? = null,
        val participants: List<ParticipantEntity> = emptyList(),
        val attachments: List<AttachmentEntity> = emptyList(),
        val isImportant: Boolean = false,
        val optionsMenuVisible: Boolean = false,
        val canRemoveMessage: Boolean = false,
        val loadingAttachmentMessageVisible: Boolean = false,
        val isLoading: Boolean = false,
        val error: Throwable? = null
    )

    // Most of these are user actions on the screen. LoadMessage and SetMessageRead are also
    // dispatched by the Bootstrapper, and HideOptionsMenu is also dispatched by the PostProcessor.
    sealed class Wish {
        object LoadMessage : Wish()
        object SetMessageRead : Wish()
        object MarkMessageAsImportant : Wish()
        object CloseScreen : Wish()
        class ShowAttachment(val attachment: AttachmentEntity) : Wish()
        object ShowOptionsMenu : Wish()
        object HideOptionsMenu : Wish()
        object ReplyToMessage : Wish()
        object ReplyAllToMessage : Wish()
        object ForwardMessage : Wish()
        object DeleteMessage : Wish()
        object CreateTaskFromMessage : Wish()
    }

    // Every effect is produced by the Actor and consumed by the Reducer. NoEffect leaves State
    // untouched but still gives the PostProcessor and NewsPublisher a chance to run.
    sealed class Effect {
        object LoadingStarted : Effect()
        class MessageLoaded(val message: MessageEntity) : Effect()
        class ImportantChanged(val messageId: String, val isImportant: Boolean) : Effect()
        object OptionsMenuShown : Effect()
        object OptionsMenuHidden : Effect()
        object LoadingAttachmentMessageShown : Effect()
        object LoadingAttachmentMessageHidden : Effect()
        class MessageDeleted(val messageId: String) : Effect()
        object ClearErrors : Effect()
        class ErrorOccurred(val error: Throwable) : Effect()
        object NoEffect : Effect()
    }

    // Each news item carries just enough data for the receiver to act without reading State.
    sealed class News {
        object BackClicked : News()
        class ChangeMessageImportanceClicked(val messageId: String) : News()
        class ReplyMessageClicked(val messageId: String) : News()
        class ReplyAllMessageClicked(val messageId: String) : News()
        class ForwardMessageClicked(val messageId: String) : News()
        class DeleteMessageClicked(val messageId: String) : News()
        class TaskFromMessageCreated(val message: String?, val contact: ContactEntity?, val deal: NewDealEntity?) : News()
    }

    // fromArray emits LoadMessage before SetMessageRead, so the load's LoadingStarted is
    // dispatched before the read request starts.
    object Bootstrapper : () -> Observable<Wish> {
        override fun invoke(): Observable<Wish> {
            return Observable.fromArray(Wish.LoadMessage, Wish.SetMessageRead)
        }
    }

    class Actor(
        private val getMessageUseCase: GetMessageUseCase,
        private val setMessageImportantUseCase: SetMessageImportantUseCase,
        private val removeMessageImportantUseCase: RemoveMessageImportantUseCase,
        private val setMessageReadUseCase: SetMessageReadUseCase,
        private val showAttachmentUseCase: ShowAttachmentUseCase,
        private val deleteMessageUseCase: DeleteMessageUseCase
    ) : (State, Wish) -> Observable<Effect> {
        /**
         * Each wish is resolved against the State current when it arrives. For example,
         * MarkMessageAsImportant reads isImportant at that moment to decide which way to toggle.
         * Wishes that only produce navigation map to noEffect.
         */
        override fun invoke(state: State, wish: Wish): Observable<Effect> {
            return when (wish) {
                Wish.LoadMessage -> loadMessage(state.messageId)
                Wish.SetMessageRead -> setMessageRead(state.messageId)
                Wish.MarkMessageAsImportant -> markMessageAsImportant(state.messageId, state.isImportant)
                Wish.CloseScreen -> noEffect()
                is Wish.ShowAttachment -> showAttachment(wish.attachment)
                Wish.ShowOptionsMenu -> showOptionsMenu()
                Wish.HideOptionsMenu -> hideOptionsMenu()
                Wish.ReplyToMessage -> noEffect()
                Wish.ReplyAllToMessage -> noEffect()
                Wish.ForwardMessage -> noEffect()
                Wish.DeleteMessage -> deleteMessage(state.messageId)
                Wish.CreateTaskFromMessage -> noEffect()
            }.onError(Effect.ClearErrors) { Effect.ErrorOccurred(it) }
                .observeOn(AndroidSchedulers.mainThread())
        }

        /**
         * LoadingStarted sets isLoading first. MessageLoaded then fills the message fields and
         * clears isLoading.
         */
        private fun loadMessage(messageId: String): Observable<Effect> {
            return getMessageUseCase.invoke(messageId).toObservable()
                .map { Effect.MessageLoaded(it) as Effect }
                .startWith(Effect.LoadingStarted)
        }

        private fun setMessageRead(messageId: String): Observable<Effect> {
            // The read flag is a server-side change only. NoEffect is emitted before the call and
            // again after it completes, so State never changes on this path.
            return setMessageReadUseCase.invoke(messageId).andThen(Observable.just<Effect>(Effect.NoEffect))
                .startWith(Effect.NoEffect)
        }

        /**
         * Toggles importance from the given current value. Example: with isImportant = true, the
         * remove use case runs and then ImportantChanged(messageId, false) is emitted.
         */
        private fun markMessageAsImportant(messageId: String, isImportant: Boolean): Observable<Effect> {
            var messageImportanceChangedEffect: Observable<Effect>
            if (isImportant) {
                messageImportanceChangedEffect = removeMessageImportantUseCase.invoke(messageId).andThen(Observable.just(
                    Effect.ImportantChanged(
                    messageId,
                    !isImportant
                )
                ))
            } else {
                messageImportanceChangedEffect = setMessageImportantUseCase.invoke(messageId).andThen(Observable.just(
                    Effect.ImportantChanged(
                    messageId,
                    !isImportant
                )
                ))
            }
           // The leading NoEffect is emitted as soon as the stream is subscribed, before the use
           // case call completes.
           return messageImportanceChangedEffect.startWith(Effect.NoEffect)
        }

        private fun showAttachment(attachment: AttachmentEntity): Observable<Effect> {
            // An attachment without a url produces only NoEffect, and the use case is not called.
            return if (attachment.url != null) {
                // A missing contentType is passed as an empty string. After the use case
                // completes, LoadingAttachmentMessageShown is emitted. Observable.timer then emits
                // LoadingAttachmentMessageHidden 3000 ms later, so the message stays visible for
                // three seconds.
                showAttachmentUseCase.invoke(attachment.url, attachment.name, attachment.contentType ?: "")
                    .andThen(
                        Observable.timer(3000, TimeUnit.MILLISECONDS)
                            .map { Effect.LoadingAttachmentMessageHidden as Effect }
                            .startWith(Effect.LoadingAttachmentMessageShown)
                    )
                    .startWith(Effect.NoEffect)
            } else {
                noEffect()
            }
        }

        private fun showOptionsMenu(): Observable<Effect> {
            return Observable.just(Effect.OptionsMenuShown)
        }

        private fun hideOptionsMenu(): Observable<Effect> {
            return Observable.just(Effect.OptionsMenuHidden)
        }

        /**
         * LoadingStarted shows progress. MessageDeleted is emitted only after the deletion
         * completes; it clears isLoading and triggers the DeleteMessageClicked news.
         */
        private fun deleteMessage(messageId: String): Observable<Effect> {
            return deleteMessageUseCase.invoke(messageId).andThen(Observable.just<Effect>(Effect.MessageDeleted(messageId)))
                .startWith(Effect.LoadingStarted)
        }

        /**
         * This path still emits one effect so that the PostProcessor and NewsPublisher run once
         * for the wish.
         */
        private fun noEffect(): Observable<Effect> {
            return Observable.just(Effect.NoEffect)
        }
    }

    object Reducer : (State, Effect) -> State {
        /**
         * A pure mapping from effect to state. Effects that only concern the UI flags touch a
         * single field each.
         */
        override fun invoke(state: State, effect: Effect): State {
            return when (effect) {
                Effect.LoadingStarted -> state.copy(isLoading = true)
                is Effect.MessageLoaded -> state.copy(
                    messageId = effect.message.messageId,
                    subject = effect.message.subject,
                    message = effect.message.body,
                    sentDate = effect.message.timestamp,
                    sender = effect.message.sender,
                    participants = effect.message.receivers,
                    attachments = effect.message.attachments,
                    isImportant = effect.message.isStarred,
                    canRemoveMessage = effect.message.canRemove,
                    isLoading = false
                )
                is Effect.ImportantChanged -> state.copy(isImportant = effect.isImportant)
                // Together with the next line, this flag is driven by showAttachment's timed pair
                // of effects.
                Effect.LoadingAttachmentMessageShown -> state.copy(loadingAttachmentMessageVisible = true)
                Effect.LoadingAttachmentMessageHidden -> state.copy(loadingAttachmentMessageVisible = false)
                Effect.OptionsMenuShown -> state.copy(optionsMenuVisible = true)
                Effect.OptionsMenuHidden -> state.copy(optionsMenuVisible = false)
                is Effect.MessageDeleted -> state.copy(isLoading = false)
                is Effect.ErrorOccurred -> state.copy(error = effect.error, isLoading = false)
                Effect.ClearErrors -> state.copy(error = null)
                Effect.NoEffect -> state
            }
        }
    }

    // Runs after every effect. For each menu action it dispatches HideOptionsMenu so the menu
    // closes. Because it fires once per effect, DeleteMessage's two effects each return
    // HideOptionsMenu.
    object PostProcessor : (Wish, Effect, State) -> Wish? {
        override fun invoke(wish: Wish, effect: Effect, state: State): Wish? {
            return when (wish) {
                Wish.ReplyToMessage -> Wish.HideOptionsMenu
                Wish.ReplyAllToMessage -> Wish.HideOptionsMenu
                Wish.ForwardMessage -> Wish.HideOptionsMenu
                Wish.DeleteMessage -> Wish.HideOptionsMenu
                Wish.CreateTaskFromMessage -> Wish.HideOptionsMenu
                else -> null
            }
        }
    }

    // Effect checks come before wish checks. A MessageDeleted or ImportantChanged effect is
    // reported even though its wish matches no later branch. DeleteMessage's earlier
    // LoadingStarted effect yields null, so exactly one DeleteMessageClicked is published. The
    // single NoEffect from noEffect() yields one news item for each navigation wish.
    object NewsPublisher : (Wish, Effect, State) -> News? {
        override fun invoke(wish: Wish, effect: Effect, state: State): News? {
            return when {
                effect is Effect.MessageDeleted -> News.DeleteMessageClicked(effect.messageId)
                effect is Effect.ImportantChanged -> News.ChangeMessageImportanceClicked(effect.messageId)
                wish == Wish.CloseScreen -> News.BackClicked
                wish == Wish.ReplyToMessage -> News.ReplyMessageClicked(state.messageId)
                wish == Wish.ReplyAllToMessage -> News.ReplyAllMessageClicked(state.messageId)
                wish == Wish.ForwardMessage -> News.ForwardMessageClicked(state.messageId)
                // The stored body is passed through the fromHtml extension before being handed
                // off. A null body stays null. contact and deal come straight from State.
                wish == Wish.CreateTaskFromMessage -> News.TaskFromMessageCreated(state.message?.fromHtml(), state.contact, state.deal)
                else -> null
            }
        }
    }
}
