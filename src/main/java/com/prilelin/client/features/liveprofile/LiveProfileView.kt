/*
 * Renders a contact's live profile screen from a stream of ViewModel snapshots and turns user taps
 * into UiEvent values. Each view property, once assigned in bindViews or onCreateOptionsMenu,
 * subscribes to states for the fields it shows and pushes its clicks into uiEvents, and every
 * subscription is added to disposeBag. An app bar offset listener switches the toolbar icons, the
 * menu items, the small avatar and the status bar between an expanded and a collapsed look. Errors
 * appear as an indefinite snackbar, and a bottom-sheet dialog of duplicate contacts is shown or
 * dismissed by a flag in the state. onPause resets the status bar and drops any snackbar.
 */
package com.prilelin.client.features.liveprofile

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import androidx.annotation.CallSuper
import androidx.app.makeStatusBarControlsDark
import androidx.app.makeStatusBarControlsLight
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.removeItemDecorations
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.snackbar.Snackbar
import com.jakewharton.rxbinding3.appcompat.itemClicks
import com.jakewharton.rxbinding3.appcompat.navigationClicks
import com.jakewharton.rxbinding3.view.clicks
import com.jakewharton.rxbinding3.view.visibility
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.HasMenu
import com.prilelin.client.common.platform.didSet
import com.prilelin.client.common.platform.glide.BlurTransformation
import com.prilelin.client.common.platform.recyclerview.decorations.LineDividerItemDecoration
import com.prilelin.client.common.platform.recyclerview.decorations.PaddingItemDecoration
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.common.platform.recyclerview.liveProfileDuplicateDelegate
import com.prilelin.client.common.platform.ui.AvatarView
import com.prilelin.client.common.platform.ui.ListBottomDialogFragment
import com.prilelin.client.common.vendor.mvicore.MviCoreView
import com.prilelin.client.domain.entities.ContactEntity
import com.prilelin.client.domain.entities.SocialNetworksType
import com.prilelin.client.domain.entities.SocialProfileEntity
import com.prilelin.client.domain.errors.AppError
import com.prilelin.client.domain.errors.CallPhonePermissionRequiredError
import com.prilelin.client.features.liveprofile.LiveProfileView.UiEvent
import com.prilelin.client.features.liveprofile.LiveProfileView.ViewModel
import io.reactivex.rxkotlin.addTo
import kotlin.math.abs
import kotlinx.collections.equalTo
import kotlinx.isDefaultAvatar

