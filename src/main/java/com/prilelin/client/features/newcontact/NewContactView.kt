/*
 * Runs the screen for reviewing and adding a contact: it inflates a layout, binds each widget to
 * the stream of ViewModel states, and turns clicks into UiEvent values pushed into uiEvents. Every
 * view property is delegated through didSet, so assigning it in bindViews or onCreateOptionsMenu
 * subscribes that widget at once, and each subscription is added to disposeBag. Most bindings
 * filter with distinctUntilChanged, so a widget re-renders only when its own slice of state
 * changes. Errors surface as an indefinite snackbar, and duplicate contacts appear in a
 * bottom-sheet dialog whose visibility follows contactDuplicatesVisible.
 */
package com.prilelin.client.features.newcontact

import android.content.Context
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.app.makeStatusBarControlsLight
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.removeItemDecorations
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.snackbar.Snackbar
import com.jakewharton.rxbinding3.appcompat.navigationClicks
import com.jakewharton.rxbinding3.view.clicks
import com.jakewharton.rxbinding3.view.visibility
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.HasMenu
import com.prilelin.client.common.platform.recyclerview.contactCompaniesDelegate
import com.prilelin.client.common.platform.recyclerview.contactInfoDelegate
import com.prilelin.client.common.platform.recyclerview.liveProfileDuplicateDelegate
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.common.platform.recyclerview.decorations.LineDividerItemDecoration
import com.prilelin.client.common.platform.recyclerview.decorations.PaddingItemDecoration
import com.prilelin.client.common.platform.ui.AvatarView
import com.prilelin.client.common.platform.ui.ListBottomDialogFragment
import com.prilelin.client.common.vendor.mvicore.MviCoreView
import com.prilelin.client.domain.entities.ContactEntity
import com.prilelin.client.domain.entities.SocialNetworksType
import com.prilelin.client.domain.entities.SocialProfileEntity
import com.prilelin.client.domain.errors.AppError
import com.prilelin.client.domain.errors.CallPhonePermissionRequiredError
import com.prilelin.client.domain.errors.LargeFileSizeError
import com.prilelin.client.domain.errors.StoragePermissionRequiredError
import com.prilelin.client.features.liveprofile.addContactActionDelegate
import com.prilelin.client.features.liveprofile.personalInfoDelegate
import com.prilelin.client.features.liveprofile.suggestedSocialProfilesDelegate
import io.reactivex.rxkotlin.addTo
import kotlinx.collections.equalTo
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Because it implements HasMenu, the edit and add buttons are bound only when the options menu is
 * created, not in bindViews.
 */
