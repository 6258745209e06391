/*
 * Renders the add or edit deal screen. It binds a form list, a list of pipeline data fields, a
 * toolbar save item, a progress group, an error snackbar and a set of pickers and bottom sheets to
 * one stream of ViewModel states, and turns user input into UiEvent values pushed into uiEvents.
 * bindViews must run first: each view property it assigns runs its setup through the notNull
 * delegate, subscribing to states and adding the subscription to disposeBag, and
 * onCreateOptionsMenu wires the save item the same way later. Every dialog follows one loop: a
 * visible flag in the state opens or closes it, a selection emits a change event, and a cancel or
 * dismiss emits a hidden or canceled event so the state can lower the flag.
 * ListDataFieldPaddingDecoration spaces the data-field rows by their field group id.
 */
package com.prilelin.client.features.addeditnewdeal

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.dip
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
import com.hannesdorfmann.adapterdelegates4.dsl.adapterDelegate
import com.jakewharton.rxbinding3.appcompat.itemClicks
import com.jakewharton.rxbinding3.appcompat.navigationClicks
import com.jakewharton.rxbinding3.view.visibility
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.HasMenu
import com.prilelin.client.common.platform.form.FormAdapter
import com.prilelin.client.common.platform.form.PrivacyTypeItemDelegate
import com.prilelin.client.common.platform.form.delegates.ChoosableItemDelegate
import com.prilelin.client.common.platform.form.delegates.EditableItemDelegate
import com.prilelin.client.common.platform.form.delegates.TagsItemDelegate
import com.prilelin.client.common.platform.recyclerview.privacyItemDelegate
import com.prilelin.client.common.platform.recyclerview.userItemDelegate
import com.prilelin.client.common.platform.recyclerview.PrivacyItem
import com.prilelin.client.common.platform.recyclerview.adapters.CountryItem
import com.prilelin.client.common.platform.recyclerview.adapters.FieldModifierItem
import com.prilelin.client.common.platform.recyclerview.adapters.FieldValueItem
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter.Item
import com.prilelin.client.common.platform.recyclerview.adapters.NewDealStageItem
import com.prilelin.client.common.platform.recyclerview.adapters.ProbabilityItem
import com.prilelin.client.common.platform.recyclerview.adapters.SimpleTextAdapter
import com.prilelin.client.common.platform.recyclerview.decorations.CommonListPaddingDecoration
import com.prilelin.client.common.platform.recyclerview.decorations.FormListPaddingDecoration
import com.prilelin.client.common.platform.recyclerview.decorations.PaddingItemDecoration
import com.prilelin.client.common.platform.ui.DateRangeDialogFragment
import com.prilelin.client.common.platform.ui.ListBottomDialogFragment
import com.prilelin.client.common.vendor.mvicore.MviCoreView
import com.prilelin.client.domain.datetime.formatDate
import com.prilelin.client.domain.datetime.getDealDate
import com.prilelin.client.domain.datetime.getIsoDateTime
import com.prilelin.client.domain.datetime.parseIsoDateTime
import com.prilelin.client.domain.entities.ContactCompanyEntity
import com.prilelin.client.domain.entities.NewDealPipelineEntity
import com.prilelin.client.domain.entities.NewDealPipelineFieldEntity
import com.prilelin.client.domain.entities.NewDealStageEntity
import com.prilelin.client.domain.entities.PrivacyType
import com.prilelin.client.domain.entities.RelatedContactEntity
import com.prilelin.client.domain.entities.ScreenType
import com.prilelin.client.domain.entities.TagEntity
import com.prilelin.client.domain.entities.UserEntity
import com.prilelin.client.domain.errors.AppError
import com.prilelin.client.domain.errors.ValidationError
import com.prilelin.client.features.deals.newDealPipelineDelegate
import io.reactivex.rxkotlin.addTo
import kotlinx.collections.equalTo
import org.joda.time.DateTime
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import com.prilelin.client.domain.entities.name
import com.prilelin.client.domain.entities.description
import com.prilelin.client.domain.entities.amount

/**
 * Takes the host activity, used for the action bar and strings, the fragment manager that shows
 * every bottom sheet and the date range dialog, and the screen type. The screen type picks the
 * title, the save label and whether the pipeline row reacts to taps.
 */
