/*
 * Response wrapper whose columns list is parsed by ContactsColumnDeserializer through
 * @JsonAdapter, in place of Gson's default reflective mapping.
 */
package com.prilelin.client.data.entities.responses

import com.google.gson.annotations.JsonAdapter
import com.prilelin.client.domain.entities.ContactsColumnEntity
import com.prilelin.client.domain.serialization.ContactsColumnDeserializer

data class ContactsColumnsResponse(

    @JsonAdapter(ContactsColumnDeserializer::class)
    val columns: List<ContactsColumnEntity>
)
