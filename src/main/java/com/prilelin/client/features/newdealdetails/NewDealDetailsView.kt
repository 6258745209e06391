/*
 * Renders a deal's details screen from a stream of ViewModel states and reports every user action
 * back as a UiEvent pushed into uiEvents. bindViews looks up the toolbar, widget list, error text
 * and progress group, then each configure method subscribes to states, mostly behind a
 * distinctUntilChanged on the few fields it reads, so a widget or sheet is touched only when its
 * own inputs change. Sheets and dialogs are never opened straight from a click in the shown code:
 * the click emits an event, the next state flips a visibility flag, and the matching subscription
 * shows or dismisses the sheet, while cancelling a sheet emits its own event. Each subscription
 * here is added to disposeBag.
 */
package com.prilelin.client.features.newdealdetails

import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.view.getActivityLogoResourceId
import android.widget.TextView
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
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
import com.prilelin.client.common.platform.didSet as refs
import com.prilelin.client.common.platform.recyclerview.PrivacyItem
import com.prilelin.client.common.platform.recyclerview.UserItem
import com.prilelin.client.common.platform.recyclerview.adapters.ActivityOptionsMenuItem
import com.prilelin.client.common.platform.recyclerview.adapters.FieldValueItem
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.common.platform.recyclerview.adapters.IconedTextAdapter
import com.prilelin.client.common.platform.recyclerview.adapters.NewDealStageItem
import com.prilelin.client.common.platform.recyclerview.adapters.OptionsMenuItem
import com.prilelin.client.common.platform.recyclerview.adapters.SimpleTextAdapter
import com.prilelin.client.common.platform.recyclerview.decorations.CommonListPaddingDecoration
import com.prilelin.client.common.platform.recyclerview.decorations.PaddingItemDecoration
import com.prilelin.client.common.platform.recyclerview.privacyItemDelegate
import com.prilelin.client.common.platform.recyclerview.userItemDelegate
import com.prilelin.client.common.platform.ui.ContactInteractionsView
import com.prilelin.client.common.platform.ui.ContactInteractionsView.InteractionEventType
import com.prilelin.client.common.platform.ui.ListBottomDialogFragment
import com.prilelin.client.common.platform.ui.LostDealReasonBottomDialog
import com.prilelin.client.common.platform.ui.WonDealReasonBottomDialog
import com.prilelin.client.common.vendor.mvicore.MviCoreView
import com.prilelin.client.domain.datetime.getCurrentIsoDateTime
import com.prilelin.client.domain.entities.ActivityEntity
import com.prilelin.client.domain.entities.ActivityType
import com.prilelin.client.domain.entities.ActivityTypeEntity
import com.prilelin.client.domain.entities.NewDealPipelineFieldEntity
import com.prilelin.client.domain.entities.NewDealRelatedContactEntity
import com.prilelin.client.domain.entities.NewDealStageEntity
import com.prilelin.client.domain.entities.PrivacyType
import com.prilelin.client.domain.entities.ProceedingEntity
import com.prilelin.client.domain.entities.RelatedContactEntity
import com.prilelin.client.domain.entities.TagEntity
import com.prilelin.client.domain.entities.UserEntity
import com.prilelin.client.domain.errors.AppError
import com.prilelin.client.domain.errors.CallPhonePermissionRequiredError
import com.prilelin.client.domain.errors.DataLoadingError
import com.prilelin.client.domain.errors.LargeFileSizeError
import com.prilelin.client.domain.errors.StoragePermissionRequiredError
import io.reactivex.rxkotlin.addTo
import kotlinx.collections.equalTo
import com.prilelin.client.domain.entities.name
import com.prilelin.client.domain.entities.amount
import com.prilelin.client.domain.entities.isFinal

/**
 * The three constructor values are used only when views are bound and subscriptions run: activity
 * gets the toolbar as its action bar, registryOwner is handed on inside AttachFileClicked, and
 * fragmentManager hosts every bottom sheet and reason dialog.
 */
