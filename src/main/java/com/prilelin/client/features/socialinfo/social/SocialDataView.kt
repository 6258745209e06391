/*
 * Renders the contact's social profiles in one RecyclerView and reflects a ViewModel stream onto
 * the screen. bindViews assigns the toolbar, list and loading overlay, whose delegate blocks each
 * subscribe to states, then sets up the notification snackbar and three bottom sheets. Each sheet
 * is built once and is shown or dismissed as its boolean flag in the ViewModel changes. User
 * actions on the list, sheets and snackbar go out as UiEvent values on uiEvents. Every
 * subscription is added to disposeBag, and bindViews needs the root inflated by createView because
 * it looks views up by id.
 */
package com.prilelin.client.features.socialinfo.social

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.removeItemDecorations
import com.google.android.material.snackbar.Snackbar
import com.jakewharton.rxbinding3.appcompat.navigationClicks
import com.jakewharton.rxbinding3.view.visibility
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.didSet
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.common.platform.recyclerview.adapters.IconedTextAdapter
import com.prilelin.client.common.platform.recyclerview.adapters.OptionsMenuItem
import com.prilelin.client.common.platform.recyclerview.decorations.CommonListPaddingDecoration
import com.prilelin.client.common.platform.recyclerview.decorations.PaddingItemDecoration
import com.prilelin.client.common.platform.ui.ListBottomDialogFragment
import com.prilelin.client.common.vendor.mvicore.MviCoreView
import com.prilelin.client.domain.entities.SocialNetworksType
import com.prilelin.client.domain.entities.SocialProfileEntity
import com.prilelin.client.domain.errors.AppError
import com.prilelin.client.features.socialinfo.social.SocialDataView.UiEvent
import com.prilelin.client.features.socialinfo.social.SocialDataView.ViewModel
import io.reactivex.Observable
import io.reactivex.rxkotlin.addTo

/**
 * Shows the contact's social profiles as one list and turns list clicks, the options sheets and
 * the undo of an accepted suggestion into UiEvent values on uiEvents.
 */
