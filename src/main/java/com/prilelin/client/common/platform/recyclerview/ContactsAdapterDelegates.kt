/*
 * Builds the adapter delegates that draw rows in a mixed-type RecyclerView adapter: a bare
 * progress row, a contact row with importance and reminder icons, and two rows for choosing among
 * duplicates. Each delegate looks up its child views once, when the view holder is created. It
 * attaches click listeners that read the holder's current item when the click happens, and fills
 * the views in bind for each item. The three contact-based delegates build the description line
 * with the same ordered rules: title plus company first, then either one alone, then a placeholder
 * string.
 */
package com.prilelin.client.common.platform.recyclerview

import android.view.View
import android.view.visibility
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import com.hannesdorfmann.adapterdelegates4.dsl.adapterDelegate
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.common.platform.ui.AvatarView
import com.prilelin.client.domain.entities.ContactEntity
import com.prilelin.client.domain.entities.ContactType
import com.prilelin.client.domain.entities.ReminderType

/**
 * Inflates item_progress_bar and binds nothing, so this row only shows what the layout contains.
 */
val progressBarDelegate = adapterDelegate<ProgressBarItem, HeterogeneousAdapter.Item>(
    R.layout.item_progress_bar
) {
}

/**
 * Each of the three callbacks receives the row's contact. Only the whole-row click checks
 * isRemoved. The star and reminder clicks are not gated here; instead, bind passes !isRemoved to
 * their visibility.
 */
fun contactDelegate(
    itemClickListener: (ContactEntity) -> Unit,
    importanceClickListener: (ContactEntity) -> Unit,
    reminderClickListener: (ContactEntity) -> Unit,
) = adapterDelegate<ContactItem, HeterogeneousAdapter.Item>(
    R.layout.item_contact
) {

    // These lookups run once per view holder, not on each bind, so bind only updates the views
    // already found.
    val avatarImageView = findViewById<AvatarView>(R.id.imageview_itemcontact_avatar)
    val nameTextView = findViewById<TextView>(R.id.textview_itemcontact_name)
    val descriptionTextView = findViewById<TextView>(R.id.textview_itemcontact_description)
    val favoriteImageView = findViewById<ImageView>(R.id.imageview_itemcontact_favorite)
    val reminderImageView = findViewById<ImageView>(R.id.imageview_itemcontact_reminder)

    // item is read when the click happens, so the listener acts on whatever item was last bound to
    // this recycled holder.
    itemView.setOnClickListener {
        if (!item.isRemoved) {
            itemClickListener(item.contact)
        }
    }

    favoriteImageView.setOnClickListener {
        importanceClickListener(item.contact)
    }

    reminderImageView.setOnClickListener {
        reminderClickListener(item.contact)
    }

    bind {

        avatarImageView.setAvatar(item.contact.avatarUrl, item.contact.fullName, visibilityIfEmpty = View.GONE)
        nameTextView.text = item.contact.fullName
        // The branches are tested top to bottom. For example, a person with title "CTO" and
        // company "Acme" gets title_at_company formatted with both values. A person with only a
        // title gets "CTO", and a person with neither gets no_title. A company with an empty
        // domain gets no_domain. A contact that is neither a person nor a company gets an empty
        // string.
        descriptionTextView.text =
            when {
                item.contact.isPerson && item.contact.title.isNotEmpty() && item.contact.parentCompany.isNotEmpty() -> {
                    itemView.resources.getString(
                        R.string.title_at_company,
                        item.contact.title,
                        item.contact.parentCompany
                    )
                }
                item.contact.isPerson && item.contact.title.isNotEmpty() -> {
                    item.contact.title
                }
                item.contact.isPerson && item.contact.parentCompany.isNotEmpty() -> {
                    item.contact.parentCompany
                }
                item.contact.isPerson -> {
                    context.resources.getString(R.string.no_title)
                }
                item.contact.isCompany && item.contact.domain.isNotEmpty() -> {
                    item.contact.domain
                }
                item.contact.isCompany -> {
                    context.resources.getString(R.string.no_domain)
                }
                else -> {
                    ""
                }
            }
        // The normal label color is used when a person has a title or company, or a company has a
        // domain. Every other case, including the no_title and no_domain placeholders, uses the
        // light color. These checks compare recordType rather than reading isPerson and isCompany.
        descriptionTextView.setTextColor(
            ContextCompat.getColor(
                context, when {
                    item.contact.recordType == ContactType.Person && item.contact.title.isNotEmpty() -> {
                        R.color.cpv_text_label
                    }
                    item.contact.recordType == ContactType.Person && item.contact.parentCompany.isNotEmpty() -> {
                        R.color.cpv_text_label
                    }
                    item.contact.recordType == ContactType.Company && item.contact.domain.isNotEmpty() -> {
                        R.color.cpv_text_label
                    }
                    else -> {
                        R.color.cpv_text_label_light
                    }
                }
            )
        )
        // The else branch above yields an empty string, and the line is hidden in that case so an
        // empty description takes no space.
        descriptionTextView.isVisible = descriptionTextView.text.isNotEmpty()

        // An important contact gets the yellow star; any other contact gets the grey one.
        favoriteImageView.setImageDrawable(ContextCompat.getDrawable(context, when {
            item.contact.isImportant -> R.drawable.ic_star_yellow
            else -> R.drawable.ic_star_grey
        }))
        favoriteImageView.visibility(!item.isRemoved)

        // Today maps to yellow, InPast to red and InFeature to green. Any other reminder value
        // falls through to the grey icon.
        reminderImageView.setImageDrawable(ContextCompat.getDrawable(context, when (item.contact.reminderType) {
            ReminderType.Today -> R.drawable.ic_stay_in_touch_yellow
            ReminderType.InPast -> R.drawable.ic_stay_in_touch_red
            ReminderType.InFeature -> R.drawable.ic_stay_in_touch_green
            else -> R.drawable.ic_stay_in_touch_gray
        }))
        reminderImageView.visibility(!item.isRemoved)
    }
}

