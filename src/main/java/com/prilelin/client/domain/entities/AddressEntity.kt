/*
 * Holds a postal address whose five parts may each be null, and passes it between Android
 * components as a Parcelable. writeToParcel and CREATOR both use the order street, city, state,
 * country, zip.
 */
package com.prilelin.client.domain.entities

import android.os.Parcel
import android.os.Parcelable

data class AddressEntity(val street: String? = null,
                         val city: String? = null,
                         val state: String? = null,
                         val country: String? = null,
                         val zip: String? = null) : Parcelable {

  companion object {

    @JvmField val CREATOR = object : Parcelable.Creator<AddressEntity> {

      override fun createFromParcel(parcel: Parcel): AddressEntity = AddressEntity(
              parcel.readString(),
              parcel.readString(),
              parcel.readString(),
              parcel.readString(),
              parcel.readString())

      override fun newArray(size: Int): Array<AddressEntity?> = arrayOfNulls(size)
    }
  }

  override fun describeContents() = 0

  override fun writeToParcel(dest: Parcel, flags: Int) {
    dest.writeString(street)
    dest.writeString(city)
    dest.writeString(state)
    dest.writeString(country)
    dest.writeString(zip)
  }

  /**
   * True only when every part is null, empty or blank. For example, a city of "  " trims to "" and
   * counts as empty, while a zip of "1" makes the address non-empty. A null part yields null
   * through the safe call, which isNullOrEmpty also accepts.
   */
  fun isEmpty() = street?.trim().isNullOrEmpty()
          && city?.trim().isNullOrEmpty()
          && state?.trim().isNullOrEmpty()
          && country?.trim().isNullOrEmpty()
          && zip?.trim().isNullOrEmpty()
}