internal class SocialDataView(
    private val activity: AppCompatActivity,
    private val fragmentManager: FragmentManager
) : MviCoreView<UiEvent, ViewModel>() {

    /**
     * Assigning the toolbar in bindViews runs this block: the toolbar becomes the activity's
     * support action bar and each navigation click is sent as BackClicked.
     */
    private var toolbar by didSet<Toolbar> {
        activity.setSupportActionBar(it)
        it.navigationClicks()
            .map { UiEvent.BackClicked }
            .subscribe(uiEvents)
            .addTo(disposeBag)
    }

    /**
     * Each assignment builds a fresh adapter, registers the five row delegates and feeds the
     * adapter from states, so the list's content comes only from ViewModel.items.
     */
    private var listProfiles by didSet<RecyclerView> {
        // Earlier decorations are removed so that binding again does not stack the padding.
        it.removeItemDecorations()
        it.addItemDecoration(PaddingItemDecoration(4, 4, 4, 4))
        it.layoutManager = LinearLayoutManager(it.context)
        val adapter = HeterogeneousAdapter().apply {
            // The first callback destructures its argument into the profile URL and network type;
            // the second opens the options sheet for that profile.
            addDelegate(profilesDelegate(
                { (profileUrl, type) -> uiEvents.accept(UiEvent.SocialProfileClicked(profileUrl, type)) },
                { profile -> uiEvents.accept(UiEvent.ProfileOptionsMenuClicked(profile)) }
            ))
            addDelegate(otherProfilesDelegate())
            // Callbacks in order: open the suggested-profiles sheet, accept one suggestion,
            // decline one suggestion.
            addDelegate(suggestedProfilesDelegate(
                { uiEvents.accept(UiEvent.SuggestedProfilesOptionsClicked) },
                { profile -> uiEvents.accept(UiEvent.AcceptSuggestedProfileClicked(profile)) },
                { profile -> uiEvents.accept(UiEvent.DeclineSuggestedProfileClicked(profile)) }
            ))
            addDelegate(declinedProfilesButtonDelegate { uiEvents.accept(UiEvent.ShowDeclinedProfilesClicked) })
            addDelegate(declinedProfilesDelegate { profile ->
                uiEvents.accept(UiEvent.DeclinedProfileOptionsMenuClicked(profile))
            })
        }
        // ViewModel.items is List<Any>, so anything that is not a HeterogeneousAdapter.Item is
        // dropped here. distinctUntilChanged compares the lists by equality, so an emission whose
        // rows equal the last ones, such as one that only flips isLoading, does not reset
        // adapter.items.
        states
            .map { state -> state.items.filterIsInstance<HeterogeneousAdapter.Item>() }
            .distinctUntilChanged()
            .subscribe { items -> adapter.items = items }
            .addTo(disposeBag)
        it.adapter = adapter
    }

    /**
     * The overlay's visibility follows isLoading and is set only when the flag changes.
     */
    private var viewLoading by didSet<View> {
        // visibility() maps true to VISIBLE and false to GONE.
        states
            .map { state -> state.isLoading }
            .distinctUntilChanged()
            .subscribe(it.visibility())
            .addTo(disposeBag)
    }

    /**
     * The snackbar now on screen, or null; kept so that the next notification, onPause or a
     * cleared state can dismiss it.
     */
    private var notificationsProfileAction: Snackbar? = null

    override fun createView(inflater: LayoutInflater, container: ViewGroup?): View =
        inflater.inflate(R.layout.fragment_social_data, container, false)

    override fun bindViews(rootView: View) {
        toolbar = rootView.findViewById(R.id.toolbar_socialdata)
        listProfiles = rootView.findViewById(R.id.recyclerview_socialdata)
        viewLoading = rootView.findViewById(R.id.view_socialdata_semitransparent)

        // Needs the root view: the snackbar is attached to it and is shown only while it is on
        // screen.
        configureNotifications(rootView)
        configureSuggestedProfilesOptionsMenu(rootView.context)
        // The two single-entry sheets below differ only in menu id, text, fragment tag, visibility
        // flag and events; each tag names its own fragment in fragmentManager.
        configureOptionsMenu(
            rootView.context,
            menuId = ID_MENU_ITEM_MARK_AS_INCORRECT,
            text = rootView.context.getString(R.string.mark_as_incorrect),
            tag = TAG_PROFILE_OPTIONS_MENU,
            visibility = states.map { it.profileOptionsMenuVisible },
            clickEvent = UiEvent.MarkProfileAsIncorrectClicked,
            cancelEvent = UiEvent.ProfileOptionsMenuCanceled
        )
        // Declined profiles get the opposite action, reported as MarkProfileAsCorrectClicked.
        configureOptionsMenu(
            rootView.context,
            menuId = ID_MENU_ITEM_MARK_AS_CORRECT,
            text = rootView.context.getString(R.string.mark_as_correct),
            tag = TAG_DECLINED_PROFILE_OPTIONS_MENU,
            visibility = states.map { it.declinedProfileOptionsMenuVisible },
            clickEvent = UiEvent.MarkProfileAsCorrectClicked,
            cancelEvent = UiEvent.DeclinedProfileOptionsMenuCanceled
        )
    }

    /**
     * The indefinite snackbar would otherwise stay on the next screen.
     */
    override fun onPause(owner: LifecycleOwner) {
        notificationsProfileAction?.dismiss()
        notificationsProfileAction = null
    }

    /**
     * Only changes in the accepted flag, the declined flag or the error pass, so an emission that
     * only toggles isLoading leaves the current snackbar alone. A message that arrives while the
     * view is not shown is dismissed, and it is not shown later unless one of those three fields
     * changes again.
     */
    private fun configureNotifications(view: View) {
        states.distinctUntilChanged { a, b ->
            a.profileAcceptedMessageVisible == b.profileAcceptedMessageVisible &&
                    a.profileDeclinedMessageVisible == b.profileDeclinedMessageVisible &&
                    a.error == b.error
        }.subscribe { viewModel ->
            val accepted = viewModel.profileAcceptedMessageVisible
            val declined = viewModel.profileDeclinedMessageVisible
            val error = viewModel.error
            // One snackbar at a time, and only while the view is on screen; any other emission
            // dismisses the current one. An error wins over the decision messages.
            if ((accepted || declined || error != null) && view.isShown) {
                notificationsProfileAction?.dismiss()
                // Example: accepted = true, declined = true and error = null give the accepted
                // text. Any non-null error, AppError or not, overrides both flags, and an AppError
                // supplies its own messageError.
                val message = when {
                    error is AppError -> error.messageError
                    error != null -> view.resources.getString(R.string.something_went_wrong_error)
                    accepted -> view.resources.getString(R.string.suggested_profile_accepted)
                    else -> view.resources.getString(R.string.suggested_profile_declined)
                }
                // LENGTH_INDEFINITE keeps the snackbar up until it is dismissed, here by the next
                // emission or by onPause.
                notificationsProfileAction = Snackbar.make(view, message, Snackbar.LENGTH_INDEFINITE).apply {
                    // Only an accepted profile gets an undo action.
                    if (error == null && accepted) {
                        setAction(R.string.undo) { uiEvents.accept(UiEvent.SuggestedProfileAcceptingCanceled) }
                    }
                    show()
                }
            } else {
                // Reached when all three fields are clear or when the view is hidden.
                notificationsProfileAction?.dismiss()
                notificationsProfileAction = null
            }
        }.addTo(disposeBag)
    }

    /**
     * The suggested-profiles sheet has a single "decline all" entry.
     */
    private fun configureSuggestedProfilesOptionsMenu(context: Context) {
        // One fragment instance serves every showing of this sheet for the life of this binding.
        val fragment = ListBottomDialogFragment().apply {
            setTitle(context.getString(R.string.suggested_profiles))
            setAdapter(IconedTextAdapter<OptionsMenuItem>().apply {
                acceptItems(listOf(
                    OptionsMenuItem(
                        menuId = ID_MENU_ITEM_DECLINE_ALL,
                        text = context.resources.getString(R.string.decline_all),
                        textColor = R.color.cpv_text_error
                    )
                ))
                // The adapter holds only the decline-all entry, so the else branch throws only if
                // another menu id is added without a case here.
                itemClickListener = {
                    when (it.menuId) {
                        ID_MENU_ITEM_DECLINE_ALL -> uiEvents.accept(UiEvent.DeclineAllSuggestedProfilesOptionsClicked)
                        else -> throw IllegalArgumentException()
                    }
                }
            })
            addItemDecoration(CommonListPaddingDecoration(16, 0))
            setCancelListener { uiEvents.accept(UiEvent.SuggestedProfilesOptionsCanceled) }
        }
        showWhenVisible(fragment, TAG_SUGGESTED_PROFILES_OPTIONS_MENU, states.map { it.suggestedProfilesOptionsMenuVisible })
    }

    /**
     * A sheet with one entry for the profile whose options were opened. Cancelling is reported so
     * the state's flag returns to false and a later request shows the sheet again.
     */
    private fun configureOptionsMenu(
        context: Context,
        menuId: String,
        text: String,
        tag: String,
        visibility: Observable<Boolean>,
        clickEvent: UiEvent,
        cancelEvent: UiEvent
    ) {
        val fragment = ListBottomDialogFragment().apply {
            setTitle(context.getString(R.string.options_menu))
            setAdapter(IconedTextAdapter<OptionsMenuItem>().apply {
                // There is one entry, so the click listener below needs no check of which item was
                // hit: any click sends clickEvent.
                acceptItems(listOf(OptionsMenuItem(menuId = menuId, text = text)))
                itemClickListener = { uiEvents.accept(clickEvent) }
            })
            addItemDecoration(CommonListPaddingDecoration(16, 0))
            setCancelListener { uiEvents.accept(cancelEvent) }
        }
        showWhenVisible(fragment, tag, visibility)
    }

    /**
     * distinctUntilChanged lets only changes of the flag through, and isVisible guards each call.
     * A change from false to true while the sheet is hidden shows it under tag, and a change from
     * true to false while it is visible dismisses it. A true that arrives while the sheet is
     * already visible does nothing.
     */
    private fun showWhenVisible(fragment: ListBottomDialogFragment, tag: String, visibility: Observable<Boolean>) {
        visibility
            .distinctUntilChanged()
            .subscribe { visible ->
                when {
                    visible && !fragment.isVisible -> fragment.show(fragmentManager, tag)
                    !visible && fragment.isVisible -> fragment.dismiss()
                }
            }
            .addTo(disposeBag)
    }

    /**
     * items holds the rows in display order (SocialNetworkProfilesItem, OtherProfilesItem,
     * SuggestedProfilesItem, DeclinedProfilesButtonItem, DeclinedProfilesItem).
     */
    data class ViewModel(
        val items: List<Any>,
        val profileAcceptedMessageVisible: Boolean,
        val profileDeclinedMessageVisible: Boolean,
        val suggestedProfilesOptionsMenuVisible: Boolean,
        val profileOptionsMenuVisible: Boolean,
        val declinedProfileOptionsMenuVisible: Boolean,
        val isLoading: Boolean,
        val error: Throwable?
    )

    /**
     * Objects are events with no data; the classes carry the clicked profile or URL, with each
     * profile given as a network type paired with the profile entity.
     */
    sealed class UiEvent {
        object BackClicked : UiEvent()
        class AcceptSuggestedProfileClicked(val profile: Pair<SocialNetworksType, SocialProfileEntity>) : UiEvent()
        class DeclineSuggestedProfileClicked(val profile: Pair<SocialNetworksType, SocialProfileEntity>) : UiEvent()
        /**
         * Sent by the undo action of the accepted-profile snackbar.
         */
        object SuggestedProfileAcceptingCanceled : UiEvent()
        object SuggestedProfilesOptionsClicked : UiEvent()
        object SuggestedProfilesOptionsCanceled : UiEvent()
        object DeclineAllSuggestedProfilesOptionsClicked : UiEvent()
        class SocialProfileClicked(val profileUrl: String, val type: SocialNetworksType) : UiEvent()
        object ShowDeclinedProfilesClicked : UiEvent()
        class ProfileOptionsMenuClicked(val profile: Pair<SocialNetworksType, SocialProfileEntity>) : UiEvent()
        object ProfileOptionsMenuCanceled : UiEvent()
        object MarkProfileAsIncorrectClicked : UiEvent()
        class DeclinedProfileOptionsMenuClicked(val profile: Pair<SocialNetworksType, SocialProfileEntity>) : UiEvent()
        object DeclinedProfileOptionsMenuCanceled : UiEvent()
        object MarkProfileAsCorrectClicked : UiEvent()
    }

    /**
     * Menu ids identify the entries in each sheet's adapter; tags name each sheet's fragment when
     * it is shown through fragmentManager.
     */
    private companion object {
        const val ID_MENU_ITEM_DECLINE_ALL = "id:menu_item_decline_all"
        const val ID_MENU_ITEM_MARK_AS_INCORRECT = "id:menu_item_mark_as_incorrect"
        const val ID_MENU_ITEM_MARK_AS_CORRECT = "id:menu_item_mark_as_correct"
        const val TAG_SUGGESTED_PROFILES_OPTIONS_MENU = "tag:suggested_profiles_options_menu"
        const val TAG_PROFILE_OPTIONS_MENU = "tag:profile_options_menu"
        const val TAG_DECLINED_PROFILE_OPTIONS_MENU = "tag:declined_profile_options_menu"
    }
}
