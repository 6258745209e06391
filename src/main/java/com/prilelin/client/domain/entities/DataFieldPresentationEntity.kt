/*
 * Carries the display settings for a data field's value (currency, fraction digits, number type
 * and whether the time part is ignored), mapped from JSON by Gson and passed between Android
 * components as a Parcelable. The Parcel constructor reads fields in exactly the order
 * writeToParcel writes them, so both must change together.
 */
package com.prilelin.client.domain.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class DataFieldPresentationEntity(
    @SerializedName(JSON_KEY_CURRENCY)
    val currency: String? = null,
    @SerializedName(JSON_KEY_FRACTION_DIGITS)
    val fractionDigits: Int = 0,
    @SerializedName(JSON_KEY_NUMBER_TYPE)
    val numberType: String? = null,
    @SerializedName(JSON_KEY_IGNORE_TIME)
    val ignoreTime: Boolean? = true

) : Parcelable {
    companion object {
        const val JSON_KEY_FRACTION_DIGITS = "fraction_digits"
        const val JSON_KEY_NUMBER_TYPE = "number_type"
        const val JSON_KEY_CURRENCY = "currency"
        const val JSON_KEY_IGNORE_TIME = "ignore_specific_time"

        @JvmField
        val CREATOR: Parcelable.Creator<DataFieldPresentationEntity> = object : Parcelable.Creator<DataFieldPresentationEntity> {
            override fun createFromParcel(source: Parcel): DataFieldPresentationEntity = DataFieldPresentationEntity(source)
            override fun newArray(size: Int): Array<DataFieldPresentationEntity?> = arrayOfNulls(size)
        }
    }

    constructor(source: Parcel) : this(
        source.readString(),
        source.readInt(),
        source.readString(),
        source.readInt().takeIf { it != 0 }?.let { source.readInt() != 0 }
    )

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(currency)
        writeInt(fractionDigits)
        writeString(numberType)
        // presence flag, followed by the value when present
        if (ignoreTime == null) {
            writeInt(0)
        } else {
            writeInt(1)
            writeInt(if (ignoreTime) 1 else 0)
        }
    }
}
