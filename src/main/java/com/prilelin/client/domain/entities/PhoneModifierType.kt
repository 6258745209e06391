/*
 * Converts phone labels such as "work fax" to enum constants and back. Gson, fromString and
 * toString all use the same lower-case strings.
 */
package com.prilelin.client.domain.entities

import com.google.gson.annotations.SerializedName

enum class PhoneModifierType {

    @SerializedName("main")
    Main,

    @SerializedName("work")
    Work,

    @SerializedName("mobile")
    Mobile,

    @SerializedName("home")
    Home,

    @SerializedName("work fax")
    WorkFax,

    @SerializedName("home fax")
    HomeFax,

    @SerializedName("other")
    Other;

    companion object {

        /**
         * Matching is exact and case-sensitive. Null, "Work" and any unlisted label all give
         * Other, and "other" gives Other as well.
         */
        fun fromString(type: String?) = when (type) {
            "main" -> Main
            "work" -> Work
            "mobile" -> Mobile
            "home" -> Home
            "work fax" -> WorkFax
            "home fax" -> HomeFax
            else -> Other
        }
    }

    override fun toString(): String {
        return when (this) {
            Main -> "main"
            Home -> "home"
            Work -> "work"
            Mobile -> "mobile"
            WorkFax -> "work fax"
            HomeFax -> "home fax"
            Other -> "other"
        }
    }

}
