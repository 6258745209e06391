/*
 * Holds the list of RelatedContactEntity items under the field contacts.
 */
package com.prilelin.client.data.entities.responses

import com.prilelin.client.domain.entities.RelatedContactEntity

data class ContactsSuggestionsResponse(
    val contacts: List<RelatedContactEntity>
)
