/*
 * Kinds of action that a click on a task item can request.
 */
package com.prilelin.client.features.tasks

enum class TaskClickEventType {
    View,
    Complete,
    Uncomplete,
    Favorite,
    Unfavorite
}
