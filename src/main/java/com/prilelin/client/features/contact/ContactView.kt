/*
 * Runs the contact details screen. Each ViewModel emitted on states becomes view changes, and each
 * click, menu choice or dismissal becomes a UiEvent pushed into uiEvents. Every view is wired when
 * bindViews assigns it, through didSet or the custom toolbar delegate, so those assignments must
 * happen before anything reads the views. Each dialog and bottom sheet is built once in a
 * configure method. A boolean in the ViewModel opens or closes it, and its cancel listener sends
 * an event so that flag can be cleared. All subscriptions go into disposeBag. The app bar listener
 * is attached on start and resume, and on pause it is detached and the snackbars are dropped.
 */
package com.prilelin.client.features.contact

import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.ViewGroup
import androidx.lifecycle.LifecycleOwner
import com.prilelin.client.domain.errors.AppError
import com.prilelin.client.domain.errors.CallPhonePermissionRequiredError
import com.prilelin.client.domain.errors.LargeFileSizeError
import com.prilelin.client.domain.errors.MaxItemCountSelectedError
import com.prilelin.client.domain.errors.StoragePermissionRequiredError
import android.app.AlertDialog
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.snackbar.Snackbar
import com.prilelin.client.common.platform.HasMenu
import com.prilelin.client.common.platform.ui.AvatarView
import com.prilelin.client.common.vendor.mvicore.MviCoreView
import kotlin.math.abs
import kotlin.properties.Delegates
import com.prilelin.client.common.platform.didSet
import com.prilelin.client.common.platform.recyclerview.getProgressBarDelegate
import com.prilelin.client.common.platform.recyclerview.personalInfoDelegate
import com.prilelin.client.common.platform.recyclerview.contactInfoDelegate
import com.prilelin.client.common.platform.recyclerview.contactCompaniesDelegate
import com.prilelin.client.common.platform.recyclerview.contactTagsDelegate
import com.prilelin.client.common.platform.recyclerview.contactPipelinesDelegate
import com.prilelin.client.common.platform.recyclerview.contactTopFieldsDelegate
import com.prilelin.client.common.platform.recyclerview.contactSuggestedProfilesDelegate
import com.prilelin.client.common.platform.recyclerview.contactOverdueInteractionsDelegate
import com.prilelin.client.common.platform.recyclerview.contactPendingInteractionsDelegate
import com.prilelin.client.common.platform.recyclerview.contactPastInteractionsDelegate
import android.view.backgroundDrawable
import androidx.app.makeStatusBarControlsDark
import androidx.app.makeStatusBarControlsLight
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.removeItemDecorations
import com.bumptech.glide.Glide
import com.jakewharton.rxbinding3.appcompat.itemClicks
import com.jakewharton.rxbinding3.appcompat.navigationClicks
import com.jakewharton.rxbinding3.view.clicks
import com.jakewharton.rxbinding3.view.visibility
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.common.platform.recyclerview.decorations.PaddingItemDecoration
import com.prilelin.client.common.platform.recyclerview.personalInfoDelegate
import com.prilelin.client.common.platform.recyclerview.contactInfoDelegate
import com.prilelin.client.common.platform.recyclerview.contactCompaniesDelegate
import com.prilelin.client.common.platform.recyclerview.contactTagsDelegate
import com.prilelin.client.common.platform.recyclerview.contactPipelinesDelegate
import com.prilelin.client.common.platform.recyclerview.contactTopFieldsDelegate
import com.prilelin.client.common.platform.recyclerview.companyInsightsDelegate
import com.prilelin.client.common.platform.recyclerview.contactSmartSummaryDelegate
import com.prilelin.client.common.platform.recyclerview.contactSuggestedProfilesDelegate
import com.prilelin.client.common.platform.recyclerview.contactOverdueInteractionsDelegate
import com.prilelin.client.common.platform.recyclerview.contactPendingInteractionsDelegate
import com.prilelin.client.common.platform.recyclerview.contactPastInteractionsDelegate
import io.reactivex.rxkotlin.addTo
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import android.content.Context
import com.prilelin.client.features.addeditcontact.datapage.SocialNetworkPhotosDialogs
import kotlinx.collections.equalTo
import kotlinx.isDefaultAvatar
import com.prilelin.client.common.platform.recyclerview.adapters.IconedTextAdapter
import com.prilelin.client.common.platform.recyclerview.adapters.OptionsMenuItem
import com.prilelin.client.common.platform.recyclerview.decorations.CommonListPaddingDecoration
import com.prilelin.client.common.platform.ui.ListBottomDialogFragment
import android.view.getActivityLogoResourceId
import com.prilelin.client.common.platform.recyclerview.adapters.ActivityOptionsMenuItem
import com.prilelin.client.features.contact.ContactView.UiEvent
import com.prilelin.client.features.contact.ContactView.UiEvent.AddCallClicked
import com.prilelin.client.features.contact.ContactView.UiEvent.AddCustomActivityClicked
import com.prilelin.client.features.contact.ContactView.UiEvent.AddEventClicked
import com.prilelin.client.features.contact.ContactView.UiEvent.AddTaskClicked
import com.prilelin.client.features.contact.ContactView.UiEvent.LogActivityCanceled
import com.prilelin.client.features.contact.ContactView.UiEvent.ScheduleActivityCanceled
import com.prilelin.client.features.contact.ContactView.UiEvent.SendEmailClicked
import com.prilelin.client.features.contact.ContactView.UiEvent.SendFacebookMessageClicked
import com.prilelin.client.features.contact.ContactView.UiEvent.SendMessageMenuCanceled
import com.prilelin.client.features.contact.ContactView.UiEvent.SendTwitterMentionClicked
import com.prilelin.client.features.contact.ContactView.UiEvent.SendTwitterMessageClicked
import com.prilelin.client.features.contact.ContactView.ViewModel
import com.prilelin.client.common.platform.recyclerview.PrivacyItem
import com.prilelin.client.common.platform.recyclerview.adapters.PipelineStageItem
import com.prilelin.client.common.platform.recyclerview.adapters.SimpleTextAdapter
import com.prilelin.client.common.platform.recyclerview.privacyItemDelegate
import com.prilelin.client.common.platform.recyclerview.reminderItemDelegate
import com.prilelin.client.common.platform.recyclerview.userItemDelegate
import com.prilelin.client.common.platform.recyclerview.workflowPipelineItemDelegate
import com.prilelin.client.domain.datetime.getCurrentIsoDateTime
import com.prilelin.client.domain.entities.PrivacyType
import com.prilelin.client.domain.entities.WorkflowStageEntity
import com.prilelin.client.common.platform.recyclerview.adapters.ContactsMetaValueItem
import com.prilelin.client.common.platform.recyclerview.adapters.PipelineLostReasonItem
import com.prilelin.client.common.platform.recyclerview.contactDuplicateDelegate
import com.prilelin.client.common.platform.recyclerview.decorations.LineDividerItemDecoration
import com.prilelin.client.features.contact.ContactView.UiEvent.ActivityOptionsMenuCanceled
import com.prilelin.client.features.contact.ContactView.UiEvent.ContactDuplicateClicked
import com.prilelin.client.features.contact.ContactView.UiEvent.CreateTaskClicked
import com.prilelin.client.features.contact.ContactView.UiEvent.DeclineAllSuggestedProfilesOptionsClicked
import com.prilelin.client.features.contact.ContactView.UiEvent.DeleteActivityClicked
import com.prilelin.client.features.contact.ContactView.UiEvent.EditActivityClicked
import com.prilelin.client.features.contact.ContactView.UiEvent.ForwardClicked
import com.prilelin.client.features.contact.ContactView.UiEvent.MergeDuplicateClicked
import com.prilelin.client.features.contact.ContactView.UiEvent.ReplyAllClicked
import com.prilelin.client.features.contact.ContactView.UiEvent.ReplyClicked
import com.prilelin.client.features.contact.ContactView.UiEvent.SkipMergingDuplicatesClicked
import com.prilelin.client.features.contact.ContactView.UiEvent.SuggestedProfilesOptionsCanceled
import com.prilelin.client.domain.entities.ActivityType
import com.prilelin.client.domain.entities.ContactEntity
import com.prilelin.client.domain.entities.ContactsMetaValueEntity
import com.prilelin.client.domain.entities.SocialNetworksType
import com.prilelin.client.domain.entities.SocialProfileEntity
import com.prilelin.client.domain.entities.WorkflowPipelineEntity
import com.prilelin.client.domain.entities.ContactsPipelineEntity
import com.prilelin.client.domain.entities.PipelineLostReasonEntity
import com.prilelin.client.domain.entities.RemindPeriodType
import com.prilelin.client.domain.entities.ReminderEntity
import com.prilelin.client.domain.entities.UserEntity
import com.prilelin.client.domain.entities.ActivityTypeEntity

/**
 * The activity provides the support action bar, drawables and status bar styling. registryOwner is
 * only passed along inside events that need it. fragmentManager hosts every bottom sheet and menu
 * dialog shown below.
 */
