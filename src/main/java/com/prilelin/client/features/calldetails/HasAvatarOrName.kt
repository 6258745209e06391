package com.prilelin.client.features.calldetails

/**
 * Checks if current user avatar or name is not empty.
 */
object HasAvatarOrName : (CallDetailsView.ViewModel) -> Boolean {
    override fun invoke(model: CallDetailsView.ViewModel): Boolean {
        // False only when both avatar and name are empty strings.
        return model.currentUserAvatar.isNotEmpty() || model.currentUserName.isNotEmpty()
    }
}