/**
 * The callback receives the whole ContactDuplicateItem rather than only its contact, and the click
 * is not gated by any flag.
 */
fun contactDuplicateDelegate(
    contactClickListener: (ContactDuplicateItem) -> Unit,
) = adapterDelegate<ContactDuplicateItem, HeterogeneousAdapter.Item>(
    R.layout.item_choose_contact
) {

    val avatarImageView = findViewById<AvatarView>(R.id.imageview_itemchoosecontact_avatar)
    val nameTextView = findViewById<TextView>(R.id.textview_itemchoosecontact_name)
    val descriptionTextView = findViewById<TextView>(R.id.textview_itemchoosecontact_description)
    val checkBoxImageView = findViewById<ImageView>(R.id.imageview_itemchoosecontact_checkbox)

    itemView.setOnClickListener {
        contactClickListener(item)
    }

    bind {

        avatarImageView.setAvatar(item.contact.avatarUrl, item.contact.fullName, visibilityIfEmpty = View.GONE)
        nameTextView.text = item.contact.fullName
        // Uses the same description rules as the contact row. This delegate sets no description
        // color or visibility, so both keep the layout's values.
        descriptionTextView.text =
            when {
                item.contact.isPerson && item.contact.title.isNotEmpty() && item.contact.parentCompany.isNotEmpty() -> {
                    itemView.resources.getString(
                        R.string.title_at_company,
                        item.contact.title,
                        item.contact.parentCompany
                    )
                }
                item.contact.isPerson && item.contact.title.isNotEmpty() -> {
                    item.contact.title
                }
                item.contact.isPerson && item.contact.parentCompany.isNotEmpty() -> {
                    item.contact.parentCompany
                }
                item.contact.isPerson -> {
                    context.resources.getString(R.string.no_title)
                }
                item.contact.isCompany && item.contact.domain.isNotEmpty() -> {
                    item.contact.domain
                }
                item.contact.isCompany -> {
                    context.resources.getString(R.string.no_domain)
                }
                else -> {
                    ""
                }
            }
        // The checkbox drawable follows item.isSelected. It is set again on every bind, so a
        // change to the item's selection appears only after this row is rebound.
        checkBoxImageView.setImageDrawable(ContextCompat.getDrawable(context, when {
            item.isSelected -> R.drawable.ic_checkbox_checked
            else -> R.drawable.ic_checkbox_unchecked
        }))
    }
}

/**
 * Reuses the item_choose_contact layout and the same view ids as the duplicate contact row, but
 * binds a LiveProfileDuplicateItem.
 */
fun liveProfileDuplicateDelegate(
    contactClickListener: (LiveProfileDuplicateItem) -> Unit,
) = adapterDelegate<LiveProfileDuplicateItem, HeterogeneousAdapter.Item>(
    R.layout.item_choose_contact
) {

    val avatarImageView = findViewById<AvatarView>(R.id.imageview_itemchoosecontact_avatar)
    val nameTextView = findViewById<TextView>(R.id.textview_itemchoosecontact_name)
    val descriptionTextView = findViewById<TextView>(R.id.textview_itemchoosecontact_description)
    val checkBoxImageView = findViewById<ImageView>(R.id.imageview_itemchoosecontact_checkbox)

    // Like the duplicate contact row, this passes the whole item to the callback and checks no
    // flag.
    itemView.setOnClickListener {
        contactClickListener(item)
    }

    bind {

        avatarImageView.setAvatar(item.contact.avatarUrl, item.contact.fullName, visibilityIfEmpty = View.GONE)
        nameTextView.text = item.contact.fullName
        descriptionTextView.text =
            when {
                item.contact.isPerson && item.contact.title.isNotEmpty() && item.contact.parentCompany.isNotEmpty() -> {
                    itemView.resources.getString(
                        R.string.title_at_company,
                        item.contact.title,
                        item.contact.parentCompany
                    )
                }
                item.contact.isPerson && item.contact.title.isNotEmpty() -> {
                    item.contact.title
                }
                item.contact.isPerson && item.contact.parentCompany.isNotEmpty() -> {
                    item.contact.parentCompany
                }
                item.contact.isPerson -> {
                    context.resources.getString(R.string.no_title)
                }
                item.contact.isCompany && item.contact.domain.isNotEmpty() -> {
                    item.contact.domain
                }
                item.contact.isCompany -> {
                    context.resources.getString(R.string.no_domain)
                }
                else -> {
                    ""
                }
            }
        // Unlike the duplicate contact row, this sets no checkbox drawable. It passes false to the
        // checkbox's visibility on every bind, so no selection state is drawn for these rows.
        checkBoxImageView.visibility(false)
    }
}
