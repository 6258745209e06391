/*
 * Holds the e-mail composer's state and turns wishes into effects, state changes and news. At
 * start the Bootstrapper sends LoadData, which fetches accounts, the default sender address, the
 * tracking default and the templates in parallel. Every wish is passed unchanged to the Actor as
 * its action. The Actor answers most wishes with one ready effect and calls use cases for
 * templates, suggestions, attachments and sending. Only the Reducer changes State, and
 * NewsPublisher reports a sent message or a back request.
 */
package com.prilelin.client.features.addmessage

import android.Manifest
import androidx.activity.result.ActivityResultRegistryOwner
import com.badoo.mvicore.feature.BaseFeature
import com.prilelin.client.common.vendor.rxjava.onError
import com.prilelin.client.domain.entities.AttachmentEntity
import com.prilelin.client.domain.entities.MessageContentEntity
import com.prilelin.client.domain.entities.MessageTemplateEntity
import com.prilelin.client.domain.entities.MessagesAccountEntity
import com.prilelin.client.domain.entities.ParticipantEntity
import com.prilelin.client.domain.entities.RelatedContactEntity
import com.prilelin.client.domain.errors.StoragePermissionRequiredError
import com.prilelin.client.domain.errors.ValidationError
import com.prilelin.client.domain.usecases.ChooseFileUseCase
import com.prilelin.client.domain.usecases.CreateMessageUseCase
import com.prilelin.client.domain.usecases.GetContactsEmailsSuggestionsUseCase
import com.prilelin.client.domain.usecases.GetCurrentUserUseCase
import com.prilelin.client.domain.usecases.GetDefaultEmailUseCase
import com.prilelin.client.domain.usecases.GetDefaultTrackingUseCase
import com.prilelin.client.domain.usecases.GetMessagesAccountsUseCase
import com.prilelin.client.domain.usecases.GetMessagesTemplatesUseCase
import com.prilelin.client.domain.usecases.MergeMessagesTemplateUseCase
import com.prilelin.client.domain.usecases.UploadFileUseCase
import com.vanniktech.rxpermission.RxPermission
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function4

/**
 * A new e-mail written in the app: sender account, To/Cc/Bcc with suggestions, subject, a template,
 * the rich-text body, attachments and tracking; Send posts it. Sending needs a sender and at least
 * one recipient.
 */
