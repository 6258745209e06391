/*
 * Inflates the shared recycler container once. Each setRelatedContacts call replaces the layout
 * manager, the divider decoration and the adapter, so only the latest list and its three callbacks
 * stay attached. Rows are NewDealRelatedContactEntity values wrapped in RelatedContactItem. Each
 * row finds its views and sets its listeners once when it is created, then fills its text and
 * avatar in bind from whichever entity it currently holds. The name and picture come from the
 * nested relatedContact, and the note comes from the outer entity.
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
import com.prilelin.client.common.platform.recyclerview.decorations.LineDividerItemDecoration
import com.prilelin.client.domain.entities.NewDealRelatedContactEntity

/**
 * The contacts related to a deal, one row each: picture, name, title and the note kept with the
 * contact. A tap on the row opens the contact, on the note action shows the note, on remove takes
 * the contact off the deal.
 */
class NewDealRelatedContactsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * The delegate matches rows on this wrapper type.
     */
    class RelatedContactItem(val contact: NewDealRelatedContactEntity) : HeterogeneousAdapter.Item

    init {
        View.inflate(context, R.layout.customview_recycler_container, this)
    }

    fun setRelatedContacts(
        contacts: List<NewDealRelatedContactEntity>,
        contactClickListener: (NewDealRelatedContactEntity) -> Unit,
        showNoteClickListener: (NewDealRelatedContactEntity) -> Unit,
        removeContactClickListener: (NewDealRelatedContactEntity) -> Unit
    ) {
        findViewById<RecyclerView>(R.id.recyclerview_container).run {
            layoutManager = LinearLayoutManager(context)
            // Clearing decorations first keeps repeated calls from stacking dividers.
            removeItemDecorations()
            addItemDecoration(LineDividerItemDecoration(0))

            adapter = HeterogeneousAdapter().apply {
                addDelegate(adapterDelegate<RelatedContactItem, HeterogeneousAdapter.Item>(R.layout.item_new_deal_related_contact) {
                    // The avatar is a custom AvatarView, so the layout must declare that type for
                    // this id.
                    val imageAvatar = findViewById<AvatarView>(R.id.imageview_itemnewdealrelatedcontact_avatar)
                    val textName = findViewById<TextView>(R.id.textview_itemnewdealrelatedcontact_name)
                    val textDescription = findViewById<TextView>(R.id.textview_itemnewdealrelatedcontact_description)
                    val textNote = findViewById<TextView>(R.id.textview_itemnewdealrelatedcontact_note)
                    val textNoteAction = findViewById<TextView>(R.id.textview_itemnewdealrelatedcontact_note_action)
                    val textRemove = findViewById<TextView>(R.id.textview_itemnewdealrelatedcontact_remove)
                    // All three listeners read item when tapped, so a recycled row reports the
                    // contact it now shows, not the one it was created for.
                    itemView.setOnClickListener { contactClickListener(item.contact) }
                    textNoteAction.setOnClickListener { showNoteClickListener(item.contact) }
                    textRemove.setOnClickListener { removeContactClickListener(item.contact) }
                    bind {
                        val contact = item.contact.relatedContact
                        // The avatar gets both the picture URL and the name, with a text size of
                        // 8.
                        imageAvatar.setAvatar(contact.avatarUrl, contact.name, textSize = 8)
                        textName.text = contact.name
                        // The title wins whenever it is non-null, even if empty; only a null title
                        // falls back to the subtitle. An empty title therefore hides the line even
                        // when a subtitle exists.
                        val description = contact.title ?: contact.subtitle
                        textDescription.text = description
                        textDescription.isVisible = !description.isNullOrEmpty()
                        textNote.text = item.contact.note
                        // A null or empty note hides the note text, but the note action stays
                        // visible on every row.
                        textNote.isVisible = !item.contact.note.isNullOrEmpty()
                        textNoteAction.text = getString(R.string.note)
                        textRemove.text = getString(R.string.delete)
                    }
                })
                // Every entity is wrapped in order; an empty list leaves no rows.
                setItems(contacts.map { RelatedContactItem(it) })
            }
        }
    }
}
