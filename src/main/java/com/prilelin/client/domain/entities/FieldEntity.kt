/*
 * Carries one labelled form field whose value string may hold JSON, decoded on demand into an
 * address or a company. formattedAddress and companyValue build on those decoders, so each read
 * parses value again with a new Gson. The Parcel constructor and writeToParcel move the five
 * fields in one fixed order.
 */
package com.prilelin.client.domain.entities

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.GsonBuilder
import com.google.gson.annotations.SerializedName
import com.prilelin.client.common.vendor.gson.SerializeNull

data class FieldEntity(@SerializedName(value = "label") val label: String?,
                       @SerializedName(value = "modifier") val modifier: String,
                       @SerializeNull val value: String?,
                       @SerializedName(value = "extra_value") val extraValue: String? = null,
                       @SerializedName(value = "is_primary") val isPrimary: Boolean = false) : Parcelable {

    /**
     * Parses the JSON held in value each time it is read. Nothing is cached. A value that holds no
     * JSON gives an empty address.
     */
    val address: AddressEntity
    get() = GsonBuilder().create().fromJson(value, AddressEntity::class.java) ?: AddressEntity()

    /**
     * Null when value is null or holds no JSON. Otherwise this field's isPrimary is copied onto the
     * parsed company.
     */
    val company: ContactCompanyEntity?
    get() {
        value?.let {
            val company = GsonBuilder().create().fromJson(value, ContactCompanyEntity::class.java) ?: return null
            company.isPrimary = isPrimary
            return company
        }

        return null
    }

    val companyValue: String?
    get() {
        // Parses value into a company, sets this field's isPrimary on it, then writes it back to
        // JSON; null whenever company is null.
        return company?.let {
            GsonBuilder().create().toJson(it)
        }
    }

    val formattedAddress: String
    get() {
        // Joins the non-empty address parts in street, city, state, country, zip order, each but
        // zip followed by a space; city "Oslo" and zip "0150" alone give "Oslo 0150". When zip is
        // empty or null, the result ends with a space.
        return StringBuilder().apply {
            address.street?.let { if (it.isNotEmpty()) append("$it ") }
            address.city?.let { if (it.isNotEmpty()) append("$it ") }
            address.state?.let { if (it.isNotEmpty()) append("$it ") }
            address.country?.let { if (it.isNotEmpty()) append("$it ") }
            address.zip?.let { if (it.isNotEmpty()) append(it) }
        }.toString()
    }

    /**
     * Reads back in writeToParcel's order; a null modifier throws, and any non-zero int counts as
     * isPrimary true.
     */
    constructor(source: Parcel) : this(
            source.readString(),
            source.readString()!!,
            source.readString(),
            source.readString(),
            source.readInt() != 0
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(label)
        dest.writeString(modifier)
        dest.writeString(value)
        dest.writeString(extraValue)
        dest.writeInt((if (isPrimary) 1 else 0))
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<FieldEntity> = object : Parcelable.Creator<FieldEntity> {
            override fun createFromParcel(source: Parcel): FieldEntity = FieldEntity(source)
            override fun newArray(size: Int): Array<FieldEntity?> = arrayOfNulls(size)
        }
    }
}
