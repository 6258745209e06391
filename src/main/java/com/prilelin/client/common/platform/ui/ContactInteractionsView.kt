package com.prilelin.client.common.platform.ui

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.view.getActivityLogoResourceId
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.removeItemDecorations
import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder
import com.hannesdorfmann.adapterdelegates4.dsl.adapterDelegate
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.common.platform.recyclerview.decorations.LineDividerItemDecoration
import com.prilelin.client.domain.datetime.ISO_DATE_TIME_PATTERN
import com.prilelin.client.domain.datetime.SHORT_DATE_PATTERN
import com.prilelin.client.domain.datetime.TIME_PATTERN
import com.prilelin.client.domain.datetime.formatTimestamp
import com.prilelin.client.domain.entities.ActivityEntity
import com.prilelin.client.domain.entities.ActivityType
import com.prilelin.client.domain.entities.CalendarEntity
import com.prilelin.client.domain.entities.NewDealPipelineFieldEntity

/**
 * The interactions (activities) of a contact or a deal, one row each, drawn by kind: tasks with
 * their completion and star, calls with their phone and duration, events in their calendar's
 * colour, notes, deals, messages and files. Overdue interactions show their date in red.
 * A tap on a row, its more icon, its completion or its star is reported to the menu click
 * listener as (activity id, nested id, activity type, event type).
 */
class ContactInteractionsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    enum class InteractionEventType {
        ShowMenu, View, Complete, UnComplete, MarkAsImportant, UnMarkAsImportant
    }

    class InteractionItem(
        val activity: ActivityEntity,
        val isOverdue: Boolean,
        val calendars: List<CalendarEntity>
    ) : HeterogeneousAdapter.Item

    private var menuClickListener: ((String, String, ActivityType, InteractionEventType) -> Unit)? = null
    private var emailClickListener: ((String) -> Unit)? = null
    private var dealFields: List<NewDealPipelineFieldEntity> = emptyList()

    private val adapter = HeterogeneousAdapter().apply {
        addDelegate(taskDelegate())
        addDelegate(callDelegate())
        addDelegate(dealDelegate())
        addDelegate(messageDelegate())
        addDelegate(noteDelegate())
        addDelegate(attachmentDelegate())
        // Events, custom activities and every other kind
        addDelegate(eventDelegate())
    }

    init {
        View.inflate(context, R.layout.customview_recycler_container, this)
        findViewById<RecyclerView>(R.id.recyclerview_container).run {
            layoutManager = LinearLayoutManager(context)
            itemAnimator = null
            removeItemDecorations()
            addItemDecoration(LineDividerItemDecoration(0))
            adapter = this@ContactInteractionsView.adapter
        }
    }

    /**
     * Shows [interactions] (the overdue ones) above [pastInteractions]. Either list may be null.
     */
    fun setInteractions(
        interactions: List<ActivityEntity>? = null,
        pastInteractions: List<ActivityEntity>? = null,
        calendars: List<CalendarEntity> = emptyList(),
        dealFields: List<NewDealPipelineFieldEntity> = emptyList()
    ) {
        this.dealFields = dealFields
        adapter.setItems(
            interactions.orEmpty().map { InteractionItem(it, true, calendars) } +
                pastInteractions.orEmpty().map { InteractionItem(it, false, calendars) }
        )
    }

    fun setMenuClickListener(listener: (String, String, ActivityType, InteractionEventType) -> Unit) {
        menuClickListener = listener
    }

    fun setEmailClickListener(listener: (String) -> Unit) {
        emailClickListener = listener
    }

    //region Delegates

    private fun isOfType(item: HeterogeneousAdapter.Item, vararg types: ActivityType): Boolean =
        item is InteractionItem && typeOf(item.activity) in types

    private fun taskDelegate() = adapterDelegate<InteractionItem, HeterogeneousAdapter.Item>(
        R.layout.item_contact_iteraction_task,
        { item, _, _ -> isOfType(item, ActivityType.Task) }
    ) {
        val icon = findViewById<ImageView>(R.id.imageview_itemcontactinteractiontask_icon)
        val more = findViewById<ImageView>(R.id.imageview_itemcontactinteractiontask_more)
        val complete = findViewById<ImageView>(R.id.imageview_itemcontactinteractiontask_complete)
        val favorite = findViewById<ImageView>(R.id.imageview_itemcontactinteractiontask_favorite)
        val name = findViewById<TextView>(R.id.textview_itemcontactinteractiontask_name)
        val date = findViewById<TextView>(R.id.textview_itemcontactinteractiontask_date)
        val description = findViewById<TextView>(R.id.textview_itemcontactinteractiontask_description)
        val ownerAvatar = findViewById<AvatarView>(R.id.imageview_itemcontactinteractiontask_owner_avatar)
        val ownerName = findViewById<TextView>(R.id.textview_itemcontactinteractiontask_owner_name)
        val contactsCount = findViewById<TextView>(R.id.textview_itemcontactinteractiontask_contacts_count)
        val commentCount = findViewById<TextView>(R.id.textview_itemcontactinteractiontask_comment_count)
        bindCommon(icon, more, name, date)
        complete.setOnClickListener {
            report(item.activity, if (isCompleted(item.activity)) InteractionEventType.UnComplete else InteractionEventType.Complete)
        }
        favorite.setOnClickListener { reportImportance(item.activity) }
        bind {
            showCommon(icon, name, date)
            icon.setImageResource(R.drawable.ic_tasks)
            complete.setImageResource(if (isCompleted(item.activity)) R.drawable.ic_circle_check_full else R.drawable.ic_circle_check_empty)
            favorite.setImageResource(if (item.activity.isImportant) R.drawable.ic_star_yellow else R.drawable.ic_star_grey)
            description.text = item.activity.details.task?.notes ?: item.activity.description
            description.isVisible = !description.text.isNullOrEmpty()
            val assignee = item.activity.assignedTo ?: item.activity.owner
            ownerAvatar.setAvatar(assignee.avatarUrl, assignee.fullName, textSize = 8)
            ownerName.text = assignee.fullName
            showCounts(contactsCount, commentCount, item.activity)
        }
    }

    private fun callDelegate() = adapterDelegate<InteractionItem, HeterogeneousAdapter.Item>(
        R.layout.item_contact_iteraction_call,
        { item, _, _ -> isOfType(item, ActivityType.Call) }
    ) {
        val icon = findViewById<ImageView>(R.id.imageview_itemcontactinteractioncall_icon)
        val more = findViewById<ImageView>(R.id.imageview_itemcontactinteractioncall_more)
        val favorite = findViewById<ImageView>(R.id.imageview_itemcontactinteractioncall_favorite)
        val name = findViewById<TextView>(R.id.textview_itemcontactinteractioncall_name)
        val date = findViewById<TextView>(R.id.textview_itemcontactinteractioncall_date)
        val description = findViewById<TextView>(R.id.textview_itemcontactinteractioncall_description)
        val phone = findViewById<TextView>(R.id.textview_itemcontactinteractioncall_phone)
        val duration = findViewById<TextView>(R.id.textview_itemcontactinteractioncall_duration)
        val resolution = findViewById<TextView>(R.id.textview_itemcontactinteractioncall_resolution)
        val ownerAvatar = findViewById<AvatarView>(R.id.imageview_itemcontactinteractioncall_owner_avatar)
        val ownerName = findViewById<TextView>(R.id.textview_itemcontactinteractioncall_owner_name)
        val contactsCount = findViewById<TextView>(R.id.textview_itemcontactinteractioncall_contacts_count)
        val commentCount = findViewById<TextView>(R.id.textview_itemcontactinteractioncall_comment_count)
        bindCommon(icon, more, name, date)
        favorite.setOnClickListener { reportImportance(item.activity) }
        bind {
            showCommon(icon, name, date)
            val call = item.activity.details.call
            icon.setImageResource(R.drawable.ic_call_grey)
            favorite.setImageResource(if (item.activity.isImportant) R.drawable.ic_star_yellow else R.drawable.ic_star_grey)
            description.text = call?.description ?: item.activity.description
            description.isVisible = !description.text.isNullOrEmpty()
            val number = call?.phone?.number ?: call?.phone?.phone
            phone.text = number.orEmpty()
            phone.isVisible = !number.isNullOrEmpty()
            val seconds = call?.duration ?: 0L
            duration.text = String.format("%d:%02d", seconds / 60, seconds % 60)
            duration.isVisible = seconds > 0
            resolution.text = call?.resolution?.toString().orEmpty()
            resolution.isVisible = call?.resolution != null
            val owner = item.activity.assignedTo ?: item.activity.owner
            ownerAvatar.setAvatar(owner.avatarUrl, owner.fullName, textSize = 8)
            ownerName.text = owner.fullName
            showCounts(contactsCount, commentCount, item.activity)
        }
    }

    private fun dealDelegate() = adapterDelegate<InteractionItem, HeterogeneousAdapter.Item>(
        R.layout.item_contact_iteraction_deal,
        { item, _, _ -> isOfType(item, ActivityType.Deal, ActivityType.NewDeal, ActivityType.DealLifecycle) }
    ) {
        val icon = findViewById<ImageView>(R.id.imageview_itemcontactinteractiondeal_icon)
        val more = findViewById<ImageView>(R.id.imageview_itemcontactinteractiondeal_more)
        val privacy = findViewById<ImageView>(R.id.imageview_itemcontactinteractiondeal_privacy)
        val name = findViewById<TextView>(R.id.textview_itemcontactinteractiondeal_name)
        val date = findViewById<TextView>(R.id.textview_itemcontactinteractiondeal_date)
        val description = findViewById<TextView>(R.id.textview_itemcontactinteractiondeal_description)
        val amount = findViewById<TextView>(R.id.textview_itemcontactinteractiondeal_amount)
        val probability = findViewById<TextView>(R.id.textview_itemcontactinteractiondeal_probability)
        val status = findViewById<TextView>(R.id.textview_itemcontactinteractiondeal_status)
        val ownerAvatar = findViewById<AvatarView>(R.id.imageview_itemcontactinteractiondeal_owner_avatar)
        val ownerName = findViewById<TextView>(R.id.textview_itemcontactinteractiondeal_owner_name)
        val contactsCount = findViewById<TextView>(R.id.textview_itemcontactinteractiondeal_contacts_count)
        bindCommon(icon, more, name, date)
        bind {
            showCommon(icon, name, date)
            val deal = item.activity.details.deal
            val newDeal = item.activity.details.newDeal
            icon.setImageResource(R.drawable.ic_deal_green)
            privacy.visibility = View.GONE
            description.text = item.activity.description
            description.isVisible = !item.activity.description.isNullOrEmpty()
            amount.text = deal?.amount.orEmpty()
            amount.isVisible = !deal?.amount.isNullOrEmpty()
            probability.text = deal?.let { "${it.probabilityPercents}%" }.orEmpty()
            probability.isVisible = deal != null
            // A new deal's stage, or the field values the deal's pipeline names
            status.text = newDeal?.let { dealFieldsText() }.orEmpty()
            status.isVisible = !status.text.isNullOrEmpty()
            val owner = item.activity.assignedTo ?: item.activity.owner
            ownerAvatar.setAvatar(owner.avatarUrl, owner.fullName, textSize = 8)
            ownerName.text = owner.fullName
            contactsCount.text = item.activity.relatedContacts.size.toString()
            contactsCount.isVisible = item.activity.relatedContacts.isNotEmpty()
        }
    }

    private fun messageDelegate() = adapterDelegate<InteractionItem, HeterogeneousAdapter.Item>(
        R.layout.item_contact_iteraction_message,
        { item, _, _ -> isOfType(item, ActivityType.Message, ActivityType.Thread, ActivityType.DealThread) }
    ) {
        val icon = findViewById<ImageView>(R.id.imageview_itemcontactinteractionmessage_icon)
        val more = findViewById<ImageView>(R.id.imageview_itemcontactinteractionmessage_more)
        val favorite = findViewById<ImageView>(R.id.imageview_itemcontactinteractionmessage_favorite)
        val privacy = findViewById<ImageView>(R.id.imageview_itemcontactinteractionmessage_privacy)
        val name = findViewById<TextView>(R.id.textview_itemcontactinteractionmessage_name)
        val date = findViewById<TextView>(R.id.textview_itemcontactinteractionmessage_date)
        val participants = findViewById<TextView>(R.id.textview_itemcontactinteractionmessage_participants)
        val description = findViewById<TextView>(R.id.textview_itemcontactinteractionmessage_description)
        bindCommon(icon, more, name, date)
        // A tap on the participants writes to the first of them that has an e-mail address.
        participants.setOnClickListener {
            item.activity.relatedContacts.flatMap { it.email }.firstOrNull()?.let { email -> emailClickListener?.invoke(email) }
        }
        bind {
            showCommon(icon, name, date)
            icon.setImageResource(R.drawable.ic_message_blue)
            favorite.setImageResource(if (item.activity.isImportant) R.drawable.ic_star_yellow else R.drawable.ic_star_grey)
            favorite.isVisible = item.activity.isImportant
            privacy.visibility = View.GONE
            participants.text = item.activity.relatedContacts.joinToString { it.name }
            participants.isVisible = item.activity.relatedContacts.isNotEmpty()
            description.text = item.activity.description
            description.isVisible = !item.activity.description.isNullOrEmpty()
        }
    }

    private fun noteDelegate() = adapterDelegate<InteractionItem, HeterogeneousAdapter.Item>(
        R.layout.item_contact_iteraction_note,
        { item, _, _ -> isOfType(item, ActivityType.Note, ActivityType.DealNote) }
    ) {
        val icon = findViewById<ImageView>(R.id.imageview_itemcontactinteractionnote_icon)
        val more = findViewById<ImageView>(R.id.imageview_itemcontactinteractionnote_more)
        val name = findViewById<TextView>(R.id.textview_itemcontactinteractionnote_name)
        val date = findViewById<TextView>(R.id.textview_itemcontactinteractionnote_date)
        bindCommon(icon, more, name, date)
        bind {
            showCommon(icon, name, date)
            icon.setImageResource(R.drawable.ic_note_yellow)
            // A note shows its text, or its preview, as the row's title
            name.text = item.activity.details.note?.notePreview?.takeIf { it.isNotEmpty() } ?: item.activity.name
        }
    }

    private fun attachmentDelegate() = adapterDelegate<InteractionItem, HeterogeneousAdapter.Item>(
        R.layout.item_contact_iteraction_attachment,
        { item, _, _ -> isOfType(item, ActivityType.ContactAttachment, ActivityType.DealFile) }
    ) {
        val icon = findViewById<ImageView>(R.id.imageview_itemcontactinteractionattachment_icon)
        val more = findViewById<ImageView>(R.id.imageview_itemcontactinteractionattachment_more)
        val type = findViewById<ImageView>(R.id.imageview_itemcontactinteractionattachment_type)
        val name = findViewById<TextView>(R.id.textview_itemcontactinteractionattachment_name)
        val date = findViewById<TextView>(R.id.textview_itemcontactinteractionattachment_date)
        val ownerAvatar = findViewById<AvatarView>(R.id.imageview_itemcontactinteractionattachment_owner_avatar)
        val ownerName = findViewById<TextView>(R.id.textview_itemcontactinteractionattachment_owner_name)
        bindCommon(icon, more, name, date)
        bind {
            showCommon(icon, name, date)
            icon.setImageResource(R.drawable.ic_attachment_dark_blue)
            type.setImageResource(R.drawable.ic_file_grey)
            ownerAvatar.setAvatar(item.activity.owner.avatarUrl, item.activity.owner.fullName, textSize = 8)
            ownerName.text = item.activity.owner.fullName
        }
    }

    private fun eventDelegate() = adapterDelegate<InteractionItem, HeterogeneousAdapter.Item>(
        R.layout.item_contact_iteraction_event,
        { item, _, _ -> item is InteractionItem }
    ) {
        val icon = findViewById<ImageView>(R.id.imageview_itemcontactinteractionevent_icon)
        val more = findViewById<ImageView>(R.id.imageview_itemcontactinteractionevent_more)
        val name = findViewById<TextView>(R.id.textview_itemcontactinteractionevent_name)
        val date = findViewById<TextView>(R.id.textview_itemcontactinteractionevent_date)
        val description = findViewById<TextView>(R.id.textview_itemcontactinteractionevent_description)
        val contactsCount = findViewById<TextView>(R.id.textview_itemcontactinteractionevent_contacts_count)
        val commentCount = findViewById<TextView>(R.id.textview_itemcontactinteractionevent_comment_count)
        bindCommon(icon, more, name, date)
        bind {
            showCommon(icon, name, date)
            val activity = item.activity
            val event = activity.details.event
            when (typeOf(activity)) {
                ActivityType.Event -> {
                    icon.setImageResource(R.drawable.ic_event_purple)
                    // Events take the colour of their calendar
                    val color = item.calendars.firstOrNull { it.calendarId == event?.calendarId }?.color ?: event?.calendarColor
                    icon.setColorFilter(parseColor(color))
                }
                ActivityType.Custom -> {
                    icon.clearColorFilter()
                    icon.setImageResource(icon.getActivityLogoResourceId(activity.activityType.logoId) ?: R.drawable.ic_calendar_grey)
                }
                ActivityType.WebformResponse -> {
                    icon.clearColorFilter()
                    icon.setImageResource(R.drawable.ic_webform_response)
                }
                else -> {
                    icon.clearColorFilter()
                    icon.setImageResource(R.drawable.ic_calendar_grey)
                }
            }
            description.text = event?.description ?: activity.description
            description.isVisible = !description.text.isNullOrEmpty()
            showCounts(contactsCount, commentCount, activity)
        }
    }

    /**
     * The taps every row has: the row opens the interaction, the more icon its menu. The title and
     * date are drawn by [showCommon].
     */
    private fun AdapterDelegateViewHolder<InteractionItem>.bindCommon(
        icon: ImageView,
        more: ImageView,
        name: TextView,
        date: TextView
    ) {
        itemView.setOnClickListener { report(item.activity, InteractionEventType.View) }
        more.setOnClickListener { report(item.activity, InteractionEventType.ShowMenu) }
    }

    private fun AdapterDelegateViewHolder<InteractionItem>.showCommon(icon: ImageView, name: TextView, date: TextView) {
        icon.clearColorFilter()
        name.text = item.activity.name
        date.text = formatDate(item.activity)
        date.setTextColor(
            ContextCompat.getColor(context, if (item.isOverdue) R.color.cpv_text_error else R.color.cpv_text_label)
        )
    }

    //endregion

    private fun showCounts(contactsCount: TextView, commentCount: TextView, activity: ActivityEntity) {
        contactsCount.text = activity.relatedContacts.size.toString()
        contactsCount.isVisible = activity.relatedContacts.isNotEmpty()
        commentCount.text = activity.comments.size.toString()
        commentCount.isVisible = activity.comments.isNotEmpty()
    }

    private fun dealFieldsText(): String = dealFields.joinToString { it.toString() }

    private fun report(activity: ActivityEntity, eventType: InteractionEventType) {
        menuClickListener?.invoke(activity.activityId, nestedId(activity), typeOf(activity), eventType)
    }

    private fun reportImportance(activity: ActivityEntity) {
        report(activity, if (activity.isImportant) InteractionEventType.UnMarkAsImportant else InteractionEventType.MarkAsImportant)
    }

    private fun isCompleted(activity: ActivityEntity): Boolean =
        !activity.completedTime.isNullOrEmpty() || activity.details.task?.completed == true

    private fun formatDate(activity: ActivityEntity): String {
        val timestamp = activity.agendaTimestamp ?: activity.created
        val day = formatTimestamp(timestamp, ISO_DATE_TIME_PATTERN, SHORT_DATE_PATTERN).orEmpty()
        val time = formatTimestamp(timestamp, ISO_DATE_TIME_PATTERN, TIME_PATTERN).orEmpty()
        return listOf(day, time).filter { it.isNotEmpty() }.joinToString(", ")
    }

    private fun parseColor(color: String?): Int =
        color?.let { runCatching { Color.parseColor(it) }.getOrNull() } ?: Color.GRAY

    companion object {
        /**
         * The kind of an activity; every custom type is [ActivityType.Custom].
         */
        fun typeOf(activity: ActivityEntity): ActivityType =
            if (activity.activityType.isCustom) ActivityType.Custom else ActivityType.fromString(activity.activityType.typeId)

        /**
         * The id of the task, call, event, note or deal the activity stands for; a custom activity
         * is its own.
         */
        fun nestedId(activity: ActivityEntity): String = with(activity.details) {
            when (typeOf(activity)) {
                ActivityType.Task -> task?.id
                ActivityType.Call -> call?.callId
                ActivityType.Event -> event?.id
                ActivityType.Note, ActivityType.DealNote -> note?.id
                ActivityType.Deal -> deal?.dealId
                ActivityType.NewDeal -> newDeal?.dealId
                else -> activity.activityId
            } ?: ""
        }
    }
}
