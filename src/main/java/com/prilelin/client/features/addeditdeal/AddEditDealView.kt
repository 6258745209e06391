/*
 * Renders the add/edit deal screen from a stream of ViewModel states and turns user input into
 * UiEvent values. bindViews assigns views to the observable-delegated properties, and each
 * assignment's block starts that view's subscriptions. Form rows bind both ways: state fields are
 * pushed into each row delegate's values, and row clicks or edits become UiEvents. Visibility
 * flags in the state open and close the date picker and the bottom-sheet lists, and dismissals are
 * reported back as Hidden or Canceled events so the state can clear its flag. Every subscription
 * goes into disposeBag, and the save item is bound only once onCreateOptionsMenu runs.
 */
package com.prilelin.client.features.addeditdeal

import android.app.DatePickerDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.hideSoftKeyboard
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.removeItemDecorations
import com.google.android.material.snackbar.Snackbar
import com.jakewharton.rxbinding3.appcompat.itemClicks
import com.jakewharton.rxbinding3.appcompat.navigationClicks
import com.jakewharton.rxbinding3.view.visibility
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.HasMenu
import com.prilelin.client.common.platform.form.FormAdapter
import com.prilelin.client.common.platform.form.delegates.ChoosableItemDelegate
import com.prilelin.client.common.platform.form.delegates.EditableItemDelegate
import com.prilelin.client.common.platform.recyclerview.adapters.PipelineItem
import com.prilelin.client.common.platform.recyclerview.adapters.PrivacyTypeItem
import com.prilelin.client.common.platform.recyclerview.adapters.ProbabilityItem
import com.prilelin.client.common.platform.recyclerview.adapters.SimpleTextAdapter
import com.prilelin.client.common.platform.recyclerview.adapters.StageItem
import com.prilelin.client.common.platform.recyclerview.decorations.FormListPaddingDecoration
import com.prilelin.client.common.platform.ui.ListBottomDialogFragment
import com.prilelin.client.common.vendor.mvicore.MviCoreView
import com.prilelin.client.domain.datetime.formatDate
import com.prilelin.client.domain.datetime.getDealDate
import com.prilelin.client.domain.datetime.parseIsoDateTime
import com.prilelin.client.domain.entities.DealStageEntity
import com.prilelin.client.domain.entities.PipelineEntity
import com.prilelin.client.domain.entities.PrivacyType
import com.prilelin.client.domain.entities.RelatedContactEntity
import com.prilelin.client.domain.entities.ScreenType
import com.prilelin.client.domain.entities.UserEntity
import com.prilelin.client.domain.errors.AppError
import com.prilelin.client.domain.errors.ValidationError
import io.reactivex.rxkotlin.addTo
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import org.joda.time.DateTime
import com.prilelin.client.features.addeditdeal.AddEditDealView.UiEvent
import com.prilelin.client.features.addeditdeal.AddEditDealView.ViewModel

// Delegate that must be set before reading and runs the given block on every assignment.
private inline fun <T : Any> observable(crossinline onChange: (T) -> Unit): ReadWriteProperty<Any?, T> =
    object : ReadWriteProperty<Any?, T> {
        // Null means the property has not been assigned yet; T is bounded by Any, so null can
        // never be a real stored value.
        private var value: T? = null

        // Reading before the first assignment throws IllegalStateException naming the property,
        // instead of returning a default.
        override fun getValue(thisRef: Any?, property: KProperty<*>): T =
            value ?: throw IllegalStateException("Property ${property.name} should be initialized before get.")

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
            // Stored before onChange runs, so a read of the property inside the block returns the
            // new value instead of throwing.
            this.value = value
            // Runs on every assignment, not just the first, so reassigning a property repeats the
            // subscriptions its block creates.
            onChange(value)
        }
    }

/**
 * The activity hosts the toolbar as its support action bar and fragmentManager shows the bottom
 * sheets. screenType selects titles and decides whether the pipeline row reacts to clicks.
 */
