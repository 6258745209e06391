/*
 * Represents a participant as a name, contact id, email-like external id and optional avatar, and
 * can be sent as JSON or in Parcels. The secondary constructors build it from a contact or an
 * email, and the two properties convert it back into other entity types.
 */
package com.prilelin.client.domain.entities

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize
import java.util.UUID

@Parcelize
data class ParticipantEntity(
    @SerializedName("name")
    val name: String,
    @SerializedName("contact_id")
    val contactId: String,
    @SerializedName("external_id")
    val externalId: String,
    @SerializedName("avatar_url")
    val avatarUrl: String?
) : Parcelable {

    /**
     * When the contact has no id, a new random UUID is made, so two calls give different ids. When
     * the contact has no emails, externalId becomes "".
     */
    constructor(contact: RelatedContactEntity) : this(
        name = contact.name,
        contactId = contact.id ?: UUID.randomUUID().toString(),
        externalId = if (contact.email.isEmpty()) "" else contact.email.first(),
        avatarUrl = contact.avatarUrl
    )

    /**
     * A missing id becomes "" here, not a random UUID.
     */
    constructor(contact: RelatedContactEntity, email: String) : this(
        name = contact.name,
        contactId = contact.id ?: "",
        externalId = email,
        avatarUrl = contact.avatarUrl
    )

    constructor(email: String) : this(
        name = "",
        contactId = "",
        externalId = email,
        avatarUrl = null
    )

    /**
     * A new object is built on every read, and it carries no email.
     */
    val contact: RelatedContactEntity
        get() = RelatedContactEntity (
            id = contactId,
            name = name,
            avatarUrl = avatarUrl
        )

    val messageReceiver: MessageReceiverEntity
        get() = MessageReceiverEntity (
            name = name,
            email = externalId,
            avatarUrl = avatarUrl,
            contactId = contactId
        )

}
