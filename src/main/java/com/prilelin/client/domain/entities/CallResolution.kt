/*
 * Maps call outcome strings to enum values both for Gson, through SerializedName, and by hand,
 * through fromString. NoResolution has no annotation and is the fallback when no outcome matches.
 */
package com.prilelin.client.domain.entities

import com.google.gson.annotations.SerializedName

enum class CallResolution {

    @SerializedName(SUCCESSFUL)
    Successful,

    @SerializedName(UNSUCCESSFUL)
    Unsuccessful,

    @SerializedName(ABANDONED)
    Abandoned,

    @SerializedName(LEFT_VOICEMAIL)
    LeftVoiceMail,

    NoResolution;

    companion object {
        private const val ABANDONED = "abandoned"
        private const val LEFT_VOICEMAIL = "left_voicemail"
        private const val SUCCESSFUL = "successful"
        private const val UNSUCCESSFUL = "unsuccessful"

        /**
         * Matching is exact and case-sensitive. Null, or any other string such as "Successful",
         * yields NoResolution.
         */
        fun fromString(value: String?) = when (value) {
            ABANDONED -> Abandoned
            SUCCESSFUL -> Successful
            UNSUCCESSFUL -> Unsuccessful
            LEFT_VOICEMAIL -> LeftVoiceMail
            else -> NoResolution
        }
    }
}