class AddEditNewDealView(
    private val activity: AppCompatActivity,
    private val fragmentManager: FragmentManager,
    private val screenType: ScreenType
) : MviCoreView<AddEditNewDealView.UiEvent, AddEditNewDealView.ViewModel>(), HasMenu {

    /**
     * Each of these picker fields is non-null only while its dialog is open. The configure methods
     * test for null to decide whether a visible flag should create a new dialog or dismiss the
     * held one.
     */
    private var closeDatePickerDialog: DatePickerDialog? = null
    private var datePickerDialog: DatePickerDialog? = null
    private var timePickerDialog: TimePickerDialog? = null
    private var dateRangePickerDialog: DateRangeDialogFragment? = null
    /**
     * The snackbar currently shown for the latest error, kept so it can be dismissed when the
     * error changes, clears or the screen pauses.
     */
    private var notificationsError: Snackbar? = null

    /**
     * Assigning the toolbar makes it the support action bar, titles it by screenType and
     * subscribes to its clicks. notNull runs this block on every assignment, so each assignment
     * adds these subscriptions to disposeBag again.
     */
    private var toolbar: Toolbar by notNull<Toolbar> { view ->
        activity.setSupportActionBar(view)
        view.title =
            view.resources.getString(
                if (screenType == ScreenType.Edit) R.string.edit_deal else R.string.create_deal
            )

        // A tap on the navigation icon is sent into uiEvents as BackClicked.
        view.navigationClicks()
            .map { UiEvent.BackClicked }
            .subscribe(uiEvents)
            .addTo(disposeBag)

        // Any menu item click becomes SaveClicked, since the only item this class looks up is the
        // save item. The keyboard is hidden as a side effect of each click, before the event is
        // emitted. retry resubscribes to the clicks after an error, so one failure in this chain
        // does not stop later saves.
        view.itemClicks()
            .map {
                view.hideSoftKeyboard()
                UiEvent.SaveClicked
            }
            .retry()
            .subscribe(uiEvents)
            .addTo(disposeBag)
    }

    /**
     * Set from onCreateOptionsMenu, so this block runs each time the menu is created. The label
     * reads save or create by screenType. isEnabled follows isSaveAvailable, and
     * distinctUntilChanged skips states in which the flag did not change.
     */
    private var menuItemSave: MenuItem by notNull<MenuItem> { menuItem ->
        menuItem.title = activity.getString(
            if (screenType == ScreenType.Edit) R.string.save else R.string.create
        )

        states.map { it.isSaveAvailable }
            .distinctUntilChanged()
            .subscribe {
                menuItem.isEnabled = it
            }
            .addTo(disposeBag)
    }

    /**
     * Builds the fixed deal form. Each configure method wires one delegate to states for display
     * and, where the row can be tapped or edited, back to uiEvents. The adapter is itself added to
     * disposeBag, so it is disposed together with the view's subscriptions.
     */
    private var formView: RecyclerView by notNull<RecyclerView> { view ->
        view.removeItemDecorations()
        view.addItemDecoration(FormListPaddingDecoration)
        view.adapter = FormAdapter().apply {
            addTo(disposeBag)

            addDelegate(
                configureNameItem(
                    EditableItemDelegate(
                        hintText = view.context.getString(R.string.deal_name),
                        maxLength = 32
                    )
                )
            )
            addDelegate(
                configurePrivacyTypeItem(
                    PrivacyTypeItemDelegate()
                )
            )
            addDelegate(
                configureAssignedToItem(
                    ChoosableItemDelegate(
                        label = view.context.getString(R.string.assigned_to),
                        startIcon = ContextCompat.getDrawable(view.context, R.drawable.ic_contact_grey),
                        hintText = view.context.getString(R.string.assigned_to)
                    ),
                    view.context
                )
            )
            addDelegate(
                configurePipelineItem(
                    ChoosableItemDelegate(
                        label = view.context.getString(R.string.pipeline),
                        startIcon = ContextCompat.getDrawable(view.context, R.drawable.ic_deal_grey),
                        endIcon =
                            if (screenType == ScreenType.Add) ContextCompat.getDrawable(
                                view.context,
                                R.drawable.ic_right_arrow_borderles_grey
                            ) else null,
                        hintText = view.context.getString(R.string.pipeline)
                    )
                )
            )
            addDelegate(
                configureStageItem(
                    ChoosableItemDelegate(
                        label = view.context.getString(R.string.stage),
                        endIcon = ContextCompat.getDrawable(
                            view.context,
                            R.drawable.ic_right_arrow_borderles_grey
                        ),
                        hintText = view.context.getString(R.string.stage)
                    )
                )
            )
            addDelegate(
                configureProbabilityItem(
                    ChoosableItemDelegate(
                        label = view.context.getString(R.string.probability),
                        endIcon = ContextCompat.getDrawable(
                            view.context,
                            R.drawable.ic_right_arrow_borderles_grey
                        ),
                        hintText = view.context.getString(R.string.probability)
                    ),
                    view.context
                )
            )
            addDelegate(
                configureAmountItem(
                    EditableItemDelegate(
                        isDigit = true,
                        hintText = view.context.getString(R.string.amount),
                        label = view.context.getString(R.string.amount)
                    )
                )
            )

            addDelegate(
                configureCloseDateContactsItem(
                    ChoosableItemDelegate(
                        label = view.context.getString(R.string.close_date),
                        startIcon = ContextCompat.getDrawable(view.context, R.drawable.ic_calendar_grey),
                        endIcon = ContextCompat.getDrawable(view.context, R.drawable.ic_right_arrow_borderles_grey),
                        hintText = view.context.getString(R.string.close_date)
                    )
                )
            )

            addDelegate(
                configureDescriptionItem(
                    EditableItemDelegate(
                        startIcon = ContextCompat.getDrawable(view.context, R.drawable.ic_note_grey),
                        label = view.context.getString(R.string.description),
                        hintText = view.context.getString(R.string.description)
                    )
                )
            )

            addDelegate(
                configureRelatedContactsItem(
                    ChoosableItemDelegate(
                        label = view.context.getString(R.string.related_contacts),
                        startIcon = ContextCompat.getDrawable(view.context, R.drawable.ic_contacts_grey),
                        endIcon = ContextCompat.getDrawable(view.context, R.drawable.ic_right_arrow_borderles_grey),
                        hintText = view.context.getString(R.string.add_related_contacts)
                    )
                )
            )

            addDelegate(
                configureTagsItem(
                    TagsItemDelegate(
                        startIcon = ContextCompat.getDrawable(view.context, R.drawable.ic_tag_grey),
                        endIcon = ContextCompat.getDrawable(view.context, R.drawable.ic_right_arrow_borderles_grey),
                        hintText = view.context.getString(R.string.add_tags),
                        R.color.cpv_background_tag,
                        R.color.cpv_text_tag
                    )
                )
            )
        }
    }

    /**
     * Shows the pipeline's own data fields. Each DealDataFieldItem subclass is routed to its own
     * layout and block by type. Every block is given this view instance, and UserFieldDelegate is
     * also given the adapter.
     */
    private var listFields: RecyclerView by notNull<RecyclerView> { view ->
        view.removeItemDecorations()
        view.addItemDecoration(ListDataFieldPaddingDecoration)
        // With no item animator, list replacements from accept are drawn without change
        // animations.
        view.itemAnimator = null
        view.adapter = HeterogeneousAdapter().apply {
            addDelegate(
                adapterDelegate<EditableFieldItem, Item>(R.layout.item_edit_deal_data_field, block = EditableFieldBinder(this@AddEditNewDealView))
            )
            addDelegate(
                adapterDelegate<DateFieldItem, Item>(R.layout.item_date_deal_data_field, block = DateFieldDelegateInit(this@AddEditNewDealView))
            )
            addDelegate(
                adapterDelegate<ChoiceFieldItem, Item>(R.layout.item_choice_deal_data_field, block = ChoiceFieldDelegateInit(this@AddEditNewDealView))
            )
            addDelegate(
                adapterDelegate<CheckedFieldItem, Item>(R.layout.item_edit_checkbox_deal_data_field, block = CheckedFieldDelegateInit(this@AddEditNewDealView))
            )
            addDelegate(
                adapterDelegate<UserFieldItem, Item>(R.layout.item_edit_user_deal_data_field, block = UserFieldDelegate(this@AddEditNewDealView, this))
            )
            addDelegate(
                adapterDelegate<AddressFieldItem, Item>(R.layout.item_address_deal_data_field, block = AddressFieldItemBinder(this@AddEditNewDealView))
            )
            addDelegate(
                adapterDelegate<CompanyFieldItem, Item>(R.layout.item_company_deal_data_field, block = CompanyFieldBinder(this@AddEditNewDealView))
            )

            // The list is replaced only when equalTo finds that fieldItems differ from the
            // previous state. Unrelated state changes, such as loading or dialog flags, therefore
            // do not rebind every field.
            states.distinctUntilChanged { prev, next -> prev.fieldItems equalTo next.fieldItems }
                .subscribe {
                    accept(it.fieldItems)
                }
                .addTo(disposeBag)
        }
    }

    /**
     * Hides the data-field container while there are no field items. The RxBinding visibility
     * consumer maps false to GONE, so the empty container takes no space.
     */
    private var fieldsView: View by notNull<View> { view ->
        states.map { it.fieldItems.isNotEmpty() }
            .distinctUntilChanged()
            .subscribe(view.visibility())
            .addTo(disposeBag)
    }

    /**
     * The loading group is visible exactly while isLoading is true.
     */
    private var groupProgress: Group by notNull<Group> { view ->
        states.map { it.isLoading }
            .distinctUntilChanged()
            .subscribe(view.visibility())
            .addTo(disposeBag)
    }

    /**
     * The inflated view is not attached to container here; the caller attaches the returned root.
     */
    override fun createView(inflater: LayoutInflater, container: ViewGroup?): View {
        return inflater.inflate(R.layout.fragment_add_edit_new_deal, container, false)
    }

    /**
     * Assigns the view properties first, which runs their notNull setup blocks, and then creates
     * every picker and bottom sheet. Each configure call builds its own dialog instance and
     * subscribes it to states.
     */
    override fun bindViews(rootView: View) {
        toolbar = rootView.findViewById(R.id.toolbar_addeditnewdeal)
        formView = rootView.findViewById(R.id.recyclerview_addeditnewdeal_form)
        listFields = rootView.findViewById(R.id.recyclerview_addeditnewdeal_data_fields)
        fieldsView = rootView.findViewById(R.id.container_addeditnewdeal_data_fields)
        groupProgress = rootView.findViewById(R.id.group_addeditnewdeal_loading)

        // The root view anchors the snackbar and is the view whose isShown state gates it.
        configureNotifications(rootView)
        configureCloseDatePicker(rootView.context)
        configurePrivacyTypesDialog(rootView.context)
        configurePipelinesDialog(rootView.context)
        configureStagesDialog(rootView.context)
        configureProbabilitiesDialog(rootView.context)
        configureFieldModifiersDialog()
        configureFieldValuesDialog(rootView.context)
        configureDatePicker(rootView.context)
        configureTimePicker(rootView.context)
        configureCompanyPeriodDatesPicker()
        configureUsersDialog()
        configureCountriesDialog(rootView.context)

    }

    /**
     * Assigning menuItemSave after inflating runs the save item setup in its notNull block,
     * including the subscription that enables the item.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_add_edit, menu)
        menuItemSave = menu.findItem(R.id.menuitem_save)
    }

    /**
     * The owner is cast to Fragment only to reach its view. If the owner is not a Fragment or has
     * no view, the keyboard step is skipped.
     */
    override fun onPause(owner: LifecycleOwner) {
        (owner as? Fragment)?.view?.hideSoftKeyboard()

        // Clearing the reference lets configureNotifications show a fresh snackbar after resume.
        notificationsError?.dismiss()
        notificationsError = null
    }

    /**
     * Reacts only when the error changes. A non-null error on a shown view replaces any open
     * snackbar with an indefinite one, which stays until the error changes or the screen pauses.
     * If the view is not shown when the error arrives, nothing appears. The same error is not
     * offered again later, because distinctUntilChanged suppresses it.
     */
    private fun configureNotifications(view: View) {
        states.distinctUntilChanged { prev, next -> prev.error == next.error }
            .subscribe { model ->
                if (model.error != null && view.isShown) {
                    // The previous snackbar is dismissed first, so an older error message does not
                    // linger behind the new one.
                    notificationsError?.dismiss()
                    notificationsError = Snackbar.make(
                        view, when (val error = model.error) {
                            is ValidationError -> view.resources.getString(R.string.validation_error_fill_empty_fields)
                            is AppError -> error.messageError
                            else -> view.resources.getString(R.string.something_went_wrong_error)
                        }, Snackbar.LENGTH_INDEFINITE
                    )
                        .apply { show() }
                } else {
                    // Any emission that fails the test above dismisses the current snackbar. That
                    // includes a cleared error.
                    notificationsError?.dismiss()
                    notificationsError = null
                }
            }
            .addTo(disposeBag)
    }

    /**
     * Opens a platform date picker when closeDatePickerVisible turns true and none is held;
     * otherwise it dismisses and forgets the held one. The subscription fires only when the flag
     * changes, so the picker starts on the closeDate captured at that moment.
     */
    private fun configureCloseDatePicker(context: Context) {
        states.distinctUntilChanged { prev, next -> prev.closeDatePickerVisible == next.closeDatePickerVisible }
            .subscribe { model ->
                var closeDateTime = DateTime(parseIsoDateTime(model.closeDate))
                closeDatePickerDialog =
                    if (closeDatePickerDialog == null && model.closeDatePickerVisible) {
                        DatePickerDialog(
                            context,
                            { _, year, month, day ->
                                closeDateTime = closeDateTime.withYear(year)
                                    .withMonthOfYear(month + 1)
                                    .withDayOfMonth(day)
                                // Only the year, month and day change; the time of day of the
                                // original close date is kept. getDealDate formats the result
                                // before it reaches the state.
                                uiEvents.accept(UiEvent.CloseDateChanged(getDealDate(closeDateTime.millis)))
                            },
                            closeDateTime.year,
                            closeDateTime.monthOfYear - 1,
                            closeDateTime.dayOfMonth
                        ).apply {
                            // The dismiss listener runs however the dialog closes. That includes
                            // right after a date is set and when the else branch dismisses it, so
                            // CloseDateChanged is followed by CloseDateCanceled and the state can
                            // clear the flag.
                            setOnDismissListener {
                                uiEvents.accept(UiEvent.CloseDateCanceled)
                            }
                            show()
                        }
                    } else {
                        // Reached when the flag turns false, or when it turns true while a picker
                        // is still held. Either way the held picker is dismissed, which also emits
                        // CloseDateCanceled, and the field is reset to null.
                        closeDatePickerDialog?.dismiss()
                        null
                    }
            }
            .addTo(disposeBag)
    }

    /**
     * Creates one privacy bottom sheet, whose visibility is driven by isPrivacyTypesVisible. Its
     * rows list every PrivacyType and never change, so the adapter is filled once here.
     */
    private fun configurePrivacyTypesDialog(context: Context) {
        ListBottomDialogFragment().apply {
            addItemDecoration(CommonListPaddingDecoration(16, 0))
            setTitle(context.getString(R.string.set_privacy))
            setAdapter(
                HeterogeneousAdapter().apply {
                    addDelegate(privacyItemDelegate { uiEvents.accept(UiEvent.PrivacyChanged(it)) })
                    // PrivacyType.entries gives one row per enum constant, in declaration order.
                    setItems(PrivacyType.entries.map(::PrivacyItem))
                    notifyDataSetChanged()
                }
            )

            states.map { it.isPrivacyTypesVisible }
                .distinctUntilChanged()
                .subscribe {
                    // The isVisible checks avoid showing a sheet that is already on screen or
                    // dismissing one that is not.
                    if (it && !isVisible) {
                        show(this@AddEditNewDealView.fragmentManager, TAG_PRIVACY_TYPES)
                    } else if (!it && isVisible) {
                        dismiss()
                    }
                }
                .addTo(disposeBag)

            // Canceling reports PrivateTypesHidden so the state can lower the flag. While the flag
            // stays true, distinctUntilChanged emits nothing, and the sheet could not be shown
            // again.
            setCancelListener {
                uiEvents.accept(UiEvent.PrivateTypesHidden)
            }
        }
    }

    /**
     * Unlike the privacy list, pipelines come from state. A new adapter is built and set every
     * time the pipelines list changes.
     */
    private fun configurePipelinesDialog(context: Context) {
        ListBottomDialogFragment().apply {
            setTitle(context.getString(R.string.pipeline))

            states.map { it.pipelines }
                .distinctUntilChanged()
                .subscribe { pipelines ->
                    setAdapter(HeterogeneousAdapter().apply {
                        // A tapped pipeline row sends the chosen entity in PipelineChanged.
                        addDelegate(newDealPipelineDelegate { uiEvents.accept(UiEvent.PipelineChanged(it)) })
                        accept(pipelines)
                        notifyDataSetChanged()
                    })
                }
                .addTo(disposeBag)

            states.map { it.isPipelinesVisible }
                .distinctUntilChanged()
                .subscribe {
                    if (it && !isVisible) {
                        show(this@AddEditNewDealView.fragmentManager, TAG_PIPELINES)
                    } else if (!it && isVisible) {
                        dismiss()
                    }
                }
                .addTo(disposeBag)

            // Cancel maps to PipelinesHidden, which lets the pipelines flag be lowered so the
            // sheet can open again.
            setCancelListener {
                uiEvents.accept(UiEvent.PipelinesHidden)
            }
        }
    }

    private fun configureStagesDialog(context: Context) {
        ListBottomDialogFragment().apply {
            setTitle(context.getString(R.string.stage))

            // Stage rows are rebuilt whenever stages change. Each row shows the stage name and
            // carries the entity back in StageChanged.
            states.map { it.stages }
                .distinctUntilChanged()
                .subscribe { stages ->
                    setAdapter(
                        SimpleTextAdapter<NewDealStageItem>().apply {
                            acceptItems(stages.map { NewDealStageItem(it, it.name) })
                            setItemClickListener { item -> uiEvents.accept(UiEvent.StageChanged(item.stage)) }
                        }
                    )
                }
                .addTo(disposeBag)

            states.map { it.isStagesVisible }
                .distinctUntilChanged()
                .subscribe {
                    if (it && !isVisible) {
                        show(this@AddEditNewDealView.fragmentManager, TAG_STAGES)
                    } else if (!it && isVisible) {
                        dismiss()
                    }
                }
                .addTo(disposeBag)

            // Cancel maps to StagesHidden so the stages flag can be reset.
            setCancelListener {
                uiEvents.accept(UiEvent.StagesHidden)
            }
        }
    }

    /**
     * The probability list never changes. It holds a default row with a null value, then
     * PROBABILITY_START..PROBABILITY_END, which is 0 to 10 inclusive, times PROBABILITY_STEP. That
     * gives 11 rows from 0% to 100%, 12 rows in all.
     */
    private fun configureProbabilitiesDialog(context: Context) {
        ListBottomDialogFragment().apply {
            setTitle(context.getString(R.string.probability))
            setAdapter(
                SimpleTextAdapter<ProbabilityItem>().apply {
                    val values = listOf(
                        ProbabilityItem(
                            null,
                            context.getString(R.string.default_stage_probability)
                        )
                    ) + (PROBABILITY_START..PROBABILITY_END).map {
                        // For it = 3, probability is 30, giving the value "30" and the label
                        // "30%". The default row sends ProbabilityChanged(null).
                        val probability = (it * PROBABILITY_STEP)
                        ProbabilityItem(probability.toString(), "$probability%")
                    }
                    acceptItems(values)
                    setItemClickListener { item -> uiEvents.accept(UiEvent.ProbabilityChanged(item.probability)) }
                }
            )

            states.map { it.isProbabilitiesVisible }
                .distinctUntilChanged()
                .subscribe {
                    if (it && !isVisible) {
                        show(this@AddEditNewDealView.fragmentManager, TAG_PROBABILITIES)
                    } else if (!it && isVisible) {
                        dismiss()
                    }
                }
                .addTo(disposeBag)

            setCancelListener {
                uiEvents.accept(UiEvent.ProbabilitiesHidden)
            }
        }
    }

    /**
     * Field modifiers are plain strings from state. Each row shows the string with its first
     * letter capitalized and sends the raw string back in FieldModifierChanged. This sheet sets no
     * title.
     */
    private fun configureFieldModifiersDialog() {
        ListBottomDialogFragment().apply {
            addItemDecoration(CommonListPaddingDecoration(16, 0))

            states.map { it.fieldModifiers }
                .distinctUntilChanged()
                .subscribe { modifiers ->
                    setAdapter(
                        SimpleTextAdapter<FieldModifierItem>().apply {
                            acceptItems(modifiers.map { FieldModifierItem(it, it.capitalize()) })
                            setItemClickListener { item -> uiEvents.accept(UiEvent.FieldModifierChanged(item.modifier)) }
                        }
                    )
                }
                .addTo(disposeBag)

            // Driven by fieldModifiersVisible. Cancel sends HideFieldModifiersClicked, the same
            // event used to close the sheet.
            states.map { it.fieldModifiersVisible }
                .distinctUntilChanged()
                .subscribe {
                    if (it && !isVisible) {
                        show(this@AddEditNewDealView.fragmentManager, TAG_FIELD_MODIFIERS)
                    } else if (!it && isVisible) {
                        dismiss()
                    }
                }
                .addTo(disposeBag)

            setCancelListener {
                uiEvents.accept(UiEvent.HideFieldModifiersClicked)
            }
        }
    }

    /**
     * Builds the same kind of sheet as the modifiers one, from fieldValues, which the lambda
     * parameter named modifiers holds. A fixed row with the not_selected label is placed first;
     * every other row sends its raw string in FieldValueChanged.
     */
    private fun configureFieldValuesDialog(context: Context) {
        ListBottomDialogFragment().apply {
            addItemDecoration(CommonListPaddingDecoration(16, 0))

            states.map { it.fieldValues }
                .distinctUntilChanged()
                .subscribe { modifiers ->
                    setAdapter(
                        SimpleTextAdapter<FieldValueItem>().apply {
                            acceptItems(
                                listOf(
                                    FieldValueItem(
                                        "",
                                        context.getString(R.string.not_selected)
                                    )
                                ) + modifiers.map { FieldValueItem(it, it.capitalize()) }
                            )
                            setItemClickListener { item -> uiEvents.accept(UiEvent.FieldValueChanged(item.value)) }
                        }
                    )
                }
                .addTo(disposeBag)

            states.map { it.fieldValuesVisible }
                .distinctUntilChanged()
                .subscribe {
                    if (it && !isVisible) {
                        show(this@AddEditNewDealView.fragmentManager, TAG_FIELD_VALUES)
                    } else if (!it && isVisible) {
                        dismiss()
                    }
                }
                .addTo(disposeBag)

            setCancelListener {
                uiEvents.accept(UiEvent.HideFieldValuesClicked)
            }
        }
    }

    /**
     * Works like the close date picker but edits the selected data field's date. The date is read
     * from selectedFieldDate and sent back as text produced by getIsoDateTime.
     */
    private fun configureDatePicker(context: Context) {
        states.distinctUntilChanged { prev, next -> prev.datePickerVisible == next.datePickerVisible }
            .subscribe { model ->
                var dateTime = DateTime(parseIsoDateTime(model.selectedFieldDate))
                datePickerDialog =
                    if (datePickerDialog == null && model.datePickerVisible) {
                        DatePickerDialog(
                            context,
                            { _, year, month, day ->
                                dateTime = dateTime.withYear(year)
                                    .withMonthOfYear(month + 1)
                                    .withDayOfMonth(day)
                                uiEvents.accept(UiEvent.DateTimeFieldValueChanged(getIsoDateTime(
                                    dateTime.millis)))
                            },
                            dateTime.year,
                            dateTime.monthOfYear - 1,
                            dateTime.dayOfMonth
                        ).apply {
                            // The neutral Clear button sends DateTimeFieldValueChanged(null),
                            // which empties the field's value. The dismiss listener then still
                            // sends DatePickerCanceled.
                            setButton(DialogInterface.BUTTON_NEUTRAL, context.getString(R.string.clear)) { _, _ ->
                                uiEvents.accept(UiEvent.DateTimeFieldValueChanged(null))
                            }
                            setOnDismissListener {
                                uiEvents.accept(UiEvent.DatePickerCanceled)
                            }
                            show()
                        }
                    } else {
                        datePickerDialog?.dismiss()
                        null
                    }
            }
            .addTo(disposeBag)
    }

    /**
     * Edits only the hour and minute of selectedFieldDate and keeps its date. A date-time field is
     * therefore changed by the date and time pickers in turn, each preserving the other part.
     */
    private fun configureTimePicker(context: Context) {
        states.distinctUntilChanged { prev, next -> prev.timePickerVisible == next.timePickerVisible }
            .subscribe { model ->
                var dateTime = DateTime(parseIsoDateTime(model.selectedFieldDate))
                timePickerDialog =
                    if (timePickerDialog == null && model.timePickerVisible) {
                        // The last constructor argument, false, shows a 12-hour clock. Hours still
                        // arrive as 0 to 23 and go straight into withHourOfDay.
                        TimePickerDialog(
                            context,
                            { _, hours, minutes ->
                                dateTime = dateTime.withHourOfDay(hours)
                                    .withMinuteOfHour(minutes)
                                uiEvents.accept(UiEvent.DateTimeFieldValueChanged(getIsoDateTime(
                                    dateTime.millis)))
                            },
                            dateTime.hourOfDay,
                            dateTime.minuteOfHour,
                            false
                        ).apply {
                            setOnDismissListener {
                                uiEvents.accept(UiEvent.TimePickerCanceled)
                            }
                            show()
                        }
                    } else {
                        timePickerDialog?.dismiss()
                        null
                    }
            }
            .addTo(disposeBag)
    }

    /**
     * Opens the date range dialog for the selected company's period. DateRangeDialogFragment.show
     * returns the instance, which is kept so that a later false flag can dismiss it. The start,
     * end and present values passed in are null when no company is selected.
     */
    private fun configureCompanyPeriodDatesPicker() {
        states.distinctUntilChanged { prev, next -> prev.companyPeriodDatesVisible == next.companyPeriodDatesVisible }
            .subscribe { model ->
                dateRangePickerDialog = if (dateRangePickerDialog == null && model.companyPeriodDatesVisible) {
                    DateRangeDialogFragment.show(
                        fragmentManager,
                        model.selectedCompany?.startDate,
                        model.selectedCompany?.endDate,
                        model.selectedCompany?.isPresent
                    ).apply {
                        // Cancel and save both go to uiEvents. A save carries the chosen start and
                        // end dates, each possibly null, and the present flag.
                        cancelListener = {
                            uiEvents.accept(UiEvent.ChooseCompanyPeriodCanceled)
                        }
                        saveListener = { startDate, endDate, isPresent ->
                            uiEvents.accept(UiEvent.CompanyPeriodFieldValueChanged(startDate, endDate, isPresent))
                        }
                    }
                } else {
                    dateRangePickerDialog?.dismiss()
                    null
                }
            }
            .addTo(disposeBag)
    }

    /**
     * Unlike the other sheets, the users adapter is built once and refilled in place whenever
     * equalTo finds the users list changed.
     */
    private fun configureUsersDialog() {
        ListBottomDialogFragment().apply {
            addItemDecoration(CommonListPaddingDecoration(16, 0))
            setAdapter(
                HeterogeneousAdapter().apply {
                    // If the delegate passes a null user, the safe call on userId sends
                    // UserFieldValueChanged(null).
                    addDelegate(userItemDelegate { uiEvents.accept(UiEvent.UserFieldValueChanged(it?.userId)) })

                    states.distinctUntilChanged { prev, next -> prev.users equalTo next.users }
                        .subscribe {
                            accept(it.users)
                        }
                        .addTo(disposeBag)
                }
            )

            states.map { it.usersVisible }
                .distinctUntilChanged()
                .subscribe {
                    if (it && !isVisible) {
                        show(this@AddEditNewDealView.fragmentManager, TAG_USERS)
                    } else if (!it && isVisible) {
                        dismiss()
                    }
                }
                .addTo(disposeBag)

            setCancelListener {
                uiEvents.accept(UiEvent.ChooseUserCanceled)
            }
        }
    }

    /**
     * Each country string is both the row's value and its label. A leading not_selected row is
     * added first, as in the field values sheet.
     */
    private fun configureCountriesDialog(context: Context) {
        ListBottomDialogFragment().apply {
            addItemDecoration(CommonListPaddingDecoration(16, 0))

            states.map { it.countries }
                .distinctUntilChanged()
                .subscribe { countries ->
                    setAdapter(
                        SimpleTextAdapter<CountryItem>().apply {
                            acceptItems(
                                listOf(
                                    CountryItem(
                                        "",
                                        context.getString(R.string.not_selected)
                                    )
                                ) + countries.map { CountryItem(it, it) }
                            )
                            setItemClickListener { item -> uiEvents.accept(UiEvent.CountryFieldValueChanged(item.value)) }
                        }
                    )
                }
                .addTo(disposeBag)

            states.map { it.countriesVisible }
                .distinctUntilChanged()
                .subscribe {
                    if (it && !isVisible) {
                        show(this@AddEditNewDealView.fragmentManager, TAG_COUNTRIES)
                    } else if (!it && isVisible) {
                        dismiss()
                    }
                }
                .addTo(disposeBag)

            setCancelListener {
                uiEvents.accept(UiEvent.ChooseCountryCanceled)
            }
        }
    }

    /**
     * Pushes the state name into the delegate's values and maps that same values stream to
     * NameChanged. distinctUntilChanged stops unrelated state updates from re-sending the same
     * name to the field.
     */
    private fun configureNameItem(delegate: EditableItemDelegate) = delegate
        .apply {
            states.map { it.name }
                .distinctUntilChanged()
                .subscribe(values)
                .addTo(disposeBag)

            values.map { UiEvent.NameChanged(it) }
                .subscribe(uiEvents)
                .addTo(disposeBag)
        }

    /**
     * Pipeline clicks reach uiEvents only on the Add screen; the filter checks the fixed
     * screenType on each click. A missing pipeline displays as an empty string.
     */
    private fun configurePipelineItem(delegate: ChoosableItemDelegate) = delegate
        .apply {
            clicks.map { UiEvent.PipelineClicked }
                .filter { screenType == ScreenType.Add }
                .subscribe(uiEvents)
                .addTo(disposeBag)

            states.map { it.pipeline?.name ?: "" }
                .distinctUntilChanged()
                .subscribe(values)
                .addTo(disposeBag)
        }

    /**
     * Stage clicks are always forwarded, and a null stage shows as an empty value.
     */
    private fun configureStageItem(delegate: ChoosableItemDelegate) = delegate
        .apply {
            clicks.map { UiEvent.StageClicked }
                .subscribe(uiEvents)
                .addTo(disposeBag)

            states.map { it.stage?.name ?: "" }
                .distinctUntilChanged()
                .subscribe(values)
                .addTo(disposeBag)
        }

    /**
     * A null probability shows the default stage probability text. Otherwise the stored value gets
     * a percent sign, so "40" shows as 40%.
     */
    private fun configureProbabilityItem(delegate: ChoosableItemDelegate, context: Context) =
        delegate
            .apply {
                clicks.map { UiEvent.ProbabilityClicked }
                    .subscribe(uiEvents)
                    .addTo(disposeBag)

                states.map { it.probability?.let { probability -> "$probability%" } ?: context.getString(R.string.default_stage_probability) }
                    .distinctUntilChanged()
                    .subscribe(values)
                    .addTo(disposeBag)
            }

    /**
     * Uses the same two-way pattern as the name row, with AmountChanged carrying the raw text.
     */
    private fun configureAmountItem(delegate: EditableItemDelegate) = delegate
        .apply {
            states.map { it.amount }
                .distinctUntilChanged()
                .subscribe(values)
                .addTo(disposeBag)

            values.map { UiEvent.AmountChanged(it) }
                .subscribe(uiEvents)
                .addTo(disposeBag)
        }

    /**
     * The privacy row displays the state's PrivacyType and forwards taps as PrivacyTypeClicked.
     */
    private fun configurePrivacyTypeItem(delegate: PrivacyTypeItemDelegate) = delegate
        .apply {
            clicks.map { UiEvent.PrivacyTypeClicked }
                .subscribe(uiEvents)
                .addTo(disposeBag)

            states.map { it.privacy }
                .distinctUntilChanged()
                .subscribe(values)
                .addTo(disposeBag)
        }

    /**
     * With no assignee, the row shows the unassigned text instead of a blank value.
     */
    private fun configureAssignedToItem(delegate: ChoosableItemDelegate, context: Context) =
        delegate
            .apply {
                clicks.map { UiEvent.AssignedToClicked }
                    .subscribe(uiEvents)
                    .addTo(disposeBag)

                states.map { it.assignedTo?.fullName ?: context.getString(R.string.unassigned) }
                    .distinctUntilChanged()
                    .subscribe(values)
                    .addTo(disposeBag)
            }

    /**
     * formatDate may return null for the stored close date, and the row then shows an empty
     * string.
     */
    private fun configureCloseDateContactsItem(delegate: ChoosableItemDelegate) = delegate
        .apply {
            clicks.map { UiEvent.CloseDateClicked }
                .subscribe(uiEvents)
                .addTo(disposeBag)

            states.map { formatDate(it.closeDate) ?: "" }
                .distinctUntilChanged()
                .subscribe(values)
                .addTo(disposeBag)
        }

    /**
     * Uses the same two-way pattern as the name row, with DescriptionChanged carrying the edited
     * text.
     */
    private fun configureDescriptionItem(delegate: EditableItemDelegate) = delegate
        .apply {
            states.map { it.description }
                .distinctUntilChanged()
                .subscribe(values)
                .addTo(disposeBag)

            values.map { UiEvent.DescriptionChanged(it) }
                .subscribe(uiEvents)
                .addTo(disposeBag)
        }

    /**
     * Related contacts are shown on one line, joined with Kotlin's default ", " separator. Two
     * contacts named A and B read "A, B", and an empty list gives an empty string.
     */
    private fun configureRelatedContactsItem(delegate: ChoosableItemDelegate) = delegate
        .apply {
            clicks.map { UiEvent.RelatedContactsClicked }
                .subscribe(uiEvents)
                .addTo(disposeBag)

            states.map { model -> model.relatedContacts.joinToString { it.name } }
                .distinctUntilChanged()
                .subscribe(values)
                .addTo(disposeBag)
        }

    /**
     * Tags are passed as a list of names. A null tagName becomes an empty string, so list
     * positions stay aligned with model.tags.
     */
    private fun configureTagsItem(delegate: TagsItemDelegate) = delegate
        .apply {
            clicks.map { UiEvent.TagsClicked }
                .subscribe(uiEvents)
                .addTo(disposeBag)

            states.map { model -> model.tags.map { tag -> tag.tagName ?: "" } }
                .distinctUntilChanged()
                .subscribe(values)
                .addTo(disposeBag)
        }

    /**
     * Holds the full screen state. Each binding maps out the fields it needs and relies on data
     * class and list equality in distinctUntilChanged to react only to changes. The visible flags
     * each drive one dialog, a null probability selects the default stage probability,
     * selectedFieldDate is shared by the date and time pickers, and selectedCompany seeds the
     * period dialog.
     */
    data class ViewModel(
        val name: String,
        val description: String,
        val privacy: PrivacyType,
        val pipelines: List<Item>,
        val stages: List<NewDealStageEntity>,
        val pipeline: NewDealPipelineEntity?,
        val stage: NewDealStageEntity?,
        val probability: String?,
        val amount: String,
        val closeDate: String,
        val assignedTo: UserEntity?,
        val relatedContacts: List<RelatedContactEntity>,
        val tags: List<TagEntity>,
        val users: List<Item>,
        val fieldItems: List<Item>,
        val countries: List<String>,
        val fieldModifiers: List<String>,
        val fieldValues: List<String>,
        val selectedFieldDate: String?,
        val closeDatePickerVisible: Boolean,
        val isPrivacyTypesVisible: Boolean,
        val isPipelinesVisible: Boolean,
        val isStagesVisible: Boolean,
        val isProbabilitiesVisible: Boolean,
        val isSaveAvailable: Boolean,
        val fieldModifiersVisible: Boolean,
        val fieldValuesVisible: Boolean,
        val datePickerVisible: Boolean,
        val timePickerVisible: Boolean,
        val usersVisible: Boolean,
        val countriesVisible: Boolean,
        val companyPeriodDatesVisible: Boolean,
        val selectedCompany: ContactCompanyEntity?,
        val isLoading: Boolean,
        val error: Throwable?
    )

    /**
     * Lists every user action the screen reports. Objects carry no data, and classes carry the
     * edited value, some of them with the fieldId of a data field.
     */
    sealed class UiEvent {
        object BackClicked : UiEvent()
        object SaveClicked : UiEvent()

        /**
         * These events come from the fixed form rows and their sheets and pickers.
         */
        class NameChanged(val name: String) : UiEvent()
        class DescriptionChanged(val description: String) : UiEvent()
        class PrivacyChanged(val privacy: PrivacyType) : UiEvent()
        class PipelineChanged(val pipeline: NewDealPipelineEntity) : UiEvent()
        object PipelinesHidden : UiEvent()
        class ProbabilityChanged(val probability: String?) : UiEvent()
        object ProbabilitiesHidden : UiEvent()
        class StageChanged(val stage: NewDealStageEntity) : UiEvent()
        object StagesHidden : UiEvent()
        class AmountChanged(val amount: String) : UiEvent()
        class CloseDateChanged(val date: String) : UiEvent()
        object CloseDateCanceled : UiEvent()

        /**
         * Text edits in a data field carry the field id and the new text; address and company
         * parts each have their own event.
         */
        class TextFieldChanged(val fieldId: String, val value: String) : UiEvent()
        class TitleFieldValueChanged(val fieldId: String, val value: String) : UiEvent()
        class StreetFieldValueChanged(val fieldId: String, val value: String) : UiEvent()
        class CityFieldValueChanged(val fieldId: String, val value: String) : UiEvent()
        class StateFieldValueChanged(val fieldId: String, val value: String) : UiEvent()
        class ZipFieldValueChanged(val fieldId: String, val value: String) : UiEvent()
        class CompanyNameFieldValueChanged(val fieldId: String, val value: String) : UiEvent()
        /**
         * Results from the shared pickers and sheets carry only the value.
         * DateTimeFieldValueChanged is null when the date picker's Clear button is used.
         */
        class DateTimeFieldValueChanged(val value: String?) : UiEvent()
        class CompanyPeriodFieldValueChanged(val startDate: String?, val endDate: String?, val isPresent: Boolean) : UiEvent()
        class UserFieldValueChanged(val value: String?) : UiEvent()
        class CountryFieldValueChanged(val value: String) : UiEvent()
        class FieldValueChanged(val value: String) : UiEvent()
        class FieldModifierChanged(val modifier: String) : UiEvent()

        /**
         * Requests to open a picker for a named data field. ChooseCompanyPeriodClicked also
         * carries the company whose period is edited.
         */
        class PrimaryFieldValueClicked(val fieldId: String) : UiEvent()
        class DatePickerClicked(val fieldId: String) : UiEvent()
        class TimePickerClicked(val fieldId: String) : UiEvent()
        class ChooseCompanyPeriodClicked(val fieldId: String, val company: ContactCompanyEntity?) : UiEvent()
        class ChooseUserClicked(val fieldId: String) : UiEvent()
        class ChooseCountryClicked(val fieldId: String) : UiEvent()

        /**
         * ShowFieldModifiersClicked names the data field whose modifier sheet should open.
         * HideFieldModifiersClicked is sent when that sheet is canceled.
         */
        class ShowFieldModifiersClicked(val fieldId: String) : UiEvent()
        object HideFieldModifiersClicked : UiEvent()

        /**
         * ShowFieldValuesClicked names the data field whose values sheet should open.
         * HideFieldValuesClicked is sent when that sheet is canceled.
         */
        class ShowFieldValuesClicked(val fieldId: String) : UiEvent()
        object HideFieldValuesClicked : UiEvent()

        /**
         * Sent from dialog dismiss or cancel listeners, so the matching visible flag can be reset.
         */
        object DatePickerCanceled : UiEvent()
        object PrivateTypesHidden : UiEvent()
        object TimePickerCanceled : UiEvent()
        object ChooseCompanyPeriodCanceled : UiEvent()
        object ChooseUserCanceled : UiEvent()
        object ChooseCountryCanceled : UiEvent()

        /**
         * AddFieldClicked takes a group id, the same kind of id that
         * ListDataFieldPaddingDecoration groups rows by.
         */
        class AddFieldClicked(val groupId: String) : UiEvent()
        class DeleteFieldClicked(val fieldId: String) : UiEvent()

        class OnFieldFocusRequested(val fieldId: String) : UiEvent()

        /**
         * Taps on the fixed form rows.
         */
        object PrivacyTypeClicked : UiEvent()
        object PipelineClicked : UiEvent()
        object StageClicked : UiEvent()
        object ProbabilityClicked : UiEvent()
        object AssignedToClicked : UiEvent()
        object CloseDateClicked : UiEvent()
        object RelatedContactsClicked : UiEvent()
        object TagsClicked : UiEvent()
    }

    /**
     * Base row for the data-field list. Each subclass selects its own delegate by type, and the
     * field's groupId drives the padding decoration.
     */
    open class DealDataFieldItem(
        val field: NewDealPipelineFieldEntity
    ) : Item

    /**
     * One class covers short text, long text and numeric input, selected by its flags, all of
     * which default to false.
     */
    class EditableFieldItem(
        field: NewDealPipelineFieldEntity,
        val isShortText: Boolean = false,
        val isLongText: Boolean = false,
        val isDigit: Boolean = false
    ) : DealDataFieldItem(field)

    /**
     * Carries company name suggestions alongside the field.
     */
    class CompanyFieldItem(
        field: NewDealPipelineFieldEntity,
        val suggestedCompanies: List<String>
    ) : DealDataFieldItem(field)

    class DateFieldItem(
        field: NewDealPipelineFieldEntity
    ) : DealDataFieldItem(field)

    /**
     * Holds the user for the field, or null when there is none.
     */
    class UserFieldItem(
        field: NewDealPipelineFieldEntity,
        val user: UserEntity?
    ) : DealDataFieldItem(field)

    class ChoiceFieldItem(
        field: NewDealPipelineFieldEntity
    ) : DealDataFieldItem(field)

    class CheckedFieldItem(
        field: NewDealPipelineFieldEntity
    ) : DealDataFieldItem(field)

    class AddressFieldItem(
        field: NewDealPipelineFieldEntity
    ) : DealDataFieldItem(field)

    // Adds spacing around groups of deal data fields that share a group id.
    object ListDataFieldPaddingDecoration
        : PaddingItemDecoration(4, 4, 4, 4) {

        // Spaces rows so each run of consecutive items with one groupId reads as a block. Left and
        // right padding apply to every row, top padding to a row that opens a group after position
        // 0, and bottom padding to a row that ends a group. For groupIds A, A, B, position 0 gets
        // neither top nor bottom, position 1 gets bottom only, and position 2 gets both. The gap
        // between the groups is bottom plus top, and the base is built with 4 for each side.
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            val adapterPosition = parent.getChildAdapterPosition(view)
            val adapter = parent.adapter as HeterogeneousAdapter
            // A row starts a group at position 0, or when the previous row is a field item with
            // another groupId. The is-check runs before groupId's cast of that previous item.
            val isFirstGroup = adapterPosition == 0 || (
                    adapter.items.getOrNull(adapterPosition - 1) is DealDataFieldItem &&
                            groupId(adapter.items.getOrNull(adapterPosition - 1)) != groupId(adapter.items[adapterPosition])
                    )
            // A row ends a group at the last position, or when the next item's groupId differs. At
            // the last index the size check short-circuits, so getOrNull is not called past the
            // end there.
            val isLastGroup = adapterPosition == adapter.items.size - 1 || (
                    adapter.items[adapterPosition] is DealDataFieldItem &&
                            groupId(adapter.items.getOrNull(adapterPosition + 1)) != groupId(adapter.items[adapterPosition])
                    )
            val isSingleInGroup = isFirstGroup && isLastGroup

            // isPreviousGroup is isFirstGroup without the position 0 case, and isNextGroup
            // computes the same test as isLastGroup.
            val isPreviousGroup = adapter.items.getOrNull(adapterPosition - 1) is DealDataFieldItem &&
                    groupId(adapter.items.getOrNull(adapterPosition - 1)) != groupId(adapter.items[adapterPosition])
            val isNextGroup = adapterPosition == adapter.items.size - 1 || (
                    adapter.items[adapterPosition] is DealDataFieldItem &&
                            groupId(adapter.items.getOrNull(adapterPosition + 1)) != groupId(adapter.items[adapterPosition])
                    )

            with(outRect) {
                left = view.dip(leftPadding)
                // Position 0 always gets 0. Any other row gets topPadding when it is alone in its
                // group or follows a row from a different group.
                top = view.dip(if (adapterPosition == 0 || (!isSingleInGroup && !isPreviousGroup)) 0 else topPadding)
                right = view.dip(rightPadding)
                // Bottom padding goes to a row that is alone in its group or ends one, which
                // always includes the last row.
                bottom = view.dip(if (isSingleInGroup || isNextGroup) bottomPadding else 0)
            }
        }

        // Rows are compared only by field.groupId.
        private fun groupId(item: Any?) = (item as DealDataFieldItem).field.groupId
    }

    /**
     * Give the 0..10 range and the step of 10 behind the 0% to 100% probability rows.
     */
    private companion object {
        const val PROBABILITY_START = 0
        const val PROBABILITY_END = 10
        const val PROBABILITY_STEP = 10

        /**
         * Each sheet is shown under its own fragment tag, so the fragment manager keeps them
         * apart.
         */
        const val TAG_PRIVACY_TYPES = "tag:privacy_types"
        const val TAG_PIPELINES = "tag:pipelines"
        const val TAG_STAGES = "tag:stages"
        const val TAG_PROBABILITIES = "tag:probabilities"
        const val TAG_FIELD_MODIFIERS = "tag:field_modifiers"
        const val TAG_FIELD_VALUES = "tag:field_values"
        const val TAG_USERS = "tag:users"
        const val TAG_COUNTRIES = "tag:countries"
    }
}

// Holds a value that must be set before it is read and runs [onSet] on every assignment.
private inline fun <T : Any> notNull(crossinline onSet: (T) -> Unit): ReadWriteProperty<Any?, T> =
    object : ReadWriteProperty<Any?, T> {
        // Starts null, and setValue only accepts non-null values, so only reads before the first
        // assignment can fail.
        private var value: T? = null

        // Reading before bindViews or onCreateOptionsMenu has assigned the property throws
        // IllegalStateException naming the property.
        override fun getValue(thisRef: Any?, property: KProperty<*>): T =
            value ?: throw IllegalStateException("Property ${property.name} should be initialized before get.")

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
            // The value is stored before onSet runs, so the property is already readable while its
            // setup block executes.
            this.value = value
            // onSet runs on every assignment, even a repeated one with the same object, so the
            // setup subscriptions are created again each time.
            onSet(value)
        }
    }