internal class LiveProfileView(
    private val activity: AppCompatActivity,
    private val fragmentManager: FragmentManager
) : MviCoreView<UiEvent, ViewModel>(), HasMenu {

    // views
    @delegate:SuppressLint("CheckResult")
    private var toolbar: Toolbar by didSet {
        // The toolbar becomes the activity's action bar, so the menu inflated in
        // onCreateOptionsMenu is shown on it and its item clicks reach itemClicks below.
        activity.setSupportActionBar(this)
        this.navigationClicks().map { UiEvent.BackClicked }
            .subscribe(uiEvents).addTo(disposeBag)
        // Only the edit and add items map to events; any other id throws, and retry() resubscribes
        // to the click stream, so one unknown item does not end the stream.
        this.itemClicks().map {
            return@map when (it.itemId) {
                R.id.menuitem_edit -> UiEvent.EditContactClicked
                R.id.menuitem_add -> UiEvent.AddContactClicked
                else -> throw IllegalArgumentException()
            }
        }.retry()
            .subscribe(uiEvents).addTo(disposeBag)
    }
    /**
     * These menu items are set in onCreateOptionsMenu and read by the app bar offset listener,
     * which expects them to be assigned before the first offset change.
     */
    private var menuItemEdit: MenuItem by didSet { }
    private var menuItemAdd: MenuItem by didSet { }
    private var menuItemAddContact: MenuItem by didSet { }
    @delegate:SuppressLint("CheckResult")
    private var buttonAddContact: Button by didSet {
        // The add button in the collapsed toolbar sends the same event as the add menu item and
        // the list's add action.
        this.clicks().map { UiEvent.AddContactClicked }
            .subscribe(uiEvents).addTo(disposeBag)
    }

    @delegate:SuppressLint("CheckResult")
    private var appBarLayout: AppBarLayout by didSet {
        // The bar counts as collapsed once it has scrolled more than half its height; e.g. with a
        // height of 600, an offset of -350 gives 350 > 300 and picks the collapsed look, while
        // -300 keeps the expanded look.
        addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { appBarLayout, offset ->
            if (abs(offset) > appBarLayout.height / 2) {
                // Collapsed look: blue icons on a light bar, the add menu item is swapped for the
                // add button, and the small avatar appears.
                toolbar.navigationIcon = ContextCompat.getDrawable(context, R.drawable.ic_back_blue)
                menuItemEdit.icon = ContextCompat.getDrawable(context, R.drawable.ic_edit_blue)
                menuItemAdd.isVisible = false
                buttonAddContact.isVisible = true
                imageSmallAvatar.isVisible = true
                activity.makeStatusBarControlsLight()
            } else {
                // Expanded look: white icons over the cover, with the add menu item back and the
                // button and small avatar removed from layout.
                toolbar.navigationIcon = ContextCompat.getDrawable(context, R.drawable.ic_back_white)
                menuItemEdit.icon = ContextCompat.getDrawable(context, R.drawable.ic_edit_white)
                menuItemAdd.isVisible = true
                buttonAddContact.isGone = true
                imageSmallAvatar.isGone = true
                activity.makeStatusBarControlsDark()
            }
        })
    }
    @delegate:SuppressLint("CheckResult")
    private var collapsingToolbar: CollapsingToolbarLayout by didSet {
        // The title follows the full name, and distinctUntilChanged skips a re-set when other
        // state fields change.
        states.map { it.fullName }
            .distinctUntilChanged()
            .subscribe { this.title = it }
            .addTo(disposeBag)
    }
    @delegate:SuppressLint("CheckResult")
    private var imageAvatar: AvatarView by didSet {
        // Redraws only when the URL or the name changes; both are passed on, since setAvatar
        // receives the name along with the URL.
        states.distinctUntilChanged { oldState, newState ->
            (oldState.avatarUrl == newState.avatarUrl &&
                    oldState.fullName == newState.fullName)
        }.subscribe {
            setAvatar(it.avatarUrl, it.fullName, AVATAR_TEXT_SIZE,
                AVATAR_CORNER_RADIUS)
        }.addTo(disposeBag)
    }
    @delegate:SuppressLint("CheckResult")
    private var imageCover: ImageView by didSet {
        // Duplicates are dropped before the filter, so an unchanged URL is not reloaded; an empty
        // or default avatar URL loads nothing and leaves the current cover image in place.
        states
            .distinctUntilChanged { oldState, newState -> oldState.avatarUrl == newState.avatarUrl }
            .filter { it.avatarUrl.isNotEmpty() && !it.avatarUrl.isDefaultAvatar() }
            .subscribe {
                // The cover shows the same avatar image, blurred with COVER_BLUR_RADIUS by the
                // Glide transformation.
                Glide.with(this.context).load(it.avatarUrl)
                    .apply(RequestOptions().transform(
                        BlurTransformation.Builder(context).blurRadius(
                            COVER_BLUR_RADIUS
                        ).build()
                    )).into(this)
            }.addTo(disposeBag)
    }
    @delegate:SuppressLint("CheckResult")
    private var imageSmallAvatar: AvatarView by didSet {
        states.distinctUntilChanged { oldState, newState ->
            (oldState.avatarUrl == newState.avatarUrl &&
                    oldState.fullName == newState.fullName)
        }.subscribe { setAvatar(it.avatarUrl, it.fullName, cornerRadius = SMALL_AVATAR_CORNER_RADIUS) }
            .addTo(disposeBag)
    }
    @delegate:SuppressLint("CheckResult")
    private var listWidgets: RecyclerView by didSet {
        // Existing decorations are cleared first, so assigning the list again does not stack a
        // second padding decoration.
        this.removeItemDecorations()
        this.addItemDecoration(PaddingItemDecoration(4, 4, 4, 4))
        // With no item animator, swapping the adapter's items on each state change is not
        // animated.
        this.itemAnimator = null
        val listItemAdapter = HeterogeneousAdapter().apply {
            this.addDelegate(personalInfoDelegate {
                // The delegate hands over a pair of network type and profile; a profile without a
                // URL is sent with an empty string.
                uiEvents.accept(UiEvent.SocialProfileClicked(it.second.profileUrl ?: "", it.first))
            })
            this.addDelegate(addContactActionDelegate {
                uiEvents.accept(UiEvent.AddContactClicked)
            })
            this.addDelegate(contactInfoDelegate(
                { uiEvents.accept(UiEvent.PhoneNumberClicked(it)) },
                { uiEvents.accept(UiEvent.EmailClicked(it)) },
                { uiEvents.accept(UiEvent.LocationClicked(it)) }
            ))
            this.addDelegate(getCompanyInsightsDelegate())
            this.addDelegate(getSmartSummaryDelegate())
            this.addDelegate(suggestedSocialProfilesDelegate(
                { uiEvents.accept(UiEvent.SocialProfileAccepted(it)) },
                { uiEvents.accept(UiEvent.SocialProfileDeclined(it)) }
            ))
        }
        // Items are only replaced when equalTo reports the lists as different, so unrelated state
        // changes do not rebind the list.
        states.distinctUntilChanged { oldState, newState ->
            oldState.items.equalTo(newState.items)
        }.subscribe { listItemAdapter.items = it.items }
            .addTo(disposeBag)
        this.adapter = listItemAdapter
    }
    @delegate:SuppressLint("CheckResult")
    private var viewProgress: View by didSet {
        // RxBinding's visibility consumer shows the progress view while loading is true and hides
        // it otherwise.
        states.map { it.isLoading }
            .distinctUntilChanged()
            .subscribe(this.visibility())
            .addTo(disposeBag)
    }

    // inner data
    private var notificationsError: Snackbar? = null

    /**
     * The view is inflated without attaching it to the container; the returned root is what
     * bindViews receives.
     */
    override fun createView(inflater: LayoutInflater, container: ViewGroup?): View {
        return inflater.inflate(R.layout.fragment_live_profile, container, false)
    }

    /**
     * Properties are assigned in an order where each didSet block runs with its view in hand; the
     * two configure calls then add the snackbar and duplicates dialog subscriptions.
     */
    @CallSuper
    override fun bindViews(rootView: View) {
        appBarLayout = rootView.findViewById(R.id.appbarlayout_liveprofile)
        collapsingToolbar = rootView.findViewById(R.id.collapsingtoolbar_liveprofile)
        toolbar = rootView.findViewById(R.id.toolbar_liveprofile)
        imageCover = rootView.findViewById(R.id.imageview_liveprofile_cover)
        imageAvatar = rootView.findViewById(R.id.imageview_liveprofile_avatar)
        imageSmallAvatar = rootView.findViewById(R.id.imageview_liveprofile_small_avatar)
        listWidgets = rootView.findViewById(R.id.recyclerview_liveprofile)
        viewProgress = rootView.findViewById(R.id.view_liveprofile_loading)
        configureNotifications(rootView)
        configureLiveProfileDuplicatesDialog(rootView.context)
    }

    /**
     * The menu item views only exist after inflation, so the menu items and the add button are
     * bound here rather than in bindViews.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_live_profile, menu)
        menuItemEdit = menu.findItem(R.id.menuitem_edit)
        menuItemAdd = menu.findItem(R.id.menuitem_add)
        menuItemAddContact = menu.findItem(R.id.menuitem_add_contact)
        menuItemAddContact.setActionView(R.layout.view_add_button)
        // If the item has no action view, buttonAddContact is not assigned here.
        menuItemAddContact.actionView?.let {
            buttonAddContact = it.findViewById(R.id.button_add)
        }
    }

    /**
     * Leaving the screen resets the status bar controls to light, whatever the collapse state was,
     * and removes the error snackbar.
     */
    override fun onPause(owner: LifecycleOwner) {
        activity.makeStatusBarControlsLight()
        notificationsError?.dismiss()
        notificationsError = null
    }

    @SuppressLint("CheckResult")
    private fun configureNotifications(view: View) {
        // Runs only when the error changes, compared with ==, so a repeated equal error does not
        // produce another snackbar.
        this.states.distinctUntilChanged { oldState, newState ->
            oldState.error == newState.error
        }.subscribe {
            // A snackbar is built only when there is an error and the root view is on screen; any
            // other case falls through to the dismissal at the end.
            if (it.error != null && view.isShown) {
                // Any visible snackbar is dismissed first, so a different error arriving while
                // one is shown replaces it.
                notificationsError?.dismiss()
                notificationsError = null
                if (notificationsError == null || notificationsError?.isShown == false) {
                    val error = it.error
                    // AppError carries its own message, the call permission error maps to a fixed
                    // string, and any other throwable gets the generic message.
                    val messageError = when (error) {
                        is AppError -> error.messageError
                        is CallPhonePermissionRequiredError -> view.resources
                            .getString(R.string.call_phone_permissions_required_error)
                        else -> view.resources.getString(R.string.something_went_wrong_error)
                    }
                    // LENGTH_INDEFINITE keeps the snackbar up until a later state or onPause
                    // dismisses it.
                    notificationsError =
                        Snackbar.make(view, messageError, Snackbar.LENGTH_INDEFINITE)
                    notificationsError?.show()
                    // Returning here skips the trailing dismissal, which would otherwise hide the
                    // snackbar just shown.
                    return@subscribe
                }
            }
            notificationsError?.dismiss()
            notificationsError = null
        }.addTo(disposeBag)
    }

    @SuppressLint("CheckResult")
    private fun configureLiveProfileDuplicatesDialog(context: Context) {
        // One dialog instance and its adapter are created for each bindViews call and are reused
        // for every show and dismiss.
        val liveProfileDuplicatesDialog = ListBottomDialogFragment()
        liveProfileDuplicatesDialog.setTitle(context.getString(R.string.select_existing_contact))
        liveProfileDuplicatesDialog.addItemDecoration(LineDividerItemDecoration())

        val adapter = HeterogeneousAdapter().apply {
            addDelegate(liveProfileDuplicateDelegate {
                uiEvents.accept(UiEvent.LiveProfileDuplicateClicked(it.contact))
            })
        }
        // The duplicate list is pushed into the adapter only when equalTo finds it changed,
        // whether or not the dialog is shown.
        states.distinctUntilChanged { oldState, newState ->
            oldState.liveProDuplicatesItems.equalTo(newState.liveProDuplicatesItems)
        }.subscribe { adapter.accept(it.liveProDuplicatesItems) }.addTo(disposeBag)
        liveProfileDuplicatesDialog.setAdapter(adapter)
        // A dismissal by back or swipe is reported, so the state's flag drops back and the next
        // show is not swallowed by distinctUntilChanged.
        liveProfileDuplicatesDialog.setCancelListener { uiEvents.accept(UiEvent.LiveProfileDuplicateCanceled) }

        // Only changes of the flag are acted on, and each branch checks the dialog's own
        // visibility, so it is never shown twice or dismissed when not shown.
        this.states.map { it.isLiveProfileDuplicatesVisible }
            .distinctUntilChanged()
            .subscribe { showOpt ->
                if (showOpt && !liveProfileDuplicatesDialog.isVisible) {
                    liveProfileDuplicatesDialog
                        .show(fragmentManager, TAG_LIVE_PROFILE_DUPLICATES)
                    return@subscribe
                }
                if (!showOpt && liveProfileDuplicatesDialog.isVisible) {
                    liveProfileDuplicatesDialog.dismiss()
                    return@subscribe
                }
            }.addTo(disposeBag)
    }

    /**
     * An immutable snapshot of the screen; each field is read by the subscription of the view that
     * shows it.
     */
    data class ViewModel(
        val avatarUrl: String,
        val fullName: String,
        val items: List<HeterogeneousAdapter.Item>,
        val liveProDuplicatesItems: List<HeterogeneousAdapter.Item>,
        val isLiveProfileDuplicatesVisible: Boolean,
        val isLoading: Boolean,
        val error: Throwable?
    )

    /**
     * Events are pushed into uiEvents by the view subscriptions and adapter callbacks above;
     * payload-free events are singletons, and the others are plain classes, so two instances are
     * never equal.
     */
    sealed class UiEvent {
        object BackClicked : UiEvent()
        object AddContactClicked : UiEvent()
        object EditContactClicked : UiEvent()
        class PhoneNumberClicked(val phoneNumber: String) : UiEvent()
        class EmailClicked(val email: String) : UiEvent()
        class LocationClicked(val location: String) : UiEvent()
        class SocialProfileClicked(
            val profileUrl: String,
            val type: SocialNetworksType
        ) : UiEvent()

        class SocialProfileAccepted(
            val socialProfile: Pair<SocialNetworksType, SocialProfileEntity>
        ) : UiEvent()

        class SocialProfileDeclined(
            val socialProfile: Pair<SocialNetworksType, SocialProfileEntity>
        ) : UiEvent()

        class LiveProfileDuplicateClicked(val contact: ContactEntity) : UiEvent()
        object LiveProfileDuplicateCanceled : UiEvent()
    }

    /**
     * Corner radii and text size are passed to AvatarView.setAvatar, the blur radius to the
     * cover's Glide transformation, and the tag names the duplicates dialog in the fragment
     * manager.
     */
    private companion object {
        const val SMALL_AVATAR_CORNER_RADIUS = 8
        const val AVATAR_TEXT_SIZE = 45
        const val AVATAR_CORNER_RADIUS = 20
        const val COVER_BLUR_RADIUS = 8f
        const val TAG_LIVE_PROFILE_DUPLICATES = "tag:live_profile_duplicates"
    }
}
