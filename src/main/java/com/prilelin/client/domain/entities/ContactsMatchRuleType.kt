package com.prilelin.client.domain.entities

import com.google.gson.annotations.SerializedName

/**
 * Rule types for matching contacts, either by email only or by email plus full name.
 */
enum class ContactsMatchRuleType {
    @SerializedName(EMAIL_ONLY) EmailOnly,
    @SerializedName(EMAIL_FULL_NAME) EmailFullName;

    companion object {
        private const val EMAIL_ONLY = "email_only"
        private const val EMAIL_FULL_NAME = "email_and_full_name"

        /**
         * Returns null for a null string or any unrecognised string.
         */
        fun fromString(value: String?) = when (value) {
            EMAIL_ONLY -> EmailOnly
            EMAIL_FULL_NAME -> EmailFullName
            else -> null
        }
    }
}
