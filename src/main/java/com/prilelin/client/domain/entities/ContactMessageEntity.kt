/*
 * Pairs a thread with the action names that are allowed on it.
 */
package com.prilelin.client.domain.entities

import com.google.gson.annotations.SerializedName

data class ContactMessageEntity(
       val thread: ThreadEntity,
        @SerializedName("allowed_actions")
       val allowedActions:List<String>
) {
    companion object{
        const val ACTION_DELETE="delete"
        const val ACTION_TRASH="trash"
    }
    /**
     * This is true when allowedActions holds either "delete" or "trash". An empty list gives
     * false.
     */
    val canRemove get()=allowedActions.contains(ACTION_DELETE) || allowedActions.contains(ACTION_TRASH)
}
