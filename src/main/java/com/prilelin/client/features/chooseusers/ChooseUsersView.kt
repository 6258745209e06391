/*
 * Renders a screen for picking users from a list. It turns toolbar and row taps into UiEvent
 * values, while a stream of ViewModel states drives what is shown. Each view property is a
 * delegate whose setter stores the view, subscribes it to the shared states stream and adds the
 * subscription to disposeBag, so bindViews must assign every view once createView has inflated the
 * layout. The list, the empty text and the progress group each take their visibility from a
 * different ViewModel flag. Changes to the error field show or hide a single indefinite snackbar,
 * and ListPaddingDecoration spaces runs of user rows as one block.
 */
package com.prilelin.client.features.chooseusers

import android.graphics.Rect
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.view.dip
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.removeItemDecorations
import com.google.android.material.snackbar.Snackbar
import com.hannesdorfmann.adapterdelegates4.dsl.adapterDelegate
import com.jakewharton.rxbinding3.appcompat.itemClicks
import com.jakewharton.rxbinding3.appcompat.navigationClicks
import com.jakewharton.rxbinding3.view.visibility
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.HasMenu
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.common.platform.recyclerview.decorations.PaddingItemDecoration
import com.prilelin.client.common.platform.ui.AvatarView
import com.prilelin.client.common.vendor.mvicore.MviCoreView
import com.prilelin.client.domain.entities.UserEntity
import com.prilelin.client.domain.errors.AppError
import io.reactivex.rxkotlin.addTo
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import kotlinx.collections.equalTo

/**
 * The activity is used only by the toolbar delegate, which installs the toolbar as the support
 * action bar.
 */
