/*
 * Turns a tap on a time control into a TimePickerClicked event pushed to the deal view's uiEvents
 * consumer.
 */
package com.prilelin.client.features.addeditnewdeal

import android.view.View

import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder
import com.prilelin.client.features.addeditnewdeal.AddEditNewDealView.DateFieldItem
import com.prilelin.client.features.addeditnewdeal.AddEditNewDealView.UiEvent

internal class TimePickerClickListener(private val dealView: AddEditNewDealView, private val adapterDelegate: AdapterDelegateViewHolder<DateFieldItem>) : View.OnClickListener {
    override fun onClick(v: View?) {
        // The item is read at click time, so a recycled holder reports its current field.
        dealView.uiEvents.accept(UiEvent.TimePickerClicked(adapterDelegate.item.field.fieldId))
    }
}