class AddEditDealView(
    private val activity: AppCompatActivity,
    private val fragmentManager: FragmentManager,
    private val screenType: ScreenType
) : MviCoreView<UiEvent, ViewModel>(), HasMenu {

    /**
     * Objects are plain clicks or dismissals with no data; classes carry the value the user chose
     * or typed. The Hidden and Canceled events report that a sheet or picker was closed, so the
     * state can clear its visibility flag.
     */
    sealed class UiEvent {
        object BackClicked : UiEvent()
        object SaveClicked : UiEvent()
        object PipelineClicked : UiEvent()
        object StageClicked : UiEvent()
        object ProbabilityClicked : UiEvent()
        object RelatedContactsClicked : UiEvent()
        object AssignedToClicked : UiEvent()
        object PrivateClicked : UiEvent()
        object PrivateTypesHidden : UiEvent()
        object PipelinesHidden : UiEvent()
        object StagesHidden : UiEvent()
        object ProbabilitiesHidden : UiEvent()
        object CloseDateClicked : UiEvent()
        object CloseDateCanceled : UiEvent()
        object PrimaryContactClicked : UiEvent()

        class PrivacyChanged(val privacy: PrivacyType) : UiEvent()
        class NameChanged(val name: String) : UiEvent()
        class DescriptionChanged(val description: String) : UiEvent()
        class AmountChanged(val amount: String) : UiEvent()
        class CloseDateChanged(val date: String) : UiEvent()
        class PipelineChanged(val pipeline: PipelineEntity) : UiEvent()
        class StageChanged(val stage: DealStageEntity) : UiEvent()
        class ProbabilityChanged(val probability: Int) : UiEvent()
    }

    /**
     * One full snapshot of the screen. closeDate is parsed as an ISO date-time for the picker and
     * formatted for the row, probability is shown with a percent sign, the is...Visible and
     * datePickerVisible flags drive the dialogs, and a non-null error shows a Snackbar.
     */
    data class ViewModel(
        val name: String,
        val description: String,
        val privacy: PrivacyType,
        val primaryContact: RelatedContactEntity?,
        val pipelines: List<PipelineEntity>,
        val stages: List<DealStageEntity>,
        val pipeline: PipelineEntity?,
        val stage: DealStageEntity?,
        val probability: Int,
        val amount: String,
        val closeDate: String,
        val assignedTo: UserEntity?,
        val relatedContacts: List<RelatedContactEntity>,
        val datePickerVisible: Boolean,
        val isPrivacyTypesVisible: Boolean,
        val isPipelinesVisible: Boolean,
        val isStagesVisible: Boolean,
        val isProbabilitiesVisible: Boolean,
        val isSaveAvailable: Boolean,
        val isLoading: Boolean,
        val error: Throwable?
    )

    private var toolbar by observable<Toolbar> { value ->
        activity.setSupportActionBar(value)
        /**
         * Edit gets the edit_deal title; every other screen type gets create_deal.
         */
        value.title = value.resources.getString(if (screenType == ScreenType.Edit) R.string.edit_deal else R.string.create_deal)
        /**
         * The navigation icon becomes BackClicked.
         */
        value.navigationClicks()
            .map { UiEvent.BackClicked }
            .subscribe(uiEvents)
            .addTo(disposeBag)

        /**
         * Any toolbar menu item click maps to SaveClicked, whichever item it is. retry
         * resubscribes if this stream errors, so later save clicks still reach uiEvents.
         */
        value.itemClicks()
            .map { UiEvent.SaveClicked }
            .retry()
            .subscribe(uiEvents)
            .addTo(disposeBag)
    }

    private var menuItemSave by observable<MenuItem> { value ->
        value.title = activity.getString(if (screenType == ScreenType.Edit) R.string.save else R.string.create)
        // The item saves an edit and creates a new deal. Its enabled state follows
        // isSaveAvailable, and distinctUntilChanged limits updates to actual flips.
        states.map { it.isSaveAvailable }
            .distinctUntilChanged()
            .subscribe { value.isEnabled = it }
            .addTo(disposeBag)
    }

    private var formView by observable<RecyclerView> { value ->
        value.removeItemDecorations()
        value.addItemDecoration(FormListPaddingDecoration)

        // The adapter is added to disposeBag with the other subscriptions. Each delegate is
        // configured, which wires its streams, before it is added.
        FormAdapter().apply {
            addTo(disposeBag)

            // The deal name row accepts at most 32 characters.
            addDelegate(EditableItemDelegate(
                    label = value.context.getString(R.string.deal_name),
                    maxLength = 32
            ).configureNameItem())

            addDelegate(ChoosableItemDelegate(
                    label = value.context.getString(R.string.assigned_to),
                    startIcon = ContextCompat.getDrawable(value.context, R.drawable.ic_contact_grey),
                    hintText = value.context.getString(R.string.assigned_to)
            ).configureAssignedToItem())

            addDelegate(ChoosableItemDelegate(
                    label = value.context.getString(R.string.primary_contact),
                    startIcon = ContextCompat.getDrawable(value.context, R.drawable.ic_contact_grey),
                    hintText = value.context.getString(R.string.primary_contact)
            ).configurePrimaryContactItem())

            // The arrow is shown only when adding, matching configurePipelineItem, which ignores
            // clicks on the Edit screen.
            addDelegate(ChoosableItemDelegate(
                    label = value.context.getString(R.string.pipeline),
                    startIcon = ContextCompat.getDrawable(value.context, R.drawable.ic_deal_grey),
                    endIcon = if (screenType == ScreenType.Add) ContextCompat.getDrawable(value.context, R.drawable.ic_right_arrow_borderles_grey) else null,
                    hintText = value.context.getString(R.string.pipeline)
            ).configurePipelineItem())

            addDelegate(ChoosableItemDelegate(
                    label = value.context.getString(R.string.stage),
                    endIcon = ContextCompat.getDrawable(value.context, R.drawable.ic_right_arrow_borderles_grey),
                    hintText = value.context.getString(R.string.stage)
            ).configureStageItem())

            addDelegate(ChoosableItemDelegate(
                    label = value.context.getString(R.string.probability),
                    endIcon = ContextCompat.getDrawable(value.context, R.drawable.ic_right_arrow_borderles_grey),
                    hintText = value.context.getString(R.string.probability)
            ).configureProbabilityItem())

            // isDigit is set for this row, but the amount stays a String in both the state and
            // AmountChanged.
            addDelegate(EditableItemDelegate(
                    label = value.context.getString(R.string.amount),
                    hintText = value.context.getString(R.string.amount),
                    isDigit = true
            ).configureAmountItem())

            addDelegate(ChoosableItemDelegate(
                    label = value.context.getString(R.string.close_date),
                    startIcon = ContextCompat.getDrawable(value.context, R.drawable.ic_calendar_grey),
                    endIcon = ContextCompat.getDrawable(value.context, R.drawable.ic_right_arrow_borderles_grey),
                    hintText = value.context.getString(R.string.close_date)
            ).configureCloseDateContactsItem())

            addDelegate(EditableItemDelegate(
                    label = value.context.getString(R.string.description),
                    hintText = value.context.getString(R.string.description),
                    startIcon = ContextCompat.getDrawable(value.context, R.drawable.ic_note_grey)
            ).configureDescriptionItem())

            addDelegate(ChoosableItemDelegate(
                    label = value.context.getString(R.string.related_contacts),
                    startIcon = ContextCompat.getDrawable(value.context, R.drawable.ic_contacts_grey),
                    hintText = value.context.getString(R.string.add_related_contacts)
            ).configureRelatedContactsItem())

            // The adapter is attached only after every delegate has been added.
            value.adapter = this
        }
    }

    /**
     * The loading group is shown while isLoading is true and hidden otherwise. It is updated only
     * when the flag flips.
     */
    private var groupProgress by observable<Group> { value ->
        states.map { it.isLoading }
            .distinctUntilChanged()
            .subscribe(value.visibility())
            .addTo(disposeBag)
    }

    /**
     * Non-null only while a picker created by configureDatePicker is showing. Resetting it to null
     * lets the next visible state build a new one.
     */
    private var datePickerDialog: DatePickerDialog? = null
    /**
     * Holds the Snackbar shown for the current error so it can be dismissed when the error clears,
     * changes or the screen pauses.
     */
    private var notificationsError: Snackbar? = null

    override fun createView(inflater: LayoutInflater, container: ViewGroup?): View {
        // attachToRoot is false; the container only supplies layout parameters, and the caller
        // attaches the view.
        return inflater.inflate(R.layout.fragment_add_edit_deal, container, false)
    }

    /**
     * Assigning toolbar, formView and groupProgress runs their delegate blocks, so their
     * subscriptions start here. Each configure call then creates its own dialog and subscriptions.
     */
    override fun bindViews(rootView: View) {
        toolbar = rootView.findViewById(R.id.toolbar_addeditdeal)
        formView = rootView.findViewById(R.id.recyclerview_addeditdeal_form)
        groupProgress = rootView.findViewById(R.id.group_addeditdeal_loading)

        configureNotifications(rootView)
        configureDatePicker(rootView.context)
        configurePrivacyTypesDialog(rootView.context)
        configurePipelinesDialog(rootView.context)
        configureStagesDialog(rootView.context)
        configureProbabilitiesDialog(rootView.context)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_add_edit, menu)
        // The save item exists only after inflation, so its title and enabled binding start here
        // rather than in bindViews.
        menuItemSave = menu.findItem(R.id.menuitem_save)
    }

    /**
     * Clearing notificationsError lets a later error show a new Snackbar after resume.
     */
    override fun onPause(owner: LifecycleOwner) {
        (owner as? Fragment)?.view?.hideSoftKeyboard()
        // The Snackbar is indefinite, so without this it would stay on screen after the pause.
        notificationsError?.dismiss()
        notificationsError = null
    }

    private fun configureNotifications(view: View) {
        // Only emissions whose error differs from the previous one get through, so a state change
        // that keeps the same error leaves the existing Snackbar alone.
        states.distinctUntilChanged { t1, t2 -> t1.error == t2.error }
            .subscribe { state ->
                if (state.error != null && view.isShown) {
                    // The previous Snackbar is dismissed before a new one is made, so only one
                    // error message is on screen.
                    notificationsError?.dismiss()
                    // ValidationError is tested first and always gets the fixed fill-empty-fields
                    // text. Any other AppError shows its own messageError, and any other Throwable
                    // shows a generic message.
                    notificationsError = Snackbar.make(view, when (state.error) {
                        is ValidationError -> view.resources.getString(R.string.validation_error_fill_empty_fields)
                        is AppError -> state.error.messageError
                        else -> view.resources.getString(R.string.something_went_wrong_error)
                    }, Snackbar.LENGTH_INDEFINITE)
                    notificationsError?.show()
                } else {
                    notificationsError?.dismiss()
                    notificationsError = null
                }
            }
            .addTo(disposeBag)
    }

    private fun configureDatePicker(context: Context) {
        // Reacts only when datePickerVisible changes, so edits to closeDate alone do not reopen or
        // rebuild an open picker.
        states.distinctUntilChanged { t1, t2 -> t1.datePickerVisible == t2.datePickerVisible }
            .subscribe { state ->
                var date = DateTime(parseIsoDateTime(state.closeDate))
                // A picker is created only when the state asks for one and none exists. Otherwise
                // any current picker is dismissed and cleared.
                if (datePickerDialog == null && state.datePickerVisible) {
                    datePickerDialog = DatePickerDialog(context, DatePickerDialog.OnDateSetListener { _, year, month, day ->
                        date = date.withYear(year).withMonthOfYear(month + 1).withDayOfMonth(day)
                        // getDealDate turns the picked instant's millis into the string form that
                        // the state keeps in closeDate.
                        uiEvents.accept(UiEvent.CloseDateChanged(getDealDate(date.millis)))
                    }, date.year, date.monthOfYear - 1, date.dayOfMonth)
                    // The dismiss listener fires on every dismissal, including after a date is set
                    // and when the else branch dismisses. So CloseDateCanceled also follows
                    // CloseDateChanged.
                    datePickerDialog?.setOnDismissListener { uiEvents.accept(UiEvent.CloseDateCanceled) }
                    datePickerDialog?.show()
                } else {
                    datePickerDialog?.dismiss()
                    datePickerDialog = null
                }
            }
            .addTo(disposeBag)
    }

    private fun configurePrivacyTypesDialog(context: Context) {
        // One sheet instance is reused for every show during this binding.
        val listBottomDialogFragment = ListBottomDialogFragment()

        SimpleTextAdapter<PrivacyTypeItem>().apply {
            // The list is built once from every PrivacyType value, labelled with its toString.
            acceptItems(PrivacyType.values().map { PrivacyTypeItem(it, it.toString()) })
            setItemClickListener {
                uiEvents.accept(UiEvent.PrivacyChanged(it.type))
            }
        }.also {
            listBottomDialogFragment.setAdapter(it)
        }

        states.map { it.isPrivacyTypesVisible }
                .distinctUntilChanged()
                .subscribe { visible ->
                    if (visible && !listBottomDialogFragment.isVisible) {
                        listBottomDialogFragment.show(fragmentManager, TAG_PRIVACY_TYPES)
                    } else if (!visible && listBottomDialogFragment.isVisible) {
                        listBottomDialogFragment.dismiss()
                    }
                }
                .addTo(disposeBag)

        // A user cancel is reported so the state can set isPrivacyTypesVisible back to false.
        listBottomDialogFragment.setCancelListener {
            uiEvents.accept(UiEvent.PrivateTypesHidden)
        }
    }

    private fun configurePipelinesDialog(context: Context) {
        val listBottomDialogFragment = ListBottomDialogFragment()
        listBottomDialogFragment.setTitle(context.getString(R.string.pipeline))

        // A new adapter is built and set each time the pipelines list differs from the previous
        // emission. An unchanged list keeps the current adapter.
        states
            .map { it.pipelines }
            .distinctUntilChanged()
            .subscribe {
                SimpleTextAdapter<PipelineItem>().apply {
                    acceptItems(it.map { PipelineItem(it, it.name) })
                    setItemClickListener {
                        // Choosing a row only emits PipelineChanged. The sheet is closed by this
                        // code only when the state's isPipelinesVisible turns false.
                        uiEvents.accept(UiEvent.PipelineChanged(it.pipeline))
                    }
                }.also {
                    listBottomDialogFragment.setAdapter(it)
                }
            }
            .addTo(disposeBag)

        states.map { it.isPipelinesVisible }
            .distinctUntilChanged()
            .subscribe { visible ->
                if (visible && !listBottomDialogFragment.isVisible) {
                    listBottomDialogFragment.show(fragmentManager, TAG_PIPELINES)
                } else if (!visible && listBottomDialogFragment.isVisible) {
                    listBottomDialogFragment.dismiss()
                }
            }
            .addTo(disposeBag)

        listBottomDialogFragment.setCancelListener {
            uiEvents.accept(UiEvent.PipelinesHidden)
        }
    }

    private fun configureStagesDialog(context: Context) {
        val listBottomDialogFragment = ListBottomDialogFragment()
        listBottomDialogFragment.setTitle(context.getString(R.string.stage))

        // Rebuilt whenever the stages list changes, like the pipelines sheet. Rows are labelled
        // with each stage's label.
        states
            .map { it.stages }
            .distinctUntilChanged()
            .subscribe {
                SimpleTextAdapter<StageItem>().apply {
                    acceptItems(it.map { StageItem(it, it.label) })
                    setItemClickListener {
                        uiEvents.accept(UiEvent.StageChanged(it.stage))
                    }
                }.also {
                    listBottomDialogFragment.setAdapter(it)
                }
            }
            .addTo(disposeBag)

        states.map { it.isStagesVisible }
            .distinctUntilChanged()
            .subscribe { visible ->
                if (visible && !listBottomDialogFragment.isVisible) {
                    listBottomDialogFragment.show(fragmentManager, TAG_STAGES)
                } else if (!visible && listBottomDialogFragment.isVisible) {
                    listBottomDialogFragment.dismiss()
                }
            }
            .addTo(disposeBag)

        listBottomDialogFragment.setCancelListener {
            uiEvents.accept(UiEvent.StagesHidden)
        }
    }

    private fun configureProbabilitiesDialog(context: Context) {
        val listBottomDialogFragment = ListBottomDialogFragment()
        listBottomDialogFragment.setTitle(context.getString(R.string.probability))

        SimpleTextAdapter<ProbabilityItem>().apply {
            // The range is inclusive, so 0..10 times a step of 10 gives 11 rows from 0% to 100%.
            // For example, 7 gives value "70" and text "70%".
            acceptItems(
                (PROBABILITY_START..PROBABILITY_END).map {
                    val probability = it * PROBABILITY_STEP
                    ProbabilityItem(probability.toString(), "$probability%")
                }
            )
            setItemClickListener {
                // The value is stored as a String and turned back into an Int here; a null
                // probability emits nothing.
                it.probability?.let { uiEvents.accept(UiEvent.ProbabilityChanged(it.toInt())) }
            }
        }.also {
            listBottomDialogFragment.setAdapter(it)
        }

        states.map { it.isProbabilitiesVisible }
            .distinctUntilChanged()
            .subscribe { visible ->
                if (visible && !listBottomDialogFragment.isVisible) {
                    listBottomDialogFragment.show(fragmentManager, TAG_PROBABILITIES)
                } else if (!visible && listBottomDialogFragment.isVisible) {
                    listBottomDialogFragment.dismiss()
                }
            }
            .addTo(disposeBag)

        listBottomDialogFragment.setCancelListener {
            uiEvents.accept(UiEvent.ProbabilitiesHidden)
        }
    }

    private fun EditableItemDelegate.configureNameItem(): EditableItemDelegate {
        // State pushes the name into the row; distinctUntilChanged stops unchanged names from
        // being pushed again.
        states.map { it.name }
            .distinctUntilChanged()
            .subscribe(values)
            .addTo(disposeBag)

        // Every value the row emits becomes NameChanged for the state to store.
        values.map { UiEvent.NameChanged(it) }
            .subscribe(uiEvents)
            .addTo(disposeBag)

        return this
    }

    private fun ChoosableItemDelegate.configurePrimaryContactItem(): ChoosableItemDelegate {
        clicks
            .map { UiEvent.PrimaryContactClicked }
            .subscribe(uiEvents)
            .addTo(disposeBag)

        states
            .map { it.primaryContact?.name ?: "" }
            .distinctUntilChanged()
            .subscribe(values)
            .addTo(disposeBag)

        return this
    }

    private fun ChoosableItemDelegate.configurePipelineItem(): ChoosableItemDelegate {
        clicks
            .filter { screenType == ScreenType.Add }
            .map { UiEvent.PipelineClicked }
            .subscribe(uiEvents)
            .addTo(disposeBag)

        states
            .map { it.pipeline?.name ?: "" }
            .distinctUntilChanged()
            .subscribe(values)
            .addTo(disposeBag)

        return this
    }

    private fun ChoosableItemDelegate.configureStageItem(): ChoosableItemDelegate {
        clicks
            .map { UiEvent.StageClicked }
            .subscribe(uiEvents)
            .addTo(disposeBag)

        states
            .map { it.stage?.label ?: "" }
            .distinctUntilChanged()
            .subscribe(values)
            .addTo(disposeBag)

        return this
    }

    private fun ChoosableItemDelegate.configureProbabilityItem(): ChoosableItemDelegate {
        clicks
            .map { UiEvent.ProbabilityClicked }
            .subscribe(uiEvents)
            .addTo(disposeBag)

        states
            .map { "${it.probability}%" }
            .distinctUntilChanged()
            .subscribe(values)
            .addTo(disposeBag)

        return this
    }

    private fun EditableItemDelegate.configureAmountItem(): EditableItemDelegate {
        // The amount is bound both ways, like the name row, as raw text.
        states.map { it.amount }
            .distinctUntilChanged()
            .subscribe(values)
            .addTo(disposeBag)

        values.map { UiEvent.AmountChanged(it) }
            .subscribe(uiEvents)
            .addTo(disposeBag)

        return this
    }

    private fun ChoosableItemDelegate.configureAssignedToItem(): ChoosableItemDelegate {
        clicks
            .map { UiEvent.AssignedToClicked }
            .subscribe(uiEvents)
            .addTo(disposeBag)

        states
            .map { it.assignedTo?.fullName ?: "" }
            .distinctUntilChanged()
            .subscribe(values)
            .addTo(disposeBag)

        return this
    }

    private fun ChoosableItemDelegate.configureCloseDateContactsItem(): ChoosableItemDelegate {
        clicks
            .map { UiEvent.CloseDateClicked }
            .subscribe(uiEvents)
            .addTo(disposeBag)

        states
            .map { formatDate(it.closeDate) ?: "" }
            .distinctUntilChanged()
            .subscribe(values)
            .addTo(disposeBag)

        return this
    }

    private fun EditableItemDelegate.configureDescriptionItem(): EditableItemDelegate {
        // The description is bound both ways, like the name row.
        states.map { it.description }
            .distinctUntilChanged()
            .subscribe(values)
            .addTo(disposeBag)

        values.map { UiEvent.DescriptionChanged(it) }
            .subscribe(uiEvents)
            .addTo(disposeBag)

        return this
    }

    private fun ChoosableItemDelegate.configureRelatedContactsItem(): ChoosableItemDelegate {
        clicks
            .map { UiEvent.RelatedContactsClicked }
            .subscribe(uiEvents)
            .addTo(disposeBag)

        states
            .map { it.relatedContacts.joinToString(", ") { it.name } }
            .distinctUntilChanged()
            .subscribe(values)
            .addTo(disposeBag)

        return this
    }

    /**
     * The tags identify each bottom sheet in fragmentManager. The probability constants set the
     * inclusive range and step for the probability list.
     */
    private companion object {
        const val TAG_PRIVACY_TYPES = "tag:privacy_types"
        const val TAG_PIPELINES = "tag:pipelines"
        const val TAG_STAGES = "tag:stages"
        const val TAG_PROBABILITIES = "tag:probabilities"
        const val PROBABILITY_START = 0
        const val PROBABILITY_END = 10
        const val PROBABILITY_STEP = 10
    }
}
