/*
 * Pairs an optional date-time with an optional full date and writes both into one Parcel. Each
 * part is preceded by a flag int, 0 when absent and 1 when present, so the reader knows whether to
 * call that part's creator.
 */
package com.prilelin.client.domain.entities

import android.os.Parcel
import android.os.Parcelable

data class EventOccurrenceEntity(val dateTime: EventDateTimeEntity? = null,
                                 val fullDate: EventFullDateEntity? = null) : Parcelable {
    
    /**
     * Reads flag then body for dateTime before fullDate; this order must match writeToParcel, or
     * the second flag would be read from the middle of the first part.
     */
    constructor(source: Parcel) : this(
        if (source.readInt() == 0) null else EventDateTimeEntity.CREATOR.createFromParcel(source),
        if (source.readInt() == 0) null else EventFullDateEntity.CREATOR.createFromParcel(source)
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        if (dateTime == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dateTime.writeToParcel(dest, flags)
        }

        if (fullDate == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            fullDate.writeToParcel(dest, flags)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<EventOccurrenceEntity> = object : Parcelable.Creator<EventOccurrenceEntity> {
            override fun createFromParcel(source: Parcel): EventOccurrenceEntity = EventOccurrenceEntity(source)
            override fun newArray(size: Int): Array<EventOccurrenceEntity?> = arrayOfNulls(size)
        }
    }
}
