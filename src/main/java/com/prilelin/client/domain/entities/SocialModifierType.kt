/*
 * Social networks, each tied to one lower-case string used two ways: Gson reads and writes that
 * string through SerializedName, and toString returns the same string, so a value prints in its
 * JSON form.
 */
package com.prilelin.client.domain.entities

import com.google.gson.annotations.SerializedName

enum class SocialModifierType {
    /**
     * @return "angel list"
     */
    @SerializedName("angel list")
    AngelList,

    /**
     * @return "linkedin"
     */
    @SerializedName("linkedin")
    Linkedin,

    /**
     * @return "facebook"
     */
    @SerializedName("facebook")
    Facebook,

    /**
     * @return "foursquare"
     */
    @SerializedName("foursquare")
    Foursquare,

    /**
     * @return "instagram"
     */
    @SerializedName("instagram")
    Instagram,

    /**
     * @return "twitter"
     */
    @SerializedName("twitter")
    Twitter,

    /**
     * @return "youtube"
     */
    @SerializedName("youtube")
    Youtube,

    /**
     * @return "tiktok"
     */
    @SerializedName("tiktok")
    Tiktok;

    /**
     * Repeats each SerializedName text, e.g. AngelList gives "angel list" with its space; a new
     * constant must be added here too, or the exhaustive when stops compiling.
     */
    override fun toString(): String {
        return when (this) {
            AngelList -> "angel list"
            Linkedin -> "linkedin"
            Facebook -> "facebook"
            Foursquare -> "foursquare"
            Instagram -> "instagram"
            Twitter -> "twitter"
            Youtube -> "youtube"
            Tiktok -> "tiktok"
        }
    }
}
