/*
 * Wraps a single ContactEntity, with no Gson field names or Parcelable support.
 */
package com.prilelin.client.domain.entities

data class ContactDuplicatesEntity(
        val contact: ContactEntity
)
