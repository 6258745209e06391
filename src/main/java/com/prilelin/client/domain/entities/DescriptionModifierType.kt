/*
 * Lists the kinds of source a description can come from. Gson uses the lowercase annotated names,
 * and toString returns that same lowercase text.
 */
package com.prilelin.client.domain.entities

import com.google.gson.annotations.SerializedName

enum class DescriptionModifierType {
    @SerializedName("other") Other,
    @SerializedName("linkedin") Linkedin,
    @SerializedName("facebook") Facebook,
    @SerializedName("foursquare") Foursquare,
    @SerializedName("twitter") Twitter;

    override fun toString(): String {
        return when(this) {
            Other -> "other"
            Linkedin -> "linkedin"
            Facebook -> "facebook"
            Foursquare -> "foursquare"
            Twitter -> "twitter"

        }
    }
}
