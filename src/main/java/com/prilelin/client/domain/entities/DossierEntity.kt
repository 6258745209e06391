/*
 * Holds a contact's dossier: Gson reads it from JSON under the annotated snake_case names, and
 * @Parcelize makes it writable to a Parcel. Editable contact fields map onto it by field name.
 * setValuesFromFields writes a list of field members into an instance in place, and
 * getFieldValueByName reads values back as lists under the same names. A name handled by only one
 * of the two can be written but not read, or read but not written. In this file, social profile
 * lists are replaced with longer copies rather than mutated. addSocialProfile only returns the
 * copy, while setValuesFromFields assigns it to socialProfiles.
 */
package com.prilelin.client.domain.entities

import android.os.Parcelable
import com.google.gson.GsonBuilder
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

/**
 * Updates this dossier in place and returns the same instance. Phones, emails and websites are
 * cleared first, so they hold only values from the given fields. Social profile lists keep their
 * profiles and gain one for each URL of their field that none of them has. Other properties keep
 * their previous value unless a matching field is present.
 */
fun DossierEntity.setValuesFromFields(fields: List<DataFieldMemberEntity>): DossierEntity = apply {
    // Resetting before the loop lets repeated list fields accumulate. For example, two "email"
    // members holding ["a"] and ["b"] leave emails = ["a", "b"].
    phones = emptyList()
    emails = emptyList()
    websites = emptyList()

    fields
        .filterNot {
            // Skipped members neither set nor clear anything, so their properties keep whatever
            // value they had before.
            it.isRemoved || it.isEmptyGroup
        }
        .forEach {
                // Names must match exactly, including case. A member whose name matches no branch
                // is ignored. Title is set only through the "contact employment" branch.
                when (it.name) {
                    "first name" -> {
                        // Only the first value counts here and in the four branches below. A null
                        // or empty value list stores an empty string, not null.
                        this.firstName = it.value?.firstOrNull() ?: ""
                    }
                    "last name" -> {
                        this.lastName = it.value?.firstOrNull() ?: ""
                    }
                    "birthday" -> {
                        this.birthday = it.value?.firstOrNull() ?: ""
                    }
                    "domain" -> {
                        this.domain = it.value?.firstOrNull() ?: ""
                    }
                    "description" -> {
                        // The "description" field is stored in bio.
                        this.bio = it.value?.firstOrNull() ?: ""
                    }
                    "email" -> {
                        val updatedList = this.emails.toMutableList().apply {
                            this.addAll(it.value ?: emptyList())
                        }
                        this.emails = updatedList
                    }
                    "URL" -> {
                        val updatedList = this.websites.toMutableList().apply {
                            this.addAll(it.value ?: emptyList())
                        }
                        this.websites = updatedList
                    }
                    "phone" -> {
                        val updatedList = this.phones.toMutableList().apply {
                            // Each number becomes a PhoneEntity with only phone set. A null value
                            // list adds nothing.
                            this.addAll(it.value?.map { number ->
                                PhoneEntity(phone = number)
                            } ?: emptyList())
                        }
                        this.phones = updatedList
                    }
                    "address" -> {
                        // Replaces location outright. A member without an address sets location to
                        // null, unlike the text branches above, which fall back to an empty
                        // string.
                        this.location = it.address?.let { address ->
                            LocationEntity(
                                addressEntity = address
                            )
                        }
                    }
                    "contact employment" -> {
                        // When the member has no company, title and companyName keep their
                        // previous values. When it has one, both are overwritten, even with null.
                        it.company?.let { company ->
                            this.title = company.title
                            this.companyName = company.companyName
                        }
                    }
                    "facebook" -> {
                        // This branch and the eight below it add one profile per new URL only. For
                        // example, existing profiles for "u1" plus values ["u1", "u2"] give
                        // profiles for u1 and u2, with u1 appearing once.
                        val newSocialProfile = this.socialProfiles.copy(
                            facebooks = this.socialProfiles.facebooks.plusProfileUrls(it.value)
                        )
                        this.socialProfiles = newSocialProfile
                    }
                    "twitter" -> {
                        val newSocialProfile = this.socialProfiles.copy(
                            twitters = this.socialProfiles.twitters.plusProfileUrls(it.value)
                        )
                        this.socialProfiles = newSocialProfile
                    }
                    "google plus" -> {
                        val newSocialProfile = this.socialProfiles.copy(
                            gpluses = this.socialProfiles.gpluses.plusProfileUrls(it.value)
                        )
                        this.socialProfiles = newSocialProfile
                    }
                    "linkedin" -> {
                        val newSocialProfile = this.socialProfiles.copy(
                            linkedins = this.socialProfiles.linkedins.plusProfileUrls(it.value)
                        )
                        this.socialProfiles = newSocialProfile
                    }
                    "instagram" -> {
                        val newSocialProfile = this.socialProfiles.copy(
                            instagrams = this.socialProfiles.instagrams.plusProfileUrls(it.value)
                        )
                        this.socialProfiles = newSocialProfile
                    }
                    "angel list" -> {
                        val newSocialProfile = this.socialProfiles.copy(
                            angellists = this.socialProfiles.angellists.plusProfileUrls(it.value)
                        )
                        this.socialProfiles = newSocialProfile
                    }
                    "tiktok" -> {
                        val newSocialProfile = this.socialProfiles.copy(
                            tiktoks = this.socialProfiles.tiktoks.plusProfileUrls(it.value)
                        )
                        this.socialProfiles = newSocialProfile
                    }
                    "youtube" -> {
                        val newSocialProfile = this.socialProfiles.copy(
                            youtubes = this.socialProfiles.youtubes.plusProfileUrls(it.value)
                        )
                        this.socialProfiles = newSocialProfile
                    }
                    "foursquare" -> {
                        val newSocialProfile = this.socialProfiles.copy(
                            foursquares = this.socialProfiles.foursquares.plusProfileUrls(it.value)
                        )
                        this.socialProfiles = newSocialProfile
                    }
                }
            }
}

