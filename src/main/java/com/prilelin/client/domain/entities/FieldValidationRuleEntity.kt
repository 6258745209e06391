/*
 * Wraps one validation rule type string so it can travel in a Parcel.
 */
package com.prilelin.client.domain.entities

import android.os.Parcel
import android.os.Parcelable

data class FieldValidationRuleEntity(val type: String) : Parcelable {

    /**
     * Reads the one string writeToParcel stored; a null there throws, since type is non-null.
     */
    constructor(source: Parcel) : this(
            source.readString()!!
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(type)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<FieldValidationRuleEntity> = object : Parcelable.Creator<FieldValidationRuleEntity> {
            override fun createFromParcel(source: Parcel): FieldValidationRuleEntity = FieldValidationRuleEntity(source)
            override fun newArray(size: Int): Array<FieldValidationRuleEntity?> = arrayOfNulls(size)
        }
    }
}
