/*
 * Describes an uploaded file or attachment that may arrive in either of two JSON shapes (file_name
 * or name, file_size or bytes, uploaded_at or updated), with getters that pick whichever is
 * present. It is Parcelable, with fields written and read in one fixed order.
 */
package com.prilelin.client.domain.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class FileMetadataEntity(
    @SerializedName("file_id")
    val fileId: String?,
    @SerializedName("file_name")
    val fileName: String?,
    @SerializedName("name")
    val attachmentName: String?,
    @SerializedName("file_size")
    val fileSize: String?,
    @SerializedName("bytes")
    val attachmentSize: String?,
    @SerializedName("mime_type")
    val mimeType: String,
    @SerializedName("uploaded_at")
    val uploadedAt: String?,
    @SerializedName("updated")
    val updated: String?,
    @SerializedName("uploader")
    val uploader: UserEntity?,
    @SerializedName("updated_by")
    val updatedBy: String?,
    @SerializedName("link")
    val link: String?
) : Parcelable {

    /**
     * Prefers fileName, then attachmentName, and returns an empty string when both are null.
     */
    fun getName() = fileName ?: attachmentName ?: ""

    fun getSize() = fileSize ?: attachmentSize ?: ""

    fun getDate() = uploadedAt ?: updated ?: ""

    /**
     * Splits updatedBy on commas and takes the second part, so "x,Ann,url" gives "Ann"; if
     * updatedBy is null or has no second part, it falls back to the uploader's full name, then to
     * an empty string.
     */
    fun getUserName() = updatedBy?.let { it.split(",").getOrNull(1) } ?: uploader?.fullName ?: ""

    /**
     * Follows the same scheme as getUserName but takes the third comma-separated part of
     * updatedBy.
     */
    fun getUserAvatarUrl() = updatedBy?.let { it.split(",").getOrNull(2) } ?: uploader?.avatarUrl
        ?: ""

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<FileMetadataEntity> = Creator()
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(fileId)
        dest.writeString(fileName)
        dest.writeString(attachmentName)
        dest.writeString(fileSize)
        dest.writeString(attachmentSize)
        dest.writeString(mimeType)
        dest.writeString(uploadedAt)
        dest.writeString(updated)
        // A 0 or 1 marker comes before the optional uploader so the creator knows whether
        // UserEntity data follows.
        if (uploader == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            uploader.writeToParcel(dest, flags)
        }
        dest.writeString(updatedBy)
        dest.writeString(link)
    }

    class Creator : Parcelable.Creator<FileMetadataEntity> {
        /**
         * Reads in the order writeToParcel wrote; mimeType must be non-null, so a null there
         * throws a NullPointerException.
         */
        override fun createFromParcel(parcel: Parcel) = FileMetadataEntity(
            fileId = parcel.readString(),
            fileName = parcel.readString(),
            attachmentName = parcel.readString(),
            fileSize = parcel.readString(),
            attachmentSize = parcel.readString(),
            mimeType = parcel.readString()!!,
            uploadedAt = parcel.readString(),
            updated = parcel.readString(),
            uploader = if (parcel.readInt() == 0) null else UserEntity.CREATOR
                .createFromParcel(parcel),
            updatedBy = parcel.readString(),
            link = parcel.readString()
        )

        override fun newArray(size: Int): Array<FileMetadataEntity?> = arrayOfNulls(size)
    }
}
