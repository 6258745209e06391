/*
 * Navigation events sent from this screen; ChooseTagsClicked carries the current tags and the
 * event id the bindings listen on.
 */
package com.prilelin.client.features.importcontacts

import com.prilelin.client.common.navigation.NavigationEvent
import com.prilelin.client.domain.entities.TagEntity

sealed class ImportContactsNavigationEvent : NavigationEvent {
    object BackClicked: ImportContactsNavigationEvent()

    class ChooseTagsClicked(
        val tags: List<TagEntity>,
        val outEventId: String
    ): ImportContactsNavigationEvent()
}
