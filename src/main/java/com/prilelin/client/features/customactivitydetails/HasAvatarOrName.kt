/*
 * True when the state has a non-empty avatar or a non-empty user name; false only when both are
 * empty.
 */
package com.prilelin.client.features.customactivitydetails

internal object HasAvatarOrName : (CustomActivityDetailsView.ViewModel) -> Boolean {
    override fun invoke(state: CustomActivityDetailsView.ViewModel): Boolean {
        return state.currentUserAvatar.isNotEmpty() || state.currentUserName.isNotEmpty()
    }
}
