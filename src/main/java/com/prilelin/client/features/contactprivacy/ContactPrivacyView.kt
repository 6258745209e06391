/*
 * Renders a contact privacy screen: a toolbar, a swipeable list of owner, user, group, action and
 * hint rows, an empty-list text, a loading group, an error snackbar and two bottom-sheet dialogs
 * for picking access rules. Data moves one way: widgets read fields of the ViewModel emitted on
 * the inherited states stream, and clicks, swipes and dialog choices are pushed into uiEvents as
 * UiEvent objects. Each view property wires its widget inside its delegate's setValue, so the
 * wiring happens when bindViews assigns the property. Every subscription is added to disposeBag.
 * bindViews must run on the layout from createView before any such property is read, because each
 * getter throws until its property is set.
 */
package com.prilelin.client.features.contactprivacy

import android.content.Context
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.view.dip
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.ItemTouchHelper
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
import com.prilelin.client.common.platform.recyclerview.decorations.CommonListPaddingDecoration
import com.prilelin.client.common.platform.recyclerview.decorations.PaddingItemDecoration
import com.prilelin.client.common.platform.ui.ListBottomDialogFragment
import com.prilelin.client.common.vendor.mvicore.MviCoreView
import com.prilelin.client.domain.entities.UserEntity
import com.prilelin.client.domain.entities.UsersGroupEntity
import com.prilelin.client.domain.errors.AppError
import io.reactivex.rxkotlin.addTo
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * The activity installs the toolbar as the support action bar and resolves the save title. The
 * fragment manager shows the two rule dialogs.
 */
