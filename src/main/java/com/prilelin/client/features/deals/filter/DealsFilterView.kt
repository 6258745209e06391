/*
 * Renders a deals filter screen from a stream of ViewModel states and turns user input into
 * UiEvent values pushed to uiEvents. createView inflates the layout, then bindViews assigns the
 * views; each assignment goes through didSet, which at once wires that view's subscriptions, so
 * bindViews must run before any of these properties is read. The filter list shows form rows whose
 * text is fed from states and whose clicks map to UiEvents. Three bottom dialogs (pipelines,
 * statuses, sort types) open and close as visibility flags in state change, and report a Hidden
 * event when cancelled. Every subscription is added to disposeBag.
 */
package com.prilelin.client.features.deals.filter

import android.content.Context
import android.content.getDealSortTypeLabel
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.removeItemDecorations
import com.google.android.material.snackbar.Snackbar
import com.jakewharton.rxbinding3.appcompat.navigationClicks
import com.jakewharton.rxbinding3.view.visibility
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.form.FormAdapter
import com.prilelin.client.common.platform.form.delegates.CheckableFilterItemDelegate
import com.prilelin.client.common.platform.form.delegates.ChoosableItemDelegate
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.common.platform.recyclerview.adapters.SimpleTextAdapter
import com.prilelin.client.common.platform.recyclerview.adapters.SortTypeItem
import com.prilelin.client.common.platform.recyclerview.adapters.StatusItem
import com.prilelin.client.common.platform.recyclerview.decorations.FormListPaddingDecoration
import com.prilelin.client.common.platform.ui.ListBottomDialogFragment
import com.prilelin.client.common.vendor.mvicore.MviCoreView
import com.prilelin.client.domain.entities.DealStatusType
import com.prilelin.client.domain.entities.NewDealPipelineEntity
import com.prilelin.client.domain.entities.PipelineEntity
import com.prilelin.client.domain.entities.SortType
import com.prilelin.client.domain.entities.UserEntity
import com.prilelin.client.domain.errors.AppError
import com.prilelin.client.features.deals.newDealPipelineDelegate
import com.prilelin.client.features.deals.pipelineDelegate
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.withLatestFrom
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import com.prilelin.client.domain.entities.name

/**
 * activity receives the toolbar as its support action bar, and fragmentManager hosts the three
 * bottom dialogs.
 */
