/*
 * Describes a webform with optional draft and public versions, an owner and statistics, read from
 * JSON by Gson and passed between Android components through Parcel. details chooses which version
 * to show. The hand-written writeToParcel and Creator must agree on every field's order and on the
 * presence flags for nullable nested versions.
 */
package com.prilelin.client.domain.entities

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.parcelableCreator

data class WebformEntity(
  @SerializedName("archived_at") val archivedAt: String? = null,
  @SerializedName("created_at") val createdAt: String? = null,
  @SerializedName("draft_version") val draftVersion: WebformDetailsEntity? = null,
  @SerializedName("form_id") val formId: String,
  @SerializedName("owner") val owner: UserEntity,
  @SerializedName("public_version") val publicVersion: WebformDetailsEntity? = null,
  @SerializedName("published_at") val publishedAt: String,
  @SerializedName("statistics") val statistics: WebformStatisticsEntity,
  var isCompletelyConfigured: Boolean = false,
  var matchRule: String? = ""
) : Parcelable {

  /**
   * Prefers the draft, so it is null only when both versions are absent.
   */
  val details get() = draftVersion ?: publicVersion

  override fun writeToParcel(parcel: Parcel, flags: Int) = with(parcel) {
    writeString(archivedAt)
    writeString(createdAt)
    // A 1 or 0 flag comes before the optional version, so the reader knows whether a nested
    // version follows.
    draftVersion?.let { writeInt(1); it.writeToParcel(parcel, flags) } ?: writeInt(0)
    writeString(formId)
    owner.writeToParcel(parcel, flags)
    publicVersion?.let { writeInt(1); it.writeToParcel(parcel, flags) } ?: writeInt(0)
    writeString(publishedAt)
    statistics.writeToParcel(parcel, flags)
    // Parcel has no boolean write here, so true is stored as 1 and false as 0.
    writeInt(if (isCompletelyConfigured) 1 else 0)
    writeString(matchRule)
  }

  override fun describeContents(): Int = 0

  class Creator : Parcelable.Creator<WebformEntity> {
    /**
     * Reads fields in the same order as writeToParcel, and any nonzero presence flag counts as
     * present.
     */
    override fun createFromParcel(parcel: Parcel): WebformEntity = WebformEntity(
      parcel.readString(),
      parcel.readString(),
      parcel.readInt().takeIf { it != 0 }?.let { WebformDetailsEntity.CREATOR.createFromParcel(parcel) },
      parcel.readString()!!,
      UserEntity.CREATOR.createFromParcel(parcel),
      parcel.readInt().takeIf { it != 0 }?.let { WebformDetailsEntity.CREATOR.createFromParcel(parcel) },
      parcel.readString()!!,
      parcelableCreator<WebformStatisticsEntity>().createFromParcel(parcel),
      parcel.readInt() != 0,
      parcel.readString()
    )

    override fun newArray(size: Int): Array<WebformEntity?> = arrayOfNulls(size)
  }

  companion object {
    @JvmField
    val CREATOR: Parcelable.Creator<WebformEntity> = Creator()
  }
}
