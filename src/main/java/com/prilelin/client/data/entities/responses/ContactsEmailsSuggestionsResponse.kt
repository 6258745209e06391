/*
 * Response wrapper carrying contact email suggestions as ContactEmailSuggestionEntity items under
 * the suggestions key.
 */
package com.prilelin.client.data.entities.responses

import com.google.gson.annotations.SerializedName
import com.prilelin.client.domain.entities.ContactEmailSuggestionEntity

data class ContactsEmailsSuggestionsResponse(

    @SerializedName("suggestions")
    val suggestions: List<ContactEmailSuggestionEntity>
)
