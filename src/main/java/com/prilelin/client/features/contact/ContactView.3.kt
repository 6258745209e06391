package com.prilelin.client.features.contact

import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import androidx.app.makeStatusBarControlsLight
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.snackbar.Snackbar
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.HasMenu
import com.prilelin.client.common.platform.ui.AvatarView
import com.prilelin.client.common.vendor.mvicore.MviCoreView
import com.prilelin.client.domain.errors.AppError
import com.prilelin.client.domain.errors.CallPhonePermissionRequiredError
import com.prilelin.client.domain.errors.LargeFileSizeError
import com.prilelin.client.domain.errors.MaxItemCountSelectedError
import com.prilelin.client.domain.errors.StoragePermissionRequiredError
import io.reactivex.rxkotlin.addTo
import kotlin.properties.ReadWriteProperty

/**
 * The view holders come in as property delegates, so the caller decides where the bound views are
 * stored and when they are released.
 */
class ContactView constructor(
    private val activity: AppCompatActivity,
    private val appBarOnOffsetChangedListener: AppBarLayout.OnOffsetChangedListener,
    toolbarDelegate: ReadWriteProperty<ContactView, Toolbar?>,
    collapsingToolbarDelegate: ReadWriteProperty<ContactView, CollapsingToolbarLayout?>,
    imageCoverDelegate: ReadWriteProperty<ContactView, ImageView?>,
    imageCoverOverlayDelegate: ReadWriteProperty<ContactView, ImageView?>,
    imageAvatarDelegate: ReadWriteProperty<ContactView, AvatarView?>,
    viewAvatarContainerDelegate: ReadWriteProperty<ContactView, View?>,
    viewTopAvatarShadowDelegate: ReadWriteProperty<ContactView, View?>,
    viewBottomAvatarShadowDelegate: ReadWriteProperty<ContactView, View?>,
    imageSmallAvatarDelegate: ReadWriteProperty<ContactView, AvatarView?>,
    iconFavoriteDelegate: ReadWriteProperty<ContactView, ImageView?>,
    listContactWidgetsDelegate: ReadWriteProperty<ContactView, RecyclerView?>,
    viewProgressDelegate: ReadWriteProperty<ContactView, View?>
) : MviCoreView<ContactView.UiEvent, ContactView.ViewModel>(), HasMenu {
    sealed class UiEvent {
        object Created : UiEvent()
        object QuickNavigationMenuClicked : UiEvent()
    }

    /**
     * Every field has a default, so an empty ViewModel() is a valid state. In it, error null and
     * both visibility flags false mean no snackbar is shown.
     */
    data class ViewModel(
        // Modules permissions
        val permissionTypeAccessForContactModule: PermissionTypeAccessForModule? = null,
        // Mappings
        val isAllContactEmailAddressesNull: Boolean = false,
        // Activities
        val logActivityTypes: ImmutableList<ContactActivityType> = immutableListOf(),
        // Users
        val users: ImmutableList<User.Standard> = immutableListOf(),
        // Workflow
        val pipelines: ImmutableList<Pipeline> = immutableListOf(),
        val selectedStages: ImmutableList<Stage> = immutableListOf(),
        val maxMergeContactCount: Int = 0,
        val showSwipingWarning: Boolean = false,
        // Customization and settings
        val canShowReviewDialog: Boolean = false,
        // Extra screens data
        val activityTypes: ImmutableList<ActivityType> = immutableListOf(),
        val fieldTypes: ImmutableList<ActivityFieldType> = immutableListOf(),
        val activitySelectedEntity: Activity? = null,
        val activityCustomFieldsMetadata: ImmutableList<CardFieldMetadata> = immutableListOf(),
        val reminderTypes: ImmutableList<ReminderType> = immutableListOf(),
        val privacyTypes: ImmutableList<PrivacyType> = immutableListOf(),
        val leadStatusValues: ImmutableList<LeadStatusValue> = immutableListOf(),
        val leadRatingValues: ImmutableList<LeadRatingValue> = immutableListOf(),
        val leadTypeValues: ImmutableList<LeadTypeValue> = immutableListOf(),
        val leadSourceValues: ImmutableList<LeadSourceValue> = immutableListOf(),
        val emailAccounts: ImmutableList<EmailAccount> = immutableListOf(),

        // Required data
        val basicContact: Contact.Basic = Contact.Basic(),
        val standardContact: Contact.Standard = Contact.Standard(),
        
        val error: Throwable? = null,
        val exitWorkflowSuccessfulVisible: Boolean = false,
        val fileAttachedSuccessfulVisible: Boolean = false,
        
    )
    
    // Behavior
    private var appBarLayout: AppBarLayout? = null
    private var buttonQuickNav: Button? = null
    private var menuItemMoreOptions: MenuItem? = null
    /**
     * The snackbar references are null whenever no message is showing. Each subscription relies on
     * this to decide whether to show or dismiss.
     */
    private var notificationsError: Snackbar? = null
    private var notificationsExitWorkflowSuccessful: Snackbar? = null
    private var notificationsFileAttachedSuccessful: Snackbar? = null
    private var notificationsProfileAction: Snackbar? = null

    // Views
    private var toolbar: Toolbar? by toolbarDelegate
    private var collapsingToolbar: CollapsingToolbarLayout? by collapsingToolbarDelegate
    private var imageCover: ImageView? by imageCoverDelegate
    private var imageCoverOverlay: ImageView? by imageCoverOverlayDelegate
    private var imageAvatar: AvatarView? by imageAvatarDelegate
    private var viewAvatarContainer: View? by viewAvatarContainerDelegate
    private var viewTopAvatarShadow: View? by viewTopAvatarShadowDelegate
    private var viewBottomAvatarShadow: View? by viewBottomAvatarShadowDelegate
    private var imageSmallAvatar: AvatarView? by imageSmallAvatarDelegate
    private var iconFavorite: ImageView? by iconFavoriteDelegate
    private var listContactWidgets: RecyclerView? by listContactWidgetsDelegate
    private var viewProgress: View? by viewProgressDelegate
    

    // Inheritance
    override fun createView(inflater: LayoutInflater, container: ViewGroup?): View =
        inflater.inflate(R.layout.fragment_contact, container, false)

    /**
     * Views are assigned before the configure calls, because those calls use rootView and its
     * context.
     */
    override fun bindViews(rootView: View) {
        // Views binding
        appBarLayout = rootView.findViewById(R.id.appbarlayout_contact)
        collapsingToolbar = rootView.findViewById(R.id.collapsingtoolbar_contact)
        toolbar = rootView.findViewById(R.id.toolbar_contact)
        imageCover = rootView.findViewById(R.id.imageview_contact_cover)
        imageCoverOverlay = rootView.findViewById(R.id.imageview_contact_cover_overlay)
        imageAvatar = rootView.findViewById(R.id.imageview_contact_avatar)
        viewAvatarContainer = rootView.findViewById(R.id.container_contact_avatar)
        imageSmallAvatar = rootView.findViewById(R.id.imageview_contact_small_avatar)
        viewTopAvatarShadow = rootView.findViewById(R.id.view_contact_top_avatar_shadow)
        viewBottomAvatarShadow = rootView.findViewById(R.id.view_contact_bottom_avatar_shadow)
        iconFavorite = rootView.findViewById(R.id.imageview_contact_favorite)
        listContactWidgets = rootView.findViewById(R.id.recyclerview_contact)
        viewProgress = rootView.findViewById(R.id.view_contact_loading)

        // Snackbar messages
        configureNotifications(rootView)
        
        // Dialogs
        configureRemovingContact(rootView.context)
        configureNoAssignedEmailsMessage(rootView.context)
        configureRemovingFromWorkflow(rootView.context)
        configureProfileActionNotifications(rootView)

        // Menu dialogs
        configureChangePhotoMenuDialog()
        configureOptionsMenu(rootView.context)
        configureQuickNavMenu(rootView.context)

        // Extras
        configureScheduleActivityMenu(rootView, rootView.context)
        configureLogActivityMenu(rootView, rootView.context)
        configureSendMessageMenu(rootView.context)
        configurePrivacyTypesDialog(rootView.context)
        configureRemindTypesDialog(rootView.context)
        configureUsersDialog(rootView.context)
        configureWorkflowPipelinesDialog(rootView.context)
        configurePipelineStagesDialog(rootView.context)
        configurePipelineLostReasonsDialog(rootView.context)
        configureLeadSourceValuesDialog()
        configureLeadStatusValuesDialog()
        configureLeadTypeValuesDialog()
        configureLeadRatingValuesDialog()

        // Extra screens navigation menus
        configureSuggestedProfilesOptionsMenu(rootView.context)
        configureActivityOptionsMenu(rootView.context)
        configureMessageOptionsMenu(rootView.context)
        configureContactDuplicatesDialog(rootView.context)

        configureRemovingActivity(rootView.context)
    }

    /**
     * The quick navigation button lives in a custom action view, so it is found and wired after
     * the menu is inflated. Clicks become UiEvent.QuickNavigationMenuClicked rather than menu item
     * selections.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_contact, menu)
        menuItemMoreOptions = menu.findItem(R.id.menuitem_more_options)

        val menuItemQuickNav = menu.findItem(R.id.menuitem_quick_nav)
        menuItemQuickNav.setActionView(R.layout.view_quick_nav_button)
        // actionView and the button may be absent, so both are handled as nullable and no listener
        // is set in that case.
        buttonQuickNav = menuItemQuickNav.actionView?.findViewById(R.id.button_quick_nav)
        buttonQuickNav?.setOnClickListener { uiEvents.accept(UiEvent.QuickNavigationMenuClicked) }
    }

    /**
     * Created is sent once per lifecycle creation so the feature can start loading.
     */
    override fun onCreate(owner: LifecycleOwner) {
        uiEvents.accept(UiEvent.Created)
    }

    /**
     * This pairs with the removal in onPause, which re-attaches the offset listener each time the
     * view starts.
     */
    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
        appBarLayout?.addOnOffsetChangedListener(appBarOnOffsetChangedListener)
    }

    /**
     * The offset listener added in onStart is removed here, so the shared listener is not left
     * attached to this app bar.
     */
    override fun onPause(owner: LifecycleOwner) {
        appBarLayout?.removeOnOffsetChangedListener(appBarOnOffsetChangedListener)
        makeStatusBarControlsLight(activity)

        // Indefinite snackbars do not close on their own. They are dismissed and dropped here, so
        // the next state emission can create fresh ones.
        notificationsError?.dismiss()
        notificationsError = null
        notificationsExitWorkflowSuccessful?.dismiss()
        notificationsExitWorkflowSuccessful = null
        notificationsFileAttachedSuccessful?.dismiss()
        notificationsFileAttachedSuccessful = null
        notificationsProfileAction?.dismiss()
        notificationsProfileAction = null
    }
    

    // Behavior
    private fun configureNotifications(view: View) {
        // Error message handling
        states.distinctUntilChanged { first, second ->
            first.error == second.error
        }
            .subscribe {
                // States are filtered by error only, so this runs once per distinct error value.
                // If the view is not shown at that moment, the error is not displayed later
                // either, unless the error value changes.
                if (it.error != null && view.isShown) {
                    // When a new error arrives while an earlier error message is still on screen,
                    // this check fails and control falls through to the dismiss below. The old
                    // message is closed and no new one is shown.
                    if (notificationsError?.isShown != true) {
                        // MaxItemCountSelectedError formats the limit from the same state. For
                        // example, a maxMergeContactCount of 3 puts 3 into the text. AppError
                        // shows its own messageError, and any other throwable gets the generic
                        // text.
                        val errorText = when (it.error) {
                            is MaxItemCountSelectedError -> view.resources.getString(
                                R.string.please_provide_not_more_contacts_error,
                                it.maxMergeContactCount
                            )
                            is StoragePermissionRequiredError ->
                                view.resources.getString(R.string.storage_permissions_required_error)
                            is CallPhonePermissionRequiredError ->
                                view.resources.getString(R.string.call_phone_permissions_required_error)
                            is LargeFileSizeError ->
                                view.resources.getString(R.string.large_file_size_error)
                            is AppError -> it.error.messageError
                            else -> view.resources.getString(R.string.something_went_wrong_error)
                        }
                        // LENGTH_INDEFINITE keeps the message until it is dismissed here or in
                        // onPause.
                        notificationsError = Snackbar.make(
                            view,
                            errorText,
                            Snackbar.LENGTH_INDEFINITE
                        )
                        notificationsError?.show()
                        // The early return skips the dismiss below, which every other path
                        // reaches.
                        return@subscribe
                    }
                }
                // This is reached for a null error, for a hidden view, or when a message was
                // already showing. In every case the reference is cleared, so the next check sees
                // no visible snackbar.
                notificationsError?.dismiss()
                notificationsError = null
            }.addTo(disposeBag)
        

        // Exit workflow successful message handling
        states.distinctUntilChanged { first, second ->
            first.exitWorkflowSuccessfulVisible == second.exitWorkflowSuccessfulVisible
        }
            .subscribe {
                // This follows the same show-or-dismiss rule as the error message, keyed only on
                // the visibility flag.
                if (it.exitWorkflowSuccessfulVisible && view.isShown) {
                    if (notificationsExitWorkflowSuccessful?.isShown != true) {
                        notificationsExitWorkflowSuccessful = Snackbar.make(
                            view,
                            view.resources.getString(R.string.exit_workflow_successful_message, it.fullName),
                            Snackbar.LENGTH_INDEFINITE
                        )
                        notificationsExitWorkflowSuccessful?.show()
                        return@subscribe
                    }
                }
                notificationsExitWorkflowSuccessful?.dismiss()
                notificationsExitWorkflowSuccessful = null
            }.addTo(disposeBag)
        

        // File attached successful message handling
        states.distinctUntilChanged { first, second ->
            first.fileAttachedSuccessfulVisible == second.fileAttachedSuccessfulVisible
        }
            .subscribe {
        	    // This follows the same show-or-dismiss rule, keyed only on
        	    // fileAttachedSuccessfulVisible.
        	    if (it.fileAttachedSuccessfulVisible && view.isShown) {
        	        if (notificationsFileAttachedSuccessful?.isShown != true) {
        	            notificationsFileAttachedSuccessful = Snackbar.make(
                            view,
                            view.resources.getString(R.string.file_attached),
                            Snackbar.LENGTH_INDEFINITE
                        )
                        notificationsFileAttachedSuccessful?.show()
                        return@subscribe
                    }
                }
                notificationsFileAttachedSuccessful?.dismiss()
                notificationsFileAttachedSuccessful = null
            }.addTo(disposeBag)
        
    }
    

}
