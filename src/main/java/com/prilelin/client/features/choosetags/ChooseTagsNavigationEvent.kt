/*
 * Leaving the tag chooser, either by going back or with the chosen tags.
 */
package com.prilelin.client.features.choosetags

import com.prilelin.client.common.navigation.NavigationEvent
import com.prilelin.client.domain.entities.TagEntity

sealed class ChooseTagsNavigationEvent : NavigationEvent {

    object BackClicked : ChooseTagsNavigationEvent()

    class TagsChosen(val tags: List<TagEntity>) : ChooseTagsNavigationEvent()
}
