/*
 * Maps column field-type strings to enum values through Gson annotations, toString and fromString,
 * all of which use the same constants.
 */
package com.prilelin.client.domain.entities

import com.google.gson.annotations.SerializedName

enum class ColumnFieldType {
    @SerializedName(SHORT_STRING)
    ShortString,
    @SerializedName(LONG_STRING)
    LongString,
    @SerializedName(CHOICE)
    Choice,
    @SerializedName(DATE_TIME)
    DateTime,
    @SerializedName(ADDRESS)
    Address,
    @SerializedName(NUMBER)
    Number,
    @SerializedName(BOOLEAN)
    Boolean,
    @SerializedName(USER)
    User;

    override fun toString(): String {
        return when (this) {
            ShortString -> SHORT_STRING
            LongString -> LONG_STRING
            Number -> NUMBER
            Choice -> CHOICE
            DateTime -> DATE_TIME
            Address -> ADDRESS
            Boolean -> BOOLEAN
            User -> USER
        }
    }

    companion object {
        /**
         * Null or unrecognised strings fall through to ShortString, and so does SHORT_STRING
         * itself, which has no branch of its own; this never returns null.
         */
        fun fromString(type: String?) = when (type) {
            LONG_STRING -> LongString
            NUMBER -> Number
            CHOICE -> Choice
            DATE_TIME -> DateTime
            ADDRESS -> Address
            USER -> User
            BOOLEAN -> Boolean
            else -> ShortString
        }

        /**
         * Public, unlike ChangeType's constants, so raw type strings can be compared outside the
         * enum.
         */
        const val SHORT_STRING = "single-line-text-box"
        const val LONG_STRING = "multi-line-text-box"
        const val NUMBER = "numeric-general"
        const val CHOICE = "select-box"
        const val DATE_TIME = "date"
        const val ADDRESS = "address"
        const val BOOLEAN = "boolean"
        const val USER = "user"
    }
}
