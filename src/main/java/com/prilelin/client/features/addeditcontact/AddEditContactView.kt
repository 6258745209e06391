/*
 * Renders the add/edit contact screen from a stream of ViewModel states and turns toolbar, menu
 * and dialog interactions into UiEvent values. bindViews finds each widget and assigns it to a
 * delegated property whose setter subscribes that widget to `states`, so one assignment both
 * stores the view and wires its bindings. Every subscription is added to disposeBag. The pager
 * adapter gets tabs, users, avatars, contact and photo path from separate filtered streams, and
 * each one triggers a full data refresh. Errors appear as a single indefinite Snackbar, and a
 * bottom-sheet dialog lists duplicate contacts and reports merge or skip choices.
 */
package com.prilelin.client.features.addeditcontact

import android.content.Context
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.view.hideSoftKeyboard

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentManager
import androidx.viewpager2.widget.ViewPager2

import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.jakewharton.rxbinding3.appcompat.itemClicks
import com.jakewharton.rxbinding3.appcompat.navigationClicks
import com.jakewharton.rxbinding3.view.visibility
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.HasMenu
import com.prilelin.client.common.platform.recyclerview.contactDuplicateDelegate
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.common.platform.recyclerview.decorations.LineDividerItemDecoration
import com.prilelin.client.common.platform.ui.ListBottomDialogFragment
import com.prilelin.client.common.vendor.mvicore.MviCoreView
import com.prilelin.client.domain.entities.ContactEntity
import com.prilelin.client.domain.entities.ContactTabEntity
import com.prilelin.client.domain.entities.ContactType
import com.prilelin.client.domain.entities.ScreenType
import com.prilelin.client.domain.entities.SocialNetworksType
import com.prilelin.client.domain.entities.UserEntity
import com.prilelin.client.domain.errors.AppError
import com.prilelin.client.domain.errors.DomainValidationError
import com.prilelin.client.domain.errors.EmailValidationError
import com.prilelin.client.domain.errors.MaxItemCountSelectedError
import com.prilelin.client.domain.errors.StoragePermissionRequiredError

import io.reactivex.rxkotlin.addTo

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

import kotlinx.collections.equalTo

/**
 * The constructor arguments fix the toolbar title, the save menu label and the pager adapter;
 * apart from its widgets, the view holds only the current Snackbar.
 */
