/*
 * Maps one feed item from JSON with Gson: id, type and timestamp bind by serialized name, while
 * details go through a custom adapter. Two computed properties read the type id to get an
 * ActivityType and to decide whether the item counts as supported.
 */
package com.prilelin.client.domain.entities

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.prilelin.client.domain.serialization.ProceedingDetailsDeserializer

data class ProceedingEntity(
        @SerializedName("proceeding_id") val proceedingId: String,
        @SerializedName("proceeding_type") val proceedingType: ActivityTypeEntity,
        @SerializedName("feed_tstamp") val feedTimestamp: String,
        @JsonAdapter(ProceedingDetailsDeserializer::class)
        val details: ProceedingDetailsEntity) {

    /**
     * Recomputed on every read from the type id; ActivityType.fromString decides the result.
     */
    val activityType: ActivityType
        get() = ActivityType.fromString(proceedingType.typeId)

    /**
     * Custom types pass whatever their ActivityType; others must be listed below. Example: a
     * non-custom Note passes.
     */
    val isSupportedType: Boolean
        get() = proceedingType.isCustom || activityType in SUPPORTED_ACTIVITY_TYPES

    private companion object {
        /**
         * Adding a type here lets its proceedings through getSupportedProceedings.
         */
        val SUPPORTED_ACTIVITY_TYPES = listOf(ActivityType.Event,
                ActivityType.Task,
                ActivityType.Deal,
                ActivityType.NewDeal,
                ActivityType.Call,
                ActivityType.Message,
                ActivityType.Thread,
                ActivityType.Note,
                ActivityType.DealNote,
                ActivityType.ContactAttachment,
                ActivityType.DealFile,
                ActivityType.DealThread,
                ActivityType.WebformResponse)
    }
}
