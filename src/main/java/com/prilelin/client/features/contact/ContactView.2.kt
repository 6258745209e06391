package com.prilelin.client.features.contact

import android.view.MenuItem
import android.view.View
import android.view.backgroundDrawable
import android.widget.Button
import android.widget.ImageView
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.app.makeStatusBarControlsDark
import androidx.app.makeStatusBarControlsLight
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.removeItemDecorations
import com.bumptech.glide.Glide
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.jakewharton.rxbinding3.appcompat.itemClicks
import com.jakewharton.rxbinding3.appcompat.navigationClicks
import com.jakewharton.rxbinding3.view.clicks
import com.jakewharton.rxbinding3.view.visibility
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.HasMenu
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
import com.prilelin.client.common.platform.ui.AvatarView
import com.prilelin.client.common.vendor.mvicore.MviCoreView
import io.reactivex.rxkotlin.addTo
import kotlin.math.abs
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Binds the contact screen. Assigning each view property wires that view to `states` and sends its
 * user events to `uiEvents`. All subscriptions are added to `disposeBag`, so they live as long as
 * that bag does.
 */
class ContactView(
    private val activity: AppCompatActivity,
    private val registryOwner: ActivityResultRegistryOwner,
    private val fragmentManager: FragmentManager
) : MviCoreView<ContactView.UiEvent, ContactView.ViewModel>(), HasMenu {

    private var buttonQuickNav: Button? = null
    private var menuItemMoreOptions: MenuItem? = null

    /**
     * Reading any of these delegated view properties before it is assigned throws
     * `IllegalStateException`. Each assignment adds a fresh set of subscriptions, and the ones
     * from an earlier assignment stay in `disposeBag`, so assigning a property twice makes events
     * fire twice.
     */
    private var toolbar: Toolbar by object : ReadWriteProperty<Any?, Toolbar> {
        private var value: Toolbar? = null

        override fun getValue(thisRef: Any?, property: KProperty<*>): Toolbar =
            value ?: throw IllegalStateException("Property ${property.name} should be initialized before get.")

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: Toolbar) {
            this.value = value

            // Making this toolbar the support action bar lets the activity inflate its menu into
            // it, which is where `itemClicks()` gets its items.
            activity.setSupportActionBar(value)

            value.navigationClicks()
                .map { UiEvent.BackClicked }
                .subscribe(uiEvents)
                .addTo(disposeBag)
            // With `retry()`, an error in this chain resubscribes instead of ending it, so later
            // menu clicks still reach `uiEvents`. The navigation click chain above has no
            // `retry()`, and an error there ends it.
            value.itemClicks()
                .map { menuItem -> UiEvent.MenuItemClicked(menuItem) }
                .retry()
                .subscribe(uiEvents)
                .addTo(disposeBag)
        }
    }

    // Switches the toolbar controls between light and dark styling once the app bar is collapsed past half its height.
    private val appBarOnOffsetChangedListener = AppBarLayout.OnOffsetChangedListener { layout, verticalOffset ->
        if (abs(verticalOffset) > layout.height / 2) {
            // This listener reads `toolbar` and `imageSmallAvatar`, whose getters throw until
            // assigned, so it must only be attached after both are set. The threshold uses integer
            // division: with a height of 601, the limit is 300, so an offset of -301 gets the
            // collapsed styling and -300 keeps the expanded one.
            toolbar.navigationIcon = ContextCompat.getDrawable(activity, R.drawable.ic_back_blue)
            // `menuItemMoreOptions` and `buttonQuickNav` are nullable, so while they are unset
            // only the other controls are restyled.
            menuItemMoreOptions?.icon = ContextCompat.getDrawable(activity, R.drawable.ic_more_blue)
            buttonQuickNav?.backgroundDrawable =
                ContextCompat.getDrawable(activity, R.drawable.background_rounded_blue_2)
            imageSmallAvatar.visibility = View.VISIBLE
            activity.makeStatusBarControlsLight()
        } else {
            toolbar.navigationIcon = ContextCompat.getDrawable(activity, R.drawable.ic_back_white)
            menuItemMoreOptions?.icon = ContextCompat.getDrawable(activity, R.drawable.ic_more_white)
            buttonQuickNav?.backgroundDrawable =
                ContextCompat.getDrawable(activity, R.drawable.background_rounded_border_white)
            imageSmallAvatar.visibility = View.GONE
            activity.makeStatusBarControlsDark()
        }
    }

    private var collapsingToolbar: CollapsingToolbarLayout by object : ReadWriteProperty<Any?, CollapsingToolbarLayout> {
        private var value: CollapsingToolbarLayout? = null

        override fun getValue(thisRef: Any?, property: KProperty<*>): CollapsingToolbarLayout =
            value ?: throw IllegalStateException("Property ${property.name} should be initialized before get.")

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: CollapsingToolbarLayout) {
            this.value = value

            states.map { viewModel -> viewModel.title }
                .distinctUntilChanged()
                .subscribe { title -> value.title = title }
                .addTo(disposeBag)
        }
    }

    private var imageCover: ImageView by object : ReadWriteProperty<Any?, ImageView> {
        private var value: ImageView? = null

        override fun getValue(thisRef: Any?, property: KProperty<*>): ImageView =
            value ?: throw IllegalStateException("Property ${property.name} should be initialized before get.")

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: ImageView) {
            this.value = value

            // Only a change in the loading flag or in `imageCover` re-renders the cover. A change
            // in `hasImageCoverForLoad` alone is filtered out here.
            states.distinctUntilChanged { old, new ->
                old.isImageCoverLoading == new.isImageCoverLoading && old.imageCover == new.imageCover
            }
                .subscribe { viewModel ->
                    when {
                        // The loading state is checked first, so it wins even when an image is
                        // already available.
                        viewModel.isImageCoverLoading -> {
                            value.isClickable = false
                            value.isFocusable = false
                            // Clearing cancels any request still running for this view, so a late
                            // result cannot replace what is shown now.
                            Glide.with(value).clear(value)
                        }

                        viewModel.hasImageCoverForLoad -> {
                            // The cover is clickable and focusable only while it shows a loaded
                            // image. In the other two states, `CoverClicked` is not emitted by
                            // taps.
                            value.isClickable = true
                            value.isFocusable = true
                            Glide.with(value)
                                .load(viewModel.imageCover)
                                .into(value)
                        }

                        else -> {
                            value.isClickable = false
                            value.isFocusable = false
                            // The clear has to run before `setImageResource`, otherwise a pending
                            // load could overwrite the empty-state drawable.
                            Glide.with(value).clear(value)
                            value.setImageResource(R.drawable.ic_add_empty_state)
                        }
                    }
                }
                .addTo(disposeBag)

            value.clicks()
                .map { UiEvent.CoverClicked }
                .subscribe(uiEvents)
                .addTo(disposeBag)
        }
    }

    private var imageCoverOverlay: ImageView by object : ReadWriteProperty<Any?, ImageView> {
        private var value: ImageView? = null

        override fun getValue(thisRef: Any?, property: KProperty<*>): ImageView =
            value ?: throw IllegalStateException("Property ${property.name} should be initialized before get.")

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: ImageView) {
            this.value = value

            // The gradient drawable and the visibility of the overlay are driven by separate
            // flags, so the overlay can be hidden while keeping its last gradient.
            states.distinctUntilChanged { old, new ->
                old.shouldDarkCoverLayerBeShown == new.shouldDarkCoverLayerBeShown
            }
                .subscribe { viewModel ->
                    value.setBackgroundResource(
                        if (viewModel.shouldDarkCoverLayerBeShown)
                            R.drawable.gradient_dark_same_direction
                        else
                            R.drawable.gradient_transparent_same_direction
                    )
                }
                .addTo(disposeBag)

            states.map { viewModel -> viewModel.shouldImageCoverOverlayBeVisible }
                .distinctUntilChanged()
                .subscribe(value.visibility())
                .addTo(disposeBag)
        }
    }

    private var imageAvatar: AvatarView by object : ReadWriteProperty<Any?, AvatarView> {
        private var value: AvatarView? = null

        override fun getValue(thisRef: Any?, property: KProperty<*>): AvatarView =
            value ?: throw IllegalStateException("Property ${property.name} should be initialized before get.")

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: AvatarView) {
            this.value = value

            states.distinctUntilChanged { old, new ->
                old.isImageAvatarLoading == new.isImageAvatarLoading && old.imageAvatar == new.imageAvatar
            }
                .subscribe { viewModel ->
                    when {
                        // As with the cover, loading takes precedence over content, and
                        // `modeEmpty` covers both "no image" and "nothing to load".
                        viewModel.isImageAvatarLoading -> value.modeLoading()

                        viewModel.hasImageAvatarForLoad ->
                            value.modeContent(viewModel.imageAvatar)

                        else -> value.modeEmpty()
                    }
                }
                .addTo(disposeBag)

            value.clicks()
                .map { UiEvent.AvatarClicked }
                .subscribe(uiEvents)
                .addTo(disposeBag)
        }
    }

    private var viewAvatarContainer: View by object : ReadWriteProperty<Any?, View> {
        private var value: View? = null

        override fun getValue(thisRef: Any?, property: KProperty<*>): View =
            value ?: throw IllegalStateException("Property ${property.name} should be initialized before get.")

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: View) {
            this.value = value

            states.map { viewModel -> viewModel.shouldAvatarContainerBeVisible }
                .distinctUntilChanged()
                .subscribe(value.visibility())
                .addTo(disposeBag)
        }
    }

    private var viewTopAvatarShadow: View by object : ReadWriteProperty<Any?, View> {
        private var value: View? = null

        override fun getValue(thisRef: Any?, property: KProperty<*>): View =
            value ?: throw IllegalStateException("Property ${property.name} should be initialized before get.")

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: View) {
            this.value = value

            // The top and bottom shadows follow the same flag, so they are always shown or hidden
            // together.
            states.map { viewModel -> viewModel.shouldAvatarShadowBeVisible }
                .distinctUntilChanged()
                .subscribe(value.visibility())
                .addTo(disposeBag)
        }
    }

    private var viewBottomAvatarShadow: View by object : ReadWriteProperty<Any?, View> {
        private var value: View? = null

        override fun getValue(thisRef: Any?, property: KProperty<*>): View =
            value ?: throw IllegalStateException("Property ${property.name} should be initialized before get.")

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: View) {
            this.value = value

            states.map { viewModel -> viewModel.shouldAvatarShadowBeVisible }
                .distinctUntilChanged()
                .subscribe(value.visibility())
                .addTo(disposeBag)
        }
    }

    private var imageSmallAvatar: AvatarView by object : ReadWriteProperty<Any?, AvatarView> {
        private var value: AvatarView? = null

        override fun getValue(thisRef: Any?, property: KProperty<*>): AvatarView =
            value ?: throw IllegalStateException("Property ${property.name} should be initialized before get.")

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: AvatarView) {
            this.value = value

            states.distinctUntilChanged { old, new ->
                old.isImageSmallAvatarLoading == new.isImageSmallAvatarLoading &&
                    old.imageSmallAvatar == new.imageSmallAvatar
            }
                .subscribe { viewModel ->
                    when {
                        // The small avatar gets its own image and loading state, separate from
                        // `imageAvatar`. Its visibility is set by the app bar offset listener, not
                        // by this stream.
                        viewModel.isImageSmallAvatarLoading -> value.modeLoading()

                        viewModel.hasImageSmallAvatarForLoad ->
                            value.modeContent(viewModel.imageSmallAvatar)

                        else -> value.modeEmpty()
                    }
                }
                .addTo(disposeBag)
        }
    }

    private var iconFavorite: ImageView by object : ReadWriteProperty<Any?, ImageView> {
        private var value: ImageView? = null

        override fun getValue(thisRef: Any?, property: KProperty<*>): ImageView =
            value ?: throw IllegalStateException("Property ${property.name} should be initialized before get.")

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: ImageView) {
            this.value = value

            // `isSelected` only sets the view's selected state. The favorite action itself is left
            // to whoever handles `FavoriteClicked`.
            states.map { viewModel -> viewModel.shouldContactBeFavorited }
                .distinctUntilChanged()
                .subscribe { isFavorite -> value.isSelected = isFavorite }
                .addTo(disposeBag)

            value.clicks()
                .map { UiEvent.FavoriteClicked }
                .subscribe(uiEvents)
                .addTo(disposeBag)
        }
    }

    private var listContactWidgets: RecyclerView by object : ReadWriteProperty<Any?, RecyclerView> {
        private var value: RecyclerView? = null

        override fun getValue(thisRef: Any?, property: KProperty<*>): RecyclerView =
            value ?: throw IllegalStateException("Property ${property.name} should be initialized before get.")

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: RecyclerView) {
            this.value = value

            // Existing decorations are removed first, so reassigning the list does not stack
            // another 4-unit padding on every side.
            value.removeItemDecorations()
            value.addItemDecoration(PaddingItemDecoration(4, 4, 4, 4))
            // With no item animator, `submitList` updates are applied without change animations.
            value.itemAnimator = null

            // A new adapter is built on every assignment, so the delegates below and their
            // callbacks are not shared between list instances.
            val adapter = HeterogeneousAdapter()

            // All six callbacks send the same event, so the handler cannot tell which of them
            // fired from the event type alone.
            adapter.addDelegate(
                personalInfoDelegate(
                    { item -> uiEvents.accept(UiEvent.PersonalInfoClicked(item)) },
                    { item -> uiEvents.accept(UiEvent.PersonalInfoClicked(item)) },
                    { item -> uiEvents.accept(UiEvent.PersonalInfoClicked(item)) },
                    { item -> uiEvents.accept(UiEvent.PersonalInfoClicked(item)) },
                    { item -> uiEvents.accept(UiEvent.PersonalInfoClicked(item)) },
                    { item -> uiEvents.accept(UiEvent.PersonalInfoClicked(item)) }
                )
            )
            adapter.addDelegate(
                contactInfoDelegate(
                    { item -> uiEvents.accept(UiEvent.ContactInfoClicked(item)) },
                    { item -> uiEvents.accept(UiEvent.ContactInfoClicked(item)) },
                    { item -> uiEvents.accept(UiEvent.ContactInfoClicked(item)) },
                    { item -> uiEvents.accept(UiEvent.ContactInfoClicked(item)) }
                )
            )
            adapter.addDelegate(
                contactCompaniesDelegate { company ->
                    uiEvents.accept(UiEvent.CompanyClicked(company))
                }
            )
            adapter.addDelegate(
                contactTagsDelegate { tag ->
                    uiEvents.accept(UiEvent.TagClicked(tag))
                }
            )
            // The header callback takes no item, and both item callbacks map to
            // `PipelineFieldClicked`.
            adapter.addDelegate(
                contactPipelinesDelegate(
                    { uiEvents.accept(UiEvent.PipelinesHeaderClicked) },
                    { item -> uiEvents.accept(UiEvent.PipelineFieldClicked(item)) },
                    { item -> uiEvents.accept(UiEvent.PipelineFieldClicked(item)) }
                )
            )
            // Four callbacks here map to `TopFieldsHeaderClicked`. Edits arrive as
            // `TopFieldChanged` carrying the field, the new value and the position.
            adapter.addDelegate(
                contactTopFieldsDelegate(
                    { uiEvents.accept(UiEvent.TopFieldsHeaderClicked) },
                    { uiEvents.accept(UiEvent.TopFieldsHeaderClicked) },
                    { uiEvents.accept(UiEvent.TopFieldsHeaderClicked) },
                    { uiEvents.accept(UiEvent.TopFieldsHeaderClicked) },
                    { field, fieldValue, position -> uiEvents.accept(UiEvent.TopFieldChanged(field, fieldValue, position)) },
                    { item -> uiEvents.accept(UiEvent.TopFieldClicked(item)) }
                )
            )
            // These two delegates are registered without callbacks, so their items send no events.
            adapter.addDelegate(companyInsightsDelegate)
            adapter.addDelegate(contactSmartSummaryDelegate)
            adapter.addDelegate(
                contactSuggestedProfilesDelegate(
                    { uiEvents.accept(UiEvent.SuggestedProfilesHeaderClicked) },
                    { item -> uiEvents.accept(UiEvent.SuggestedProfileClicked(item)) },
                    { item -> uiEvents.accept(UiEvent.SuggestedProfileClicked(item)) }
                )
            )
            // The three interaction delegates differ only in their header event. Item and action
            // clicks from all of them arrive as the same `InteractionClicked` and
            // `InteractionActionClicked`.
            adapter.addDelegate(
                contactOverdueInteractionsDelegate(
                    { uiEvents.accept(UiEvent.OverdueInteractionsHeaderClicked) },
                    { first, second, third, fourth -> uiEvents.accept(UiEvent.InteractionClicked(first, second, third, fourth)) },
                    { item -> uiEvents.accept(UiEvent.InteractionActionClicked(item)) }
                )
            )
            adapter.addDelegate(
                contactPendingInteractionsDelegate(
                    { uiEvents.accept(UiEvent.PendingInteractionsHeaderClicked) },
                    { first, second, third, fourth -> uiEvents.accept(UiEvent.InteractionClicked(first, second, third, fourth)) },
                    { item -> uiEvents.accept(UiEvent.InteractionActionClicked(item)) }
                )
            )
            adapter.addDelegate(
                contactPastInteractionsDelegate(
                    { uiEvents.accept(UiEvent.PastInteractionsHeaderClicked) },
                    { first, second, third, fourth -> uiEvents.accept(UiEvent.InteractionClicked(first, second, third, fourth)) },
                    { item -> uiEvents.accept(UiEvent.InteractionActionClicked(item)) }
                )
            )

            // The list is resubmitted only when `contactWidgets` differs by `==` from the previous
            // state. A state change in any other field leaves the adapter untouched.
            states.distinctUntilChanged { old, new -> old.contactWidgets == new.contactWidgets }
                .subscribe { viewModel -> adapter.submitList(viewModel.contactWidgets) }
                .addTo(disposeBag)

            value.adapter = adapter
        }
    }

    private var viewProgress: View by object : ReadWriteProperty<Any?, View> {
        private var value: View? = null

        override fun getValue(thisRef: Any?, property: KProperty<*>): View =
            value ?: throw IllegalStateException("Property ${property.name} should be initialized before get.")

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: View) {
            this.value = value

            // `visibility()` maps true to visible and false to gone, which is the default for that
            // binding.
            states.map { viewModel -> viewModel.shouldProgressBeVisible }
                .distinctUntilChanged()
                .subscribe(value.visibility())
                .addTo(disposeBag)
        }
    }
}
