/*
 * Shows up to five contact avatars in one horizontal row, with each avatar partly overlapping its
 * neighbour. A single adapter with one ContactItem delegate is built when the view is constructed,
 * then attached to the recycler container together with a reversed horizontal layout and an
 * overlap decoration. setContacts and setAttendee each trim their list, map the entries to
 * ContactItem values and pass them to that same adapter's accept, so whichever of them runs last
 * decides what is shown.
 */
package com.prilelin.client.common.platform.ui

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.view.dip
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.removeItemDecorations
import com.hannesdorfmann.adapterdelegates4.dsl.adapterDelegate
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.domain.entities.AttendeeEntity
import com.prilelin.client.domain.entities.RelatedContactEntity

class ContactAvatarsView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {
    companion object {
        const val AVATAR_TEXT_SIZE = 13
        const val AVATAR_CORNER_RADIUS = 6
        /**
         * A dp value; OverlapItemDecoration converts it with dip and applies it as a negative
         * right offset.
         */
        const val AVATAR_HORIZONTAL_OVERLAP = 8
        /**
         * Both setters trim their input to this count before mapping, so eight contacts show only
         * the first five.
         */
        const val MAX_VISIBLE_CONTACTS = 5
    }

    private val contactsAdapter = HeterogeneousAdapter().apply {
        addDelegate(adapterDelegate<ContactItem, HeterogeneousAdapter.Item>(R.layout.item_contact_avatar) {
            val imageContactAvatar = findViewById<AvatarView>(R.id.imageview_itemrelatedcontact_avatar)
            bind {
                imageContactAvatar.setAvatar(item.avatarUrl, item.name, AVATAR_TEXT_SIZE, AVATAR_CORNER_RADIUS)
            }
        })
    }

    init {
        inflate(context, R.layout.customview_recycler_container, this)
        findViewById<RecyclerView>(R.id.recyclerview_container).let {
            it.layoutManager = LinearLayoutManager(context).apply {
                reverseLayout = true
                stackFromEnd = true
                orientation = LinearLayoutManager.HORIZONTAL
            }
            it.removeItemDecorations()
            it.addItemDecoration(OverlapItemDecoration(AVATAR_HORIZONTAL_OVERLAP))
            // Without an item animator, new lists swap the avatars in place instead of animating
            // them across the overlapping row.
            it.itemAnimator = null
            it.adapter = contactsAdapter
        }
    }

    fun setContacts(contacts: List<RelatedContactEntity>) {
        contactsAdapter.accept(contacts.take(MAX_VISIBLE_CONTACTS).map { ContactItem(it.avatarUrl, it.name) })
    }

    fun setAttendee(attendee: List<AttendeeEntity>) {
        // A null or empty attendee name falls back to the attendee id, so an attendee with name ""
        // and id "a1" is labelled "a1".
        contactsAdapter.accept(attendee.take(MAX_VISIBLE_CONTACTS).map { ContactItem(it.avatarUrl, it.name?.takeIf(String::isNotEmpty) ?: it.id) })
    }

    class OverlapItemDecoration(val horizontalOverlap: Int = 0) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            // Only the item at adapter position 0 keeps a zero offset, so five avatars with an 8
            // dp overlap get four 8 dp overlaps.
            if (parent.getChildAdapterPosition(view) != 0) {
                // Negative offset pulls the neighbouring avatar over this one
                outRect.right = -view.dip(horizontalOverlap)
            }
        }
    }

    class ContactItem(val avatarUrl: String?, val name: String) : HeterogeneousAdapter.Item
}
