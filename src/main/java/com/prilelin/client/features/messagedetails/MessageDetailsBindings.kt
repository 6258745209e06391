/*
 * Wires the message details screen's feature to its view, the shared feature and the navigation
 * coordinator. The init block binds the feature's news stream as soon as the object is built.
 * setup then binds state to view model and UI events to wishes once a view exists, so the host
 * must call setup(view) after construction. Each transformer returns null for cases it does not
 * handle, and the binder then passes nothing on for that item.
 */
package com.prilelin.client.features.messagedetails

import androidx.lifecycle.LifecycleOwner
import com.badoo.binder.using
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.common.sharedfeature.SharedFeature
import com.prilelin.client.common.sharedfeature.events.UpdateMessageSharedEvent
import com.prilelin.client.domain.errors.DataLoadingError

/**
 * outEventId is optional: when it is null, no event ever goes to sharedFeature, but navigation and
 * view bindings work the same.
 */
class MessageDetailsBindings(
    lifecycleOwner: LifecycleOwner,
    private val feature: MessageDetailsFeature,
    sharedFeature: SharedFeature,
    outEventId: String?,
    coordinator: Coordinator
) : AndroidBindings<MessageDetailsView>(lifecycleOwner) {

    init {
        // Delete and importance-change news become an UpdateMessageSharedEvent carrying outEventId
        // and the message id. For example, DeleteMessageClicked with messageId "m1" and outEventId
        // "e1" sends UpdateMessageSharedEvent("e1", "m1"). Any other news, or a null outEventId,
        // yields null, so nothing reaches sharedFeature.
        binder.bind(feature.news to sharedFeature using { news: MessageDetailsFeature.News ->
            when(news) {
                is MessageDetailsFeature.News.DeleteMessageClicked -> {
                    if (outEventId != null) {
                        UpdateMessageSharedEvent(outEventId, news.messageId)
                    } else {
                        null
                    }
                }
                is MessageDetailsFeature.News.ChangeMessageImportanceClicked -> {
                    if (outEventId != null) {
                        UpdateMessageSharedEvent(outEventId, news.messageId)
                    } else {
                        null
                    }
                }
                else -> null
            }
        })

        // The same news stream also drives navigation, so DeleteMessageClicked reaches both
        // sharedFeature and the coordinator. ChangeMessageImportanceClicked has no case here and
        // maps to null, so it causes no navigation.
        binder.bind(feature.news to coordinator using { news: MessageDetailsFeature.News ->
            when (news) {
                is MessageDetailsFeature.News.BackClicked -> {
                    MessageDetailsNavigationEvent.BackClicked
                }
                is MessageDetailsFeature.News.DeleteMessageClicked -> {
                    MessageDetailsNavigationEvent.DeleteMessageClicked
                }
                is MessageDetailsFeature.News.ReplyMessageClicked -> {
                    MessageDetailsNavigationEvent.ReplyMessageClicked(news.messageId)
                }
                is MessageDetailsFeature.News.ReplyAllMessageClicked -> {
                    MessageDetailsNavigationEvent.ReplyAllMessageClicked(news.messageId)
                }
                is MessageDetailsFeature.News.ForwardMessageClicked -> {
                    MessageDetailsNavigationEvent.ForwardMessageClicked(news.messageId)
                }
                is MessageDetailsFeature.News.TaskFromMessageCreated -> {
                    // Unlike the reply and forward cases, which pass only the message id, this
                    // case passes the whole message together with its contact and deal.
                    MessageDetailsNavigationEvent.AddTaskClicked(news.message, news.contact, news.deal)
                }
                else -> null
            }
        })
    }

    /**
     * Runs after init, once the fragment has a view, so state and UI bindings start only when the
     * view is available.
     */
    override fun setup(view: MessageDetailsView) {
        // Nullable subject, sentDate and message become empty strings, so the view always gets
        // non-null text. Sender and participants pass through unchanged, and each attachment is
        // wrapped in an AttachmentItem.
        binder.bind(feature to view using { state: MessageDetailsFeature.State ->
            MessageDetailsView.ViewModel(
                subject = state.subject ?: "",
                sentDate = state.sentDate ?: "",
                message = state.message ?: "",
                sender = state.sender,
                participants = state.participants,
                attachments = state.attachments.map { MessageDetailsView.AttachmentItem(it) },
                isImportant = state.isImportant,
                isOptionsMenuVisible = state.optionsMenuVisible,
                canRemoveMessage = state.canRemoveMessage,
                isLoadingAttachment = state.loadingAttachmentMessageVisible,
                isLoading = state.isLoading,
                hasDataError = state.error != null && state.error is DataLoadingError,
                error = state.error
            )
        })

        // There is no else branch, so every UiEvent kind needs a mapping here for this when to
        // compile. Most events map to a fixed wish with no data.
        binder.bind(view to feature using { viewEvent: MessageDetailsView.UiEvent ->
            when (viewEvent) {
                is MessageDetailsView.UiEvent.BackClicked -> MessageDetailsFeature.Wish.CloseScreen
                is MessageDetailsView.UiEvent.OptionsMenuClicked -> MessageDetailsFeature.Wish.ShowOptionsMenu
                is MessageDetailsView.UiEvent.OptionsMenuCanceled -> MessageDetailsFeature.Wish.HideOptionsMenu
                is MessageDetailsView.UiEvent.ImportantClicked -> MessageDetailsFeature.Wish.MarkMessageAsImportant
                is MessageDetailsView.UiEvent.ShowAttachmentClicked -> {
                    // This is the only mapping that carries data from the UI event, namely the
                    // chosen attachment.
                    MessageDetailsFeature.Wish.ShowAttachment(viewEvent.attachment)
                }
                is MessageDetailsView.UiEvent.ReplyClicked -> MessageDetailsFeature.Wish.ReplyToMessage
                is MessageDetailsView.UiEvent.ReplyAllClicked -> MessageDetailsFeature.Wish.ReplyAllToMessage
                is MessageDetailsView.UiEvent.ForwardClicked -> MessageDetailsFeature.Wish.ForwardMessage
                is MessageDetailsView.UiEvent.CreateTaskClicked -> MessageDetailsFeature.Wish.CreateTaskFromMessage
                is MessageDetailsView.UiEvent.DeleteClicked -> MessageDetailsFeature.Wish.DeleteMessage
            }
        })
    }

}
