/*
 * Accept or decline choice, which Gson and toString both render as "accept" or "decline".
 */
package com.prilelin.client.domain.entities

import com.google.gson.annotations.SerializedName

enum class SocialProfileDecisionType {
    @SerializedName(DECLINE)
    Decline,

    @SerializedName(ACCEPT)
    Accept;

    override fun toString(): String {
        return when (this) {
            Decline -> DECLINE
            Accept -> ACCEPT
        }
    }

    /**
     * Const values, so SerializedName can take them as arguments.
     */
    private companion object {
        const val ACCEPT = "accept"
        const val DECLINE = "decline"
    }

}
