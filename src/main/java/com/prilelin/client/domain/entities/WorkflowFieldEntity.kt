/*
 * Holds one workflow column's settings. Gson fills columnId and enabled from JSON, and the whole
 * object can be passed between Android components as a Parcelable.
 */
package com.prilelin.client.domain.entities

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class WorkflowFieldEntity(@SerializedName("column_id") val columnId: String,
                               @SerializedName("enabled") val enabled: Boolean,
                               var fieldName: String? = null,
                               var defaultField: Boolean = false) : Parcelable {

    /**
     * Reads values in the same order that writeToParcel writes them. If columnId was written as
     * null, the !! throws here. The booleans come back from ints, where any nonzero value means
     * true.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString()!!,
            parcel.readInt() != 0,
            parcel.readString(),
            parcel.readInt() != 0)

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(this.columnId)
        dest.writeInt(if (this.enabled) 1 else 0)
        dest.writeString(this.fieldName)
        dest.writeInt(if (this.defaultField) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<WorkflowFieldEntity> =
                object : Parcelable.Creator<WorkflowFieldEntity> {
                    override fun createFromParcel(source: Parcel): WorkflowFieldEntity {
                        return WorkflowFieldEntity(source)
                    }

                    override fun newArray(size: Int): Array<WorkflowFieldEntity?> {
                        return arrayOfNulls(size)
                    }
                }
    }

}
