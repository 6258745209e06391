/*
 * Defines a calendar record that is read from JSON through Gson's snake_case keys and passed
 * between Android components as a Parcelable. Its computed properties derive display values from
 * the raw fields, and the parcel constructor and writeToParcel must keep the same field order.
 */
package com.prilelin.client.domain.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class CalendarEntity(
        @SerializedName("name") val name: String,
        @SerializedName("calendar_id") val calendarId: String,
        @SerializedName("user_id") val userId: String,
        @SerializedName("bg_color") val bgColor: String,
        @SerializedName("events_read_only") val eventsReadOnly: Boolean,
        @SerializedName("external_cal") val externalCalendar: String?,
        @SerializedName("external_id") val externalId: String?
) : Parcelable {

    /**
     * An empty bgColor falls back to DEFAULT_COLOR.
     */
    val color: String
        get() = bgColor.takeIf { it.isNotEmpty() } ?: DEFAULT_COLOR

    val isNimbleCalendar: Boolean
        get() = calendarId == NIMBLE_CALENDAR_ID

    val isGoogleCalendar: Boolean
        get() = externalCalendar?.contains("google", ignoreCase = true) ?: false

    val accountName: String
        get() = userId

    /**
     * Elvis binds before &&, so this is true only when events are not read-only and
     * externalCalendar is non-null and does not contain "disconnected" in any case. For example,
     * null gives false, and "google" gives true if the calendar is writable.
     */
    val shouldDisplay: Boolean
        get() = !eventsReadOnly && externalCalendar?.contains("disconnected", ignoreCase = true)?.not() ?: false

    /**
     * Reads fields in exactly the order writeToParcel writes them. The first four strings are
     * asserted non-null, so a malformed parcel throws here.
     */
    constructor(source: Parcel) : this(
            source.readString()!!,
            source.readString()!!,
            source.readString()!!,
            source.readString()!!,
            source.readInt() != 0,
            source.readString(),
            source.readString()
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(name)
        writeString(calendarId)
        writeString(userId)
        writeString(bgColor)
        // The Boolean is stored as 1 or 0 because the constructor decodes it with readInt() != 0.
        writeInt((if (eventsReadOnly) 1 else 0))
        writeString(externalCalendar)
        writeString(externalId)
    }

    companion object {
        const val DEFAULT_COLOR = "F2A84B"
        const val DEFAULT_PHONE_COLOR = "AABDCD"

        const val NIMBLE_CALENDAR_ID = "000000000000000000000000"

        @JvmField
        val CREATOR: Parcelable.Creator<CalendarEntity> = object : Parcelable.Creator<CalendarEntity> {
            override fun createFromParcel(source: Parcel): CalendarEntity = CalendarEntity(source)
            override fun newArray(size: Int): Array<CalendarEntity?> = arrayOfNulls(size)
        }
    }
}
