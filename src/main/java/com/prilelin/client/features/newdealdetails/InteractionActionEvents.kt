package com.prilelin.client.features.newdealdetails

/**
 * Declares five named constants for interaction actions, with no attached behaviour.
 */
enum class InteractionActionEvents {
    AddNote, ScheduleActivity, LogActivity, AddMessage, AddFile
}