class ContactPrivacyView(
    private val activity: AppCompatActivity,
    private val fragmentManager: FragmentManager
) : MviCoreView<ContactPrivacyView.UiEvent, ContactPrivacyView.ViewModel>(), HasMenu {

    private companion object {
        const val AVATAR_CORNER_RADIUS = 8
        /**
         * Tags passed to show for each rules dialog. The group and user dialogs use separate tags.
         */
        const val TAG_USER_PRIVACY_RULES = "tag:user_privacy_rules"
        const val TAG_GROUP_PRIVACY_RULES = "tag:group_privacy_rules"
    }

    /**
     * Full screen state. Each widget maps out only the field it needs and filters repeats with
     * distinctUntilChanged. For example, a change in isLoading alone re-evaluates groupProgress
     * and textEmptyList but does not touch the adapter rows.
     */
    data class ViewModel(
        val items: List<HeterogeneousAdapter.Item>,
        val groupPrivacyRulesVisible: Boolean,
        val userPrivacyRulesVisible: Boolean,
        val isLoading: Boolean,
        val error: Throwable?
    )

    /**
     * The constructor is private, so only the nested subclasses can extend UiEvent and the set of
     * events is exactly the one listed here.
     */
    abstract class UiEvent private constructor() {
        object BackClicked : UiEvent()
        object SaveClicked : UiEvent()
        object AddUserClicked : UiEvent()
        object AddGroupClicked : UiEvent()
        class UserClicked(val user: UserEntity) : UiEvent()
        class GroupClicked(val group: UsersGroupEntity) : UiEvent()
        class RemoveUserClicked(val user: UserEntity) : UiEvent()
        class RemoveGroupClicked(val group: UsersGroupEntity) : UiEvent()
        /**
         * The flags come from the chosen PrivacyRuleItem: true/true for view and edit, true/false
         * for view only, and false/false to remove the rules.
         */
        class UserPrivacyRulesChanged(val readOnly: Boolean, val readWrite: Boolean) : UiEvent()
        class GroupPrivacyRulesChanged(val readOnly: Boolean, val readWrite: Boolean) : UiEvent()
        /**
         * Sent from the group dialog's cancel listener. A later true on groupPrivacyRulesVisible
         * is dropped by distinctUntilChanged unless the state first emits a different value.
         */
        object GroupPrivacyRulesHidden : UiEvent()
        object UserPrivacyRulesHidden : UiEvent()
    }

    /**
     * Error snackbar now on screen, or null. It is kept so that a newer error, a cleared error or
     * onPause can dismiss it.
     */
    private var notificationsError: Snackbar? = null

    // View Properties
    private var toolbar: Toolbar by object : ReadWriteProperty<Any?, Toolbar> {
        // Holds the toolbar. It stays null until bindViews assigns it.
        private var value: Toolbar? = null

        // Reading before assignment fails with IllegalStateException naming the property, rather
        // than returning null.
        override fun getValue(thisRef: Any?, property: KProperty<*>): Toolbar =
            value ?: throw IllegalStateException("Property ${property.name} should be initialized before get.")

        // Each assignment adds new subscriptions to disposeBag and does not remove earlier ones.
        override fun setValue(thisRef: Any?, property: KProperty<*>, value: Toolbar) {
            this.value = value
            with(value) {
                activity.setSupportActionBar(this)

                // A tap on the navigation icon becomes BackClicked.
                navigationClicks()
                    .map { UiEvent.BackClicked }
                    .subscribe(uiEvents)
                    .addTo(disposeBag)

                // Every menu item click, whatever its id, becomes SaveClicked. retry resubscribes
                // to the clicks after an error, so later taps still arrive.
                itemClicks()
                    .map { UiEvent.SaveClicked }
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
            with(value) {
                removeItemDecorations()
                // This decoration casts the list's adapter to HeterogeneousAdapter and reads its
                // items by position.
                addItemDecoration(ListPaddingDecoration)
                itemAnimator = null

                // One adapter serves every row type. The delegates added below choose a layout and
                // binder by item class.
                val adapter = HeterogeneousAdapter()

                // The swipe reports an adapter position, and the item at that position picks the
                // event. A swiped UserItem sends RemoveUserClicked for its user, and a GroupItem
                // sends RemoveGroupClicked. A swipe on any other item type sends no event.
                val swipeCallback = SwipeToDeleteItemTouchCallback(context)
                    .apply {
                        onSwipeListener = { position ->
                            when (val item = adapter.items[position]) {
                                is UserItem -> uiEvents.accept(UiEvent.RemoveUserClicked(item.user))
                                is GroupItem -> uiEvents.accept(UiEvent.RemoveGroupClicked(item.group))
                            }
                        }
                    }
                // Attaching the helper routes swipe gestures on this RecyclerView to
                // swipeCallback.
                ItemTouchHelper(swipeCallback)
                    .attachToRecyclerView(this)

                adapter.addDelegate(
                    adapterDelegate<OwnerItem, HeterogeneousAdapter.Item>(
                        R.layout.item_privacy_owner, OwnerItemPredicate(), OwnerItemLayout, OwnerViewHolderBinder
                    )
                )

                adapter.addDelegate(
                    adapterDelegate<UserItem, HeterogeneousAdapter.Item>(
                        R.layout.item_privacy_user, UserItemPredicate(), UserItemLayout,
                        UserViewHolderBinder(this@ContactPrivacyView, adapter)
                    )
                )

                adapter.addDelegate(
                    adapterDelegate<GroupItem, HeterogeneousAdapter.Item>(
                        R.layout.item_privacy_group, GroupItemPredicate(),
                        block = GroupItemBinder(this@ContactPrivacyView, adapter)
                    )
                )

                adapter.addDelegate(
                    adapterDelegate<ActionsItem, HeterogeneousAdapter.Item>(
                        R.layout.item_privacy_actions, block = ActionsItemBinder(this@ContactPrivacyView)
                    )
                )

                adapter.addDelegate(
                    adapterDelegate<HintItem, HeterogeneousAdapter.Item>(
                        R.layout.item_privacy_hint, layoutInflater = HintLayout, block = HintItemBinder
                    )
                )

                // Rows are replaced only when the item lists differ by equals. OwnerItem, UserItem
                // and GroupItem do not override equals, so they compare by identity. A state
                // carrying freshly built instances therefore always reaches setItems, while
                // ActionsItem and HintItem, being objects, always compare equal.
                states
                    .distinctUntilChanged { current, new -> current.items == new.items }
                    .subscribe { adapter.setItems(it.items) }
                    .addTo(disposeBag)

                setAdapter(adapter)

                // The list is hidden while it has no items, which is when textEmptyList may appear
                // in its place.
                states
                    .map { it.items.isNotEmpty() }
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
            with(value) {
                // The empty text shows only after loading ends with no items. With isLoading=false
                // and items=[] it is visible. With isLoading=true and items=[] it stays hidden
                // while groupProgress shows.
                states
                    .map { !it.isLoading && it.items.isEmpty() }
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
            with(value) {
                // A ConstraintLayout Group applies this visibility to every view it references.
                states
                    .map { it.isLoading }
                    .distinctUntilChanged()
                    .subscribe(visibility())
                    .addTo(disposeBag)
            }
        }
    }

    /**
     * attachToRoot is false, so the caller is left to add the returned view to container.
     */
    override fun createView(inflater: LayoutInflater, container: ViewGroup?): View =
        inflater.inflate(R.layout.fragment_contact_privacy, container, false)

    /**
     * Each assignment below runs its delegate's setValue, which is where listeners and state
     * subscriptions are installed.
     */
    override fun bindViews(rootView: View) {
        toolbar = rootView.findViewById(R.id.toolbar_contactprivacy)
        listUsers = rootView.findViewById(R.id.recyclerview_contactprivacy)
        textEmptyList = rootView.findViewById(R.id.textview_contactprivacy_empty_list)
        groupProgress = rootView.findViewById(R.id.group_contactprivacy_loading)

        // rootView serves as the snackbar anchor and as the view whose isShown decides whether an
        // error appears.
        configureNotifications(rootView)

        // The dialogs use the context only to resolve strings and colors for their rule rows.
        with(rootView.context) {
            configureGroupPrivacyRulesDialog(this)
            configureUserPrivacyRulesDialog(this)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_add_edit, menu)
        // The save item's title is set in code from R.string.save after menu_add_edit is inflated.
        val itemSave = menu.findItem(R.id.menuitem_save)
        itemSave.title = activity.getString(R.string.save)
    }

    override fun onPause(owner: LifecycleOwner) {
        // Once dismissed, an error does not come back on return unless a state with a different
        // error arrives, because errors are compared with distinctUntilChanged.
        notificationsError?.dismiss()
        notificationsError = null
    }

    private fun configureNotifications(view: View) {
        // Only a change in the error field, compared with ==, reaches the handler.
        states
            .distinctUntilChanged { current, new -> current.error == new.error }
            .subscribe {
                // A snackbar is shown only while the view is on screen, replacing an error
                // snackbar still showing. Any other case, including a cleared error, dismisses it.
                if (it.error != null && view.isShown) {
                    // An AppError supplies its own messageError. Any other Throwable, or a null
                    // messageError, falls back to the generic string.
                    val message = (it.error as? AppError)?.messageError
                        ?: view.resources.getString(R.string.something_went_wrong_error)

                    notificationsError?.dismiss()
                    // LENGTH_INDEFINITE keeps the snackbar up until a later state or onPause
                    // dismisses it.
                    notificationsError = Snackbar
                        .make(view, message, Snackbar.LENGTH_INDEFINITE)
                        .also(Snackbar::show)
                } else {
                    notificationsError?.dismiss()
                    notificationsError = null
                }
            }
            .addTo(disposeBag)
    }

    /**
     * Builds a bottom sheet with three rule choices. A tap sends GroupPrivacyRulesChanged with
     * that row's flags, and the sheet is shown or hidden by groupPrivacyRulesVisible from states.
     */
    private fun configureGroupPrivacyRulesDialog(context: Context) {
        val dialog = ListBottomDialogFragment()
        dialog.addItemDecoration(CommonListPaddingDecoration(16, 0))

        val adapter = HeterogeneousAdapter()
        adapter.addDelegate(
            adapterDelegate<PrivacyRuleItem, HeterogeneousAdapter.Item>(R.layout.item_simple_text) {
                // item is read at click time, so the event carries the rule of the row currently
                // bound.
                itemView.setOnClickListener {
                    uiEvents.accept(
                        UiEvent.GroupPrivacyRulesChanged(
                            item.readOnly,
                            item.readWrite
                        )
                    )
                }

                // The view lookup runs once per view holder, while bind runs each time a rule is
                // bound.
                val textView = findViewById<TextView>(R.id.textview_itemsimpletext)
                bind {
                    textView.text = item.title
                    textView.setTextColor(item.textColor)
                }
            }
        )

        // A fixed list of three choices. The last one uses the error color and clears both flags.
        adapter.setItems(
            listOf(
                PrivacyRuleItem(
                    context.getString(R.string.can_view_and_edit),
                    ContextCompat.getColor(context, R.color.cpv_text_name),
                    readOnly = true,
                    readWrite = true
                ),
                PrivacyRuleItem(
                    context.getString(R.string.view_only),
                    ContextCompat.getColor(context, R.color.cpv_text_name),
                    readOnly = true,
                    readWrite = false
                ),
                PrivacyRuleItem(
                    context.getString(R.string.remove_privacy_rules),
                    ContextCompat.getColor(context, R.color.cpv_text_error),
                    readOnly = false,
                    readWrite = false
                )
            )
        )

        dialog.setAdapter(adapter)

        states
            .map { it.groupPrivacyRulesVisible }
            .distinctUntilChanged()
            .subscribe { visible ->
                when {
                    // Showing happens only when the flag is true and the dialog is not yet
                    // visible. Dismissing happens only when it is false while visible. Every other
                    // combination is ignored, so an already shown fragment is not shown again.
                    visible == true && !dialog.isVisible ->
                        dialog.show(fragmentManager, TAG_GROUP_PRIVACY_RULES)
                    visible == false && dialog.isVisible ->
                        dialog.dismiss()
                    else -> Unit
                }
            }
            .addTo(disposeBag)

        // When the dialog reports a cancel, GroupPrivacyRulesHidden is sent so the state can
        // follow the dialog.
        dialog.setCancelListener { uiEvents.accept(UiEvent.GroupPrivacyRulesHidden) }
    }

    /**
     * Same as the group dialog, but it sends the User events, follows userPrivacyRulesVisible and
     * uses its own tag.
     */
    private fun configureUserPrivacyRulesDialog(context: Context) {
        val dialog = ListBottomDialogFragment()
        dialog.addItemDecoration(CommonListPaddingDecoration(16, 0))

        val adapter = HeterogeneousAdapter()
        adapter.addDelegate(
            adapterDelegate<PrivacyRuleItem, HeterogeneousAdapter.Item>(R.layout.item_simple_text) {
                itemView.setOnClickListener {
                    uiEvents.accept(
                        UiEvent.UserPrivacyRulesChanged(
                            item.readOnly,
                            item.readWrite
                        )
                    )
                }

                val textView = findViewById<TextView>(R.id.textview_itemsimpletext)
                bind {
                    textView.text = item.title
                    textView.setTextColor(item.textColor)
                }
            }
        )

        adapter.setItems(
            listOf(
                PrivacyRuleItem(
                    context.getString(R.string.can_view_and_edit),
                    ContextCompat.getColor(context, R.color.cpv_text_name),
                    readOnly = true,
                    readWrite = true
                ),
                PrivacyRuleItem(
                    context.getString(R.string.view_only),
                    ContextCompat.getColor(context, R.color.cpv_text_name),
                    readOnly = true,
                    readWrite = false
                ),
                PrivacyRuleItem(
                    context.getString(R.string.remove_privacy_rules),
                    ContextCompat.getColor(context, R.color.cpv_text_error),
                    readOnly = false,
                    readWrite = false
                )
            )
        )

        dialog.setAdapter(adapter)

        states
            .map { it.userPrivacyRulesVisible }
            .distinctUntilChanged()
            .subscribe { visible ->
                when {
                    visible == true && !dialog.isVisible ->
                        dialog.show(fragmentManager, TAG_USER_PRIVACY_RULES)
                    visible == false && dialog.isVisible ->
                        dialog.dismiss()
                    else -> Unit
                }
            }
            .addTo(disposeBag)

        // Cancelling the user dialog sends UserPrivacyRulesHidden.
        dialog.setCancelListener { uiEvents.accept(UiEvent.UserPrivacyRulesHidden) }
    }

    // Pads the top only before the first row of a user/group run and the bottom only after its last row
    object ListPaddingDecoration : PaddingItemDecoration(
        leftPadding = 6,
        topPadding = 14,
        rightPadding = 6,
        bottomPadding = 14
    ) {

        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            // getOrNull makes the first and last rows see a null neighbour, which counts as "not
            // user or group", so they get the outer padding.
            val position = parent.getChildAdapterPosition(view)
            val adapter = parent.adapter as HeterogeneousAdapter
            // The rule applies to every row, whatever its own type. For [OwnerItem, UserItem,
            // UserItem, GroupItem, ActionsItem], position 0 gets top 14 and bottom 0, position 1
            // gets 14/0, position 2 gets 0/0, position 3 gets 0/14 and position 4 gets 0/14.
            val topDecorationVisible = adapter.items.getOrNull(position - 1) !is UserItem &&
                    adapter.items.getOrNull(position - 1) !is GroupItem
            val bottomDecorationVisible = adapter.items.getOrNull(position + 1) !is UserItem &&
                    adapter.items.getOrNull(position + 1) !is GroupItem

            // Left and right padding are the same on every row. All four values are passed through
            // view.dip.
            outRect.left = view.dip(leftPadding)
            outRect.top = view.dip(if (topDecorationVisible) topPadding else 0)
            outRect.right = view.dip(rightPadding)
            outRect.bottom = view.dip(if (bottomDecorationVisible) bottomPadding else 0)
        }
    }

    /**
     * OwnerItem wraps the same UserEntity as UserItem. As a separate class it gets its own layout,
     * and the swipe handler sends no event for it.
     */
    class OwnerItem(val user: UserEntity) : HeterogeneousAdapter.Item

    class UserItem(val user: UserEntity) : HeterogeneousAdapter.Item

    class GroupItem(val group: UsersGroupEntity) : HeterogeneousAdapter.Item

    /**
     * A single instance, so lists holding it compare equal at its position.
     */
    object ActionsItem : HeterogeneousAdapter.Item

    object HintItem : HeterogeneousAdapter.Item

    /**
     * Row model used only inside the two rules dialogs. readOnly and readWrite are copied into the
     * Changed events when the row is tapped.
     */
    class PrivacyRuleItem(
        val title: String,
        val textColor: Int,
        val readOnly: Boolean,
        val readWrite: Boolean
    ) : HeterogeneousAdapter.Item
}
