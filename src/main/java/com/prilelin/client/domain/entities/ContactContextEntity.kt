/*
 * Parcelable wrapper around one required context key, read from the "context_key" JSON field.
 */
package com.prilelin.client.domain.entities

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

@Parcelize
data class ContactContextEntity(
        @SerializedName("context_key")
        val contextKey: String
): Parcelable
