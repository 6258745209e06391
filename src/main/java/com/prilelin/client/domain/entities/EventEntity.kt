/*
 * Holds a calendar event that Gson builds from JSON and that is passed between Android components
 * as a Parcelable. SerializedName maps snake_case keys onto the properties, and both occurrence
 * fields go through EventOccurrenceDeserializer. The secondary constructor fills both occurrences
 * from a single start/end pair. writeToParcel and CREATOR.createFromParcel must handle the same
 * fields in the same order, because a Parcel is read back in sequence with no field names.
 * allDayEvent is not stored; it is worked out from baseOccurrence.
 */
package com.prilelin.client.domain.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.prilelin.client.domain.serialization.EventOccurrenceDeserializer

/**
 * calendarColor and owner are var, so they can be set after construction, and both are carried
 * through the parcel.
 */
data class EventEntity(
    val id: String,
    val summary: String,
    val description: String? = null,
    val created: String? = null,
    val updated: String? = null,
    val location: String? = null,
    val attendee: List<AttendeeEntity> = listOf(),
    var calendarColor: String? = null,
    var owner: UserEntity? = null,
    @SerializedName("calendar_id") val calendarId: String,
    @SerializedName("owner_id") val ownerId: String,
    @SerializedName("parent_id") val parentId: String? = null,
    @SerializedName("is_important") val isImportant: Boolean = false,
    @SerializedName("join_meeting_url") val meetingUrl: String? = null,
    @SerializedName("meeting_notes") val meetingNotes: String? = null,
    @SerializedName("rdate") val recurrenceDate: String? = null,
    @SerializedName("rrule") val recurrenceRule: String? = null,
    @SerializedName("related_deals") val relatedDeals: List<DealEntity> = listOf(),
    @SerializedName("new_related_deals") val relatedNewDeals: List<NewDealEntity> = listOf(),
    @JsonAdapter(EventOccurrenceDeserializer::class)
    @SerializedName("base_occurrence") val baseOccurrence: EventOccurrenceEntity = EventOccurrenceEntity(),
    @JsonAdapter(EventOccurrenceDeserializer::class)
    @SerializedName("parent_occurrence") val parentOccurrence: EventOccurrenceEntity = EventOccurrenceEntity()
) : Parcelable {
    /**
     * Builds an event from plain start/end strings. Other fields keep their defaults, such as an
     * empty deal list and isImportant false.
     */
    constructor(
        id: String,
        summary: String,
        startDateTime: String,
        endDateTime: String,
        allDayEvent: Boolean,
        description: String?,
        location: String?,
        recurrenceRule: String?,
        calendarId: String,
        ownerId: String,
        attendee: List<AttendeeEntity>
    ) : this(
        id = id,
        summary = summary,
        description = description,
        calendarId = calendarId,
        ownerId = ownerId,
        recurrenceRule = recurrenceRule,
        location = location,
        attendee = attendee,
        baseOccurrence = EventOccurrenceEntity(
            when (allDayEvent) {
                true -> null
                else -> EventDateTimeEntity(startDateTime, endDateTime)
            },
            when (allDayEvent) {
                true -> EventFullDateEntity(startDateTime, endDateTime)
                else -> null
            }),
        parentOccurrence = EventOccurrenceEntity(
            when (allDayEvent) {
                true -> null
                else -> EventDateTimeEntity(startDateTime, endDateTime)
            },
            when (allDayEvent) {
                true -> EventFullDateEntity(startDateTime, endDateTime)
                else -> null
            })
    )

    /**
     * Joins the string form of ActivityType.Event, a pipe and id. For id "42", this gives
     * "<type>|42".
     */
    val activityId: String
        get() {
            return "${ActivityType.Event}|$id"
        }

    /**
     * True only when fullDate and its allDate are non-null and allDate is non-empty. A null
     * anywhere in the chain, or an empty allDate, gives false, so events built as timed report
     * false.
     */
    val allDayEvent: Boolean get() = baseOccurrence.fullDate?.allDate?.isNotEmpty() == true

    /**
     * The order of writes here is the order createFromParcel reads. Adding or moving a field means
     * changing both methods together.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(summary)
        parcel.writeString(description)
        parcel.writeString(created)
        parcel.writeString(updated)
        parcel.writeString(location)
        // Each list is written as its count followed by its items, which the reader's loop
        // consumes.
        parcel.writeInt(attendee.size)
        for (item in attendee) {
            item.writeToParcel(parcel, flags)
        }
        parcel.writeString(calendarColor)
        // A 0/1 flag comes before owner, so the reader knows whether a UserEntity follows.
        if (owner == null) {
            parcel.writeInt(0)
        }
        else {
            parcel.writeInt(1)
            owner!!.writeToParcel(parcel, flags)
        }
        parcel.writeString(calendarId)
        parcel.writeString(ownerId)
        parcel.writeString(parentId)
        // The Boolean is stored as an int, and any non-zero value reads back as true.
        parcel.writeInt(if (isImportant) 1 else 0)
        parcel.writeString(meetingUrl)
        parcel.writeString(meetingNotes)
        parcel.writeString(recurrenceDate)
        parcel.writeString(recurrenceRule)
        parcel.writeInt(relatedDeals.size)
        for (item in relatedDeals) {
            item.writeToParcel(parcel, flags)
        }
        parcel.writeInt(relatedNewDeals.size)
        for (item in relatedNewDeals) {
            item.writeToParcel(parcel, flags)
        }
        // Both occurrences are always written, because they are non-null properties.
        baseOccurrence.writeToParcel(parcel, flags)
        parentOccurrence.writeToParcel(parcel, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<EventEntity> = object : Parcelable.Creator<EventEntity> {
            override fun createFromParcel(parcel: Parcel): EventEntity {
                // The non-null properties use !!, so a null read here throws NullPointerException
                // instead of building an invalid entity.
                val id = parcel.readString()!!
                val summary = parcel.readString()!!
                val description = parcel.readString()
                val created = parcel.readString()
                val updated = parcel.readString()
                val location = parcel.readString()
                val attendee = ArrayList<AttendeeEntity>()
                // When the count is 0, the range 1..0 is empty, so the loop reads no items.
                for (i in 1..parcel.readInt()) {
                    attendee.add(AttendeeEntity.CREATOR.createFromParcel(parcel))
                }
                val calendarColor = parcel.readString()
                // The reader reads the flag first and builds a UserEntity only when the flag is
                // non-zero.
                val owner = if (parcel.readInt() == 0) null
                else UserEntity.CREATOR.createFromParcel(parcel)
                val calendarId = parcel.readString()!!
                val ownerId = parcel.readString()!!
                val parentId = parcel.readString()
                val isImportant = parcel.readInt() != 0
                val meetingUrl = parcel.readString()
                val meetingNotes = parcel.readString()
                val recurrenceDate = parcel.readString()
                val recurrenceRule = parcel.readString()
                val relatedDeals = ArrayList<DealEntity>()
                for (i in 1..parcel.readInt()) {
                    relatedDeals.add(DealEntity.CREATOR.createFromParcel(parcel))
                }
                val relatedNewDeals = ArrayList<NewDealEntity>()
                for (i in 1..parcel.readInt()) {
                    relatedNewDeals.add(NewDealEntity.CREATOR.createFromParcel(parcel))
                }
                val baseOccurrence = EventOccurrenceEntity.CREATOR.createFromParcel(parcel)
                val parentOccurrence = EventOccurrenceEntity.CREATOR.createFromParcel(parcel)
                // The arguments are positional and follow the primary constructor's parameter
                // order. Reordering the properties silently mismatches values of the same type,
                // such as the String fields.
                return EventEntity(id, summary, description,
                    created, updated, location, attendee, calendarColor, owner, calendarId,
                    ownerId, parentId, isImportant, meetingUrl, meetingNotes, recurrenceDate,
                    recurrenceRule, relatedDeals, relatedNewDeals, baseOccurrence, parentOccurrence)
            }

            // Called by the framework to make a typed array with every slot null.
            override fun newArray(size: Int): Array<EventEntity?> {
                return arrayOfNulls(size)
            }
        }
    }
}
