/*
 * Builds the URL of the web email form, paired with the network settings URL. invoke gets the
 * access token off the calling thread, then in map merges the related contact's receivers with
 * explicit recipients. It serializes them with subject and message as URL-encoded JSON, and
 * appends query parameters chosen by actionType. Both URLs start with the current environment's
 * base URL.
 */
package com.prilelin.client.domain.usecases

import com.google.gson.Gson
import com.prilelin.client.domain.entities.MessageActionType
import com.prilelin.client.domain.entities.MessageFormDataEntity
import com.prilelin.client.domain.entities.MessageReceiverEntity
import com.prilelin.client.domain.entities.ParticipantEntity
import com.prilelin.client.domain.entities.RelatedContactEntity
import com.prilelin.client.domain.evironment.EnvironmentManager
import com.prilelin.client.domain.repositories.AuthRepository
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.net.URLEncoder

class GetMessageFormUrlUseCase(private val authRepository: AuthRepository,
                               private val environmentManager: EnvironmentManager,
                               private val gson: Gson) : UseCase {

    private companion object {
        const val FORM_ENDPOINT = "app/email-form/"
        const val SETTINGS_ENDPOINT = "#app/settings/networks"
    }

    operator fun invoke(receiver: RelatedContactEntity? = null,
                        recipients: List<ParticipantEntity> = emptyList(),
                        subject: String? = null,
                        message: String? = null,
                        messageId: String? = null,
                        actionType: MessageActionType): Single<Pair<String, String>> {
        return getAuthToken()
                .map { authToken ->

                    // The related contact is prefilled only when it has exactly one receiver
                    val singleReceiver: List<MessageReceiverEntity>? = receiver?.messageReceivers?.takeIf { it.size == 1 }
                    // Receivers from a single-receiver contact come first, then each recipient's
                    // messageReceiver. For example, one contact receiver plus two recipients gives
                    // three entries, while a contact with two receivers contributes none here.
                    val receiverList: MutableList<MessageReceiverEntity> = singleReceiver.orEmpty().toMutableList()
                    receiverList += recipients.map { it.messageReceiver }

                    val messageForm = MessageFormDataEntity(receiverList, subject.orEmpty(), message.orEmpty())

                    // Unlike singleReceiver, this keeps all of the contact's receivers, whatever
                    // their count, as material for suggestions.
                    val compositeSuggested = receiver?.messageReceivers.orEmpty()

                    // Null subject and message were already turned into empty strings. Encoding
                    // keeps JSON quotes, braces and ampersands from breaking the query string.
                    val formJson = URLEncoder.encode(gson.toJson(messageForm), Charsets.UTF_8.name())
                    val messageFormUrl = with(StringBuilder()) {
                        append(environmentManager.currentEnvironment.baseUrl + FORM_ENDPOINT)
                        append("?token=$authToken")
                        append("&device=android")
                        // Only Send carries predefined form data. Every other action type sends
                        // messageId and action instead, and the action is written from
                        // actionType's string form.
                        if (actionType == MessageActionType.Send) {
                            append("&predefinedData=$formJson")

                            // Suggestions are added only when the contact has more than one
                            // receiver, the case the prefilled list skipped. With three receivers,
                            // all three are suggested. With one, none are, since it is already
                            // prefilled.
                            val suggestedReceiversRow = if (compositeSuggested.size > 1) { compositeSuggested } else { null }
                            suggestedReceiversRow?.let {
                                append("&suggestedReceivers=")
                                append(URLEncoder.encode(gson.toJson(compositeSuggested), Charsets.UTF_8.name()))
                            }
                        } else {
                            val messageIdParam = "&messageId=$messageId"
                            val actionParam = "&action=$actionType"
                            append(messageIdParam + actionParam)
                        }

                        toString()
                    }
                    // The settings URL does not depend on the action or token.
                    val networksUrl = environmentManager.currentEnvironment.baseUrl + SETTINGS_ENDPOINT
                    return@map messageFormUrl to networksUrl
                }
    }

    /**
     * Wraps the synchronous getAccessToken in a Single subscribed on a new thread. The token
     * lookup and the map in invoke therefore run off the subscriber's thread. The isDisposed check
     * skips the lookup if the subscriber has already gone.
     */
    private fun getAuthToken(): Single<String> {
        return Single.create<String> {
            if (!it.isDisposed) {
                it.onSuccess(authRepository.getAccessToken())
            }
        }.subscribeOn(Schedulers.newThread())
    }
}
