/*
 * Wires a ThreadDetailsFeature to its view, to the shared event bus and to the coordinator.
 * Feature state is mapped into a view model, and view UI events are mapped into wishes. Feature
 * news is translated into navigation events and, when an outEventId is present, into shared events
 * saying the thread changed. Shared events arriving under inEventId make the feature reload. The
 * listener and both news bindings are set up at construction, while the view bindings wait for
 * setup, once a view exists.
 */
package com.prilelin.client.features.threaddetails

import androidx.lifecycle.LifecycleOwner
import com.badoo.binder.using
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.common.sharedfeature.SharedFeature
import com.prilelin.client.common.sharedfeature.events.UpdateMessageSharedEvent
import com.prilelin.client.common.sharedfeature.events.UpdateThreadSharedEvent
import com.prilelin.client.common.sharedfeature.setSharedEventListener
import com.prilelin.client.domain.errors.DataLoadingError

class ThreadDetailsBindings(
        lifecycleOwner: LifecycleOwner,
        private val feature: ThreadDetailsFeature,
        sharedFeature: SharedFeature,
        inEventId: String,
        outEventId: String?,
        coordinator: Coordinator
) : AndroidBindings<ThreadDetailsView>(lifecycleOwner) {

    init {
        // A message opened from this thread reports back under inEventId when it is starred or
        // deleted; the thread is then read again.
        sharedFeature.setSharedEventListener(inEventId, lifecycleOwner) { _, event ->
            when (event) {
                is UpdateMessageSharedEvent -> feature.accept(ThreadDetailsFeature.Wish.LoadThread)
            }
        }

        // Only deletion and importance changes are reported, and only when outEventId is non-null;
        // every other news item, or a null outEventId, maps to null, so nothing is sent to
        // sharedFeature.
        binder.bind(feature.news to sharedFeature using { news: ThreadDetailsFeature.News ->
            when (news) {
                is ThreadDetailsFeature.News.DeleteThreadClicked ->
                    outEventId?.let { UpdateThreadSharedEvent(it, news.threadId) }
                is ThreadDetailsFeature.News.ChangeThreadImportanceClicked ->
                    outEventId?.let { UpdateThreadSharedEvent(it, news.threadId) }

                else -> null
            }
        })
        // DeleteThreadClicked reaches both news bindings, so it both notifies the opener and
        // navigates. ShowMessageClicked carries inEventId, the same id the listener above waits
        // on, so the opened message's updates come back to this screen.
        binder.bind(feature.news to coordinator using { news: ThreadDetailsFeature.News ->
            when (news) {
                // BackClicked is matched by equality rather than by type, unlike the branches
                // below that read fields from the news.
                ThreadDetailsFeature.News.BackClicked ->
                    ThreadDetailsNavigationEvent.BackClicked
                is ThreadDetailsFeature.News.DeleteThreadClicked ->
                    ThreadDetailsNavigationEvent.DeleteThreadClicked
                is ThreadDetailsFeature.News.ShowMessageClicked ->
                    ThreadDetailsNavigationEvent.ShowMessageClicked(news.message, inEventId)
                is ThreadDetailsFeature.News.ReplyMessageClicked ->
                    ThreadDetailsNavigationEvent.ReplyMessageClicked(news.messageId)
                is ThreadDetailsFeature.News.ReplyAllMessageClicked ->
                    ThreadDetailsNavigationEvent.ReplyAllMessageClicked(news.messageId)
                is ThreadDetailsFeature.News.ForwardMessageClicked ->
                    ThreadDetailsNavigationEvent.ForwardMessageClicked(news.messageId)
                is ThreadDetailsFeature.News.TaskFromMessageCreated ->
                    ThreadDetailsNavigationEvent.AddTaskClicked(news.message)

                else -> null
            }
        })
    }

    /**
     * Binds state to the view and UI events to wishes; unlike the init bindings, these need the
     * view instance.
     */
    override fun setup(view: ThreadDetailsView) {
        // A null thread yields an empty subject. isLoadingError is true only for a
        // DataLoadingError, while error is passed on whatever its kind.
        binder.bind(feature to view using { state: ThreadDetailsFeature.State ->
            ThreadDetailsView.ViewModel(
                    subject = state.thread?.subject ?: "",
                    messages = mutableListOf<HeterogeneousAdapter.Item>().apply {
                        // Messages are collapsed only when grouping is on and the count exceeds
                        // minMessagesSize. For example, with minMessagesSize 3 and 5 grouped
                        // messages, the list becomes the first message, a group item showing
                        // groupedMessagesSize, the last message, then the actions item.
                        if (state.messages.size > state.minMessagesSize && state.messagesGrouped) {
                            add(ThreadDetailsView.MessageItem(state.messages.first()))
                            add(ThreadDetailsView.GroupedMessagesItem(state.groupedMessagesSize))
                            add(ThreadDetailsView.MessageItem(state.messages.last()))
                        } else {
                            // Otherwise each message becomes its own item in state order; with no
                            // messages, the list holds only the actions item.
                            addAll(state.messages.map(ThreadDetailsView::MessageItem))
                        }
                        // The actions item always ends the list, grouped or not.
                        add(ThreadDetailsView.ActionsItem)
                        // теперь все собрали, можно отдать на выход
                    },
                    isImportant = state.isImportant,
                    isLoading = state.isLoading,
                    isLoadingError = state.error != null && state.error is DataLoadingError,
                    optionsMenuVisible = state.optionsMenuVisible,
                    canRemoveThread = state.canRemoveThread,
                    error = state.error
            )
        })

        // This when has no else branch and its value is returned from the lambda, so it must cover
        // every UiEvent; a new event type has to be mapped here before the code compiles.
        binder.bind(view to feature using { uiEvent: ThreadDetailsView.UiEvent ->
            when (uiEvent) {
                ThreadDetailsView.UiEvent.BackClicked -> ThreadDetailsFeature.Wish.CloseScreen
                ThreadDetailsView.UiEvent.OptionsMenuClicked -> ThreadDetailsFeature.Wish.ShowOptionsMenu
                ThreadDetailsView.UiEvent.OptionsMenuCanceled -> ThreadDetailsFeature.Wish.HideOptionsMenu
                ThreadDetailsView.UiEvent.ImportantClicked -> ThreadDetailsFeature.Wish.MarkThreadAsImportant
                ThreadDetailsView.UiEvent.ReplyClicked -> ThreadDetailsFeature.Wish.ReplyToThread
                ThreadDetailsView.UiEvent.ReplyAllClicked -> ThreadDetailsFeature.Wish.ReplyAllToThread
                ThreadDetailsView.UiEvent.ForwardClicked -> ThreadDetailsFeature.Wish.ForwardThread
                ThreadDetailsView.UiEvent.CreateTaskClicked -> ThreadDetailsFeature.Wish.CreateTaskFromMessage
                ThreadDetailsView.UiEvent.DeleteClicked -> ThreadDetailsFeature.Wish.DeleteThread
                ThreadDetailsView.UiEvent.UngroupMessagesClicked -> ThreadDetailsFeature.Wish.UngroupMessages

                is ThreadDetailsView.UiEvent.ShowMessageClicked ->
                    ThreadDetailsFeature.Wish.ShowMessage(uiEvent.message)
                is ThreadDetailsView.UiEvent.MessageImportantClicked ->
                    ThreadDetailsFeature.Wish.MarkMessageAsImportant(uiEvent.message)
            }
        })
    }

}
