/*
 * Shows a feed of interaction rows in a RecyclerView built once at construction, with a single
 * adapter holding seven delegates. setInteractions maps overdue activities and feed proceedings
 * into InteractionItem rows. Each delegate picks its rows by type and, for tasks, calls, deals and
 * messages, by whether an activity or thread is present. eventDelegate takes any InteractionItem,
 * so it is added last to hold the rows the others refuse. The listeners and dealFields live in
 * fields that bind and click code read when they run. A tap always goes through report, which
 * hands the row's two ids, its type and an InteractionEventType to the menu listener.
 */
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
import com.prilelin.client.domain.entities.ProceedingEntity
import com.prilelin.client.domain.entities.ThreadEntity
import com.prilelin.client.domain.entities.UserEntity
import kotlinx.fromHtml

/**
 * The interactions of a contact or a deal, one row each, drawn by kind: tasks with their completion
 * and star, calls with their phone and duration, events in their calendar's colour, deals, notes,
 * messages, files and the rest. The overdue activities come first, with their date in red; then
 * the other interactions (the feed's proceedings).
 * A tap on a row, its more icon, its completion or its star is reported to the menu click listener
 * as (activity id, nested id, activity type, event type); a tap on a message's participants is
 * reported to the e-mail click listener with the first address among them.
 */
class ContactInteractionsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * What a tap asks for. Complete or UnComplete is chosen from the task's current state, and
     * MarkAsImportant or UnMarkAsImportant from the activity's isImportant flag.
     */
    enum class InteractionEventType {
        ShowMenu, View, Complete, UnComplete, MarkAsImportant, UnMarkAsImportant
    }

    /**
     * One row: an activity (overdue, or the activity of a proceeding) or another proceeding (a
     * note, a message, a file, a web form response).
     */
    class InteractionItem(
        val activityId: String,
        val nestedActivityId: String,
        val type: ActivityType,
        val activity: ActivityEntity?,
        val proceeding: ProceedingEntity?,
        val isOverdue: Boolean,
        val calendars: List<CalendarEntity>
    ) : HeterogeneousAdapter.Item

    /**
     * Read at tap time by report. While it is null, every row tap except a participants tap is
     * dropped.
     */
    private var menuClickListener: ((String, String, ActivityType, InteractionEventType) -> Unit)? = null
    /**
     * Receives the first participant address that contains '@'. While it is null, that tap does
     * nothing.
     */
    private var emailClickListener: ((String) -> Unit)? = null
    // The pipeline fields that new deals' values are read through
    private var dealFields: List<NewDealPipelineFieldEntity> = emptyList()

    /**
     * Built in a property initializer declared above init, so it exists when init attaches it. The
     * delegates capture this view and read dealFields and the listeners only when they bind or are
     * tapped.
     */
    private val adapter = HeterogeneousAdapter().apply {
        // Order matters. The narrow delegates come first and eventDelegate last, since its match
        // accepts every InteractionItem.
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
            // Item animations are turned off, and existing decorations are cleared before the
            // single divider decoration is added.
            itemAnimator = null
            removeItemDecorations()
            addItemDecoration(LineDividerItemDecoration(0))
            adapter = this@ContactInteractionsView.adapter
        }
    }

    /**
     * Shows the overdue [interactions] above [pastInteractions], the pending or past proceedings.
     * Either list may be null.
     */
    fun setInteractions(
        interactions: List<ActivityEntity>? = null,
        pastInteractions: List<ProceedingEntity>? = null,
        calendars: List<CalendarEntity> = emptyList(),
        dealFields: List<NewDealPipelineFieldEntity> = emptyList()
    ) {
        // Stored before the new items are set, so every deal row bound from now on reads these
        // fields.
        this.dealFields = dealFields
        // Overdue activities come first, flagged overdue and without a proceeding, followed by the
        // proceedings. For example, 2 overdue activities and 3 proceedings give 5 rows, the first
        // two with red dates.
        adapter.setItems(
            interactions.orEmpty().map { activityItem(it, null, true, calendars) } +
                pastInteractions.orEmpty().map { proceedingItem(it, calendars) }
        )
    }

    fun setMenuClickListener(listener: (String, String, ActivityType, InteractionEventType) -> Unit) {
        menuClickListener = listener
    }

    fun setEmailClickListener(listener: (String) -> Unit) {
        emailClickListener = listener
    }

    /**
     * An activity row takes its ids and type from the activity. The proceeding is attached only
     * when the activity came from one.
     */
    private fun activityItem(activity: ActivityEntity, proceeding: ProceedingEntity?, overdue: Boolean, calendars: List<CalendarEntity>) =
        InteractionItem(activity.activityId, nestedId(activity), typeOf(activity), activity, proceeding, overdue, calendars)

    /**
     * Turns a proceeding into a row. If it carries an activity of an activity kind, the row is
     * built from that activity. Otherwise the row is built from the proceeding, with the most
     * specific id its details hold.
     */
    private fun proceedingItem(proceeding: ProceedingEntity, calendars: List<CalendarEntity>): InteractionItem {
        val details = proceeding.details
        // Any custom proceeding type is treated as Custom, whatever its activityType says.
        val type = if (proceeding.proceedingType.isCustom) ActivityType.Custom else proceeding.activityType
        // Each kind is read from every proceeding's details, so the activity stands only for the activity kinds.
        details.activity?.takeIf { type in listOf(ActivityType.Event, ActivityType.Task, ActivityType.Call, ActivityType.Deal, ActivityType.NewDeal, ActivityType.Custom) }
            ?.let { return activityItem(it, proceeding, false, calendars) }
        // Notes, messages and threads open by their own id; the other kinds by the proceeding's.
        val nestedId = details.note?.id
            ?: details.message?.thread?.let { if (type == ActivityType.Message) it.lastMessageSummary.messageId else it.threadId }
            ?: details.dealThread?.threadId
            ?: details.contactAttachment?.id
            ?: details.dealAttachment?.fileId
            ?: details.webformResponse?.response?.responseId
            ?: proceeding.proceedingId
        // For these rows activityId holds the proceeding's id. For example, a Message proceeding
        // with a thread reports its last message's id as the nested id, while a Thread proceeding
        // reports the thread's id.
        return InteractionItem(proceeding.proceedingId, nestedId, type, null, proceeding, false, calendars)
    }

    //region Delegates

    private fun isOfType(item: HeterogeneousAdapter.Item, vararg types: ActivityType): Boolean =
        item is InteractionItem && item.type in types

    /**
     * Only tasks that carry an activity match. A task proceeding without an activity falls through
     * to eventDelegate.
     */
    private fun taskDelegate() = adapterDelegate<InteractionItem, HeterogeneousAdapter.Item>(
        R.layout.item_contact_iteraction_task,
        { item, _, _ -> isOfType(item, ActivityType.Task) && (item as InteractionItem).activity != null }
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
        // Click listeners are attached once per holder and read item at tap time, so a reused
        // holder reports the row it now shows.
        bindTaps(more)
        complete.setOnClickListener {
            // Completion is read from the activity at tap time: a completed task reports
            // UnComplete, any other task reports Complete. The match guarantees the activity is
            // non-null here.
            report(item, if (isCompleted(item.activity!!)) InteractionEventType.UnComplete else InteractionEventType.Complete)
        }
        favorite.setOnClickListener { reportImportance(item) }
        bind {
            val activity = item.activity!!
            showCommon(icon, name, date)
            icon.setImageResource(R.drawable.ic_tasks)
            complete.setImageResource(if (isCompleted(activity)) R.drawable.ic_circle_check_full else R.drawable.ic_circle_check_empty)
            favorite.setImageResource(if (activity.isImportant) R.drawable.ic_star_yellow else R.drawable.ic_star_grey)
            // The task's own notes are preferred over the activity's description.
            showText(description, activity.details.task?.notes ?: activity.description)
            // The assignee is shown when there is one; otherwise the owner is shown.
            showOwner(ownerAvatar, ownerName, activity.assignedTo ?: activity.owner)
            showCounts(contactsCount, commentCount, activity)
        }
    }

    /**
     * Only calls that carry an activity match; other calls fall through to eventDelegate.
     */
    private fun callDelegate() = adapterDelegate<InteractionItem, HeterogeneousAdapter.Item>(
        R.layout.item_contact_iteraction_call,
        { item, _, _ -> isOfType(item, ActivityType.Call) && (item as InteractionItem).activity != null }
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
        bindTaps(more)
        favorite.setOnClickListener { reportImportance(item) }
        bind {
            val activity = item.activity!!
            val call = activity.details.call
            showCommon(icon, name, date)
            icon.setImageResource(R.drawable.ic_call_grey)
            favorite.setImageResource(if (activity.isImportant) R.drawable.ic_star_yellow else R.drawable.ic_star_grey)
            showText(description, call?.description ?: activity.description)
            // The call's phone number is preferred, then its phone field. With neither, the line
            // is hidden.
            showText(phone, call?.phone?.number ?: call?.phone?.phone)
            val seconds = call?.duration ?: 0L
            // Seconds become minutes and zero-padded seconds, so 125 shows "2:05". A missing or
            // zero duration hides the field.
            duration.text = String.format("%d:%02d", seconds / 60, seconds % 60)
            duration.isVisible = seconds > 0
            showText(resolution, call?.resolution?.toString())
            showOwner(ownerAvatar, ownerName, activity.assignedTo ?: activity.owner)
            showCounts(contactsCount, commentCount, activity)
        }
    }

    /**
     * Takes both Deal and NewDeal rows that carry an activity.
     */
    private fun dealDelegate() = adapterDelegate<InteractionItem, HeterogeneousAdapter.Item>(
        R.layout.item_contact_iteraction_deal,
        { item, _, _ ->
            isOfType(item, ActivityType.Deal, ActivityType.NewDeal) && (item as InteractionItem).activity != null
        }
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
        bindTaps(more)
        bind {
            val activity = item.activity!!
            val deal = activity.details.deal
            // A new deal's name, amount and probability are read through its pipeline's fields.
            val newDeal = activity.details.newDeal?.copy(standardFields = dealFields)
            showCommon(icon, name, date)
            icon.setImageResource(R.drawable.ic_deal_green)
            // The privacy icon is hidden on every deal row.
            privacy.isVisible = false
            showText(description, activity.description)
            // The older deal's amount wins, and a new deal's amount is used only when the older
            // deal has none.
            showText(amount, deal?.amount ?: newDeal?.getAmount())
            // The older deal's percentage wins over the new deal's, and either one gets a "%"
            // suffix, so 40 shows "40%". With neither, the line is hidden.
            showText(probability, (deal?.probabilityPercents?.toString() ?: newDeal?.getProbabilityPercentsOrDefault())?.let { "$it%" })
            // Only new deals get a status; won is checked before lost, and any other state hides
            // the line.
            showText(status, when {
                newDeal?.isWon() == true -> getString(R.string.won)
                newDeal?.isLost() == true -> getString(R.string.lost)
                else -> null
            })
            showOwner(ownerAvatar, ownerName, activity.assignedTo ?: activity.owner)
            // Deal rows show a contacts count but have no comment count.
            contactsCount.text = activity.relatedContacts.size.toString()
            contactsCount.isVisible = activity.relatedContacts.isNotEmpty()
        }
    }

    /**
     * Matches message, thread and deal-thread rows only when their proceeding's details hold a
     * thread. Rows built from an activity alone never match.
     */
    private fun messageDelegate() = adapterDelegate<InteractionItem, HeterogeneousAdapter.Item>(
        R.layout.item_contact_iteraction_message,
        { item, _, _ -> isOfType(item, ActivityType.Message, ActivityType.Thread, ActivityType.DealThread) && threadOf(item as InteractionItem) != null }
    ) {
        val icon = findViewById<ImageView>(R.id.imageview_itemcontactinteractionmessage_icon)
        val more = findViewById<ImageView>(R.id.imageview_itemcontactinteractionmessage_more)
        val favorite = findViewById<ImageView>(R.id.imageview_itemcontactinteractionmessage_favorite)
        val privacy = findViewById<ImageView>(R.id.imageview_itemcontactinteractionmessage_privacy)
        val name = findViewById<TextView>(R.id.textview_itemcontactinteractionmessage_name)
        val date = findViewById<TextView>(R.id.textview_itemcontactinteractionmessage_date)
        val participants = findViewById<TextView>(R.id.textview_itemcontactinteractionmessage_participants)
        val description = findViewById<TextView>(R.id.textview_itemcontactinteractionmessage_description)
        bindTaps(more)
        participants.setOnClickListener {
            // Takes the first participant whose external id contains '@'. When none does, nothing
            // is reported.
            threadOf(item)?.allParticipants?.map { it.externalId }?.firstOrNull { it.contains('@') }
                ?.let { email -> emailClickListener?.invoke(email) }
        }
        bind {
            val thread = threadOf(item)!!
            showCommon(icon, name, date)
            // Overrides the title set by showCommon: the subject when it is non-empty, otherwise
            // the summary.
            name.text = thread.subject?.takeIf { it.isNotEmpty() } ?: thread.summary
            icon.setImageResource(R.drawable.ic_message_blue)
            favorite.setImageResource(R.drawable.ic_star_yellow)
            // The star and privacy icons are fixed images shown only when the thread is starred or
            // private, respectively.
            favorite.isVisible = thread.isStarred
            privacy.setImageResource(R.drawable.ic_privacy_red)
            privacy.isVisible = thread.isPrivate
            // Each participant shows its name, or its external id when the name is empty. The
            // entries are joined with ", ".
            showText(participants, thread.allParticipants.joinToString { it.name.ifEmpty { it.externalId } })
            showText(description, thread.summary)
        }
    }

    /**
     * Notes match with or without an activity, ahead of eventDelegate.
     */
    private fun noteDelegate() = adapterDelegate<InteractionItem, HeterogeneousAdapter.Item>(
        R.layout.item_contact_iteraction_note,
        { item, _, _ -> isOfType(item, ActivityType.Note, ActivityType.DealNote) }
    ) {
        val icon = findViewById<ImageView>(R.id.imageview_itemcontactinteractionnote_icon)
        val more = findViewById<ImageView>(R.id.imageview_itemcontactinteractionnote_more)
        val name = findViewById<TextView>(R.id.textview_itemcontactinteractionnote_name)
        val date = findViewById<TextView>(R.id.textview_itemcontactinteractionnote_date)
        bindTaps(more)
        bind {
            showCommon(icon, name, date)
            icon.setImageResource(R.drawable.ic_note_yellow)
            // A note shows its preview as the row's title, as text (the preview may hold HTML).
            val note = item.proceeding?.details?.note ?: item.activity?.details?.note
            // An empty or missing preview leaves the title that showCommon set.
            note?.notePreview?.takeIf { it.isNotEmpty() }?.let { name.text = it.fromHtml() }
        }
    }

    /**
     * Contact attachments and deal files match with or without an activity.
     */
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
        bindTaps(more)
        bind {
            showCommon(icon, name, date)
            icon.setImageResource(R.drawable.ic_attachment_dark_blue)
            type.setImageResource(R.drawable.ic_file_grey)
            val details = item.proceeding?.details
            details?.contactAttachment?.data?.name?.let { name.text = it }
            // When both attachment kinds are present, the deal file's name is set last and wins.
            details?.dealAttachment?.fileName?.let { name.text = it }
            // The owner is taken, in order, from the contact attachment's updater, the deal file's
            // uploader, then the activity's owner.
            val owner = details?.contactAttachment?.updatedBy ?: details?.dealAttachment?.uploader ?: item.activity?.owner
            owner?.let { showOwner(ownerAvatar, ownerName, it) }
            // Without any owner, the avatar and name are hidden rather than left showing a
            // previous row's owner.
            ownerAvatar.isVisible = owner != null
            ownerName.isVisible = owner != null
        }
    }

    /**
     * Accepts every InteractionItem, so it covers events, custom activities and any row the other
     * delegates refuse, including tasks, calls, deals and messages whose match failed.
     */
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
        bindTaps(more)
        bind {
            showCommon(icon, name, date)
            val activity = item.activity
            val event = activity?.details?.event
            when (item.type) {
                ActivityType.Event -> {
                    icon.setImageResource(R.drawable.ic_event_purple)
                    // Events take the colour of their calendar.
                    val color = item.calendars.firstOrNull { it.calendarId == event?.calendarId }?.color ?: event?.calendarColor
                    // The colour is taken from the matching calendar first, then from the event's
                    // own calendar colour. A missing or unparseable colour gives gray.
                    icon.setColorFilter(parseColor(color))
                }
                ActivityType.Custom -> {
                    // The logo id comes from the activity's type, then from the proceeding's type.
                    // Without one, the grey calendar icon is used.
                    val logoId = activity?.activityType?.logoId ?: item.proceeding?.proceedingType?.logoId
                    icon.setImageResource(logoId?.let { icon.getActivityLogoResourceId(it) } ?: R.drawable.ic_calendar_grey)
                }
                ActivityType.WebformResponse -> icon.setImageResource(R.drawable.ic_webform_response)
                else -> icon.setImageResource(R.drawable.ic_calendar_grey)
            }
            // The description falls back in order: event description, activity description, then
            // the web form response's status.
            showText(description, event?.description ?: activity?.description ?: item.proceeding?.details?.webformResponse?.response?.status)
            // Counts exist only on activities, so proceeding-only rows hide both.
            if (activity != null) {
                showCounts(contactsCount, commentCount, activity)
            } else {
                contactsCount.isVisible = false
                commentCount.isVisible = false
            }
        }
    }

    /**
     * The taps every row has: the row opens the interaction, the more icon its menu.
     */
    private fun AdapterDelegateViewHolder<InteractionItem>.bindTaps(more: ImageView) {
        // A tap on the row reports View, and a tap on the more icon reports ShowMenu.
        itemView.setOnClickListener { report(item, InteractionEventType.View) }
        more.setOnClickListener { report(item, InteractionEventType.ShowMenu) }
    }

    /**
     * Title and date of every row; an overdue date is red.
     */
    private fun AdapterDelegateViewHolder<InteractionItem>.showCommon(icon: ImageView, name: TextView, date: TextView) {
        // Clears the calendar tint an event row may have left on this icon, since a holder of the
        // same delegate can be reused for a custom or other row.
        icon.clearColorFilter()
        // The activity's name is used first, then the proceeding type's name, else an empty title.
        name.text = item.activity?.name ?: item.proceeding?.proceedingType?.typeName.orEmpty()
        // The date falls back from the agenda time to the creation time, then to the feed
        // timestamp.
        date.text = formatDate(item.activity?.agendaTimestamp ?: item.activity?.created ?: item.proceeding?.feedTimestamp)
        date.setTextColor(
            ContextCompat.getColor(context, if (item.isOverdue) R.color.cpv_text_error else R.color.cpv_text_label)
        )
    }

    //endregion

    private fun threadOf(item: InteractionItem): ThreadEntity? =
        item.proceeding?.details?.let { it.message?.thread ?: it.dealThread }

    /**
     * Empty or null text hides the view, so the layout collapses the line.
     */
    private fun showText(view: TextView, text: String?) {
        view.text = text.orEmpty()
        view.isVisible = !text.isNullOrEmpty()
    }

    /**
     * The avatar shows the owner's photo or initials at text size 8.
     */
    private fun showOwner(avatar: AvatarView, name: TextView, owner: UserEntity) {
        avatar.setAvatar(owner.avatarUrl, owner.fullName, textSize = 8)
        name.text = owner.fullName
    }

    /**
     * Each count is hidden when it is zero.
     */
    private fun showCounts(contactsCount: TextView, commentCount: TextView, activity: ActivityEntity) {
        contactsCount.text = activity.relatedContacts.size.toString()
        contactsCount.isVisible = activity.relatedContacts.isNotEmpty()
        commentCount.text = activity.comments.size.toString()
        commentCount.isVisible = activity.comments.isNotEmpty()
    }

    /**
     * Without a listener, the event is dropped.
     */
    private fun report(item: InteractionItem, eventType: InteractionEventType) {
        menuClickListener?.invoke(item.activityId, item.nestedActivityId, item.type, eventType)
    }

    /**
     * The choice depends on the current flag: an important activity reports UnMarkAsImportant,
     * anything else reports MarkAsImportant. Rows without an activity always report
     * MarkAsImportant.
     */
    private fun reportImportance(item: InteractionItem) {
        val important = item.activity?.isImportant == true
        report(item, if (important) InteractionEventType.UnMarkAsImportant else InteractionEventType.MarkAsImportant)
    }

    /**
     * A task counts as completed if either a non-empty completion time or the task's own completed
     * flag says so.
     */
    private fun isCompleted(activity: ActivityEntity): Boolean =
        !activity.completedTime.isNullOrEmpty() || activity.details.task?.completed == true

    /**
     * The day and the time are formatted separately and joined as "day, time". A part that comes
     * back null or empty is dropped, so a null timestamp can give an empty string.
     */
    private fun formatDate(timestamp: String?): String {
        val day = formatTimestamp(timestamp, ISO_DATE_TIME_PATTERN, SHORT_DATE_PATTERN).orEmpty()
        val time = formatTimestamp(timestamp, ISO_DATE_TIME_PATTERN, TIME_PATTERN).orEmpty()
        return listOf(day, time).filter { it.isNotEmpty() }.joinToString(", ")
    }

    /**
     * Color.parseColor throws on text it can't read. That failure, or a null colour, yields gray.
     */
    private fun parseColor(color: String?): Int =
        color?.let { runCatching { Color.parseColor(it) }.getOrNull() } ?: Color.GRAY

    /**
     * Shared helpers that turn an activity into the type and nested id used by the rows.
     */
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
            // Each kind reads its own id from the details, while custom and other kinds use the
            // activity's id. A missing id becomes "".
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
