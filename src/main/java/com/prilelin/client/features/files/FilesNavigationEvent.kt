/*
 * Navigation events the files screen sends to the coordinator; BackClicked is the only one.
 */
package com.prilelin.client.features.files

import com.prilelin.client.common.navigation.NavigationEvent

sealed class FilesNavigationEvent : NavigationEvent {
    object BackClicked : FilesNavigationEvent()
}
