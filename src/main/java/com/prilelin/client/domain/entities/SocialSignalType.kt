/*
 * Maps the type text of a social signal to an enum in two ways: Gson uses @SerializedName, and
 * fromString matches by hand with Unknown as the fallback. toString turns a constant back into its
 * wire text.
 */
package com.prilelin.client.domain.entities

import com.google.gson.annotations.SerializedName

enum class SocialSignalType {
    @SerializedName(BIRTHDAY) Birthday,
    @SerializedName(POST) Post,
    @SerializedName(LIKE) Like,
    @SerializedName(PAGE_POST) PagePost,
    @SerializedName(PAGE_LIKE) PageLike,
    @SerializedName(FOLLOW) Follow,
    @SerializedName(MENTION) Mention,
    @SerializedName(POSITION_CHANGE) PositionChange,
    /**
     * Unknown has no wire name. It stands for any text fromString cannot match, and its toString
     * gives "Unknown".
     */
    Unknown;

    override fun toString(): String = when (this) {
        Birthday -> BIRTHDAY
        Post -> POST
        Like -> LIKE
        PagePost -> PAGE_POST
        PageLike -> PAGE_LIKE
        Follow -> FOLLOW
        Mention -> MENTION
        PositionChange -> POSITION_CHANGE
        else -> name
    }

    companion object {
        private const val BIRTHDAY = "birthday"
        private const val POST = "post"
        private const val LIKE = "like"
        private const val PAGE_POST = "page_post"
        private const val PAGE_LIKE = "page_like"
        /**
         * Follow is written as "connection_request", so its wire text differs from its name.
         */
        private const val FOLLOW = "connection_request"
        private const val MENTION = "mention"
        private const val POSITION_CHANGE = "position_change"

        /**
         * Matching is exact and case-sensitive: "like" gives Like, while "LIKE" gives Unknown.
         */
        fun fromString(type: String) = when (type) {
            FOLLOW -> Follow
            LIKE -> Like
            POST -> Post
            PAGE_LIKE -> PageLike
            PAGE_POST -> PagePost
            MENTION -> Mention
            BIRTHDAY -> Birthday
            POSITION_CHANGE -> PositionChange
            else -> Unknown
        }
    }
}
