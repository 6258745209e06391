/*
 * Connects the message composer to its view and to navigation. Feature state is copied field by
 * field into the view model, and each view event becomes one wish. The view has separate query,
 * pick and remove events for To, Cc and Bcc, and they become one shared wish type tagged with
 * RecipientsField. The feature's two news types both leave the screen through the coordinator.
 */
package com.prilelin.client.features.addmessage

import androidx.lifecycle.LifecycleOwner
import com.badoo.binder.using
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.features.addmessage.AddMessageFeature.RecipientsField
import com.prilelin.client.features.addmessage.AddMessageView.UiEvent

class AddMessageBindings(
    lifecycleOwner: LifecycleOwner,
    private val feature: AddMessageFeature,
    coordinator: Coordinator
) : AndroidBindings<AddMessageView>(lifecycleOwner) {

    init {
        // This class takes no SharedFeature, so both news types only navigate and nothing is
        // published for another screen.
        binder.bind(feature.news to coordinator using { news: AddMessageFeature.News ->
            when (news) {
                AddMessageFeature.News.BackClicked -> AddMessageNavigationEvent.BackClicked
                AddMessageFeature.News.MessageSent -> AddMessageNavigationEvent.MessageSent
            }
        })
    }

    /**
     * Send stays available while nothing loads; a message without a sender or a recipient is
     * refused by the feature with a ValidationError.
     */
    override fun setup(view: AddMessageView) {
        // recipients in the view model are the state's contacts, which are the To recipients. A
        // null subject or message is shown as an empty string. receiverEmails is computed by State
        // from the contact the screen was opened for.
        binder.bind(feature to view using { state: AddMessageFeature.State ->
            AddMessageView.ViewModel(
                sender = state.sender,
                accounts = state.accounts,
                receiverEmails = state.receiverEmails,
                subject = state.subject.orEmpty(),
                templates = state.templates,
                template = state.template,
                message = state.message.orEmpty(),
                recipientQuery = state.recipientQuery,
                ccRecipientQuery = state.ccRecipientQuery,
                bccRecipientQuery = state.bccRecipientQuery,
                suggestedRecipients = state.suggestedRecipients,
                suggestedCcRecipients = state.suggestedCcRecipients,
                suggestedBccRecipients = state.suggestedBccRecipients,
                recipients = state.contacts,
                ccRecipients = state.ccRecipients,
                bccRecipients = state.bccRecipients,
                attachments = state.attachments,
                trackingEnabled = state.trackingEnabled,
                ccBccFieldsVisible = state.ccBccFieldsVisible,
                templatesVisible = state.templatesVisible,
                senderEmailsVisible = state.senderEmailsVisible,
                receiverEmailsVisible = state.receiverEmailsVisible,
                isSendAvailable = !state.isLoading,
                isLoading = state.isLoading,
                error = state.error
            )
        })

        // The when covers every UiEvent without an else. Cc and Bcc events reuse the To wishes,
        // with only the RecipientsField changed.
        binder.bind(view to feature using { uiEvent: UiEvent ->
            when (uiEvent) {
                // NavigateBack changes no state; the feature publishes BackClicked from the wish
                // itself, and init above turns that into navigation.
                UiEvent.BackClicked -> AddMessageFeature.Wish.NavigateBack
                is UiEvent.DeleteAttachmentClicked -> AddMessageFeature.Wish.DeleteAttachment(uiEvent.attachment)
                // The sender list opens on a click. It closes either when it is hidden or when an
                // account is chosen, because the reducer also hides it on SenderEmailChanged.
                UiEvent.SenderEmailClicked -> AddMessageFeature.Wish.ShowSenderEmails
                UiEvent.SenderEmailsHidden -> AddMessageFeature.Wish.HideSenderEmails
                is UiEvent.SenderEmailChanged -> AddMessageFeature.Wish.ChangeSenderEmail(uiEvent.account)
                // The receiver list works the same way: a chosen address replaces the row of the
                // opened contact among the To recipients and closes the list.
                UiEvent.ReceiverEmailClicked -> AddMessageFeature.Wish.ShowReceiverEmails
                UiEvent.ReceiverEmailsHidden -> AddMessageFeature.Wish.HideReceiverEmails
                is UiEvent.ReceiverEmailChanged -> AddMessageFeature.Wish.ChangeReceiverEmail(uiEvent.email)
                is UiEvent.SubjectChanged -> AddMessageFeature.Wish.ChangeSubject(uiEvent.subject)
                // A chosen template closes the list by itself, because the actor emits
                // TemplatesVisibilityChanged(false) before applying it.
                UiEvent.TemplateClicked -> AddMessageFeature.Wish.ShowTemplates
                UiEvent.TemplatesHidden -> AddMessageFeature.Wish.HideTemplates
                is UiEvent.TemplateChosen -> AddMessageFeature.Wish.ChooseTemplate(uiEvent.template)
                is UiEvent.RecipientQueryChanged -> AddMessageFeature.Wish.ChangeRecipientQuery(RecipientsField.To, uiEvent.recipientQuery)
                is UiEvent.SuggestedRecipientClicked -> AddMessageFeature.Wish.AddRecipient(RecipientsField.To, uiEvent.recipient)
                is UiEvent.RecipientClicked -> AddMessageFeature.Wish.RemoveRecipient(RecipientsField.To, uiEvent.recipient)
                is UiEvent.CcRecipientQueryChanged -> AddMessageFeature.Wish.ChangeRecipientQuery(RecipientsField.Cc, uiEvent.recipientQuery)
                is UiEvent.SuggestedCcRecipientClicked -> AddMessageFeature.Wish.AddRecipient(RecipientsField.Cc, uiEvent.recipient)
                is UiEvent.CcRecipientClicked -> AddMessageFeature.Wish.RemoveRecipient(RecipientsField.Cc, uiEvent.recipient)
                is UiEvent.BccRecipientQueryChanged -> AddMessageFeature.Wish.ChangeRecipientQuery(RecipientsField.Bcc, uiEvent.recipientQuery)
                is UiEvent.SuggestedBccRecipientClicked -> AddMessageFeature.Wish.AddRecipient(RecipientsField.Bcc, uiEvent.recipient)
                is UiEvent.BccRecipientClicked -> AddMessageFeature.Wish.RemoveRecipient(RecipientsField.Bcc, uiEvent.recipient)
                // No event hides the Cc/Bcc fields again once they are shown.
                UiEvent.CcBccClicked -> AddMessageFeature.Wish.ShowCcBccFields
                // The wish carries no value; each click flips the current tracking flag.
                UiEvent.TrackingClicked -> AddMessageFeature.Wish.ChangeTracking
                is UiEvent.MessageChanged -> AddMessageFeature.Wish.ChangeMessage(uiEvent.message)
                is UiEvent.AttachFileClicked -> AddMessageFeature.Wish.AttachFile(uiEvent.registryOwner)
                // The sender and recipient checks run in the feature's actor, not here.
                UiEvent.SendClicked -> AddMessageFeature.Wish.SendMessage
            }
        })
    }
}
