/*
 * Connects the contact privacy screen to its feature, to the shared event bus and to navigation.
 * Users and groups chosen on other screens arrive as shared events on inEventId and become wishes.
 * The feature's news goes out both as a shared event and to the coordinator. In setup, the
 * feature's state is drawn as a list and view events become wishes. A save therefore leaves twice:
 * the edited contact goes out on outEventId, and the coordinator receives the save step.
 */
package com.prilelin.client.features.contactprivacy

import androidx.lifecycle.LifecycleOwner
import com.badoo.binder.using
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.common.sharedfeature.SharedFeature
import com.prilelin.client.common.sharedfeature.events.ChooseGroupsSharedEvent
import com.prilelin.client.common.sharedfeature.events.ChooseUsersSharedEvent
import com.prilelin.client.common.sharedfeature.events.UpdateContactPrivacySharedEvent
import com.prilelin.client.common.sharedfeature.setSharedEventListener

/**
 * The user and group choosers answer on inEventId; the saved contact leaves on outEventId.
 */
class ContactPrivacyBindings(
    lifecycleOwner: LifecycleOwner,
    private val feature: ContactPrivacyFeature,
    sharedFeature: SharedFeature,
    inEventId: String,
    outEventId: String,
    coordinator: Coordinator
) : AndroidBindings<ContactPrivacyView>(lifecycleOwner) {

    init {
        // Events of any other kind heard on inEventId map to null and are not passed to the
        // feature.
        sharedFeature.setSharedEventListener(inEventId, lifecycleOwner) { _, event ->
            when (event) {
                is ChooseUsersSharedEvent -> ContactPrivacyFeature.Wish.UpdateSelectedUsers(event.users)
                is ChooseGroupsSharedEvent -> ContactPrivacyFeature.Wish.UpdateSelectedGroups(event.groups)
                else -> null
            }?.let { feature.accept(it) }
        }

        // Only SaveClicked leaves as a shared event; other news maps to null and sends nothing
        // here. The coordinator binding below also receives SaveClicked.
        binder.bind(feature.news to sharedFeature using { news ->
            when (news) {
                is ContactPrivacyFeature.News.SaveClicked -> UpdateContactPrivacySharedEvent(outEventId, news.contact)
                else -> null
            }
        })

        // This when has no else, so every News kind must be mapped. The add-user and add-group
        // steps carry inEventId so that the chooser answers on the channel heard above.
        binder.bind(feature.news to coordinator using { news ->
            when (news) {
                is ContactPrivacyFeature.News.AddUserClicked ->
                    ContactPrivacyNavigationEvent.AddUserClicked(news.users, news.excludedUsersIds, inEventId)
                is ContactPrivacyFeature.News.AddGroupClicked -> ContactPrivacyNavigationEvent.AddGroupClicked(news.groups, inEventId)
                is ContactPrivacyFeature.News.SaveClicked -> ContactPrivacyNavigationEvent.SaveClicked
                ContactPrivacyFeature.News.BackClicked -> ContactPrivacyNavigationEvent.BackClicked
            }
        })
    }

    override fun setup(view: ContactPrivacyView) {
        // The owner comes first, then the chosen users and groups, the add buttons and the hint.
        binder.bind(feature to view using { state ->
            val owner = state.users.firstOrNull { it.userId == state.ownerId }
            // Example: an owner found in users, two selected users and one group give 1 + 2 + 1 +
            // 2 = 6 items. If ownerId matches no loaded user, the owner row is left out and the
            // list starts with the chosen users.
            ContactPrivacyView.ViewModel(
                items = listOfNotNull(owner?.let { ContactPrivacyView.OwnerItem(it) }) +
                    state.selectedUsers.map { ContactPrivacyView.UserItem(it) } +
                    state.selectedGroups.map { ContactPrivacyView.GroupItem(it) } +
                    listOf(ContactPrivacyView.ActionsItem, ContactPrivacyView.HintItem),
                groupPrivacyRulesVisible = state.groupPrivacyRulesVisible,
                userPrivacyRulesVisible = state.userPrivacyRulesVisible,
                isLoading = state.isLoading,
                error = state.error
            )
        })

        // View events without a case fall to else and map to null, so they do not reach the
        // feature.
        binder.bind(view to feature using { event ->
            when (event) {
                ContactPrivacyView.UiEvent.BackClicked -> ContactPrivacyFeature.Wish.NavigateBack
                ContactPrivacyView.UiEvent.SaveClicked -> ContactPrivacyFeature.Wish.SavePrivacyRules
                ContactPrivacyView.UiEvent.AddUserClicked -> ContactPrivacyFeature.Wish.AddUser
                ContactPrivacyView.UiEvent.AddGroupClicked -> ContactPrivacyFeature.Wish.AddGroup
                is ContactPrivacyView.UiEvent.UserClicked -> ContactPrivacyFeature.Wish.ShowUserPrivacyRules(event.user)
                is ContactPrivacyView.UiEvent.GroupClicked -> ContactPrivacyFeature.Wish.ShowGroupPrivacyRules(event.group)
                is ContactPrivacyView.UiEvent.RemoveUserClicked -> ContactPrivacyFeature.Wish.RemoveUser(event.user)
                is ContactPrivacyView.UiEvent.RemoveGroupClicked -> ContactPrivacyFeature.Wish.RemoveGroup(event.group)
                is ContactPrivacyView.UiEvent.UserPrivacyRulesChanged -> ContactPrivacyFeature.Wish.ChangeUserPrivacyRules(event.readOnly, event.readWrite)
                is ContactPrivacyView.UiEvent.GroupPrivacyRulesChanged -> ContactPrivacyFeature.Wish.ChangeGroupPrivacyRules(event.readOnly, event.readWrite)
                ContactPrivacyView.UiEvent.GroupPrivacyRulesHidden -> ContactPrivacyFeature.Wish.HideGroupPrivacyRules
                ContactPrivacyView.UiEvent.UserPrivacyRulesHidden -> ContactPrivacyFeature.Wish.HideUserPrivacyRules
                else -> null
            }
        })
    }
}
