/*
 * Lists attendees in a RecyclerView inflated into this frame. Each setAttendees call turns its
 * input into AttendeeItem rows and passes them to show, which rebuilds the layout manager, the
 * decoration and the adapter. The three listeners live in fields that the row click handlers read
 * at tap time, so the listener setters work whether they are called before or after setAttendees.
 * The entity overload sets the row listener. The triple overload clears it and leaves rows without
 * an attendee, so its rows answer only to the icon listener.
 */
package com.prilelin.client.common.platform.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.removeItemDecorations
import com.hannesdorfmann.adapterdelegates4.dsl.adapterDelegate
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.common.platform.recyclerview.decorations.CommonListPaddingDecoration
import com.prilelin.client.domain.entities.AttendeeEntity

/**
 * The attendees of an event, one row each: picture, name (or e-mail) and role. A tap on a row is
 * reported with its attendee; a tap on the picture with the attendee's name or e-mail; a tap on
 * the name of an attendee known as a contact with the name and the contact's id.
 */
class AttendeesView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * One row. For rows built from triples, contactId and attendee stay null, which turns off the
     * name and row taps that depend on them.
     */
    class AttendeeItem(
        val picture: String?,
        val name: String,
        val role: String?,
        val contactId: String?,
        val attendee: AttendeeEntity?
    ) : HeterogeneousAdapter.Item

    private var iconClickListener: ((String) -> Unit)? = null
    private var nameClickListener: ((String, String) -> Unit)? = null
    private var attendeeClickListener: ((AttendeeEntity) -> Unit)? = null

    init {
        View.inflate(context, R.layout.customview_recycler_container, this)
    }

    /**
     * Rows of (picture, name or e-mail, role).
     */
    fun setAttendees(attendees: List<Triple<String?, String, String?>>) {
        // Clears a row listener left over from an earlier entity list; these rows carry no
        // attendee anyway.
        attendeeClickListener = null
        show(attendees.map { (picture, name, role) -> AttendeeItem(picture, name, role, null, null) })
    }

    fun setAttendees(attendees: List<AttendeeEntity>, clickListener: (AttendeeEntity) -> Unit) {
        attendeeClickListener = clickListener
        show(attendees.map {
            // A null or empty name falls back to the id, so an attendee with name "" and id "a1"
            // shows "a1". The company fills the role line.
            AttendeeItem(it.avatarUrl, it.name?.takeIf { name -> name.isNotEmpty() } ?: it.id, it.company, it.contactId, it)
        })
    }

    fun setIconClickListener(listener: ((String) -> Unit)?) {
        iconClickListener = listener
    }

    fun setNameClicks(listener: (String, String) -> Unit) {
        nameClickListener = listener
    }

    private fun show(items: List<AttendeeItem>) {
        findViewById<RecyclerView>(R.id.recyclerview_container).run {
            layoutManager = LinearLayoutManager(context)
            // Decorations are removed before one is added, so repeated calls don't stack padding.
            removeItemDecorations()
            addItemDecoration(CommonListPaddingDecoration(0, 8))

            adapter = HeterogeneousAdapter().apply {
                addDelegate(adapterDelegate<AttendeeItem, HeterogeneousAdapter.Item>(R.layout.item_attendee) {
                    val imageAvatar = findViewById<AvatarView>(R.id.imageview_itemattendee_avatar)
                    val textName = findViewById<TextView>(R.id.textview_itemattendee_name)
                    val textRole = findViewById<TextView>(R.id.textview_itemattendee_role)
                    itemView.setOnClickListener { item.attendee?.let { attendeeClickListener?.invoke(it) } }
                    imageAvatar.setOnClickListener {
                        // invoke returns Unit, not null, so the attendee listener runs only when
                        // no icon listener is set at all.
                        iconClickListener?.invoke(item.name) ?: item.attendee?.let { attendeeClickListener?.invoke(it) }
                    }
                    textName.setOnClickListener {
                        val contactId = item.contactId
                        // The name listener needs both a non-empty contact id and a set listener.
                        // Otherwise the tap falls back to the row's attendee, if there is one.
                        if (!contactId.isNullOrEmpty() && nameClickListener != null) nameClickListener?.invoke(item.name, contactId)
                        else item.attendee?.let { attendeeClickListener?.invoke(it) }
                    }
                    bind {
                        imageAvatar.setAvatar(item.picture, item.name, textSize = 8)
                        textName.text = item.name
                        textRole.text = item.role
                        // Visibility is set on every bind because a holder that showed a role may
                        // be reused for a row without one.
                        textRole.isVisible = !item.role.isNullOrEmpty()
                    }
                })
                setItems(items)
            }
        }
    }
}
