/*
 * Defines the agenda_filter table that stores the agenda filter settings as a single row, and
 * converts between that row and the domain AgendaFilterEntity. Converted rows always carry the
 * default id, so saving a filter overwrites the same row instead of adding another.
 */
package com.prilelin.client.data.entities.database

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.prilelin.client.domain.entities.AgendaFilterEntity

/**
 * Room can store the List columns only if type converters for List<String> and List<Long> are
 * registered on the database. The id defaults to a fixed string, so every instance built without
 * an id shares one key.
 */
@Entity(tableName = "agenda_filter")
data class AgendaFilterDBEntity(
    @PrimaryKey
    val id: String = "id_agenda_filter",
    @ColumnInfo("showTasks") val showTasks: Boolean,
    @ColumnInfo("showCalls") val showCalls: Boolean,
    @ColumnInfo("showEvents") val showEvents: Boolean,
    @ColumnInfo("showCustom") val showCustom: Boolean,
    @ColumnInfo("customTypes") val customTypes: List<String>,
    @ColumnInfo("assignedTo") val assignedTo: List<String>,
    @ColumnInfo("taggedWith") val taggedWith: List<String>,
    @ColumnInfo("calendars") val calendars: List<String>,
    @ColumnInfo("phoneCalendars") val phoneCalendars: List<Long>,
    @ColumnInfo("phoneAccounts") val phoneAccounts: List<String>,
) {
    /**
     * Copies every setting but never passes id, so each converted filter gets the default id and
     * maps onto the single stored row.
     */
    constructor(entity: AgendaFilterEntity) :
            this(
                showTasks = entity.showTasks,
                showCalls = entity.showCalls,
                showEvents = entity.showEvents,
                showCustom = entity.showCustom,
                customTypes = entity.customTypes,
                assignedTo = entity.assignedTo,
                taggedWith = entity.taggedWith,
                calendars = entity.calendars,
                phoneCalendars = entity.phoneCalendars,
                phoneAccounts = entity.phoneAccounts
            )

    /**
     * Computed on every access, so each read builds a new AgendaFilterEntity. The id is not passed
     * on.
     */
    val entity: AgendaFilterEntity get() {
        return AgendaFilterEntity(
            showTasks = showTasks,
            showCalls = showCalls,
            showEvents = showEvents,
            showCustom = showCustom,
            customTypes = customTypes,
            assignedTo = assignedTo,
            taggedWith = taggedWith,
            calendars = calendars,
            phoneCalendars = phoneCalendars,
            phoneAccounts = phoneAccounts
        )
    }
}
