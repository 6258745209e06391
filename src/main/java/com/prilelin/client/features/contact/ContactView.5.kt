package com.prilelin.client.features.contact

import android.content.Context
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.HasMenu
import com.prilelin.client.common.platform.recyclerview.adapters.IconedTextAdapter
import com.prilelin.client.common.platform.recyclerview.adapters.OptionsMenuItem
import com.prilelin.client.common.platform.recyclerview.decorations.CommonListPaddingDecoration
import com.prilelin.client.common.platform.ui.ListBottomDialogFragment
import com.prilelin.client.common.vendor.mvicore.MviCoreView
import io.reactivex.rxkotlin.addTo

class ContactView constructor(
    private val registryOwner: ActivityResultRegistryOwner,
    private val fragmentManager: FragmentManager
) : MviCoreView<ContactView.UiEvent, ContactView.ViewModel>(), HasMenu {

    private fun configureQuickNavMenu(context: Context) {
        val quickNavMenu = ListBottomDialogFragment().apply {
            setTitle(context.getString(R.string.quick_nav))
        }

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

        val menuItems =
            listOf(goInteractions, goDataFields, goWorkflows, goSocialProfiles, goBio, goFiles)

        val optionsMenuItemAdapter = IconedTextAdapter<OptionsMenuItem>().apply {
            // Rebuilds only when hasParentCompany or isCompany changes; other state updates leave
            // the list as it is.
            states
                .distinctUntilChanged { t1, t2 ->
                    t1.hasParentCompany == t2.hasParentCompany && t1.isCompany == t2.isCompany
                }
                .subscribe { viewModel ->
                    val optionItems = menuItems.toMutableList()

                    if (viewModel.hasParentCompany) {
                        val goCompany =
                            OptionsMenuItem(
                                "id:menu_item_company_info",
                                ContextCompat.getDrawable(context, R.drawable.ic_company_cian),
                                context.resources.getString(R.string.company_info)
                            )
                        // Both optional items go in at index 2. When both apply, linked contacts
                        // is added second and lands before company info: interactions, data
                        // fields, linked contacts, company info, workflows, and so on.
                        optionItems.add(2, goCompany)
                    }

                    if (viewModel.isCompany) {
                        val contacts =
                            OptionsMenuItem(
                                "id:menu_item_linked_contacts",
                                ContextCompat.getDrawable(context, R.drawable.ic_contacts_blue),
                                context.resources.getString(R.string.linked_contacts)
                            )
                        optionItems.add(2, contacts)
                    }
                    acceptItems(optionItems)
                    notifyDataSetChanged()
                }
                .addTo(disposeBag)
            // Ids must match the ones given to the items above. A click on an item with an
            // unmatched id sends no event.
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
            addItemDecoration(CommonListPaddingDecoration(16, 0))
            // distinctUntilChanged drops repeated true values. So while quickNavigationMenuVisible
            // stays true after a cancel, the menu reopens only once the flag has first gone false.
            states
                .map { it.quickNavigationMenuVisible }
                .distinctUntilChanged()
                .subscribe { shouldShow ->
                    if (shouldShow && !quickNavMenu.isVisible) {
                        show(this@ContactView.fragmentManager, "tag:quick_nav_menu")
                    } else if (!shouldShow && quickNavMenu.isVisible) {
                        dismiss()
                    }
                }
                .addTo(disposeBag)

            // Cancelling reports back so the state can clear quickNavigationMenuVisible. Without
            // that, a later true would be dropped as a duplicate.
            setCancelListener {
                uiEvents.accept(UiEvent.QuickNavigationMenuCanceled)
            }
        }
    }

    private fun configureOptionsMenu(context: Context) {
        val optionsMenu = ListBottomDialogFragment()

        optionsMenu.setTitle(context.getString(R.string.more_actions))

        val optionsMenuItemAdapter = IconedTextAdapter<OptionsMenuItem>()

        // Rebuilds only when isCompany or isEditable changes, because the edit item and its title
        // depend on just those two.
        states
            .distinctUntilChanged { t1, t2 ->
                t1.isCompany == t2.isCompany && t1.isEditable == t2.isEditable
            }
            .subscribe {
                // The edit item appears only when the record is editable. Its title follows
                // isCompany.
                val editableItems = if (it.isEditable && optionsMenuItemAdapter != null) {
                    val editMenuTitle = context.resources
                        .getString(if (it.isCompany) R.string.edit_company else R.string.edit_contact)
                    listOf(OptionsMenuItem("id:menu_item_edit_contact", title = editMenuTitle))
                } else {
                    emptyList()
                }
                // Edit, if present, is always first and delete always last. Delete is the only
                // item drawn in the error color.
                val about = editableItems +
                    OptionsMenuItem("id:menu_item_attach_file", title = context.resources.getString(R.string.attach_file)) +
                    OptionsMenuItem("id:menu_item_save_to_phonebook_contact", title = context.resources.getString(R.string.save_to_phonebook)) +
                    OptionsMenuItem("id:menu_item_share_contact", title = context.resources.getString(R.string.share_contact)) +
                    OptionsMenuItem("id:menu_item_delete_contact", title = context.resources.getString(R.string.delete_contact), textColor = R.color.cpv_text_error)
                optionsMenuItemAdapter.acceptItems(about)
                optionsMenuItemAdapter.notifyDataSetChanged()
            }.addTo(disposeBag)
        optionsMenuItemAdapter.setItemClickListener { item ->
            when (item.menuId) {
                "id:menu_item_share_contact" -> {
                    // The registry owner travels with this event, as it also does for save to
                    // phonebook and attach file. Edit and delete carry nothing.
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
            // As with the quick nav menu, a repeated true is dropped, so reopening needs
            // optionsMenuVisible to turn false first.
            states
                .map { it.optionsMenuVisible }
                .distinctUntilChanged()
                .subscribe { shouldShow ->
                    if (shouldShow && !optionsMenu.isVisible) {
                        show(this@ContactView.fragmentManager, "tag:options_menu")
                    } else if (!shouldShow && optionsMenu.isVisible) {
                        dismiss()
                    }
                }
                .addTo(disposeBag)

            // Reports a user cancel so the state can reset optionsMenuVisible.
            setCancelListener {
                uiEvents.accept(UiEvent.OptionsMenuCanceled)
            }
        }
    }
}
