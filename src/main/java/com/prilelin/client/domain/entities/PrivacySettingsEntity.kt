/*
 * Holds the group ids and user ids that one privacy setting grants, named group_ids and user_ids
 * in JSON, and writes both lists to a Parcel.
 */
package com.prilelin.client.domain.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class PrivacySettingsEntity(
    @SerializedName("group_ids")
    val groupIds: List<String> = emptyList(),
    @SerializedName("user_ids")
    val userIds: List<String> = emptyList()
) : Parcelable {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeStringList(groupIds)
        dest.writeStringList(userIds)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<PrivacySettingsEntity> {
        /**
         * Lists are read back in write order, groups then users; a null list from the parcel fails
         * the non-null assertion.
         */
        override fun createFromParcel(parcel: Parcel): PrivacySettingsEntity =
            PrivacySettingsEntity(
                parcel.createStringArrayList()!!,
                parcel.createStringArrayList()!!
            )

        override fun newArray(size: Int): Array<PrivacySettingsEntity?> = arrayOfNulls(size)
    }
}
