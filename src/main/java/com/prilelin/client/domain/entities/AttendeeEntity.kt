/*
 * Represents an attendee whose id is an email address. It can be built from either contact type or
 * from a bare email and name, and converted back to a RelatedContactEntity. It is Parcelable by
 * hand, so writeToParcel and Creator.createFromParcel must keep the same field order.
 */
package com.prilelin.client.domain.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class AttendeeEntity(
    val id: String,
    val name: String?,
    val company: String? = null,
    @SerializedName("contact_id")
    val contactId: String? = null,
    @SerializedName("avatar_url")
    val avatarUrl: String? = null,
) : Parcelable {
    /**
     * Takes the first email as id, so a contact with no emails gets an empty id.
     */
    constructor(contact: RelatedContactEntity) : this(
        id = contact.email.firstOrNull() ?: "",
        name = contact.name,
        company = null,
        contactId = contact.id,
        avatarUrl = contact.avatarUrl,
    )

    constructor(contact: ContactEntity) : this(
        id = contact.emails.firstOrNull()?.value ?: "",
        name = contact.fullName,
        company = contact.parentCompany,
        contactId = contact.id,
        avatarUrl = contact.avatarUrl
    )

    /**
     * Sets contactId to an empty string rather than null, and getContact passes it through
     * unchanged.
     */
    constructor(email: String, name: String) : this(
        id = email,
        name = name,
        company = null,
        contactId = "",
        avatarUrl = null,
    )

    /**
     * Null contactId and null name become empty strings. The id is wrapped as the only email, so
     * converting a contact that has several addresses keeps just the first.
     */
    fun getContact(): RelatedContactEntity {
        return RelatedContactEntity(
            id = contactId ?: "",
            name = name ?: "",
            email = listOf(id),
            avatarUrl = avatarUrl,
        )
    }

    class Creator : Parcelable.Creator<AttendeeEntity> {
        override fun createFromParcel(parcel: Parcel): AttendeeEntity {
            return AttendeeEntity(
                id = parcel.readString()!!,
                name = parcel.readString(),
                company = parcel.readString(),
                contactId = parcel.readString(),
                avatarUrl = parcel.readString(),
            )
        }

        override fun newArray(size: Int): Array<AttendeeEntity?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AttendeeEntity> = Creator()
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        with(dest) {
            writeString(id)
            writeString(name)
            writeString(company)
            writeString(contactId)
            writeString(avatarUrl)
        }
    }

}
