/*
 * Binds the lead board screen to a stream of immutable ViewModel snapshots and turns widget input
 * back into UiEvent values. Each widget or dialog subscribes to `states`, picks the fields it
 * needs and filters them with `distinctUntilChanged`, so it reacts only when those fields change;
 * user actions are pushed into `uiEvents`. Every subscription goes into `disposeBag`, and most are
 * made inside `bindViews`, either directly or through the `didSet` blocks that run when it assigns
 * a view. The dialogs are created once per `bindViews` call and are shown or hidden purely by
 * boolean visibility flags in the model. Their cancel listeners report back so the model can clear
 * those flags.
 */
package com.prilelin.client.features.workflowleads

import android.app.AlertDialog
import android.content.Context
import android.content.getCardFieldIcon
import android.content.getLeadSortTypeLabel
import android.graphics.Color
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleOwner
import com.google.android.material.snackbar.Snackbar
import com.hannesdorfmann.adapterdelegates4.dsl.adapterDelegate
import com.jakewharton.rxbinding3.view.clicks
import com.jakewharton.rxbinding3.view.visibility
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.HasMenu
import com.prilelin.client.common.platform.didSet
import com.prilelin.client.common.platform.form.FormAdapter
import com.prilelin.client.common.platform.form.delegates.CheckableFilterItemDelegate
import com.prilelin.client.common.platform.form.delegates.ChoosableItemDelegate
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.common.platform.recyclerview.adapters.IconedTextAdapter
import com.prilelin.client.common.platform.recyclerview.adapters.OptionsMenuItem
import com.prilelin.client.common.platform.recyclerview.adapters.PipelineLostReasonItem
import com.prilelin.client.common.platform.recyclerview.adapters.SimpleTextAdapter
import com.prilelin.client.common.platform.recyclerview.adapters.SortTypeItem
import com.prilelin.client.common.platform.recyclerview.adapters.WorkflowContactTypeItem
import com.prilelin.client.common.platform.recyclerview.adapters.WorkflowStageItem
import com.prilelin.client.common.platform.recyclerview.decorations.CommonListPaddingDecoration
import com.prilelin.client.common.platform.ui.ListBottomDialogFragment
import com.prilelin.client.common.vendor.mvicore.MviCoreView
import com.prilelin.client.domain.entities.ContactEntity
import com.prilelin.client.domain.entities.PipelineLostReasonEntity
import com.prilelin.client.domain.entities.SortType
import com.prilelin.client.domain.entities.TagEntity
import com.prilelin.client.domain.entities.UserEntity
import com.prilelin.client.domain.entities.WorkflowContactType
import com.prilelin.client.domain.entities.WorkflowFieldEntity
import com.prilelin.client.domain.entities.WorkflowLeadsDataEntity
import com.prilelin.client.domain.entities.WorkflowStageEntity
import com.prilelin.client.domain.errors.AppError
import com.prilelin.client.dragboard.BoardView
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.withLatestFrom
import kotlinx.collections.equalTo

/**
 * Takes the host activity only to hand it to the toolbar delegate; the fragment manager is kept
 * because every bottom dialog is shown through it.
 */
