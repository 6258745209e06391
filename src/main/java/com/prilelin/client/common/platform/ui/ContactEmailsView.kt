/*
 * Lists a contact's emails in the recycler inflated into this frame. setEmails sets a linear
 * layout manager, the row spacing and a new HeterogeneousAdapter with one delegate for EmailItem
 * rows, then hands it the list. Each call replaces the earlier adapter, so calling it again with
 * new emails redraws the whole list.
 */
package com.prilelin.client.common.platform.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.removeItemDecorations
import com.hannesdorfmann.adapterdelegates4.dsl.adapterDelegate
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.common.platform.recyclerview.decorations.CommonListPaddingDecoration

/**
 * The emails of a contact, one row each with its type; a tap reports the row's email.
 */
class ContactEmailsView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {
    /**
     * The inflated layout must contain recyclerview_container, which setEmails looks up on each
     * call.
     */
    init {
        View.inflate(context, R.layout.customview_recycler_container, this)
    }

    fun setEmails(emails: List<EmailItem>, emailClick: (String) -> Unit) {
        findViewById<RecyclerView>(R.id.recyclerview_container).run {
            layoutManager = LinearLayoutManager(context)
            removeItemDecorations()
            // No side inset, and 14 dp above every row but the first, so three emails get 28 dp of
            // gaps in all.
            addItemDecoration(CommonListPaddingDecoration(0, 14))

            adapter = HeterogeneousAdapter().apply {
                addDelegate(adapterDelegate<EmailItem, HeterogeneousAdapter.Item>(R.layout.item_contact_email) {
                    // The listener is set once per view holder but reads item at tap time, so a
                    // recycled row reports the email it shows now.
                    itemView.setOnClickListener { emailClick(item.email) }
                    val icon = findViewById<ImageView>(R.id.imageview_itemcontactemail_email_icon)
                    val textType = findViewById<TextView>(R.id.textview_itemcontactemail_email_type)
                    val textValue = findViewById<TextView>(R.id.textview_itemcontactemail_email)
                    bind {
                        // Only the first row shows the icon; the others keep its space.
                        icon.visibility = if (adapterPosition == 0) View.VISIBLE else View.INVISIBLE
                        // Only the first character is upper-cased: "work" shows as "Work", and an
                        // empty type stays empty.
                        textType.text = item.type.replaceFirstChar { it.uppercase() }
                        textValue.text = item.email
                    }
                })
                setItems(emails)
            }
        }
    }

    class EmailItem(val type: String, val email: String) : HeterogeneousAdapter.Item
}
