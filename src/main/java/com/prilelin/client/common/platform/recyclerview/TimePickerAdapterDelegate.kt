/*
 * Renders a TimePickerItem as a 24-hour picker with a never checkbox. Views are found once per
 * holder, bind resets them from the item, and tapping done reports the hour, minute and checkbox
 * state.
 */
package com.prilelin.client.common.platform.recyclerview

import android.widget.CheckBox
import android.widget.TextView
import android.widget.TimePicker
import com.hannesdorfmann.adapterdelegates4.dsl.adapterDelegate
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter

/**
 * Fallback start time of 9:00, used when the item leaves hours or minutes null.
 */
const val DEFAULT_START_HOURS = 9

const val DEFAULT_START_MINUTES = 0

fun timePickerDelegate(onTimeSelected: (hours: Int, minutes: Int, never: Boolean) -> Unit) =
    adapterDelegate<TimePickerItem, HeterogeneousAdapter.Item>(R.layout.item_time_picker) {

        val timePicker: TimePicker = findViewById(R.id.timepicker_itemtimepicker)
        val neverChecker: CheckBox = findViewById(R.id.checkbox_itemtimepicker_never)

        // Reads the widgets' live state at click time, so edits the user makes after bind are what
        // gets reported.
        findViewById<TextView>(R.id.textview_itemtimepicker_done).setOnClickListener {
            onTimeSelected(
                timePicker.currentHour,
                timePicker.currentMinute,
                neverChecker.isChecked
            )
        }

        bind {
            timePicker.setIs24HourView(true)

            timePicker.currentHour = item.startHours ?: DEFAULT_START_HOURS
            timePicker.currentMinute = item.startMinutes ?: DEFAULT_START_MINUTES

            neverChecker.isChecked = item.never
        }
    }