internal class WorkflowLeadsView(
    activity: AppCompatActivity,
    private val fragmentManager: FragmentManager
) : MviCoreView<WorkflowLeadsView.UiEvent, WorkflowLeadsView.ViewModel>(), HasMenu {

    /**
     * The current error snackbar, kept so a newer error or a cleared error can dismiss it.
     */
    private var notificationsError: Snackbar? = null

    /**
     * Kept so a second "exit successful" snackbar is not stacked on one that is still showing, and
     * so onPause can dismiss it.
     */
    private var notificationsExitWorkflowSuccessful: Snackbar? = null

    /**
     * Held so a later `wantRemoveFromWorkflow == false` state or onDestroy can dismiss the
     * confirmation dialog.
     */
    private var removeFromWorkflowDialog: AlertDialog? = null

    /**
     * Assignment goes through WorkflowLeadsViewToolbarProperty, which is given the activity and
     * this view.
     */
    private var toolbar: Any by WorkflowLeadsViewToolbarProperty(activity, this)

    /**
     * The didSet block receives the assigned image view; the icon is rebound only when the
     * selected workflow colour string changes.
     */
    private var iconWorkflow: ImageView by didSet { view ->
        states.map { it.selectedWorkflowColor }
            .distinctUntilChanged()
            .subscribe(WorkflowIconBinder(view))
            .addTo(disposeBag)
    }

    /**
     * Shows the selected workflow name, updated only when the name differs from the previous
     * state.
     */
    private var textWorkflowName: TextView by didSet { view ->
        states.map { it.selectedWorkflowName }
            .distinctUntilChanged()
            .subscribe { view.text = it }
            .addTo(disposeBag)
    }

    /**
     * Tapping the stuck-contacts text opens the same filters dialog that the filters flag
     * controls.
     */
    private var textStuckContacts: TextView by didSet { view ->
        view.clicks()
            .map { UiEvent.ShowFiltersClicked }
            .subscribe(uiEvents)
            .addTo(disposeBag)
    }

    /**
     * The whole group follows `stuck`; with rxbinding's `visibility()` a false value hides it as
     * GONE, so it takes no space.
     */
    private var groupFiltersStuckContacts: Group by didSet { group ->
        states.map { it.stuck }
            .distinctUntilChanged()
            .subscribe(group.visibility())
            .addTo(disposeBag)
    }

    /**
     * Configures the drag board once and wires two separate streams: one rebuilds the columns, the
     * other only scrolls.
     */
    private var boardLeads: BoardView by didSet { boardLeads ->

        boardLeads.apply {
            // Snapping is turned on for dragging, landscape and plain scrolling alike, with the
            // snapped column centred.
            setSnapToColumnWhenDragging(true)
            setSnapToColumnInLandscape(true)
            setSnapToColumnsWhenScrolling(true)
            setColumnSnapPosition(BoardView.ColumnSnapPosition.CENTER)

            // Focus changes and drops into another column go out through the package's listener,
            // which reads the dropped lead back from the target column's adapter.
            setBoardListener(WorkflowLeadsBoardListener(boardLeads, this@WorkflowLeadsView))
        }

        // rebuild the columns when the board content changes
        states.distinctUntilChanged { s1, s2 ->
            s1.leads == s2.leads && s1.workflowFields == s2.workflowFields && s1.expandedLeads == s2.expandedLeads
        }
            .subscribe(WorkflowLeadsBoardRenderer(boardLeads, this@WorkflowLeadsView))
            .addTo(disposeBag)

        // Only a change of `lastFocusedColumn` scrolls the board, so content updates do not jump
        // the view; the first state always passes the filter and sets the initial column.
        states.distinctUntilChanged { s1, s2 -> s1.lastFocusedColumn == s2.lastFocusedColumn }
            .subscribe { boardLeads.scrollToColumn(it.lastFocusedColumn, false) }
            .addTo(disposeBag)
    }

    /**
     * The loading overlay follows `isLoading`; when false it is hidden with rxbinding's default
     * GONE.
     */
    private var viewProgress: View by didSet { view ->
        states.map { it.isLoading }
            .distinctUntilChanged()
            .subscribe(view.visibility())
            .addTo(disposeBag)
    }

    /**
     * Inflates without attaching to the container, as the fragment host attaches the returned view
     * itself.
     */
    override fun createView(inflater: LayoutInflater, container: ViewGroup?): View =
        inflater.inflate(R.layout.fragment_workflow_leads, container, false)

    /**
     * Each assignment below triggers that property's didSet block, so the state subscriptions
     * exist only after this runs; it must be called before states are expected to reach the
     * widgets.
     */
    override fun bindViews(rootView: View) {
        toolbar = rootView.findViewById(R.id.toolbar_workflowleads)
        iconWorkflow = rootView.findViewById(R.id.imageview_workflowleads_icon)
        textWorkflowName = rootView.findViewById(R.id.textview_workflowleads_name)
        textStuckContacts = rootView.findViewById(R.id.textview_workflowleads_stuck_contacts)
        groupFiltersStuckContacts = rootView.findViewById(R.id.group_workflowleads_filters_stuck_contacts)
        boardLeads = rootView.findViewById(R.id.boardview_workflowleads)
        viewProgress = rootView.findViewById(R.id.view_workflowleads_loading)

        // Snackbars need the root view as their anchor, so this gets the view rather than a
        // context.
        configureNotifications(rootView)

        // Each configure call builds its own dialog and subscriptions, so calling bindViews twice
        // would create a second set.
        rootView.context.let { context ->
            configureRemovingContactFromWorkflow(context)
            configureFiltersDialog(context)
            configureFieldsDialog(context)
            configureContactTypesDialog(context)
            configureOptionsMenu(context)
            configureSortTypesDialog(context)
            configureStagesDialog(context)
            configureLostReasonsDialog(context)
        }
    }

    /**
     * Inflates the board menu, then gives the fields item a custom action view.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_workflows_board, menu)

        // With an action view the item is drawn by that view, so the click is handled by a
        // listener on the view and forwarded as ShowFieldsClicked.
        menu.findItem(R.id.menuitem_fields).also {
            it.setActionView(R.layout.view_fields_button)
            it.actionView?.setOnClickListener {
                uiEvents.accept(UiEvent.ShowFieldsClicked)
            }
        }
    }

    /**
     * Both snackbars are indefinite, so they are dismissed when the screen pauses. Because the
     * error stream reacts only to a changed error, the same error is not shown again on resume.
     */
    override fun onPause(owner: LifecycleOwner) {
        notificationsError?.dismiss()
        notificationsError = null

        notificationsExitWorkflowSuccessful?.dismiss()
        notificationsExitWorkflowSuccessful = null
    }

    /**
     * A dialog still showing when the screen is destroyed would outlive its window, so it is
     * dismissed after the base cleanup.
     */
    override fun onDestroy(owner: LifecycleOwner) {
        super.onDestroy(owner)
        removeFromWorkflowDialog?.dismiss()
        removeFromWorkflowDialog = null
    }

    /**
     * Wires the two snackbars, the error message and the confirmation after a lead leaves the
     * workflow, each driven by its own model field.
     */
    private fun configureNotifications(view: View) {
        states.distinctUntilChanged { s1, s2 -> s1.error == s2.error }
            .subscribe { model ->
                val error = model.error
                // A snackbar is shown only when the view is on screen; a new error that arrives
                // while one is still shown replaces it. In every other case the current one is
                // dismissed. The stream reacts only when `error` changes, so an error dropped
                // because the view was hidden is not retried until a different error comes.
                if (error != null && view.isShown) {
                    // An AppError supplies its own text; any other Throwable falls back to a
                    // generic string resource.
                    val message = if (error is AppError) {
                        error.messageError
                    } else {
                        view.resources.getString(R.string.something_went_wrong_error)
                    }
                    // The previous snackbar is dismissed first so only one error is on screen at a
                    // time.
                    notificationsError?.dismiss()
                    notificationsError = Snackbar.make(view, message, Snackbar.LENGTH_INDEFINITE)
                        .also { it.show() }
                } else {
                    notificationsError?.dismiss()
                    notificationsError = null
                }
            }
            .addTo(disposeBag)

        // Reacts only to flips of the flag. On true it shows the message with `contactName` if the
        // view is visible and no such snackbar is already shown; any other case, including true
        // while hidden, dismisses it.
        states.distinctUntilChanged { s1, s2 -> s1.exitWorkflowSuccessfulVisible == s2.exitWorkflowSuccessfulVisible }
            .subscribe { model ->
                if (model.exitWorkflowSuccessfulVisible && view.isShown &&
                    notificationsExitWorkflowSuccessful?.isShown != true) {
                    // The contact name is formatted into the string resource as read from the same
                    // state.
                    val messageExitWorkflowSuccessful = view.resources.getString(R.string.exit_workflow_successful_message, model.contactName)
                    notificationsExitWorkflowSuccessful = Snackbar.make(view, messageExitWorkflowSuccessful, Snackbar.LENGTH_INDEFINITE)
                        .also { it.show() }
                } else {
                    // Clearing the reference lets the next true value create a fresh snackbar.
                    notificationsExitWorkflowSuccessful?.dismiss()
                    notificationsExitWorkflowSuccessful = null
                }
            }.addTo(disposeBag)
    }

    /**
     * Shows a confirmation dialog each time `wantRemoveFromWorkflow` turns true and dismisses it
     * when it turns false. Proceed sends RemovingFromWorkflowConfirmed; both the cancel button and
     * back or outside cancellation send RemovingFromWorkflowCanceled, so the model learns the
     * outcome in every case.
     */
    private fun configureRemovingContactFromWorkflow(context: Context) {
        states.distinctUntilChanged { s1, s2 -> s1.wantRemoveFromWorkflow == s2.wantRemoveFromWorkflow }
            .subscribe { model ->
                removeFromWorkflowDialog = if (model.wantRemoveFromWorkflow) {
                    // The message embeds the selected workflow name from the state that raised the
                    // flag; later name changes do not update an open dialog.
                    AlertDialog.Builder(context)
                        .setTitle(R.string.remove_from_workflow)
                        .setMessage(context.getString(R.string.remove_from_workflow_confirm_message, model.selectedWorkflowName))
                        .setPositiveButton(R.string.proceed) { _, _ ->
                            uiEvents.accept(UiEvent.RemovingFromWorkflowConfirmed)
                        }
                        .setNegativeButton(android.R.string.cancel) { _, _ ->
                            uiEvents.accept(UiEvent.RemovingFromWorkflowCanceled)
                        }
                        .setOnCancelListener { uiEvents.accept(UiEvent.RemovingFromWorkflowCanceled) }
                        .show()
                } else {
                    // The `let`-free branch still dismisses before clearing the field, since the
                    // assignment replaces the only reference.
                    removeFromWorkflowDialog?.dismiss()
                    null
                }
            }
            .addTo(disposeBag)
    }

    /**
     * Builds the filters sheet with four rows: sort, assigned to, tags and the stuck switch. Each
     * row's clicks map to a UiEvent and its displayed value is fed from the state.
     */
    private fun configureFiltersDialog(context: Context) {
        val filtersDialog = ListBottomDialogFragment()
        filtersDialog.setTitle(context.getString(R.string.filters))
        filtersDialog.addItemDecoration(CommonListPaddingDecoration(16, 0))

        // The form adapter is added to the dispose bag so it is disposed together with the other
        // subscriptions.
        FormAdapter().also {
            it.addTo(disposeBag)
            it.addDelegate(
                ChoosableItemDelegate(
                    label = context.getString(R.string.sort),
                    endIcon = ContextCompat.getDrawable(context, R.drawable.ic_right_arrow_borderles_grey),
                    hintText = context.getString(R.string.sort)
                )
                    .configureSortTypeItem(context)
            )
            it.addDelegate(
                ChoosableItemDelegate(
                    label = context.getString(R.string.assigned_to),
                    endIcon = ContextCompat.getDrawable(context, R.drawable.ic_right_arrow_borderles_grey),
                    hintText = context.getString(R.string.assigned_to)
                )
                    .configureAssignedToItem()
            )
            it.addDelegate(
                ChoosableItemDelegate(
                    label = context.getString(R.string.tags),
                    endIcon = ContextCompat.getDrawable(context, R.drawable.ic_right_arrow_borderles_grey),
                    hintText = context.getString(R.string.tags)
                )
                    .configureTagsItem()
            )
            // The stuck row is a checkable item whose state is bound both ways; see
            // configureStuckItem.
            it.addDelegate(
                CheckableFilterItemDelegate(
                    label = context.getString(R.string.stuck)
                )
                    .configureStuckItem()
            )
            filtersDialog.setAdapter(it)
        }

        // Shows or hides the sheet from `filtersVisible`. The `isVisible` checks keep an already
        // open sheet from being shown twice and a closed one from being dismissed.
        states.map { it.filtersVisible }
            .distinctUntilChanged()
            .subscribe {
                // Only a changed flag arrives here, so a sheet closed while the flag stays true
                // would not reopen; the cancel listener below exists so the model can reset it.
                when {
                    it && !filtersDialog.isVisible -> filtersDialog.show(fragmentManager, TAG_FILTERS)
                    !it && filtersDialog.isVisible -> filtersDialog.dismiss()
                }
            }
            .addTo(disposeBag)


        // User dismissal is reported as FiltersHidden so the model can set `filtersVisible` back
        // to false.
        filtersDialog.setCancelListener {
            uiEvents.accept(UiEvent.FiltersHidden)
        }
    }

    /**
     * Builds the card-fields sheet: one switch row per field, fed from `cardFieldItems` and
     * reporting each toggle as FieldsVisibilityChanged.
     */
    private fun configureFieldsDialog(context: Context) {
        val fieldsDialog = ListBottomDialogFragment()
        fieldsDialog.setTitle(context.getString(R.string.card_fields))
        fieldsDialog.addItemDecoration(CommonListPaddingDecoration(16, 0))

        // The delegate matches CardFieldItem entries in the list of items, inflating
        // item_card_field for each.
        HeterogeneousAdapter().apply {
            addDelegate(
                adapterDelegate<CardFieldItem, HeterogeneousAdapter.Item>(R.layout.item_card_field) {
                    val imageview = findViewById<ImageView>(R.id.imageview_itemcardfield_icon)
                    val switch = findViewById<SwitchCompat>(R.id.switch_itemcardfield_value)

                    switch.setOnClickListener {
                        // Sends `isChecked` as read when the click listener runs, after the toggle.
                        uiEvents.accept(UiEvent.FieldsVisibilityChanged(item.field, switch.isChecked))
                    }

                    // Binding sets the switch from `enabled` in the entity, so the model rather
                    // than the switch holds the truth after each new list.
                    bind {
                        imageview.setImageDrawable(context.getCardFieldIcon(item.field.fieldName ?: ""))
                        switch.text = item.field.fieldName
                        switch.isChecked = item.field.enabled
                    }
                }
            )

            // submit data
            states.distinctUntilChanged { s1, s2 -> s1.cardFieldItems equalTo s2.cardFieldItems }
                .subscribe { model ->
                    accept(model.cardFieldItems)
                }
                .addTo(disposeBag)

            // The adapter is set on the sheet once; later lists reach it through `accept`, not by
            // replacing the adapter.
            fieldsDialog.setAdapter(this)
        }

        // Same show and hide rule as the filters sheet, keyed on `fieldsVisible`.
        states.map { it.fieldsVisible }
            .distinctUntilChanged()
            .subscribe {
                when {
                    it && !fieldsDialog.isVisible -> fieldsDialog.show(fragmentManager, TAG_FIELDS)
                    !it && fieldsDialog.isVisible -> fieldsDialog.dismiss()
                }
            }
            .addTo(disposeBag)

        // Reports a user dismissal as FieldsHidden so the model can clear `fieldsVisible`.
        fieldsDialog.setCancelListener {
            uiEvents.accept(UiEvent.FieldsHidden)
        }
    }

    /**
     * Tapping the sort row sends SortTypeClicked; the row's value is the label for the current
     * sort type, pushed only when the label text changes.
     */
    private fun ChoosableItemDelegate.configureSortTypeItem(context: Context) = apply {
        clicks.map { UiEvent.SortTypeClicked }
            .subscribe(uiEvents)
            .addTo(disposeBag)

        states.map {
            context.getLeadSortTypeLabel(it.sortType)
        }
            .distinctUntilChanged()
            .subscribe(values)
            .addTo(disposeBag)
    }

    /**
     * The row text is all assigned users' full names joined with the default ", " separator; two
     * users "X Y" and "Z W" give "X Y, Z W", and no users gives an empty string.
     */
    private fun ChoosableItemDelegate.configureAssignedToItem() = apply {
        clicks.map { UiEvent.AssignedToClicked }
            .subscribe(uiEvents)
            .addTo(disposeBag)

        states.map {
            it.assignedTo.joinToString { it.fullName }
        }
            .distinctUntilChanged()
            .subscribe(values)
            .addTo(disposeBag)
    }

    /**
     * Null or empty tag names are dropped before joining, so names ["a", null, "", "b"] display as
     * "a, b".
     */
    private fun ChoosableItemDelegate.configureTagsItem() = apply {
        clicks.map { UiEvent.TagsClicked }
            .subscribe(uiEvents)
            .addTo(disposeBag)

        states.map {
            it.tags.map { it.tagName }.filterNot { it.isNullOrEmpty() }.joinToString()
        }
            .distinctUntilChanged()
            .subscribe(values)
            .addTo(disposeBag)
    }

    /**
     * Two-way binding for the stuck switch. User values are paired with the latest state, and any
     * value already equal to `state.stuck` is dropped, so writing the model's value back into
     * `values` cannot produce a StuckChanged event.
     */
    private fun CheckableFilterItemDelegate.configureStuckItem() = apply {
        // Example: with `stuck == false`, checking the switch emits true, which differs and sends
        // StuckChanged(true); when the model then pushes true back, true equals `stuck` and
        // nothing is sent. Before the first state, withLatestFrom emits nothing.
        values.distinctUntilChanged()
            .withLatestFrom(states)
            .filter { (checked, state) -> checked != state.stuck }
            .map { (checked, _) -> UiEvent.StuckChanged(checked) }
            .subscribe(uiEvents)
            .addTo(disposeBag)

        // Keeps the switch in step with the model, including changes not made through this switch.
        states.map { it.stuck }
            .distinctUntilChanged()
            .subscribe(values)
            .addTo(disposeBag)
    }

    /**
     * Builds the "add contact" sheet with one row per WorkflowContactType; choosing one sends
     * ContactTypeChosen with that type.
     */
    private fun configureContactTypesDialog(context: Context) {
        ListBottomDialogFragment().let { fragment ->
            fragment.addItemDecoration(CommonListPaddingDecoration(16, 0))

            // The rows are fixed, built once in the enum's declaration order; the exhaustive
            // `when` gives each of the three types its own label.
            SimpleTextAdapter<WorkflowContactTypeItem>().let { adapter ->
                val items = WorkflowContactType.values().map { type ->
                    val text = when (type) {
                        WorkflowContactType.Existing -> context.getString(R.string.existing_contact)
                        WorkflowContactType.Person -> context.getString(R.string.new_person)
                        WorkflowContactType.Company -> context.getString(R.string.new_company)
                    }
                    WorkflowContactTypeItem(type, text)
                }
                adapter.acceptItems(items)
                adapter.setItemClickListener {
                    uiEvents.accept(UiEvent.ContactTypeChosen(it.type))
                }

                fragment.setAdapter(adapter)
            }

            // Shows or hides the sheet from `contactTypesVisible` with the same `isVisible` guards
            // as the other sheets.
            states.map { it.contactTypesVisible }
                .distinctUntilChanged()
                .subscribe {
                    when {
                        it && !fragment.isVisible -> fragment.show(fragmentManager, TAG_ADD_CONTACT)
                        !it && fragment.isVisible -> fragment.dismiss()
                    }
                }
                .addTo(disposeBag)

            // Cancelling reports ContactTypesHidden so the model can clear the flag.
            fragment.setCancelListener { uiEvents.accept(UiEvent.ContactTypesHidden) }
        }
    }

    /**
     * Builds the per-lead options sheet with four fixed actions, each identified by an id constant
     * and mapped to one UiEvent on click.
     */
    private fun configureOptionsMenu(context: Context) {
        ListBottomDialogFragment().let { dialog ->
            IconedTextAdapter<OptionsMenuItem>().let { adapter ->
                val optionsMenuItems = listOf(
                    OptionsMenuItem(ID_MENU_ITEM_MOVE_TO_STAGE, text = context.resources.getString(R.string.move_to_stage)),
                    OptionsMenuItem(ID_MENU_ITEM_WON, text = context.resources.getString(R.string.exit_successful)),
                    OptionsMenuItem(ID_MENU_ITEM_LOST, text = context.resources.getString(R.string.exit_unsuccessful)),
                    OptionsMenuItem(
                        ID_MENU_ITEM_DELETE,
                        text = context.resources.getString(R.string.remove_from_workflow),
                        textColor = R.color.cpv_text_error
                    )
                )
                // The remove action is given the error text colour to set it apart from the
                // others.
                adapter.acceptItems(optionsMenuItems)

                adapter.setItemClickListener {
                    // Any menuId other than the four constants throws IllegalArgumentException
                    // instead of sending an event.
                    uiEvents.accept(
                        when (it.menuId) {
                            ID_MENU_ITEM_MOVE_TO_STAGE -> UiEvent.ShowStagesClicked
                            ID_MENU_ITEM_WON -> UiEvent.ExitSuccessfulClicked
                            ID_MENU_ITEM_LOST -> UiEvent.ExitUnsuccessfulClicked
                            ID_MENU_ITEM_DELETE -> UiEvent.RemoveFromWorkflowClicked
                            else -> throw IllegalArgumentException()
                        }
                    )
                }

                // The decoration is added after the adapter here; the padding values match the
                // other sheets.
                dialog.setAdapter(adapter)
                dialog.addItemDecoration(CommonListPaddingDecoration(16, 0))
            }

            // Shows or hides the options sheet from `optionsMenuVisible`.
            states.map { it.optionsMenuVisible }
                .distinctUntilChanged()
                .subscribe {
                    when {
                        it && !dialog.isVisible -> dialog.show(fragmentManager, TAG_OPTIONS_MENU)
                        !it && dialog.isVisible -> dialog.dismiss()
                    }
                }
                .addTo(disposeBag)

            // Cancelling sends OptionsMenuCanceled so the model can clear the flag.
            dialog.setCancelListener { uiEvents.accept(UiEvent.OptionsMenuCanceled) }
        }
    }

    /**
     * Builds the sort choice sheet listing every SortType in declaration order with the same
     * labels as the filters row; a tap sends SortTypeChanged.
     */
    private fun configureSortTypesDialog(context: Context) {
        ListBottomDialogFragment().let { fragment ->
            fragment.setTitle(context.getString(R.string.sort))

            SimpleTextAdapter<SortTypeItem>().let { adapter ->
                val items = SortType.entries.map {
                    SortTypeItem(it, context.getLeadSortTypeLabel(it))
                }
                adapter.acceptItems(items)
                adapter.setItemClickListener {
                    uiEvents.accept(UiEvent.SortTypeChanged(it.type))
                }

                fragment.setAdapter(adapter)
            }

            // Shows or hides the sort sheet from `sortTypesVisible`.
            states.map { it.sortTypesVisible }
                .distinctUntilChanged()
                .subscribe {
                    when {
                        it && !fragment.isVisible -> fragment.show(fragmentManager, TAG_SORT_TYPES)
                        !it && fragment.isVisible -> fragment.dismiss()
                    }
                }
                .addTo(disposeBag)

            // Cancelling sends SortTypesHidden so the model can clear the flag.
            fragment.setCancelListener { uiEvents.accept(UiEvent.SortTypesHidden) }
        }
    }

    /**
     * Builds the stage picker for moving a lead. Its rows come from `stages`, and a tap sends
     * StageSelected with the stage entity.
     */
    private fun configureStagesDialog(context: Context) {
        ListBottomDialogFragment().let { fragment ->
            fragment.setTitle(context.getString(R.string.select_stage))

            // Unlike the fixed sheets, a new adapter is built and set each time the stage list
            // differs by equality, so the picker always lists the current stages.
            states.map { it.stages }
                .distinctUntilChanged()
                .subscribe { stages ->
                    SimpleTextAdapter<WorkflowStageItem>().let { adapter ->
                        val items = stages.map {
                            WorkflowStageItem(it, it.name)
                        }

                        adapter.acceptItems(items)
                        adapter.setItemClickListener {
                            uiEvents.accept(UiEvent.StageSelected(it.stage))
                        }

                        fragment.setAdapter(adapter)
                    }
                }
                .addTo(disposeBag)

            // Shows or hides the stage picker from `stagesVisible`.
            states.map { it.stagesVisible }
                .distinctUntilChanged()
                .subscribe {
                    when {
                        it && !fragment.isVisible -> fragment.show(fragmentManager, TAG_STAGES)
                        !it && fragment.isVisible -> fragment.dismiss()
                    }
                }
                .addTo(disposeBag)

            // Cancelling sends StagesHidden so the model can clear the flag.
            fragment.setCancelListener { uiEvents.accept(UiEvent.StagesHidden) }
        }
    }

    /**
     * Builds the lost reason picker, rebuilt like the stage picker whenever `lostReasons` changes;
     * a tap sends LostReasonChosen with the reason entity.
     */
    private fun configureLostReasonsDialog(context: Context) {
        ListBottomDialogFragment().let { fragment ->
            fragment.setTitle(context.getString(R.string.select_lost_reason))

            states.map { it.lostReasons }
                .distinctUntilChanged()
                .subscribe { reasons ->
                    SimpleTextAdapter<PipelineLostReasonItem>().let { adapter ->
                        val items = reasons.map {
                            PipelineLostReasonItem(it, it.text)
                        }

                        adapter.acceptItems(items)
                        adapter.setItemClickListener {
                            uiEvents.accept(UiEvent.LostReasonChosen(it.lostReason))
                        }

                        fragment.setAdapter(adapter)
                    }
                }
                .addTo(disposeBag)

            // Shows or hides the lost reason picker from `lostReasonsVisible`.
            states.map { it.lostReasonsVisible }
                .distinctUntilChanged()
                .subscribe {
                    when {
                        it && !fragment.isVisible -> fragment.show(fragmentManager, TAG_PIPELINE_LOST_REASONS)
                        !it && fragment.isVisible -> fragment.dismiss()
                    }
                }
                .addTo(disposeBag)

            // Cancelling sends LostReasonsHidden so the model can clear the flag.
            fragment.setCancelListener { uiEvents.accept(UiEvent.LostReasonsHidden) }
        }
    }

    /**
     * Wraps a field for the heterogeneous list; as a data class, two items are equal when their
     * fields are equal.
     */
    data class CardFieldItem(val field: WorkflowFieldEntity) : HeterogeneousAdapter.Item

    /**
     * Every action this view can report. Objects carry no data, and classes carry the entity or
     * position the model needs to act on.
     */
    sealed class UiEvent {
        object BackClicked : UiEvent()
        class ContactClicked(val contact: ContactEntity) : UiEvent()
        object AssignedToClicked : UiEvent()
        object TagsClicked : UiEvent()
        object ShowFiltersClicked : UiEvent()
        object ShowFieldsClicked : UiEvent()
        object FiltersHidden : UiEvent()
        object FieldsHidden : UiEvent()
        class StuckChanged(val stuck: Boolean) : UiEvent()
        class FieldsVisibilityChanged(val field: WorkflowFieldEntity, val visible: Boolean) : UiEvent()
        object ContactTypesHidden : UiEvent()
        class ContactTypeChosen(val type: WorkflowContactType) : UiEvent()
        class ChangeWorkflowStage(val lead: ContactEntity, val newStagePosition: Int) : UiEvent()
        class AddContactClicked(
            val stage: WorkflowStageEntity,
            val stagePosition: Int
        ) : UiEvent()
        class LoadMoreLeadsRequested(val stage: WorkflowStageEntity, val stagePosition: Int) : UiEvent()
        class FocusedColumnChanged(val focusedColumn: Int) : UiEvent()
        class OptionsMenuClicked(val stage: WorkflowStageEntity, val contact: ContactEntity) : UiEvent()
        class ExpandedLeadsChanged(val lead: ContactEntity, val isExpanded: Boolean) : UiEvent()
        class EmailClicked(val email: String) : UiEvent()
        object OptionsMenuCanceled : UiEvent()
        object ShowStagesClicked : UiEvent()
        object StagesHidden : UiEvent()
        class StageSelected(val stage: WorkflowStageEntity) : UiEvent()
        object ExitSuccessfulClicked : UiEvent()
        object ExitUnsuccessfulClicked : UiEvent()
        class LostReasonChosen(val reason: PipelineLostReasonEntity) : UiEvent()
        object LostReasonsHidden : UiEvent()
        object SortTypesHidden : UiEvent()
        object SortTypeClicked : UiEvent()
        class SortTypeChanged(val type: SortType) : UiEvent()
        object RemovingFromWorkflowConfirmed : UiEvent()
        object RemovingFromWorkflowCanceled : UiEvent()
        object RemoveFromWorkflowClicked : UiEvent()
    }

    /**
     * One immutable snapshot of the screen. Each binding above reads only its own fields, so a
     * change to one field touches only the widgets or dialogs that read it. The seven *Visible
     * flags each drive one sheet.
     */
    data class ViewModel(
        val contactName: String,
        val selectedWorkflowColor: String,
        val selectedWorkflowName: String,
        val exitWorkflowSuccessfulVisible: Boolean,
        val wantRemoveFromWorkflow: Boolean,
        val leads: List<WorkflowLeadsDataEntity>,
        val stages: List<WorkflowStageEntity>,
        val sortType: SortType,
        val assignedTo: List<UserEntity>,
        val tags: List<TagEntity>,
        val stuck: Boolean,
        val lostReasons: List<PipelineLostReasonEntity>,
        val cardFieldItems: List<HeterogeneousAdapter.Item>,
        val workflowFields: List<WorkflowFieldEntity>,
        val expandedLeads: List<ContactEntity>,
        val filtersVisible: Boolean,
        val fieldsVisible: Boolean,
        val contactTypesVisible: Boolean,
        val optionsMenuVisible: Boolean,
        val sortTypesVisible: Boolean,
        val stagesVisible: Boolean,
        val lostReasonsVisible: Boolean,
        val selectedStage: WorkflowStageEntity?,
        val lastStagePosition: Int,
        val lastFocusedColumn: Int,
        val isLoading: Boolean,
        val isLoadingMore: Boolean,
        val error: Throwable?
    )

    /**
     * Fragment tags name each sheet in the fragment manager, and the menu ids tie options rows to
     * their events in configureOptionsMenu.
     */
    private companion object {
        const val TAG_FILTERS = "tag:filters"
        const val TAG_FIELDS = "tag:fields"
        const val TAG_ADD_CONTACT = "tag:add_contact"
        const val TAG_OPTIONS_MENU = "tag:activity_options_menu"
        const val TAG_SORT_TYPES = "tag:sort_types"
        const val TAG_STAGES = "tag:lost_reason"
        const val TAG_PIPELINE_LOST_REASONS = "tag:lost_reasons"
        const val ID_MENU_ITEM_MOVE_TO_STAGE = "id:menu_item_move_to_stage"
        const val ID_MENU_ITEM_DELETE = "id:menu_item_delete"
        const val ID_MENU_ITEM_WON = "id:menu_item_won"
        const val ID_MENU_ITEM_LOST = "id:menu_item_lost"
    }
}