class AddMessageFeature(
    state: State,
    createMessageUseCase: CreateMessageUseCase,
    getUserUseCase: GetCurrentUserUseCase,
    getMessagesAccountsUseCase: GetMessagesAccountsUseCase,
    getSettingsDefaultEmailUseCase: GetDefaultEmailUseCase,
    getSettingsDefaultTrackingUseCase: GetDefaultTrackingUseCase,
    getMessagesTemplatesUseCase: GetMessagesTemplatesUseCase,
    mergeMessagesTemplateUseCase: MergeMessagesTemplateUseCase,
    uploadFileUseCase: UploadFileUseCase,
    chooseFileUseCase: ChooseFileUseCase,
    getContactsEmailsSuggestionsUseCase: GetContactsEmailsSuggestionsUseCase,
    permission: RxPermission
) : BaseFeature<AddMessageFeature.Wish, AddMessageFeature.Wish, AddMessageFeature.Effect, AddMessageFeature.State, AddMessageFeature.News>(
    initialState = state,
    bootstrapper = Bootstrapper,
    wishToAction = { it },
    actor = Actor(
        createMessageUseCase, getUserUseCase, getMessagesAccountsUseCase, getSettingsDefaultEmailUseCase,
        getSettingsDefaultTrackingUseCase, getMessagesTemplatesUseCase, mergeMessagesTemplateUseCase,
        uploadFileUseCase, chooseFileUseCase, getContactsEmailsSuggestionsUseCase, permission
    ),
    reducer = Reducer,
    newsPublisher = NewsPublisher
) {
    /**
     * contacts are the To recipients; the contact the screen was opened for is among them when it
     * has an e-mail.
     */
    data class State(
        val contact: RelatedContactEntity? = null,
        val subject: String? = null,
        val message: String? = null,
        val contacts: List<ParticipantEntity> = emptyList(),
        val sender: MessagesAccountEntity? = null,
        val accounts: List<MessagesAccountEntity> = emptyList(),
        val templates: List<MessageTemplateEntity> = emptyList(),
        val template: MessageTemplateEntity? = null,
        val recipientQuery: String = "",
        val ccRecipientQuery: String = "",
        val bccRecipientQuery: String = "",
        val suggestedRecipients: List<ParticipantEntity> = emptyList(),
        val suggestedCcRecipients: List<ParticipantEntity> = emptyList(),
        val suggestedBccRecipients: List<ParticipantEntity> = emptyList(),
        val ccRecipients: List<ParticipantEntity> = emptyList(),
        val bccRecipients: List<ParticipantEntity> = emptyList(),
        val attachments: List<AttachmentEntity> = emptyList(),
        val trackingEnabled: Boolean = false,
        val ccBccFieldsVisible: Boolean = false,
        val templatesVisible: Boolean = false,
        val senderEmailsVisible: Boolean = false,
        val receiverEmailsVisible: Boolean = false,
        val isLoading: Boolean = false,
        val error: Throwable? = null
    ) {
        // The addresses of the contact the screen was opened for.
        val receiverEmails: List<String>
            get() = contact?.email.orEmpty().filter { it.isNotEmpty() }
    }

    // Recipient wishes and effects carry this tag so one type serves all three fields; the reducer
    // uses it to pick that field's query, suggestion and recipient lists.
    enum class RecipientsField { To, Cc, Bcc }

    // wishToAction passes each wish through unchanged, so wishes are also the actions the Actor
    // receives.
    sealed class Wish {
        /**
         * The Bootstrapper sends this once; the view has no event for it.
         */
        object LoadData : Wish()
        object NavigateBack : Wish()
        object ShowSenderEmails : Wish()
        object HideSenderEmails : Wish()
        class ChangeSenderEmail(val account: MessagesAccountEntity) : Wish()
        object ShowReceiverEmails : Wish()
        object HideReceiverEmails : Wish()
        class ChangeReceiverEmail(val email: String) : Wish()
        class ChangeSubject(val subject: String) : Wish()
        class ChangeMessage(val message: String) : Wish()
        object ShowTemplates : Wish()
        object HideTemplates : Wish()
        class ChooseTemplate(val template: MessageTemplateEntity) : Wish()
        class ChangeRecipientQuery(val field: RecipientsField, val query: String) : Wish()
        class AddRecipient(val field: RecipientsField, val recipient: ParticipantEntity) : Wish()
        class RemoveRecipient(val field: RecipientsField, val recipient: ParticipantEntity) : Wish()
        object ShowCcBccFields : Wish()
        object ChangeTracking : Wish()
        /**
         * The registry owner is handed to ChooseFileUseCase when the file is picked.
         */
        class AttachFile(val registryOwner: ActivityResultRegistryOwner) : Wish()
        class DeleteAttachment(val attachment: AttachmentEntity) : Wish()
        object SendMessage : Wish()
    }

    // Effects are the only input of the Reducer, and several wishes emit more than one of them in
    // the order they have to be applied.
    sealed class Effect {
        object NoEffect : Effect()
        object LoadingStarted : Effect()
        /**
         * sender is only a proposal here: the reducer keeps a sender already in state and uses
         * this one only when none is set.
         */
        class DataLoaded(
            val accounts: List<MessagesAccountEntity>,
            val sender: MessagesAccountEntity?,
            val trackingEnabled: Boolean,
            val templates: List<MessageTemplateEntity>
        ) : Effect()
        class SenderEmailsVisibilityChanged(val visible: Boolean) : Effect()
        class SenderEmailChanged(val account: MessagesAccountEntity) : Effect()
        class ReceiverEmailsVisibilityChanged(val visible: Boolean) : Effect()
        class ReceiverEmailChanged(val email: String) : Effect()
        class SubjectChanged(val subject: String) : Effect()
        class MessageChanged(val message: String) : Effect()
        class TemplatesVisibilityChanged(val visible: Boolean) : Effect()
        /**
         * content holds the subject and body that replace the state's. It comes from the merge use
         * case for a merged template; otherwise it is the template's own content.
         */
        class TemplateApplied(val template: MessageTemplateEntity, val content: MessageContentEntity) : Effect()
        class RecipientQueryChanged(val field: RecipientsField, val query: String) : Effect()
        /**
         * query records the text the suggestions were fetched for, so the reducer can drop results
         * for text that has since changed.
         */
        class SuggestedRecipientsLoaded(val field: RecipientsField, val query: String, val recipients: List<ParticipantEntity>) : Effect()
        class RecipientAdded(val field: RecipientsField, val recipient: ParticipantEntity) : Effect()
        class RecipientRemoved(val field: RecipientsField, val recipient: ParticipantEntity) : Effect()
        object CcBccFieldsShown : Effect()
        /**
         * It carries no value; the reducer flips whatever flag is in state.
         */
        object TrackingChanged : Effect()
        class AttachmentAdded(val attachment: AttachmentEntity) : Effect()
        class AttachmentDeleted(val attachment: AttachmentEntity) : Effect()
        object MessageSent : Effect()
        /**
         * ErrorOccurred and ClearErrors are the two effects the actor hands to onError on every
         * stream.
         */
        class ErrorOccurred(val error: Throwable) : Effect()
        object ClearErrors : Effect()
    }

    // AddMessageBindings maps each news type to a navigation event.
    sealed class News {
        object BackClicked : News()
        object MessageSent : News()
    }

    // Because the bootstrapper emits LoadData, loading starts when the feature is built, without
    // any view event.
    object Bootstrapper : () -> Observable<Wish> {
        override fun invoke(): Observable<Wish> = Observable.just(Wish.LoadData)
    }

    // Maps each wish to an observable of effects. Only choosing a template and sending read the
    // current state, for the opened contact, the sender, the recipients and the message fields.
    class Actor(
        private val createMessageUseCase: CreateMessageUseCase,
        private val getUserUseCase: GetCurrentUserUseCase,
        private val getMessagesAccountsUseCase: GetMessagesAccountsUseCase,
        private val getSettingsDefaultEmailUseCase: GetDefaultEmailUseCase,
        private val getSettingsDefaultTrackingUseCase: GetDefaultTrackingUseCase,
        private val getMessagesTemplatesUseCase: GetMessagesTemplatesUseCase,
        private val mergeMessagesTemplateUseCase: MergeMessagesTemplateUseCase,
        private val uploadFileUseCase: UploadFileUseCase,
        private val chooseFileUseCase: ChooseFileUseCase,
        private val getContactsEmailsSuggestionsUseCase: GetContactsEmailsSuggestionsUseCase,
        private val permission: RxPermission
    ) : (State, Wish) -> Observable<Effect> {

        /**
         * Every stream from this when goes through onError with ClearErrors and an ErrorOccurred
         * built from the throwable. It then switches to the main thread, so its effects reach the
         * reducer and the news publisher there.
         */
        override fun invoke(state: State, wish: Wish): Observable<Effect> =
            when (wish) {
                Wish.LoadData -> loadData()
                // The wish needs no state change; NewsPublisher checks the wish itself and
                // publishes BackClicked.
                Wish.NavigateBack -> just(Effect.NoEffect)
                Wish.ShowSenderEmails -> just(Effect.SenderEmailsVisibilityChanged(true))
                Wish.HideSenderEmails -> just(Effect.SenderEmailsVisibilityChanged(false))
                is Wish.ChangeSenderEmail -> just(Effect.SenderEmailChanged(wish.account))
                Wish.ShowReceiverEmails -> just(Effect.ReceiverEmailsVisibilityChanged(true))
                Wish.HideReceiverEmails -> just(Effect.ReceiverEmailsVisibilityChanged(false))
                is Wish.ChangeReceiverEmail -> just(Effect.ReceiverEmailChanged(wish.email))
                is Wish.ChangeSubject -> just(Effect.SubjectChanged(wish.subject))
                is Wish.ChangeMessage -> just(Effect.MessageChanged(wish.message))
                Wish.ShowTemplates -> just(Effect.TemplatesVisibilityChanged(true))
                Wish.HideTemplates -> just(Effect.TemplatesVisibilityChanged(false))
                is Wish.ChooseTemplate -> chooseTemplate(state, wish.template)
                is Wish.ChangeRecipientQuery -> changeRecipientQuery(wish.field, wish.query)
                is Wish.AddRecipient -> just(Effect.RecipientAdded(wish.field, wish.recipient))
                is Wish.RemoveRecipient -> just(Effect.RecipientRemoved(wish.field, wish.recipient))
                Wish.ShowCcBccFields -> just(Effect.CcBccFieldsShown)
                Wish.ChangeTracking -> just(Effect.TrackingChanged)
                is Wish.AttachFile -> attachFile(wish.registryOwner)
                is Wish.DeleteAttachment -> just(Effect.AttachmentDeleted(wish.attachment))
                // The sender and recipients are read from the state as it is when this wish
                // arrives.
                Wish.SendMessage -> sendMessage(state)
            }
                .onError(Effect.ClearErrors) { Effect.ErrorOccurred(it) }
                .observeOn(AndroidSchedulers.mainThread())

        /**
         * The sender is the account of the default e-mail, else the account of the user's own
         * address, else the first account.
         */
        private fun loadData(): Observable<Effect> =
            Single.zip(
                getMessagesAccountsUseCase(),
                getSettingsDefaultEmailUseCase().flatMap { email ->
                    if (email.isNotEmpty()) Single.just(email)
                    else getUserUseCase().firstElement().map { it.email.orEmpty() }.toSingle("")
                },
                getSettingsDefaultTrackingUseCase(),
                getMessagesTemplatesUseCase(),
                Function4<List<MessagesAccountEntity>, String, Boolean, List<MessageTemplateEntity>, Effect> { accounts, email, tracking, templates ->
                    Effect.DataLoaded(
                        accounts = accounts,
                        sender = accounts.firstOrNull { it.identifier == email } ?: accounts.firstOrNull(),
                        trackingEnabled = tracking,
                        templates = templates
                    )
                }
            )
                .toObservable()
                .startWith(Effect.LoadingStarted)

        /**
         * A template with merge tags is filled in for the contact the screen was opened for.
         */
        private fun chooseTemplate(state: State, template: MessageTemplateEntity): Observable<Effect> {
            // With no opened contact there is nothing to merge against, so the template is applied
            // as stored even if it contains merge tags.
            val contactId = state.contact?.id
            return if (template.containsMergeTag && contactId != null) {
                // The list closes at once, and TemplateApplied follows when the merge use case
                // answers. If the merge fails, subject and body stay as they were and the error
                // goes to state.
                mergeMessagesTemplateUseCase(contactId, template.content)
                    .map<Effect> { Effect.TemplateApplied(template, it) }
                    .toObservable()
                    .startWith(Effect.TemplatesVisibilityChanged(false))
            } else {
                // Both effects are emitted together: the list closes, then the template's own
                // subject and body replace the current ones.
                Observable.just(Effect.TemplatesVisibilityChanged(false), Effect.TemplateApplied(template, template.content))
            }
        }

        /**
         * Suggestions are looked up from two characters on; each address of a suggested contact
         * is offered on its own.
         */
        private fun changeRecipientQuery(field: RecipientsField, query: String): Observable<Effect> =
            if (query.trim().length < MIN_QUERY_LENGTH) {
                // Example: " a " trims to "a", and 1 < MIN_QUERY_LENGTH (2). The field still shows
                // " a ", but its suggestions are emptied.
                Observable.just(Effect.RecipientQueryChanged(field, query), Effect.SuggestedRecipientsLoaded(field, query, emptyList()))
            } else {
                // The trimmed text is searched, but both effects carry the untrimmed query.
                // RecipientQueryChanged comes first, so the stored query equals the one on the
                // later suggestions. A contact with two addresses becomes two ParticipantEntity
                // suggestions.
                getContactsEmailsSuggestionsUseCase(query.trim())
                    .map<Effect> { contacts ->
                        Effect.SuggestedRecipientsLoaded(
                            field,
                            query,
                            contacts.flatMap { contact -> contact.email.map { email -> ParticipantEntity(contact, email) } }
                        )
                    }
                    .toObservable()
                    .startWith(Effect.RecipientQueryChanged(field, query))
            }

        /**
         * Storage read permission is requested first, and each result from requestEach is checked
         * by its name. Only a granted result goes on to picking and uploading a file.
         */
        private fun attachFile(registryOwner: ActivityResultRegistryOwner): Observable<Effect> =
            permission.requestEach(Manifest.permission.READ_EXTERNAL_STORAGE).flatMap { result ->
                if (permission.isGranted(result.name())) {
                    // The picked file's path is uploaded, and the result becomes AttachmentAdded,
                    // which also clears the loading flag that LoadingStarted set first.
                    chooseFileUseCase(registryOwner)
                        .flatMapSingle { (filePath, _) -> uploadFileUseCase(filePath) }
                        .map<Effect> { Effect.AttachmentAdded(it) }
                        .toObservable()
                        .startWith(Effect.LoadingStarted)
                } else {
                    // A denied permission becomes StoragePermissionRequiredError, which reaches
                    // state as the error.
                    Observable.error<Effect>(StoragePermissionRequiredError())
                }
            }

        /**
         * Before any call, a missing sender or an empty To list fails with ValidationError; Cc and
         * Bcc recipients alone are not enough.
         */
        private fun sendMessage(state: State): Observable<Effect> {
            val sender = state.sender
            if (sender == null || state.contacts.isEmpty()) {
                return Observable.error(ValidationError())
            }
            // A null subject or body is sent as an empty string. LoadingStarted comes first, and
            // MessageSent is emitted only when the create call completes.
            return createMessageUseCase(
                subject = state.subject.orEmpty(),
                body = state.message.orEmpty(),
                sender = sender,
                cc = state.ccRecipients,
                bcc = state.bccRecipients,
                recipients = state.contacts,
                attachments = state.attachments,
                trackingEnabled = state.trackingEnabled
            )
                .andThen(just(Effect.MessageSent))
                .startWith(Effect.LoadingStarted)
        }

        /**
         * This wraps the ready effect that most wishes need.
         */
        private fun just(effect: Effect): Observable<Effect> = Observable.just(effect)
    }

    // This is a pure function from state and effect to the next state, and the only place State
    // changes.
    object Reducer : (State, Effect) -> State {
        override fun invoke(state: State, effect: Effect): State =
            when (effect) {
                Effect.NoEffect -> state
                // Only DataLoaded, AttachmentAdded, MessageSent and ErrorOccurred set isLoading
                // back to false.
                Effect.LoadingStarted -> state.copy(isLoading = true)
                is Effect.DataLoaded -> state.copy(
                    accounts = effect.accounts,
                    sender = state.sender ?: effect.sender,
                    trackingEnabled = effect.trackingEnabled,
                    templates = effect.templates,
                    isLoading = false
                )
                is Effect.SenderEmailsVisibilityChanged -> state.copy(senderEmailsVisible = effect.visible)
                is Effect.SenderEmailChanged -> state.copy(sender = effect.account, senderEmailsVisible = false)
                is Effect.ReceiverEmailsVisibilityChanged -> state.copy(receiverEmailsVisible = effect.visible)
                // The opened contact's row takes the chosen address.
                is Effect.ReceiverEmailChanged -> state.copy(
                    contacts = state.contacts.map { recipient ->
                        val contact = state.contact
                        // Only the row whose contactId equals the opened contact's id is rebuilt
                        // with the chosen address. With no opened contact, the list stays as it
                        // was.
                        if (contact != null && recipient.contactId == contact.id) ParticipantEntity(contact, effect.email) else recipient
                    },
                    receiverEmailsVisible = false
                )
                is Effect.SubjectChanged -> state.copy(subject = effect.subject)
                is Effect.MessageChanged -> state.copy(message = effect.message)
                is Effect.TemplatesVisibilityChanged -> state.copy(templatesVisible = effect.visible)
                is Effect.TemplateApplied -> state.copy(
                    template = effect.template,
                    subject = effect.content.subject,
                    message = effect.content.body
                )
                is Effect.RecipientQueryChanged -> when (effect.field) {
                    // Each field keeps its own query, so typing in Cc leaves the To text and its
                    // suggestions alone.
                    RecipientsField.To -> state.copy(recipientQuery = effect.query)
                    RecipientsField.Cc -> state.copy(ccRecipientQuery = effect.query)
                    RecipientsField.Bcc -> state.copy(bccRecipientQuery = effect.query)
                }
                // Suggestions for a query that was typed over are dropped.
                is Effect.SuggestedRecipientsLoaded -> when (effect.field) {
                    // Example: if To holds "ann" when results fetched for "an" arrive, the state
                    // is returned unchanged.
                    RecipientsField.To -> if (effect.query != state.recipientQuery) state
                        else state.copy(suggestedRecipients = effect.recipients)
                    // The Cc results are checked against ccRecipientQuery in the same way.
                    RecipientsField.Cc -> if (effect.query != state.ccRecipientQuery) state
                        else state.copy(suggestedCcRecipients = effect.recipients)
                    // The Bcc results are checked against bccRecipientQuery in the same way.
                    RecipientsField.Bcc -> if (effect.query != state.bccRecipientQuery) state
                        else state.copy(suggestedBccRecipients = effect.recipients)
                }
                // A picked suggestion clears the query and its suggestions; an address already in
                // the field is not added twice.
                is Effect.RecipientAdded -> when (effect.field) {
                    // The pick clears the To query and its suggestions even when addOnce finds the
                    // recipient already present.
                    RecipientsField.To -> state.copy(
                        contacts = state.contacts.addOnce(effect.recipient),
                        recipientQuery = "",
                        suggestedRecipients = emptyList()
                    )
                    // A Cc pick clears only the Cc query and Cc suggestions.
                    RecipientsField.Cc -> state.copy(
                        ccRecipients = state.ccRecipients.addOnce(effect.recipient),
                        ccRecipientQuery = "",
                        suggestedCcRecipients = emptyList()
                    )
                    // A Bcc pick clears only the Bcc query and Bcc suggestions.
                    RecipientsField.Bcc -> state.copy(
                        bccRecipients = state.bccRecipients.addOnce(effect.recipient),
                        bccRecipientQuery = "",
                        suggestedBccRecipients = emptyList()
                    )
                }
                is Effect.RecipientRemoved -> when (effect.field) {
                    // List minus drops only the first element equal to the recipient, so removal
                    // depends on ParticipantEntity equality, not on externalId.
                    RecipientsField.To -> state.copy(contacts = state.contacts - effect.recipient)
                    RecipientsField.Cc -> state.copy(ccRecipients = state.ccRecipients - effect.recipient)
                    RecipientsField.Bcc -> state.copy(bccRecipients = state.bccRecipients - effect.recipient)
                }
                // The fields are only ever shown; no effect hides them again.
                Effect.CcBccFieldsShown -> state.copy(ccBccFieldsVisible = true)
                // Each TrackingChanged flips the flag, so two clicks bring back the loaded
                // default.
                Effect.TrackingChanged -> state.copy(trackingEnabled = !state.trackingEnabled)
                is Effect.AttachmentAdded -> state.copy(attachments = state.attachments + effect.attachment, isLoading = false)
                is Effect.AttachmentDeleted -> state.copy(attachments = state.attachments - effect.attachment)
                // This only stops loading; the form keeps its content, and the screen is left
                // through the MessageSent news.
                Effect.MessageSent -> state.copy(isLoading = false)
                is Effect.ErrorOccurred -> state.copy(error = effect.error, isLoading = false)
                // This removes the error set by an earlier ErrorOccurred.
                Effect.ClearErrors -> state.copy(error = null)
            }

        /**
         * Only externalId is compared, so a participant whose externalId is already in the list is
         * not added, whatever else differs.
         */
        private fun List<ParticipantEntity>.addOnce(recipient: ParticipantEntity) =
            if (any { it.externalId == recipient.externalId }) this else this + recipient
    }

    // The effect is checked before the wish. MessageSent comes from the effect, and BackClicked
    // from the NavigateBack wish, whose effect is NoEffect.
    object NewsPublisher : (Wish, Effect, State) -> News? {
        override fun invoke(wish: Wish, effect: Effect, state: State): News? =
            when {
                effect is Effect.MessageSent -> News.MessageSent
                wish is Wish.NavigateBack -> News.BackClicked
                else -> null
            }
    }

    private companion object {
        /**
         * A query shorter than this after trimming gets no suggestion lookup.
         */
        const val MIN_QUERY_LENGTH = 2
    }
}
