/*
 * Groups a tab's id, name and member list, with members parsed through
 * WorkflowTabMemberDeserializer instead of Gson's default list mapping. Parceling writes the two
 * strings, then a count, then each member in order. createFromParcel rebuilds that many members
 * with WorkflowTabMemberEntity.CREATOR, so the list order survives.
 */
package com.prilelin.client.domain.entities

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.prilelin.client.domain.serialization.WorkflowTabMemberDeserializer

data class WorkflowTabMembersEntity(
    @SerializedName("tab_id") val tabId: String,
    @SerializedName("tab_name") val tabName: String,
    @JsonAdapter(WorkflowTabMemberDeserializer::class)
    @SerializedName("members") val members: List<WorkflowTabMemberEntity>

) : Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(tabId)
        dest.writeString(tabName)
        // The count tells the reader how many member records to read. Three members write 3
        // followed by three records, and an empty list writes only 0.
        dest.writeInt(members.size)
        members.forEach { it.writeToParcel(dest, flags) }
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<WorkflowTabMembersEntity> {
        override fun createFromParcel(parcel: Parcel): WorkflowTabMembersEntity {
            // A null tabId or tabName throws here, because of the !! on read.
            val tabId = parcel.readString()!!
            val tabName = parcel.readString()!!
            val membersSize = parcel.readInt()

            val members = ArrayList<WorkflowTabMemberEntity>(membersSize)
            repeat(membersSize) {
                members.add(WorkflowTabMemberEntity.CREATOR.createFromParcel(parcel))
            }

            return WorkflowTabMembersEntity(
                tabId = tabId,
                tabName = tabName,
                members = members
            )
        }

        override fun newArray(size: Int): Array<WorkflowTabMembersEntity?> {
            return arrayOfNulls(size)
        }
    }
}
