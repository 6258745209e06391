/*
 * Shows a lead's workflow fields as a vertical list inside this layout, plus a tags row when the
 * lead has tags. setLeadFields turns the field definitions and the lead's values into
 * LeadFieldItem and LeadTagsItem entries. Each entry type has its own adapter delegate and row
 * layout. Each call rebuilds the list's layout manager, decorations, adapter and items from
 * scratch.
 */
package com.prilelin.client.common.platform.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.visibility
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.linkifyText
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.removeItemDecorations
import com.hannesdorfmann.adapterdelegates4.dsl.adapterDelegate
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.common.platform.recyclerview.decorations.CommonListPaddingDecoration
import com.prilelin.client.domain.entities.ContactEntity
import com.prilelin.client.domain.entities.TagEntity
import com.prilelin.client.domain.entities.WorkflowFieldEntity

class LeadFieldsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Passed to linkifyText on each field value; it is read when a row binds, so a change reaches
     * only rows bound after it.
     */
    var onEmailClick: ((String) -> Unit)? = null

    init {
        // Attaches the container layout to this view; setLeadFields looks up
        // recyclerview_container in it, so that id must exist there.
        inflate(context, R.layout.customview_recycler_container, this)
    }

    fun setLeadFields(fields: List<WorkflowFieldEntity>, lead: ContactEntity, onLongClick: View.OnLongClickListener) {
        findViewById<RecyclerView>(R.id.recyclerview_container).apply {
            layoutManager = LinearLayoutManager(context)
            itemAnimator = null
            // Decorations are cleared before one padding decoration is added, so calling
            // setLeadFields again does not pile them up.
            removeItemDecorations()
            addItemDecoration(CommonListPaddingDecoration(0, 6))
            // A field's value is the first entry under its lowercased fieldName in
            // lead.leadFields, else the first entry under its columnId, else "". Example: a field
            // named "Email" with leadFields["email"] holding one entry takes that entry's value.
            // The tags row goes last and is added only when some field has the tags column id and
            // the lead has tags.
            adapter = HeterogeneousAdapter().apply {
                addDelegate(
                    adapterDelegate<LeadFieldItem, HeterogeneousAdapter.Item>(R.layout.item_lead_field) {
                        itemView.apply {
                            val fieldIcon = findViewById<ImageView>(R.id.imageview_itemleadfield_field_icon)
                            val fieldName = findViewById<TextView>(R.id.textview_itemleadfield_field_name)
                            val fieldValue = findViewById<TextView>(R.id.textview_itemleadfield_field_value)
                            // The row and its three child views all get the same listener, so a
                            // long press on any of them reaches onLongClick.
                            setOnLongClickListener(onLongClick)
                            fieldIcon.setOnLongClickListener(onLongClick)
                            fieldName.setOnLongClickListener(onLongClick)
                            fieldValue.setOnLongClickListener(onLongClick)

                            bind {
                                // A row shows either an icon or a name, never both. A default
                                // field "Work Phone" gets the phone icon with its name hidden. A
                                // non-default "Phone" gets no icon, so its name text is shown.
                                val fieldIconRes = getFieldDrawableRes(item.fieldName, item.defaultField)
                                fieldIcon.setImageDrawable(fieldIconRes?.let { ContextCompat.getDrawable(context, it) })
                                fieldIcon.visibility(fieldIconRes != null)
                                fieldName.text = item.fieldName
                                fieldName.visibility(fieldIconRes == null)
                                // An empty value shows the no_data string instead of a blank.
                                fieldValue.text = item.fieldValue.takeIf { it.isNotEmpty() } ?: getString(R.string.no_data)
                                fieldValue.linkifyText(onEmailClick)
                            }
                        }
                    }
                )
                addDelegate(adapterDelegate<LeadTagsItem, HeterogeneousAdapter.Item>(R.layout.item_lead_tags) {
                    itemView.apply {
                        val leadTagsView = findViewById<ContactTagsView>(R.id.contacttagsview_itemleadtags)
                        // Returning false leaves the long press on the tags row unconsumed.
                        setOnLongClickListener { false }

                        bind {
                            leadTagsView.setTags(item.tags)
                        }
                    }
                })
                // "__defined__tags" is the column shown as a tag list instead of a plain field
                items = fields.filter { it.columnId != "__defined__tags" }
                    .map { field -> LeadFieldItem(field.fieldName ?: "", lead.leadFields[field.fieldName?.lowercase()]?.firstOrNull()?.value ?: lead.leadFields[field.columnId]?.firstOrNull()?.value ?: "", field.defaultField) }
                    // predefined lead fields are shown only when they have a value
                    .filter { item -> ContactEntity.leadFields.any { it.contains(item.fieldName) } && item.fieldValue.isNotEmpty() || ContactEntity.leadFields.none { it.contains(item.fieldName) } }
                    .plus(if (fields.any { it.columnId == "__defined__tags" && lead.tags.isNotEmpty() }) listOf(LeadTagsItem(lead.tags)) else emptyList())
                // The adapter is new and its items are already set, so a full refresh redraws the
                // list.
                notifyDataSetChanged()
            }
        }
    }

    /**
     * Returns an icon only for default fields, matched case-insensitively by substring, and the
     * first match wins: "Phone or Email" resolves to the phone icon. A non-matching name returns
     * null.
     */
    @DrawableRes
    private fun getFieldDrawableRes(name: String, defaultField: Boolean): Int? {
        return when {
            defaultField && name.contains("phone", ignoreCase = true) -> R.drawable.ic_phone_pink
            defaultField && name.contains("email", ignoreCase = true) -> R.drawable.ic_message_blue
            defaultField && name.contains("address", ignoreCase = true) -> R.drawable.ic_location_cyan
            defaultField && name.contains("description", ignoreCase = true) -> R.drawable.ic_note_grey
            defaultField && name.contains("URL", ignoreCase = true) -> R.drawable.ic_link_darkblue
            else -> null
        }
    }

    /**
     * The adapter delegates pick their row layout by these item classes.
     */
    class LeadFieldItem(val fieldName: String, val fieldValue: String, val defaultField: Boolean) : HeterogeneousAdapter.Item
    class LeadTagsItem(val tags: List<TagEntity>) : HeterogeneousAdapter.Item
}