class DealsFilterView(
    activity: AppCompatActivity,
    private val fragmentManager: FragmentManager
) : MviCoreView<DealsFilterView.UiEvent, DealsFilterView.ViewModel>() {

    /**
     * Setting the toolbar makes it the activity's action bar and maps each navigation click to
     * BackClicked.
     */
    private var toolbar: Toolbar by didSet {
        activity.setSupportActionBar(this)
        navigationClicks()
            .map { UiEvent.BackClicked }
            .subscribe(uiEvents)
            .addTo(disposeBag)
    }
    /**
     * Existing decorations are removed first, so the padding decoration is added only once per
     * assignment; a null itemAnimator turns off item animations for the full rebinds below.
     */
    private var listFilters: RecyclerView by didSet {
        removeItemDecorations()
        itemAnimator = null
        addItemDecoration(FormListPaddingDecoration)
        val formAdapter = FormAdapter()
        // FormAdapter is a Disposable here, so it is released together with the other
        // subscriptions.
        formAdapter.addTo(disposeBag)
        // The five row delegates are built and wired once; the subscription below only decides
        // which of them are in the adapter.
        val sortTypeItem = configureSortTypeItem(
            ChoosableItemDelegate(
                label = context.getString(R.string.sort),
                endIcon = ContextCompat.getDrawable(context, R.drawable.ic_right_arrow_borderles_grey),
                hintText = context.getString(R.string.sort)
            ),
            context
        )
        val assignedToItem = configureAssignedToItem(
            ChoosableItemDelegate(
                label = context.getString(R.string.assigned_to),
                endIcon = ContextCompat.getDrawable(context, R.drawable.ic_right_arrow_borderles_grey),
                hintText = context.getString(R.string.assigned_to)
            ),
            context
        )
        val tagsItem = configureTagsItem(
            ChoosableItemDelegate(
                label = context.getString(R.string.tags),
                endIcon = ContextCompat.getDrawable(context, R.drawable.ic_right_arrow_borderles_grey),
                hintText = context.getString(R.string.tags)
            )
        )
        val stuckFilterItem = configureStuckItem(CheckableFilterItemDelegate(context.getString(R.string.stuck)))
        val statusItem = configureStatusItem(
            ChoosableItemDelegate(
                label = context.getString(R.string.status),
                endIcon = ContextCompat.getDrawable(context, R.drawable.ic_right_arrow_borderles_grey),
                hintText = context.getString(R.string.status)
            )
        )
        // Rows are rebuilt only when newPipelineSelected flips; other state changes reach the rows
        // through each delegate's own values subscription. With the flag true the order is Sort,
        // Assigned to, Tags, Stuck; with it false it is Assigned to, Status.
        states
            .distinctUntilChanged { currentState, newState ->
                currentState.newPipelineSelected == newState.newPipelineSelected
            }
            .subscribe { model ->
                formAdapter.clearDelegates()
                if (model.newPipelineSelected) {
                    formAdapter.addDelegate(sortTypeItem)
                }
                formAdapter.addDelegate(assignedToItem)
                if (model.newPipelineSelected) {
                    formAdapter.addDelegate(tagsItem)
                    formAdapter.addDelegate(stuckFilterItem)
                }
                if (!model.newPipelineSelected) {
                    formAdapter.addDelegate(statusItem)
                }
                // The delegate list was replaced wholesale, so the whole list has to be redrawn.
                formAdapter.notifyDataSetChanged()
            }
            .addTo(disposeBag)
        adapter = formAdapter
    }

    /**
     * The snackbar now on screen, or null when none is shown; both configureNotifications and
     * onPause dismiss it before dropping it.
     */
    private var notificationsError: Snackbar? = null
    /**
     * The loading group follows isLoading; the rxbinding visibility consumer shows it for true and
     * hides it as GONE for false.
     */
    private var groupProgress: Group by didSet {
        states
            .map { it.isLoading }
            .distinctUntilChanged()
            .subscribe(visibility())
            .addTo(disposeBag)
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup?): View {
        // attachToRoot is false because the caller attaches the returned view to the container.
        return inflater.inflate(R.layout.fragment_deals_filter, container, false)
    }

    override fun bindViews(rootView: View) {
        toolbar = rootView.findViewById(R.id.toolbar_dealsfilter)
        listFilters = rootView.findViewById(R.id.recyclerview_dealsfilter)
        groupProgress = rootView.findViewById(R.id.group_dealsfilter_loading)

        // The dialogs take rootView.context for their titles and labels.
        configureNotifications(rootView)
        configurePipelinesDialog(rootView.context)
        configureStatusesDialog(rootView.context)
        configureSortTypesDialog(rootView.context)
    }

    override fun onPause(owner: LifecycleOwner) {
        // Because errors pass a distinctUntilChanged on equality, an error already dismissed here
        // is not shown again after resume unless the state's error changes.
        notificationsError?.dismiss()
        notificationsError = null
    }

    /**
     * A new error shows an indefinite snackbar, in place of any showing, only when the view is on
     * screen. Every other path, including a cleared error, dismisses the current one.
     */
    private fun configureNotifications(view: View) {
        states
            .distinctUntilChanged { a, b -> a.error == b.error }
            .subscribe {
                val error = it.error
                // While the view is not on screen, a new error falls through to the dismiss path
                // and is not shown.
                if (error != null && view.isShown) {
                    // AppError supplies its own text; any other Throwable gets the generic
                    // something-went-wrong string.
                    val message = when (error) {
                        is AppError -> error.messageError
                        else -> view.resources.getString(R.string.something_went_wrong_error)
                    }
                    notificationsError?.dismiss()
                    notificationsError = Snackbar.make(view, message, Snackbar.LENGTH_INDEFINITE).apply { show() }
                    return@subscribe
                }
                notificationsError?.dismiss()
                notificationsError = null
            }
            .addTo(disposeBag)
    }

    private fun configurePipelinesDialog(context: Context) {
        val dialog = ListBottomDialogFragment()
        dialog.setTitle(context.getString(R.string.pipeline))
        states
            .map { it.pipelines }
            .distinctUntilChanged()
            .subscribe {
                // A fresh adapter is built for each distinct pipelines list. Its two delegates
                // send PipelineChanged for a PipelineEntity row and NewDealPipelineChanged for a
                // NewDealPipelineEntity row.
                val adapter = HeterogeneousAdapter()
                adapter.addDelegate(pipelineDelegate { uiEvents.accept(UiEvent.PipelineChanged(pipeline = it)) })
                adapter.addDelegate(newDealPipelineDelegate { uiEvents.accept(UiEvent.NewDealPipelineChanged(pipeline = it)) })
                adapter.accept(it)
                adapter.notifyDataSetChanged()
                dialog.setAdapter(adapter)
            }
            .addTo(disposeBag)
        states
            .map { it.pipelinesVisible }
            .distinctUntilChanged()
            .subscribe {
                // The isVisible checks keep show from running on a dialog already on screen and
                // dismiss from running on one that is not.
                if (it && !dialog.isVisible) dialog.show(
                    fragmentManager,
                    TAG_PIPELINES
                ) else if (!it && dialog.isVisible) dialog.dismiss()
            }
            .addTo(disposeBag)
        // Cancelling reports PipelinesHidden so the reducer can clear pipelinesVisible; while the
        // flag stays true, distinctUntilChanged suppresses any further true and the dialog would
        // not reopen.
        dialog.setCancelListener { uiEvents.accept(UiEvent.PipelinesHidden) }
    }

    private fun configureStatusesDialog(context: Context) {
        val dialog = ListBottomDialogFragment()
        dialog.setTitle(context.getString(R.string.status))

        val adapter = SimpleTextAdapter<StatusItem>()
        // One row per DealStatusType value; the label is its toString with only the first
        // character upper-cased, the same rule configureStatusItem uses, so dialog and row text
        // match.
        adapter.acceptItems(DealStatusType.values().map { StatusItem(it, it.toString().capitalize()) })
        adapter.setItemClickListener { uiEvents.accept(UiEvent.StatusChanged(it.status)) }
        dialog.setAdapter(adapter)
        states
            .map { it.statusesVisible }
            .distinctUntilChanged()
            .subscribe {
                if (it && !dialog.isVisible) dialog.show(fragmentManager, TAG_STATUSES)
                else if (!it && dialog.isVisible) dialog.dismiss()
            }
            .addTo(disposeBag)
        // As with the pipelines dialog, the Hidden event lets statusesVisible return to false so a
        // later true is emitted again.
        dialog.setCancelListener { uiEvents.accept(UiEvent.StatusesHidden) }
    }

    private fun configureSortTypesDialog(context: Context) {
        val dialog = ListBottomDialogFragment()
        dialog.setTitle(context.getString(R.string.sort))
        val adapter = SimpleTextAdapter<SortTypeItem>()
        // Labels come from getDealSortTypeLabel, the same function the sort row uses, so the
        // chosen entry and the row show the same text.
        adapter.acceptItems(SortType.entries.map { SortTypeItem(it, context.getDealSortTypeLabel(it)) })
        adapter.setItemClickListener { uiEvents.accept(UiEvent.SortTypeChanged(it.type)) }
        dialog.setAdapter(adapter)
        states
            .map { it.sortTypesVisible }
            .distinctUntilChanged()
            .subscribe {
                if (it && !dialog.isVisible) dialog.show(fragmentManager, TAG_SORT_TYPES)
                else if (!it && dialog.isVisible) dialog.dismiss()
            }
            .addTo(disposeBag)
        // Cancelling reports SortTypesHidden so sortTypesVisible can be reset and the dialog
        // opened again.
        dialog.setCancelListener { uiEvents.accept(UiEvent.SortTypesHidden) }
    }

    private fun configurePipelineItem(
        choosableItem: ChoosableItemDelegate
    ) = choosableItem.apply {
        clicks
            .map { UiEvent.PipelineClicked }
            .subscribe(uiEvents)
            .addTo(disposeBag)
        states
            .map { it.newPipeline?.name ?: it.pipeline?.name ?: "" }
            .distinctUntilChanged()
            .subscribe(values)
            .addTo(disposeBag)
    }

    private fun configureStatusItem(
        choosableItem: ChoosableItemDelegate
    ) = choosableItem.apply {
        clicks
            .map { UiEvent.StatusClicked }
            .subscribe(uiEvents)
            .addTo(disposeBag)
        // A null status shows as an empty string, which leaves the row's hint text in place.
        states
            .map { it.status?.toString()?.capitalize() ?: "" }
            .distinctUntilChanged()
            .subscribe(values)
            .addTo(disposeBag)
    }

    private fun configureAssignedToItem(
        choosableItem: ChoosableItemDelegate,
        context: Context
    ) = choosableItem.apply {
        clicks
            .map { UiEvent.AssignedToClicked }
            .subscribe(uiEvents)
            .addTo(disposeBag)
        // A null or empty list both give an empty string. Each user shows fullName, except one
        // flagged isUnassigned, which shows the localized unassigned text; for example [unassigned
        // user, user "X Y"] gives "<unassigned text>, X Y".
        states
            .map { vm ->
                vm.assignedTo?.joinToString(", ") { user ->
                    if (user.isUnassigned) context.getString(R.string.unassigned)
                    else user.fullName
                } ?: ""
            }
            .distinctUntilChanged()
            .subscribe(values)
            .addTo(disposeBag)
    }

    private fun configureSortTypeItem(
        choosableItem: ChoosableItemDelegate,
        context: Context
    ) = choosableItem.apply {
        clicks
            .map { UiEvent.SortTypeClicked }
            .subscribe(uiEvents)
            .addTo(disposeBag)

        states
            .map { context.getDealSortTypeLabel(it.sortType) }
            .distinctUntilChanged()
            .subscribe(values)
            .addTo(disposeBag)
    }

    private fun configureTagsItem(
        choosableItem: ChoosableItemDelegate
    ) = choosableItem.apply {
        clicks
            .map { UiEvent.TagsClicked }
            .subscribe(uiEvents)
            .addTo(disposeBag)
        // joinToString uses ", " as the separator, so ["a", "b"] shows "a, b" and an empty list
        // shows "".
        states
            .map { it.tags.joinToString() }
            .distinctUntilChanged()
            .subscribe(values)
            .addTo(disposeBag)
    }

    private fun configureStuckItem(
        stuckItem: CheckableFilterItemDelegate
    ) = stuckItem.apply {
        // values both takes the user's toggles and receives state below, so the filter drops any
        // value equal to the latest state's stuck. For example, with stuck=false a user check
        // emits true, which differs and becomes StuckChanged(true); once state turns true, the
        // pushed true matches and is dropped. Values arriving before the first state are dropped
        // by withLatestFrom.
        values
            .distinctUntilChanged()
            .withLatestFrom(states)
            .filter { (isStuck, vm) -> isStuck != vm.stuck }
            .map { (isStuck, _) -> UiEvent.StuckChanged(isStuck) }
            .subscribe(uiEvents)
            .addTo(disposeBag)
        states
            .map { it.stuck }
            .distinctUntilChanged()
            .subscribe(values)
            .addTo(disposeBag)
    }

    /**
     * Snapshot the view renders. newPipelineSelected picks the set of form rows, the three Visible
     * flags drive the dialogs, and a non-null error drives the snackbar.
     */
    data class ViewModel(
        val pipelines: List<HeterogeneousAdapter.Item>,
        val newPipelines: List<NewDealPipelineEntity>,
        val pipeline: PipelineEntity?,
        val newPipeline: NewDealPipelineEntity?,
        val sortType: SortType,
        val assignedTo: List<UserEntity>?,
        val tags: List<String>,
        val status: DealStatusType?,
        val newPipelineSelected: Boolean,
        val stuck: Boolean,
        val pipelinesVisible: Boolean,
        val statusesVisible: Boolean,
        val sortTypesVisible: Boolean,
        val isLoading: Boolean,
        val error: Throwable?
    )

    /**
     * Clicked events ask to open a dialog or leave the screen, Changed events carry a selection,
     * and Hidden events report a cancelled dialog.
     */
    sealed class UiEvent {

        object PipelineClicked : UiEvent()
        object StatusClicked : UiEvent()
        object AssignedToClicked : UiEvent()
        object TagsClicked : UiEvent()
        object BackClicked : UiEvent()
        object SortTypeClicked : UiEvent()

        class StuckChanged(val stuck: Boolean) : UiEvent()

        class PipelineChanged(val pipeline: PipelineEntity) : UiEvent()
        class NewDealPipelineChanged(val pipeline: NewDealPipelineEntity) : UiEvent()
        class StatusChanged(val status: DealStatusType) : UiEvent()

        object PipelinesHidden : UiEvent()
        object StatusesHidden : UiEvent()
        object SortTypesHidden : UiEvent()

        class SortTypeChanged(val sortType: SortType) : UiEvent()
    }

    /**
     * FragmentManager tags under which each bottom dialog is shown.
     */
    private companion object {
        const val TAG_PIPELINES = "tag:pipelines"
        const val TAG_STATUSES = "tag:statuses"
        const val TAG_SORT_TYPES = "tag:sort_types"
    }
}

// Property delegate that requires a value before reading and runs onSet with each newly assigned value.
private inline fun <T : Any> didSet(crossinline onSet: T.() -> Unit): ReadWriteProperty<Any?, T> =
    object : ReadWriteProperty<Any?, T> {
        // Null until the first assignment; getValue throws IllegalStateException until then.
        private var value: T? = null

        override fun getValue(thisRef: Any?, property: KProperty<*>): T =
            value ?: throw IllegalStateException("Property ${property.name} should be initialized before get.")

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
            this.value = value
            // onSet runs after the value is stored, so reading the property inside onSet already
            // returns the new value.
            value.onSet()
        }
    }
