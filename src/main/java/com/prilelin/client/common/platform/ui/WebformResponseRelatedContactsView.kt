package com.prilelin.client.common.platform.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.removeItemDecorations
import com.hannesdorfmann.adapterdelegates4.dsl.adapterDelegate
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.common.platform.recyclerview.decorations.LineDividerItemDecoration
import com.prilelin.client.domain.entities.RelatedContactEntity

/**
 * Contacts shown with a web form response (suggested, linked or already existing), one row each:
 * picture, name, title and an action that links the contact to the response (or unlinks the
 * linked one). A tap on the row and on the action go to the listeners given last.
 */
class WebformResponseRelatedContactsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    class RelatedContactItem(val contact: RelatedContactEntity) : HeterogeneousAdapter.Item

    /**
     * When true, the rows of contacts that have neither an e-mail nor a phone show their subtitle
     * as a warning: a contact made from the response needs them.
     */
    var contactCreationAreMandatoryFields: Boolean = false

    private var isLinked = false
    private var contactClickListener: ((RelatedContactEntity) -> Unit)? = null
    private var linkClickListener: ((RelatedContactEntity) -> Unit)? = null

    init {
        View.inflate(context, R.layout.customview_recycler_container, this)
    }

    fun setRelatedContacts(
        contacts: List<RelatedContactEntity>,
        isLinked: Boolean,
        contactClickListener: (RelatedContactEntity) -> Unit,
        linkClickListener: (RelatedContactEntity) -> Unit
    ) {
        this.isLinked = isLinked
        this.contactClickListener = contactClickListener
        this.linkClickListener = linkClickListener
        setContacts(contacts)
    }

    /**
     * Shows [contacts] with the listeners given last to [setRelatedContacts].
     */
    fun setContacts(contacts: List<RelatedContactEntity>) {
        findViewById<RecyclerView>(R.id.recyclerview_container).run {
            layoutManager = LinearLayoutManager(context)
            removeItemDecorations()
            addItemDecoration(LineDividerItemDecoration(0))

            adapter = HeterogeneousAdapter().apply {
                addDelegate(adapterDelegate<RelatedContactItem, HeterogeneousAdapter.Item>(R.layout.item_related_contact) {
                    val imageAvatar = findViewById<AvatarView>(R.id.imageview_itenrelatedcontact_avatar)
                    val textName = findViewById<TextView>(R.id.textview_itemrelatedcontact_name)
                    val textSubtitle = findViewById<TextView>(R.id.textview_itemrelatedcontact_subtitle)
                    val textAction = findViewById<TextView>(R.id.textview_itemrelatedcontact_action)
                    itemView.setOnClickListener { contactClickListener?.invoke(item.contact) }
                    textAction.setOnClickListener { linkClickListener?.invoke(item.contact) }
                    bind {
                        val contact = item.contact
                        imageAvatar.setAvatar(contact.avatarUrl, contact.name, textSize = 8)
                        textName.text = contact.name
                        val subtitle = contact.title ?: contact.subtitle ?: contact.email.firstOrNull()
                        textSubtitle.text = subtitle
                        textSubtitle.isVisible = !subtitle.isNullOrEmpty()
                        val missing = contactCreationAreMandatoryFields && contact.email.isEmpty() && contact.phones.isEmpty()
                        textSubtitle.setTextColor(
                            ContextCompat.getColor(context, if (missing) R.color.cpv_text_error else R.color.cpv_text_label)
                        )
                        textAction.text = getString(if (isLinked) R.string.unlink else R.string.link)
                        textAction.isVisible = linkClickListener != null
                    }
                })
                setItems(contacts.map { RelatedContactItem(it) })
            }
        }
    }
}
