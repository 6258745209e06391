/*
 * Renders the screen for a single web form (icon, name, copy-link and notifications buttons, new
 * and total counts, a report chart and a responses list) from a stream of ViewModel states, and
 * turns toolbar, button, list and dialog actions into UiEvent values. Each view property is
 * declared through rxProperty with a block that takes the view, subscribes it to states or feeds
 * its clicks into uiEvents, and adds every subscription to disposeBag. bindViews assigns all those
 * properties from the inflated layout, then sets up the snackbars and the two bottom-sheet
 * pickers. The status and owner pickers are opened and closed only by the statusesVisible and
 * usersVisible flags. Their selections and cancellations are reported back as events.
 */
package com.prilelin.client.features.webformdetails

import android.content.Context
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.removeItemDecorations
import com.google.android.material.snackbar.Snackbar
import com.hannesdorfmann.adapterdelegates4.dsl.adapterDelegate
import com.jakewharton.rxbinding3.appcompat.navigationClicks
import com.jakewharton.rxbinding3.view.clicks
import com.jakewharton.rxbinding3.view.visibility
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.didSet as rxProperty
import com.prilelin.client.common.platform.recyclerview.UserItem
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter.Item
import com.prilelin.client.common.platform.recyclerview.adapters.SimpleTextAdapter
import com.prilelin.client.common.platform.recyclerview.adapters.SimpleTextItem
import com.prilelin.client.common.platform.recyclerview.decorations.CommonListPaddingDecoration
import com.prilelin.client.common.platform.recyclerview.userItemDelegate
import com.prilelin.client.common.platform.ui.ListBottomDialogFragment
import com.prilelin.client.common.vendor.mvicore.MviCoreView
import com.prilelin.client.domain.entities.UserEntity
import com.prilelin.client.domain.entities.WebformEntity
import com.prilelin.client.domain.entities.WebformReportEntity
import com.prilelin.client.domain.entities.WebformResponseEntity
import com.prilelin.client.domain.errors.AppError
import com.prilelin.client.domain.errors.DataLoadingError
import com.patrykandpatrick.vico.core.component.shape.DashedShape
import com.patrykandpatrick.vico.core.component.shape.LineComponent
import com.patrykandpatrick.vico.core.component.text.TextComponent
import com.patrykandpatrick.vico.core.dimensions.MutableDimensions
import com.patrykandpatrick.vico.views.chart.ComposedChartView
import io.reactivex.rxkotlin.addTo
import kotlinx.collections.equalTo

