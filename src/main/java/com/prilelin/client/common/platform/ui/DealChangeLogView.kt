/*
 * Renders one change-log entry of a deal as a header and a list below it. The header shows the
 * author's avatar and a one-line summary with bold parts. The list has one row per individual
 * change. setChangeLog is the only entry point: it fills the avatar, builds the summary from the
 * first change's type, then installs a fresh RecyclerView adapter whose delegates each render one
 * wrapper item class. Changes are mapped to wrappers by their ChangeType, stage changes are kept
 * out of the list, and types without a row are dropped. The users list passed in is captured by
 * the row binders to resolve owner ids and formatted field values.
 */
package com.prilelin.client.common.platform.ui

import android.content.Context
import android.content.getPrivacyTypeLabel
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.appendDrawable
import android.text.appendLabel
import android.text.style.StyleSpan
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.hannesdorfmann.adapterdelegates4.dsl.adapterDelegate
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.domain.datetime.formatDate
import com.prilelin.client.domain.entities.ChangeEntity
import com.prilelin.client.domain.entities.ChangeLogEntity
import com.prilelin.client.domain.entities.ChangeType
import com.prilelin.client.domain.entities.UserEntity

import java.util.Locale

class DealChangeLogView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    init {
        // Inflates the layout with this FrameLayout as parent and attaches it, so the child views
        // that setChangeLog looks up by id exist from construction on.
        inflate(context, R.layout.customview_dealchangelog, this)
    }

    /**
     * Can be called again for another entry. Each call rewrites the header text and replaces the
     * list's layout manager and adapter, so the view reflects only the latest call. The summary
     * depends only on the first change, while the list shows every change that has a row type.
     */
    fun setChangeLog(changeLog: ChangeLogEntity, users: List<UserEntity>) {
        findViewById<AvatarView>(R.id.imageview_changelog_owner_avatar).setAvatar(
            changeLog.user.avatarUrl,
            changeLog.user.fullName,
            AVATAR_TEXT_SIZE,
            AVATAR_CORNER_RADIUS
        )

        // The header reads as name, a space, a type-specific phrase and, when a timestamp exists,
        // a date phrase. The builder is copied into an immutable SpannedString before being set.
        findViewById<TextView>(R.id.textview_changelog_owner_name).text = SpannableStringBuilder().apply {
            // start is read before appending so the bold span covers exactly the author's name.
            val start = length
            append(changeLog.user.fullName)
            // INCLUSIVE_EXCLUSIVE lets text inserted at the span's start inherit bold but not text
            // added at its end, so the space and phrase appended next stay regular.
            setSpan(StyleSpan(Typeface.BOLD), start, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            append(" ")
            // Only the first change decides the phrase; in an entry mixing several types, the
            // other types do not appear in the header.
            val type = ChangeType.of(changeLog.changes.firstOrNull()?.changeType)
            when (type) {
                ChangeType.FieldsValues -> {
                    // The plural count is the size of the whole change list, not just field
                    // changes. For three changes, the quantity form for 3 is chosen and 3 is also
                    // the format argument.
                    append(
                        context.resources.getQuantityString(
                            R.plurals.changed_fields_template,
                            changeLog.changes.size,
                            changeLog.changes.size
                        )
                    )
                }
                ChangeType.Stage -> {
                    // Only a pure creation (created true, updated false) names the pipeline. Any
                    // other combination, including both flags true, is phrased as a move to the
                    // target stage.
                    if (changeLog.created && !changeLog.updated) {
                        append(context.getString(R.string.created_this_deal_int))
                        append(" ")
                        val pipelineStageStart = length
                        // When there is no first change or no pipeline name, an empty string is
                        // appended and the bold span has zero length.
                        append(changeLog.changes.firstOrNull()?.pipelineName ?: "")
                        setSpan(
                            StyleSpan(Typeface.BOLD),
                            pipelineStageStart,
                            length,
                            Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                        )
                    } else {
                        append(context.getString(R.string.moved_deal_to))
                        append(" ")
                        val pipelineStageStart = length
                        // Same pattern with the target stage name; the empty fallback leaves the
                        // sentence without a stage.
                        append(changeLog.changes.firstOrNull()?.toStage ?: "")
                        setSpan(
                            StyleSpan(Typeface.BOLD),
                            pipelineStageStart,
                            length,
                            Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                        )
                    }
                }
                ChangeType.RelatedContact -> {
                    append(changeLog.changes.firstOrNull()?.action)
                    append(" ")
                    append(context.getString(R.string.related_contact))
                }
                // External contacts get their own header phrase here but share RelatedContactItem
                // rows in the list below.
                ChangeType.RelatedExternalContact -> {
                    append(changeLog.changes.firstOrNull()?.action)
                    append(" ")
                    append(context.getString(R.string.external_related_contact))
                }
                ChangeType.Tag -> {
                    append(changeLog.changes.firstOrNull()?.action)
                    append(" ")
                    append(context.getString(R.string.change_log_tag))
                }
                // Owner, privacy and currency headers are fixed phrases; the before and after
                // values appear only in the list rows.
                ChangeType.Owner -> {
                    append(context.getString(R.string.changed_owner))
                }
                ChangeType.Privacy -> {
                    append(context.getString(R.string.changed_privacy))
                }
                ChangeType.Currency -> {
                    append(context.getString(R.string.changed_currency))
                }
                else -> {}
            }
            // The date phrase is appended only when feedTimestamp is non-null; formatDate produces
            // the text.
            changeLog.feedTimestamp?.let {
                append(" ")
                append(context.getString(R.string.on_date))
                append(" ")
                append(formatDate(it))
            }
        }.let { SpannedString(it) }

        findViewById<RecyclerView>(R.id.recyclerview_changelog_changes).apply {
            // A new vertical LinearLayoutManager replaces any previous one on every call.
            layoutManager = LinearLayoutManager(context)
            // Each delegate pairs one wrapper class with a layout, and its on predicate routes
            // items by class. The block runs once per created view holder, while bind runs for
            // every item bound to that holder, so views and the not-set string are fetched once
            // per holder. The binders read the users passed to this call.
            adapter = HeterogeneousAdapter().apply {
                addDelegate(
                    adapterDelegate<FieldValuesItem, HeterogeneousAdapter.Item>(
                        R.layout.item_field_change,
                        on = { item, _, _ -> item is FieldValuesItem },
                        block = {
                            val value = findViewById<TextView>(R.id.textview_itemfieldchange_value)
                            val notSet = context.getString(R.string.not_set)
                            bind {
                                // Clears any transformation method on the value view, so the built
                                // text, including the explicitly uppercased label, is shown
                                // exactly as composed.
                                value.transformationMethod = null
                                value.text = SpannableStringBuilder().apply {
                                    // The label string carries two spaces on each side inside
                                    // itself. The field name is uppercased with the default
                                    // locale, so casing follows that locale's rules; for example,
                                    // priority becomes PRIORITY in an English locale.
                                    appendLabel(
                                        context,
                                        "  ${item.change.fieldName.orEmpty().uppercase(Locale.getDefault())}  "
                                    )
                                    append("  ")
                                    // The old value is resolved through users. A null or empty
                                    // result shows the not-set string, so a field filled for the
                                    // first time reads as not set, arrow, new value.
                                    append(
                                        item.change.formattedValueBefore(users)?.takeIf { it.isNotEmpty() } ?: notSet
                                    )
                                    append("  ")
                                    appendDrawable(context, R.drawable.ic_change_arrow)
                                    append("  ")
                                    // Only the new value after the arrow is bold; start marks
                                    // where it begins.
                                    val start = length
                                    append(item.change.formattedValueAfter(users)?.takeIf { it.isNotEmpty() } ?: notSet)
                                    setSpan(
                                        StyleSpan(Typeface.BOLD),
                                        start,
                                        length,
                                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                                    )
                                }.let { SpannedString(it) }
                            }
                        },
                        layoutInflater = { parent, layout -> LayoutInflater.from(parent.context).inflate(layout, parent, false) }
                    )
                )
                addDelegate(
                    adapterDelegate<RelatedContactItem, HeterogeneousAdapter.Item>(
                        R.layout.item_field_change,
                        on = { item, _, _ -> item is RelatedContactItem },
                        block = {
                            val value = findViewById<TextView>(R.id.textview_itemfieldchange_value)
                            bind {
                                // Rows for both internal and external related contacts show the
                                // related-contact label followed by the contact name, or by
                                // contactInfo when the name is null.
                                value.text = SpannableStringBuilder().apply {
                                    appendLabel(
                                        context,
                                        "  ${itemView.resources.getString(R.string.related_contact).uppercase(Locale.getDefault())}  "
                                    )
                                    append("  ")
                                    append(item.change.contactName ?: item.change.contactInfo)
                                }.let { SpannedString(it) }
                            }
                        },
                        layoutInflater = { parent, layout -> LayoutInflater.from(parent.context).inflate(layout, parent, false) }
                    )
                )
                addDelegate(
                    adapterDelegate<TagItem, HeterogeneousAdapter.Item>(
                        R.layout.item_tag_change,
                        on = { item, _, _ -> item is TagItem },
                        block = {
                            val value = findViewById<TextView>(R.id.textview_itemtagchange_value)
                            bind {
                                // Whichever tag name is present is shown, with the before name
                                // taking precedence; when both are null, the TextView is given
                                // null text.
                                value.text = item.change.tagNameBefore ?: item.change.tagNameAfter
                            }
                        },
                        layoutInflater = { parent, layout -> LayoutInflater.from(parent.context).inflate(layout, parent, false) }
                    )
                )
                addDelegate(
                    adapterDelegate<OwnerItem, HeterogeneousAdapter.Item>(
                        R.layout.item_field_change,
                        on = { item, _, _ -> item is OwnerItem },
                        block = {
                            val value = findViewById<TextView>(R.id.textview_itemfieldchange_value)
                            val notSet = context.getString(R.string.not_set)
                            bind {
                                // Owner ids are matched against users by userId. An id with no
                                // matching user, or a user with an empty full name, shows the
                                // not-set string. For example, an ownerIdBefore missing from users
                                // and a matching ownerIdAfter give: not set, arrow, new owner's
                                // name in bold.
                                value.text = SpannableStringBuilder().apply {
                                    append(
                                        users
                                            .find { it.userId == item.change.ownerIdBefore }
                                            ?.fullName
                                            ?.takeIf { it.isNotEmpty() }
                                            ?: notSet
                                    )
                                    append("  ")
                                    appendDrawable(context, R.drawable.ic_change_arrow)
                                    append("  ")
                                    val start = length
                                    append(
                                        users
                                            .find { it.userId == item.change.ownerIdAfter }
                                            ?.fullName
                                            ?.takeIf { it.isNotEmpty() }
                                            ?: notSet
                                    )
                                    setSpan(
                                        StyleSpan(Typeface.BOLD),
                                        start,
                                        length,
                                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                                    )
                                }.let { SpannedString(it) }
                            }
                        },
                        layoutInflater = { parent, layout -> LayoutInflater.from(parent.context).inflate(layout, parent, false) }
                    )
                )
                addDelegate(
                    adapterDelegate<PrivacyItem, HeterogeneousAdapter.Item>(
                        R.layout.item_field_change,
                        on = { item, _, _ -> item is PrivacyItem },
                        block = {
                            val value = findViewById<TextView>(R.id.textview_itemfieldchange_value)
                            val notSet = context.getString(R.string.not_set)
                            bind {
                                value.text = SpannableStringBuilder().apply {
                                    // The before value passes three nullable steps: a missing
                                    // privacyBefore, a missing privacyType or an empty label each
                                    // lead to the not-set string.
                                    append(
                                        item.change.privacyBefore?.let {
                                            it.privacyType?.let { type -> context.getPrivacyTypeLabel(type) }
                                        }?.takeIf { it.isNotEmpty() } ?: notSet
                                    )
                                    append("  ")
                                    appendDrawable(context, R.drawable.ic_change_arrow)
                                    append("  ")
                                    val start = length
                                    // The after value follows the same steps and is the only bold
                                    // part of the row.
                                    append(
                                        item.change.privacyAfter?.let {
                                            it.privacyType?.let { type -> context.getPrivacyTypeLabel(type) }
                                        }?.takeIf { it.isNotEmpty() } ?: notSet
                                    )
                                    setSpan(
                                        StyleSpan(Typeface.BOLD),
                                        start,
                                        length,
                                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                                    )
                                }.let { SpannedString(it) }
                            }
                        },
                        layoutInflater = { parent, layout -> LayoutInflater.from(parent.context).inflate(layout, parent, false) }
                    )
                )
                addDelegate(
                    adapterDelegate<CurrencyItem, HeterogeneousAdapter.Item>(
                        R.layout.item_field_change,
                        on = { item, _, _ -> item is CurrencyItem },
                        block = {
                            val value = findViewById<TextView>(R.id.textview_itemfieldchange_value)
                            val notSet = context.getString(R.string.not_set)
                            bind {
                                value.text = SpannableStringBuilder().apply {
                                    // Currency values are shown as stored, with null or empty
                                    // replaced by the not-set string; only the new value is bold.
                                    append(item.change.currencyBefore?.takeIf { it.isNotEmpty() } ?: notSet)
                                    append("  ")
                                    appendDrawable(context, R.drawable.ic_change_arrow)
                                    append("  ")
                                    val start = length
                                    append(item.change.currencyAfter?.takeIf { it.isNotEmpty() } ?: notSet)
                                    setSpan(
                                        StyleSpan(Typeface.BOLD),
                                        start,
                                        length,
                                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                                    )
                                }.let { SpannedString(it) }
                            }
                        },
                        layoutInflater = { parent, layout -> LayoutInflater.from(parent.context).inflate(layout, parent, false) }
                    )
                )
            }.apply {
                // Stage changes are filtered out before mapping, and mapNotNull drops any type
                // without a row. The list can therefore be empty even when changes is not.
                setItems(
                    changeLog.changes
                        // stage changes are only summarised in the header
                        .filter { ChangeType.of(it.changeType) != ChangeType.Stage }
                        .mapNotNull { change ->
                            when (ChangeType.of(change.changeType)) {
                                ChangeType.FieldsValues -> FieldValuesItem(change)
                                ChangeType.Owner -> OwnerItem(change)
                                ChangeType.Privacy -> PrivacyItem(change)
                                ChangeType.RelatedContact -> RelatedContactItem(change)
                                // External related contacts reuse RelatedContactItem, so both
                                // kinds render with the same related-contact label in the list.
                                ChangeType.RelatedExternalContact -> RelatedContactItem(change)
                                ChangeType.Currency -> CurrencyItem(change)
                                ChangeType.Tag -> TagItem(change)
                                else -> null
                            }
                        }
                )
            }
        }
    }

    /**
     * Each wrapper holds one ChangeEntity so the adapter can choose a delegate by the wrapper's
     * class. Being data classes, two wrappers of one class are equal when their changes are equal.
     */
    data class FieldValuesItem(val change: ChangeEntity) : HeterogeneousAdapter.Item
    data class RelatedContactItem(val change: ChangeEntity) : HeterogeneousAdapter.Item
    data class TagItem(val change: ChangeEntity) : HeterogeneousAdapter.Item
    data class OwnerItem(val change: ChangeEntity) : HeterogeneousAdapter.Item
    data class PrivacyItem(val change: ChangeEntity) : HeterogeneousAdapter.Item
    data class CurrencyItem(val change: ChangeEntity) : HeterogeneousAdapter.Item

    private companion object {
        /**
         * Text size and corner radius passed to AvatarView.setAvatar for the author's avatar in
         * the header.
         */
        const val AVATAR_TEXT_SIZE = 12
        const val AVATAR_CORNER_RADIUS = 6
    }
}
