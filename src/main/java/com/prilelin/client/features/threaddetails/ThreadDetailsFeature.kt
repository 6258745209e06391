/*
 * Runs the thread screen as an MVICore feature: the bootstrapper sends LoadThread at once, the
 * Actor turns each wish into a stream of effects from the use cases, the Reducer folds those
 * effects into State, and the NewsPublisher tells the screen what to do next. Star changes are
 * written first and then the whole thread is read again, so State never edits the message list
 * itself. Options-sheet actions also pass through the PostProcessor, which closes the sheet if it
 * is open, and reply, forward and create-task all act on the last message in the list.
 */
package com.prilelin.client.features.threaddetails

import com.badoo.mvicore.feature.BaseFeature
import com.prilelin.client.common.vendor.rxjava.onError
import com.prilelin.client.domain.entities.MessageEntity
import com.prilelin.client.domain.entities.MessagesThreadEntity
import com.prilelin.client.domain.entities.ThreadEntity
import com.prilelin.client.domain.usecases.ChangeThreadImportanceUseCase
import com.prilelin.client.domain.usecases.DeleteThreadUseCase
import com.prilelin.client.domain.usecases.GetMessagesThreadUseCase
import com.prilelin.client.domain.usecases.RemoveMessageImportantUseCase
import com.prilelin.client.domain.usecases.SetMessageImportantUseCase
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import kotlinx.fromHtml

/**
 * One e-mail thread: its messages (the middle ones grouped until the user opens them), the star of
 * the thread and of each message, delete, and the reply, reply-all, forward and create-task
 * actions, which act on the latest message.
 */