class ContactView(
        private val activity: AppCompatActivity,
        private val registryOwner: ActivityResultRegistryOwner,
        private val fragmentManager: FragmentManager
) : MviCoreView<ContactView.UiEvent, ContactView.ViewModel>(), HasMenu {

    /**
     * Each confirmation dialog is held so that the subscription that showed it can dismiss it when
     * its flag turns false. Null means none is currently held, and a new one is built on the next
     * true flag.
     */
    private var noAssignedEmailsDialog: AlertDialog? = null
    /**
     * Owned by configureRemovingActivity, which builds a fresh dialog for each removal request.
     */
    private var removeActivityDialog: AlertDialog? = null
    /**
     * Owned by configureRemovingContact. It is set when the delete confirmation shows and cleared
     * when the flag turns false.
     */
    private var removeContactDialog: AlertDialog? = null
    /**
     * Owned by configureRemovingFromWorkflow. onDestroy also dismisses and clears it.
     */
    private var removeFromWorkflowDialog: AlertDialog? = null
    /**
     * These snackbar references are nullable; each is dropped when the screen pauses.
     */
    private var notificationsError: Snackbar? = null
    /**
     * Holds at most one suggested profile snackbar. configureProfileActionNotifications builds a
     * new one only when this is null or no longer shown.
     */
    private var notificationsProfileAction: Snackbar? = null
    /**
     * Holds the "file attached" snackbar while its flag is true. It is reset to null whenever the
     * flag turns off or the screen pauses.
     */
    private var notificationsFileAttachedSuccessful: Snackbar? = null

    /**
     * lateinit, so reading it before bindViews assigns it throws. The offset listener is attached
     * to it in onStart and onResume and removed in onPause.
     */
    private lateinit var appBarLayout: AppBarLayout
    /**
     * Holds the exit workflow snackbar, whose message includes the contact's full name. It is
     * rebuilt only when none is on screen.
     */
    private var notificationsExitWorkflowSuccessful: Snackbar? = null

    /**
     * The button lives inside a menu action view, so it stays null until onCreateOptionsMenu runs.
     * The offset listener reaches it with a safe call for that reason.
     */
    private var buttonQuickNav: Button? = null
    /**
     * Kept only so the offset listener can swap the overflow icon between blue and white. It is
     * null until the options menu is created.
     */
    private var menuItemMoreOptions: MenuItem? = null

    /**
     * Unlike the notNull delegates, reading this before it is set throws IllegalStateException
     * with the property name. Every assignment makes the toolbar the support action bar and
     * subscribes its clicks again, so each extra assignment adds another pair of subscriptions to
     * disposeBag.
     */
    private var toolbar: Toolbar by object : ReadWriteProperty<Any?, Toolbar> {
        private var value: Toolbar? = null

        // Fails fast with the property name rather than returning null, because the offset
        // listener reads the toolbar directly.
        override fun getValue(thisRef: Any?, property: KProperty<*>): Toolbar =
            value ?: throw IllegalStateException("Property ${property.name} should be initialized before get.")

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: Toolbar) {
            this.value = value

            // Making it the support action bar is what lets the menu inflated in
            // onCreateOptionsMenu appear on this toolbar.
            activity.setSupportActionBar(value)

            // Every navigation icon tap becomes a single BackClicked event. The view itself does
            // not close the screen.
            value.navigationClicks()
                .map { UiEvent.BackClicked }
                .subscribe(uiEvents)
                .addTo(disposeBag)
            // Only the more options item maps to an event. Any other id throws, and retry
            // resubscribes after the error, so that one click is dropped and later clicks still
            // reach uiEvents.
            value.itemClicks()
                .map { menuItem ->
                    when (menuItem.itemId) {
                        R.id.menuitem_more_options -> UiEvent.OptionsMenuClicked
                        else -> throw IllegalArgumentException()
                    }
                }
                .retry()
                .subscribe(uiEvents)
                .addTo(disposeBag)
        }
    }

    // Switches the toolbar controls between light and dark styling once the app bar is collapsed past half its height.
    private val appBarOnOffsetChangedListener = AppBarLayout.OnOffsetChangedListener { layout, verticalOffset ->
        if (abs(verticalOffset) > layout.height / 2) {
            // AppBarLayout reports offset 0 when fully expanded and a negative value as it
            // collapses. With height 600 and offset -350, 350 is greater than 600 / 2 = 300, so
            // this collapsed branch applies blue icons on a light bar. Integer division rounds the
            // half down: a height of 601 still compares against 300.
            toolbar.navigationIcon = ContextCompat.getDrawable(activity, R.drawable.ic_back_blue)
            // menuItemMoreOptions and buttonQuickNav are null until the options menu exists. The
            // safe calls then skip them, and they pick up the right colours on the next offset
            // change.
            menuItemMoreOptions?.icon = ContextCompat.getDrawable(activity, R.drawable.ic_more_blue)
            buttonQuickNav?.backgroundDrawable =
                ContextCompat.getDrawable(activity, R.drawable.background_rounded_blue_2)
            // The small avatar appears only in the collapsed half, where the large avatar has
            // scrolled away. Its content comes from its own state subscription, and only its
            // visibility is set here.
            imageSmallAvatar.visibility = View.VISIBLE
            // Status bar styling switches together with the icon colours, so both always agree
            // with the current half of the collapse.
            activity.makeStatusBarControlsLight()
        } else {
            // With height 600 and offset -200, 200 is at most 300, so the header counts as
            // expanded. White icons are used, the small avatar is hidden, and the status bar
            // controls switch to the dark variant.
            toolbar.navigationIcon = ContextCompat.getDrawable(activity, R.drawable.ic_back_white)
            menuItemMoreOptions?.icon = ContextCompat.getDrawable(activity, R.drawable.ic_more_white)
            buttonQuickNav?.backgroundDrawable =
                ContextCompat.getDrawable(activity, R.drawable.background_rounded_border_white)
            imageSmallAvatar.visibility = View.GONE
            activity.makeStatusBarControlsDark()
        }
    }

    // Each view is wired when bindViews assigns it: its part of the view model through the
    // package's binders, and its clicks into uiEvents.
    private var collapsingToolbar: CollapsingToolbarLayout by didSet {
        // The title is derived from each state. distinctUntilChanged lets only a new title
        // through, so unrelated state changes never touch the collapsing toolbar.
        states.map { ContactViewCollapsingToolbarTitle(it) }
            .distinctUntilChanged()
            .subscribe { ContactViewCollapsingToolbarSetTitle(this)(it) }
            .addTo(disposeBag)
    }

    /**
     * The comparer decides when two states look the same for the cover. Only states it judges
     * different reach the binder, which receives the whole ViewModel.
     */
    private var imageCover: ImageView by didSet {
        states.distinctUntilChanged { old, new -> ContactViewImageCoverSame(old, new) }
            .subscribe { ContactViewImageCoverBinder(this)(it) }
            .addTo(disposeBag)
        // Each tap on the cover is mapped through ContactViewImageCoverChangePhotoClick into an
        // event. The view itself does not open the photo menu; the resulting state flag does.
        clicks().map { ContactViewImageCoverChangePhotoClick(it) }
            .subscribe(uiEvents)
            .addTo(disposeBag)
    }

    /**
     * The overlay has two separate subscriptions: one for its content, filtered by its own
     * comparer, and one for visibility. A change in one does not re-run the other.
     */
    private var imageCoverOverlay: ImageView by didSet {
        states.distinctUntilChanged { old, new -> ContactViewImageCoverOverlaySame(old, new) }
            .subscribe { ContactViewImageCoverOverlayBinder(this)(it) }
            .addTo(disposeBag)
        // The visibility consumer takes a Boolean derived from the state. false hides the overlay,
        // and duplicates are filtered first.
        states.map { ContactViewImageCoverOverlayVisible(it) }
            .distinctUntilChanged()
            .subscribe(visibility())
            .addTo(disposeBag)
    }

    /**
     * As with the cover, the comparer limits binder calls to states it treats as different for the
     * large avatar.
     */
    private var imageAvatar: AvatarView by didSet {
        states.distinctUntilChanged { old, new -> ContactViewImageAvatarSame(old, new) }
            .subscribe { ContactViewImageAvatarBinder(this)(it) }
            .addTo(disposeBag)
        // Avatar taps produce the same kind of change photo event as cover taps, through their own
        // mapper.
        clicks().map { ContactViewImageAvatarChangePhotoClick(it) }
            .subscribe(uiEvents)
            .addTo(disposeBag)
    }

    /**
     * Delegates.notNull throws IllegalStateException if read before bindViews assigns it. These
     * three views get no state subscriptions.
     */
    private var viewAvatarContainer: View by Delegates.notNull()
    private var viewTopAvatarShadow: View by Delegates.notNull()
    private var viewBottomAvatarShadow: View by Delegates.notNull()

    /**
     * The small avatar's content follows the state here, while the offset listener alone decides
     * whether it is visible.
     */
    private var imageSmallAvatar: AvatarView by didSet {
        states.distinctUntilChanged { old, new -> ContactViewSmallAvatarSame(old, new) }
            .subscribe { ContactViewSmallAvatarBinder(this)(it) }
            .addTo(disposeBag)
    }

    /**
     * The favourite flag is mapped out of the state and de-duplicated, so the binder runs only
     * when that value changes.
     */
    private var iconFavorite: ImageView by didSet {
        states.map { ContactViewIconFavoriteImportant(it) }
            .distinctUntilChanged()
            .subscribe { ContactViewIconFavoriteBinder(this)(it) }
            .addTo(disposeBag)
        // Taps become an event through ContactViewIconFavoriteClick. The icon is not toggled
        // locally; it redraws when the next state carries the new flag.
        clicks().map { ContactViewIconFavoriteClick(it) }
            .subscribe(uiEvents)
            .addTo(disposeBag)
    }

    /**
     * Inside this block this is the RecyclerView. Setting itemAnimator to null turns off change
     * animations, so replacing the item list does not animate rows.
     */
    private var listContactWidgets: RecyclerView by didSet {
        itemAnimator = null
        // The adapter gets every delegate and its state subscription before it is attached to the
        // list at the end of the block.
        val adapter = HeterogeneousAdapter()
        // Saved because this here means the RecyclerView. The handler factories need the
        // ContactView.
        val view = this@ContactView
        adapter.addDelegate(
            personalInfoDelegate(
                ContactViewContactClick(view), ContactViewSocialInfoClick(view), PrivacyClickHandler(view),
                StayInTouchHandler(view), OwnerHandler(view), InteractionActionHandler(view)
            )
        )
        // The phone, email and location callbacks ignore null values, so tapping an empty field
        // sends nothing.
        adapter.addDelegate(
            contactInfoDelegate(
                ContactInfoHandler(view),
                { phone -> phone?.let(PhoneNumberHandler(view)) },
                { email -> email?.let(EmailValueHandler(view)) },
                { location -> location?.let(ContactViewLocationClick(view)) }
            )
        )
        adapter.addDelegate(contactCompaniesDelegate(ContactViewEmploymentCompanyClick(view)))
        adapter.addDelegate(contactTagsDelegate(ContactViewTagsClick(view)))
        adapter.addDelegate(
            contactPipelinesDelegate(ContactViewAddToWorkflowClick(view), ContactViewPipelineStageClick(view), ContactViewWorkflowFieldsClick(view))
        )
        // The activity callback forwards only when both nestedId and type are non-null. A deal row
        // missing either does nothing when tapped.
        adapter.addDelegate(
            contactTopFieldsDelegate(
                ContactViewLeadRatingClick(view), ContactViewLeadStatusClick(view), ContactViewLeadSourceClick(view),
                ContactViewLeadTypeClick(view),
                { id, nestedId, type -> if (nestedId != null && type != null) ShowDealActivityHandler(view)(id, nestedId, type) },
                EmailHandler(view)
            )
        )
        // The smart summary delegate is passed as a ready value with no handlers, so its rows send
        // no events from this view.
        adapter.addDelegate(contactSmartSummaryDelegate)
        adapter.addDelegate(
            contactSuggestedProfilesDelegate(
                SuggestedProfilesOptionsHandler(view), AcceptSuggestedProfileHandler(view), DeclineSuggestedProfileHandler(view)
            )
        )
        // Overdue, pending and past interaction lists each drop a click whose nestedId or type is
        // null before calling their activity handler.
        adapter.addDelegate(contactOverdueInteractionsDelegate(
                InteractionsHandler(view),
                { id, nestedId, type, event -> if (nestedId != null && type != null) ActivityEventHandler(view)(id, nestedId, type, event) },
                EmailItemHandler(view)
            ))
        adapter.addDelegate(contactPendingInteractionsDelegate(
                InteractionsItemHandler(view),
                { id, nestedId, type, event -> if (nestedId != null && type != null) ActivityEventItemHandler(view)(id, nestedId, type, event) },
                EmailTextHandler(view)
            ))
        // Past interactions reuse EmailHandler, the same handler type the top fields delegate
        // gets, rather than a list-specific one.
        adapter.addDelegate(contactPastInteractionsDelegate(
                InteractionsTextHandler(view),
                { id, nestedId, type, event -> if (nestedId != null && type != null) ActivityEventTextHandler(view)(id, nestedId, type, event) },
                EmailHandler(view)
            ))
        // The progress bar delegate is added last so the adapter can render a loading row among
        // the other items.
        adapter.addDelegate(getProgressBarDelegate())
        // Only a change of the items reaches the adapter.
        states.distinctUntilChanged { old, new -> ViewModelItemsComparison(old, new) }
            .subscribe { ItemsAdapterBinder(adapter)(it) }
            .addTo(disposeBag)
        // The adapter is attached only after its subscription exists.
        this.adapter = adapter
    }

    /**
     * The loading view follows isLoading alone. Duplicate values are filtered, so repeated true
     * states do not reapply visibility.
     */
    private var viewProgress: View by didSet {
        states.map { it.isLoading }
            .distinctUntilChanged()
            .subscribe(visibility())
            .addTo(disposeBag)
    }

    // Inheritance
    override fun createView(inflater: LayoutInflater, container: ViewGroup?): View =
        inflater.inflate(R.layout.fragment_contact, container, false)

    /**
     * Each assignment below runs the property's delegate, which adds subscriptions to disposeBag.
     * Calling bindViews twice would therefore double every binding. appBarLayout is plain lateinit
     * and subscribes nothing.
     */
    override fun bindViews(rootView: View) {
        // Views binding
        appBarLayout = rootView.findViewById(R.id.appbarlayout_contact)
        collapsingToolbar = rootView.findViewById(R.id.collapsingtoolbar_contact)
        // This assignment also calls setSupportActionBar and subscribes the toolbar clicks.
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
        // The AlertDialog builders use the root view's context. Each dialog is created later, when
        // its flag first turns true.
        configureNoAssignedEmailsMessage(rootView.context)
        configureRemovingFromWorkflow(rootView.context)
        // Both this and configureNotifications react to errors, each with its own snackbar and its
        // own filter on the state.
        configureProfileActionNotifications(rootView)

        // Menu dialogs
        configureChangePhotoMenuDialog()
        // The options menu and quick navigation menu are bottom sheets built now and shown only
        // when their state flags turn true.
        configureOptionsMenu(rootView.context)
        configureQuickNavMenu(rootView.context)

        // Extras
        configureScheduleActivityMenu(rootView, rootView.context)
        // Schedule and log menus also receive rootView, because resolving a custom activity logo
        // goes through a View extension.
        configureLogActivityMenu(rootView, rootView.context)
        configureSendMessageMenu(rootView.context)
        configurePrivacyTypesDialog(rootView.context)
        configureRemindTypesDialog(rootView.context)
        configureUsersDialog(rootView.context)
        configureWorkflowPipelinesDialog(rootView.context)
        configurePipelineStagesDialog(rootView.context)
        configurePipelineLostReasonsDialog(rootView.context)
        // The four lead value dialogs need no context: they have no title and take their row text
        // straight from the meta values.
        configureLeadSourceValuesDialog()
        configureLeadStatusValuesDialog()
        configureLeadTypeValuesDialog()
        configureLeadRatingValuesDialog()

        // Extra screens navigation menus
        configureSuggestedProfilesOptionsMenu(rootView.context)
        // The activity options and message options menus both send ActivityOptionsMenuCanceled
        // when cancelled.
        configureActivityOptionsMenu(rootView.context)
        configureMessageOptionsMenu(rootView.context)
        configureContactDuplicatesDialog(rootView.context)

        // Configured last. Its dialog is built only when wantRemoveActivity turns true.
        configureRemovingActivity(rootView.context)
    }

    /**
     * menuItemMoreOptions is stored so the offset listener can recolour it later. Until the next
     * offset change it shows the icon from the menu resource.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_contact, menu)
        menuItemMoreOptions = menu.findItem(R.id.menuitem_more_options)

        val menuItemQuickNav = menu.findItem(R.id.menuitem_quick_nav)
        // The quick navigation item shows a custom layout. Taps on the button inside go through
        // its own click listener, separate from the toolbar's item click stream.
        menuItemQuickNav.setActionView(R.layout.view_quick_nav_button)
        // If the item has no action view, buttonQuickNav stays null and no click listener is set.
        buttonQuickNav = menuItemQuickNav.actionView?.findViewById(R.id.button_quick_nav)
        buttonQuickNav?.setOnClickListener { uiEvents.accept(UiEvent.QuickNavigationMenuClicked) }
    }

    override fun onCreate(owner: LifecycleOwner) {
        // Sends Created into uiEvents whenever the lifecycle reports onCreate. No other state is
        // touched here.
        uiEvents.accept(UiEvent.Created)
    }

    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
        // The listener reads toolbar and imageSmallAvatar, so bindViews must have assigned them
        // before the app bar first reports an offset.
        appBarLayout?.addOnOffsetChangedListener(appBarOnOffsetChangedListener)
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
        appBarLayout?.addOnOffsetChangedListener(appBarOnOffsetChangedListener)
    }

    /**
     * The offset listener added in onStart and onResume is removed here, so the shared listener is not left
     * attached to this app bar.
     */
    override fun onPause(owner: LifecycleOwner) {
        appBarLayout?.removeOnOffsetChangedListener(appBarOnOffsetChangedListener)
        // The status bar controls are reset to the light variant, the one the collapsed branch
        // uses. Styling set while the header was expanded therefore does not outlast the pause.
        activity.makeStatusBarControlsLight()

        // Each snackbar is dismissed and its reference cleared. A later state emission recreates
        // it only if its flag is still reported.
        notificationsError?.dismiss()
        notificationsError = null
        notificationsExitWorkflowSuccessful?.dismiss()
        notificationsExitWorkflowSuccessful = null
        notificationsFileAttachedSuccessful?.dismiss()
        notificationsFileAttachedSuccessful = null
        notificationsProfileAction?.dismiss()
        notificationsProfileAction = null
    }

    override fun onDestroy(owner: LifecycleOwner) {
        super.onDestroy(owner)
        removeFromWorkflowDialog?.dismiss()
        // Only the workflow confirmation is dismissed here. The other confirmation dialogs are
        // dismissed when their flags turn false.
        removeFromWorkflowDialog = null
    }
    

    // Behavior
    private fun configureNotifications(view: View) {
        // Error message handling
        states.distinctUntilChanged { first, second ->
            first.error == second.error
        }
            .subscribe {
                // The filter compares errors with ==, so an equal error twice in a row does not
                // show again. view.isShown is false when the view or any ancestor is hidden, and
                // then the error text is cleared instead of shown.
                if (it.error != null && view.isShown) {
                    // A new error that arrives while an earlier error message is still on screen
                    // replaces that message.
                    run {
                        // Branches are tested in order and the first match wins, so the specific
                        // error types are checked before the general AppError case. A
                        // LargeFileSizeError gives large_file_size_error. A Throwable that is none
                        // of these gives the generic something_went_wrong_error.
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
                        // The old snackbar is dismissed before its reference is overwritten, so it
                        // does not stay on screen with nothing left able to hide it.
                        notificationsError?.dismiss()
                        notificationsError = Snackbar.make(
                            view,
                            errorText,
                            Snackbar.LENGTH_INDEFINITE
                        )
                        // LENGTH_INDEFINITE keeps the message up until a later emission or onPause
                        // dismisses it.
                        notificationsError?.show()
                        // Returning from the subscribe lambda skips the clearing code below, so
                        // the snackbar just shown stays referenced.
                        return@subscribe
                    }
                }
                // This is reached for a null error or a hidden view. In every case the reference
                // is cleared.
                notificationsError?.dismiss()
                notificationsError = null
            }.addTo(disposeBag)
        

        // Exit workflow successful message handling
        states.distinctUntilChanged { first, second ->
            first.exitWorkflowSuccessfulVisible == second.exitWorkflowSuccessfulVisible
        }
            .subscribe {
                // The snackbar is built only while the flag is true, the view is shown, and no
                // earlier one is visible. In every other case control falls through to the
                // dismissal below.
                if (it.exitWorkflowSuccessfulVisible && view.isShown) {
                    if (notificationsExitWorkflowSuccessful?.isShown != true) {
                        // The message is formatted with fullName from this state. A later change
                        // to the name alone does not pass the filter and does not refresh the
                        // text.
                        notificationsExitWorkflowSuccessful = Snackbar.make(
                            view,
                            view.resources.getString(R.string.exit_workflow_successful_message, it.fullName),
                            Snackbar.LENGTH_INDEFINITE
                        )
                        notificationsExitWorkflowSuccessful?.show()
                        // Returning skips the dismissal, keeping the new snackbar referenced.
                        return@subscribe
                    }
                }
                // Reached when the flag is false, the view is hidden, or one is already shown. The
                // held snackbar is dismissed and dropped.
                notificationsExitWorkflowSuccessful?.dismiss()
                notificationsExitWorkflowSuccessful = null
            }.addTo(disposeBag)
        

        // File attached successful message handling
        states.distinctUntilChanged { first, second ->
            first.fileAttachedSuccessfulVisible == second.fileAttachedSuccessfulVisible
        }
            .subscribe {
        	    // The file attached message follows the same rules as the exit workflow one, with
        	    // a fixed text and no formatting argument.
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
                // Any path that did not return above clears the file attached snackbar.
                notificationsFileAttachedSuccessful?.dismiss()
                notificationsFileAttachedSuccessful = null
            }.addTo(disposeBag)
        
    }




    /**
     * One photo dialog is created per bindViews. Three subscriptions keep its photo flag, its
     * avatar list and its visibility in step with the state.
     */
    private fun configureChangePhotoMenuDialog() {
        val changePhotoMenuDialog = SocialNetworkPhotosDialogs()
        states.distinctUntilChanged { a, b -> a.avatarUrl == b.avatarUrl }
            .subscribe {
                // hasPhoto needs a non-empty URL that isDefaultAvatar rejects. An empty avatarUrl
                // gives false, and so does a default avatar URL.
                changePhotoMenuDialog.setHasPhoto(it.avatarUrl.isNotEmpty() && !it.avatarUrl.isDefaultAvatar())
            }
            .addTo(disposeBag)

        // The avatar list is compared with equalTo together with fullName. A change in either
        // resends both to the dialog.
        states.distinctUntilChanged { a, b ->
            a.socialProfileAvatars equalTo b.socialProfileAvatars &&
                    a.fullName == b.fullName
        }.subscribe {
                changePhotoMenuDialog.setSocialProfileAvatars(it.socialProfileAvatars, it.fullName)
            }
            .addTo(disposeBag)

        // Showing and dismissing are guarded by isVisible, so a repeated flag never stacks a
        // second copy or dismisses a sheet that is not open.
        states.map { it.changePhotoMenuVisible }
            .distinctUntilChanged()
            .subscribe { visible ->
                if (visible && !changePhotoMenuDialog.isVisible) {
                    // The tag identifies the sheet in fragmentManager. It is the same string as
                    // TAG_CHANGE_PHOTO_MENU.
                    changePhotoMenuDialog.show(fragmentManager, "tag:change_photo_menu")
                } else if (!visible && changePhotoMenuDialog.isVisible) {
                    changePhotoMenuDialog.dismiss()
                }
            }
            .addTo(disposeBag)

        changePhotoMenuDialog.setUploadPhotoListener {
            // Upload carries registryOwner, so whoever handles the event has the registry owner
            // this view was given.
            uiEvents.accept(UiEvent.UploadPhotoClicked(registryOwner))
        }
        changePhotoMenuDialog.setRemovePhotoListener { uiEvents.accept(UiEvent.RemovePhotoClicked) }
        // The selected social photo value is passed unchanged into UpdatePhotoClicked.
        changePhotoMenuDialog.setSelectSocialPhotoListener { profile ->
            uiEvents.accept(UiEvent.UpdatePhotoClicked(profile))
        }
        // Cancelling the sheet reports ChangePhotoCanceled so the state can clear
        // changePhotoMenuVisible.
        changePhotoMenuDialog.setCancelListener {
            uiEvents.accept(UiEvent.ChangePhotoCanceled)
        }
    }

    /**
     * Shows feedback after a suggested profile is accepted or declined, with an undo action only
     * after accepting.
     */
    private fun configureProfileActionNotifications(view: View) {
        states.distinctUntilChanged { a, b ->
            a.profileAcceptedMessageVisible == b.profileAcceptedMessageVisible &&
                    a.profileDeclinedMessageVisible == b.profileDeclinedMessageVisible
        }.subscribe { viewModel ->
                val accepted = viewModel.profileAcceptedMessageVisible
                val declined = viewModel.profileDeclinedMessageVisible
                // The error is read from the state that passed the filter. The filter compares
                // only the two message flags, so a change in error alone never reaches this code.
                val error = viewModel.error
                // A snackbar is built only when there is something to report, the view is shown,
                // and none is currently on screen.
                if ((accepted || declined || error != null) && view.isShown &&
                    (notificationsProfileAction == null || notificationsProfileAction?.isShown == false)
                ) {
                    // accepted is tested first. If both flags are true the accepted text wins. If
                    // neither is true, an error is what got here, and the generic error text is
                    // used.
                    val profileActionSnackbar = Snackbar.make(
                        view,
                        when {
                            accepted -> view.resources.getString(R.string.suggested_profile_accepted)
                            declined -> view.resources.getString(R.string.suggested_profile_declined)
                            else -> view.resources.getString(R.string.something_went_wrong_error)
                        },
                        Snackbar.LENGTH_INDEFINITE
                    ).apply {
                        // Only the accepted message gets an undo action, which sends
                        // SuggestedProfileAcceptingCanceled.
                        if (accepted) {
                            setAction(R.string.undo) { uiEvents.accept(UiEvent.SuggestedProfileAcceptingCanceled) }
                        }
                    }
                    profileActionSnackbar.show()
                    // The snackbar is stored so a later emission can dismiss it.
                    notificationsProfileAction = profileActionSnackbar
                } else {
                    // Also reached when a snackbar is already visible: that one is dismissed
                    // rather than replaced.
                    notificationsProfileAction?.dismiss()
                    notificationsProfileAction = null
                }
            }
            .addTo(disposeBag)
    }

    private fun configureNoAssignedEmailsMessage(context: Context) {
        // Only a change of noAssignedEmailsMessageVisible runs this code. isCompany is read at the
        // moment the dialog is built.
        states.distinctUntilChanged { a, b -> a.noAssignedEmailsMessageVisible == b.noAssignedEmailsMessageVisible }
            .subscribe { viewModel ->
                if (viewModel.noAssignedEmailsMessageVisible &&
                    (noAssignedEmailsDialog == null || noAssignedEmailsDialog?.isShowing == false)
                ) {
                    // A new dialog is built only if none is held or the held one is no longer
                    // showing, so a repeated flag does not open two.
                    noAssignedEmailsDialog = AlertDialog.Builder(context)
                        .setMessage(
                            when {
                                // Companies get the company wording, and every other contact gets
                                // the contact wording.
                                viewModel.isCompany -> R.string.no_assigned_company_emails_message
                                else -> R.string.no_assigned_contact_emails_message
                            }
                        )
                        .setPositiveButton(android.R.string.ok) { _, _ ->
                            uiEvents.accept(UiEvent.NoAssignedEmailsMessageCanceled)
                        }.setOnCancelListener {
                            // The OK button and back or outside cancel both send
                            // NoAssignedEmailsMessageCanceled, so either way of closing clears the
                            // flag.
                            uiEvents.accept(UiEvent.NoAssignedEmailsMessageCanceled)
                        }.show()
                } else {
                    // When the flag is false, any held dialog is dismissed and the reference
                    // cleared.
                    noAssignedEmailsDialog?.dismiss()
                    noAssignedEmailsDialog = null
                }
            }
            .addTo(disposeBag)
    }

    private fun configureRemovingContact(context: Context) {
        // The flag is mapped out and de-duplicated, so only a false-to-true or true-to-false
        // change runs the body.
        states.map { it.wantRemoveContact }
            .distinctUntilChanged()
            .subscribe { visible ->
                if (visible && (removeContactDialog == null || removeContactDialog?.isShowing == false)) {
                    // The dialog is stored so the false flag can dismiss it, for example after the
                    // state processes the confirmation.
                    removeContactDialog = AlertDialog.Builder(context)
                        .setTitle(R.string.delete_contact)
                        .setMessage(R.string.delete_contact_confirmation_message)
                        .setPositiveButton(R.string.confirm) { _, _ ->
                            uiEvents.accept(UiEvent.ContactRemovingConfirmed)
                        }
                        .setNegativeButton(android.R.string.cancel) { _, _ ->
                            uiEvents.accept(UiEvent.ContactRemovingCanceled)
                        }
                        .setOnCancelListener {
                            // Back or an outside tap sends the same ContactRemovingCanceled as the
                            // negative button.
                            uiEvents.accept(UiEvent.ContactRemovingCanceled)
                        }.show()
                } else {
                    // Also runs when the flag turns true while a dialog is still showing. That
                    // dialog is dismissed and the field cleared.
                    removeContactDialog?.dismiss()
                    removeContactDialog = null
                }
            }
            .addTo(disposeBag)
    }

    private fun configureRemovingFromWorkflow(context: Context) {
        // The filter looks only at wantRemoveFromWorkflow. A later change to selectedPipelineName
        // does not update an open dialog.
        states.distinctUntilChanged { a, b -> a.wantRemoveFromWorkflow == b.wantRemoveFromWorkflow }
            .subscribe { viewModel ->
                if (viewModel.wantRemoveFromWorkflow &&
                    (removeFromWorkflowDialog == null || removeFromWorkflowDialog?.isShowing == false)
                ) {
                    // The confirmation message is formatted with the selected pipeline name at the
                    // moment the dialog is built.
                    removeFromWorkflowDialog = AlertDialog.Builder(context)
                        .setTitle(R.string.remove_from_workflow)
                        .setMessage(context.getString(R.string.remove_from_workflow_confirm_message, viewModel.selectedPipelineName))
                        .setPositiveButton(R.string.proceed) { _, _ ->
                            uiEvents.accept(UiEvent.RemovingFromWorkflowConfirmed)
                        }
                        .setNegativeButton(android.R.string.cancel) { _, _ ->
                            uiEvents.accept(UiEvent.RemovingFromWorkflowCanceled)
                        }
                        .setOnCancelListener {
                            // Cancelling by back or an outside tap sends
                            // RemovingFromWorkflowCanceled, like the negative button.
                            uiEvents.accept(UiEvent.RemovingFromWorkflowCanceled)
                        }.show()
                } else {
                    // onDestroy clears this same field, so the dialog does not outlive the view.
                    removeFromWorkflowDialog?.dismiss()
                    removeFromWorkflowDialog = null
                }
            }
            .addTo(disposeBag)
    }



    private fun configureQuickNavMenu(context: Context) {
        // The quick navigation sheet has a fixed title. Its rows are rebuilt from the state below.
        val quickNavMenu = ListBottomDialogFragment().apply {
            setTitle(context.getString(R.string.quick_nav))
        }

        // Each OptionsMenuItem pairs a string id, which the click listener matches, with an icon
        // and a label.
        val goInteractions =
            OptionsMenuItem(
                "id:menu_item_interactions",
                ContextCompat.getDrawable(context, R.drawable.ic_cards_blue),
                context.resources.getString(R.string.interactions)
            )

        val goDataFields =
            OptionsMenuItem(
                "id:menu_item_data_fields",
                ContextCompat.getDrawable(context, R.drawable.ic_info_purple),
                context.resources.getString(R.string.data_fields)
            )

        val goWorkflows =
            OptionsMenuItem(
                "id:menu_item_workflows",
                ContextCompat.getDrawable(context, R.drawable.ic_lead_purple),
                context.resources.getString(R.string.workflows)
            )

        val goSocialProfiles =
            OptionsMenuItem(
                "id:menu_item_social_profiles",
                ContextCompat.getDrawable(context, R.drawable.ic_social_info_dark_blue),
                context.resources.getString(R.string.social_profiles)
            )

        val goBio =
            OptionsMenuItem(
                "id:menu_item_bio",
                ContextCompat.getDrawable(context, R.drawable.ic_note_dark_blue),
                context.resources.getString(R.string.bio)
            )

        val goFiles =
            OptionsMenuItem(
                "id:menu_item_files",
                ContextCompat.getDrawable(context, R.drawable.ic_attachment_dark_blue),
                context.resources.getString(R.string.files)
            )

        // The base order is interactions, data fields, workflows, social profiles, bio, files. The
        // optional rows are inserted into a copy of this list, never into the list itself.
        val menuItems =
            listOf(goInteractions, goDataFields, goWorkflows, goSocialProfiles, goBio, goFiles)

        // Only a change in hasParentCompany or isCompany rebuilds the rows.
        val optionsMenuItemAdapter = IconedTextAdapter<OptionsMenuItem>().apply {
            states
                .distinctUntilChanged { t1, t2 ->
                    t1.hasParentCompany == t2.hasParentCompany && t1.isCompany == t2.isCompany
                }
                .subscribe { viewModel ->
                    val optionItems = menuItems.toMutableList()

                    // With a parent company the list becomes interactions, data fields, company
                    // info, workflows and so on.
                    if (viewModel.hasParentCompany) {
                        val goCompany =
                            OptionsMenuItem(
                                "id:menu_item_company_info",
                                ContextCompat.getDrawable(context, R.drawable.ic_company_cian),
                                context.resources.getString(R.string.company_info)
                            )
                        // Inserted at index 2, so it sits after interactions and data fields.
                        optionItems.add(2, goCompany)
                    }

                    if (viewModel.isCompany) {
                        val contacts =
                            OptionsMenuItem(
                                "id:menu_item_linked_contacts",
                                ContextCompat.getDrawable(context, R.drawable.ic_contacts_blue),
                                context.resources.getString(R.string.linked_contacts)
                            )
                        // This insert comes after the company one, also at index 2. When both
                        // apply, linked contacts ends up at index 2 and company info moves to
                        // index 3.
                        optionItems.add(2, contacts)
                    }
                    // acceptItems swaps in the new rows, and notifyDataSetChanged redraws the
                    // whole list.
                    acceptItems(optionItems)
                    notifyDataSetChanged()
                }
                .addTo(disposeBag)
            // Each id maps to one event. An id with no matching branch sends nothing, because this
            // when has no else.
            setItemClickListener { item ->
                 when (item.menuId) {
                     "id:menu_item_interactions" -> uiEvents.accept(UiEvent.InteractionsClicked)
                     "id:menu_item_data_fields" -> uiEvents.accept(UiEvent.DataFieldsClicked)
                     "id:menu_item_bio" -> uiEvents.accept(UiEvent.BioClicked)
                     "id:menu_item_files" -> uiEvents.accept(UiEvent.FilesClicked)
                     "id:menu_item_workflows" -> uiEvents.accept(UiEvent.WorkflowsClicked)
                     "id:menu_item_company_info" -> uiEvents.accept(UiEvent.CompanyInfoClicked)
                     "id:menu_item_social_profiles" -> uiEvents.accept(UiEvent.SocialProfilesClicked)
                     "id:menu_item_linked_contacts" -> uiEvents.accept(UiEvent.LinkedContactsClicked)
                }
            }
        }

        quickNavMenu.apply {
            setAdapter(optionsMenuItemAdapter)
            // Padding of 16 horizontal and 0 vertical, the same decoration the other option sheets
            // use.
            addItemDecoration(CommonListPaddingDecoration(16, 0))
            states
                .map { it.quickNavigationMenuVisible }
                .distinctUntilChanged()
                .subscribe { shouldShow ->
                    if (shouldShow && !quickNavMenu.isVisible) {
                        // Qualified with this@ContactView so it means the constructor's
                        // fragmentManager, not any member of the same name on the sheet receiver.
                        show(this@ContactView.fragmentManager, "tag:quick_nav_menu")
                    } else if (!shouldShow && quickNavMenu.isVisible) {
                        dismiss()
                    }
                }
                .addTo(disposeBag)

            // Cancelling sends QuickNavigationMenuCanceled so the state can clear
            // quickNavigationMenuVisible.
            setCancelListener {
                uiEvents.accept(UiEvent.QuickNavigationMenuCanceled)
            }
        }
    }

    private fun configureOptionsMenu(context: Context) {
        // The more actions sheet lists edit, attach, save, share and delete, with edit present
        // only when the contact is editable.
        val optionsMenu = ListBottomDialogFragment()

        optionsMenu.setTitle(context.getString(R.string.more_actions))

        val optionsMenuItemAdapter = IconedTextAdapter<OptionsMenuItem>()

        // Rows are rebuilt only when isCompany or isEditable changes.
        states
            .distinctUntilChanged { t1, t2 ->
                t1.isCompany == t2.isCompany && t1.isEditable == t2.isEditable
            }
            .subscribe {
                // The edit row exists only when isEditable. Its label says company or contact
                // depending on isCompany.
                val editableItems = if (it.isEditable && optionsMenuItemAdapter != null) {
                    val editMenuTitle = context.resources
                        .getString(if (it.isCompany) R.string.edit_company else R.string.edit_contact)
                    listOf(OptionsMenuItem("id:menu_item_edit_contact", text = editMenuTitle))
                } else {
                    emptyList()
                }
                // For an editable company the order is Edit company, Attach file, Save to
                // phonebook, Share contact, Delete contact. A read-only contact gets the same list
                // without the first row. Delete uses the error text colour.
                val about = editableItems +
                    OptionsMenuItem("id:menu_item_attach_file", text = context.resources.getString(R.string.attach_file)) +
                    OptionsMenuItem("id:menu_item_save_to_phonebook_contact", text = context.resources.getString(R.string.save_to_phonebook)) +
                    OptionsMenuItem("id:menu_item_share_contact", text = context.resources.getString(R.string.share_contact)) +
                    OptionsMenuItem("id:menu_item_delete_contact", text = context.resources.getString(R.string.delete_contact), textColor = R.color.cpv_text_error)
                optionsMenuItemAdapter.acceptItems(about)
                optionsMenuItemAdapter.notifyDataSetChanged()
            }.addTo(disposeBag)
        // Share, save and attach carry registryOwner. Edit and delete are plain events.
        optionsMenuItemAdapter.setItemClickListener { item ->
            when (item.menuId) {
                "id:menu_item_share_contact" -> {
                    uiEvents.accept(UiEvent.ShareContactClicked(registryOwner))
                }
                "id:menu_item_save_to_phonebook_contact" -> {
                    uiEvents.accept(UiEvent.SaveContactToPhonebookClicked(registryOwner))
                }
                "id:menu_item_edit_contact" -> {
                    uiEvents.accept(UiEvent.EditContactClicked)
                }
                "id:menu_item_delete_contact" -> {
                    uiEvents.accept(UiEvent.DeleteContactClicked)
                }
                "id:menu_item_attach_file" -> {
                    uiEvents.accept(UiEvent.AttachFileClicked(registryOwner))
                }
            }
        }

        optionsMenu.apply {
            setAdapter(optionsMenuItemAdapter)
            addItemDecoration(CommonListPaddingDecoration(16, 0))
            states
                .map { it.optionsMenuVisible }
                .distinctUntilChanged()
                .subscribe { shouldShow ->
                    if (shouldShow && !optionsMenu.isVisible) {
                        // Qualified for the same reason as in the quick navigation menu: inside
                        // apply, the sheet is the receiver.
                        show(this@ContactView.fragmentManager, "tag:options_menu")
                    } else if (!shouldShow && optionsMenu.isVisible) {
                        dismiss()
                    }
                }
                .addTo(disposeBag)

            // Cancelling sends OptionsMenuCanceled.
            setCancelListener {
                uiEvents.accept(UiEvent.OptionsMenuCanceled)
            }
        }
    }



    /**
     * Builds the schedule activity sheet: three fixed rows, then a separator and one row per
     * custom activity type from the state.
     */
    private fun configureScheduleActivityMenu(view: View, context: Context) {
        val scheduleActivityMenuFragment = ListBottomDialogFragment().apply {
            setTitle(context.getString(R.string.schedule_activity))
        }

        // The fixed rows are built once per call and copied for each rebuild.
        val defaultItems = listOf(
            ActivityOptionsMenuItem("id:menu_item_task",
                icon = ContextCompat.getDrawable(
                    context,
                    R.drawable.ic_check_red
                ), text = context.resources.getString(R.string.task)),
            ActivityOptionsMenuItem("id:menu_item_event",
                icon = ContextCompat.getDrawable(
                    context,
                    R.drawable.ic_event_purple
                ), text = context.resources.getString(R.string.event)),
            ActivityOptionsMenuItem("id:menu_item_call",
                icon = ContextCompat.getDrawable(
                    context,
                    R.drawable.ic_phone_pink
                ), text = context.resources.getString(R.string.call))
        )

        val adapter = IconedTextAdapter<ActivityOptionsMenuItem>()

        // Rows are rebuilt only when equalTo finds a different activityTypes list.
        states.distinctUntilChanged { prev, next ->
            prev.activityTypes.equalTo(next.activityTypes)
        }
            .subscribe {
                val mutableItems = defaultItems.toMutableList()

                // The separator appears only when at least one custom type exists. With no custom
                // types the sheet shows just the three fixed rows.
                if (it.activityTypes.isNotEmpty()) {
                    mutableItems.add(
                        ActivityOptionsMenuItem("id:menu_item_custom_activities_separator",
                            textColor = R.color.cpv_text_label_light,
                            text = context.getString(R.string.custom_activities),
                            separator = true
                        )
                    )
                }

                // Each custom type row carries its typeId. The icon is used only if
                // getActivityLogoResourceId resolves logoId, and otherwise the row has none. Two
                // custom types give 3 + 1 + 2 = 6 rows.
                it.activityTypes.forEach { acitivityType ->
                    mutableItems.add(
                        ActivityOptionsMenuItem("id:menu_item_custom_activity",
                            acitivityType.typeId,
                            view.getActivityLogoResourceId(acitivityType.logoId)
                                ?.let { logoId -> ContextCompat.getDrawable(context, logoId) },
                            acitivityType.typeName)
                    )
                }
                // The whole list is replaced and redrawn on every rebuild.
                adapter.acceptItems(mutableItems)
                adapter.notifyDataSetChanged()
            }.addTo(disposeBag)

        // Task, event and call send object events. Custom rows send the typeId stored on the
        // clicked row.
        adapter.setItemClickListener { item ->
            when (item.menuId) {
                "id:menu_item_task" -> {
                    uiEvents.accept(AddTaskClicked)
                }
                "id:menu_item_event" -> {
                    uiEvents.accept(AddEventClicked)
                }
                "id:menu_item_call" -> {
                    uiEvents.accept(AddCallClicked)
                }
                "id:menu_item_custom_activity" -> {
                    uiEvents.accept(AddCustomActivityClicked(item.typeId))
                }
                "id:menu_item_custom_activities_separator" -> { /* do nothing for title separator */
                }
            }
        }

        scheduleActivityMenuFragment.setAdapter(adapter)
        scheduleActivityMenuFragment.addItemDecoration(CommonListPaddingDecoration(16, 0))
        // The sheet opens and closes with scheduleMenuVisible, guarded by isVisible like the other
        // sheets.
        states
            .map { it.scheduleMenuVisible }
            .distinctUntilChanged()
            .subscribe { visible ->
                when {
                    visible && !scheduleActivityMenuFragment.isVisible -> {
                        scheduleActivityMenuFragment.show(
                            fragmentManager,
                            "tag:schedule_activity_menu"
                        )
                    }
                    !visible && scheduleActivityMenuFragment.isVisible -> {
                        scheduleActivityMenuFragment.dismiss()
                    }
                }
            }
            .addTo(disposeBag)

        // Cancelling sends ScheduleActivityCanceled.
        scheduleActivityMenuFragment.setCancelListener {
            uiEvents.accept(ScheduleActivityCanceled)
        }
    }

    /**
     * The log menu builds the same rows and sends the same add events as the schedule menu. Only
     * the title, the visibility flag, the tag and the cancel event differ.
     */
    private fun configureLogActivityMenu(view: View, context: Context) {
        val logActivityMenuFragment = ListBottomDialogFragment().apply {
            setTitle(context.getString(R.string.log_activity))
        }

        val defaultItems = listOf(
            ActivityOptionsMenuItem("id:menu_item_task",
                icon = ContextCompat.getDrawable(
                    context,
                    R.drawable.ic_check_red
                ), text = context.resources.getString(R.string.task)),
            ActivityOptionsMenuItem("id:menu_item_event",
                icon = ContextCompat.getDrawable(
                    context,
                    R.drawable.ic_event_purple
                ), text = context.resources.getString(R.string.event)),
            ActivityOptionsMenuItem("id:menu_item_call",
                icon = ContextCompat.getDrawable(
                    context,
                    R.drawable.ic_phone_pink
                ), text = context.resources.getString(R.string.call))
        )

        val adapter = IconedTextAdapter<ActivityOptionsMenuItem>()

        // The same equalTo check on activityTypes limits rebuilds to real changes in the custom
        // types.
        states.distinctUntilChanged { prev, next ->
            prev.activityTypes.equalTo(next.activityTypes)
        }
            .subscribe {
                val mutableItems = defaultItems.toMutableList()

                if (it.activityTypes.isNotEmpty()) {
                    mutableItems.add(
                        ActivityOptionsMenuItem("id:menu_item_custom_activities_separator",
                            textColor = R.color.cpv_text_label_light,
                            text = context.getString(R.string.custom_activities),
                            separator = true
                        )
                    )
                }

                // Custom rows carry typeId and an optional logo, exactly as in the schedule menu.
                it.activityTypes.forEach { acitivityType ->
                    mutableItems.add(
                        ActivityOptionsMenuItem("id:menu_item_custom_activity",
                            acitivityType.typeId,
                            view.getActivityLogoResourceId(acitivityType.logoId)
                                ?.let { logoId -> ContextCompat.getDrawable(context, logoId) },
                            acitivityType.typeName)
                    )
                }
                adapter.acceptItems(mutableItems)
                adapter.notifyDataSetChanged()
            }.addTo(disposeBag)

        // AddTaskClicked, AddEventClicked, AddCallClicked and AddCustomActivityClicked are shared
        // with the schedule menu.
        adapter.setItemClickListener { item ->
            when (item.menuId) {
                "id:menu_item_task" -> {
                    uiEvents.accept(AddTaskClicked)
                }
                "id:menu_item_event" -> {
                    uiEvents.accept(AddEventClicked)
                }
                "id:menu_item_call" -> {
                    uiEvents.accept(AddCallClicked)
                }
                "id:menu_item_custom_activity" -> {
                    uiEvents.accept(AddCustomActivityClicked(item.typeId))
                }
                "id:menu_item_custom_activities_separator" -> { /* do nothing for title separator */
                }
            }
        }

        logActivityMenuFragment.setAdapter(adapter)
        logActivityMenuFragment.addItemDecoration(CommonListPaddingDecoration(16, 0))
        // The sheet opens and closes with logMenuVisible.
        states
            .map { it.logMenuVisible }
            .distinctUntilChanged()
            .subscribe { visible ->
                when {
                    visible && !logActivityMenuFragment.isVisible -> {
                        logActivityMenuFragment.show(
                            fragmentManager,
                            "tag:log_activity_menu"
                        )
                    }
                    !visible && logActivityMenuFragment.isVisible -> {
                        logActivityMenuFragment.dismiss()
                    }
                }
            }
            .addTo(disposeBag)

        // Cancelling sends LogActivityCanceled.
        logActivityMenuFragment.setCancelListener {
            uiEvents.accept(LogActivityCanceled)
        }
    }

    private fun configureSendMessageMenu(context: Context) {
        val sendMessageMenuFragment = ListBottomDialogFragment().apply {
            setTitle(context.getString(R.string.send_message))
        }

        val adapter = IconedTextAdapter<OptionsMenuItem>()

        // Only a change in hasTwitter or hasFacebook rebuilds the rows.
        states.distinctUntilChanged { prev, next ->
            prev.hasTwitter == next.hasTwitter && prev.hasFacebook == next.hasFacebook
        }
            .subscribe {
                val mutableItems = mutableListOf<OptionsMenuItem>()

                // The email row is always present, so the sheet is never empty.
                mutableItems.add(
                    OptionsMenuItem("id:menu_item_send_email",
                        ContextCompat.getDrawable(
                            context,
                            R.drawable.ic_send_blue
                        ), context.resources.getString(R.string.send_email))
                )

                // With hasTwitter true and hasFacebook false, the rows are send email, then
                // Twitter DM.
                if (it.hasTwitter) {
                    mutableItems.add(
                        OptionsMenuItem("id:menu_item_send_twitter_message",
                            ContextCompat.getDrawable(
                                context,
                                R.drawable.ic_twitter
                            ), context.resources.getString(R.string.send_twitter_dm))
                    )
                }

                // The Facebook row always comes after the Twitter row when both are present.
                if (it.hasFacebook) {
                    mutableItems.add(
                        OptionsMenuItem("id:menu_item_send_facebook_message",
                            ContextCompat.getDrawable(
                                context,
                                R.drawable.ic_facebook
                            ), context.resources.getString(R.string.send_facebook_message))
                    )
                }

                // The whole list is replaced and redrawn each time.
                adapter.acceptItems(mutableItems)
                adapter.notifyDataSetChanged()
            }.addTo(disposeBag)

        // Each id maps to one event with no payload. Ids with no branch are ignored.
        adapter.setItemClickListener { item ->
            when (item.menuId) {
                "id:menu_item_send_email" -> {
                    uiEvents.accept(SendEmailClicked)
                }
                "id:menu_item_send_twitter_message" -> {
                    uiEvents.accept(SendTwitterMessageClicked)
                }
                "id:menu_item_send_twitter_mention" -> {
                    uiEvents.accept(SendTwitterMentionClicked)
                }
                "id:menu_item_send_facebook_message" -> {
                    uiEvents.accept(SendFacebookMessageClicked)
                }
            }
        }

        sendMessageMenuFragment.setAdapter(adapter)
        sendMessageMenuFragment.addItemDecoration(CommonListPaddingDecoration(16, 0))
        // The sheet opens and closes with sendMessageMenuVisible.
        states
            .map { it.sendMessageMenuVisible }
            .distinctUntilChanged()
            .subscribe { visible ->
                when {
                    visible && !sendMessageMenuFragment.isVisible -> {
                        sendMessageMenuFragment.show(
                            fragmentManager,
                            "tag:send_message_menu"
                        )
                    }
                    !visible && sendMessageMenuFragment.isVisible -> {
                        sendMessageMenuFragment.dismiss()
                    }
                }
            }
            .addTo(disposeBag)

        // Cancelling sends SendMessageMenuCanceled.
        sendMessageMenuFragment.setCancelListener {
            uiEvents.accept(SendMessageMenuCanceled)
        }
    }




    /**
     * The sheet is not kept in a field. The subscriptions and listeners set inside apply hold the
     * only references to it.
     */
    private fun configurePrivacyTypesDialog(context: Context) {
        ListBottomDialogFragment().apply {
            addItemDecoration(CommonListPaddingDecoration(16, 0))
            setTitle(context.getString(R.string.set_privacy))

            // The rows come straight from PrivacyType.values(), one PrivacyItem per constant, in
            // declaration order. They are set once and no state changes them.
            setAdapter(HeterogeneousAdapter().apply {
                // Picking a row sends the chosen PrivacyType.
                addDelegate(privacyItemDelegate { uiEvents.accept(UiEvent.PrivacyChanged(it)) })
                PrivacyType.values().map(::PrivacyItem).also {
                    setItems(it)
                    notifyDataSetChanged()
                }
            })

            states.map { it.privacyValuesVisible }
                .distinctUntilChanged()
                .subscribe {
                    when {
                        // Inside apply, isVisible, show and dismiss all refer to the sheet. Only
                        // fragmentManager needs the ContactView qualifier.
                        it && !isVisible -> show(this@ContactView.fragmentManager, "tag:privacy_types")
                        !it && isVisible -> dismiss()
                    }
                }
                .addTo(disposeBag)

            // Cancelling sends PrivacyValuesHidden.
            setCancelListener { uiEvents.accept(UiEvent.PrivacyValuesHidden) }
        }
    }

    private fun configureRemindTypesDialog(context: Context) {
        ListBottomDialogFragment().apply {
            addItemDecoration(CommonListPaddingDecoration(16, 0))
            setTitle(context.getString(R.string.stay_in_touch_reminder))

            val adapter = HeterogeneousAdapter().apply {
                addDelegate(reminderItemDelegate {
                    // The date is taken from getCurrentIsoDateTime when the row is tapped, not
                    // when the list was built.
                    uiEvents.accept(UiEvent.StayInTouchChanged(it, getCurrentIsoDateTime()))
                })
            }

            // reminderValues are compared with equalTo, and the adapter is refilled only when they
            // differ.
            states.distinctUntilChanged { lhs, rhs -> lhs.reminderValues.equalTo(rhs.reminderValues) }
                .subscribe {
                    adapter.apply {
                        accept(it.reminderValues)
                        notifyDataSetChanged()
                    }
                }
                .addTo(disposeBag)

            // The adapter is attached after its subscription exists.
            setAdapter(adapter)

            states.map { it.reminderValuesVisible }
                .distinctUntilChanged()
                .subscribe {
                    when {
                        it && !isVisible -> show(this@ContactView.fragmentManager, "tag:remind_types")
                        !it && isVisible -> dismiss()
                    }
                }
                .addTo(disposeBag)

            // Cancelling sends StayInTouchValuesHidden.
            setCancelListener { uiEvents.accept(UiEvent.StayInTouchValuesHidden) }
        }
    }

    private fun configureUsersDialog(context: Context) {
        ListBottomDialogFragment().apply {
            addItemDecoration(CommonListPaddingDecoration(16, 0))
            setTitle(context.getString(R.string.change_owner))

            val adapter = HeterogeneousAdapter().apply {
                // OwnerChanged takes a nullable user, so a row can report no owner.
                addDelegate(userItemDelegate { uiEvents.accept(UiEvent.OwnerChanged(it)) })
            }

            // The users list is pushed into the adapter only when equalTo finds it changed.
            states.distinctUntilChanged { lhs, rhs -> lhs.users.equalTo(rhs.users) }
                .subscribe {
                    adapter.apply {
                        accept(it.users)
                        notifyDataSetChanged()
                    }
                }
                .addTo(disposeBag)

            setAdapter(adapter)

            states.map { it.usersVisible }
                .distinctUntilChanged()
                .subscribe {
                    when {
                        it && !isVisible -> show(this@ContactView.fragmentManager, "tag:users")
                        !it && isVisible -> dismiss()
                    }
                }
                .addTo(disposeBag)

            // Cancelling sends UsersHidden.
            setCancelListener { uiEvents.accept(UiEvent.UsersHidden) }
        }
    }

    private fun configureWorkflowPipelinesDialog(context: Context) {
        ListBottomDialogFragment().apply {
            setTitle(context.getString(R.string.select_workflow))
            addItemDecoration(CommonListPaddingDecoration(16, 0))

            val adapter = HeterogeneousAdapter().apply {
                // Picking a pipeline row sends the ContactsPipelineEntity that the delegate hands
                // back.
                addDelegate(workflowPipelineItemDelegate { uiEvents.accept(UiEvent.WorkflowPipelineSelected(it)) })
            }

            // Only a changed pipeline list reaches the adapter.
            states.distinctUntilChanged { lhs, rhs -> lhs.workflowPipelines.equalTo(rhs.workflowPipelines) }
                .subscribe {
                    adapter.apply {
                        accept(it.workflowPipelines)
                        notifyDataSetChanged()
                    }
                }
                .addTo(disposeBag)

            setAdapter(adapter)

            states.map { it.workflowPipelinesVisible }
                .distinctUntilChanged()
                .subscribe {
                    when {
                        it && !isVisible -> show(this@ContactView.fragmentManager, "tag:workflow_pipelines")
                        !it && isVisible -> dismiss()
                    }
                }
                .addTo(disposeBag)

            // Cancelling sends WorkflowPipelinesHidden.
            setCancelListener { uiEvents.accept(UiEvent.WorkflowPipelinesHidden) }
        }
    }

    /**
     * Lists the stages of the selected workflow. The last winning stage also yields two more rows:
     * remove from workflow and convert to deal.
     */
    private fun configurePipelineStagesDialog(context: Context) {
        ListBottomDialogFragment().apply {
            setTitle(context.getString(R.string.select_stage))

            // Every changed stage list builds a new adapter with a new click listener and installs
            // it, replacing the previous one.
            states.map { it.pipelineStages }.distinctUntilChanged()
                .subscribe { stageEntities ->
                    val adapter = SimpleTextAdapter<PipelineStageItem>()
                    // Won is tested before lost. A won stage reads exit_successful, a lost stage
                    // reads exit_unsuccessful, and any other stage shows its own name.
                    val stageItems = stageEntities.map { stageEntity ->
                        val wonOrLostValue = if (stageEntity.role.isWon()) {
                            context.getString(R.string.exit_successful)
                        } else if (stageEntity.role.isLost()) {
                            context.getString(R.string.exit_unsuccessful)
                        } else {
                            stageEntity.name
                        }

                        PipelineStageItem(
                            stage = stageEntity,
                            removeFromWorkflow = false,
                            convertToDeal = false,
                            text = wonOrLostValue
                        )
                    }.toMutableList()

                    // add an additional options to remove from workflow and convert to deal
                    stageEntities.findLast { it.role.isWon() }?.let {
                        // Both extra rows carry the last won stage. For stages Lead, Qualified,
                        // Won, Lost the rows are Lead, Qualified, exit_successful,
                        // exit_unsuccessful, remove from workflow, convert to deal. With no won
                        // stage, neither extra row is added.
                        stageItems.add(PipelineStageItem(
                            stage = it,
                            removeFromWorkflow = true,
                            convertToDeal = false,
                            text = context.getString(R.string.remove_from_workflow)
                        ))

                        stageItems.add(PipelineStageItem(
                            stage = it,
                            removeFromWorkflow = false,
                            convertToDeal = true,
                            text = context.getString(R.string.convert_to_deal)
                        ))
                    }

                    adapter.acceptItems(stageItems)
                    // convertToDeal is tested first, then removeFromWorkflow, and anything else is
                    // a plain stage change.
                    adapter.setItemClickListener {
                        uiEvents.accept(
                            if (it.convertToDeal) UiEvent.ConvertWorkflowToDealClicked(it.stage)
                            else if (it.removeFromWorkflow) UiEvent.RemoveFromWorkflowClicked
                            else UiEvent.PipelineStageChanged(it.stage)
                        )
                    }

                    // setAdapter runs on every emission, so the sheet always shows the latest
                    // list.
                    setAdapter(adapter)
                }
                .addTo(disposeBag)

            states.map { it.pipelineStagesVisible }
                .distinctUntilChanged()
                .subscribe {
                    when {
                        it && !isVisible -> show(this@ContactView.fragmentManager, "tag:pipeline_stages")
                        !it && isVisible -> dismiss()
                    }
                }
                .addTo(disposeBag)

            // Cancelling sends PipelineStagesHidden.
            setCancelListener { uiEvents.accept(UiEvent.PipelineStagesHidden) }
        }
    }


    /**
     * Lost reasons are shown as plain text rows. Each change of the list builds and installs a new
     * adapter.
     */
    private fun configurePipelineLostReasonsDialog(context: Context) {
        val dialog = ListBottomDialogFragment().apply {
            setTitle(context.getString(R.string.select_lost_reason))
        }
        states
            .map { it.pipelineLostReasons }
            .distinctUntilChanged()
            .subscribe { items ->
                dialog.setAdapter(SimpleTextAdapter<PipelineLostReasonItem>().apply {
                    // Each row's label is reason.text, and the row keeps the whole entity for the
                    // click.
                    acceptItems(items.map { reason ->
                        PipelineLostReasonItem(lostReason = reason, text = reason.text)
                    })
                    // The click sends the entity back as PipelineLostReasonChosen.
                    itemClickListener = { item ->
                        uiEvents.accept(UiEvent.PipelineLostReasonChosen(lostReason = item.lostReason))
                    }
                })
            }
            .addTo(disposeBag)
        states
            .map { it.pipelineLostReasonsVisible }
            .distinctUntilChanged()
            .subscribe { visible ->
                if (visible && !dialog.isVisible) {
                    // Shown only on a true flag while not already visible.
                    dialog.show(fragmentManager, "tag:pipeline_lost_reasons")
                } else if (!visible && dialog.isVisible) {
                    dialog.dismiss()
                }
            }
            .addTo(disposeBag)
        // Cancelling sends PipelineLostReasonsHidden.
        dialog.setCancelListener {
            uiEvents.accept(UiEvent.PipelineLostReasonsHidden)
        }
    }

    /**
     * The lead source, status, type and rating dialogs share one pattern: no title, one new
     * adapter per changed value list, and a click that sends the chosen meta value.
     */
    private fun configureLeadSourceValuesDialog() {
        val dialog = ListBottomDialogFragment().apply {
            addItemDecoration(CommonListPaddingDecoration(horizontal = 16, vertical = 0))
        }
        states
            .map { it.leadSourceValues }
            .distinctUntilChanged()
            .subscribe { values ->
                dialog.setAdapter(SimpleTextAdapter<ContactsMetaValueItem>().apply {
                    // Each row shows value.value and keeps the entity so the click can return it.
                    acceptItems(values.map { value ->
                        ContactsMetaValueItem(metaValue = value, text = value.value)
                    })
                    // The chosen entity goes back unchanged as LeadSourceChanged.
                    itemClickListener = { item ->
                        uiEvents.accept(UiEvent.LeadSourceChanged(metaValue = item.metaValue))
                    }
                })
            }
            .addTo(disposeBag)
        states
            .map { it.leadSourceValuesVisible }
            .distinctUntilChanged()
            .subscribe { visible ->
                if (visible && !dialog.isVisible) {
                    // The tag matches TAG_LEAD_SOURCE_VALUES.
                    dialog.show(fragmentManager, "tag:lead_source_values")
                } else if (!visible && dialog.isVisible) {
                    dialog.dismiss()
                }
            }
            .addTo(disposeBag)
        // Cancelling sends LeadSourceValuesHidden.
        dialog.setCancelListener {
            uiEvents.accept(UiEvent.LeadSourceValuesHidden)
        }
    }

    private fun configureLeadStatusValuesDialog() {
        val dialog = ListBottomDialogFragment().apply {
            addItemDecoration(CommonListPaddingDecoration(horizontal = 16, vertical = 0))
        }
        states
            .map { it.leadStatusValues }
            .distinctUntilChanged()
            .subscribe { values ->
                dialog.setAdapter(SimpleTextAdapter<ContactsMetaValueItem>().apply {
                    acceptItems(values.map { value ->
                        ContactsMetaValueItem(metaValue = value, text = value.value)
                    })
                    // The chosen entity is sent as LeadStatusChanged.
                    itemClickListener = { item ->
                        uiEvents.accept(UiEvent.LeadStatusChanged(metaValue = item.metaValue))
                    }
                })
            }
            .addTo(disposeBag)
        states
            .map { it.leadStatusValuesVisible }
            .distinctUntilChanged()
            .subscribe { visible ->
                if (visible && !dialog.isVisible) {
                    dialog.show(fragmentManager, "tag:lead_status_values")
                } else if (!visible && dialog.isVisible) {
                    dialog.dismiss()
                }
            }
            .addTo(disposeBag)
        // Cancelling sends LeadStatusValuesHidden.
        dialog.setCancelListener {
            uiEvents.accept(UiEvent.LeadStatusValuesHidden)
        }
    }

    private fun configureLeadTypeValuesDialog() {
        val dialog = ListBottomDialogFragment().apply {
            addItemDecoration(CommonListPaddingDecoration(horizontal = 16, vertical = 0))
        }
        states
            .map { it.leadTypeValues }
            .distinctUntilChanged()
            .subscribe { values ->
                dialog.setAdapter(SimpleTextAdapter<ContactsMetaValueItem>().apply {
                    acceptItems(values.map { value ->
                        ContactsMetaValueItem(metaValue = value, text = value.value)
                    })
                    // The chosen entity is sent as LeadTypeChanged.
                    itemClickListener = { item ->
                        uiEvents.accept(UiEvent.LeadTypeChanged(metaValue = item.metaValue))
                    }
                })
            }
            .addTo(disposeBag)
        states
            .map { it.leadTypeValuesVisible }
            .distinctUntilChanged()
            .subscribe { visible ->
                if (visible && !dialog.isVisible) {
                    dialog.show(fragmentManager, "tag:lead_type_values")
                } else if (!visible && dialog.isVisible) {
                    dialog.dismiss()
                }
            }
            .addTo(disposeBag)
        // Cancelling sends LeadTypeValuesHidden.
        dialog.setCancelListener {
            uiEvents.accept(UiEvent.LeadTypeValuesHidden)
        }
    }

    private fun configureLeadRatingValuesDialog() {
        val dialog = ListBottomDialogFragment().apply {
            addItemDecoration(CommonListPaddingDecoration(horizontal = 16, vertical = 0))
        }
        states
            .map { it.leadRatingValues }
            .distinctUntilChanged()
            .subscribe { values ->
                dialog.setAdapter(SimpleTextAdapter<ContactsMetaValueItem>().apply {
                    acceptItems(values.map { value ->
                        ContactsMetaValueItem(metaValue = value, text = value.value)
                    })
                    // The chosen entity is sent as LeadRatingChanged.
                    itemClickListener = { item ->
                        uiEvents.accept(UiEvent.LeadRatingChanged(metaValue = item.metaValue))
                    }
                })
            }
            .addTo(disposeBag)
        states
            .map { it.leadRatingValuesVisible }
            .distinctUntilChanged()
            .subscribe { visible ->
                if (visible && !dialog.isVisible) {
                    dialog.show(fragmentManager, "tag:lead_rating_values")
                } else if (!visible && dialog.isVisible) {
                    dialog.dismiss()
                }
            }
            .addTo(disposeBag)
        // Cancelling sends LeadRatingValuesHidden.
        dialog.setCancelListener {
            uiEvents.accept(UiEvent.LeadRatingValuesHidden)
        }
    }



    /**
     * Its only row is decline all, shown in the error colour. Because the rows are fixed, nothing
     * from the state changes them.
     */
    private fun configureSuggestedProfilesOptionsMenu(context: Context) {
        val fragment = ListBottomDialogFragment().apply {
            setTitle(context.getString(R.string.suggested_profiles))
            setAdapter(IconedTextAdapter<OptionsMenuItem>().apply {
                acceptItems(listOf(
                    OptionsMenuItem(
                        menuId = "id:menu_item_decline_all",
                        text = context.resources.getString(R.string.decline_all),
                        textColor = R.color.cpv_text_error
                    )
                ))

                // The list holds only the decline-all item, so each click from it matches the
                // first branch. Any other id would throw.
                itemClickListener = {
                    when (it.menuId) {
                        "id:menu_item_decline_all" -> uiEvents.accept(DeclineAllSuggestedProfilesOptionsClicked)
                        else -> throw IllegalArgumentException()
                    }
                }
            })

            addItemDecoration(CommonListPaddingDecoration(16, 0))
        }

        // The sheet opens and closes with suggestedProfilesOptionsMenuVisible.
        states
            .map { it.suggestedProfilesOptionsMenuVisible }
            .distinctUntilChanged()
            .subscribe { visible ->
                when {
                    visible && !fragment.isVisible -> fragment.show(fragmentManager, "tag:suggested_profiles_options_menu")
                    !visible && fragment.isVisible -> fragment.dismiss()
                }
            }
            .addTo(disposeBag)

        fragment.apply {
            // Cancelling sends SuggestedProfilesOptionsCanceled.
            setCancelListener { uiEvents.accept(SuggestedProfilesOptionsCanceled) }
        }
    }

    /**
     * A fixed edit and delete sheet for one activity. The state only controls whether it is
     * visible.
     */
    private fun configureActivityOptionsMenu(context: Context) {
        val fragment = ListBottomDialogFragment().apply {
            setTitle(context.getString(R.string.more_actions))
            setAdapter(IconedTextAdapter<OptionsMenuItem>().apply {
                acceptItems(listOf(
                    OptionsMenuItem(
                        menuId = "id:menu_item_edit",
                        text = context.resources.getString(R.string.edit)
                    ),
                    OptionsMenuItem(
                        menuId = "id:menu_item_delete",
                        text = context.resources.getString(R.string.delete),
                        textColor = R.color.cpv_text_error
                    )
                ))

                // Edit and delete send object events. Which activity they apply to is not part of
                // this sheet.
                itemClickListener = {
                    when (it.menuId) {
                        "id:menu_item_edit" -> uiEvents.accept(EditActivityClicked)
                        "id:menu_item_delete" -> uiEvents.accept(DeleteActivityClicked)
                    }
                }
            })

            addItemDecoration(CommonListPaddingDecoration(16, 0))
        }

        // The sheet opens and closes with activityOptionsMenuVisible.
        states
            .map { it.activityOptionsMenuVisible }
            .distinctUntilChanged()
            .subscribe { visible ->
                when {
                    visible && !fragment.isVisible -> fragment.show(fragmentManager, "tag:activity_options_menu")
                    !visible && fragment.isVisible -> fragment.dismiss()
                }
            }
            .addTo(disposeBag)

        fragment.apply {
            // Cancelling sends ActivityOptionsMenuCanceled.
            setCancelListener { uiEvents.accept(ActivityOptionsMenuCanceled) }
        }
    }

    /**
     * The message sheet always offers reply, reply all, forward and create task, and offers delete
     * only when canRemoveThreadOrMessage is true.
     */
    private fun configureMessageOptionsMenu(context: Context) {
        val fragment = ListBottomDialogFragment().apply {
            setTitle(context.getString(R.string.more_actions))
        }

        val adapter = IconedTextAdapter<OptionsMenuItem>()

        // Rows are rebuilt only when canRemoveThreadOrMessage changes.
        states.distinctUntilChanged { old, new -> old.canRemoveThreadOrMessage == new.canRemoveThreadOrMessage }
            .subscribe {
                adapter.apply {
                    acceptItems(
                        mutableListOf(
                            OptionsMenuItem(
                                menuId = "id:menu_item_reply",
                                text = context.resources.getString(R.string.reply)
                            ),
                            OptionsMenuItem(
                                menuId = "id:menu_item_reply_all",
                                text = context.resources.getString(R.string.reply_all)
                            ),
                            OptionsMenuItem(
                                menuId = "id:menu_item_forward",
                                text = context.resources.getString(R.string.forward)
                            ),
                            OptionsMenuItem(
                                menuId = "id:menu_item_create_task",
                                text = context.resources.getString(R.string.create_task)
                            )
                        ).apply {
                            // Delete is appended last, in the error colour, only when removal is
                            // allowed.
                            if (it.canRemoveThreadOrMessage) {
                                add(
                                    OptionsMenuItem(
                                        menuId = "id:menu_item_delete",
                                        text = context.resources.getString(R.string.delete),
                                        textColor = R.color.cpv_text_error
                                    )
                                )
                            }
                        })

                    // notifyDataSetChanged redraws after acceptItems has replaced the rows.
                    notifyDataSetChanged()
                }
            }
            .addTo(disposeBag)

        adapter.apply {
            // Delete sends DeleteActivityClicked, the same event as the activity options sheet. An
            // id with no branch throws IllegalArgumentException.
            itemClickListener = {
                when (it.menuId) {
                    "id:menu_item_reply" -> uiEvents.accept(ReplyClicked)
                    "id:menu_item_reply_all" -> uiEvents.accept(ReplyAllClicked)
                    "id:menu_item_forward" -> uiEvents.accept(ForwardClicked)
                    "id:menu_item_create_task" -> uiEvents.accept(CreateTaskClicked)
                    "id:menu_item_delete" -> uiEvents.accept(DeleteActivityClicked)
                    else -> throw IllegalArgumentException()
                }
            }
        }

        fragment.apply {
            setAdapter(adapter)
            addItemDecoration(CommonListPaddingDecoration(16, 0))
        }

        // The sheet opens and closes with messageOptionsMenuVisible.
        states
            .map { it.messageOptionsMenuVisible }
            .distinctUntilChanged()
            .subscribe { visible ->
                when {
                    visible && !fragment.isVisible -> fragment.show(fragmentManager, "tag:message_options_menu")
                    !visible && fragment.isVisible -> fragment.dismiss()
                }
            }
            .addTo(disposeBag)

        fragment.apply {
            // Cancelling sends ActivityOptionsMenuCanceled, the same event the activity options
            // sheet sends.
            setCancelListener { uiEvents.accept(ActivityOptionsMenuCanceled) }
        }
    }

    /**
     * The duplicates sheet has a title, skip and merge actions, and line dividers between rows
     * instead of the padding decoration.
     */
    private fun configureContactDuplicatesDialog(context: Context) {
        val fragment = ListBottomDialogFragment().apply {
            setTitle(context.getString(R.string.duplicates_found))
            setNegativeAction(context.getString(R.string.skip))
            setPositiveAction(context.getString(R.string.merge))
            addItemDecoration(LineDividerItemDecoration())
        }

        val adapter = HeterogeneousAdapter().apply {
            // Tapping a row sends that row's contact together with its isSelected value.
            addDelegate(contactDuplicateDelegate { uiEvents.accept(ContactDuplicateClicked(it.contact, it.isSelected)) })
        }

        // Only a list that equalTo finds different is pushed into the adapter.
        states
            .distinctUntilChanged { old, new -> old.contactDuplicatesItems.equalTo(new.contactDuplicatesItems) }
            .subscribe { adapter.accept(it.contactDuplicatesItems) }
            .addTo(disposeBag)

        fragment.apply {
            setAdapter(adapter)
        }

        // Both isDuplicatesVisible and error take part in the filter, so a new error alone can
        // close the sheet.
        states
            .distinctUntilChanged { old, new -> old.isDuplicatesVisible == new.isDuplicatesVisible && old.error == new.error }
            .subscribe {
                when {
                    // The sheet shows only when isDuplicatesVisible is true and error is null. If
                    // an error arrives while it is open, the next branch dismisses it even though
                    // the flag is still true.
                    it.isDuplicatesVisible && it.error == null && !fragment.isVisible -> fragment.show(
                        fragmentManager,
                        "tag:contact_duplicates"
                    )
                    (!it.isDuplicatesVisible || it.error != null) && fragment.isVisible -> fragment.dismiss()
                }
            }
            .addTo(disposeBag)

        fragment.apply {
            // Skip sends SkipMergingDuplicatesClicked and merge sends MergeDuplicateClicked.
            // Neither closes the sheet directly.
            setNegativeActionListener { uiEvents.accept(SkipMergingDuplicatesClicked) }
            setPositiveActionListener { uiEvents.accept(MergeDuplicateClicked) }
        }
    }




    /**
     * Builds the delete confirmation for one activity, titled and worded by the selected activity
     * type.
     */
    private fun configureRemovingActivity(context: Context) {
        states
            .distinctUntilChanged { state, new ->
                with(state) {
                    // The body runs when either wantRemoveActivity or selectedActivityType
                    // changes.
                    wantRemoveActivity == new.wantRemoveActivity &&
                        selectedActivityType == new.selectedActivityType
                }
            }
            .subscribe { model ->
                // Shows the confirmation dialog once removal is requested, otherwise dismisses it.
                if (model.wantRemoveActivity && removeActivityDialog?.isShowing != true) {
                    // A new dialog is built only when none is held or the held one has stopped
                    // showing.
                    removeActivityDialog = AlertDialog.Builder(context)
                        .setTitle(
                            when (model.selectedActivityType) {
                                ActivityType.Call -> R.string.delete_call
                                ActivityType.Task -> R.string.delete_task
                                ActivityType.Note -> R.string.delete_note
                                ActivityType.Event -> R.string.delete_event
                                ActivityType.Message -> R.string.delete_message
                                ActivityType.Thread -> R.string.delete_thread
                                // Deal and NewDeal share the deal title and message.
                                ActivityType.Deal, ActivityType.NewDeal ->
                                    R.string.delete_deal
                                else -> R.string.delete_activity
                            }
                        )
                        .setMessage(
                            when (model.selectedActivityType) {
                                // The message follows the same type mapping as the title.
                                ActivityType.Call -> R.string.delete_call_confirmation_message
                                ActivityType.Task -> R.string.delete_task_confirmation_message
                                ActivityType.Note -> R.string.delete_note_confirmation_message
                                ActivityType.Event -> R.string.delete_event_confirmation_message
                                ActivityType.Message -> R.string.delete_message_confirmation_message
                                ActivityType.Thread -> R.string.delete_thread_confirmation_message
                                ActivityType.Deal, ActivityType.NewDeal ->
                                    R.string.delete_deal_confirmation_message
                                else -> R.string.delete_activity_confirmation_message
                            }
                        )
                        .setPositiveButton(R.string.confirm) { _, _ ->
                            uiEvents.accept(UiEvent.ActivityRemovingConfirmed)
                        }
                        .setNegativeButton(android.R.string.cancel) { _, _ ->
                            uiEvents.accept(UiEvent.ActivityRemovingCanceled)
                        }
                        .setOnCancelListener {
                            // Back or an outside tap sends ActivityRemovingCanceled, like the
                            // negative button.
                            uiEvents.accept(UiEvent.ActivityRemovingCanceled)
                        }
                        .show()
                } else {
                    // Runs whenever the flag is false, and also when a dialog is already showing.
                    removeActivityDialog?.dismiss()
                    removeActivityDialog = null
                }
            }
            .addTo(disposeBag)
    }

    /**
     * Every event this view can send into uiEvents. Objects carry no data, and classes carry what
     * the handler needs.
     */
    sealed class UiEvent {
        /**
         * Sent from onCreate.
         */
        object Created : UiEvent()
        object DataFieldsClicked : UiEvent()
        object BioClicked : UiEvent()
        object InteractionsClicked : UiEvent()
        object FilesClicked : UiEvent()
        object EditTagsClicked : UiEvent()
        object ContactInfoClicked : UiEvent()
        object CompanyInfoClicked : UiEvent()

        object AddEventClicked : UiEvent()
        object AddNoteClicked : UiEvent()
        object AddTaskClicked : UiEvent()
        object AddCallClicked : UiEvent()
        object AddDealClicked : UiEvent()
        object AddTitleClicked : UiEvent()
        object CreateTaskClicked : UiEvent()
        object AddToWorkflowClicked : UiEvent()

        /**
         * Activity events carry the activity id, a non-null nested id and the type. The list
         * callbacks above drop clicks missing the nested id or type before any handler runs.
         */
        class CompleteActivityClicked(
            val activityId: String,
            val nestedActivityId: String,
            val activityType: ActivityType,
            val completedTime: String
        ) : UiEvent()
        class ActivityOptionsMenuClicked(
            val activityId: String,
            val nestedActivityId: String,
            val activityType: ActivityType
        ) : UiEvent()
        /**
         * Sent when either the activity options sheet or the message options sheet is cancelled.
         */
        object ActivityOptionsMenuCanceled : UiEvent()
        object EditActivityClicked : UiEvent()
        /**
         * Sent by the delete row of both the activity options sheet and the message options sheet.
         */
        object DeleteActivityClicked : UiEvent()
        object ActivityRemovingCanceled : UiEvent()
        object ActivityRemovingConfirmed : UiEvent()

        /**
         * The entity comes unchanged from the tapped lead value row.
         */
        class LeadSourceChanged(val metaValue: ContactsMetaValueEntity) : UiEvent()
        class LeadRatingChanged(val metaValue: ContactsMetaValueEntity) : UiEvent()
        object LeadRatingValuesShown : UiEvent()
        object LeadRatingValuesHidden : UiEvent()

        object ChangePhotoClicked : UiEvent()
        object ChangePhotoCanceled : UiEvent()

        /**
         * contactId is nullable, so the event can arrive without an id.
         */
        class EmploymentCompanyClicked(val contactId: String?) : UiEvent()

        object CompanyClicked : UiEvent()
        object ContactOwnerClicked : UiEvent()
        class EmailClicked(val email: String) : UiEvent()
        object ContactStayInTouchClicked : UiEvent()
        object ContactFavoriteClicked : UiEvent()
        object ContactPrivacyClicked : UiEvent()

        object DeleteContactClicked : UiEvent()
        object ContactRemovingCanceled : UiEvent()
        object ContactRemovingConfirmed : UiEvent()

        object ForwardClicked : UiEvent()
        object BackClicked : UiEvent()

        /**
         * isSelected is the tapped row's selection value, passed as the row reported it.
         */
        class ContactDuplicateClicked(val contact: ContactEntity, val isSelected: Boolean) : UiEvent()

        /**
         * typeId comes from the tapped custom activity row in the schedule or log menu.
         */
        class AddCustomActivityClicked(val typeId: String) : UiEvent()

        object EditContactClicked : UiEvent()

        /**
         * The pair names the social network together with the suggested profile.
         */
        class DeclineSuggestedProfileClicked(val profile: Pair<SocialNetworksType, SocialProfileEntity>) : UiEvent()
        class AcceptSuggestedProfileClicked(val profile: Pair<SocialNetworksType, SocialProfileEntity>) : UiEvent()
        object DeclineAllSuggestedProfilesOptionsClicked : UiEvent()

        /**
         * Carries the registryOwner given to the constructor.
         */
        class AttachFileClicked(val registryOwner: ActivityResultRegistryOwner) : UiEvent()

        class ConvertWorkflowToDealClicked(val stage: WorkflowStageEntity) : UiEvent()

        class ChangePipelineStageClicked(val pipeline: WorkflowPipelineEntity) : UiEvent()


        object RemovingFromWorkflowCanceled: UiEvent()
        /**
         * url is whatever the photo dialog's select listener passes back.
         */
        class UpdatePhotoClicked(val url: String) : UiEvent()
        /**
         * Carries the registryOwner given to the constructor.
         */
        class UploadPhotoClicked(val registryOwner: ActivityResultRegistryOwner) : UiEvent()

        class LocationClicked(val location: String) : UiEvent()
        class PhoneNumberClicked(val phoneNumber: String) : UiEvent()
        object SendTwitterMessageClicked : UiEvent()
        object SendTwitterMentionClicked : UiEvent()
        object SendFacebookMessageClicked : UiEvent()
        object ReplyClicked : UiEvent()
        object ReplyAllClicked : UiEvent()
        object SendEmailClicked : UiEvent()
        object SmartSummaryClicked : UiEvent()
        object LinkedContactsClicked : UiEvent()
        /**
         * Save to phonebook and share both carry the registryOwner, like attach file and upload
         * photo.
         */
        class SaveContactToPhonebookClicked(val registryOwner: ActivityResultRegistryOwner): UiEvent()
        class ShareContactClicked(val registryOwner: ActivityResultRegistryOwner): UiEvent()

        object LogActivityClicked : UiEvent()
        /**
         * Uses the same id, nested id and type triple as the other activity events.
         */
        class ShowActivityClicked(
            val activityId: String,
            val nestedActivityId: String,
            val activityType: ActivityType
        ) : UiEvent()
        object LogActivityCanceled: UiEvent()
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
        /**
         * Unlike the mark events, completing and un-completing also carry a completedTime string.
         */
        class UnCompleteActivityClicked(
            val activityId: String,
            val nestedActivityId: String,
            val activityType: ActivityType,
            val completedTime: String
        ) : UiEvent()
        object ScheduleActivityClicked: UiEvent()
        object ScheduleActivityCanceled: UiEvent()

        object SocialInfoClicked : UiEvent()
        object SocialProfilesClicked : UiEvent()
        /**
         * user is nullable.
         */
        class OwnerChanged(val user: UserEntity?) : UiEvent()
        object UsersHidden : UiEvent()

        object LeadStatusValuesShown : UiEvent()
        object LeadStatusValuesHidden : UiEvent()
        class LeadStatusChanged(val metaValue: ContactsMetaValueEntity) : UiEvent()

        object LeadTypeValuesShown : UiEvent()
        object LeadTypeValuesHidden : UiEvent()
        class LeadTypeChanged(val metaValue: ContactsMetaValueEntity) : UiEvent()

        object LeadSourceValuesShown : UiEvent()
        object LeadSourceValuesHidden : UiEvent()

        class WorkflowFieldsClicked(val workflow: WorkflowPipelineEntity) : UiEvent()

        /**
         * period is the chosen reminder period, and date is the ISO date time taken when the row
         * was tapped.
         */
        class StayInTouchChanged(val period: RemindPeriodType, val date: String) : UiEvent()
        object StayInTouchValuesHidden : UiEvent()

        object PrivacyValuesHidden : UiEvent()
        /**
         * Carries one of the PrivacyType constants listed in the privacy sheet.
         */
        class PrivacyChanged(val privacy: PrivacyType) : UiEvent()

        object WorkflowPipelinesHidden : UiEvent()
        /**
         * Carries the pipeline entity from the tapped row of the workflow pipelines sheet.
         */
        class WorkflowPipelineSelected(val pipeline: ContactsPipelineEntity) : UiEvent()
        object RemovePhotoClicked : UiEvent()

        object PipelineStagesHidden : UiEvent()
        /**
         * Sent for ordinary stage rows. The two extra rows send ConvertWorkflowToDealClicked and
         * RemoveFromWorkflowClicked instead.
         */
        class PipelineStageChanged(val stage: WorkflowStageEntity) : UiEvent()

        object PipelineLostReasonsHidden : UiEvent()
        /**
         * Carries the reason entity kept on the tapped row.
         */
        class PipelineLostReasonChosen(val lostReason: PipelineLostReasonEntity) : UiEvent()

        object MergeDuplicateClicked: UiEvent()

        object SkipMergingDuplicatesClicked: UiEvent()

        /**
         * The Canceled and Hidden events come from sheet cancel listeners and let the state clear
         * the matching visibility flag.
         */
        object OptionsMenuCanceled : UiEvent()
        object QuickNavigationMenuCanceled : UiEvent()
        object NoAssignedEmailsMessageCanceled : UiEvent()
        object RemovingFromWorkflowConfirmed : UiEvent()
        object SuggestedProfileAcceptingCanceled : UiEvent()
        object SuggestedProfilesOptionsClicked : UiEvent()
        object SuggestedProfilesOptionsCanceled : UiEvent()
        object OptionsMenuClicked : UiEvent()
        object SendMessageMenuClicked : UiEvent()
        object SendMessageMenuCanceled : UiEvent()
        /**
         * Sent from the quick navigation button's own click listener, not from the toolbar item
         * stream.
         */
        object QuickNavigationMenuClicked : UiEvent()
        object RemoveFromWorkflowClicked : UiEvent()
        /**
         * Sent by the workflows row of the quick navigation sheet.
         */
        object WorkflowsClicked : UiEvent()
    }



    // Screen state: the contact header, the menu and visibility flags, and the lists that the screen renders.
    data class ViewModel(
            val avatarUrl: String,
            val hqAvatarUrl: String,
            val fullName: String,
            val isImportant: Boolean,
            val isCompany: Boolean,
            val reminder: ReminderEntity?,
            val items: List<HeterogeneousAdapter.Item>,
            val users: List<HeterogeneousAdapter.Item>,
            val socialProfileAvatars: List<Pair<SocialNetworksType, String>>,
            val contactDuplicatesItems: List<HeterogeneousAdapter.Item>,
            val maxMergeContactCount: Int,
            val workflowPipelines: List<HeterogeneousAdapter.Item>,
            val selectedPipelineName: String,
            val pipelineStages: List<WorkflowStageEntity>,
            val pipelineLostReasons: List<PipelineLostReasonEntity>,
            val leadSourceValues: List<ContactsMetaValueEntity>,
            val leadStatusValues: List<ContactsMetaValueEntity>,
            val leadTypeValues: List<ContactsMetaValueEntity>,
            val leadRatingValues: List<ContactsMetaValueEntity>,
            val leadSourceValuesVisible: Boolean,
            val leadStatusValuesVisible: Boolean,
            val leadTypeValuesVisible: Boolean,
            val leadRatingValuesVisible: Boolean,
            val optionsMenuVisible: Boolean,
            val interactionsMenuVisible: Boolean,
            val quickNavigationMenuVisible: Boolean,
            val scheduleMenuVisible: Boolean,
            val logMenuVisible: Boolean,
            val sendMessageMenuVisible: Boolean,
            val privacyValuesVisible: Boolean,
            val reminderValuesVisible: Boolean,
            val reminderValues: List<HeterogeneousAdapter.Item>,
            val usersVisible: Boolean,
            val workflowPipelinesVisible: Boolean,
            val pipelineStagesVisible: Boolean,
            val pipelineLostReasonsVisible: Boolean,
            val suggestedProfilesOptionsMenuVisible: Boolean,
            val profileAcceptedMessageVisible: Boolean,
            val profileDeclinedMessageVisible: Boolean,
            val activityOptionsMenuVisible: Boolean,
            val messageOptionsMenuVisible: Boolean,
            val canRemoveThreadOrMessage: Boolean,
            val exitWorkflowSuccessfulVisible: Boolean,
            val fileAttachedSuccessfulVisible: Boolean,
            val activityTypes: List<ActivityTypeEntity>,
            val hasParentCompany: Boolean,
            val hasTwitter: Boolean,
            val hasFacebook: Boolean,
            val isEditable: Boolean,
            val selectedActivityType: ActivityType?,
            val wantRemoveActivity: Boolean,
            val wantRemoveContact: Boolean,
            val wantRemoveFromWorkflow: Boolean,
            val isDuplicatesVisible: Boolean,
            val changePhotoMenuVisible: Boolean,
            val noAssignedEmailsMessageVisible: Boolean,
            val isLoading: Boolean,
            val error: Throwable?
    )

    /**
     * These constants are shared with this view's binders.
     */
    internal companion object {
        // Sizes for the avatars and the cover blur. The blur radius is a Float, and the rest are
        // Ints.
        const val AVATAR_CORNER_RADIUS = 20
        const val SMALL_AVATAR_CORNER_RADIUS = 8
        const val COVER_BLUR_RADIUS = 8F
        const val AVATAR_TEXT_SIZE = 45

        // These ids are the same strings the configure methods match as literals. Those methods do
        // not read these constants, so changing a constant here does not change what they match.
        const val ID_MENU_ITEM_EDIT = "id:menu_item_edit"
        const val ID_MENU_ITEM_DELETE = "id:menu_item_delete"
        const val ID_MENU_ITEM_TASK = "id:menu_item_task"
        const val ID_MENU_ITEM_EVENT = "id:menu_item_event"
        const val ID_MENU_ITEM_DECLINE_ALL = "id:menu_item_decline_all"
        const val ID_MENU_ITEM_WORKFLOWS = "id:menu_item_workflows"
        const val ID_MENU_ITEM_FORWARD = "id:menu_item_forward"
        const val ID_MENU_ITEM_REPLY = "id:menu_item_reply"
        const val ID_MENU_ITEM_REPLY_ALL = "id:menu_item_reply_all"
        const val ID_MENU_ITEM_FILES = "id:menu_item_files"
        const val ID_MENU_ITEM_ATTACH_FILE = "id:menu_item_attach_file"
        const val ID_MENU_ITEM_SEND_EMAIL = "id:menu_item_send_email"
        const val ID_MENU_ITEM_SOCIAL_PROFILES = "id:menu_item_social_profiles"
        const val ID_MENU_ITEM_CUSTOM_ACTIVITY = "id:menu_item_custom_activity"
        const val ID_MENU_ITEM_CUSTOM_ACTIVITIES_SEPARATOR = "id:menu_item_custom_activities_separator"
        const val ID_MENU_ITEM_BIO = "id:menu_item_bio"
        const val ID_MENU_ITEM_LINKED_CONTACTS = "id:menu_item_linked_contacts"
        const val ID_MENU_ITEM_DATA_FIELDS = "id:menu_item_data_fields"
        const val ID_MENU_ITEM_COMPANY_INFO = "id:menu_item_company_info"
        const val ID_MENU_ITEM_INTERACTIONS = "id:menu_item_interactions"
        const val ID_MENU_ITEM_SAVE_TO_PHONEBOOK_CONTACT = "id:menu_item_save_to_phonebook_contact"
        const val ID_MENU_ITEM_CREATE_TASK = "id:menu_item_create_task"
        const val ID_MENU_ITEM_CALL = "id:menu_item_call"
        const val ID_MENU_ITEM_EDIT_CONTACT = "id:menu_item_edit_contact"
        const val ID_MENU_ITEM_SHARE_CONTACT = "id:menu_item_share_contact"
        const val ID_MENU_ITEM_DELETE_CONTACT = "id:menu_item_delete_contact"
        const val ID_MENU_ITEM_SEND_FACEBOOK_MESSAGE = "id:menu_item_send_facebook_message"
        const val ID_MENU_ITEM_SEND_TWITTER_MENTION = "id:menu_item_send_twitter_mention"
        const val ID_MENU_ITEM_SEND_TWITTER_MESSAGE = "id:menu_item_send_twitter_message"
        // Tags hold the same strings passed to show for each sheet. The log activity menu's tag
        // has no constant here.
        const val TAG_QUICK_NAV_MENU = "tag:quick_nav_menu"
        const val TAG_SCHEDULE_ACTIVITY_MENU = "tag:schedule_activity_menu"
        const val TAG_SEND_MESSAGE_MENU = "tag:send_message_menu"
        const val TAG_MESSAGE_OPTIONS_MENU = "tag:message_options_menu"
        const val TAG_OPTIONS_MENU = "tag:options_menu"
        const val TAG_ACTIVITY_OPTIONS_MENU = "tag:activity_options_menu"
        const val TAG_SUGGESTED_PROFILE_OPTIONS_MENU = "tag:suggested_profiles_options_menu"
        const val TAG_CHANGE_PHOTO_MENU = "tag:change_photo_menu"
        const val TAG_USERS = "tag:users"
        const val TAG_LEAD_TYPE_VALUES = "tag:lead_type_values"
        const val TAG_LEAD_STATUS_VALUES = "tag:lead_status_values"
        const val TAG_LEAD_SOURCE_VALUES = "tag:lead_source_values"
        const val TAG_LEAD_RATING_VALUES = "tag:lead_rating_values"
        const val TAG_REMIND_TYPES = "tag:remind_types"
        const val TAG_PRIVACY_TYPES = "tag:privacy_types"
        const val TAG_PIPELINE_LOST_REASONS = "tag:pipeline_lost_reasons"
        const val TAG_PIPELINE_STAGES = "tag:pipeline_stages"
        const val TAG_WORKFLOW_PIPELINES = "tag:workflow_pipelines"
        const val TAG_CONTACT_DUPLICATES = "tag:contact_duplicates"
    }

}
