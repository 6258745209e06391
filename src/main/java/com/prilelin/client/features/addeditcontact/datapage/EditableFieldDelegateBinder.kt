/*
 * Prepares an editable contact data row by finding its views by id inside the holder and wiring
 * their click and focus listeners. The per-item rendering goes to EditableFieldBinding, registered
 * through holder.bind. That binding receives the views found here, so rendering reuses them
 * instead of looking them up again. Listeners and binding get the holder itself rather than a
 * fixed item, together with the page view whose events the listeners feed.
 */
package com.prilelin.client.features.addeditcontact.datapage

import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter

internal class EditableFieldDelegateBinder(
    private val pageView: AddEditContactDataPageView,
    private val adapter: HeterogeneousAdapter
) : (AdapterDelegateViewHolder<AddEditContactDataPageView.EditableFieldItem>) -> Unit {

    override fun invoke(holder: AdapterDelegateViewHolder<AddEditContactDataPageView.EditableFieldItem>) {
        // bind views
        val valueTitle =
            holder.findViewById<TextView>(R.id.textview_itemeditcontactdatafield_title)
        val icon = holder.findViewById<ImageView>(R.id.imageview_itemeditcontactdatafield_icon)
        val valueModifier = holder.findViewById<TextView>(
            R.id.textview_itemeditcontactdatafield_value_modifier
        )
        val valueLabel = holder.findViewById<TextView>(
            R.id.textview_itemeditcontactdatafield_label
        )
        val valuePrimaryLabel = holder.findViewById<TextView>(
            R.id.textview_itemeditcontactdatafield_primary_label
        )
        val valueInput = holder.findViewById<EditText>(
            R.id.edittext_itemeditcontactdatafield_value
        )
        val deleteFieldIcon = holder.findViewById<ImageView>(
            R.id.imageview_itemeditcontactdatafield_delete_field
        )
        val inputContainer = holder.findViewById<View>(
            R.id.constraitlayout_itemeditcontactdatafield_input_container
        )
        val addField = holder.findViewById<TextView>(
            R.id.textview_itemeditcontactdatafield_add_field
        )
        val changePrimaryValue = holder.findViewById<TextView>(
            R.id.textview_itemeditcontactdatafield_change_primary
        )

        // init click listeners
        valueModifier.setOnClickListener(ShowFieldModifiersClickListener(pageView, holder))
        deleteFieldIcon.setOnClickListener(DeleteFieldClickListener(pageView, holder))
        addField.setOnClickListener(AddFieldClickListener(holder, pageView))
        changePrimaryValue.setOnClickListener(ChangePrimaryClickListener(pageView, holder))
        // EditableFieldFocusChangeListener is referenced without construction, so one shared
        // instance serves every row's input.
        valueInput.onFocusChangeListener = EditableFieldFocusChangeListener

        // The adapterdelegates DSL runs the block given to holder.bind on each bind of an item.
        // The views found above must therefore exist in the row layout before this is registered.
        holder.bind(
            EditableFieldBinding(
                adapter,
                holder,
                icon,
                valueTitle,
                valueModifier,
                valueLabel,
                valuePrimaryLabel,
                valueInput,
                deleteFieldIcon,
                inputContainer,
                addField,
                changePrimaryValue,
                pageView
            )
        )
    }
}
