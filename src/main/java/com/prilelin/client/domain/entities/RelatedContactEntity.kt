/*
 * Gson fills this related contact from JSON, reading the email field through EmailDeserializer,
 * and Parcelize lets it pass between Android components. Secondary constructors build it from a
 * ContactEntity or from one address. getContact and messageReceivers turn it back into other
 * entities.
 */
package com.prilelin.client.domain.entities

import android.os.Parcelable
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.prilelin.client.domain.serialization.EmailDeserializer
import kotlinx.parcelize.Parcelize

@Parcelize
data class RelatedContactEntity(
        @SerializedName("id")
        val id: String? = null,
        @SerializedName("name")
        val name: String,
        @SerializedName("title")
        val title: String? = null,
        @SerializedName("subtitle")
        val subtitle: String? = null,
        @SerializedName("email")
        @JsonAdapter(EmailDeserializer::class)
        val email: List<String> = listOf(),
        @SerializedName("phones")
        val phones: List<FieldEntity> = listOf(),
        @SerializedName("is_viewable")
        val isViewable: Boolean = true,
        @SerializedName("avatar_url")
        val avatarUrl: String? = null,
        @SerializedName("contact_type")
        val contactType: ContactType = ContactType.Person,
        @SerializedName("stages_info")
        val stagesInfo: Map<String, StageInfoEntity>? = null
) : Parcelable {

    /**
     * A null email value becomes an empty string, so the list keeps one entry for each source
     * email.
     */
    constructor(contact: ContactEntity) : this(contact.id, contact.fullName, email = contact.emails.map { it.value ?: "" }, phones = contact.phones, avatarUrl = contact.avatarUrl, stagesInfo = contact.stagesInfo)

    constructor(id: String, name: String, email: String) : this(id, name, email = listOf(email))

    /**
     * Only id, name and avatar carry over, and a null id becomes an empty string.
     */
    fun getContact() = ContactEntity(id = id ?: "", name = name, avatarUrl = avatarUrl)

    /**
     * This is rebuilt on each read with one receiver per address, so two emails give two receivers
     * and an empty list gives none.
     */
    val messageReceivers: List<MessageReceiverEntity> get() {
        return email.map { MessageReceiverEntity(name = name, email = it, contactId = id, avatarUrl = avatarUrl) }
    }
}
