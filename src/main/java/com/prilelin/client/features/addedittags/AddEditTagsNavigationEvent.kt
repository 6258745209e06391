/*
 * These are the navigation requests of the tag editor: leaving without a result, or leaving with
 * the edited tag list.
 */
package com.prilelin.client.features.addedittags

import com.prilelin.client.common.navigation.NavigationEvent
import com.prilelin.client.domain.entities.TagEntity

sealed class AddEditTagsNavigationEvent : NavigationEvent {

    object BackClicked : AddEditTagsNavigationEvent()

    class SaveClicked(val tags: List<TagEntity>) : AddEditTagsNavigationEvent()
}
