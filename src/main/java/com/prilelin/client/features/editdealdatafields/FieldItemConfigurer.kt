/*
 * Sets up the holder of an editable field row. It finds the row's views by id, attaches the
 * modifier, delete and add click listeners, and registers a FieldBindAction with holder.bind to
 * refill the row on every bind. The listeners read holder.item when clicked, so they keep
 * reporting the right field after the holder is rebound to another item.
 */
package com.prilelin.client.features.editdealdatafields

import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter

internal class FieldItemConfigurer(
    private val fieldsView: EditDealDataFieldsView,
    private val adapter: HeterogeneousAdapter
) : (AdapterDelegateViewHolder<EditDealDataFieldsView.EditableFieldItem>) -> Unit {

    override fun invoke(holder: AdapterDelegateViewHolder<EditDealDataFieldsView.EditableFieldItem>) {

        val modifierView = holder.itemView.findViewById<TextView>(R.id.textview_itemeditdealdatafield_value_modifier)
        val labelView = holder.itemView.findViewById<TextView>(R.id.textview_itemeditdealdatafield_label)
        val valueEditText = holder.itemView.findViewById<EditText>(R.id.edittext_itemeditdealdatafield_value)
        val deleteIcon = holder.itemView.findViewById<ImageView>(R.id.imageview_itemeditdealdatafield_delete_field)
        val inputContainer = holder.itemView.findViewById<View>(R.id.constraitlayout_itemeditdealdatafield_input_container)
        val addFieldView = holder.itemView.findViewById<TextView>(R.id.textview_itemeditdealdatafield_add_field)

        // A tap on the modifier text asks for this field's modifier choices.
        modifierView.setOnClickListener(ShowFieldModifiersClickListener(fieldsView, holder))

        deleteIcon.setOnClickListener(DeleteFieldClickListener(fieldsView, holder))

        addFieldView.setOnClickListener(AddFieldClickListener(holder, fieldsView))

        // One FieldBindAction per holder keeps its bindDisposables across binds, which lets each
        // bind dispose the previous bind's streams.
        holder.bind(
            FieldBindAction(
                holder,
                adapter,
                modifierView,
                labelView,
                valueEditText,
                deleteIcon,
                inputContainer,
                fieldsView
            )
        )
    }
}