class NewContactView(
    internal val activity: AppCompatActivity,
    private val fragmentManager: FragmentManager
) : MviCoreView<NewContactView.UiEvent, NewContactView.ViewModel>(),
    HasMenu {

    /**
     * Holds the snackbar currently showing an error, or null, so that a later error, a cleared
     * error or onPause can dismiss it.
     */
    private var notificationsError: Snackbar? = null

    /**
     * Assigning the toolbar makes it the activity's support action bar before any click is
     * observed.
     */
    internal var toolbar: Toolbar by didSet<Toolbar> { toolbar ->
        activity.setSupportActionBar(toolbar)
        // Each navigation-icon click is mapped to an event and fed straight into uiEvents.
        toolbar.navigationClicks()
            .map(FunctionAdapter(BackClickMapper))
            .subscribe(uiEvents)
            .addTo(disposeBag)
    }

    /**
     * Past half the app bar's height the controls turn blue and the small avatar shows.
     */
    private var appBarLayout: AppBarLayout by didSet<AppBarLayout> { layout ->
        layout.addOnOffsetChangedListener(AppBarOffsetListener(this, layout))
    }

    /**
     * The collapsing title is rebound only when the selected full name actually differs from the
     * last one.
     */
    private var collapsingToolbar: CollapsingToolbarLayout by didSet<CollapsingToolbarLayout> { layout ->
        states
            .map(FunctionAdapter(FullNameSelector))
            .distinctUntilChanged()
            .subscribe(ConsumerAdapter(CollapsingTitleBinder(layout)))
            .addTo(disposeBag)
    }

    /**
     * Set from onCreateOptionsMenu, where the button lives inside a menu item's action view.
     */
    internal var buttonEditContact: TextView by didSet<TextView> { button ->
        button.clicks()
            .map(FunctionAdapter(EditContactClickMapper))
            .subscribe(uiEvents)
            .addTo(disposeBag)
    }

    internal var buttonAddContact: TextView by didSet<TextView> { button ->
        button.clicks()
            .map(FunctionAdapter(AddContactClickMapper))
            .subscribe(uiEvents)
            .addTo(disposeBag)
    }

    /**
     * The comparator decides which state changes count, so the cover is not reloaded on unrelated
     * updates such as loading or error changes.
     */
    private var imageCover: ImageView by didSet<ImageView> { view ->
        states
            .distinctUntilChanged(BiPredicateAdapter(CoverAvatarComparator))
            .subscribe(ConsumerAdapter(CoverBinder(view)))
            .addTo(disposeBag)
    }

    private var imageAvatar: AvatarView by didSet<AvatarView> { view ->
        states
            .distinctUntilChanged(BiPredicateAdapter(AvatarStateComparator))
            .subscribe(ConsumerAdapter(AvatarBinder(view)))
            .addTo(disposeBag)
    }

    internal var imageSmallAvatar: AvatarView by didSet<AvatarView> { view ->
        states
            .distinctUntilChanged(BiPredicateAdapter(SmallAvatarStateComparator))
            .subscribe(ConsumerAdapter(SmallAvatarBinder(view)))
            .addTo(disposeBag)
    }

    /**
     * Old decorations are removed first, so assigning the list again does not stack padding on top
     * of padding.
     */
    private var listWidgets: RecyclerView by didSet<RecyclerView> { view ->
        view.removeItemDecorations()
        view.addItemDecoration(PaddingItemDecoration(4, 4, 4, 4))
        // With no item animator, state updates replace rows without change animations.
        view.itemAnimator = null
        // The adapter picks, for each item, the delegate that handles its type, so every widget
        // kind on the screen needs a delegate registered here.
        val adapter = HeterogeneousAdapter()
            .apply {
                addDelegate(personalInfoDelegate(SocialProfileClickHandler(this@NewContactView)))
                addDelegate(addContactActionDelegate(AddContactActionHandler(this@NewContactView)))
                // Phone, email and location may be null; a null value is skipped by let, so no
                // event is sent for it.
                addDelegate(
                    contactInfoDelegate(
                        ContactInfoItemHandler,
                        { phone -> phone?.let(PhoneNumberClickHandler(this@NewContactView)) },
                        { email -> email?.let(EmailClickHandler(this@NewContactView)) },
                        { location -> location?.let(LocationClickHandler(this@NewContactView)) }
                    )
                )
                addDelegate(contactCompaniesDelegate(ContactCompanyItemHandler))
                addDelegate(
                    suggestedSocialProfilesDelegate(
                        SocialProfileAcceptHandler(this@NewContactView),
                        SocialProfileDeclineHandler(this@NewContactView)
                    )
                )
            }
        // Items are pushed into the adapter only when ItemsComparator reports a change, and the
        // subscription exists before the adapter is attached.
        states
            .distinctUntilChanged(BiPredicateAdapter(ItemsComparator))
            .subscribe(ConsumerAdapter(ItemsBinder(adapter)))
            .addTo(disposeBag)
        view.adapter = adapter
    }

    /**
     * RxBinding's visibility consumer shows the view for true and sets GONE for false.
     */
    private var viewProgress: View by didSet<View> { view ->
        states
            .map(FunctionAdapter(LoadingSelector))
            .subscribe(view.visibility())
            .addTo(disposeBag)
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup?): View =
        inflater.inflate(R.layout.fragment_new_contact, container, false)

    /**
     * The assignment order matters only in that each line subscribes its widget immediately; the
     * menu buttons are bound later in onCreateOptionsMenu.
     */
    override fun bindViews(rootView: View) {
        appBarLayout = rootView.findViewById(R.id.appbarlayout_newcontact)
        collapsingToolbar = rootView.findViewById(R.id.collapsingtoolbar_newcontact)
        toolbar = rootView.findViewById(R.id.toolbar_newcontact)
        imageCover = rootView.findViewById(R.id.imageview_newcontact_cover)
        imageAvatar = rootView.findViewById(R.id.imageview_newcontact_avatar)
        imageSmallAvatar = rootView.findViewById(R.id.imageview_newcontact_small_avatar)
        listWidgets = rootView.findViewById(R.id.recyclerview_newcontact)
        viewProgress = rootView.findViewById(R.id.view_newcontact_loading)

        // The snackbar needs the root view as its anchor, and the dialog needs a context for its
        // title string.
        configureNotifications(rootView)
        configureContactDuplicatesDialog(rootView.context)
    }

    /**
     * Each menu creation inflates fresh action views and assigns the buttons again, which runs
     * their click bindings again.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_new_contact, menu)

        (menu.findItem(R.id.menuitem_edit_contact)).apply {
            // The custom layout replaces the default menu item view; actionView may still be null,
            // in which case the button stays unbound.
            setActionView(R.layout.view_edit_contact_button)
            actionView?.let { buttonEditContact = it.findViewById(R.id.button_edit_contact) }
        }

        (menu.findItem(R.id.menuitem_add_contact)).apply {
            setActionView(R.layout.view_add_contact_button)
            actionView?.let { buttonAddContact = it.findViewById(R.id.button_add_contact) }
        }
    }

    /**
     * Status-bar controls go back to light on pause, and the snackbar is dismissed and dropped so
     * it does not linger over another screen.
     */
    override fun onPause(owner: LifecycleOwner) {
        activity.makeStatusBarControlsLight()

        notificationsError?.dismiss()
        notificationsError = null
    }

    /**
     * Only changes to the error pass the filter, so the same error repeated in later states does
     * not show again. For example, null to LargeFileSizeError shows the large-file string; a
     * change back to null dismisses it.
     */
    private fun configureNotifications(view: View) {
        states
            .distinctUntilChanged { oldViewModel, newViewModel ->
                oldViewModel.error == newViewModel.error
            }
            .subscribe {
                // While a snackbar is up, a changed error replaces it.
                if (it.error != null && view.isShown) {
                    // The old snackbar is dismissed before the new one is made, since only one
                    // reference is kept.
                    notificationsError?.dismiss()
                    // The specific error types are tested before the AppError branch, so they keep
                    // their own strings even if they extend AppError; any other throwable gets the
                    // generic message.
                    notificationsError = Snackbar.make(
                        view,
                        when (it.error) {
                            is CallPhonePermissionRequiredError -> view.resources.getString(R.string.call_phone_permissions_required_error)
                            is StoragePermissionRequiredError -> view.resources.getString(R.string.storage_permissions_required_error)
                            is LargeFileSizeError -> view.resources.getString(R.string.large_file_size_error)
                            is AppError -> it.error.messageError
                            else -> view.resources.getString(R.string.something_went_wrong_error)
                        },
                        Snackbar.LENGTH_INDEFINITE
                    )
                        .apply {
                            show()
                        }
                } else {
                    // Reached when the error is cleared or the root view is not on screen; either
                    // way no snackbar stays up.
                    notificationsError?.dismiss()
                    notificationsError = null
                }
            }
            .addTo(disposeBag)
    }

    /**
     * The dialog and its adapter are built once per bindViews call and kept alive only by the
     * subscriptions below.
     */
    private fun configureContactDuplicatesDialog(context: Context) {
        val listBottomDialogFragment = ListBottomDialogFragment()
            .apply {
                setTitle(context.getString(R.string.select_existing_contact))
                addItemDecoration(LineDividerItemDecoration())
            }

        val adapter = HeterogeneousAdapter()
            .apply {
                // Tapping a duplicate sends its ContactEntity as a DuplicateClicked event.
                addDelegate(liveProfileDuplicateDelegate {
                    uiEvents.accept(UiEvent.DuplicateClicked(it.contact))
                })
            }

        // The list is compared with equalTo, so an equal list in a new state does not refresh the
        // adapter.
        states
            .distinctUntilChanged { old, new -> old.contactDuplicateItems equalTo new.contactDuplicateItems }
            .subscribe {
                adapter.accept(it.contactDuplicateItems)
            }
            .addTo(disposeBag)
        listBottomDialogFragment.setAdapter(adapter)
        // A dismissal by back or swipe is reported, so the state's flag drops back and the next
        // show is not swallowed by distinctUntilChanged.
        listBottomDialogFragment.setCancelListener { uiEvents.accept(UiEvent.DuplicatesCanceled) }

        // The isVisible checks stop a second show while the dialog is up and a dismiss when it is
        // already gone; false to true shows it under the tag, true to false dismisses it.
        states
            .map { it.contactDuplicatesVisible }
            .distinctUntilChanged()
            .subscribe {
                if (it && !listBottomDialogFragment.isVisible) {
                    listBottomDialogFragment.show(fragmentManager, TAG_CONTACT_DUPLICATES)
                } else if (!it && listBottomDialogFragment.isVisible) {
                    listBottomDialogFragment.dismiss()
                }
            }
            .addTo(disposeBag)
    }

    /**
     * One immutable snapshot of everything the screen renders; error is nullable and null means no
     * snackbar.
     */
    data class ViewModel(
        val avatarUrl: String,
        val fullName: String,
        val items: List<HeterogeneousAdapter.Item>,
        val contactDuplicateItems: List<HeterogeneousAdapter.Item>,
        val contactDuplicatesVisible: Boolean,
        val isLoading: Boolean,
        val error: Throwable?
    )

    /**
     * Every user action leaves the view as one of these values through uiEvents.
     */
    sealed class UiEvent {
        data object BackClicked : UiEvent()
        data object AddContactClicked : UiEvent()
        data object EditContactClicked : UiEvent()
        data class SocialProfileClicked(val profileUrl: String, val type: SocialNetworksType) : UiEvent()
        data class SocialProfileAccepted(val socialProfile: Pair<SocialNetworksType, SocialProfileEntity>) : UiEvent()
        data class SocialProfileDeclined(val socialProfile: Pair<SocialNetworksType, SocialProfileEntity>) : UiEvent()
        data class PhoneNumberClicked(val phoneNumber: String) : UiEvent()
        data class EmailClicked(val email: String) : UiEvent()
        data class LocationClicked(val location: String) : UiEvent()
        data class DuplicateClicked(val contact: ContactEntity) : UiEvent()
        data object DuplicatesCanceled : UiEvent()
    }

    private companion object {
        /**
         * Fragment tag used when the duplicates dialog is shown through the fragment manager.
         */
        const val TAG_CONTACT_DUPLICATES = "tag:contact_duplicates"
    }
}

// Holds a view reference that must be set before use and runs the binding once it is assigned
private inline fun <T : Any> didSet(crossinline onSet: (T) -> Unit): ReadWriteProperty<Any?, T> =
    object : ReadWriteProperty<Any?, T> {
        // Null until the first assignment, which the getter relies on to detect use before
        // binding.
        private var value: T? = null

        // Reading before any assignment fails with an IllegalStateException that names the
        // property.
        override fun getValue(thisRef: Any?, property: KProperty<*>): T =
            value ?: throw IllegalStateException("Property ${property.name} should be initialized before get.")

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
            // The value is stored before onSet runs, so the binding can already read the property;
            // each assignment runs onSet again and adds new subscriptions.
            this.value = value
            onSet(value)
        }
    }
