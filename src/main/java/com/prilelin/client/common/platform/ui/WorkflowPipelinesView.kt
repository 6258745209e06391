/*
 * Shows a list of workflow pipelines in a RecyclerView that is inflated into this FrameLayout, one
 * row per pipeline. Each row summarises the pipeline's current stage, time in stage, start date,
 * progress and the person behind the last transition. setPipelines is the only entry point: it
 * rebuilds the layout manager, the divider and a HeterogeneousAdapter whose single delegate binds
 * PipelineItem rows, and it connects the caller's click callbacks to each row's views. When a
 * pipeline has fields and the view is not in final mode, each bind builds a nested adapter that
 * turns every field value into its own item and picks a text, checkbox, choice, user or employment
 * delegate by field kind. The isFinalPipelines flag switches rows between two layouts: one shows
 * the stage link and the field section, the other shows the won or lost exit status, the undo
 * action and the slider thumb.
 */
package com.prilelin.client.common.platform.ui

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned.SPAN_INCLUSIVE_EXCLUSIVE
import android.text.SpannedString
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.AttributeSet
import android.view.View
import android.view.getPipelineColorResourceId
import android.view.getPipelineTransparentColorResourceId
import android.view.visibility
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.removeItemDecorations

import com.google.android.material.slider.Slider
import com.hannesdorfmann.adapterdelegates4.dsl.adapterDelegate
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.common.platform.recyclerview.decorations.LineDividerItemDecoration
import com.prilelin.client.domain.datetime.formatDate
import com.prilelin.client.domain.datetime.formatDateTime
import com.prilelin.client.domain.datetime.formatShortDate
import com.prilelin.client.domain.datetime.getCalendarFromStringDate
import com.prilelin.client.domain.datetime.getCompaniesPeriodDate
import com.prilelin.client.domain.datetime.getPipelinePeriodBetweenDates
import com.prilelin.client.domain.datetime.isOneMonthPeriodDuration
import com.prilelin.client.domain.datetime.isSameDay
import com.prilelin.client.domain.datetime.parseDateTime
import com.prilelin.client.domain.entities.DataFieldKind
import com.prilelin.client.domain.entities.DataFieldMemberEntity
import com.prilelin.client.domain.entities.UserEntity
import com.prilelin.client.domain.entities.WorkflowPipelineEntity