/**
 * Adds a profile holding only its URL for each value that no profile in this list has as its URL.
 */
private fun List<SocialProfileEntity>.plusProfileUrls(urls: List<String>?): List<SocialProfileEntity> =
    this + urls.orEmpty().filter { url -> none { it.profileUrl == url } }.map { url ->
        SocialProfileEntity(null, null, null, null, null, null, profileUrl = url, null, null, null, null, null, null, null, null, null, null, null)
    }

/**
 * The properties are vars so setValuesFromFields can update an instance in place. companyInsights
 * is a val and nothing in this file changes it.
 */
@Parcelize
data class DossierEntity(
    @SerializedName("emails") var emails: List<String> = emptyList(),
    @SerializedName("websites") var websites: List<String> = emptyList(),
    @SerializedName("phones") var phones: List<PhoneEntity> = emptyList(),
    @SerializedName("title") var title: String?,
    @SerializedName("bio") var bio: String?,
    @SerializedName("domain") var domain: String?,
    @SerializedName("birthday") var birthday: String?,
    @SerializedName("location") var location: LocationEntity?,
    @SerializedName("first_name") var firstName: String?,
    @SerializedName("last_name") var lastName: String?,
    @SerializedName("avatar_url") var avatarUrl: String?,
    @SerializedName("company_name") var companyName: String?,
    @SerializedName("contact_type") var contactType: ContactType,
    @SerializedName("social_profiles") var socialProfiles: SocialProfilesEntity,
    @SerializedName("company_insights") val companyInsights: CompanyInsightsEntity?
) : Parcelable {
    /**
     * Appends the first name plus a space, then the last name. "Ann" and "Lee" give "Ann Lee". A
     * first name alone gives "Ann " with the trailing space kept, and two nulls give an empty
     * string.
     */
    fun getFullName(): String {
        val fullName = StringBuilder()
        firstName?.also {
            fullName.append("$it ")
        }
        lastName?.also {
            fullName.append(it)
        }
        return fullName.toString()
    }

    /**
     * Returns null only when both title and company name are null or empty. Otherwise it
     * serialises both, including a null one, as one ContactCompanyEntity JSON string.
     * getFieldValueByName returns this string for "contact employment".
     */
    fun getCompanyEntity(): String? =
        if (title.isNullOrEmpty() && companyName.isNullOrEmpty())
            null
        else
            GsonBuilder()
                .create()
                .toJson(ContactCompanyEntity(title = title, companyName = companyName))

    /**
     * Java callers get a one-argument form with emptyValue = false. Single-value names give a
     * one-item list, or null when the property is null. Social network names always give a list,
     * possibly empty, with null URLs turned into empty strings. "URL", "email" and "phone" give
     * null rather than an empty list. An unknown name gives null when emptyValue is true, and an
     * empty list otherwise.
     */
    @JvmOverloads
    fun getFieldValueByName(
        fieldName: String,
        emptyValue: Boolean = false
    ): List<String>? =
        when (fieldName) {
            "contact employment" -> getCompanyEntity()?.run { listOf(this) }
            "description" -> bio?.run { listOf(this) }
            "angel list" -> socialProfiles.angellists.map{it.profileUrl ?: ""}
            "domain" -> domain?.run { listOf(this) }
            "address" -> location?.addressEntity?.run { listOf(this) }
            "youtube" -> socialProfiles.youtubes.map{it.profileUrl ?: ""}
            "twitter" -> socialProfiles.twitters.map{it.profileUrl ?: ""}
            "google plus" -> socialProfiles.gpluses.map{it.profileUrl ?: ""}
            "tiktok" -> socialProfiles.tiktoks.map{it.profileUrl ?: ""}
            "first name" -> firstName?.run { listOf(this) }
            "URL" -> websites.takeIf { it.isNotEmpty() }
            "instagram" -> socialProfiles.instagrams.map{it.profileUrl ?: ""}
            "email" -> emails.takeIf { it.isNotEmpty() }
            "phone" -> phones.takeIf { it.isNotEmpty() }?.map{ it.phone ?: "" }
            "title" -> title?.run { listOf(this) }
            "facebook" -> socialProfiles.facebooks.map{it.profileUrl ?: ""}
            "birthday" -> birthday?.run { listOf(this) }
            "linkedin" -> socialProfiles.linkedins.map{it.profileUrl ?: ""}
            "foursquare" -> socialProfiles.foursquares.map{it.profileUrl ?: ""}
            "last name" -> lastName?.run { listOf(this) }
            else -> if (emptyValue) null else emptyList()
        }

    /**
     * Returns a copy of socialProfiles with the profile appended to the list chosen by the pair's
     * type, leaving every other list as it was. The result is not stored, so socialProfiles is
     * unchanged unless the caller assigns it. No duplicate check is made, so adding the same
     * profile twice gives two entries.
     */
    fun addSocialProfile(socialProfile: Pair<SocialNetworksType, SocialProfileEntity>): SocialProfilesEntity {
        return socialProfiles.copy(
            angellists = if (socialProfile.first == SocialNetworksType.Angellists) {
                // The list is copied before the add, so the current socialProfiles list is left
                // unchanged. The same pattern repeats for each network below.
                socialProfiles.angellists.toMutableList().also {
                    it.add(socialProfile.second)
                }
            } else
                socialProfiles.angellists,
            facebooks = if (socialProfile.first == SocialNetworksType.Facebooks) {
                socialProfiles.facebooks.toMutableList().also {
                    it.add(socialProfile.second)
                }
            } else
                socialProfiles.facebooks,

            foursquares = if (socialProfile.first == SocialNetworksType.Foursquares) {
                socialProfiles.foursquares.toMutableList().also {
                    it.add(socialProfile.second)
                }
            } else
                socialProfiles.foursquares,

            gpluses = if (socialProfile.first == SocialNetworksType.Gpluses) {
                socialProfiles.gpluses.toMutableList().also {
                    it.add(socialProfile.second)
                }
            } else
                socialProfiles.gpluses,
            instagrams = if (socialProfile.first == SocialNetworksType.Instagrams) {
                socialProfiles.instagrams.toMutableList().also {
                    it.add(socialProfile.second)
                }
            } else
                socialProfiles.instagrams,

            linkedins = if (socialProfile.first == SocialNetworksType.Linkedins) {
                socialProfiles.linkedins.toMutableList().also {
                    it.add(socialProfile.second)
                }
            } else
                socialProfiles.linkedins,
            twitters = if (socialProfile.first == SocialNetworksType.Twitters) {
                socialProfiles.twitters.toMutableList().also {
                    it.add(socialProfile.second)
                }
            } else
                socialProfiles.twitters,
            owlers = if (socialProfile.first == SocialNetworksType.Owlers) {
                // Owlers can be added here, but neither setValuesFromFields nor
                // getFieldValueByName has a field name for them.
                socialProfiles.owlers.toMutableList().also {
                    it.add(socialProfile.second)
                }
            } else
                socialProfiles.owlers,
            youtubes = if (socialProfile.first == SocialNetworksType.Youtubes) {
                socialProfiles.youtubes.toMutableList().also {
                    it.add(socialProfile.second)
                }
            } else
                socialProfiles.youtubes,
            tiktoks = if (socialProfile.first == SocialNetworksType.Tiktoks) {
                // A type that matches none of these branches returns a copy with all lists equal
                // to the current ones.
                socialProfiles.tiktoks.toMutableList().also {
                    it.add(socialProfile.second)
                }
            } else
                socialProfiles.tiktoks
        )
    }
}
