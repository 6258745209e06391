/*
 * Holds a task filter, an assignee plus a list of tags, that Android can carry in a Parcel, with
 * CREATOR rebuilding it through the parcel constructor.
 */
package com.prilelin.client.domain.entities

import android.os.Parcel
import android.os.Parcelable

data class TasksFilterEntity(val assignedTo: String, val taggedWith: List<String>) : Parcelable {
    /**
     * Reads fields in the same order writeToParcel writes them; a null string or list read from
     * the parcel throws through the !! operators.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.createStringArrayList()!!
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(assignedTo)
        parcel.writeStringList(taggedWith)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<TasksFilterEntity> {
        override fun createFromParcel(parcel: Parcel): TasksFilterEntity {
            return TasksFilterEntity(parcel)
        }

        override fun newArray(size: Int): Array<TasksFilterEntity?> {
            return arrayOfNulls(size)
        }
    }
}
