/*
 * Connects the import-contacts feature to its view, to navigation and to a shared event channel,
 * using MVICore binders. Shared events arriving under inEventId become tag-change wishes. Feature
 * news becomes navigation events, and the choose-tags event carries that same inEventId as its out
 * id. The constructor bindings follow the lifecycle owner, and setup must be called with the view
 * to add the two view bindings.
 */
package com.prilelin.client.features.importcontacts

import androidx.lifecycle.LifecycleOwner
import com.badoo.binder.using
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.common.sharedfeature.SharedFeature
import com.prilelin.client.common.sharedfeature.events.ChooseTagsSharedEvent
import com.prilelin.client.common.sharedfeature.setSharedEventListener

class ImportContactsBindings(
    lifecycleOwner: LifecycleOwner,
    private val feature: ImportContactsFeature,
    sharedFeature: SharedFeature,
    inEventId: String,
    coordinator: Coordinator
) : AndroidBindings<ImportContactsView>(lifecycleOwner) {

    init {
        // Only ChooseTagsSharedEvent is acted on; the safe cast silently drops any other event
        // type sent under this id.
        sharedFeature.setSharedEventListener(inEventId, lifecycleOwner) { _, event ->
            (event as? ChooseTagsSharedEvent)?.let { feature.accept(ImportContactsFeature.Wish.ChangeContactTags(it.tags)) }
        }
        // Each News value maps to one navigation event, so a new News case needs its own branch
        // here before the coordinator can receive it.
        binder.bind(feature.news to coordinator using {
            when (it) {
                ImportContactsFeature.News.BackClicked -> ImportContactsNavigationEvent.BackClicked
                is ImportContactsFeature.News.ChooseTagsClicked -> ImportContactsNavigationEvent.ChooseTagsClicked(
                    it.tags,
                    inEventId
                )
            }
        })
    }

    override fun setup(view: ImportContactsView) {

        // Each group in allGroups is marked selected by id match, not by reference; for example,
        // with allGroups ids 1, 2, 3 and selected id 2, only item 2 is selected. Tags with a null
        // or empty name are filtered out, and a null status is shown as an empty string.
        binder.bind(feature to view using { state ->

            val selectedGroupName = state.selectedGroups
            val groups = state.allGroups.map {
                ImportContactsView.PhoneGroupItem(it, selected = state.selectedGroups.any { sg -> sg.id == it.id })
            }
            val tags = state.selectedTags.filter { !it.tagName.isNullOrEmpty() }
            ImportContactsView.ViewModel(
                selectedGroups = selectedGroupName,
                groupItems = groups,
                selectedTags = tags,
                status  = state.status ?: "",
                syncPeriodically = state.syncPeriodically,
                groupsVisible = state.groupsVisible,
                isLoading = state.isLoading,
                error = state.error
            )
        })
        // Each UI event maps one-to-one to a wish; the only events carrying data are group
        // selection, which passes the group and flag, and the periodic-sync toggle.
        binder.bind(view to feature using {
            when (it) {
                ImportContactsView.UiEvent.BackClicked -> ImportContactsFeature.Wish.NavigateBack
                ImportContactsView.UiEvent.ContactGroupsClicked -> ImportContactsFeature.Wish.ShowContactGroups
                is ImportContactsView.UiEvent.ContactGroupSelected -> ImportContactsFeature.Wish.SelectContactGroup(
                    it.group,
                    it.selected
                )
                ImportContactsView.UiEvent.ContactGroupsHidden -> ImportContactsFeature.Wish.HideContactGroups
                ImportContactsView.UiEvent.ContactTagsClicked -> ImportContactsFeature.Wish.ChooseContactTags
                ImportContactsView.UiEvent.SyncNowClicked -> ImportContactsFeature.Wish.SyncContacts
                is ImportContactsView.UiEvent.SyncPeriodicallyChanged -> ImportContactsFeature.Wish.ChangeSyncPeriodically(
                    it.value
                )
            }
        })
    }
}
