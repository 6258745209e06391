/*
 * Turns call outcome strings into constants, and Gson reads and writes the same strings through
 * SerializedName.
 */
package com.prilelin.client.common.entities

import com.google.gson.annotations.SerializedName

enum class CallResolution {
    @SerializedName(SUCCESSFUL) Successful,
    @SerializedName(UNSUCCESSFUL) Unsuccessful,
    @SerializedName(ABANDONED) Abandoned,
    @SerializedName(LEFT_VOICEMAIL) LeftVoiceMail,
    /**
     * NoResolution has no serialized name, so Gson writes it under its constant name.
     */
    NoResolution;

    companion object {
        private const val SUCCESSFUL = "successful"
        private const val LEFT_VOICEMAIL = "left_voicemail"
        private const val UNSUCCESSFUL = "unsuccessful"
        private const val ABANDONED = "abandoned"

        /**
         * Any other value, including null, maps to NoResolution; for example, "busy" gives
         * NoResolution.
         */
        fun fromString(value: String?) : CallResolution {
            return when (value) {
                SUCCESSFUL -> Successful
                LEFT_VOICEMAIL -> LeftVoiceMail
                UNSUCCESSFUL -> Unsuccessful
                ABANDONED -> Abandoned
                else -> NoResolution
            }
        }
    }
}