@Suppress("EXPERIMENTAL_API_USAGE")
class WebformDetailsView(
        private val activity: AppCompatActivity,
        private val fragmentManager: FragmentManager
) : MviCoreView<WebformDetailsView.UiEvent, WebformDetailsView.ViewModel>() {

  /**
   * Fragment tags passed to show() for the status and owner bottom sheets.
   */
  private companion object {
    const val TAG_STATUSES = "tag:statuses"
    const val TAG_OWNERS = "tag:owners"
  }

  /**
   * Actions this view emits through uiEvents; the Respond* cases carry the response entity the
   * action applies to.
   */
  sealed class UiEvent {
    data object CopyWebformLinkClicked : UiEvent()
    data object ChangeNotificationsClicked : UiEvent()
    data object MoreResponsesRequested : UiEvent()
    data object BackClicked : UiEvent()
    data class StatusChanged(val status: String) : UiEvent()
    data object StatusCanceled : UiEvent()
    data class AssignedToChanged(val user: UserEntity?) : UiEvent()
    data object AssignedToCanceled : UiEvent()
    data class RespondClicked(val respond: WebformResponseEntity) : UiEvent()
    data class RespondStatusClicked(val respond: WebformResponseEntity) : UiEvent()
    data class RespondAssignedToClicked(val respond: WebformResponseEntity) : UiEvent()
  }

  /**
   * Complete screen state pushed through states; every widget reads only the fields it needs and
   * uses distinctUntilChanged, so a new state redraws only the parts whose fields changed.
   */
  data class ViewModel(
          val webform: WebformEntity,
          val reports: List<WebformReportEntity>,
          val responses: List<Item>,
          val statuses: List<String>,
          val users: List<UserEntity>,
          val statusesVisible: Boolean,
          val usersVisible: Boolean,
          val linkCopiedMessageVisible: Boolean,
          val notificationsEnabled: Boolean,
          val notificationsButtonEnabled: Boolean,

          val isLoading: Boolean,
          val isLoadingMore: Boolean,
          val error: Throwable?
  )

  /**
   * The error snackbar now on screen; null when none is shown, which lets a newer error dismiss
   * the older one first.
   */
  private var notificationsError: Snackbar? = null
  /**
   * The link-copied snackbar now on screen; it is checked so the same message is not stacked
   * twice.
   */
  private var notificationLinkCopied: Snackbar? = null

  /**
   * Sets the toolbar as the activity's action bar and emits BackClicked for every navigation-icon
   * tap.
   */
  private var toolbar: Toolbar by rxProperty { toolbar ->
    with(activity) {
      setSupportActionBar(toolbar)
      toolbar.navigationClicks()
              .map { UiEvent.BackClicked }
              .subscribe(uiEvents)
              .addTo(disposeBag)
    }
  }

  private var iconType: ImageView by rxProperty { icon ->
    icon.setColorFilter(ContextCompat.getColor(icon.context, R.color.background_form_icon), PorterDuff.Mode.MULTIPLY)
    states.map(IconIdSelector)
            .distinctUntilChanged()
            .subscribe(FormIconApplier(icon))
            .addTo(disposeBag)
  }

  private var textName: TextView by rxProperty { name ->
    states.map(WebformNameSelector)
            .distinctUntilChanged()
            .subscribe { text -> name.text = text }
            .addTo(disposeBag)
  }

  private var buttonCopy: Button by rxProperty { copy ->
    copy.clicks()
            .map { UiEvent.CopyWebformLinkClicked }
            .subscribe(uiEvents)
            .addTo(disposeBag)
  }

  private var buttonEnableNotifications: Button by rxProperty { enable ->
    enable.clicks()
            .map { UiEvent.ChangeNotificationsClicked }
            .subscribe(uiEvents)
            .addTo(disposeBag)

    // The button text swaps between disable and enable, so a single button toggles the
    // notification setting.
    states
            .map { model ->
              enable.context.getString(
                      if (model.notificationsEnabled) R.string.disable_notifications else R.string.enable_notifications
              )
            }
            .distinctUntilChanged()
            .subscribe { text -> enable.text = text }
            .addTo(disposeBag)

    // Enabled state comes from notificationsButtonEnabled, not from notificationsEnabled, so the
    // button can be locked while its current label is kept.
    states
            .map { it.notificationsButtonEnabled }
            .distinctUntilChanged()
            .subscribe { enabled -> enable.isEnabled = enabled }
            .addTo(disposeBag)
  }

  private var textNewCount: TextView by rxProperty { newCount ->
    states.map(NewResponsesCountText)
            .distinctUntilChanged()
            .subscribe(TextNewCountSetter(newCount))
            .addTo(disposeBag)
  }

  private var textTotalCount: TextView by rxProperty { totalCount ->
    states.map(TotalCountText)
            .distinctUntilChanged()
            .subscribe(TextTotalCountSetter(totalCount))
            .addTo(disposeBag)
  }

  /**
   * The chart skips its initial animation, and the label and dashed guideline components are built
   * once here and reused on every redraw.
   */
  private var chartReport: ComposedChartView by rxProperty { chart ->
    chart.setRunInitialAnimation(false)
    val labelTextComponent = TextComponent.Builder().apply {
      textSizeSp = 10f
      margins = MutableDimensions(6f, 6f)
      color = ContextCompat.getColor(chart.context, R.color.cpv_text_title)
    }.build()
    val guidelineComponent = LineComponent(
            ContextCompat.getColor(chart.context, R.color.web_form_chart_line_color),
            1f,
            DashedShape(),
            strokeWidthDp = 1f,
            strokeColor = ContextCompat.getColor(chart.context, R.color.web_form_chart_line_color)
    )

    // Deduplication runs before the filter, so a state without reports never reconfigures the
    // chart and the last drawn report stays visible.
    states
            .distinctUntilChanged(ReportsEqualityChecker)
            .filter(HasReportsPredicate)
            .subscribe(ReportChartConfigurer(chart, labelTextComponent, guidelineComponent))
            .addTo(disposeBag)
  }

  private var listResponses: RecyclerView by rxProperty { list ->
    list.removeItemDecorations()
    list.addItemDecoration(CommonListPaddingDecoration(6, 6))
    // With no item animator, replacing the items redraws rows immediately instead of animating
    // each change.
    list.itemAnimator = null

    // Two delegates share one adapter: the "show more" row and the response row, each selected by
    // its predicate and bound with a reference to this view.
    val responsesAdapter = HeterogeneousAdapter().apply {
      addDelegate(adapterDelegate<ShowMoreWebformResponseItem, Item>(
              R.layout.item_show_more_responses,
              on = ShowMoreItemPredicate(),
              layoutInflater = ShowMoreItemInflater(),
              block = ShowMoreItemBinder(this@WebformDetailsView)
      ))

      addDelegate(adapterDelegate<WebformResponseItem, Item>(
              R.layout.item_webform_response,
              on = ResponseItemPredicate(),
              layoutInflater = ResponseItemInflater(),
              block = ResponseHolderInitializer(this@WebformDetailsView)
      ))
    }
    // Items are pushed only when ResponsesUnchanged reports a difference, which avoids rebinding
    // the whole list on unrelated state changes.
    states
            .distinctUntilChanged(ResponsesUnchanged)
            .subscribe(ResponsesUpdater(responsesAdapter))
            .addTo(disposeBag)
    list.adapter = responsesAdapter
  }

  /**
   * Despite the id, this group is shown when there is at least one response item and hidden when
   * the list is empty.
   */
  private var groupRespondsData: Group by rxProperty { data ->
    states.map { it.responses.isNotEmpty() }
            .distinctUntilChanged()
            .subscribe(data.visibility())
            .addTo(disposeBag)
  }

  /**
   * Hidden while loading, so an empty list during the first load shows only the progress view. For
   * example, isLoading=true with no responses hides this text and the data group and shows
   * progress.
   */
  private var textEmptyResponses: View by rxProperty { empty ->
    states.map { it.responses.isEmpty() && !it.isLoading }
            .distinctUntilChanged()
            .subscribe(empty.visibility())
            .addTo(disposeBag)
  }

  private var viewProgress: View by rxProperty { progress ->
    states.map { it.isLoading }
            .distinctUntilChanged()
            .subscribe(progress.visibility())
            .addTo(disposeBag)
  }

  override fun createView(inflater: LayoutInflater, container: ViewGroup?): View =
          inflater.inflate(R.layout.fragment_webform_details, container, false)

  /**
   * Every view property is assigned before the snackbar and dialog setup, and all subscriptions
   * use the same states stream.
   */
  override fun bindViews(rootView: View) {
    toolbar = rootView.findViewById(R.id.toolbar_webformdetails)
    iconType = rootView.findViewById(R.id.imageview_webformdetails_icon)
    textName = rootView.findViewById(R.id.textview_webformdetails_name)
    buttonCopy = rootView.findViewById(R.id.button_webformdetails_copy)
    buttonEnableNotifications = rootView.findViewById(R.id.button_webformdetails_enable_notifications)
    textNewCount = rootView.findViewById(R.id.textview_webformdetails_new_value)
    textTotalCount = rootView.findViewById(R.id.textview_webformdetails_total_value)
    chartReport = rootView.findViewById(R.id.composedchartview_webformdetails_report)
    listResponses = rootView.findViewById(R.id.recyclerview_webformdetails_responses)
    groupRespondsData = rootView.findViewById(R.id.group_webformdetails_no_responds_data)
    textEmptyResponses = rootView.findViewById(R.id.textview_webformdetails_empty_responses)
    viewProgress = rootView.findViewById(R.id.view_webformdetails_loading)

    configureNotifications(rootView)
    configureStatusesDialog(rootView.context)
    configureOwnersDialog(rootView.context)
  }

  /**
   * Only the error snackbar is dismissed here. Because its stream ignores states with an unchanged
   * error, the same error is not shown again after resuming; it needs a different error value.
   */
  override fun onPause(owner: LifecycleOwner) {
    notificationsError?.dismiss()
    notificationsError = null
  }

  private fun configureNotifications(rootView: View) {
    // A new error replaces the snackbar on screen; any other state change dismisses the current one
    states
            .distinctUntilChanged { before, after -> before.error == after.error }
            .subscribe { model ->
              if (model.error != null && model.error !is DataLoadingError && rootView.isShown) {
                // An AppError with a non-null messageError shows that text; any other error, or a
                // null messageError, falls back to the generic message.
                val message = (model.error as? AppError)?.messageError ?:
                rootView.resources.getString(R.string.something_went_wrong_error)
                notificationsError?.dismiss()
                notificationsError = Snackbar.make(rootView, message, Snackbar.LENGTH_INDEFINITE).apply {
                  show()
                }
              } else {
                notificationsError?.dismiss()
                notificationsError = null
              }
            }.addTo(disposeBag)

    // Reacts only when linkCopiedMessageVisible flips, so a second copy needs the flag to go false
    // and back to true to show the message again.
    states
            .distinctUntilChanged { before, after -> before.linkCopiedMessageVisible == after.linkCopiedMessageVisible }
            .subscribe { model ->
              if (model.linkCopiedMessageVisible && rootView.isShown && notificationLinkCopied?.isShown != true) {
                val message = rootView.resources.getString(R.string.form_link_copied)
                notificationLinkCopied = Snackbar.make(rootView, message, Snackbar.LENGTH_INDEFINITE).apply {
                  show()
                }
              } else {
                notificationLinkCopied?.dismiss()
                notificationLinkCopied = null
              }
            }.addTo(disposeBag)
  }

  /**
   * Builds the status picker once; its items follow ViewModel.statuses, and tapping an item emits
   * StatusChanged with that item's text.
   */
  private fun configureStatusesDialog(context: Context) {
    val statusesDialog = ListBottomDialogFragment().apply {
      setTitle(context.getString(R.string.change_response_status))
    }
    val statusesAdapter = SimpleTextAdapter<SimpleTextItem>().apply {
      states.map(ViewModel::statuses)
              .distinctUntilChanged()
              .subscribe { statuses -> acceptItems(statuses.map { SimpleTextItem(it) }) }
              .addTo(disposeBag)
      setItemClickListener { item -> uiEvents.accept(UiEvent.StatusChanged(item.text)) }
    }
    statusesDialog.setAdapter(statusesAdapter)
    states
            .map(ViewModel::statusesVisible)
            .distinctUntilChanged()
            .subscribe { visible ->
              if (visible && !statusesDialog.isVisible) {
                statusesDialog.show(fragmentManager, TAG_STATUSES)
              } else if (!visible && statusesDialog.isVisible) {
                statusesDialog.dismiss()
              }
            }.addTo(disposeBag)
    // Closing the sheet without a choice emits StatusCanceled, which lets the state clear
    // statusesVisible.
    statusesDialog.setCancelListener { uiEvents.accept(UiEvent.StatusCanceled) }
  }

  /**
   * Builds the owner picker once, with 16 and 0 passed to CommonListPaddingDecoration, and emits
   * AssignedToChanged with the user supplied by the item delegate.
   */
  private fun configureOwnersDialog(context: Context) {
    val ownersDialog = ListBottomDialogFragment().apply {
      addItemDecoration(CommonListPaddingDecoration(16, 0))
      setTitle(context.getString(R.string.change_owner))
    }
    val ownersAdapter = HeterogeneousAdapter().apply {
      addDelegate(userItemDelegate { uiEvents.accept(UiEvent.AssignedToChanged(it)) })
    }
    // The list is rebuilt only when the users list changes by equalTo, and a leading
    // UserItem(null) entry precedes the users. With two users the adapter receives three items.
    states
            .distinctUntilChanged { before, after -> before.users.equalTo(after.users) }
            .subscribe { model ->
              ownersAdapter.accept(listOf(UserItem(null)) + model.users.map { UserItem(it) })
            }.addTo(disposeBag)
    ownersDialog.setAdapter(ownersAdapter)
    states
            .map(ViewModel::usersVisible)
            .distinctUntilChanged()
            .subscribe { visible ->
              if (visible && !ownersDialog.isVisible) {
                ownersDialog.show(fragmentManager, TAG_OWNERS)
              } else if (!visible && ownersDialog.isVisible) {
                ownersDialog.dismiss()
              }
            }.addTo(disposeBag)
    // Dismissing the owner sheet without a choice emits AssignedToCanceled.
    ownersDialog.setCancelListener { uiEvents.accept(UiEvent.AssignedToCanceled) }
  }

  /**
   * List entry wrapping one response; as a data class, two items are equal when their responses
   * are equal.
   */
  data class WebformResponseItem(val response: WebformResponseEntity) : Item

  /**
   * Single marker entry for the "show more responses" row, matched by ShowMoreItemPredicate.
   */
  data object ShowMoreWebformResponseItem : Item
}
