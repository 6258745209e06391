package com.prilelin.client.features.contact

import android.content.Context
import androidx.fragment.app.FragmentManager
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.HasMenu
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.common.platform.recyclerview.adapters.IconedTextAdapter
import com.prilelin.client.common.platform.recyclerview.adapters.OptionsMenuItem
import com.prilelin.client.common.platform.recyclerview.contactDuplicateDelegate
import com.prilelin.client.common.platform.recyclerview.decorations.CommonListPaddingDecoration
import com.prilelin.client.common.platform.recyclerview.decorations.LineDividerItemDecoration
import com.prilelin.client.common.platform.ui.ListBottomDialogFragment
import com.prilelin.client.common.vendor.mvicore.MviCoreView
import com.prilelin.client.features.contact.ContactView.UiEvent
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
import com.prilelin.client.features.contact.ContactView.ViewModel
import io.reactivex.rxkotlin.addTo
import kotlinx.collections.equalTo

/**
 * Hosts the contact screen's bottom-sheet dialogs. Each configure method builds one dialog, shows
 * or dismisses it from state, and turns its clicks into UiEvents. Every subscription goes into
 * disposeBag.
 */
class ContactView(
    private val fragmentManager: FragmentManager
) : MviCoreView<UiEvent, ViewModel>(), HasMenu {

    /**
     * The suggested-profiles menu has a single "decline all" entry. It is shown while
     * suggestedProfilesOptionsMenuVisible is true.
     */
    private fun configureSuggestedProfilesOptionsMenu(context: Context) {
        val fragment = ListBottomDialogFragment().apply {
            setTitle(context.getString(R.string.suggested_profiles))
            setAdapter(IconedTextAdapter<OptionsMenuItem>().apply {
                acceptItems(listOf(
                    OptionsMenuItem(
                        menuId = "id:menu_item_decline_all",
                        titleText = context.resources.getString(R.string.decline_all),
                        titleColorId = R.color.cpv_text_error
                    )
                ))

                // Only the decline-all id is expected here. Any other id throws, so a new menu
                // item needs its own branch.
                itemClickListener = {
                    when (it.menuId) {
                        "id:menu_item_decline_all" -> uiEvents.accept(DeclineAllSuggestedProfilesOptionsClicked)
                        else -> throw IllegalArgumentException()
                    }
                }
            })

            addItemDecoration(CommonListPaddingDecoration(16, 0))
        }

        // distinctUntilChanged limits this to real flips of the flag, so repeated identical states
        // never call show or dismiss again.
        states
            .map { it.suggestedProfilesOptionsMenuVisible }
            .distinctUntilChanged()
            .subscribe { visible ->
                when {
                    // The isVisible checks keep show from running on a sheet already on screen,
                    // and dismiss from running on one already closed.
                    visible && !fragment.isVisible -> fragment.show(fragmentManager, "tag:suggested_profiles_options_menu")
                    !visible && fragment.isVisible -> fragment.dismiss()
                }
            }
            .addTo(disposeBag)

        fragment.apply {
            // A user dismissal is reported as an event so the state flag can be reset, letting a
            // later true value show the sheet again.
            setCancelListener { uiEvents.accept(SuggestedProfilesOptionsCanceled) }
        }
    }

    private fun configureActivityOptionsMenu(context: Context) {
        val fragment = ListBottomDialogFragment().apply {
            setTitle(context.getString(R.string.more_actions))
            setAdapter(IconedTextAdapter<OptionsMenuItem>().apply {
                acceptItems(listOf(
                    OptionsMenuItem(
                        menuId = "id:menu_item_edit",
                        titleText = context.resources.getString(R.string.edit)
                    ),
                    OptionsMenuItem(
                        menuId = "id:menu_item_delete",
                        titleText = context.resources.getString(R.string.delete),
                        titleColorId = R.color.cpv_text_error
                    )
                ))

                // Unlike the other menus, this listener has no else branch, so an unknown id is
                // ignored rather than throwing.
                itemClickListener = {
                    when (it.menuId) {
                        "id:menu_item_edit" -> uiEvents.accept(EditActivityClicked)
                        "id:menu_item_delete" -> uiEvents.accept(DeleteActivityClicked)
                    }
                }
            })

            addItemDecoration(CommonListPaddingDecoration(16, 0))
        }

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
            setCancelListener { uiEvents.accept(ActivityOptionsMenuCanceled) }
        }
    }

    /**
     * The message menu's items depend on state, so the adapter is built separately and refilled on
     * each change.
     */
    private fun configureMessageOptionsMenu(context: Context) {
        val fragment = ListBottomDialogFragment().apply {
            setTitle(context.getString(R.string.more_actions))
        }

        val adapter = IconedTextAdapter<OptionsMenuItem>()

        // The items are rebuilt only when canRemoveThreadOrMessage changes. Other state changes
        // leave the list as it is.
        states.distinctUntilChanged { old, new -> old.canRemoveThreadOrMessage == new.canRemoveThreadOrMessage }
            .subscribe {
                adapter.apply {
                    acceptItems(
                        mutableListOf(
                            OptionsMenuItem(
                                menuId = "id:menu_item_reply",
                                titleText = context.resources.getString(R.string.reply)
                            ),
                            OptionsMenuItem(
                                menuId = "id:menu_item_reply_all",
                                titleText = context.resources.getString(R.string.reply_all)
                            ),
                            OptionsMenuItem(
                                menuId = "id:menu_item_forward",
                                titleText = context.resources.getString(R.string.forward)
                            ),
                            OptionsMenuItem(
                                menuId = "id:menu_item_create_task",
                                titleText = context.resources.getString(R.string.create_task)
                            )
                        ).apply {
                            // Delete is appended last and only when removal is allowed. Four items
                            // become five.
                            if (it.canRemoveThreadOrMessage) {
                                add(
                                    OptionsMenuItem(
                                        menuId = "id:menu_item_delete",
                                        titleText = context.resources.getString(R.string.delete),
                                        titleColorId = R.color.cpv_text_error
                                    )
                                )
                            }
                        })

                    notifyDataSetChanged()
                }
            }
            .addTo(disposeBag)

        adapter.apply {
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
            // Cancelling this menu reports ActivityOptionsMenuCanceled, the same event as the
            // activity menu.
            setCancelListener { uiEvents.accept(ActivityOptionsMenuCanceled) }
        }
    }

    /**
     * This dialog lists duplicate contacts, with skip as the negative action and merge as the
     * positive one.
     */
    private fun configureContactDuplicatesDialog(context: Context) {
        val fragment = ListBottomDialogFragment().apply {
            setTitle(context.getString(R.string.duplicates_found))
            setNegativeAction(context.getString(R.string.skip))
            setPositiveAction(context.getString(R.string.merge))
            addItemDecoration(LineDividerItemDecoration())
        }

        val adapter = HeterogeneousAdapter().apply {
            // Each click reports the contact together with its isSelected flag, and state decides
            // the new selection.
            addDelegate(contactDuplicateDelegate { uiEvents.accept(ContactDuplicateClicked(it.contact, it.isSelected)) })
        }

        // Items are compared with equalTo, so the adapter is refilled only when the duplicate
        // list's contents differ.
        states
            .distinctUntilChanged { old, new -> old.contactDuplicatesItems.equalTo(new.contactDuplicatesItems) }
            .subscribe { adapter.accept(it.contactDuplicatesItems) }
            .addTo(disposeBag)

        fragment.apply {
            setAdapter(adapter)
        }

        states
            .distinctUntilChanged { old, new -> old.isDuplicatesVisible == new.isDuplicatesVisible && old.error == new.error }
            .subscribe {
                when {
                    // The dialog is shown only while duplicates are visible and there is no error.
                    // An error dismisses it even if duplicates are still flagged visible.
                    it.isDuplicatesVisible && it.error == null && !fragment.isVisible -> fragment.show(
                        fragmentManager,
                        "tag:contact_duplicates"
                    )
                    (!it.isDuplicatesVisible || it.error != null) && fragment.isVisible -> fragment.dismiss()
                }
            }
            .addTo(disposeBag)

        fragment.apply {
            setNegativeActionListener { uiEvents.accept(SkipMergingDuplicatesClicked) }
            setPositiveActionListener { uiEvents.accept(MergeDuplicateClicked) }
        }
    }

}
