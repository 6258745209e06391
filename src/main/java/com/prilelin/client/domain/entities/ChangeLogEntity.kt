/*
 * Groups one log entry's changes with its user and created/updated flags; feedTimestamp is set
 * separately.
 */
package com.prilelin.client.domain.entities

import com.google.gson.annotations.SerializedName

data class ChangeLogEntity(
    @SerializedName("changes") val changes: List<ChangeEntity>,
    @SerializedName("user") val user: UserEntity,
    @SerializedName("created") val created: Boolean,
    @SerializedName("updated") val updated: Boolean,
    var feedTimestamp: String? = null
) {
    /**
     * Eight of the eleven change types; RelatedActivity, File and Note are left out.
     */
    val availableChangeTypes = listOf(
        ChangeType.FieldsValues,
        ChangeType.Stage,
        ChangeType.Privacy,
        ChangeType.Owner,
        ChangeType.Currency,
        ChangeType.RelatedContact,
        ChangeType.RelatedExternalContact,
        ChangeType.Tag
    )
}