class NewDealDetailsView(
    private val activity: AppCompatActivity,
    internal val registryOwner: ActivityResultRegistryOwner,
    private val fragmentManager: FragmentManager
) : MviCoreView<NewDealDetailsView.UiEvent, NewDealDetailsView.ViewModel>(), HasMenu {

    /**
     * Objects here carry no data and stand for a bare click or cancel; classes carry the ids,
     * values or objects that the receiver of uiEvents needs to act without asking this view again.
     */
    sealed class UiEvent {
        object BackClicked : UiEvent()
        object EditClicked : UiEvent()
        object DeleteClicked : UiEvent()

        object AddRelatedContactClicked : UiEvent()
        /**
         * Holds the whole related-contact entity, not only an id, so the receiver gets all its
         * fields together.
         */
        class RemoveRelatedContactClicked(val contact: NewDealRelatedContactEntity) : UiEvent()
        class ShowContactClicked(val contactId: String) : UiEvent()
        object ShowMoreLessRelatedContactsClicked : UiEvent()
        class ShowRelatedContactNoteClicked(val contact: NewDealRelatedContactEntity) : UiEvent()

        class EmailClicked(val email: String) : UiEvent()
        object DataFieldsClicked : UiEvent()
        class TextFieldChanged(val fieldId: String, val value: String) : UiEvent()
        /**
         * Carries the raw value of the picked row; the leading row of the field values sheet
         * carries an empty value.
         */
        class FieldValueChanged(val value: String) : UiEvent()
        class ShowFieldValuesClicked(val fieldId: String) : UiEvent()
        /**
         * Carries the picked user's userId, or null if the delegate reports a null user.
         */
        class UserFieldValueChanged(val value: String?) : UiEvent()
        class ChooseUserClicked(val fieldId: String) : UiEvent()
        object ChooseUserCanceled : UiEvent()
        object HideFieldValuesClicked : UiEvent()
        /**
         * The activity events below all take activityId, nestedActivityId and activityType
         * unchanged from the row that reported them through showActivityOptionsMenuListener.
         */
        class ShowActivityClicked(
            val activityId: String,
            val nestedActivityId: String,
            val activityType: ActivityType
        ) : UiEvent()

        /**
         * completedTime is filled from getCurrentIsoDateTime at the moment the row reports
         * Complete, not when the event is handled.
         */
        class CompleteActivityClicked(
            val activityId: String,
            val nestedActivityId: String,
            val activityType: ActivityType,
            val completedTime: String
        ) : UiEvent()

        /**
         * Also stamped with the current ISO time at the click, like CompleteActivityClicked.
         */
        class UnCompleteActivityClicked(
            val activityId: String,
            val nestedActivityId: String,
            val activityType: ActivityType,
            val completedTime: String
        ) : UiEvent()

        class MarkAsImportantActivityClicked(
            val activityId: String,
            val nestedActivityId: String,
            val activityType: ActivityType
        ) : UiEvent()

        class UnMarkAsImportantActivityClicked(
            val activityId: String,
            val nestedActivityId: String,
            val activityType: ActivityType
        ) : UiEvent()

        class ActivityOptionsMenuClicked(
            val activityId: String,
            val nestedActivityId: String,
            val activityType: ActivityType
        ) : UiEvent()

        object AddNoteClicked : UiEvent()
        object AddMessageClicked : UiEvent()
        object InteractionsClicked : UiEvent()
        object ChangeLogClicked : UiEvent()

        object OnStarted : UiEvent()
        object OptionsMenuClicked : UiEvent()
        object MoveToStageClicked : UiEvent()
        /**
         * Sent from the options sheet's cancel listener, so the state can reset
         * optionsMenuVisible.
         */
        object OptionsMenuCanceled : UiEvent()

        /**
         * Sent when the stages sheet is cancelled; picking a stage sends StageSelected instead.
         */
        object StagesHidden : UiEvent()
        /**
         * Carries the whole stage entity that the picked row was built from.
         */
        class StageSelected(val stage: NewDealStageEntity) : UiEvent()

        /**
         * All three values are strings exactly as the won dialog passes them to onSaveClicked;
         * nothing here parses them.
         */
        class WonReasonSaved(
            val amount: String,
            val date: String,
            val reason: String
        ) : UiEvent()

        object WonReasonSkipped : UiEvent()
        object WonReasonCanceled : UiEvent()

        /**
         * Strings exactly as the lost dialog passes them to onSaveClicked.
         */
        class LostReasonSaved(
            val date: String,
            val reason: String,
            val notes: String
        ) : UiEvent()

        object LostReasonSkipped : UiEvent()
        object LostReasonCanceled : UiEvent()

        object WonClicked : UiEvent()
        object LostClicked : UiEvent()
        object UndoClicked : UiEvent()
        object ScheduleActivityClicked : UiEvent()
        object LogActivityClicked : UiEvent()
        /**
         * typeId comes from the ActivityTypeEntity that built the custom row in the schedule or
         * log menu.
         */
        class AddCustomActivityClicked(val typeId: String) : UiEvent()
        /**
         * The call, task and event events are sent by both the schedule and the log menus, so the
         * event alone does not say which menu was used.
         */
        object AddCallClicked : UiEvent()
        object AddTaskClicked : UiEvent()
        object AddEventClicked : UiEvent()
        object LogActivityCanceled : UiEvent()
        object ScheduleActivityCanceled : UiEvent()
        object ActivityOptionsMenuCanceled : UiEvent()
        object EditActivityClicked : UiEvent()
        object DeleteActivityClicked : UiEvent()
        /**
         * Carries the registryOwner given to the constructor; sent only from the deal options
         * menu.
         */
        class AttachFileClicked(val registryOwner: ActivityResultRegistryOwner) : UiEvent()

        object PrivacyClicked : UiEvent()
        class PrivacyChanged(val privacy: PrivacyType) : UiEvent()
        object PrivacyTypesHidden : UiEvent()

        object OwnerClicked : UiEvent()
        /**
         * user is null when the leading empty row of the owners sheet is picked.
         */
        class OwnerChanged(val user: UserEntity?) : UiEvent()
        object OwnersHidden : UiEvent()

        /**
         * Sent from the confirm button of the remove-activity dialog.
         */
        object ActivityRemovingConfirmed : UiEvent()
        /**
         * Sent both from the cancel button and from the dialog's cancel listener.
         */
        object ActivityRemovingCanceled : UiEvent()

        object EditTagsClicked : UiEvent()
    }

    /**
     * One immutable snapshot of the screen. items is handed whole to the widget list on every
     * state; each Visible flag drives one sheet or dialog, true showing it and false dismissing
     * it; error feeds the snackbar; users feeds both the owners and user-field sheets;
     * activityTypes adds custom rows to the schedule and log menus; amount and lostReasons prefill
     * the reason dialogs; selectedActivityType picks the remove dialog's strings. Several
     * subscriptions read the same field, so changing a field's meaning means checking each of
     * them.
     */
    data class ViewModel(
        val name: String,
        val description: String,
        val stageName: String?,
        val stageDate: String?,
        val probability: String,
        val amount: String,
        val expectedCloseDate: String,
        val closedDate: String,
        val assignedTo: UserEntity?,
        val items: List<HeterogeneousAdapter.Item>,
        val relatedContacts: List<RelatedContactEntity>,
        val tags: List<TagEntity>,
        val dataFields: List<NewDealPipelineFieldEntity>,
        val users: List<UserEntity>,
        val stages: List<NewDealStageEntity>,
        val overdueActivities: List<ActivityEntity>,
        val pendingProceedings: List<ProceedingEntity>,
        val pastProceedings: List<ProceedingEntity>,
        val lostReasons: List<String>,
        val showMoreRelatedContactsVisible: Boolean,
        val moreRelatedContactsShown: Boolean,
        val isFinal: Boolean,
        val actualCloseDate: String?,
        val isWon: Boolean,
        val isLost: Boolean,
        val lostReason: String?,
        val optionsMenuVisible: Boolean,
        val stagesVisible: Boolean,
        val wonReasonVisible: Boolean,
        val lostReasonVisible: Boolean,
        val scheduleMenuVisible: Boolean,
        val logMenuVisible: Boolean,
        val activityTypes: List<ActivityTypeEntity>,
        val fileAttachedSuccessfulVisible: Boolean,
        val activityOptionsMenuVisible: Boolean,
        val selectedActivityType: ActivityType?,
        val wantRemoveActivity: Boolean,
        val fieldValues: List<String>,
        val fieldValuesVisible: Boolean,
        val usersVisible: Boolean,
        val privacyTypesVisible: Boolean,
        val ownersVisible: Boolean,
        val isLoading: Boolean,
        val isLoadingError: Boolean,
        val error: Throwable?
    )

    /**
     * Each of these holds the dialog or snackbar this view last showed, or null when it holds
     * none; the subscriptions check it before showing a second copy and dismiss through it.
     */
    private var lostDealReasonBottomDialog: LostDealReasonBottomDialog? = null
    private var wonDealReasonBottomDialog: WonDealReasonBottomDialog? = null
    private var removeActivityDialog: AlertDialog? = null
    /**
     * Set when an error snackbar is made and cleared on each dismiss and in onPause.
     */
    private var notificationsError: Snackbar? = null
    /**
     * Tracked apart from the error snackbar so that the two notifications are shown and dismissed
     * independently.
     */
    private var notificationsFileAttachedSuccessful: Snackbar? = null

    /**
     * The refs block makes the assigned toolbar the activity's support action bar and turns its
     * navigation and menu clicks into UiEvents that feed uiEvents.
     */
    private var toolbar: Toolbar by refs {
        activity.setSupportActionBar(it)
        // Navigation (back arrow) clicks go through BackClickedMapper.
        it.navigationClicks()
            .map(BackClickedMapper)
            .subscribe(uiEvents)
            .addTo(disposeBag)
        // retry resubscribes to item clicks if the chain errors, so one failing click does not end
        // all later menu handling.
        it.itemClicks()
            .map(MenuItemMapper)
            .retry()
            .subscribe(uiEvents)
            .addTo(disposeBag)
    }

    /**
     * The refs block configures the assigned RecyclerView and fills it from states.
     */
    private var listWidgets: RecyclerView by refs {
        // Existing decorations are removed first so that assigning the list again does not stack a
        // second padding decoration.
        it.removeItemDecorations()
        it.addItemDecoration(PaddingItemDecoration(4, 4, 4, 4))
        // With no animator, replacing the item list on each state changes rows without change
        // animations.
        it.itemAnimator = null
        // Each delegate renders one kind of row in items; the handlers take this view so their
        // clicks end up in uiEvents.
        it.adapter = HeterogeneousAdapter().apply {
            // Each row reports through the package's handlers, which turn its clicks into
            // UiEvents of this view.
            addDelegate(
                dealInfoDelegate(
                    MoveToStageClickHandler(this@NewDealDetailsView),
                    PrivacyClickHandler(this@NewDealDetailsView),
                    OwnerClickHandler(this@NewDealDetailsView),
                    ActionEventsHandler(this@NewDealDetailsView),
                    InteractionEventsHandler(this@NewDealDetailsView)
                )
            )
            addDelegate(
                dealRelatedContactsDelegate(
                    AddRelatedContactHandler(this@NewDealDetailsView),
                    ShowContactClickHandler(this@NewDealDetailsView),
                    ShowRelatedContactNoteHandler(this@NewDealDetailsView),
                    AddRelatedContactClickHandler(this@NewDealDetailsView),
                    RemoveRelatedContactHandler(this@NewDealDetailsView)
                )
            )
            addDelegate(
                dealDataFieldsDelegate(
                    DataFieldsItemClickHandler(this@NewDealDetailsView),
                    TextFieldChangeHandler(this@NewDealDetailsView),
                    ShowFieldValuesHandler(this@NewDealDetailsView),
                    ChooseUserHandler(this@NewDealDetailsView),
                    EmailClickHandler(this@NewDealDetailsView)
                )
            )
            addDelegate(dealTagsDelegate(EditTagsHandler(this@NewDealDetailsView)))
            // The overdue, pending and past activity delegates share
            // showActivityOptionsMenuListener, so a menu, view, complete or importance action is
            // turned into the same UiEvent whichever list the row sits in.
            addDelegate(dealOverdueActivitiesDelegate(InteractionsClickHandler(this@NewDealDetailsView), showActivityOptionsMenuListener, EmailClickHandler2(this@NewDealDetailsView)))
            addDelegate(dealPendingActivitiesDelegate(InteractionsClickHandler2(this@NewDealDetailsView), showActivityOptionsMenuListener, EmailClickHandler3(this@NewDealDetailsView)))
            addDelegate(dealPastActivitiesDelegate(InteractionsClickHandler3(this@NewDealDetailsView), showActivityOptionsMenuListener, EmailClickHandler4(this@NewDealDetailsView)))
            // Shown when there are no activities and reports only its interactions click.
            addDelegate(dealEmptyActivitiesDelegate(InteractionsClickHandler4(this@NewDealDetailsView)))
            // The change log row reports only its own click.
            addDelegate(dealChangeLogDelegate(ChangeLogClickHandler(this@NewDealDetailsView)))
        }.also { adapter ->
            states
                .subscribe {
                    // Every state is pushed with no distinct filter, so the adapter gets items
                    // again even when other fields changed.
                    adapter.accept(it.items)
                }
                .addTo(disposeBag)
        }
    }

    /**
     * The text's visibility follows LoadingErrorPredicate applied to each state;
     * distinctUntilChanged sets it only when the result changes.
     */
    private var textErrorLoading: TextView by refs {
        states
            .map(LoadingErrorPredicate)
            .distinctUntilChanged()
            .subscribe(it.visibility())
            .addTo(disposeBag)
    }

    /**
     * The progress group follows GroupProgressPredicate in the same way as the error text.
     */
    private var groupProgress: Group by refs {
        states
            .map(GroupProgressPredicate)
            .distinctUntilChanged()
            .subscribe(it.visibility())
            .addTo(disposeBag)
    }

    /**
     * Turns one interaction on an activity row into one UiEvent; the when covers each
     * InteractionEventType with its own branch, and the three ids are passed through unchanged.
     */
    private val showActivityOptionsMenuListener = { activityId: String,
                                                    nestedActivityId: String,
                                                    activityType: ActivityType,
                                                    interactionEventType: ContactInteractionsView.InteractionEventType ->
        uiEvents.accept(
            when (interactionEventType) {
                // ShowMenu leads to the activity options sheet once the state sets
                // activityOptionsMenuVisible.
                InteractionEventType.ShowMenu -> {
                    UiEvent.ActivityOptionsMenuClicked(
                        activityId,
                        nestedActivityId,
                        activityType
                    )
                }
                InteractionEventType.View -> {
                    UiEvent.ShowActivityClicked(
                        activityId,
                        nestedActivityId,
                        activityType
                    )
                }
                // The current time is read here, so completedTime is the click time, e.g. a tap
                // made while the activity is overdue still records the moment of the tap.
                InteractionEventType.Complete -> {
                    UiEvent.CompleteActivityClicked(
                        activityId,
                        nestedActivityId,
                        activityType,
                        getCurrentIsoDateTime()
                    )
                }
                // UnComplete is stamped with the current time as well, even though it reverses a
                // completion.
                InteractionEventType.UnComplete -> {
                    UiEvent.UnCompleteActivityClicked(
                        activityId,
                        nestedActivityId,
                        activityType,
                        getCurrentIsoDateTime()
                    )
                }
                // Importance events carry no time, unlike the completion events above.
                InteractionEventType.MarkAsImportant -> {
                    UiEvent.MarkAsImportantActivityClicked(
                        activityId,
                        nestedActivityId,
                        activityType
                    )
                }
                InteractionEventType.UnMarkAsImportant -> {
                    UiEvent.UnMarkAsImportantActivityClicked(
                        activityId,
                        nestedActivityId,
                        activityType
                    )
                }
            }
        )
    }

    /**
     * Inflates without attaching to container; attaching is left to the caller.
     */
    override fun createView(inflater: LayoutInflater, container: ViewGroup?): View {
        return inflater.inflate(R.layout.fragment_new_deal_details, container, false)
    }

    /**
     * The views are assigned first so that the refs blocks wire them, and then each configure
     * method adds its own state subscriptions and sheets.
     */
    override fun bindViews(rootView: View) {
        toolbar = rootView.findViewById(R.id.toolbar_newdealdetails)
        listWidgets = rootView.findViewById(R.id.recyclerview_newdealdetails_widgets)
        textErrorLoading = rootView.findViewById(R.id.textview_newdealdetails_error_loading)
        groupProgress = rootView.findViewById(R.id.group_newdealdetails_loading)
        // Receives rootView itself, because the snackbars are anchored to it and check whether it
        // is shown.
        configureNotifications(rootView)
        configureOptionsMenu(rootView.context)
        configureStagesDialog(rootView.context)
        configurePrivacyTypesDialog(rootView.context)
        configureOwnersDialog(rootView.context)
        configureWonReasonDialog()
        configureLostReasonDialog()
        // The schedule and log menus also take rootView, used to resolve custom activity logos
        // through getActivityLogoResourceId.
        configureScheduleActivityMenu(rootView, rootView.context)
        configureLogActivityMenu(rootView, rootView.context)
        configureActivityOptionsMenu(rootView.context)
        configureRemovingActivity(rootView.context)
        configureFieldValuesDialog(rootView.context)
        // The users sheet needs no context since it has no title.
        configureUsersDialog()
    }

    /**
     * Inflates the deal details menu; its item clicks reach uiEvents through the toolbar's
     * itemClicks subscription.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_new_deal_details, menu)
    }

    /**
     * super runs first, then OnStarted is sent on every start, not only the first one.
     */
    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
        uiEvents.accept(UiEvent.OnStarted)
    }

    /**
     * Dismisses and forgets the error snackbar when the screen pauses, so a later distinct error
     * builds a fresh one instead of reusing it; the file snackbar is left as it is.
     */
    override fun onPause(owner: LifecycleOwner) {
        notificationsError?.dismiss()
        notificationsError = null
    }

    /**
     * Sets up two independent snackbars: one for errors and one confirming an attached file.
     */
    private fun configureNotifications(view: View) {
        // Reacts only when the error value differs from the previous state's, so repeated states
        // carrying the same error do not rebuild the snackbar.
        states
            .distinctUntilChanged { viewModel1, viewModel2 ->
                viewModel1.error == viewModel2.error
            }
            .subscribe { state ->
                val error = state.error
                when {
                    // A DataLoadingError never becomes a snackbar here; it and a null error both
                    // take the outer else and remove any error snackbar.
                    error != null && error !is DataLoadingError -> {
                        when {
                            // The snackbar is only made while the root view is shown; otherwise
                            // the current one is dismissed.
                            view.isShown -> {
                                // A new distinct error replaces the snackbar already showing.
                                notificationsError?.dismiss()

                                // when takes the first matching branch, so the three specific
                                // error types get their own string before the AppError branch can
                                // apply; any other Throwable gets the generic message. For
                                // example, a LargeFileSizeError shows large_file_size_error.
                                val message = when (error) {
                                    is StoragePermissionRequiredError -> view.resources.getString(R.string.storage_permissions_required_error)
                                    is CallPhonePermissionRequiredError -> view.resources.getString(R.string.call_phone_permissions_required_error)
                                    is LargeFileSizeError -> view.resources.getString(R.string.large_file_size_error)
                                    is AppError -> error.messageError
                                    else -> view.resources.getString(R.string.something_went_wrong_error)
                                }
                                // LENGTH_INDEFINITE keeps the snackbar up until it is dismissed by
                                // a later state, by onPause or by the user.
                                notificationsError =
                                    Snackbar.make(view, message, Snackbar.LENGTH_INDEFINITE)
                                        .apply {
                                            show()
                                        }
                            }

                            else -> {
                                // Root not shown: drop any snackbar so a stale error is not left
                                // behind.
                                notificationsError?.dismiss()
                                notificationsError = null
                            }
                        }
                    }

                    else -> {
                        // No error, or a DataLoadingError: remove the error snackbar.
                        notificationsError?.dismiss()
                        notificationsError = null
                    }
                }
            }
            .addTo(disposeBag)

        // Reacts only when fileAttachedSuccessfulVisible changes, so it handles each switch
        // between true and false once.
        states
            .distinctUntilChanged { viewModel1, viewModel2 ->
                viewModel1.fileAttachedSuccessfulVisible == viewModel2.fileAttachedSuccessfulVisible
            }
            .subscribe { state ->
                when {
                    // Only a true flag with the root shown can create the snackbar; each other
                    // path dismisses it and clears the reference.
                    state.fileAttachedSuccessfulVisible -> {
                        when {
                            view.isShown -> {
                                // A new snackbar is made only when none of this kind is on screen;
                                // if one is already showing, it is dismissed and forgotten
                                // instead.
                                if (notificationsFileAttachedSuccessful?.isShown != true) {
                                    notificationsFileAttachedSuccessful = Snackbar.make(
                                        view,
                                        view.resources.getString(R.string.file_attached),
                                        Snackbar.LENGTH_INDEFINITE
                                    )
                                        .apply {
                                            show()
                                        }
                                } else {
                                    notificationsFileAttachedSuccessful?.dismiss()
                                    notificationsFileAttachedSuccessful = null
                                }
                            }

                            else -> {
                                // Root not shown: drop the confirmation rather than show it.
                                notificationsFileAttachedSuccessful?.dismiss()
                                notificationsFileAttachedSuccessful = null
                            }
                        }
                    }

                    else -> {
                        // Flag turned false: the confirmation goes away.
                        notificationsFileAttachedSuccessful?.dismiss()
                        notificationsFileAttachedSuccessful = null
                    }
                }
            }
            .addTo(disposeBag)
    }

    /**
     * Builds the deal actions sheet, whose rows depend only on whether the deal is final.
     */
    private fun configureOptionsMenu(context: Context) {
        val bottomDialog = ListBottomDialogFragment().apply {
            setTitle(context.getString(R.string.deal_actions))
        }

        // One adapter is kept for the sheet's life and refilled, unlike the stages sheet which
        // gets a new adapter each time.
        val adapter = IconedTextAdapter<OptionsMenuItem>()
        // Rows are rebuilt only when isFinal changes. A deal that is not final gets five rows
        // (move to, won, lost, delete, attach file); a final deal gets three (undo, delete, attach
        // file).
        states
            .distinctUntilChanged { viewModel1, viewModel2 ->
                viewModel1.isFinal == viewModel2.isFinal
            }
            .subscribe { state ->
                val list = mutableListOf<OptionsMenuItem>()
                // Moving, winning and losing are offered only while the deal is open; undo is
                // offered only once it is final.
                if (!state.isFinal) {
                    list += OptionsMenuItem(
                        ID_MENU_ITEM_MOVE_TO,
                        ContextCompat.getDrawable(context, R.drawable.ic_arrow_right_grey),
                        context.resources.getString(R.string.move_to)
                    )
                    list += OptionsMenuItem(
                        ID_MENU_ITEM_WON,
                        ContextCompat.getDrawable(context, R.drawable.ic_check_green),
                        context.resources.getString(R.string.deal_won)
                    )
                    list += OptionsMenuItem(
                        ID_MENU_ITEM_LOST,
                        ContextCompat.getDrawable(context, R.drawable.ic_close_red),
                        context.resources.getString(R.string.deal_lost)
                    )
                } else {
                    list += OptionsMenuItem(
                        ID_MENU_ITEM_UNDO,
                        ContextCompat.getDrawable(context, R.drawable.ic_undo_grey),
                        context.resources.getString(R.string.undo)
                    )
                }

                // Delete and attach file are added in both cases, after the state-specific rows.
                list += OptionsMenuItem(
                    ID_MENU_ITEM_DELETE,
                    ContextCompat.getDrawable(context, R.drawable.ic_trash_grey),
                    context.resources.getString(R.string.remove_from_pipeline)
                )

                list += OptionsMenuItem(
                    ID_MENU_ITEM_ADD_FILE,
                    ContextCompat.getDrawable(context, R.drawable.ic_file_grey),
                    context.resources.getString(R.string.attach_file)
                )
                // acceptItems is followed by notifyDataSetChanged so the list redraws with the new
                // rows.
                adapter.acceptItems(list)
                adapter.notifyDataSetChanged()
            }
            .addTo(disposeBag)
        // Each row id maps to exactly one UiEvent; an id not listed reaches the else branch and
        // throws IllegalArgumentException, so a new row needs a branch here.
        adapter.setItemClickListener {
            when (it.menuId) {
                ID_MENU_ITEM_WON -> uiEvents.accept(UiEvent.WonClicked)
                ID_MENU_ITEM_LOST -> uiEvents.accept(UiEvent.LostClicked)
                ID_MENU_ITEM_MOVE_TO -> uiEvents.accept(UiEvent.MoveToStageClicked)
                ID_MENU_ITEM_UNDO -> uiEvents.accept(UiEvent.UndoClicked)
                ID_MENU_ITEM_DELETE -> uiEvents.accept(UiEvent.DeleteClicked)
                // The constructor's registryOwner travels with the event.
                ID_MENU_ITEM_ADD_FILE -> uiEvents.accept(UiEvent.AttachFileClicked(registryOwner))
                else -> throw IllegalArgumentException()
            }
        }
        // The adapter is set once, and later refills reach the sheet through the same adapter.
        bottomDialog.setAdapter(adapter)
        bottomDialog.addItemDecoration(
            CommonListPaddingDecoration(
                horizontal = 16,
                vertical = 0
            )
        )

        // Shows the sheet when optionsMenuVisible becomes true and dismisses it when it becomes
        // false; the isVisible checks stop a second show or a dismiss of a sheet that is not
        // visible.
        states
            .map { it.optionsMenuVisible }
            .distinctUntilChanged()
            .subscribe {
                when {
                    it && !bottomDialog.isVisible -> {
                        bottomDialog.show(fragmentManager, TAG_OPTIONS_MENU)
                    }
                    !it && bottomDialog.isVisible -> {
                        bottomDialog.dismiss()
                    }
                }
            }
            .addTo(disposeBag)

        // Because of the distinct filter the sheet can only reopen after the state has gone back
        // to false, which the OptionsMenuCanceled event lets it do.
        bottomDialog.setCancelListener {
            uiEvents.accept(UiEvent.OptionsMenuCanceled)
        }
    }

    /**
     * Builds the stage picker sheet, with rows taken from the state's stages.
     */
    private fun configureStagesDialog(context: Context) {
        val bottomDialog = ListBottomDialogFragment().apply {
            setTitle(context.getString(R.string.select_stage))
        }

        // A new adapter is built and set each time the stages list differs from the last one.
        states
            .map { it.stages }
            .distinctUntilChanged()
            .subscribe {
                // Each row keeps its stage entity so the click can send the whole stage, and shows
                // the stage name as text.
                val adapter = SimpleTextAdapter<NewDealStageItem>().apply {
                    acceptItems(it.map { stage ->
                        NewDealStageItem(stage, stage.name)
                    })
                    setItemClickListener { item ->
                        uiEvents.accept(UiEvent.StageSelected(item.stage))
                    }
                }
                bottomDialog.setAdapter(adapter)
            }
            .addTo(disposeBag)

        // Same show and dismiss rule as the options sheet, driven by stagesVisible.
        states
            .map { it.stagesVisible }
            .distinctUntilChanged()
            .subscribe {
                when {
                    it && !bottomDialog.isVisible -> {
                        bottomDialog.show(fragmentManager, TAG_STAGES)
                    }
                    !it && bottomDialog.isVisible -> {
                        bottomDialog.dismiss()
                    }
                }
            }
            .addTo(disposeBag)

        // Cancelling sends StagesHidden so the state can reset stagesVisible and allow the sheet
        // to open again.
        bottomDialog.setCancelListener {
            uiEvents.accept(UiEvent.StagesHidden)
        }
    }

    /**
     * Builds the privacy sheet; its rows are fixed and do not depend on state.
     */
    private fun configurePrivacyTypesDialog(context: Context) {
        val bottomDialog = ListBottomDialogFragment().apply {
            addItemDecoration(
                CommonListPaddingDecoration(
                    horizontal = 16,
                    vertical = 0
                )
            )
        }

        bottomDialog.setTitle(context.getString(R.string.set_privacy))

        // One row per PrivacyType constant, in declaration order, filled once when the sheet is
        // configured.
        val adapter = HeterogeneousAdapter().apply {
            addDelegate(
                privacyItemDelegate {
                    // A tap sends the PrivacyType of the tapped row.
                    uiEvents.accept(UiEvent.PrivacyChanged(it))
                }
            )
            items = PrivacyType.entries.map {
                PrivacyItem(it)
            }
            notifyDataSetChanged()
        }
        bottomDialog.setAdapter(adapter)

        // Shown and dismissed by privacyTypesVisible, as with the other sheets.
        states
            .map { it.privacyTypesVisible }
            .distinctUntilChanged()
            .subscribe {
                when {
                    it && !bottomDialog.isVisible -> {
                        bottomDialog.show(fragmentManager, TAG_PRIVACY_TYPES)
                    }
                    !it && bottomDialog.isVisible -> {
                        bottomDialog.dismiss()
                    }
                }
            }
            .addTo(disposeBag)

        // Cancelling sends PrivacyTypesHidden so the state can clear the flag.
        bottomDialog.setCancelListener {
            uiEvents.accept(UiEvent.PrivacyTypesHidden)
        }
    }

    /**
     * Builds the owner picker sheet, fed from the state's users list.
     */
    private fun configureOwnersDialog(context: Context) {
        val bottomDialog = ListBottomDialogFragment().apply {
            addItemDecoration(
                CommonListPaddingDecoration(
                    horizontal = 16,
                    vertical = 0
                )
            )
        }

        bottomDialog.setTitle(context.getString(R.string.change_owner))
        // A tap sends OwnerChanged with the row's user, which is null for the leading row.
        val adapter = HeterogeneousAdapter().apply {
            addDelegate(
                userItemDelegate {
                    uiEvents.accept(UiEvent.OwnerChanged(it))
                }
            )
        }

        // The list is rebuilt only when users differs by equalTo from the previous state. With
        // three users the sheet holds four rows, the first one carrying null.
        states
            .distinctUntilChanged { viewModel1, viewModel2 ->
                viewModel1.users equalTo viewModel2.users
            }
            .subscribe {
                // The leading empty item lets the owner be cleared
                adapter.accept(
                    listOf(UserItem(null)) +
                            it.users.map { user ->
                                UserItem(user)
                            }
                )
            }
            .addTo(disposeBag)
        // The adapter is set once; later user lists reach it through accept.
        bottomDialog.setAdapter(adapter)

        // Shown and dismissed by ownersVisible.
        states
            .map { it.ownersVisible }
            .distinctUntilChanged()
            .subscribe {
                when {
                    it && !bottomDialog.isVisible -> {
                        bottomDialog.show(fragmentManager, TAG_OWNERS)
                    }
                    !it && bottomDialog.isVisible -> {
                        bottomDialog.dismiss()
                    }
                }
            }
            .addTo(disposeBag)

        // Cancelling sends OwnersHidden so the flag can be reset.
        bottomDialog.setCancelListener {
            uiEvents.accept(UiEvent.OwnersHidden)
        }
    }

    /**
     * Creates a fresh won-reason dialog each time one is needed, rather than reusing a single
     * instance.
     */
    private fun configureWonReasonDialog() {
        // Emits when either wonReasonVisible or amount differs from the previous state.
        states
            .distinctUntilChanged { viewModel1, viewModel2 ->
                viewModel1.wonReasonVisible == viewModel2.wonReasonVisible &&
                        viewModel1.amount == viewModel2.amount
            }
            .subscribe {
                // A dialog is made only when the state asks for one and none held is visible;
                // every other combination dismisses the held dialog, if any, and forgets it.
                if (wonDealReasonBottomDialog?.isVisible != true && it.wonReasonVisible) {
                    wonDealReasonBottomDialog = WonDealReasonBottomDialog
                        .newInstance()
                        .apply {
                            // The state's amount prefills the dialog when it is created; later
                            // amount values do not reach an already built dialog through this
                            // call.
                            setAmount(it.amount)
                            // Save, skip and cancel each map to their own event, so the state
                            // decides what closes the dialog.
                            setListener(object : WonDealReasonBottomDialog.Listener {
                                override fun onSaveClicked(amount: String, date: String, reason: String) {
                                    uiEvents.accept(UiEvent.WonReasonSaved(amount, date, reason))
                                }

                                override fun onSkipClicked() {
                                    uiEvents.accept(UiEvent.WonReasonSkipped)
                                }

                                override fun onCancelClicked() {
                                    uiEvents.accept(UiEvent.WonReasonCanceled)
                                }
                            })
                            show(this@NewDealDetailsView.fragmentManager, TAG_WON_REASON)
                        }
                } else {
                    // Also runs when the flag is false and nothing is held, where the safe calls
                    // do nothing.
                    wonDealReasonBottomDialog?.dismiss()
                    wonDealReasonBottomDialog = null
                }
            }
            .addTo(disposeBag)
    }

    /**
     * Works like the won dialog, but reacts only to lostReasonVisible.
     */
    private fun configureLostReasonDialog() {
        states
            .distinctUntilChanged { viewModel1, viewModel2 ->
                viewModel1.lostReasonVisible == viewModel2.lostReasonVisible
            }
            .subscribe {
                // A new dialog is made only when lostReasonVisible is true and no held dialog is
                // visible; otherwise the held one is dismissed and cleared.
                if (lostDealReasonBottomDialog?.isVisible != true && it.lostReasonVisible) {
                    lostDealReasonBottomDialog = LostDealReasonBottomDialog
                        .newInstance()
                        .apply {
                            // lostReasons is read only when the dialog is made, since the distinct
                            // filter ignores changes to it.
                            setLostReasons(it.lostReasons)
                            setListener(object : LostDealReasonBottomDialog.Listener {
                                override fun onSaveClicked(date: String, reason: String, notes: String) {
                                    uiEvents.accept(UiEvent.LostReasonSaved(date, reason, notes))
                                }

                                override fun onSkipClicked() {
                                    uiEvents.accept(UiEvent.LostReasonSkipped)
                                }

                                override fun onCancelClicked() {
                                    uiEvents.accept(UiEvent.LostReasonCanceled)
                                }
                            })
                            show(this@NewDealDetailsView.fragmentManager, TAG_LOST_REASON)
                        }
                } else {
                    // Clearing the reference lets the next true flag build a new dialog.
                    lostDealReasonBottomDialog?.dismiss()
                    lostDealReasonBottomDialog = null
                }
            }
            .addTo(disposeBag)
    }

    /**
     * Builds the schedule sheet: three built-in activity kinds, then any custom activity types
     * from the state.
     */
    private fun configureScheduleActivityMenu(view: View, context: Context) {
        val bottomDialog = ListBottomDialogFragment().apply {
            setTitle(context.getString(R.string.schedule_activity))
        }

        // The built-in rows are made once, and the same instances are reused on every rebuild.
        val taskOptionMenuItem = ActivityOptionsMenuItem(
            menuId = ID_MENU_ITEM_TASK,
            icon = ContextCompat.getDrawable(context, R.drawable.ic_check_red),
            text = context.resources.getString(R.string.task)
        )
        val eventOptionMenuItem = ActivityOptionsMenuItem(
            menuId = ID_MENU_ITEM_EVENT,
            icon = ContextCompat.getDrawable(context, R.drawable.ic_event_purple),
            text = context.resources.getString(R.string.event)
        )
        val callOptionMenuItem = ActivityOptionsMenuItem(
            menuId = ID_MENU_ITEM_CALL,
            icon = ContextCompat.getDrawable(context, R.drawable.ic_phone_pink),
            text = context.resources.getString(R.string.call)
        )

        val defaultActivities = listOf(
            taskOptionMenuItem,
            eventOptionMenuItem,
            callOptionMenuItem
        )

        // A single adapter is refilled when activityTypes changes by equalTo.
        val adapter = IconedTextAdapter<ActivityOptionsMenuItem>()
        states
            .distinctUntilChanged { viewModel1, viewModel2 ->
                viewModel1.activityTypes equalTo viewModel2.activityTypes
            }
            .subscribe {
                val items = mutableListOf<ActivityOptionsMenuItem>()

                // Built-in rows always come first, in the order task, event, call.
                items += defaultActivities

                // The separator row is added only when at least one custom type exists. With two
                // custom types the list has six rows: three built-in, the separator, then the two
                // types; with none it has just the three.
                if (it.activityTypes.isNotEmpty()) {
                    val separatorItem = ActivityOptionsMenuItem(
                        menuId = ID_MENU_ITEM_CUSTOM_ACTIVITIES_SEPARATOR,
                        separator = true,
                        text = context.getString(R.string.custom_activities),
                        textColor = R.color.cpv_text_label_light
                    )
                    items += separatorItem
                }

                // Custom rows all share ID_MENU_ITEM_CUSTOM_ACTIVITY and are told apart by typeId.
                it.activityTypes.forEach { activityType ->
                    items += ActivityOptionsMenuItem(
                        menuId = ID_MENU_ITEM_CUSTOM_ACTIVITY,
                        typeId = activityType.typeId,
                        icon = view.getActivityLogoResourceId(activityType.logoId)?.let { logoId ->
                            ContextCompat.getDrawable(context, logoId)
                        },
                        text = activityType.typeName
                    )
                }

                adapter.acceptItems(items)
                adapter.notifyDataSetChanged()
            }
            .addTo(disposeBag)

        // The when has no else, so a tap on the separator row, or on any id not listed, sends no
        // event.
        adapter.setItemClickListener {
            when (it.menuId) {
                // Sends the typeId of the tapped custom row.
                ID_MENU_ITEM_CUSTOM_ACTIVITY -> uiEvents.accept(
                    UiEvent.AddCustomActivityClicked(
                        it.typeId
                    )
                )

                ID_MENU_ITEM_CALL -> uiEvents.accept(UiEvent.AddCallClicked)
                ID_MENU_ITEM_TASK -> uiEvents.accept(UiEvent.AddTaskClicked)
                ID_MENU_ITEM_EVENT -> uiEvents.accept(UiEvent.AddEventClicked)
            }
        }

        bottomDialog.apply {
            setAdapter(adapter)
            addItemDecoration(
                CommonListPaddingDecoration(
                    horizontal = 16,
                    vertical = 0
                )
            )
        }

        // Shown and dismissed by scheduleMenuVisible.
        states
            .map { it.scheduleMenuVisible }
            .distinctUntilChanged()
            .subscribe {
                when {
                    it && !bottomDialog.isVisible -> {
                        bottomDialog.show(fragmentManager, TAG_SCHEDULE_ACTIVITY_MENU)
                    }
                    !it && bottomDialog.isVisible -> bottomDialog.dismiss()
                }
            }
            .addTo(disposeBag)

        // Cancelling sends ScheduleActivityCanceled so the flag can be reset.
        bottomDialog.setCancelListener {
            uiEvents.accept(UiEvent.ScheduleActivityCanceled)
        }
    }

    /**
     * Builds the log sheet with the same rows and taps as the schedule sheet; only its title, tag,
     * visibility flag and cancel event differ, so a change to one menu's rows has to be made in
     * both.
     */
    private fun configureLogActivityMenu(view: View, context: Context) {
        val bottomDialog = ListBottomDialogFragment().apply {
            setTitle(context.getString(R.string.log_activity))
        }

        val taskOptionMenuItem = ActivityOptionsMenuItem(
            menuId = ID_MENU_ITEM_TASK,
            icon = ContextCompat.getDrawable(context, R.drawable.ic_check_red),
            text = context.resources.getString(R.string.task)
        )
        val eventOptionMenuItem = ActivityOptionsMenuItem(
            menuId = ID_MENU_ITEM_EVENT,
            icon = ContextCompat.getDrawable(context, R.drawable.ic_event_purple),
            text = context.resources.getString(R.string.event)
        )
        val callOptionMenuItem = ActivityOptionsMenuItem(
            menuId = ID_MENU_ITEM_CALL,
            icon = ContextCompat.getDrawable(context, R.drawable.ic_phone_pink),
            text = context.resources.getString(R.string.call)
        )

        val defaultActivities = listOf(
            taskOptionMenuItem,
            eventOptionMenuItem,
            callOptionMenuItem
        )

        val adapter = IconedTextAdapter<ActivityOptionsMenuItem>()
        // Refilled only when activityTypes changes by equalTo, exactly as in the schedule sheet.
        states
            .distinctUntilChanged { viewModel1, viewModel2 ->
                viewModel1.activityTypes equalTo viewModel2.activityTypes
            }
            .subscribe {
                val items = mutableListOf<ActivityOptionsMenuItem>()

                items += defaultActivities

                // The separator appears only when there are custom types.
                if (it.activityTypes.isNotEmpty()) {
                    val separatorItem = ActivityOptionsMenuItem(
                        menuId = ID_MENU_ITEM_CUSTOM_ACTIVITIES_SEPARATOR,
                        separator = true,
                        text = context.getString(R.string.custom_activities),
                        textColor = R.color.cpv_text_label_light
                    )
                    items += separatorItem
                }

                it.activityTypes.forEach { activityType ->
                    items += ActivityOptionsMenuItem(
                        menuId = ID_MENU_ITEM_CUSTOM_ACTIVITY,
                        typeId = activityType.typeId,
                        icon = view.getActivityLogoResourceId(activityType.logoId)?.let { logoId ->
                            ContextCompat.getDrawable(context, logoId)
                        },
                        text = activityType.typeName
                    )
                }

                adapter.acceptItems(items)
                adapter.notifyDataSetChanged()
            }
            .addTo(disposeBag)

        // Separator taps send nothing, since this when has no else.
        adapter.setItemClickListener {
            when (it.menuId) {
                ID_MENU_ITEM_CUSTOM_ACTIVITY -> uiEvents.accept(
                    UiEvent.AddCustomActivityClicked(
                        it.typeId
                    )
                )

                ID_MENU_ITEM_CALL -> uiEvents.accept(UiEvent.AddCallClicked)
                ID_MENU_ITEM_TASK -> uiEvents.accept(UiEvent.AddTaskClicked)
                ID_MENU_ITEM_EVENT -> uiEvents.accept(UiEvent.AddEventClicked)
            }
        }

        bottomDialog.apply {
            setAdapter(adapter)
            addItemDecoration(
                CommonListPaddingDecoration(
                    horizontal = 16,
                    vertical = 0
                )
            )
        }

        // Shown and dismissed by logMenuVisible.
        states
            .map { it.logMenuVisible }
            .distinctUntilChanged()
            .subscribe {
                when {
                    it && !bottomDialog.isVisible -> {
                        bottomDialog.show(fragmentManager, TAG_LOG_ACTIVITY_MENU)
                    }
                    !it && bottomDialog.isVisible -> bottomDialog.dismiss()
                }
            }
            .addTo(disposeBag)

        // Cancelling sends LogActivityCanceled.
        bottomDialog.setCancelListener {
            uiEvents.accept(UiEvent.LogActivityCanceled)
        }
    }

    /**
     * Builds the sheet of actions on one activity; its two rows are fixed and set once.
     */
    private fun configureActivityOptionsMenu(context: Context) {
        val bottomDialog = ListBottomDialogFragment().apply {
            setTitle(context.getString(R.string.more_actions))
        }

        val editOptionMenuItem = OptionsMenuItem(
            menuId = ID_MENU_ITEM_EDIT,
            text = context.resources.getString(R.string.edit)
        )
        // ID_MENU_ITEM_DELETE is also used by the deal options menu, but each menu has its own
        // adapter and listener, so here it sends DeleteActivityClicked rather than DeleteClicked.
        val deleteOptionMenuItem = OptionsMenuItem(
            menuId = ID_MENU_ITEM_DELETE,
            textColor = R.color.cpv_text_error,
            text = context.resources.getString(R.string.delete)
        )
        val optionsMenuItems = listOf(editOptionMenuItem, deleteOptionMenuItem)

        val adapter = IconedTextAdapter<OptionsMenuItem>().apply {
            acceptItems(optionsMenuItems)
        }
        // Taps carry no activity id; the receiver has to rely on the activity from the earlier
        // ActivityOptionsMenuClicked.
        adapter.setItemClickListener {
            when (it.menuId) {
                ID_MENU_ITEM_EDIT -> uiEvents.accept(UiEvent.EditActivityClicked)
                ID_MENU_ITEM_DELETE -> uiEvents.accept(UiEvent.DeleteActivityClicked)
            }
        }
        bottomDialog.apply {
            setAdapter(adapter)
            addItemDecoration(
                CommonListPaddingDecoration(
                    horizontal = 16,
                    vertical = 0
                )
            )
        }

        // Shown and dismissed by activityOptionsMenuVisible.
        states
            .map { it.activityOptionsMenuVisible }
            .distinctUntilChanged()
            .subscribe {
                when {
                    it && !bottomDialog.isVisible -> {
                        bottomDialog.show(fragmentManager, TAG_ACTIVITY_OPTIONS_MENU)
                    }
                    !it && bottomDialog.isVisible -> bottomDialog.dismiss()
                }
            }
            .addTo(disposeBag)

        // Cancelling sends ActivityOptionsMenuCanceled.
        bottomDialog.setCancelListener {
            uiEvents.accept(UiEvent.ActivityOptionsMenuCanceled)
        }
    }

    /**
     * Shows an AlertDialog that confirms removing an activity, with a title and message chosen by
     * its type.
     */
    private fun configureRemovingActivity(context: Context) {
        // Emits when either wantRemoveActivity or selectedActivityType differs from the previous
        // state.
        states
            .distinctUntilChanged { viewModel1, viewModel2 ->
                viewModel1.wantRemoveActivity == viewModel2.wantRemoveActivity &&
                        viewModel1.selectedActivityType == viewModel2.selectedActivityType
            }
            .subscribe {
                val wantRemoveActivity = it.wantRemoveActivity
                // A dialog is built only when removal is wanted and none held is showing; every
                // other emission dismisses the held dialog and clears it.
                if (wantRemoveActivity && removeActivityDialog?.isShowing != true) {
                    // The title and message are picked by the same type mapping, e.g. Call gives
                    // delete_call with delete_call_confirmation_message.
                    val removingTitleId = when (it.selectedActivityType) {
                        ActivityType.Task -> R.string.delete_task
                        ActivityType.Event -> R.string.delete_event
                        ActivityType.Call -> R.string.delete_call
                        // Deal and NewDeal share the deal strings; a null type or any unlisted
                        // type falls to the generic activity strings.
                        ActivityType.Deal, ActivityType.NewDeal -> R.string.delete_deal
                        ActivityType.Note -> R.string.delete_note
                        ActivityType.Message -> R.string.delete_message
                        ActivityType.Thread -> R.string.delete_thread
                        else -> R.string.delete_activity
                    }
                    val removingMessageId = when (it.selectedActivityType) {
                        ActivityType.Task -> R.string.delete_task_confirmation_message
                        ActivityType.Event -> R.string.delete_event_confirmation_message
                        ActivityType.Call -> R.string.delete_call_confirmation_message
                        ActivityType.Deal, ActivityType.NewDeal -> R.string.delete_deal_confirmation_message
                        ActivityType.Note -> R.string.delete_note_confirmation_message
                        ActivityType.Message -> R.string.delete_message_confirmation_message
                        ActivityType.Thread -> R.string.delete_thread_confirmation_message
                        else -> R.string.delete_activity_confirmation_message
                    }
                    // The dialog is built and shown in one chain, and the returned instance is
                    // kept for the checks and dismiss above.
                    removeActivityDialog = AlertDialog
                        .Builder(context)
                        .setTitle(removingTitleId)
                        .setMessage(removingMessageId)
                        .setPositiveButton(R.string.confirm) { _, _ ->
                            uiEvents.accept(UiEvent.ActivityRemovingConfirmed)
                        }
                        .setNegativeButton(android.R.string.cancel) { _, _ ->
                            uiEvents.accept(UiEvent.ActivityRemovingCanceled)
                        }
                        .setOnCancelListener {
                            // Back or a touch outside cancels the dialog and reports the same
                            // event as the cancel button, which dismisses rather than cancels, so
                            // each way out sends ActivityRemovingCanceled once.
                            uiEvents.accept(UiEvent.ActivityRemovingCanceled)
                        }
                        .show()

                } else {
                    // Also runs when removal is no longer wanted, closing a dialog the user has
                    // not answered.
                    removeActivityDialog?.dismiss()
                    removeActivityDialog = null
                }
            }
            .addTo(disposeBag)
    }

    /**
     * Builds the field values sheet: a leading not_selected row, then one row per value in the
     * state.
     */
    private fun configureFieldValuesDialog(context: Context) {
        val bottomDialog = ListBottomDialogFragment().apply {
            addItemDecoration(
                CommonListPaddingDecoration(
                    horizontal = 16,
                    vertical = 0
                )
            )
        }

        // A new adapter is built each time fieldValues differs from the last list.
        states
            .map { it.fieldValues }
            .distinctUntilChanged()
            .subscribe { fieldValues ->
                val adapter = SimpleTextAdapter<FieldValueItem>().apply {
                    // The leading empty value lets the field be cleared
                    val firstItem = FieldValueItem(
                        "",
                        context.resources.getString(R.string.not_selected)
                    )
                    // Row text is capitalized while the sent value stays raw: for values open and
                    // closed the rows read not_selected, Open and Closed, and tapping Closed sends
                    // closed.
                    acceptItems(
                        listOf(firstItem) + fieldValues.map { FieldValueItem(value = it, text = it.capitalize()) }
                    )
                    setItemClickListener {
                        uiEvents.accept(UiEvent.FieldValueChanged(it.value))
                    }
                }
                // Replaces the adapter, so the sheet always shows the latest list.
                bottomDialog.setAdapter(adapter)
            }
            .addTo(disposeBag)

        // Shown and dismissed by fieldValuesVisible.
        states
            .map { it.fieldValuesVisible }
            .distinctUntilChanged()
            .subscribe {
                when {
                    it && !bottomDialog.isVisible -> {
                        bottomDialog.show(fragmentManager, TAG_FIELD_VALUES)
                    }
                    !it && bottomDialog.isVisible -> {
                        bottomDialog.dismiss()
                    }
                }
            }
            .addTo(disposeBag)

        // Cancelling sends HideFieldValuesClicked, the same event a hide action would send.
        bottomDialog.setCancelListener {
            uiEvents.accept(UiEvent.HideFieldValuesClicked)
        }
    }

    /**
     * Builds the user picker for user-type data fields; unlike the owners sheet it has no leading
     * empty row.
     */
    private fun configureUsersDialog() {
        val bottomDialog = ListBottomDialogFragment().apply {
            addItemDecoration(
                CommonListPaddingDecoration(
                    horizontal = 16,
                    vertical = 0
                )
            )
        }

        val adapter = HeterogeneousAdapter().apply {
            addDelegate(
                userItemDelegate {
                    // Only the userId is sent; the safe call turns a null user into a null value.
                    uiEvents.accept(UiEvent.UserFieldValueChanged(it?.userId))
                }
            )
        }

        // Refilled only when users differs by equalTo, reading the same list as the owners sheet.
        states
            .distinctUntilChanged { viewModel1, viewModel2 ->
                viewModel1.users equalTo viewModel2.users
            }
            .subscribe {
                adapter.accept(
                    it.users.map { user -> UserItem(user) }
                )
            }
            .addTo(disposeBag)
        bottomDialog.setAdapter(adapter)
        // Shown and dismissed by usersVisible.
        states
            .map { it.usersVisible }
            .distinctUntilChanged()
            .subscribe {
                when {
                    it && !bottomDialog.isVisible -> {
                        bottomDialog.show(fragmentManager, TAG_USERS)
                    }
                    !it && bottomDialog.isVisible -> {
                        bottomDialog.dismiss()
                    }
                }
            }
            .addTo(disposeBag)

        // Cancelling sends ChooseUserCanceled so the flag can be reset.
        bottomDialog.setCancelListener {
            uiEvents.accept(UiEvent.ChooseUserCanceled)
        }
    }

    /**
     * Tags are passed to fragmentManager when a sheet is shown; menu ids are matched by string in
     * the click listeners, so ids within one menu must differ.
     */
    private companion object {
        /**
         * Used as the tag of the deal options sheet.
         */
        const val TAG_OPTIONS_MENU = "tag:activity_options_menu"
        const val ID_MENU_ITEM_MOVE_TO = "id:menu_item_move_to"
        const val ID_MENU_ITEM_WON = "id:menu_item_won"
        const val ID_MENU_ITEM_LOST = "id:menu_item_lost"
        const val ID_MENU_ITEM_DELETE = "id:menu_item_delete"
        const val ID_MENU_ITEM_UNDO = "id:menu_item_undo"
        const val ID_MENU_ITEM_ADD_FILE = "id:menu_item_add_file"

        /**
         * Tags of the stages sheet and the two reason dialogs.
         */
        const val TAG_STAGES = "tag:stages"
        const val TAG_WON_REASON = "tag:won_reason"
        const val TAG_LOST_REASON = "tag:lost_reason"
        const val TAG_SCHEDULE_ACTIVITY_MENU = "tag:schedule_activity_menu"
        /**
         * The task, event and call ids are shared by the schedule and log menus, which each
         * compare them in their own listener.
         */
        const val ID_MENU_ITEM_TASK = "id:menu_item_task"
        const val ID_MENU_ITEM_EVENT = "id:menu_item_event"
        const val ID_MENU_ITEM_CALL = "id:menu_item_call"
        /**
         * Shared by every custom activity row; typeId, not the id, tells them apart.
         */
        const val ID_MENU_ITEM_CUSTOM_ACTIVITY = "id:menu_item_custom_activity"
        /**
         * Used as the tag of the activity options sheet.
         */
        const val TAG_ACTIVITY_OPTIONS_MENU = "tag:activity_options_menu"
        const val ID_MENU_ITEM_EDIT = "id:menu_item_edit"
        const val TAG_FIELD_VALUES = "tag:field_values"
        const val TAG_USERS = "tag:users"
        const val TAG_PRIVACY_TYPES = "tag:privacy_types"
        const val TAG_OWNERS = "tag:owners"
        const val TAG_LOG_ACTIVITY_MENU = "tag:log_activity_menu"
        /**
         * Id of the row that heads the custom activities; no listener has a branch for it.
         */
        const val ID_MENU_ITEM_CUSTOM_ACTIVITIES_SEPARATOR =
            "id:menu_item_custom_activities_separator"
    }
}
