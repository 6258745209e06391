/*
 * Lists five interaction actions: adding a note, scheduling an activity, logging a call, adding a
 * message and adding a deal.
 */
package com.prilelin.client.common.platform.recyclerview

enum class InteractionActionEvents {
  AddNote, ScheduleActivity, LogCall, AddMessage, AddDeal
}