class AddEditContactView(
    private val activity: AppCompatActivity,
    private val fragmentManager: FragmentManager,
    private val screenType: ScreenType,
    private val contactType: ContactType,
    private val pageAdapter: DataFieldsPagerAdapter,
) : MviCoreView<AddEditContactView.UiEvent, AddEditContactView.ViewModel>(), HasMenu {

    /**
     * Assigning this property installs the toolbar as the support action bar, sets its title and
     * subscribes to its clicks; the setter runs on every assignment, so each extra assignment adds
     * another set of subscriptions.
     */
    private var toolbar by observableNotNull<Toolbar> { toolbar ->
        activity.setSupportActionBar(toolbar)
        // Custom shares the edit title only for Person; for example, Custom with Company matches
        // none of the four branches and falls to else, which shows the new-contact title.
        toolbar.title = when {
            (screenType == ScreenType.Edit || screenType == ScreenType.Custom) && contactType == ContactType.Person -> {
                toolbar.resources.getString(R.string.edit_contact_info)
            }
            screenType == ScreenType.Edit && contactType == ContactType.Company -> {
                toolbar.resources.getString(R.string.edit_company_info)
            }
            screenType == ScreenType.Add && contactType == ContactType.Person -> {
                toolbar.resources.getString(R.string.new_contact_info)
            }
            screenType == ScreenType.Add && contactType == ContactType.Company -> {
                toolbar.resources.getString(R.string.new_company_info)
            }
            else -> toolbar.resources.getString(R.string.new_contact_info)
        }

        toolbar.navigationClicks()
            .map { UiEvent.BackClicked }
            .subscribe(uiEvents)
            .addTo(disposeBag)

        // Only the save item is mapped. Any other id throws, and retry() resubscribes, so the
        // click stream keeps working and that click is dropped.
        toolbar.itemClicks()
            .map { item ->
                when (item.itemId) {
                    R.id.menuitem_save -> {
                        toolbar.hideSoftKeyboard()
                        UiEvent.SaveContactClicked
                    }
                    else -> throw IllegalArgumentException()
                }
            }
            .retry()
            .subscribe(uiEvents)
            .addTo(disposeBag)
    }

    /**
     * The tab strip's visibility follows tabsVisible; distinctUntilChanged passes a value on only
     * when it differs from the last one.
     */
    private var tabsDataFields by observableNotNull<TabLayout> { tabsLayout ->
        states
            .map { it.tabsVisible }
            .distinctUntilChanged()
            .subscribe(tabsLayout.visibility())
            .addTo(disposeBag)
    }

    /**
     * The wiring runs only while the pager has no adapter, so assigning the same pager again does
     * not duplicate the adapter subscriptions or the mediator.
     */
    private var pagerDataFields by observableNotNull<ViewPager2> { pager ->
        if (pager.adapter == null) {
            pager.adapter = pageAdapter
                .apply {
                    // Tabs refresh when either the tab list or the selected id changes, compared
                    // with equalTo rather than by reference.
                    states
                        .distinctUntilChanged { old, new ->
                            old.tabs.equalTo(new.tabs) && old.selectedTabId == new.selectedTabId
                        }
                        .subscribe { model ->
                            tabs = model.tabs
                            notifyDataSetChanged()
                            // The page is selected 500 ms after notifyDataSetChanged, by looking
                            // up the selected tab id in the adapter's new tabs list.
                            pager.postDelayed({
                                pager.currentItem = tabs.indexOfFirst { it.tabId == model.selectedTabId }
                            }, 500)
                        }
                        .addTo(disposeBag)

                    states
                        .distinctUntilChanged { old, new -> old.users.equalTo(new.users) }
                        .subscribe { model ->
                            users = model.users
                            notifyDataSetChanged()
                        }
                        .addTo(disposeBag)

                    states
                        .distinctUntilChanged { old, new -> old.socialProfileAvatars.equalTo(new.socialProfileAvatars) }
                        .subscribe { model ->
                            socialProfileAvatars = model.socialProfileAvatars
                            notifyDataSetChanged()
                        }
                        .addTo(disposeBag)

                    // Null contacts are filtered out, so the adapter keeps the last non-null
                    // contact; the `?.let` repeats the check so that `it` is non-null.
                    states
                        .distinctUntilChanged { old, new -> old.contact == new.contact }
                        .filter { it.contact != null }
                        .subscribe { model ->
                            model.contact?.let {
                                contact = it
                                notifyDataSetChanged()
                            }
                        }
                        .addTo(disposeBag)

                    // Null or empty paths are filtered out, so clearing photoPath in state never
                    // clears the photo the adapter already holds.
                    states
                        .distinctUntilChanged { old, new -> old.photoPath == new.photoPath }
                        .filter { !it.photoPath.isNullOrEmpty() }
                        .subscribe { model ->
                            model.photoPath?.takeIf { it.isNotEmpty() }?.let {
                                photoPath = it
                                notifyDataSetChanged()
                            }
                        }
                        .addTo(disposeBag)
                }

            // The mediator names each tab from the adapter's current tabs list. The `true` is
            // autoRefresh, which rebuilds the tabs when the adapter reports changes. It reads
            // tabsDataFields, so the tab layout must be assigned first or the getter throws.
            TabLayoutMediator(tabsDataFields, pager, true) { tab, position ->
                tab.text = (pager.adapter as DataFieldsPagerAdapter).tabs[position].tabName
            }
                .attach()
        }
    }

    /**
     * The loading overlay's visibility follows isLoading, fed only on a change.
     */
    private var viewProgress by observableNotNull<View> { viewProgress ->
        states
            .map { it.isLoading }
            .distinctUntilChanged()
            .subscribe(viewProgress.visibility())
            .addTo(disposeBag)
    }

    /**
     * Holds the Snackbar that is showing, so a new error or a cleared error can dismiss it first.
     */
    private var notificationsError: Snackbar? = null

    override fun createView(inflater: LayoutInflater, container: ViewGroup?): View =
        inflater.inflate(R.layout.fragment_add_edit_contact, container, false)

    /**
     * The order matters: tabsDataFields is assigned before pagerDataFields because the pager's
     * setter reads the tab layout.
     */
    override fun bindViews(rootView: View) {
        toolbar = rootView.findViewById(R.id.toolbar_addeditcontact)
        tabsDataFields = rootView.findViewById(R.id.tablayout_addeditcontact)
        pagerDataFields = rootView.findViewById(R.id.viewpager_addeditcontact)
        viewProgress = rootView.findViewById(R.id.view_addeditcontact_loading)

        configureNotifications(rootView)
        configureContactDuplicatesDialog(rootView.context)
    }

    /**
     * The save item reads "save" for Edit and Custom screens and "create" otherwise.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_add_edit_contact, menu)
        menu.findItem(R.id.menuitem_save).title = activity.getString(
            if (screenType == ScreenType.Edit || screenType == ScreenType.Custom) R.string.save else R.string.create
        )
    }

    /**
     * Reacts only when the error value changes. For example, a change from null to
     * EmailValidationError dismisses any old Snackbar and shows the invalid-email text until the
     * error changes again. A non-null error that arrives while the view is not shown takes the
     * else branch, which dismisses and forgets the Snackbar, so that error is never displayed.
     */
    private fun configureNotifications(view: View) {
        states
            .distinctUntilChanged { old, new ->
                old.error == new.error
            }
            .subscribe { model ->
                if (model.error != null && view.isShown) {
                    notificationsError?.dismiss()
                    notificationsError = Snackbar.make(
                        view,
                        when (val error = model.error) {
                            is MaxItemCountSelectedError ->
                                view.resources.getString(R.string.please_provide_not_more_contacts_error, model.maxContactCount)
                            is StoragePermissionRequiredError ->
                                view.resources.getString(R.string.storage_permissions_required_error)
                            is DomainValidationError ->
                                view.resources.getString(R.string.validation_error_invalid_domain)
                            is EmailValidationError ->
                                view.resources.getString(R.string.validation_error_invalid_email)
                            is AppError -> error.messageError
                            else -> view.resources.getString(R.string.something_went_wrong_error)
                        },
                        Snackbar.LENGTH_INDEFINITE
                    )
                    notificationsError?.show()
                } else {
                    notificationsError?.dismiss()
                    notificationsError = null
                }
            }
            .addTo(disposeBag)
    }

    /**
     * Builds the duplicates dialog once per bindViews. Its rows and its visibility are driven
     * entirely by state, and the user's choices go back out as UiEvents.
     */
    private fun configureContactDuplicatesDialog(context: Context) {
        ListBottomDialogFragment()
            .apply {
                title = context.getString(R.string.duplicates_found)
                negativeAction = context.getString(R.string.skip)
                positiveAction = context.getString(R.string.merge)
                addItemDecoration(LineDividerItemDecoration())
                HeterogeneousAdapter()
                    .apply {
                        addDelegate(
                            contactDuplicateDelegate {
                                // Each row click reports the contact and that row's isSelected
                                // flag.
                                uiEvents.accept(UiEvent.ContactDuplicateClicked(it.contact, it.isSelected))
                            }
                        )

                        // The list is replaced only when duplicatesItems differs by equalTo.
                        states
                            .distinctUntilChanged { old, new -> old.duplicatesItems.equalTo(new.duplicatesItems) }
                            .subscribe { model ->
                                accept(model.duplicatesItems)
                            }
                            .addTo(disposeBag)
                    }
                    .also { adapter -> setAdapter(adapter) }

                // The dialog is shown only when duplicates are flagged and there is no error; an
                // error dismisses it. The isVisible checks stop a repeat show or dismiss. For
                // example, isDuplicatesVisible true with an error present dismisses a visible
                // dialog.
                states
                    .distinctUntilChanged { old, new ->
                        old.isDuplicatesVisible == new.isDuplicatesVisible && old.error == new.error
                    }
                    .subscribe { model ->
                        if (model.isDuplicatesVisible && model.error == null && !isVisible)
                            show(this@AddEditContactView.fragmentManager, TAG_CONTACT_DUPLICATES)
                        else if ((!model.isDuplicatesVisible || model.error != null) && isVisible)
                            dismiss()
                    }
                    .addTo(disposeBag)

                // Skip and merge report no payload; the selection was already sent through
                // ContactDuplicateClicked.
                setNegativeActionListener { uiEvents.accept(UiEvent.SkipMergingDuplicatesClicked) }
                setPositiveActionListener { uiEvents.accept(UiEvent.MergeDuplicateClicked) }
            }
    }

    /**
     * An immutable snapshot of the screen. Each subscription above compares only the fields it
     * renders, so unrelated changes don't refresh a widget.
     */
    data class ViewModel(
        val contact: ContactEntity?,
        val photoPath: String?,
        val tabs: List<ContactTabEntity>,
        val selectedTabId: String,
        val users: List<UserEntity>,
        val socialProfileAvatars: List<Pair<SocialNetworksType, String>>,
        val duplicatesItems: List<HeterogeneousAdapter.Item>,
        val maxContactCount: Int,
        val tabsVisible: Boolean,
        val isDuplicatesVisible: Boolean,
        val isLoading: Boolean,
        val error: Throwable?,
    )

    /**
     * Events the view emits into uiEvents for the feature to handle.
     */
    sealed class UiEvent {
        object BackClicked : UiEvent()
        object SaveContactClicked : UiEvent()

        object MergeDuplicateClicked : UiEvent()
        object SkipMergingDuplicatesClicked : UiEvent()

        data class ContactDuplicateClicked(val contact: ContactEntity, val isSelected: Boolean) : UiEvent()
    }

    private companion object {
        /**
         * The fragment tag used when the duplicates dialog is shown.
         */
        const val TAG_CONTACT_DUPLICATES = "tag:contact_duplicates"
    }
}

// Non-null delegated property that runs the given block every time a value is assigned.
private inline fun <T : Any> observableNotNull(crossinline onSet: (T) -> Unit): ReadWriteProperty<Any?, T> =
    object : ReadWriteProperty<Any?, T> {
        // Null until the first assignment, since the delegate has no initial value.
        private var value: T? = null

        // Reading before any assignment throws, and the message names the property.
        override fun getValue(thisRef: Any?, property: KProperty<*>): T =
            value ?: throw IllegalStateException("Property ${property.name} should be initialized before get.")

        // Stores the value before running onSet, so the block can read the property it was just
        // given.
        override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
            this.value = value
            onSet(value)
        }
    }
