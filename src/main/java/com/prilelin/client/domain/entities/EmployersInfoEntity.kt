package com.prilelin.client.domain.entities

import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import kotlinx.parcelize.Parcelize

/**
 * Parcelable employer record with a company name, a contact id and an optional avatar URL.
 * Parcelize generates the parceling code, so it can be passed through an Intent or Bundle.
 */
@Parcelize
data class EmployersInfoEntity(@SerializedName("company_name")
                               val companyName: String,
                               @SerializedName("contact_id")
                               val contactId: String,
                               @SerializedName("avatar_url")
                               val avatarUrl: String?
                                ) : Parcelable
