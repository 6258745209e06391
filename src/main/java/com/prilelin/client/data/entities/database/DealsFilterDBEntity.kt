/*
 * Maps the deals filter between its domain form and one row of the deals_filter table, storing its
 * list fields as comma-joined text.
 */
package com.prilelin.client.data.entities.database

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.prilelin.client.domain.entities.DealsFilterEntity

@Entity(tableName = "deals_filter")
data class DealsFilterDBEntity(
    @PrimaryKey
    val id: String = "id_deals_filter",
    val pipelineId: String,
    val assignedTo: String?,
    val status: String,
    val newPipelineSelected: Boolean,
    val stuck: Boolean,
    val sortType: String,
    val tags: String
) {
    /**
     * id keeps its default, so every converted filter shares one key and a replacing insert
     * overwrites the previous row.
     */
    constructor(
        entity: DealsFilterEntity
    ) : this(
        pipelineId = entity.pipelineId,
        assignedTo = entity.assignedTo?.joinToString(separator = ","),
        status = entity.status,
        newPipelineSelected = entity.newPipelineSelected,
        stuck = entity.stuck,
        sortType = entity.sortType,
        tags = entity.tags.joinToString(separator = ",")
    )

    /**
     * Splitting drops empty pieces, so "" becomes an empty list and "a,,b" becomes [a, b]; a null
     * assignedTo stays null.
     */
    val entity get() =
        DealsFilterEntity(
            pipelineId = pipelineId,
            assignedTo = assignedTo?.split(",")?.filter { it.isNotEmpty() },
            status = status,
            newPipelineSelected = newPipelineSelected,
            stuck = stuck,
            sortType = sortType,
            tags = tags.split(",").filter { it.isNotEmpty() }
        )
}
