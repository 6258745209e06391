/*
 * Represents a postal location read from JSON or built from an AddressEntity. It offers an
 * emptiness check, a space-joined display string and a JSON string re-encoded as an AddressEntity.
 * It is Parcelable, with its five strings written and read in one fixed order.
 */
package com.prilelin.client.domain.entities

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.GsonBuilder
import com.google.gson.annotations.SerializedName

data class LocationEntity(
        @field:SerializedName("address")
        var address: String?,
        @field:SerializedName("city")
        var city: String?,
        @field:SerializedName("country")
        var country: String?,
        @field:SerializedName("region")
        var region: String?,
        @field:SerializedName("postal_code")
        var postalCode: String?
) : Parcelable {

    /**
     * Maps street to address, state to region and zip to postalCode.
     */
    constructor(addressEntity: AddressEntity) : this(addressEntity.street, addressEntity.city, addressEntity.country, addressEntity.state, addressEntity.zip)

    /**
     * True only when all five fields are null or empty; a string of spaces counts as non-empty.
     */
    val isEmpty: Boolean
        get() = ((address == null || address!!.isEmpty()) && (city == null || city!!.isEmpty()) && (country == null || country!!.isEmpty())
                && (region == null || region!!.isEmpty()) && (postalCode == null || postalCode!!.isEmpty()))

    /**
     * Skips null or empty parts and adds a space before every part after address. With no address
     * the result starts with a space: city "Paris" and country "France" give " Paris France".
     */
    val formattedValue: String
        get() {
            val sb = StringBuilder()

            if (address.isNullOrEmpty().not()) {
                sb.append(address)
            }
            if (city.isNullOrEmpty().not()) {
                sb.append(" " + city)
            }
            if (country.isNullOrEmpty().not()) {
                sb.append(" " + country)
            }
            if (region.isNullOrEmpty().not()) {
                sb.append(" " + region)
            }
            if (postalCode.isNullOrEmpty().not()) {
                sb.append(" " + postalCode)
            }
            return sb.toString()
        }

    val addressEntity: String?
        get() {
            // postalCode is not checked here, so a location holding only a postal code returns
            // null even though isEmpty is false.
            if (address.isNullOrEmpty() && city.isNullOrEmpty() && country.isNullOrEmpty() && region.isNullOrEmpty()) {
                return null
            }

            val gson = GsonBuilder().create()


            // Passes arguments in the order address, city, region, country, postalCode, which
            // differs from the order the secondary constructor reads from AddressEntity.
            return gson.toJson(AddressEntity(address, city, region, country, postalCode))
        }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * This order must match the positional reads in createFromParcel.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(address)
        dest.writeString(city)
        dest.writeString(country)
        dest.writeString(region)
        dest.writeString(postalCode)
    }

    companion object {

        @JvmField
        val CREATOR = object : Parcelable.Creator<LocationEntity> {
            override fun createFromParcel(parcel: Parcel): LocationEntity {
                return LocationEntity(parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString())
            }

            override fun newArray(size: Int): Array<LocationEntity?> {
                return arrayOfNulls(size)
            }
        }
    }
}
