/*
 * Converts notification categories between readable labels and enum constants in both directions.
 * Gson uses the @SerializedName labels to read and write JSON, toString returns the same label,
 * and fromString turns a label back into a constant. All three draw on the companion constants, so
 * editing a label changes every path at once. A new constant, however, needs its own annotation,
 * toString branch and fromString branch, or the paths will disagree.
 */
package com.prilelin.client.domain.entities

import com.google.gson.annotations.SerializedName

enum class NotificationType {

    @SerializedName(EVENT)
    Event,

    @SerializedName(TASK)
    Task,

    @SerializedName(CALL)
    Call,

    @SerializedName(ACTIVITY)
    Activity,

    @SerializedName(FOLLOW_UP)
    FollowUp,

    @SerializedName(ALL_DAY)
    AllDay,

    @SerializedName(TASK_DUE)
    TaskDue,

    @SerializedName(TASK_ASSIGNEE)
    TaskAssignee,

    @SerializedName(MESSAGE_OPENS_CLICKS)
    MessageOpens,

    @SerializedName(WATCHED_EMAIL)
    WatchedEmail,

    @SerializedName(RESPONSE_ASSIGNEE)
    ResponseAssignee,

    @SerializedName(NEW_RESPONSE)
    NewResponse,

    @SerializedName(DAILY_ALERT)
    DailyAlert,

    @SerializedName(CONTACT)
    Contact,

    /**
     * Other has no annotation, so Gson writes it under its name, "Other". Gson's default enum
     * handling reads an unknown label as null, not as Other.
     */
    Other;

    /**
     * For example, MessageOpens prints as "Message Opens/Clicks" and Other prints as "Other".
     * fromString maps either of these strings back to the same constant.
     */
    override fun toString(): String {
        return when (this) {
            Event -> EVENT
            Task -> TASK
            Call -> CALL
            Activity -> ACTIVITY
            FollowUp -> FOLLOW_UP
            AllDay -> ALL_DAY
            TaskDue -> TASK_DUE
            TaskAssignee -> TASK_ASSIGNEE
            MessageOpens -> MESSAGE_OPENS_CLICKS
            WatchedEmail -> WATCHED_EMAIL
            ResponseAssignee -> RESPONSE_ASSIGNEE
            NewResponse -> NEW_RESPONSE
            DailyAlert -> DAILY_ALERT
            Contact -> CONTACT
            else -> name
        }
    }

    /**
     * The labels are compile-time constants, which lets the annotations above refer to them.
     */
    companion object {
        private const val EVENT = "Event Reminder"
        private const val TASK = "Task Reminder"
        private const val CALL = "Call Reminder"
        private const val ACTIVITY = "Custom Activity Reminder"
        private const val FOLLOW_UP = "Event Follow-up Reminder"
        private const val ALL_DAY = "All Day Events Reminder"
        private const val TASK_DUE = "Task Due Reminder"
        private const val TASK_ASSIGNEE = "Task Assignee Change"
        private const val MESSAGE_OPENS_CLICKS = "Message Opens/Clicks"
        private const val WATCHED_EMAIL = "Watched Email"
        private const val RESPONSE_ASSIGNEE = "Response Assignee Change"
        private const val NEW_RESPONSE = "New Web Form Response"
        private const val DAILY_ALERT = "Daily Alert"
        private const val CONTACT = "Contact"

        /**
         * Matching is exact and case-sensitive, so "Task Reminder" gives Task, while "task
         * reminder" or any unlisted text gives Other.
         */
        fun fromString(type: String) = when (type) {
            EVENT -> Event
            TASK -> Task
            CALL -> Call
            ACTIVITY -> Activity
            FOLLOW_UP -> FollowUp
            ALL_DAY -> AllDay
            TASK_DUE -> TaskDue
            TASK_ASSIGNEE -> TaskAssignee
            MESSAGE_OPENS_CLICKS -> MessageOpens
            WATCHED_EMAIL -> WatchedEmail
            RESPONSE_ASSIGNEE -> ResponseAssignee
            NEW_RESPONSE -> NewResponse
            DAILY_ALERT -> DailyAlert
            CONTACT -> Contact
            else -> Other
        }
    }
}
