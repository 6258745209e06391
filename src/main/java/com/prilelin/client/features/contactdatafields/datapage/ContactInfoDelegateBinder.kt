/*
 * Binds the header card of the contact data page, drawing every value from the bound item's named
 * fields. Each value is the first element of the first field whose name matches exactly. A missing
 * field or an empty value list counts as an empty string. Persons and companies build the name,
 * title and birthday lines differently. Revenue and employee count are read the same way for both
 * types, and each secondary line's visibility follows whether its text is non-empty.
 */
package com.prilelin.client.features.contactdatafields.datapage

import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.text.style.StyleSpan
import android.view.visibility
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.ui.AvatarView
import com.prilelin.client.domain.entities.ContactType

/**
 * This serves as the body of an adapter delegate. The view lookups and the title click listener
 * are set up once per view holder, while the bind block runs again for every item bound into it.
 */
class ContactInfoDelegateBinder(private val pageView: ContactDataPageView) :
    (AdapterDelegateViewHolder<ContactDataPageView.ContactInfoItem>) -> Unit {

    override fun invoke(adapterDelegate: AdapterDelegateViewHolder<ContactDataPageView.ContactInfoItem>) = with(adapterDelegate) {
        val itemViewAvatar =
            adapterDelegate.findViewById<AvatarView>(R.id.imageview_itemcontactdatacontactinfo_avatar)
        val itemViewName =
            adapterDelegate.findViewById<TextView>(R.id.textview_itemcontactdatacontactinfo_name)
        val itemViewTitle =
            adapterDelegate.findViewById<TextView>(R.id.textview_itemcontactdatacontactinfo_title)
        val itemViewRevenue =
            adapterDelegate.findViewById<TextView>(R.id.textview_itemcontactdatacontactinfo_revenue)
        val itemViewEmployees =
            adapterDelegate.findViewById<TextView>(R.id.textview_itemcontactdatacontactinfo_employees)
        val itemViewBirthday =
            adapterDelegate.findViewById<TextView>(R.id.textview_itemcontactdatacontactinfo_birthday)

        // The listener reads adapterDelegate.item at click time, so it uses the item currently
        // bound rather than the one present when the holder was created.
        itemViewTitle.setOnClickListener {
            val domainField = adapterDelegate.item.fields.firstOrNull { field ->
                field.name == "domain"
            }
            // Only a non-empty first "domain" value emits WebUrlClicked. For a person or a company
            // without one, the click does nothing.
            domainField?.value?.firstOrNull()?.let { domain ->
                if (domain.isNotEmpty()) {
                    pageView.uiEvents.accept(
                        ContactDataPageView.UiEvent.WebUrlClicked(
                            domain
                        )
                    )
                }
            }
        }

        // The background is set again on every bind, so recycled views always get the bordered
        // drawable.
        adapterDelegate.bind {
            // item view
            itemView.background = ContextCompat.getDrawable(
                context,
                R.drawable.background_rounded_full_bordered
            )

            // avatar
            itemViewAvatar.setAvatar(
                adapterDelegate.item.avatarUrl,
                adapterDelegate.item.contactName,
                ContactDataPageView.AVATAR_TEXT_SIZE,
                ContactDataPageView.AVATAR_CORNER_RADIUS
            )

            // name
            val name = buildString {
                when (adapterDelegate.item.contactType) {
                    // A person's name is "first last": first "Ann" and last "Lee" give "Ann Lee".
                    // Only a first name gives "Ann " with a trailing space, only a last name gives
                    // "Lee", and neither gives an empty name.
                    ContactType.Person -> {
                        adapterDelegate.item.fields.firstOrNull { field ->
                            field.name == "first name"
                        }?.value?.firstOrNull()?.takeIf { it.isNotEmpty() }
                            ?.let { firstName ->
                                append("$firstName ")
                            }
                        adapterDelegate.item.fields.firstOrNull { field ->
                            field.name == "last name"
                        }?.value?.firstOrNull()?.takeIf { it.isNotEmpty() }
                            ?.let { lastName ->
                                append(lastName)
                            }
                    }
                    // A company shows its first "company name" value, or an empty name when the
                    // field is absent.
                    ContactType.Company -> {
                        append(
                            adapterDelegate.item.fields.firstOrNull { field ->
                                field.name == "company name"
                            }?.value?.firstOrNull() ?: ""
                        )
                    }
                }
            }

            // title
            val title = SpannableStringBuilder().apply {
                when (adapterDelegate.item.contactType) {
                    // A person's title line is title, separator and then the parent company in
                    // bold. Title "CTO" with company "Acme" gives "CTO", then the R.string.at text
                    // padded with spaces, then bold "Acme". A title alone gives just "CTO", and a
                    // company alone gives just bold "Acme".
                    ContactType.Person -> {
                        adapterDelegate.item.fields.firstOrNull { field ->
                            field.name == "title"
                        }?.value?.firstOrNull()?.takeIf { it.isNotEmpty() }?.let { title ->
                            append(title)
                        }
                        // The separator is appended only when both the title and the parent
                        // company are non-empty, so a lone title or a lone company never carries a
                        // dangling separator.
                        adapterDelegate.item.fields.firstOrNull { field ->
                            field.name == "title"
                        }?.value?.firstOrNull()?.takeIf { it.isNotEmpty() }?.let {
                            adapterDelegate.item.fields.firstOrNull { field ->
                                field.name == "parent company"
                            }?.value?.firstOrNull()?.takeIf { it.isNotEmpty() }?.let {
                                append(
                                    " ${
                                        itemView.resources.getString(R.string.at)
                                    } "
                                )
                            }
                        }
                        adapterDelegate.item.fields.firstOrNull { field ->
                            field.name == "parent company"
                        }?.value?.firstOrNull()?.takeIf { it.isNotEmpty() }?.let { name ->
                            // make parent company name bold
                            val spanBold = StyleSpan(Typeface.BOLD)
                            // The length is recorded before appending so the bold span covers
                            // exactly the company name. With 7 characters already in the builder,
                            // the span runs from 7 to the new length.
                            val spanStartIndex = length
                            append(name)
                            setSpan(
                                spanBold,
                                spanStartIndex,
                                length,
                                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                            )
                        }
                    }
                    // A company's title line is its domain, the same value the title click opens
                    // as a web URL.
                    ContactType.Company -> {
                        append(
                            adapterDelegate.item.fields.firstOrNull { field ->
                                field.name == "domain"
                            }?.value?.firstOrNull() ?: ""
                        )
                    }
                }
            }.let {
                // The builder is copied into an immutable SpannedString, whose emptiness then
                // decides the title's visibility.
                SpannedString(it)
            }

            // The birthday is the raw first "birthday" value with no formatting, and it stays
            // empty for companies, so their birthday view is driven by an empty text.
            val birthday = buildString {
                when (adapterDelegate.item.contactType) {
                    ContactType.Person -> {
                        append(
                            adapterDelegate.item.fields.firstOrNull { field ->
                                field.name == "birthday"
                            }?.value?.firstOrNull() ?: ""
                        )
                    }
                    ContactType.Company -> {
                        // birthday is shown for persons only
                    }
                }
            }

            // company revenue
            val revenue = adapterDelegate.item.fields.firstOrNull { field ->
                field.name == "annual revenue"
            }?.value?.firstOrNull() ?: ""

            // company employees count
            val employees = adapterDelegate.item.fields.firstOrNull { field ->
                field.name == "# of employees"
            }?.value?.firstOrNull() ?: ""

            // The name has no visibility toggle, so an empty name leaves a blank but still-present
            // text view.
            itemViewName.text = name

            itemViewTitle.text = title
            itemViewTitle.visibility(title.isNotEmpty())

            itemViewBirthday.text = birthday
            itemViewBirthday.visibility(birthday.isNotEmpty())

            // The template text is set even when the revenue is empty. Only the visibility call
            // reacts to emptiness, and the employees line below works the same way.
            itemViewRevenue.text = getString(R.string.revenue_template, revenue)
            itemViewRevenue.visibility(revenue.isNotEmpty())

            itemViewEmployees.text = getString(R.string.employees_template, employees)
            itemViewEmployees.visibility(employees.isNotEmpty())
        }
    }
}
