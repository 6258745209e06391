/*
 * Holds one activity type that Gson builds from snake_case JSON keys, and passes it between
 * Android components as a Parcelable. writeToParcel and CREATOR.createFromParcel must keep the
 * same field order: three strings, then four booleans stored as ints.
 */
package com.prilelin.client.domain.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class ActivityTypeEntity(
        @SerializedName("type_id") val typeId: String,
        @SerializedName("type_name") val typeName: String,
        @SerializedName("logo_id") val logoId: String,
        @SerializedName("is_custom") val isCustom: Boolean,
        @SerializedName("can_update_lc") val canUpdatedLc: Boolean,
        @SerializedName("can_update_definition") val canUpdatedDefinition: Boolean,
        @SerializedName("archived") val archived: Boolean
) : Parcelable {

  companion object {

    @JvmField val CREATOR = object : Parcelable.Creator<ActivityTypeEntity> {

      // Reads the fields in exactly the order writeToParcel wrote them. Each !! throws a
      // NullPointerException if a null string comes back, and any nonzero int reads as true.
      override fun createFromParcel(parcel: Parcel): ActivityTypeEntity =
              ActivityTypeEntity(
                      parcel.readString()!!,
                      parcel.readString()!!,
                      parcel.readString()!!,
                      parcel.readInt() != 0,
                      parcel.readInt() != 0,
                      parcel.readInt() != 0,
                      parcel.readInt() != 0)

      override fun newArray(size: Int): Array<ActivityTypeEntity?> = arrayOfNulls(size)
    }
  }

  override fun describeContents() = 0
  override fun writeToParcel(dest: Parcel, flags: Int) {
    dest.writeString(typeId)
    dest.writeString(typeName)
    dest.writeString(logoId)
    // Booleans are written as 1 or 0, so the != 0 check in createFromParcel turns 1 back into
    // true.
    dest.writeInt(if (isCustom) 1 else 0)
    dest.writeInt(if (canUpdatedLc) 1 else 0)
    dest.writeInt(if (canUpdatedDefinition) 1 else 0)
    dest.writeInt(if (archived) 1 else 0)
  }
}
