/*
 * Holds company profile details that Gson fills from JSON through the serialized names, and lets
 * them pass between Android components as a Parcelable. writeToParcel and CREATOR.createFromParcel
 * must keep the same field order: two string lists, then four strings, so adding or moving a field
 * means changing both.
 */
package com.prilelin.client.domain.entities

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class CompanyInsightsEntity(
        val industries: List<String>?,
        val keywords: List<String>?,
        val revenue: String?,
        @SerializedName("approx_company_ize") val companySize: String?,
        @SerializedName("company_type") val companyType: String?,
        @SerializedName("date_founded") val dateFounded: String?) : Parcelable {

    /**
     * True when both lists are null or empty and companySize, companyType and dateFounded are null
     * or empty; for example, industries = [] and companyType = "" with the rest null gives true.
     */
    val isEmpty: Boolean
        get() = (industries == null || industries.isEmpty()) &&
                (keywords == null || keywords.isEmpty()) &&
                companySize.isNullOrEmpty() &&
                companyType.isNullOrEmpty() &&
                dateFounded.isNullOrEmpty()

    val isNotEmpty: Boolean
        get() = !isEmpty

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeStringList(industries)
        dest.writeStringList(keywords)
        dest.writeString(revenue)
        dest.writeString(companySize)
        dest.writeString(companyType)
        dest.writeString(dateFounded)

    }

    companion object CREATOR : Parcelable.Creator<CompanyInsightsEntity> {
        override fun createFromParcel(parcel: Parcel): CompanyInsightsEntity {
            // Reads fields back in the exact order writeToParcel wrote them; a list written as
            // null by writeStringList comes back as null from createStringArrayList.
            return CompanyInsightsEntity(
                    parcel.createStringArrayList(),
                    parcel.createStringArrayList(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<CompanyInsightsEntity?> {
            return arrayOfNulls(size)
        }
    }

}