class ChooseUsersView(
    activity: AppCompatActivity
) : MviCoreView<ChooseUsersView.UiEvent, ChooseUsersView.ViewModel>(), HasMenu {

    /**
     * The error snackbar currently on screen, or null. It is replaced on each new error and
     * cleared on pause or when the error goes away.
     */
    private var notificationsError: Snackbar? = null
    /**
     * Reading this before it is assigned throws IllegalStateException. Each assignment installs
     * the toolbar as the action bar and subscribes its clicks again, so assigning twice adds a
     * second set of subscriptions.
     */
    private var toolbar: Toolbar by object : ReadWriteProperty<Any?, Toolbar> {
        private var value: Toolbar? = null

        override fun getValue(thisRef: Any?, property: KProperty<*>): Toolbar =
            value ?: throw IllegalStateException("Property ${property.name} should be initialized before get.")

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: Toolbar) {
            this.value = value
            value.apply {
                activity.setSupportActionBar(this)
                navigationClicks()
                    .map { UiEvent.BackClicked }
                    .subscribe(uiEvents)
                    .addTo(disposeBag)

                // Only the done item maps to an event, and any other item id throws. retry then
                // resubscribes to the clicks, so one unknown item does not end the stream feeding
                // uiEvents.
                itemClicks()
                    .map {
                        when (it.itemId) {
                            R.id.menuitem_done -> {
                                UiEvent.DoneClicked
                            }
                            else -> throw IllegalArgumentException()
                        }
                    }
                    .retry()
                    .subscribe(uiEvents)
                    .addTo(disposeBag)
            }
        }
    }

    private var listUsers: RecyclerView by object : ReadWriteProperty<Any?, RecyclerView> {
        private var value: RecyclerView? = null

        override fun getValue(thisRef: Any?, property: KProperty<*>): RecyclerView =
            value ?: throw IllegalStateException("Property ${property.name} should be initialized before get.")

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: RecyclerView) {
            this.value = value
            value.apply {
                // Existing decorations are cleared first so the padding decoration is never
                // applied twice to the same list.
                removeItemDecorations()
                addItemDecoration(ListPaddingDecoration)
                // With no item animator, changes to the items are not animated.
                itemAnimator = null
                HeterogeneousAdapter().apply {
                    addDelegate(
                        adapterDelegate<UserItem, HeterogeneousAdapter.Item>(R.layout.item_choose_user) {
                            // The event carries the row's selection state as it was bound, and the
                            // receiver of uiEvents decides what the click changes.
                            itemView.setOnClickListener {
                                uiEvents.accept(UiEvent.UserClicked(item.user, item.isSelected))
                            }

                            val avatar: AvatarView = findViewById(R.id.imageview_itemchooseuser_avatar)
                            val textName: TextView = findViewById(R.id.textview_itemchooseuser_name)
                            val textDescription: TextView =
                                findViewById(R.id.textview_itemchooseuser_description)
                            val iconChecked: ImageView = findViewById(R.id.imageview_itemchooseuser_checkbox)

                            bind {
                                // Position checks use the adapter's whole item list, so non-user
                                // items count too. With three items, row 0 gets the rounded top,
                                // row 1 the sides-only drawable and row 2 the rounded bottom,
                                // while a single item gets the fully rounded one.
                                val only = items.size == 1
                                val isFirstItem = bindingAdapterPosition == 0
                                val isLastItem = bindingAdapterPosition == items.size - 1
                                itemView.background = ContextCompat.getDrawable(
                                    context,
                                    when {
                                        only -> R.drawable.background_rounded_full_bordered
                                        isFirstItem -> R.drawable.background_rounded_top_bordered
                                        isLastItem -> R.drawable.background_rounded_botom_bordered_with_top_divider
                                        else -> R.drawable.background_sides_bordered_with_top_divider
                                    }
                                )

                                val user = item.user
                                when {
                                    // A null user and an unassigned one look the same: the
                                    // unassigned label, no description and a fixed avatar
                                    // drawable.
                                    user == null || user.isUnassigned -> {
                                        textName.text = context.getString(R.string.unassigned)
                                        textDescription.isVisible = false
                                        avatar.setDrawable(
                                            ContextCompat.getDrawable(
                                                context,
                                                R.drawable.background_profile_avatar_unassigned
                                            )
                                        )
                                    }
                                    else -> {
                                        avatar.setAvatar(
                                            user.avatarUrl,
                                            user.fullName,
                                            cornerRadius = AVATAR_CORNER_RADIUS
                                        )
                                        textName.text = user.fullName
                                        textDescription.text = user.email
                                        // The description shows only when the email is non-null
                                        // and non-empty, though its text is still set when hidden.
                                        textDescription.isVisible = (user.email?.length ?: 0) > 0
                                    }
                                }

                                // The checkbox drawable is set from isSelected on every bind,
                                // since rows are reused.
                                iconChecked.setImageDrawable(
                                    ContextCompat.getDrawable(
                                        context,
                                        when {
                                            item.isSelected -> R.drawable.ic_checkbox_checked
                                            else -> R.drawable.ic_checkbox_unchecked
                                        }
                                    )
                                )
                            }
                        }
                    )
                    // Comparing lists with equalTo skips redraws when a new state carries equal
                    // items. Any difference replaces the whole list and rebinds every row.
                    states
                        .distinctUntilChanged { state, newState -> state.items equalTo newState.items }
                        .subscribe { model ->
                            this.items = model.items
                            notifyDataSetChanged()
                        }
                        .addTo(disposeBag)
                }.also { adapter ->
                    this.adapter = adapter
                }

                // The list is visible when there are items or a load is running, and hidden only
                // when it is empty and not loading.
                states
                    .map { it.items.isNotEmpty() || it.isLoading }
                    .distinctUntilChanged()
                    .subscribe(visibility())
                    .addTo(disposeBag)
            }
        }
    }

    private var textEmptyList: View by object : ReadWriteProperty<Any?, View> {
        private var value: View? = null

        override fun getValue(thisRef: Any?, property: KProperty<*>): View =
            value ?: throw IllegalStateException("Property ${property.name} should be initialized before get.")

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: View) {
            this.value = value
            value.apply {
                // Visibility follows the isEmpty flag alone and is not derived from items here.
                states
                    .map { it.isEmpty }
                    .distinctUntilChanged()
                    .subscribe(visibility())
                    .addTo(disposeBag)
            }
        }
    }

    private var groupProgress: Group by object : ReadWriteProperty<Any?, Group> {
        private var value: Group? = null

        override fun getValue(thisRef: Any?, property: KProperty<*>): Group =
            value ?: throw IllegalStateException("Property ${property.name} should be initialized before get.")

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: Group) {
            this.value = value
            value.apply {
                // The group is visible exactly while isLoading is true, and distinctUntilChanged
                // avoids re-applying the same visibility.
                states
                    .map { it.isLoading }
                    .distinctUntilChanged()
                    .subscribe(visibility())
                    .addTo(disposeBag)
            }
        }
    }

    /**
     * The layout is inflated without attaching it to container, so attaching is left to the
     * caller.
     */
    override fun createView(inflater: LayoutInflater, container: ViewGroup?): View =
        inflater.inflate(R.layout.fragment_choose_users, container, false)

    /**
     * Each assignment below runs its delegate's setter, which subscribes that view to states. This
     * must therefore run before any of these properties is read.
     */
    override fun bindViews(rootView: View) {
        toolbar = rootView.findViewById(R.id.toolbar_chooseusers)
        listUsers = rootView.findViewById(R.id.recyclerview_chooseusers)
        textEmptyList = rootView.findViewById(R.id.textview_chooseusers_empty_list)
        groupProgress = rootView.findViewById(R.id.group_chooseusers_loading)
        // The root view is passed so that snackbars anchor to it and appear only while it is
        // shown.
        configureNotifications(rootView)
    }

    /**
     * Adds the done item that the toolbar's itemClicks maps to DoneClicked.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_choose_users, menu)
    }

    /**
     * States are filtered by error equality, so an error still present after pause is not shown
     * again until the error field changes.
     */
    override fun onPause(owner: LifecycleOwner) {
        notificationsError?.dismiss()
        notificationsError = null
    }

    private fun configureNotifications(view: View) {
        states
            .distinctUntilChanged { currentState, newState -> currentState.error == newState.error }
            .subscribe { model ->
                when {
                    // A new snackbar appears only for a non-null error, while the root view is on
                    // screen, in place of an error snackbar already showing.
                    model.error != null && view.isShown -> {
                        // An AppError supplies its own text, and any other Throwable gets the
                        // generic string.
                        val messageError = if (model.error is AppError) model.error.messageError
                        else view.resources.getString(R.string.something_went_wrong_error)
                        // The old snackbar is dismissed first, so only one is tracked and shown at
                        // a time.
                        notificationsError?.dismiss()
                        // LENGTH_INDEFINITE keeps the snackbar up until the error changes or the
                        // view pauses.
                        notificationsError = Snackbar.make(view, messageError, Snackbar.LENGTH_INDEFINITE)
                            .apply { show() }
                    }
                    // Any other change hides the current error
                    else -> {
                        notificationsError?.dismiss()
                        notificationsError = null
                    }
                }
            }
            .addTo(disposeBag)
    }

    sealed class UiEvent {
        object BackClicked : UiEvent()
        object DoneClicked : UiEvent()
        /**
         * Holds the clicked user, which is null for a row shown as unassigned, and that row's
         * selection state at the time of the click.
         */
        class UserClicked(val user: UserEntity?, val isSelected: Boolean) : UiEvent()
    }

    /**
     * One full screen state. items may hold UserItem and other HeterogeneousAdapter.Item types,
     * but only UserItem has a delegate registered here.
     */
    data class ViewModel(
        val items: List<HeterogeneousAdapter.Item>,
        val isLoading: Boolean,
        val isEmpty: Boolean,
        val error: Throwable?
    )

    // Consecutive user rows form one block: only its outer edges get vertical padding
    object ListPaddingDecoration : PaddingItemDecoration(
        leftPadding = 6, topPadding = 14, rightPadding = 6, bottomPadding = 14
    ) {
        /**
         * The list's adapter must be a HeterogeneousAdapter, or the cast throws. For items [other,
         * user, user, user, other], position 1 gets top 14 and bottom 0, position 2 gets 0 and 0,
         * and position 3 gets 0 and 14. A user row with no user neighbours gets 14 on both sides,
         * and left and right are 6 on every row, all passed through view.dip.
         */
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val position = parent.getChildAdapterPosition(view)
            val adapter = parent.adapter as HeterogeneousAdapter
            // Neighbours out of range read as null through getOrNull, which counts as not being a
            // user row, so the first and last items get outer padding.
            val singleItem = adapter.items.getOrNull(position - 1) !is UserItem &&
                adapter.items.getOrNull(position + 1) !is UserItem
            val prevIsUser = adapter.items.getOrNull(position - 1) is UserItem
            val nextIsUser = adapter.items.getOrNull(position + 1) is UserItem

            outRect.apply {
                left = view.dip(leftPadding)
                top = view.dip(
                    when {
                        singleItem || !prevIsUser -> topPadding
                        else -> 0
                    }
                )
                right = view.dip(rightPadding)
                bottom = view.dip(
                    when {
                        singleItem || !nextIsUser -> bottomPadding
                        else -> 0
                    }
                )
            }
        }
    }

    /**
     * Row model for one selectable user, where a null user is shown as unassigned.
     */
    class UserItem(
        val user: UserEntity?,
        val isSelected: Boolean
    ) : HeterogeneousAdapter.Item

    private companion object {
        /**
         * Passed to AvatarView.setAvatar as cornerRadius for every avatar with a real user.
         */
        const val AVATAR_CORNER_RADIUS = 8
    }
}
