/*
 * Describes a pipeline stage role by name and whether it is final, readable from JSON by Gson and
 * passable as a Parcelable.
 */
package com.prilelin.client.domain.entities

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class StageRoleEntity(
        @SerializedName("name") val name: String,
        @SerializedName("is_final") val isFinal: Boolean
) : Parcelable {

    /**
     * The comparison is exact and case-sensitive: only "won" and "lost" count, so "Won" is
     * neither.
     */
    fun isWon(): Boolean = name == "won"
    fun isLost(): Boolean = name == "lost"

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
        dest.writeInt(if (isFinal) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<StageRoleEntity> = object : Parcelable.Creator<StageRoleEntity> {
            override fun createFromParcel(parcel: Parcel): StageRoleEntity = with(parcel) {
                // Reads name then isFinal, the order writeToParcel writes them. A null name
                // throws.
                StageRoleEntity(readString()!!, readInt() != 0)
            }

            override fun newArray(size: Int): Array<StageRoleEntity?> = arrayOfNulls(size)
        }
    }
}
