/*
 * Carries a contact's avatar URL, read from the JSON key avatar_url.
 */
package com.prilelin.client.domain.entities

import com.google.gson.annotations.SerializedName

data class ContactAvatarEntity(
        @SerializedName("avatar_url") val avatarUrl: String)
