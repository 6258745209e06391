/*
 * Holds nullable summary strings; Gson maps the four snake_case JSON keys through SerializedName
 * and the other fields by their own names.
 */
package com.prilelin.client.domain.entities

import com.google.gson.annotations.SerializedName

data class SmartSummaryEntity(
    val birthday: String?,
    val emails: String?,
    val importance: String?,
    val investments: String?,
    val languages: String?,
    val location: String?,
    val places: String?,
    @SerializedName(value = "primary_jobs") val primaryJobs: String?,
    @SerializedName(value = "other_jobs") val otherJobs: String?,
    @SerializedName(value = "matched_keywords") val matchedKeywords: String?,
    @SerializedName(value = "common_likes") val commonLikes: String?,
    @SerializedName(value = "common_communities") val commonCommunities: String?,
) {
    /**
     * True when eight of the twelve fields are null or empty; emails, languages, places and
     * commonLikes are not checked, so an entity holding only those still counts as empty.
     */
    fun isEmpty() = birthday.isNullOrEmpty() && importance.isNullOrEmpty() &&
            investments.isNullOrEmpty() && location.isNullOrEmpty() &&
            primaryJobs.isNullOrEmpty() && otherJobs.isNullOrEmpty() &&
            matchedKeywords.isNullOrEmpty() && commonCommunities.isNullOrEmpty()
}
