/*
 * Lists the navigation events the task details screen can emit; being sealed, a when over them can
 * cover every case.
 */
package com.prilelin.client.features.taskdetails

import com.prilelin.client.common.navigation.NavigationEvent

sealed class TaskDetailsNavigationEvent : NavigationEvent {

  /**
   * An object, since going back carries no data.
   */
  object BackClicked : TaskDetailsNavigationEvent()

  class ShowContactClicked(
    val contactId: String,
    val outEventId: String
  ) : TaskDetailsNavigationEvent()

  class ShowDealClicked(
    val activityId: String
  ) : TaskDetailsNavigationEvent()

  class ShowNewDealClicked(
    val activityId: String
  ) : TaskDetailsNavigationEvent()

  class EditClicked(
    val activityId: String,
    val outEventId: String,
    val inEventId: String?
  ) : TaskDetailsNavigationEvent()
}
