/*
 * Holds one company position of a contact, mapped from snake_case JSON keys by Gson and passed
 * between Android components as a Parcelable. The month and year getters split the stored date
 * strings again on every read, so nothing derived is cached.
 */
package com.prilelin.client.domain.entities

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import com.prilelin.client.common.vendor.gson.SerializeNull
import kotlinx.parcelize.Parcelize

@Parcelize
data class ContactCompanyEntity(
        var contactId: String? = null,
        @SerializedName("is_primary")
        var isPrimary: Boolean = false,
        @SerializedName("title")
        @SerializeNull
        var title: String? = null,
        @SerializedName("company_name")
        @SerializeNull
        var companyName: String? = null,
        @SerializedName("avatar_url")
        var avatarUrl: String? = null,
        @SerializedName("is_present")
        val isPresent: Boolean = false,
        @SerializedName("start_date")
        val startDate: String? = null,
        @SerializedName("end_date")
        val endDate: String? = null
) : Parcelable {
    // Dates are stored as "month/year"
    val startMonth get() = startDate?.split("/")?.firstOrNull()
    /**
     * For "05/2020", startMonth gives "05" and startYear gives "2020". With no slash, both return
     * the whole string, and a null date gives null.
     */
    val startYear get() = startDate?.split("/")?.lastOrNull()
    val endMonth get() = endDate?.split("/")?.firstOrNull()
    val endYear get() = endDate?.split("/")?.lastOrNull()
}
