/*
 * Lists the kinds of email address. The lowercase names are used both by Gson and by toString, and
 * fromString reads a kind back from text.
 */
package com.prilelin.client.domain.entities

import com.google.gson.annotations.SerializedName

enum class EmailModifierType {

    @SerializedName("work")
    Work,

    @SerializedName("other")
    Other,

    @SerializedName("personal")
    Personal;

    override fun toString(): String =
            when (this) {
                Work -> "work"
                Other -> "other"
                Personal -> "personal"
            }

    companion object {
        /**
         * Matches text case-sensitively: "work" gives Work and "mobile" gives Personal. Any other
         * text, including null and "personal", gives Other.
         */
        fun fromString(type: String?): EmailModifierType =
                if (type == "work") Work
                else if (type == "mobile") Personal
                else Other
    }
}
