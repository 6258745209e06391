/*
 * Maps change-type wire strings to enum values in both directions. Gson reads the @SerializedName
 * strings, toString returns the same strings, and of parses a nullable string. All three go
 * through the shared companion constants, so they stay consistent.
 */
package com.prilelin.client.domain.entities

import com.google.gson.annotations.SerializedName

enum class ChangeType {
    @SerializedName(FIELDS_VALUES)
    FieldsValues,
    @SerializedName(STAGE)
    Stage,
    @SerializedName(RELATED_ACTIVITY)
    RelatedActivity,
    @SerializedName(RELATED_CONTACT)
    RelatedContact,
    @SerializedName(RELATED_EXTERNAL_CONTACT)
    RelatedExternalContact,
    @SerializedName(TAG)
    Tag,
    @SerializedName(FILE)
    File,
    @SerializedName(NOTE)
    Note,
    @SerializedName(PRIVACY)
    Privacy,
    @SerializedName(OWNER)
    Owner,
    @SerializedName(CURRENCY)
    Currency;

    /**
     * Returns the wire string, so a string template prints "stage_change" rather than "Stage".
     */
    override fun toString(): String {
        return when (this) {
            FieldsValues -> FIELDS_VALUES
            Stage -> STAGE
            RelatedActivity -> RELATED_ACTIVITY
            RelatedContact -> RELATED_CONTACT
            RelatedExternalContact -> RELATED_EXTERNAL_CONTACT
            Tag -> TAG
            File -> FILE
            Note -> NOTE
            Privacy -> PRIVACY
            Owner -> OWNER
            Currency -> CURRENCY
        }
    }

    companion object {
        private const val FIELDS_VALUES = "fields_values_change"
        private const val STAGE = "stage_change"
        private const val RELATED_ACTIVITY = "related_activity_change"
        private const val RELATED_CONTACT = "related_contact_change"
        private const val RELATED_EXTERNAL_CONTACT = "related_external_contact_change"
        private const val TAG = "tag_change"
        private const val FILE = "file_change"
        private const val NOTE = "note_change"
        private const val PRIVACY = "privacy_change"
        private const val OWNER = "owner_change"
        private const val CURRENCY = "currency_change"

        /**
         * Exact, case-sensitive match; null or any unknown string gives null rather than a
         * default, so handleFieldType compares a nullable result against FieldsValues.
         */
        fun of(type: String?): ChangeType? = when (type) {
            OWNER -> Owner
            RELATED_CONTACT -> RelatedContact
            TAG -> Tag
            CURRENCY -> Currency
            PRIVACY -> Privacy
            RELATED_ACTIVITY -> RelatedActivity
            FIELDS_VALUES -> FieldsValues
            FILE -> File
            NOTE -> Note
            STAGE -> Stage
            RELATED_EXTERNAL_CONTACT -> RelatedExternalContact
            else -> null
        }
    }
}
