/*
 * Models a contact, either a person or a company, as Gson parses it from JSON and as it travels
 * between Android components as a Parcelable. Most profile data lives in the `fields` map, keyed
 * by the names in the companion constants. The computed properties read the first entry under a
 * key, or flatten every entry into a list, and fall back to "" or an empty list when the key is
 * absent. The lead setters and the leadFields map build new maps instead of changing the one held.
 * writeToParcel and CREATOR.createFromParcel share one wire format: every constructor property is
 * written and read in the same order, nullable objects sit behind a 0/1 flag and collections
 * behind a count.
 */
package com.prilelin.client.domain.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.GsonBuilder
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.prilelin.client.domain.datetime.formatDate
import com.prilelin.client.domain.datetime.formatTimeAgo
import com.prilelin.client.domain.serialization.TagsDeserializer
import kotlinx.parcelize.parcelableCreator

/**
 * Gson fills each property from the JSON key named in its SerializedName. `tags` has no
 * SerializedName, so it is read from a key matching its property name and passes through
 * TagsDeserializer. Only `id` lacks a default. `fields` is a var so the lead setters can swap in a
 * new map; being a constructor property, that swap changes equals and hashCode.
 */
data class ContactEntity(
    @field:SerializedName("id")
    val id: String,
    @field:SerializedName("updated")
    val updated: String? = null,
    @field:SerializedName("creator")
    val creator: String? = null,
    @field:SerializedName("reminder")
    val reminder: ReminderEntity? = null,
    @field:SerializedName("updater")
    val updater: String? = null,
    @field:SerializedName("created")
    val created: String? = null,
    @field:SerializedName("fields")
    var fields: Map<String, List<FieldEntity>> = emptyMap(),
    @field:SerializedName("name")
    val name: String? = null,
    @field:SerializedName("privacy")
    val privacy: PrivacyEntity? = null,
    @field:SerializedName("children")
    val children: List<String> = emptyList(),
    @field:SerializedName("object_type")
    val objectType: String? = null,
    @field:SerializedName("record_type")
    val recordType: ContactType = ContactType.Person,
    @field:SerializedName("is_editable")
    val isEditable: Boolean = false,
    @field:SerializedName("is_important")
    val isImportant: Boolean = false,
    @field:SerializedName("creator_id")
    val creatorId: String? = null,
    @field:SerializedName("avatar_url")
    val avatarUrl: String? = null,
    @field:SerializedName("owner_id")
    val ownerId: String? = null,
    @field:SerializedName("last_contacted")
    val lastConnection: LastConnectionEntity? = null,
    @field:SerializedName("last_contacted_user")
    val lastContactedUser: String? = null,
    @field:SerializedName("company_last_contacted")
    val companyLastConnection: CompanyLastConnectionEntity? = null,
    @field:SerializedName("employers_info")
    val employersInfo: List<EmployersInfoEntity> = emptyList(),
    @field:SerializedName("stages_info")
    val stagesInfo: Map<String, StageInfoEntity> = mapOf(),
    @field:SerializedName("contexts")
    val contexts: List<ContactContextEntity> = emptyList(),
    @field:JsonAdapter(TagsDeserializer::class)
    val tags: List<TagEntity> = emptyList()
) : Parcelable {

    val hqAvatarUrl: String
        get() = this.avatarUrl?.takeIf { it.isNotEmpty() }?.let { "$it/460" } ?: ""

    // Holds the `fields` map keys, groupings of those keys, the Parcelable creator and a builder
    // of placeholder entries. Inside the class, an unqualified `leadFields` resolves to the
    // instance property, not to the companion list of the same name.
    companion object {
        /**
         * Values of these constants are matched exactly against `fields` keys, so their spelling
         * and case must match the keys in the data.
         */
        const val FIELD_FIRST_NAME = "first name"
        const val FIELD_LAST_NAME = "last name"
        const val FIELD_MIDDLE_NAME = "middle name"
        const val FIELD_COMPANY_NAME = "company name"
        const val FIELD_CONTACT_EMPLOYMENT = "contact employment"
        const val FIELD_TITLE = "title"
        const val FIELD_PARENT_COMPANY = "parent company"
        const val FIELD_BIRTHDAY = "birthday"
        const val FIELD_DOMAIN = "domain"
        const val FIELD_ANNUAL_REVENUE = "annual revenue"
        const val FIELD_EMPLOYEES_COUNT = "# of employees"
        const val FIELD_LEAD_SOURCE = "lead source"
        const val FIELD_LEAD_STATUS = "lead status"
        const val FIELD_LEAD_TYPE = "lead type"
        const val FIELD_LEAD_RATING = "rating"
        const val FIELD_LEAD_STAGE = "lead_stage"
        const val FIELD_DESCRIPTION = "description"
        const val FIELD_PHONE = "phone"
        const val FIELD_EMAIL = "email"
        const val FIELD_ADDRESS = "address"
        const val FIELD_URL = "URL"
        const val FIELD_LINKEDIN = "linkedin"
        const val FIELD_TWITTER = "twitter"
        const val FIELD_GPLUS = "google plus"
        const val FIELD_FACEBOOK = "facebook"
        const val FIELD_INSTAGRAM = "instagram"
        const val FIELD_FOURSQUARE = "foursquare"
        const val FIELD_ANGELLIST = "angel list"
        const val FIELD_SKYPE = "skype id"
        const val FIELD_YOUTUBE = "youtube"
        const val FIELD_TIKTOK = "tiktok"
        const val FIELD_NIMBLE = "nimble"
        const val FIELD_GOOGLE_DRIVE_FILES = "google drive files"
        const val FIELD_ONE_DRIVE_FILES = "one drive files"
        const val FIELD_DROPBOX_FILES = "dropbox files"
        const val FIELD_OWLER = "owler"
        const val FIELD_SOCIAL = "social"

        /**
         * These keys do not come from the `fields` map. They serve as fieldId for the computed
         * entries in definedFieldValues and lastContactedFieldValues, and as keys in the instance
         * leadFields map.
         */
        const val FIELD_DEFINED_CREATED_ON = "__defined__created_on"
        const val FIELD_DEFINED_CREATED_BY = "__defined__created_by"
        const val FIELD_DEFINED_MODIFIED_ON = "__defined__modified_on"
        const val FIELD_DEFINED_MODIFIED_BY = "__defined__modified_by"
        const val FIELD_DEFINED_LAST_CONTACTED_USER = "__defined__last_contacted_user"
        const val FIELD_DEFINED_OWNER = "__defined__owner"
        const val FIELD_DEFINED_PRIVACY = "__defined__privacy"
        const val FIELD_DEFINED_TAGS = "__defined__tags"

        const val FIELD_DEFINED_LAST_CONTACTED_BY_ME = "__defined__last_contacted_by_me"
        const val FIELD_DEFINED_LAST_CONTACTED_BY_TEAM = "__defined__last_contacted_by_team"

        /**
         * Key groupings. Each list's order is the order in which its keys appear.
         */
        val personalInfoFields = listOf(
            FIELD_FIRST_NAME,
            FIELD_LAST_NAME,
        )

        val leadDetailsFields = listOf(
            FIELD_LEAD_SOURCE,
            FIELD_LEAD_STATUS,
            FIELD_LEAD_TYPE,
            FIELD_LEAD_RATING
        )

        val companyInfoFields = listOf(
            FIELD_COMPANY_NAME,
            FIELD_DOMAIN,
            FIELD_ANNUAL_REVENUE,
            FIELD_EMPLOYEES_COUNT
        )

        /**
         * Keys grouped as hidden. Nothing in this class filters on the list.
         */
        val hiddenFields = listOf(
            FIELD_MIDDLE_NAME,
            FIELD_TITLE,
            FIELD_PARENT_COMPANY,
            FIELD_BIRTHDAY,
            FIELD_GPLUS,
            FIELD_GOOGLE_DRIVE_FILES,
            FIELD_ONE_DRIVE_FILES,
            FIELD_DROPBOX_FILES
        )

        /**
         * Ten defined keys. definedFieldValues builds entries for only seven of them; tags, owner
         * and privacy have none.
         */
        val definedFields = listOf(
            FIELD_DEFINED_CREATED_ON,
            FIELD_DEFINED_CREATED_BY,
            FIELD_DEFINED_MODIFIED_ON,
            FIELD_DEFINED_MODIFIED_BY,
            FIELD_DEFINED_LAST_CONTACTED_USER,
            FIELD_DEFINED_LAST_CONTACTED_BY_ME,
            FIELD_DEFINED_LAST_CONTACTED_BY_TEAM,
            FIELD_DEFINED_TAGS,
            FIELD_DEFINED_OWNER,
            FIELD_DEFINED_PRIVACY
        )

        val contactInfoFields = listOf(
            FIELD_PHONE,
            FIELD_EMAIL,
            FIELD_ADDRESS,
            FIELD_DESCRIPTION,
            FIELD_URL
        )

        /**
         * Holds the same five keys, in the same order, as contactInfoFields.
         */
        val leadFields = listOf(
            FIELD_PHONE,
            FIELD_EMAIL,
            FIELD_ADDRESS,
            FIELD_DESCRIPTION,
            FIELD_URL
        )

        @JvmField
        val CREATOR: Parcelable.Creator<ContactEntity> = object : Parcelable.Creator<ContactEntity> {
            // Reads values in exactly the order writeToParcel writes them. Reading one value out
            // of place shifts every later read and corrupts the rest of the object.
            override fun createFromParcel(parcel: Parcel): ContactEntity {
                // The writer never writes a null id, so the non-null assertion holds for parcels
                // that writeToParcel produced.
                val id = parcel.readString()!!
                val updated = parcel.readString()
                val creator = parcel.readString()
                // A leading 0 means the writer stored null and nothing follows. Any other int
                // means a ReminderEntity follows, read through the creator that parcelableCreator
                // looks up.
                val reminder = if (parcel.readInt() == 0) null else parcelableCreator<ReminderEntity>().createFromParcel(parcel)
                val updater = parcel.readString()
                val created = parcel.readString()

                // The map is read as a key count, then for each key its name, its list size and
                // that many FieldEntity records.
                val fieldsMapSize = parcel.readInt()
                // LinkedHashMap keeps keys in the order written, which is the iteration order of
                // the original map. The size is only the initial capacity.
                val fields = LinkedHashMap<String, List<FieldEntity>>(fieldsMapSize)
                repeat(fieldsMapSize) {
                    val key = parcel.readString()!!
                    val listSize = parcel.readInt()
                    val list = mutableListOf<FieldEntity>()
                    repeat(listSize) {
                        list.add(FieldEntity.CREATOR.createFromParcel(parcel))
                    }
                    fields[key] = list
                }

                val name = parcel.readString()
                val privacy = if (parcel.readInt() == 0) null else PrivacyEntity.CREATOR.createFromParcel(parcel)
                // writeStringList and createStringArrayList form a pair. The writer always passes
                // a non-null list, so the result is never null here.
                val children = parcel.createStringArrayList()!!
                val objectType = parcel.readString()
                // The enum travels as its constant name. A name not present in ContactType makes
                // valueOf throw IllegalArgumentException.
                val recordType = ContactType.valueOf(parcel.readString()!!)
                // Booleans are stored as ints, with 0 as false and any other value as true.
                val isEditable = parcel.readInt() != 0
                val isImportant = parcel.readInt() != 0
                val creatorId = parcel.readString()
                val avatarUrl = parcel.readString()
                val ownerId = parcel.readString()
                val lastConnection = if (parcel.readInt() == 0) null else LastConnectionEntity.CREATOR.createFromParcel(parcel)
                val lastContactedUser = parcel.readString()
                val companyLastConnection = if (parcel.readInt() == 0) null else CompanyLastConnectionEntity.CREATOR.createFromParcel(parcel)

                // Each list is read as a count followed by that many records, matching the
                // count-then-items writes.
                val employersInfo = mutableListOf<EmployersInfoEntity>().apply {
                    repeat(parcel.readInt()) {
                        add(parcelableCreator<EmployersInfoEntity>().createFromParcel(parcel))
                    }
                }

                // stagesInfo entries are read as a key followed by one StageInfoEntity each. There
                // is no per-key list size, unlike `fields`.
                val stagesMapSize = parcel.readInt()
                val stagesInfo = LinkedHashMap<String, StageInfoEntity>(stagesMapSize)
                repeat(stagesMapSize) {
                    val key = parcel.readString()!!
                    val value = StageInfoEntity.CREATOR.createFromParcel(parcel)
                    stagesInfo[key] = value
                }

                val contexts = mutableListOf<ContactContextEntity>().apply {
                    repeat(parcel.readInt()) {
                        add(parcelableCreator<ContactContextEntity>().createFromParcel(parcel))
                    }
                }

                val listSize = parcel.readInt()
                val tags = mutableListOf<TagEntity>()
                repeat(listSize) {
                    tags.add(parcelableCreator<TagEntity>().createFromParcel(parcel))
                }

                // Arguments are passed by position, so their order must follow the constructor
                // parameters. `owner` is not part of this, so it is null on the new object.
                return ContactEntity(
                    id,
                    updated,
                    creator,
                    reminder,
                    updater,
                    created,
                    fields,
                    name,
                    privacy,
                    children,
                    objectType,
                    recordType,
                    isEditable,
                    isImportant,
                    creatorId,
                    avatarUrl,
                    ownerId,
                    lastConnection,
                    lastContactedUser,
                    companyLastConnection,
                    employersInfo,
                    stagesInfo,
                    contexts,
                    tags
                )
            }

            // Arrays start out filled with nulls, as the Parcelable.Creator contract expects.
            override fun newArray(size: Int): Array<ContactEntity?> {
                return arrayOfNulls(size)
            }

        }

        /**
         * Returns one blank entry per modifier enum constant, in declaration order. Each entry has
         * the key as its first argument, the constant's toString as the second and null as the
         * third. For example, FIELD_EMAIL yields one entry per EmailModifierType constant. Any key
         * outside the five contact-info keys yields an empty list.
         */
        fun getEmptyContactInfoFields(fieldName: String): List<FieldEntity> =
            when (fieldName) {
                FIELD_PHONE -> PhoneModifierType.entries.map { FieldEntity(FIELD_PHONE, it.toString(), null) }
                FIELD_EMAIL -> EmailModifierType.entries.map { FieldEntity(FIELD_EMAIL, it.toString(), null) }
                FIELD_ADDRESS -> AddressModifierType.entries.map { FieldEntity(FIELD_ADDRESS, it.toString(), null) }
                FIELD_DESCRIPTION -> DescriptionModifierType.entries.map { FieldEntity(FIELD_DESCRIPTION, it.toString(), null) }
                FIELD_URL -> UrlModifierType.entries.map { FieldEntity(FIELD_URL, it.toString(), null) }

                else -> listOf()
            }
    }

    // For a person this is the first entry of "first name"; for a company it is the first entry of
    // "company name". A missing key or a null value appends "".
    val firstName: String
        get() = StringBuilder().apply {
            when (recordType) {
                ContactType.Person -> append(fields[FIELD_FIRST_NAME]?.firstOrNull()?.value ?: "")
                ContactType.Company -> append(fields[FIELD_COMPANY_NAME]?.firstOrNull()?.value ?: "")
            }
        }.toString()

    // A non-null `name` wins outright, even when it is empty. Otherwise a person with first "Ann"
    // and last "Lee" gives "Ann Lee". First name only gives "Ann ", with the trailing space kept.
    // Last name only gives "Lee". A company gives its company name.
    val fullName: String
        get() = name ?: StringBuilder().apply {
            when (recordType) {
                ContactType.Person -> {
                    fields[FIELD_FIRST_NAME]?.firstOrNull()?.value?.takeIf { it.isNotEmpty() }?.let {
                        append("$it ")
                    }
                    fields[FIELD_LAST_NAME]?.firstOrNull()?.value?.takeIf { it.isNotEmpty() }?.let {
                        append(it)
                    }
                }
                ContactType.Company -> append(fields[FIELD_COMPANY_NAME]?.firstOrNull()?.value ?: "")
            }
        }.toString()

    val parentCompany: String
        get() = fields[FIELD_PARENT_COMPANY]?.firstOrNull()?.value ?: ""

    // Reads extraValue of the first parent-company entry, while parentCompany reads that entry's
    // value.
    val parentCompanyContactId: String
        get() = fields[FIELD_PARENT_COMPANY]?.firstOrNull()?.extraValue ?: ""

    // Produces one id per employment entry, in entry order, with "" for each entry lacking
    // extraValue. The result can therefore hold blanks and repeats.
    val companyContactIds: List<String>
        get() = fields[FIELD_CONTACT_EMPLOYMENT]?.map { it.extraValue ?: "" } ?: emptyList()

    // Each employment entry carries a JSON object in its value and the company's contact id in
    // extraValue; an entry whose value holds no JSON is left out. The avatar is taken from the
    // employersInfo entry with the same contact id, or stays null when none matches.
    val companies: List<ContactCompanyEntity>
        get() = fields[FIELD_CONTACT_EMPLOYMENT]?.mapNotNull {
            // A fresh Gson instance is built for each entry. Malformed JSON in a value throws from
            // Gson and out of this getter.
            val gson = GsonBuilder().create()
            val company = gson.fromJson(it.value, ContactCompanyEntity::class.java) ?: return@mapNotNull null
            // contactId and isPrimary come from the field entry and overwrite whatever the parsed
            // JSON held for them.
            with(company) {
                contactId = it.extraValue ?: ""
                isPrimary = it.isPrimary
            }
            // avatarUrl is assigned after parsing, so any avatar in the JSON is always replaced,
            // by null when no entry matches.
            company.avatarUrl = employersInfo.find { info -> info.contactId == it.extraValue }?.avatarUrl
            company
        } ?: emptyList()

    val company: String
        get() = fields[FIELD_COMPANY_NAME]?.firstOrNull()?.value ?: ""

    val title: String
        get() = fields[FIELD_TITLE]?.firstOrNull()?.value ?: ""

    val domain: String
        get() = fields[FIELD_DOMAIN]?.firstOrNull()?.value ?: ""

    // Prefers the entry whose modifier is "other", then the first entry, then "". For example,
    // [work "A", other "B"] gives "B", and [work "A"] gives "A".
    val description: String
        get() = fields[FIELD_DESCRIPTION]?.firstOrNull { it.modifier == "other" }?.value
            ?: fields[FIELD_DESCRIPTION]?.firstOrNull()?.value ?: ""

    val descriptions: List<FieldEntity>
        get() = fields[FIELD_DESCRIPTION] ?: emptyList()

    val phones: List<FieldEntity>
        get() = fields[FIELD_PHONE] ?: emptyList()

    val emails: List<FieldEntity>
        get() = fields[FIELD_EMAIL] ?: emptyList()

    val addresses: List<FieldEntity>
        get() = fields[FIELD_ADDRESS] ?: emptyList()

    // Positive days give InFeature, negative days give InPast and exactly zero gives Today. For
    // example, 3 maps to InFeature and -2 to InPast. The smart cast on `reminder` works because it
    // is a val.
    val reminderType: ReminderType
        get() = when {
            reminder == null -> ReminderType.Never
            reminder.daysTillTriggered > 0 -> ReminderType.InFeature
            reminder.daysTillTriggered < 0 -> ReminderType.InPast
            else -> ReminderType.Today
        }

    val isPerson
        get() = recordType == ContactType.Person

    val isCompany
        get() = recordType == ContactType.Company

    // Returns a new list on each call. Tags with equal names keep their original relative order.
    val sortedTags: List<TagEntity>
        get() = tags.sortedBy { it.tagName }

    // The setter copies the map, puts a single entry under the key with "" as its second argument
    // and the new value as its third, and then reassigns `fields`. Any earlier entries under that
    // key are dropped. The getter reads that entry back. The three setters below work the same
    // way.
    var leadSource: String
        get() = fields[FIELD_LEAD_SOURCE]?.firstOrNull()?.value ?: ""
        set(value) {
            val newFields = fields.toMutableMap()
            newFields[FIELD_LEAD_SOURCE] = listOf(FieldEntity(FIELD_LEAD_SOURCE, "", value))
            fields = newFields
        }

    var leadStatus: String
        get() = fields[FIELD_LEAD_STATUS]?.firstOrNull()?.value ?: ""
        set(value) {
            val newFields = fields.toMutableMap()
            newFields[FIELD_LEAD_STATUS] = listOf(FieldEntity(FIELD_LEAD_STATUS, "", value))
            fields = newFields
        }

    var leadType: String
        get() = fields[FIELD_LEAD_TYPE]?.firstOrNull()?.value ?: ""
        set(value) {
            val newFields = fields.toMutableMap()
            newFields[FIELD_LEAD_TYPE] = listOf(FieldEntity(FIELD_LEAD_TYPE, "", value))
            fields = newFields
        }

    var leadRating: String
        get() = fields[FIELD_LEAD_RATING]?.firstOrNull()?.value ?: ""
        set(value) {
            val newFields = fields.toMutableMap()
            newFields[FIELD_LEAD_RATING] = listOf(FieldEntity(FIELD_LEAD_RATING, "", value))
            fields = newFields
        }

    // Collects the value of every lead-stage entry in order and skips null values.
    val leadStages: List<String>
        get() = fields[FIELD_LEAD_STAGE]?.mapNotNull { it.value } ?: emptyList()

    // Gives one pair per entry. Networks come grouped in this fixed order: Twitter, LinkedIn,
    // Facebook, Instagram, Foursquare, AngelList, YouTube, TikTok. A null value becomes "". Skype
    // entries do not appear here.
    val socialProfiles: List<Pair<SocialNetworksType, String>>
        get() = mutableListOf<Pair<SocialNetworksType, String>>().apply {
            fields[FIELD_TWITTER]?.forEach {
                add(SocialNetworksType.Twitters to (it.value ?: ""))
            }
            fields[FIELD_LINKEDIN]?.forEach {
                add(SocialNetworksType.Linkedins to (it.value ?: ""))
            }
            fields[FIELD_FACEBOOK]?.forEach {
                add(SocialNetworksType.Facebooks to (it.value ?: ""))
            }
            fields[FIELD_INSTAGRAM]?.forEach {
                add(SocialNetworksType.Instagrams to (it.value ?: ""))
            }
            fields[FIELD_FOURSQUARE]?.forEach {
                add(SocialNetworksType.Foursquares to (it.value ?: ""))
            }
            fields[FIELD_ANGELLIST]?.forEach {
                add(SocialNetworksType.Angellists to (it.value ?: ""))
            }
            fields[FIELD_YOUTUBE]?.forEach {
                add(SocialNetworksType.Youtubes to (it.value ?: ""))
            }
            fields[FIELD_TIKTOK]?.forEach {
                add(SocialNetworksType.Tiktoks to (it.value ?: ""))
            }
        }

    val twitter: String
        get() = fields[FIELD_TWITTER]?.firstOrNull()?.value ?: ""

    val facebook: String
        get() = fields[FIELD_FACEBOOK]?.firstOrNull()?.value ?: ""

    // Gives one type per entry, starting with LinkedIn, and does include Skype. For example, two
    // Twitter entries and one LinkedIn entry give [Linkedins, Twitters, Twitters].
    val socialNetworksTypes: List<SocialNetworksType>
        get() = mutableListOf<SocialNetworksType>().apply {
            addAll(fields[FIELD_LINKEDIN]?.map { SocialNetworksType.Linkedins } ?: emptyList())
            addAll(fields[FIELD_TWITTER]?.map { SocialNetworksType.Twitters } ?: emptyList())
            addAll(fields[FIELD_FACEBOOK]?.map { SocialNetworksType.Facebooks } ?: emptyList())
            addAll(fields[FIELD_INSTAGRAM]?.map { SocialNetworksType.Instagrams } ?: emptyList())
            addAll(fields[FIELD_FOURSQUARE]?.map { SocialNetworksType.Foursquares } ?: emptyList())
            addAll(fields[FIELD_ANGELLIST]?.map { SocialNetworksType.Angellists } ?: emptyList())
            addAll(fields[FIELD_SKYPE]?.map { SocialNetworksType.Skypes } ?: emptyList())
            addAll(fields[FIELD_YOUTUBE]?.map { SocialNetworksType.Youtubes } ?: emptyList())
            addAll(fields[FIELD_TIKTOK]?.map { SocialNetworksType.Tiktoks } ?: emptyList())
        }

    // Is true when the key exists with at least one entry, even if that entry's value is blank.
    val hasTwitter: Boolean
        get() = fields[FIELD_TWITTER]?.isNotEmpty() == true

    val hasFacebook: Boolean
        get() = fields[FIELD_FACEBOOK]?.isNotEmpty() == true

    // Declared in the body, so `owner` is outside the data class's equals, hashCode, toString and
    // copy. writeToParcel never writes it, so it is lost on copy and on parceling.
    var owner: UserEntity? = null

    // Later puts overwrite earlier ones with the same key. Keys from `fields` are lowercased
    // first, so "URL" becomes "url"; if two keys differ only in case, the one iterated last wins.
    // Each computed member becomes a single entry: its display name as the first argument, "" as
    // the second, and the first element of its value, or null, as the third. The last-contacted
    // members are also part of definedFieldValues, so the third putAll writes the same keys again
    // with equal entries.
    val leadFields: Map<String, List<FieldEntity>>
        get() = mutableMapOf<String, List<FieldEntity>>().apply {
            putAll(fields.map { it.key.lowercase() to it.value })
            putAll(definedFieldValues.associate { it.fieldId to listOf(FieldEntity(it.name, "", it.value?.firstOrNull())) })
            putAll(lastContactedFieldValues.associate { it.fieldId to listOf(FieldEntity(it.name, "", it.value?.firstOrNull())) })
        }

    // Builds seven members: created-on, created-by, modified-on and modified-by, followed by the
    // three last-contacted ones. A null source gives a null value, not an empty list. Dates pass
    // through formatDate before display.
    val definedFieldValues: List<DataFieldMemberEntity>
        get() = mutableListOf<DataFieldMemberEntity>().apply {
            add(
                DataFieldMemberEntity(
                    fieldId = FIELD_DEFINED_CREATED_ON,
                    name = "Created On",
                    fieldType = DataFieldTypeEntity(fieldKind = "string"),
                    value = created?.let { formatDate(it) }?.let { listOf(it) }
                )
            )
            add(
                DataFieldMemberEntity(
                    fieldId = FIELD_DEFINED_CREATED_BY,
                    name = "Created By",
                    fieldType = DataFieldTypeEntity(fieldKind = "string"),
                    value = creator?.let { listOf(it) }
                )
            )
            add(
                DataFieldMemberEntity(
                    fieldId = FIELD_DEFINED_MODIFIED_ON,
                    name = "Modified On",
                    fieldType = DataFieldTypeEntity(fieldKind = "string"),
                    value = updated?.let { formatDate(it) }?.let { listOf(it) }
                )
            )
            add(
                DataFieldMemberEntity(
                    fieldId = FIELD_DEFINED_MODIFIED_BY,
                    name = "Modified By",
                    fieldType = DataFieldTypeEntity(fieldKind = "string"),
                    value = updater?.let { listOf(it) }
                )
            )
            addAll(lastContactedFieldValues)
        }

    // Has three members. The two last-contacted dates pass through formatTimeAgo. The team value
    // comes from companyLastConnection's outConnection, and a null at any step of that chain
    // leaves the value null.
    val lastContactedFieldValues: List<DataFieldMemberEntity>
        get() = mutableListOf<DataFieldMemberEntity>().apply {
            add(
                DataFieldMemberEntity(
                    fieldId = FIELD_DEFINED_LAST_CONTACTED_USER,
                    name = "Last Contacted User",
                    fieldType = DataFieldTypeEntity(fieldKind = "string"),
                    value = lastContactedUser?.let { listOf(it) }
                )
            )
            add(
                DataFieldMemberEntity(
                    fieldId = FIELD_DEFINED_LAST_CONTACTED_BY_ME,
                    name = "Last Contacted By Me",
                    fieldType = DataFieldTypeEntity(fieldKind = "string"),
                    value = lastConnection?.date?.let { listOf(formatTimeAgo(it)) }
                )
            )
            add(
                DataFieldMemberEntity(
                    fieldId = FIELD_DEFINED_LAST_CONTACTED_BY_TEAM,
                    name = "Last Contacted By Team",
                    fieldType = DataFieldTypeEntity(fieldKind = "string"),
                    value = companyLastConnection?.outConnection?.date?.let { listOf(formatTimeAgo(it)) }
                )
            )
        }

    // No file descriptors are written, so the content flags are 0.
    override fun describeContents(): Int = 0

    // The write order here defines the format that createFromParcel reads. Adding, removing or
    // moving a property means changing both methods in the same way.
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(this.id)
        dest.writeString(this.updated)
        dest.writeString(this.creator)

        // The 0/1 flag comes before each nullable nested object. That is how the reader knows
        // whether a record follows.
        if (this.reminder == null)
            dest.writeInt(0)
        else {
            dest.writeInt(1)
            this.reminder.writeToParcel(dest, flags)
        }

        dest.writeString(this.updater)
        dest.writeString(this.created)

        // Written as the key count, then for each key its name, its list size and each FieldEntity
        // in list order.
        dest.writeInt(this.fields.size)
        this.fields.forEach {
            dest.writeString(it.key)
            dest.writeInt(it.value.size)
            it.value.forEach { f ->
                f.writeToParcel(dest, flags)
            }
        }

        dest.writeString(this.name)

        if (this.privacy == null)
            dest.writeInt(0)
        else {
            dest.writeInt(1)
            this.privacy.writeToParcel(dest, flags)
        }

        // Written as a string list. createStringArrayList on the reading side rebuilds it.
        dest.writeStringList(this.children)
        dest.writeString(this.objectType)
        // Stored as the constant name, so renaming a ContactType constant breaks reading any
        // parcel written under the old name.
        dest.writeString(this.recordType.name)
        dest.writeInt(if (isEditable) 1 else 0)
        dest.writeInt(if (isImportant) 1 else 0)
        dest.writeString(this.creatorId)
        dest.writeString(this.avatarUrl)
        dest.writeString(this.ownerId)

        if (this.lastConnection == null)
            dest.writeInt(0)
        else {
            dest.writeInt(1)
            this.lastConnection.writeToParcel(dest, flags)
        }

        dest.writeString(this.lastContactedUser)

        if (this.companyLastConnection == null)
            dest.writeInt(0)
        else {
            dest.writeInt(1)
            this.companyLastConnection.writeToParcel(dest, flags)
        }

        // Each list is written as its size followed by its items. The reader uses the size to know
        // how many records to read.
        dest.writeInt(this.employersInfo.size)
        this.employersInfo.forEach {
            it.writeToParcel(dest, flags)
        }

        // Each entry is written as its key followed by its value, with no null flag, so every
        // value in stagesInfo must be non-null.
        dest.writeInt(this.stagesInfo.size)
        this.stagesInfo.forEach {
            dest.writeString(it.key)
            it.value.writeToParcel(dest, flags)
        }

        dest.writeInt(this.contexts.size)
        this.contexts.forEach {
            it.writeToParcel(dest, flags)
        }

        // Tags are the last item written, matching the final read in createFromParcel.
        dest.writeInt(this.tags.size)
        this.tags.forEach {
            it.writeToParcel(dest, flags)
        }
    }
}
