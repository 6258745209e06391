/*
 * Holds one webform version (name, icon, fields, status options) read from JSON by Gson. It is
 * passed between Android components through a hand-written Parcel format that writeToParcel and
 * Creator must keep in step.
 */
package com.prilelin.client.domain.entities

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class WebformDetailsEntity(
  @SerializedName("form_name") val name: String,
  @SerializedName("icon_id") val iconId: String,
  @SerializedName("fields") val fields: List<WebformFieldEntity>,
  @SerializedName("status_options") val statusOptions: List<String>,
) : Parcelable {

  /**
   * The order here must match createFromParcel exactly: two strings, the field count, each field,
   * then the status list.
   */
  override fun writeToParcel(parcel: Parcel, flags: Int) = with(parcel) {
    writeString(name)
    writeString(iconId)
    writeInt(fields.size)
    fields.forEach { it.writeToParcel(parcel, flags) }
    writeStringList(statusOptions)
  }

  override fun describeContents(): Int = 0

  class Creator : Parcelable.Creator<WebformDetailsEntity> {
    /**
     * Reads in write order, so the field count read first decides how many fields are parsed, and
     * the !! assumes both strings were written non-null.
     */
    override fun createFromParcel(parcel: Parcel): WebformDetailsEntity = WebformDetailsEntity(
      parcel.readString()!!,
      parcel.readString()!!,
      ArrayList<WebformFieldEntity>().apply { repeat(parcel.readInt()) { add(WebformFieldEntity.CREATOR.createFromParcel(parcel)) } },
      parcel.createStringArrayList()!!,
    )

    override fun newArray(size: Int): Array<WebformDetailsEntity?> = arrayOfNulls(size)
  }

  companion object {
    @JvmField
    val CREATOR: Parcelable.Creator<WebformDetailsEntity> = Creator()
  }
}
