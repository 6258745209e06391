/*
 * Holds a tab member that may be a field group, a single field, both or neither, and parcels it by
 * hand. Each optional value is preceded by an int flag, 0 for null and 1 for present.
 * createFromParcel reads the flags in the same order, group first and field second. For example,
 * no group and a present field writes 0, then 1, then the field's data.
 */
package com.prilelin.client.domain.entities

import android.os.Parcel
import android.os.Parcelable
import kotlinx.parcelize.parcelableCreator

data class WorkflowTabMemberEntity(
    val group: DataFieldsGroupMemberEntity? = null,
    val field: DataFieldMemberEntity? = null
) : Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        if (group == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            group.writeToParcel(dest, flags)
        }

        if (field == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            field.writeToParcel(dest, flags)
        }
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<WorkflowTabMemberEntity> {
        override fun createFromParcel(parcel: Parcel): WorkflowTabMemberEntity {

            // Only 0 means absent; any other flag value is read as a present group.
            val groupEntity = if (parcel.readInt() == 0) {
                null
            } else {
                DataFieldsGroupMemberEntity.CREATOR.createFromParcel(parcel)
            }

            val dataFieldEntity = if (parcel.readInt() == 0) {
                null
            } else {
                // The field is rebuilt with parcelize's parcelableCreator, yet it must still read
                // exactly what the field's writeToParcel wrote.
                parcelableCreator<DataFieldMemberEntity>().createFromParcel(parcel)
            }

            return WorkflowTabMemberEntity(group = groupEntity, field = dataFieldEntity)
        }

        override fun newArray(size: Int): Array<WorkflowTabMemberEntity?> = arrayOfNulls(size)
    }
}
