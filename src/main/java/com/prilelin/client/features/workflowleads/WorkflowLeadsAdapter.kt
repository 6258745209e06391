package com.prilelin.client.features.workflowleads

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.ui.AvatarView
import com.prilelin.client.common.platform.ui.LeadFieldsView
import com.prilelin.client.domain.entities.ContactEntity
import com.prilelin.client.domain.entities.WorkflowFieldEntity
import com.prilelin.client.dragboard.DragItemAdapter

/**
 * One column of the leads board. Each item is (board-wide unique id, lead, expanded): the id lets
 * the board find a dropped lead again, and an expanded lead shows the workflow's fields. Binding
 * the last lead of a column that has more asks for the next page.
 */
internal class WorkflowLeadsAdapter(
    itemList: List<Triple<Long, ContactEntity, Boolean>>,
    val workflowId: String,
    private val workflowFieldItems: List<WorkflowFieldEntity>,
    private val canLoadMore: Boolean,
    private val isLoadingMore: Boolean,
    private val onLeadItemClicked: (ContactEntity) -> Unit,
    private val onOptionsMenuClicked: (ContactEntity) -> Unit,
    private val onIsExpandedChanged: (ContactEntity, Boolean) -> Unit,
    private val onLoadMore: () -> Unit,
    private val onEmailClicked: (String) -> Unit
) : DragItemAdapter<Triple<Long, ContactEntity, Boolean>, WorkflowLeadsAdapter.LeadViewHolder>(itemList) {

    class LeadViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val avatar: AvatarView = view.findViewById(R.id.imageview_itemworkflowlead_avatar)
        val name: TextView = view.findViewById(R.id.textview_itemworkflowlead_name)
        val more: ImageView = view.findViewById(R.id.imageview_itemworkflowlead_more)
        val fields: LeadFieldsView = view.findViewById(R.id.leadfieldsview_itemworkflowlead_fields)
    }

    override fun getUniqueItemId(position: Int): Long = itemList[position].first

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LeadViewHolder =
        LeadViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_workflow_lead, parent, false))

    override fun onBindViewHolder(holder: LeadViewHolder, position: Int) {
        val (_, lead, isExpanded) = itemList[position]
        holder.avatar.setAvatar(lead.avatarUrl, lead.fullName)
        holder.name.text = lead.fullName
        holder.more.setImageResource(R.drawable.ic_more_grey)
        // The name opens the contact, the card toggles its fields and the more icon opens the
        // lead's options.
        holder.name.setOnClickListener { onLeadItemClicked(lead) }
        holder.itemView.setOnClickListener { onIsExpandedChanged(lead, !isExpanded) }
        holder.more.setOnClickListener { onOptionsMenuClicked(lead) }

        holder.fields.visibility = if (isExpanded) View.VISIBLE else View.GONE
        if (isExpanded) {
            holder.fields.onEmailClick = onEmailClicked
            // A long press on a field row is left to the board, which starts the drag.
            holder.fields.setLeadFields(workflowFieldItems, lead, View.OnLongClickListener { false })
        }

        if (position == itemList.lastIndex && canLoadMore && !isLoadingMore) onLoadMore()
    }
}
