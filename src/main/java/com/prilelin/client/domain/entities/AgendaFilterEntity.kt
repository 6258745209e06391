/*
 * Holds the agenda filter choices and turns them into query inputs. getTypes builds the list of
 * item types to show, and the calendar getters return ids only while events are shown. Because it
 * passes between Android components as a Parcelable, createFromParcel must read the four booleans,
 * four string lists, the length-prefixed long list and the last string list in the order
 * writeToParcel writes them.
 */
package com.prilelin.client.domain.entities

import android.os.Parcel
import android.os.Parcelable

data class AgendaFilterEntity(
        val showTasks     : Boolean,
        val showEvents    : Boolean,
        val showCalls     : Boolean,
        val showCustom    : Boolean,
        val customTypes   : List<String>,
        val assignedTo    : List<String>,
        val taggedWith    : List<String>,
        val calendars     : List<String>,
        val phoneCalendars: List<Long>,
        val phoneAccounts : List<String>
) : Parcelable {

  companion object {

    @JvmField val CREATOR = object : Parcelable.Creator<AgendaFilterEntity> {

      override fun createFromParcel(parcel: Parcel) = AgendaFilterEntity(
              parcel.readInt() != 0,
              parcel.readInt() != 0,
              parcel.readInt() != 0,
              parcel.readInt() != 0,
              parcel.createStringArrayList()!!,
              parcel.createStringArrayList()!!,
              parcel.createStringArrayList()!!,
              parcel.createStringArrayList()!!,
              (0 until parcel.readInt()).map { parcel.readLong() },
              parcel.createStringArrayList()!!
      )

      override fun newArray(size: Int): Array<AgendaFilterEntity?> = arrayOfNulls(size)
    }
  }

  fun getTypes(): List<String> {
    val list = mutableListOf<String>()
    if (showTasks) list.add("task")
    // Events are added only when calendars holds at least one id; phoneCalendars alone does not
    // add "event". For example, showEvents true with empty calendars and phoneCalendars [3] yields
    // no "event".
    if (showEvents && calendars.isNotEmpty()) list.add("event")
    if (showCalls) list.add("call")
    if (showCustom) list.addAll(customTypes)
    return list
  }

  fun getCalendarIds(): List<String> = if (showEvents) calendars else emptyList()

  fun getPhoneCalendarIds(): List<Long> = if (showEvents) phoneCalendars else emptyList()

  fun isCalendarsEmpty() = phoneCalendars.isEmpty() && calendars.isEmpty()

  override fun describeContents(): Int = 0

  override fun writeToParcel(dest: Parcel, flags: Int) {
    dest.writeInt(if (showTasks) 1 else 0)
    dest.writeInt(if (showEvents) 1 else 0)
    dest.writeInt(if (showCalls) 1 else 0)
    dest.writeInt(if (showCustom) 1 else 0)

    dest.writeStringList(customTypes)
    dest.writeStringList(assignedTo)
    dest.writeStringList(taggedWith)
    dest.writeStringList(calendars)

    dest.writeInt(phoneCalendars.size)
    phoneCalendars.forEach { dest.writeLong(it) }

    dest.writeStringList(phoneAccounts)
  }
}
