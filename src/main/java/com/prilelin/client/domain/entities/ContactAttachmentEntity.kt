/*
 * Links an attachment id and its file data with the user who updated it and the update timestamp,
 * kept as a string.
 */
package com.prilelin.client.domain.entities

import com.google.gson.annotations.SerializedName

data class ContactAttachmentEntity(
        val id: String,
        val data: ContactAttachmentDataEntity,
        @SerializedName("updated_by") val updatedBy: UserEntity,
        @SerializedName("updated_tstamp") val updatedTime: String)
