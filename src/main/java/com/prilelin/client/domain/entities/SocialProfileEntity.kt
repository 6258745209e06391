/*
 * Holds one social profile's text fields, community list, counters and location, filled by Gson
 * from JSON whose snake_case keys are mapped onto the camelCase properties, with the location
 * value passed through SocialProfileLocationDeserializer. The object can also travel in an Android
 * Parcel: writeToParcel writes every property in a fixed order, and the CREATOR companion reads
 * them back in that same order to rebuild the object. Nothing in the Parcel marks which field is
 * which, so the writer and the reader must be kept in step.
 */
package com.prilelin.client.domain.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.prilelin.client.domain.serialization.SocialProfileLocationDeserializer

/**
 * As a data class, equality, hashCode and copy cover all eighteen constructor properties,
 * including the communities list and the nullable counters.
 */
data class SocialProfileEntity(
    val name: String?,
    val description: String?,
    val url: String?,
    val communities: List<String>?,

    @SerializedName("first_name")
    val firstName: String?,

    @SerializedName("screen_name")
    val screenName: String?,

    @SerializedName("profile_url")
    val profileUrl: String?,

    @SerializedName("profile_id")
    val profileId: String?,

    @SerializedName("avatar_url")
    val avatarUrl: String?,

    @SerializedName("hq_avatar_url")
    val hqAvatarUrl: String?,

    @SerializedName("about_me")
    val aboutMe: String?,

    @SerializedName("influence_score")
    val influenceScore: Int?,

    @SerializedName("tweets_count")
    val tweetsCount: Int?,

    @SerializedName("favourites_count")
    val favouritesCount: Int?,

    @SerializedName("followers_count")
    val followersCount: Int?,

    @SerializedName("friends_count")
    val friendsCount: Int?,

    @SerializedName("listed_count")
    val listedCount: Int?,

    @JsonAdapter(SocialProfileLocationDeserializer::class)
    val location: String?
) : Parcelable {

    /**
     * Order matters here: a field added, removed or moved must change at the same position in
     * createFromParcel. Otherwise every later read takes the wrong bytes.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(description)
        parcel.writeString(url)
        // A null list is still written to the Parcel, and createStringArrayList returns null for
        // it, so a missing communities list stays null after the round trip.
        parcel.writeStringList(communities)

        parcel.writeString(firstName)
        parcel.writeString(screenName)
        parcel.writeString(profileUrl)
        parcel.writeString(profileId)
        parcel.writeString(avatarUrl)
        parcel.writeString(hqAvatarUrl)
        parcel.writeString(aboutMe)

        // Each nullable Int is written either as a lone 0 flag for null, or as a 1 flag followed
        // by the value. For example, influenceScore = 42 writes 1 then 42, and null writes only 0.
        // This keeps null apart from a real score of 0.
        if (influenceScore == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(influenceScore)
        }

        if (tweetsCount == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(tweetsCount)
        }

        if (favouritesCount == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(favouritesCount)
        }

        if (followersCount == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(followersCount)
        }

        if (friendsCount == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(friendsCount)
        }

        if (listedCount == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(listedCount)
        }

        // The location string is written last and must stay last to match the read at the end of
        // createFromParcel.
        parcel.writeString(location)
    }

    /**
     * Returns 0 because the Parcel holds no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * The companion is named CREATOR so that Android can find it as the static Parcelable creator
     * field.
     */
    companion object CREATOR : Parcelable.Creator<SocialProfileEntity> {
        override fun createFromParcel(parcel: Parcel): SocialProfileEntity {
            val name = parcel.readString()
            val description = parcel.readString()
            val url = parcel.readString()
            val communities = parcel.createStringArrayList()

            val firstName = parcel.readString()
            val screenName = parcel.readString()
            val profileUrl = parcel.readString()
            val profileId = parcel.readString()
            val avatarUrl = parcel.readString()
            val hqAvatarUrl = parcel.readString()
            val aboutMe = parcel.readString()

            var influenceScore: Int? = null
            // This reads the presence flag first, and a second int is read only when the flag is
            // nonzero. Reading the value without checking the flag would shift every field after
            // it.
            val influenceScoreExists = parcel.readInt() != 0
            if (influenceScoreExists) {
                influenceScore = parcel.readInt()
            }

            var tweetsCount: Int? = null
            val tweetsCountExists = parcel.readInt() != 0
            if (tweetsCountExists) {
                tweetsCount = parcel.readInt()
            }

            var favouritesCount: Int? = null
            val favouritesCountExists = parcel.readInt() != 0
            if (favouritesCountExists) {
                favouritesCount = parcel.readInt()
            }

            var followersCount: Int? = null
            val followersCountExists = parcel.readInt() != 0
            if (followersCountExists) {
                followersCount = parcel.readInt()
            }

            var friendsCount: Int? = null
            val friendsCountExists = parcel.readInt() != 0
            if (friendsCountExists) {
                friendsCount = parcel.readInt()
            }

            var listedCount: Int? = null
            val listedCountExists = parcel.readInt() != 0
            if (listedCountExists) {
                listedCount = parcel.readInt()
            }

            // The location is read after all six counter pairs, matching the write order.
            val location = parcel.readString()

            return SocialProfileEntity(
                name,
                description,
                url,
                communities,
                firstName,
                screenName,
                profileUrl,
                profileId,
                avatarUrl,
                hqAvatarUrl,
                aboutMe,
                influenceScore,
                tweetsCount,
                favouritesCount,
                followersCount,
                friendsCount,
                listedCount,
                location
            )
        }

        /**
         * Returns an array of nulls of the requested size, for Android to fill when it unparcels
         * arrays.
         */
        override fun newArray(size: Int): Array<SocialProfileEntity?> {
            return arrayOfNulls(size)
        }
    }

}