class ThreadDetailsFeature(
    state: State,
    getMessagesThreadUseCase: GetMessagesThreadUseCase,
    deleteThreadUseCase: DeleteThreadUseCase,
    changeThreadImportanceUseCase: ChangeThreadImportanceUseCase,
    setMessageImportantUseCase: SetMessageImportantUseCase,
    removeMessageImportantUseCase: RemoveMessageImportantUseCase
) : BaseFeature<ThreadDetailsFeature.Wish, ThreadDetailsFeature.Wish, ThreadDetailsFeature.Effect, ThreadDetailsFeature.State, ThreadDetailsFeature.News>(
    initialState = state,
    bootstrapper = Bootstrapper,
    wishToAction = { it },
    actor = Actor(
        getMessagesThreadUseCase, deleteThreadUseCase, changeThreadImportanceUseCase,
        setMessageImportantUseCase, removeMessageImportantUseCase
    ),
    reducer = Reducer,
    postProcessor = PostProcessor,
    newsPublisher = NewsPublisher
) {
    /**
     * emailId is the thread's id. With more than minMessagesSize messages and messagesGrouped set,
     * only the first and the last message show around one row counting the others.
     */
    data class State(
        val emailId: String,
        val thread: ThreadEntity? = null,
        val messages: List<MessageEntity> = emptyList(),
        val minMessagesSize: Int = MIN_MESSAGES_SIZE,
        val messagesGrouped: Boolean = true,
        val optionsMenuVisible: Boolean = false,
        val isLoading: Boolean = false,
        val error: Throwable? = null
    ) {
        /**
         * Count of the messages between the first and the last, shown in the grouped row; for 5
         * messages it is 3.
         */
        val groupedMessagesSize: Int
            get() = messages.size - 2

        // A thread is starred when one of its messages is.
        val isImportant: Boolean
            get() = messages.any { it.isStarred }

        /**
         * False for an empty thread, and false as soon as any one message can't be removed.
         */
        val canRemoveThread: Boolean
            get() = messages.isNotEmpty() && messages.all { it.canRemove }

        /**
         * Reply, reply-all, forward and create-task read this; it is null until a thread has been
         * loaded.
         */
        val lastMessage: MessageEntity?
            get() = messages.lastOrNull()
    }

    sealed class Wish {
        object LoadThread : Wish()
        object CloseScreen : Wish()
        object ShowOptionsMenu : Wish()
        object HideOptionsMenu : Wish()
        object MarkThreadAsImportant : Wish()
        /**
         * The message's current star decides the call: a starred message is unstarred, an
         * unstarred one is starred, and only that message changes.
         */
        class MarkMessageAsImportant(val message: MessageEntity) : Wish()
        class ShowMessage(val message: MessageEntity) : Wish()
        object UngroupMessages : Wish()
        object ReplyToThread : Wish()
        object ReplyAllToThread : Wish()
        object ForwardThread : Wish()
        object CreateTaskFromMessage : Wish()
        object DeleteThread : Wish()
    }

    sealed class Effect {
        object NoEffect : Effect()
        object LoadingStarted : Effect()
        /**
         * Carries the summary that becomes State.thread and the full message list that replaces
         * State.messages.
         */
        class ThreadLoaded(val thread: MessagesThreadEntity) : Effect()
        class ThreadImportanceChanged(val threadId: String) : Effect()
        class ThreadDeleted(val threadId: String) : Effect()
        object OptionsMenuShown : Effect()
        object OptionsMenuHidden : Effect()
        object MessagesUngrouped : Effect()
        class ErrorOccurred(val error: Throwable) : Effect()
        object ClearErrors : Effect()
    }

    sealed class News {
        object BackClicked : News()
        class DeleteThreadClicked(val threadId: String) : News()
        class ChangeThreadImportanceClicked(val threadId: String) : News()
        class ShowMessageClicked(val message: MessageEntity) : News()
        class ReplyMessageClicked(val messageId: String) : News()
        class ReplyAllMessageClicked(val messageId: String) : News()
        class ForwardMessageClicked(val messageId: String) : News()
        class TaskFromMessageCreated(val message: String?) : News()
    }

    // Loading starts as soon as the feature is built, with no wish from the view.
    object Bootstrapper : () -> Observable<Wish> {
        override fun invoke(): Observable<Wish> = Observable.just(Wish.LoadThread)
    }

    class Actor(
        private val getMessagesThreadUseCase: GetMessagesThreadUseCase,
        private val deleteThreadUseCase: DeleteThreadUseCase,
        private val changeThreadImportanceUseCase: ChangeThreadImportanceUseCase,
        private val setMessageImportantUseCase: SetMessageImportantUseCase,
        private val removeMessageImportantUseCase: RemoveMessageImportantUseCase
    ) : (State, Wish) -> Observable<Effect> {

        /**
         * For the thread star the opposite of isImportant is sent: if any message is starred, the
         * whole thread is unstarred. A single message star also reports ThreadImportanceChanged
         * and is then followed by a fresh read. Failures anywhere in a stream become ErrorOccurred
         * through the project's onError helper, and every effect is delivered on the main thread.
         */
        override fun invoke(state: State, wish: Wish): Observable<Effect> =
            when (wish) {
                // LoadingStarted comes before the read, so isLoading stays true until ThreadLoaded
                // or ErrorOccurred clears it.
                Wish.LoadThread -> loadThread(state.emailId).startWith(Effect.LoadingStarted)
                Wish.ShowOptionsMenu -> Observable.just<Effect>(Effect.OptionsMenuShown)
                Wish.HideOptionsMenu -> Observable.just<Effect>(Effect.OptionsMenuHidden)
                Wish.UngroupMessages -> Observable.just<Effect>(Effect.MessagesUngrouped)
                // The thread is starred or unstarred as a whole, then read again for the new flags.
                Wish.MarkThreadAsImportant ->
                    changeThreadImportanceUseCase(state.emailId, !state.isImportant)
                        .andThen(Observable.just<Effect>(Effect.ThreadImportanceChanged(state.emailId)))
                        .concatWith(loadThread(state.emailId))
                is Wish.MarkMessageAsImportant ->
                    (if (wish.message.isStarred) removeMessageImportantUseCase(wish.message.messageId)
                    else setMessageImportantUseCase(wish.message.messageId))
                        .andThen(Observable.just<Effect>(Effect.ThreadImportanceChanged(state.emailId)))
                        .concatWith(loadThread(state.emailId))
                // Emits LoadingStarted, then ThreadDeleted once the use case completes. The thread
                // is not read again; the screen leaves on the DeleteThreadClicked news.
                Wish.DeleteThread ->
                    deleteThreadUseCase(state.emailId)
                        .andThen(Observable.just<Effect>(Effect.ThreadDeleted(state.emailId)))
                        .startWith(Effect.LoadingStarted)
                // These only notify the screen, so they emit one NoEffect for the news.
                Wish.CloseScreen,
                is Wish.ShowMessage,
                Wish.ReplyToThread,
                Wish.ReplyAllToThread,
                Wish.ForwardThread,
                Wish.CreateTaskFromMessage -> Observable.just<Effect>(Effect.NoEffect)
            }
                .onError(Effect.ClearErrors) { Effect.ErrorOccurred(it) }
                .observeOn(AndroidSchedulers.mainThread())

        /**
         * The use case's result is turned into an Observable, and each result is wrapped in one
         * ThreadLoaded effect.
         */
        private fun loadThread(threadId: String): Observable<Effect> =
            getMessagesThreadUseCase(threadId)
                .toObservable()
                .map { Effect.ThreadLoaded(it) as Effect }
    }

    object Reducer : (State, Effect) -> State {
        /**
         * ThreadImportanceChanged leaves State as it is, because the new star flags arrive with
         * the ThreadLoaded that follows it. ThreadDeleted and ErrorOccurred both clear isLoading,
         * so a failed load or delete also ends the loading.
         */
        override fun invoke(state: State, effect: Effect): State =
            when (effect) {
                Effect.NoEffect -> state
                Effect.LoadingStarted -> state.copy(isLoading = true)
                is Effect.ThreadLoaded -> state.copy(
                    thread = effect.thread.summary,
                    messages = effect.thread.messages,
                    isLoading = false
                )
                is Effect.ThreadImportanceChanged -> state
                is Effect.ThreadDeleted -> state.copy(isLoading = false)
                Effect.OptionsMenuShown -> state.copy(optionsMenuVisible = true)
                Effect.OptionsMenuHidden -> state.copy(optionsMenuVisible = false)
                // Ungrouping is one-way: no effect here sets messagesGrouped back to true.
                Effect.MessagesUngrouped -> state.copy(messagesGrouped = false)
                is Effect.ErrorOccurred -> state.copy(error = effect.error, isLoading = false)
                // Only the error is reset; isLoading is left to the other effects.
                Effect.ClearErrors -> state.copy(error = null)
            }
    }

    // Each action of the options sheet closes it.
    object PostProcessor : (Wish, Effect, State) -> Wish? {
        /**
         * The PostProcessor is called once for each effect of a wish, so DeleteThread comes
         * through here for both LoadingStarted and ThreadDeleted. Because of the visibility check,
         * HideOptionsMenu is only sent while the sheet is shown.
         */
        override fun invoke(wish: Wish, effect: Effect, state: State): Wish? =
            when (wish) {
                Wish.ReplyToThread,
                Wish.ReplyAllToThread,
                Wish.ForwardThread,
                Wish.CreateTaskFromMessage,
                Wish.DeleteThread -> if (state.optionsMenuVisible) Wish.HideOptionsMenu else null
                else -> null
            }
    }

    object NewsPublisher : (Wish, Effect, State) -> News? {
        /**
         * Effects that have their own news are checked first. Any other effect except NoEffect
         * publishes nothing, so the wish checks below run only for the NoEffect of the notify-only
         * wishes. Starring a single message also publishes ChangeThreadImportanceClicked, because
         * it emits the same effect.
         */
        override fun invoke(wish: Wish, effect: Effect, state: State): News? =
            when {
                effect is Effect.ThreadDeleted -> News.DeleteThreadClicked(effect.threadId)
                effect is Effect.ThreadImportanceChanged -> News.ChangeThreadImportanceClicked(effect.threadId)
                effect !is Effect.NoEffect -> null
                wish == Wish.CloseScreen -> News.BackClicked
                wish is Wish.ShowMessage -> News.ShowMessageClicked(wish.message)
                // With no messages loaded there is no last message, so reply, reply-all and
                // forward publish nothing. The create-task news is still sent in that case, with a
                // null description.
                wish == Wish.ReplyToThread -> state.lastMessage?.let { News.ReplyMessageClicked(it.messageId) }
                wish == Wish.ReplyAllToThread -> state.lastMessage?.let { News.ReplyAllMessageClicked(it.messageId) }
                wish == Wish.ForwardThread -> state.lastMessage?.let { News.ForwardMessageClicked(it.messageId) }
                // The body is converted from HTML before it is handed on as the task's description.
                wish == Wish.CreateTaskFromMessage -> News.TaskFromMessageCreated(state.lastMessage?.body?.fromHtml())
                else -> null
            }
    }

    private companion object {
        const val MIN_MESSAGES_SIZE = 3
    }
}
