/*
 * Models one contact tab that Gson parses from JSON, reading its members through a custom
 * deserializer, and that is passed between Android components as a Parcelable. getFields turns the
 * mixed group and single-field members into one flat field list. Each field is copied with the
 * group id and name it is shown under, and the companion constants name the known tabs.
 */
package com.prilelin.client.domain.entities

import android.os.Parcelable
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.prilelin.client.domain.serialization.ContactTabMemberDeserializer
import kotlinx.parcelize.Parcelize

@Parcelize
data class ContactTabEntity(
    @SerializedName("tab_id") val tabId: String,
    @SerializedName("tab_name") val tabName: String,
    @SerializedName("contact_types") val contactTypes: List<ContactType>,
    @SerializedName("is_standard") val isStandard: Boolean,
    @JsonAdapter(ContactTabMemberDeserializer::class)
    val members: List<ContactTabMemberEntity>
) : Parcelable {
    /**
     * Compares the display name rather than tabId, so the match is exact and case-sensitive.
     */
    fun isPersonalInfo() = tabName == TAB_PERSONAL_INFO
    fun isCompanyInfo() = tabName == TAB_COMPANY_INFO

    /**
     * Flattens the tab members into a list of visible fields, each tagged with the group it is shown in
     */
    fun getFields(): List<DataFieldMemberEntity> {
        return members.flatMap { member ->
            when {
                // Group members drop any field listed in ContactEntity.hiddenFields, and the
                // remaining fields take the group's id, name and logo.
                member.group != null -> member.group.fields
                    .filter { it.name !in ContactEntity.hiddenFields }
                    .map {
                        it.copy(
                            groupId = member.group.groupId,
                            groupName = member.group.name,
                            groupLogoId = member.group.logoId
                        )
                    }
                // Employment gets its own group, and substringAfterLast(" ") with capitalize gives
                // the group name "Employment".
                member.field != null && "contact employment" == member.field.name -> {
                    listOf(member.field.copy(groupId = "contact employment", groupName = "contact employment".substringAfterLast(" ").capitalize()))
                }
                member.field != null && "skype id" == member.field.name -> {
                    // capitalize upper-cases only the first letter, so the group name becomes
                    // "Skype id".
                    listOf(member.field.copy(groupId = "skype id", groupName = "skype id".capitalize()))
                }
                // This is checked before the hidden-field test, so a lead detail field goes under
                // Lead Details even if it is also in hiddenFields.
                member.field != null && member.field.name in ContactEntity.leadDetailsFields -> {
                    listOf(member.field.copy(groupId = TAB_LEAD_DETAILS, groupName = TAB_LEAD_DETAILS))
                }
                // Any other visible single field falls back to the tab's own id and name, and a
                // member with neither group nor field adds nothing.
                member.field != null && member.field.name !in ContactEntity.hiddenFields ->
                    listOf(member.field.copy(groupId = tabId, groupName = tabName))
                else -> listOf()
            }
        }
    }

    companion object {
        const val TAB_PERSONAL_INFO = "Personal Info"
        const val TAB_CONTACT_INFO = "Contact Info"
        const val TAB_COMPANY_INFO = "Company Info"
        const val TAB_LEAD_DETAILS = "Lead Details"
        const val TAB_ADDITIONAL_LEAD_DETAILS = "Additional Lead Fields"
        const val TAB_EXTRA_INFO = "Extra Info"

        val filteredTabsNames = listOf(TAB_PERSONAL_INFO, TAB_COMPANY_INFO)
        val groupedTabsNames = listOf(TAB_CONTACT_INFO, TAB_LEAD_DETAILS, TAB_ADDITIONAL_LEAD_DETAILS, TAB_EXTRA_INFO)
    }
}