import org.joda.time.DateTime
import org.joda.time.Period
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class WorkflowPipelinesView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Wraps one pipeline as a row of the outer list; the row's click callbacks receive this
     * pipeline.
     */
    class PipelineItem(val pipeline: WorkflowPipelineEntity) : HeterogeneousAdapter.Item
    /**
     * Common base for the nested field rows: each delegate casts its neighbour to this type to
     * compare field kinds, whatever subclass that neighbour is.
     */
    open class WorkflowFieldItem(val field: DataFieldMemberEntity) : HeterogeneousAdapter.Item
    class WorkflowTextFieldItem(field: DataFieldMemberEntity): WorkflowFieldItem(field)
    class WorkflowCheckedFieldItem(field: DataFieldMemberEntity): WorkflowFieldItem(field)
    class WorkflowChoiceFieldItem(field: DataFieldMemberEntity): WorkflowFieldItem(field)
    /**
     * Carries the user matched to the field's value by setPipelines, or null when no entry in the
     * users list matched.
     */
    class WorkflowUserFieldItem(field: DataFieldMemberEntity, val user: UserEntity?): WorkflowFieldItem(field)
    class WorkflowEmploymentFieldItem(field: DataFieldMemberEntity): WorkflowFieldItem(field)

    /**
     * Inflates the layout that holds recyclerview_container; setPipelines finds the list by that
     * id, so this must run before it.
     */
    init {
        inflate(context, R.layout.customview_recycler_container, this)
    }

    /**
     * Replaces the whole list with the given pipelines. users is only used to resolve User-kind
     * field values. isFinalPipelines selects the final-row layout for every row. Each callback
     * gets the pipeline of the row whose view was tapped and may be null, in which case the tap
     * does nothing.
     */
    fun setPipelines(pipelines: List<WorkflowPipelineEntity>,
                     users: List<UserEntity> = emptyList(),
                     isFinalPipelines: Boolean = false,
                     stageClickListener : ((WorkflowPipelineEntity) -> Unit)? = null,
                     undoClickListener : ((WorkflowPipelineEntity) -> Unit)? = null,
                     showHideFieldsClickListener : ((WorkflowPipelineEntity) -> Unit)? = null,
                     editFieldsClickListener : ((WorkflowPipelineEntity) -> Unit)? = null) {

        // Every call reconfigures this same RecyclerView from scratch, with a new layout manager
        // and a new adapter, so it shows only the pipelines passed to this call.
        findViewById<RecyclerView>(R.id.recyclerview_container).run {

            this.layoutManager = LinearLayoutManager(context)

            // addItemDecoration appends to the RecyclerView's decoration list, so the existing
            // decorations are cleared first; otherwise each call would stack one more divider.
            removeItemDecorations()
            addItemDecoration(LineDividerItemDecoration(
                20,
                4,
                16,
                20,
                16,
                20
            ))

            val pipelineAdapter = HeterogeneousAdapter().apply {
                // This block runs once per created view holder. The view lookups and click
                // listeners set here are reused by every later bind of that holder.
                addDelegate(adapterDelegate<PipelineItem, HeterogeneousAdapter.Item>(R.layout.item_workflow_pipeline) {

                    val pipelineTv = findViewById<TextView>(R.id.textview_itemworkflowpipeline_pipeline)
                    val stageTv = findViewById<TextView>(R.id.textview_itemworkflowpipeline_stage)
                    val datesTv = findViewById<TextView>(R.id.textview_itemworkflowpipeline_dates)
                    val exitStatusTv = findViewById<TextView>(R.id.textview_itemworkflowpipeline_exit_status)
                    val exitDateTv = findViewById<TextView>(R.id.textview_itemworkflowpipeline_exit_date)

                    val statusSlider = findViewById<Slider>(R.id.slider_itemworkflowpipeline_progress)

                    val ownerAvatarIv = findViewById<AvatarView>(R.id.imageview_itemworkflowpipeline_owner_avatar)
                    val ownerNameTv = findViewById<TextView>(R.id.textview_itemworkflowpipeline_owner_name)

                    val undoFromStageTv = findViewById<View>(R.id.textview_itemworkflowpipeline_undo)
                    val showHideFieldsTv = findViewById<View>(R.id.textview_itemworkflowpipeline_workflow_fields)
                    val editIv = findViewById<ImageView>(R.id.imageview_itemworkflowpipeline_edit)
                    val arrowIv = findViewById<ImageView>(R.id.imageview_itemworkflowpipeline_arrow)
                    val workflowFieldsRv = findViewById<RecyclerView>(R.id.recyclerview_itemworkflowpipeline_fields)
                    val workflowFieldsGroup = findViewById<Group>(R.id.group_itemworkflowpipeline_workflow_fields)

                    // Listeners read item when tapped, not when created, so a recycled holder
                    // always reports the pipeline it currently shows.
                    stageTv.setOnClickListener {
                        stageClickListener?.invoke(item.pipeline) }

                    undoFromStageTv.setOnClickListener {
                        undoClickListener?.invoke(item.pipeline) }

                    showHideFieldsTv.setOnClickListener {
                        showHideFieldsClickListener?.invoke(item.pipeline) }

                    editIv.setOnClickListener {
                        editFieldsClickListener?.invoke(item.pipeline) }

                    // The arrow and the fields label fire the same callback. This view never
                    // changes isFieldsExpanded itself; it only reads the flag on the next
                    // setPipelines.
                    arrowIv.setOnClickListener {
                        showHideFieldsClickListener?.invoke(item.pipeline) }

                    // Holders are recycled, so every view whose state depends on the pipeline has
                    // to be set again here.
                    bind { _ ->

                        pipelineTv.text = item.pipeline.pipelineName
                        // Shows a bullet and the name of the last transition's target stage in
                        // blue; the text is empty when there are no transitions or that target
                        // stage is null.
                        stageTv.text = SpannedString(SpannableStringBuilder().apply {
                            item.pipeline.transitions.lastOrNull()?.toStage?.let {
                                append("  •  ")
                                append(it.name, ForegroundColorSpan(ContextCompat.getColor(context, R.color.blue)),
                                    SPAN_INCLUSIVE_EXCLUSIVE)
                            }
                        })

                        // The stage link is hidden in final mode, where the exit status views take
                        // its place.
                        stageTv.visibility(!isFinalPipelines)

                        datesTv.text = SpannedString(SpannableStringBuilder().apply {

                            // Time in the current stage, counted from the last transition's
                            // timestamp up to now.
                            item.pipeline.transitions.lastOrNull()?.let {
                                append(context.getString(R.string.in_stage_for))
                                append(" ")
                                val now = Date().time
                                // An unparsable or missing timestamp falls back to now, so the
                                // next check sees the same day and shows the one-day string.
                                val inStageTime = parseDateTime(it.whenTimestamp)?.time ?: now
                                // If the transition happened on the same day as now, the one-day
                                // string plus a space is used; otherwise
                                // getPipelinePeriodBetweenDates formats the gap from inStageTime
                                // to now.
                                append(context.getString(R.string.one_day).plus(" ").takeIf {_ -> isSameDay(inStageTime, now) }
                                        ?: getPipelinePeriodBetweenDates(inStageTime, now),
                                    StyleSpan(Typeface.BOLD), SPAN_INCLUSIVE_EXCLUSIVE) }

                            // The first transition marks when the pipeline entered the workflow,
                            // shown as a short bold date.
                            item.pipeline.transitions.firstOrNull()?.let {
                                append(context.getString(R.string.in_workflow_since))
                                append(" ")
                                append(formatShortDate(it.whenTimestamp),
                                    StyleSpan(Typeface.BOLD), SPAN_INCLUSIVE_EXCLUSIVE) }
                        })

                        // Searches from the end for the last transition into a stage whose role is
                        // final, so a later final transition overrides an earlier one; null when
                        // none reached a final stage.
                        val lastStageTransition = item.pipeline.transitions.lastOrNull {
                            it.toStage?.role?.isFinal == true }

                        // Won exit: success text, won colour, green rounded background and check
                        // icon at the start side.
                        if (lastStageTransition != null && lastStageTransition.toStage != null && lastStageTransition.toStage?.role != null &&
                            lastStageTransition.toStage!!.role!!.isWon()) {
                            exitStatusTv.text = exitStatusTv.context.getString(R.string.successful)
                            exitStatusTv.setTextColor(ContextCompat.getColor(exitStatusTv.context, R.color.pipeline_won_color))
                            exitStatusTv.background = ContextCompat.getDrawable(exitStatusTv.context, R.drawable.background_rounded_lightest_green)
                            exitStatusTv.setCompoundDrawablesRelativeWithIntrinsicBounds(ContextCompat.getDrawable(exitStatusTv.context, R.drawable.ic_check_green_borderless), null, null, null)
                        } else if (lastStageTransition != null && lastStageTransition.toStage != null && lastStageTransition.toStage?.role != null &&
                            lastStageTransition.toStage!!.role!!.isLost()) {
                            // Lost exit: failure text, lost colour, red rounded background and
                            // close icon. When the final role is neither won nor lost, neither
                            // branch sets the text or style.
                            exitStatusTv.text = exitStatusTv.context.getString(R.string.unsuccessful)
                            exitStatusTv.setTextColor(ContextCompat.getColor(exitStatusTv.context, R.color.pipeline_lost_color))
                            exitStatusTv.background = ContextCompat.getDrawable(exitStatusTv.context, R.drawable.background_rounded_lightest_red)
                            exitStatusTv.setCompoundDrawablesRelativeWithIntrinsicBounds(ContextCompat.getDrawable(exitStatusTv.context, R.drawable.ic_close_red_borderless), null, null, null)
                        }

                        // Exit status shows only in final mode, the opposite of the stage link.
                        exitStatusTv.visibility(isFinalPipelines)

                        // The exit line names the stage the pipeline left, fromStage, rather than
                        // the final stage it entered.
                        exitDateTv.text = SpannedString(SpannableStringBuilder().apply {

                            if (lastStageTransition != null && lastStageTransition.toStage != null && lastStageTransition.toStage?.role != null &&
                                lastStageTransition.toStage!!.role!!.isWon()) {
                                append(getString(R.string.exit_on))
                                append(" ")
                                // A null fromStage name becomes an empty string, leaving only the
                                // label and a space.
                                append(lastStageTransition.fromStage?.name.orEmpty(),
                                    StyleSpan(Typeface.BOLD), SPAN_INCLUSIVE_EXCLUSIVE)
                            } else if (lastStageTransition != null && lastStageTransition.toStage != null && lastStageTransition.toStage?.role != null &&
                                lastStageTransition.toStage!!.role!!.isLost()) {
                                append(getString(R.string.lost_on))
                                append(" ")
                                append(lastStageTransition.fromStage?.name.orEmpty(),
                                    StyleSpan(Typeface.BOLD), SPAN_INCLUSIVE_EXCLUSIVE)
                                // Only lost exits show notes, after a dash, and only when the
                                // notes are non-empty; for example a lost exit from stage
                                // Interview with notes "Declined offer" reads as the lost label,
                                // Interview, a dash, then Declined offer.
                                lastStageTransition.notes?.takeIf { n -> n.isNotEmpty() }?.let { notes ->
                                    append(" — ")
                                    append(notes)
                                }
                            }
                        })

                        exitDateTv.visibility(isFinalPipelines)

                        // Keeps the progress in 0..1 before it reaches the slider: 1.3 becomes 1,
                        // -0.2 becomes 0, and 0.45 passes through unchanged.
                        statusSlider.value = when {
                            item.pipeline.stageProgress > 1f -> 1f
                            item.pipeline.stageProgress < 0f -> 0f
                            else -> item.pipeline.stageProgress
                        }

                        // The active track uses the pipeline's colour resource, falling back to
                        // blue when getPipelineColorResourceId yields null for this pipelineColor.
                        statusSlider.run {
                            ContextCompat.getColorStateList(context,
                                getPipelineColorResourceId(item.pipeline.pipelineColor) ?: R.color.blue)?.let {
                                trackActiveTintList = it } }

                        // The inactive track uses the transparent variant of the same pipeline
                        // colour, also falling back to blue.
                        statusSlider.run {
                            ContextCompat.getColorStateList(context,
                                getPipelineTransparentColorResourceId(item.pipeline.pipelineColor) ?: R.color.blue)?.let {
                                trackInactiveTintList = it } }

                        // The thumb only has a size in final mode; elsewhere a radius of 0 hides
                        // it.
                        statusSlider.thumbRadius = if (isFinalPipelines) (statusSlider.context.resources.getDimension(R.dimen.pipeline_slider_thumb_radius)).toInt() else 0
                        // Thumb tint follows the final transition's role: won colour, lost colour,
                        // or transparent when there is no won or lost final transition.
                        statusSlider.run {
                            ContextCompat.getColorStateList(context,
                                when {
                                    lastStageTransition?.toStage?.role?.isWon() == true -> R.color.pipeline_won_color
                                    lastStageTransition?.toStage?.role?.isLost() == true -> R.color.pipeline_lost_color
                                    else -> R.color.transparent
                                })?.let { thumbTintList = it }
                        }

                        // Owner is whoever made the last transition; both the name and the avatar
                        // are cleared or left without a URL when there are no transitions.
                        ownerNameTv.text = item.pipeline.transitions.lastOrNull()?.who?.fullName

                        ownerAvatarIv.setAvatar(item.pipeline.transitions.lastOrNull()?.who?.avatarUrl,
                            item.pipeline.transitions.lastOrNull()?.who?.fullName.orEmpty(), 12, 6)

                        // Undo is offered only in final mode and only when the pipeline allows
                        // undoing its last stage.
                        undoFromStageTv.visibility(isFinalPipelines && item.pipeline.canUndoLastStage)
                        // Edit shows only while the fields are expanded, there are fields, and the
                        // view is not in final mode.
                        editIv.visibility = if (item.pipeline.isFieldsExpanded && item.pipeline.fields.isNotEmpty() && !isFinalPipelines)
                            View.VISIBLE else View.GONE
                        // The whole fields section (label, arrow, nested list) uses the same
                        // non-empty and non-final condition as the block below.
                        workflowFieldsGroup.visibility = if (item.pipeline.fields.isNotEmpty() && !isFinalPipelines) View.VISIBLE else View.GONE

                        // The nested list is configured only for rows that show the fields
                        // section; for other rows the nested list keeps whatever a previous bind
                        // gave it, but its group is hidden.
                        if (item.pipeline.fields.isNotEmpty() && !isFinalPipelines) {
                            // The arrow points up while expanded and down while collapsed.
                            arrowIv.setImageDrawable(
                                ContextCompat.getDrawable(context, if (item.pipeline.isFieldsExpanded) R.drawable.ic_arrow_top else R.drawable.ic_arrow_bottom))
                            // Animations are turned off for the nested list, whose adapter is
                            // replaced on every bind.
                            workflowFieldsRv.itemAnimator = null

                            // A fresh nested adapter with five delegates is built on each bind;
                            // each delegate handles exactly one WorkflowFieldItem subclass.
                            val workflowFieldsAdapter = HeterogeneousAdapter().apply {
                                // Text delegate: shows the parsed value with a label built from
                                // modifier and name.
                                addDelegate(adapterDelegate<WorkflowTextFieldItem, HeterogeneousAdapter.Item>(R.layout.item_workflow_text_field) {

                                    val valueTv = findViewById<TextView>(R.id.textview_itemworkflowtextfield_value)
                                    val typeTv = findViewById<TextView>(R.id.textview_itemworkflowtextfield_type)
                                    val valueDivider = findViewById<View>(R.id.view_itemworkflowtextfield_value_divider)

                                    bind { _ ->
                                        valueTv.text = item.field.getParsedValue()
                                        // With modifier "work" and name "email" the label is "Work
                                        // Email"; with an empty modifier it is just "Email".
                                        typeTv.text = StringBuilder().apply {
                                            item.field.modifier.takeIf { m -> m.isNotEmpty() }?.let { m -> append(m.plus(" ").capitalize()) }
                                            append(item.field.name.capitalize())
                                        }.toString()

                                        // The label is hidden for social-group fields, which show
                                        // only their value.
                                        typeTv.visibility(!item.field.isSocialGroup())
                                        // Draws a bottom separator only when the next item is a
                                        // field of a different kind. For items [text kind A, text
                                        // kind A, checkbox kind B] the second item gets it and the
                                        // first does not. The last item never does, because
                                        // getOrNull returns null past the end.
                                        valueDivider.background = if (items.getOrNull(bindingAdapterPosition + 1) is WorkflowFieldItem &&
                                            (items.getOrNull(bindingAdapterPosition + 1) as WorkflowFieldItem).field.fieldType.fieldKind != item.field.fieldType.fieldKind)
                                            ContextCompat.getDrawable(context, R.drawable.background_vertical_separator_bottom) else null
                                    }
                                })

                                // Checkbox delegate: one row per boolean value, labelled with the
                                // field name.
                                addDelegate(adapterDelegate<WorkflowCheckedFieldItem, HeterogeneousAdapter.Item>(R.layout.item_workflow_checked_field) {

                                    val valueTv = findViewById<TextView>(R.id.textview_itemworkflowcheckedfield_value)
                                    val valueIv = findViewById<ImageView>(R.id.imageview_itemworkflowcheckedfield_checked_icon)
                                    val valueDivider = findViewById<View>(R.id.view_itemworkflowcheckedfield_value_divider)

                                    bind { _ ->
                                        valueTv.text = StringBuilder().apply {
                                            append(item.field.name.capitalize())
                                        }.toString()

                                        // Only the first value is read; Kotlin's toBoolean gives
                                        // true for "true" in any letter case, so "TRUE" is checked
                                        // while "1", "yes" or null are unchecked.
                                        valueIv.setImageDrawable(ContextCompat.getDrawable(context,
                                            if (item.field.value?.firstOrNull()?.toBoolean() == true)
                                                R.drawable.ic_checkbox_checked
                                            else R.drawable.ic_checkbox_unchecked))

                                        // Same kind-change separator rule as the text delegate.
                                        valueDivider.background = if (items.getOrNull(bindingAdapterPosition + 1) is WorkflowFieldItem &&
                                            (items.getOrNull(bindingAdapterPosition + 1) as WorkflowFieldItem).field.fieldType.fieldKind != item.field.fieldType.fieldKind)
                                            ContextCompat.getDrawable(context, R.drawable.background_vertical_separator_bottom) else null
                                    }
                                })

                                // Choice delegate: label from modifier and name, value text from
                                // the formatted selection.
                                addDelegate(adapterDelegate<WorkflowChoiceFieldItem, HeterogeneousAdapter.Item>(R.layout.item_workflow_choice_field) {

                                    val valueTv = findViewById<TextView>(R.id.textview_itemworkflowchoicefield_value)
                                    val typeTv = findViewById<TextView>(R.id.textview_itemworkflowchoicefield_type)
                                    val valueDivider = findViewById<View>(R.id.view_itemworkflowchoicefield_value_divider)

                                    bind { _ ->
                                        typeTv.text = StringBuilder().apply {
                                            item.field.modifier.takeIf { m -> m.isNotEmpty() }?.let { m -> append(m.plus(" ").capitalize()) }
                                            append(item.field.name.capitalize())
                                        }.toString()

                                        // The value is enabled or disabled according to whether
                                        // the field is editable.
                                        valueTv.isEnabled = item.field.isEditable()
                                        // An empty formatted value shows the please-select prompt
                                        // instead.
                                        valueTv.text = item.field.getFormattedValue().takeIf { f -> f.isNotEmpty() }
                                                ?: getString(R.string.please_select)
                                        // Same kind-change separator rule as the other delegates.
                                        valueDivider.background = if (items.getOrNull(bindingAdapterPosition + 1) is WorkflowFieldItem &&
                                            (items.getOrNull(bindingAdapterPosition + 1) as WorkflowFieldItem).field.fieldType.fieldKind != item.field.fieldType.fieldKind)
                                            ContextCompat.getDrawable(context, R.drawable.background_vertical_separator_bottom) else null
                                    }
                                })

                                // User delegate: avatar and name of the user resolved from the
                                // field value, or the unassigned placeholder.
                                addDelegate(adapterDelegate<WorkflowUserFieldItem, HeterogeneousAdapter.Item>(R.layout.item_workflow_user_field) {

                                    val userAvatarIv = findViewById<AvatarView>(R.id.avatarview_itemworkflowuserfield_avatar)
                                    val valueTv = findViewById<TextView>(R.id.textview_itemworkflowuserfield_value)
                                    val typeTv = findViewById<TextView>(R.id.textview_itemworkflowuserfield_type)
                                    val valueDivider = findViewById<View>(R.id.view_itemworkflowuserfield_value_divider)

                                    bind { _ ->
                                        when (null) {
                                            // Under when (null) this branch matches when item.user
                                            // equals null, meaning no user in the list matched the
                                            // value.
                                            item.user -> {
                                                userAvatarIv.setDrawable(ContextCompat.getDrawable(context, R.drawable.background_profile_avatar_unassigned))
                                                valueTv.text = context.getString(R.string.unassigned)
                                                typeTv.text = item.field.name.capitalize()
                                            }
                                            else -> {
                                                when {
                                                    // The else branch is reached only when item.user is
                                                    // non-null, so the !! cannot throw here. A user
                                                    // flagged as unassigned gets the same placeholder as
                                                    // a missing one.
                                                    item.user!!.isUnassigned -> {
                                                        userAvatarIv.setDrawable(ContextCompat.getDrawable(context, R.drawable.background_profile_avatar_unassigned))
                                                        valueTv.text = context.getString(R.string.unassigned)
                                                        typeTv.text = item.field.name.capitalize()
                                                    }
                                                    else -> {
                                                        // A real user shows their avatar URL and full name,
                                                        // with an empty name when fullName is null.
                                                        userAvatarIv.setAvatar(item.user?.avatarUrl, item.user?.fullName
                                                            .orEmpty(), 13, 6)
                                                        valueTv.text = item.user?.fullName
                                                        typeTv.text = item.field.name.capitalize()
                                                    }
                                                }
                                            }
                                        }

                                        // Same kind-change separator rule as the other delegates.
                                        valueDivider.background = if (items.getOrNull(bindingAdapterPosition + 1) is WorkflowFieldItem &&
                                            (items.getOrNull(bindingAdapterPosition + 1) as WorkflowFieldItem).field.fieldType.fieldKind != item.field.fieldType.fieldKind)
                                            ContextCompat.getDrawable(context, R.drawable.background_vertical_separator_bottom) else null
                                    }
                                })

                                // Employment delegate: a "title at company" line, a date range
                                // with duration, and a current-company label.
                                addDelegate(adapterDelegate<WorkflowEmploymentFieldItem, HeterogeneousAdapter.Item>(R.layout.item_workflow_employment_field) {

                                    val companyTv = findViewById<TextView>(R.id.textview_itemworkflowcompanyfield_value)
                                    val companyDatesTv = findViewById<TextView>(R.id.textview_itemworkflowcompanyfield_type)
                                    val currentCompanyTv = findViewById<TextView>(R.id.textview_itemworkflowcompanyfield_label)
                                    val valueDivider = findViewById<View>(R.id.view_itemworkflowcompanyfield_value_divider)

                                    // Created once per holder and reused across binds; Locale.US
                                    // keeps month names in English whatever the device locale is.
                                    val dateFormat = SimpleDateFormat("MMMM, yyyy", Locale.US)

                                    bind { _ ->

                                        val dateString = StringBuilder().apply {
                                            // The start date, when non-empty, is parsed and
                                            // written as month and year, for example "March,
                                            // 2019".
                                            item.field.company?.startDate.takeIf { _ ->
                                                item.field.company != null }?.takeIf { s -> s.isNotEmpty() }?.let {
                                                append(dateFormat.format(getCalendarFromStringDate(it).time)) }

                                            // End date without a start gives a leading "... — ",
                                            // for example "... — June, 2020".
                                            if (item.field.company?.startDate.isNullOrEmpty() && item.field.company?.endDate.takeIf { _ ->
                                                    item.field.company != null }?.isNotEmpty() == true) {
                                                append("... — ") }

                                            else if (item.field.company?.startDate.takeIf { _ ->
                                                    item.field.company != null }?.isNotEmpty() == true &&
                                                (item.field.company?.endDate.isNullOrEmpty() && item.field.company?.isPresent != true)) {
                                                // A start with no end and not marked present gives
                                                // an open range, for example "March, 2019 — ...".
                                                append(" — ...")
                                            }

                                            else if (item.field.company?.startDate.takeIf { _ ->
                                                    item.field.company != null }?.isNotEmpty() == true &&
                                                (item.field.company?.endDate.takeIf { _ ->
                                                    item.field.company != null }?.isNotEmpty() == true ||
                                                        item.field.company?.isPresent == true)) {
                                                // A start with an end, or with the present flag,
                                                // gets a plain dash before the end date or the
                                                // present string.
                                                append(" — ") }

                                            // The end date, when non-empty, is formatted the same
                                            // way as the start.
                                            item.field.company?.endDate.takeIf { _ ->
                                                item.field.company != null }?.takeIf { s -> s.isNotEmpty() }?.let {
                                                append(dateFormat.format(getCalendarFromStringDate(it).time)) }

                                            // The present string is appended whenever the flag is
                                            // set, even with no start date, in which case the
                                            // whole date text is just that string.
                                            if (item.field.company?.isPresent == true) {
                                                append(getString(R.string.present)) }

                                            // The duration is only added for a closed or ongoing
                                            // range that has a start; for example start March 2019
                                            // and end June 2020 gives "March, 2019 — June, 2020 ·
                                            // " followed by the formatted period.
                                            if (item.field.company?.startDate.takeIf { _ ->
                                                    item.field.company != null }?.isNotEmpty() == true &&
                                                (item.field.company?.endDate.takeIf { _ ->
                                                    item.field.company != null }?.isNotEmpty() == true ||
                                                        item.field.company?.isPresent == true)) {
                                                val start = getCalendarFromStringDate(item.field.company?.startDate)
                                                // An ongoing job measures up to the current time
                                                // instead of an end date.
                                                val end = when (item.field.company?.isPresent) {
                                                    true -> Calendar.getInstance()
                                                    else -> getCalendarFromStringDate(item.field.company?.endDate)
                                                }

                                                append(" · ")
                                                // A span of exactly one month uses the one-month
                                                // string. Any other span is formatted by
                                                // getCompaniesPeriodDate from now less the span
                                                // from start to end, so it shows that span.
                                                if (isOneMonthPeriodDuration(start.timeInMillis, end.timeInMillis)) {
                                                    append(getString(R.string.one_month))
                                                }
                                                else append(getCompaniesPeriodDate(DateTime.now().minus(Period(start.timeInMillis, end.timeInMillis)).millis)) }
                                        }.toString()

                                        // Builds "title at company" with the company name in bold.
                                        // Either part alone is shown without the connector, and
                                        // the text is empty when both are missing.
                                        val companyString = SpannedString(SpannableStringBuilder().apply {
                                            if (item.field.company?.title.takeIf { _ ->
                                                    item.field.company != null }?.isNotEmpty() == true) {
                                                append(item.field.company?.title)
                                            }
                                            if (item.field.company?.title.takeIf { _ ->
                                                    item.field.company != null }?.isNotEmpty() == true &&
                                                item.field.company?.companyName.takeIf { _ ->
                                                    item.field.company != null }?.isNotEmpty() == true) {
                                                // The localised "at" word goes in only when both
                                                // title and company name are present.
                                                append(" ${itemView.resources.getString(R.string.at)} ")
                                            }
                                            if (item.field.company?.companyName.takeIf { _ ->
                                                    item.field.company != null }?.isNotEmpty() == true) {
                                                append(item.field.company?.companyName, StyleSpan(Typeface.BOLD),
                                                    SPAN_INCLUSIVE_EXCLUSIVE)
                                            }
                                        })

                                        companyTv.text = companyString
                                        // Trimmed date text that ends up blank, meaning no start,
                                        // no end and not present, is replaced by the no-dates
                                        // string.
                                        companyDatesTv.text = dateString.trim().takeIf { d -> d.isNotEmpty() }
                                                ?: itemView.context.getString(R.string.no_dates)

                                        // The current-company label follows the company's
                                        // isPrimary flag.
                                        currentCompanyTv.visibility(item.field.company?.isPrimary)

                                        // Same kind-change separator rule as the other delegates.
                                        valueDivider.background = if (items.getOrNull(bindingAdapterPosition + 1) is WorkflowFieldItem &&
                                            (items.getOrNull(bindingAdapterPosition + 1) as WorkflowFieldItem).field.fieldType.fieldKind != item.field.fieldType.fieldKind)
                                            ContextCompat.getDrawable(context, R.drawable.background_vertical_separator_bottom) else null
                                    }
                                })
                            }

                            // A collapsed pipeline gets an empty nested list. When expanded, each
                            // field is split into one item per value, and each item holds a copy
                            // of the field whose value list has just that one element, so every
                            // delegate reads the first value. A field with a null value produces
                            // no items.
                            workflowFieldsAdapter.items = if (!item.pipeline.isFieldsExpanded) emptyList() else
                                item.pipeline.fields.map { field ->
                                    when (DataFieldKind.fromString(field.fieldType.fieldKind)) {
                                        // Boolean values each become a checkbox row, so a field
                                        // with values ["true", "false"] yields two rows.
                                        DataFieldKind.Boolean -> field.value
                                            ?.map {
                                                field.copy(value = listOf(it)) }
                                            ?.map {
                                                WorkflowCheckedFieldItem(it)
                                            }
                                            ?: emptyList()
                                        // Date-time values are preformatted into text rows,
                                        // date-only when the presentation ignores time; a value
                                        // that fails to format becomes an empty string.
                                        DataFieldKind.DateTime -> field.value
                                            ?.map {
                                                val value = if (field.presentation?.ignoreTime == true) {
                                                    formatDate(it) ?: ""
                                                } else {
                                                    formatDateTime(it) ?: ""
                                                }
                                                field.copy(value = listOf(value)) }
                                            ?.map {
                                                WorkflowTextFieldItem(it)
                                            }
                                            ?: emptyList()
                                        // Each selected choice becomes its own choice row.
                                        DataFieldKind.Choice -> field.value
                                            ?.map { field.copy(value = listOf(it)) }
                                            ?.map { WorkflowChoiceFieldItem(it) }
                                            ?: emptyList()
                                        // Each value is matched against users by userId; an
                                        // unmatched value gives a null user and is shown as
                                        // unassigned.
                                        DataFieldKind.User -> field.value
                                            ?.map { field.copy(value = listOf(it)) }
                                            ?.map { fieldItem ->
                                                WorkflowUserFieldItem(fieldItem,
                                                    users.find { fieldItem.value?.firstOrNull() == it.userId })
                                            }
                                            ?: emptyList()
                                        // Each employment value becomes its own employment row.
                                        DataFieldKind.Employment -> field.value
                                            ?.map { field.copy(value = listOf(it)) }
                                            ?.map { WorkflowEmploymentFieldItem(it) }
                                            ?: emptyList()
                                        else -> field.value
                                            ?.map { field.copy(value = listOf(it)) }
                                            ?.map { WorkflowTextFieldItem(it) }
                                            ?: emptyList()
                                    }
                                }.flatten()

                            // Assigned after the items are set, so the nested list binds the
                            // complete item list.
                            workflowFieldsRv.adapter = workflowFieldsAdapter
                        }
                    }
                })
            }

            // One outer row per pipeline, in the given order; the adapter is attached after its
            // items are filled.
            pipelineAdapter.items = pipelines.map { PipelineItem(it) }
            adapter = pipelineAdapter
        }
    }
}
