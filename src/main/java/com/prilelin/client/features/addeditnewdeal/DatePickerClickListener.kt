/*
 * Turns a tap on a date row into a DatePickerClicked event pushed to the deal view's uiEvents
 * consumer.
 */
package com.prilelin.client.features.addeditnewdeal

import android.view.View

import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder
import com.prilelin.client.features.addeditnewdeal.AddEditNewDealView.DateFieldItem
import com.prilelin.client.features.addeditnewdeal.AddEditNewDealView.UiEvent

internal class DatePickerClickListener(private val dealView: AddEditNewDealView, private val adapterDelegate: AdapterDelegateViewHolder<DateFieldItem>) : View.OnClickListener {
    override fun onClick(v: View?) {
        // The item is read at click time, so a recycled holder reports the field it is bound to
        // now.
        dealView.uiEvents.accept(UiEvent.DatePickerClicked(adapterDelegate.item.field.fieldId))
    }
}
