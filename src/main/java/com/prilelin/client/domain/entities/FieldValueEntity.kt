/*
 * Pairs a field id with its value, where the value is read from JSON through
 * FieldValueDeserializer instead of Gson's default handling, and copies both strings through a
 * Parcel.
 */
package com.prilelin.client.domain.entities

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.prilelin.client.domain.serialization.FieldValueDeserializer

data class FieldValueEntity(@SerializedName(value = "id") val id: String,
                            @JsonAdapter(value = FieldValueDeserializer::class) val value: String) : Parcelable {

    /**
     * Reads id then value, the order writeToParcel uses; either being null throws, because both
     * properties are non-null.
     */
    constructor(source: Parcel) : this(
            source.readString()!!,
            source.readString()!!
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(value)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<FieldValueEntity> = object : Parcelable.Creator<FieldValueEntity> {
            override fun createFromParcel(source: Parcel): FieldValueEntity = FieldValueEntity(source)
            override fun newArray(size: Int): Array<FieldValueEntity?> = arrayOfNulls(size)
        }
    }
}
