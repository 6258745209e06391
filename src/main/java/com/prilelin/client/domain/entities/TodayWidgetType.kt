/*
 * Names the kinds of widget blocks and converts each between its wire key and an enum value. Gson
 * maps JSON keys through @SerializedName on the constants, fromString does the same by hand, and
 * toString gives the key back, so all three mappings must stay in step when a kind is added.
 */
package com.prilelin.client.domain.entities

import com.google.gson.annotations.SerializedName

enum class TodayWidgetType {
    @SerializedName(UPCOMING_TASKS)
    UpcomingTasks,
    @SerializedName(OVERDUE_TASKS)
    OverdueTasks,
    @SerializedName(EMAIL_OPENS)
    EmailOpens,
    @SerializedName(WEBFORM_RESPONSES)
    WebformResponses,
    @SerializedName(STUCK_DEALS)
    StuckDeals,
    @SerializedName(STUCK_WORKFLOW)
    StuckWorkflow;

    companion object {
        const val UPCOMING_TASKS = "upcoming_tasks"
        const val OVERDUE_TASKS = "overdue_tasks"
        const val EMAIL_OPENS = "email_notifications"
        const val WEBFORM_RESPONSES = "web_form_responses"
        const val STUCK_DEALS = "stuck_deals"
        const val STUCK_WORKFLOW = "stuck_workflow_contacts"

        /**
         * Returns null for null or any unknown key; for example "email_opens" yields null, because
         * the key for EmailOpens is "email_notifications".
         */
        fun fromString(type: String?): TodayWidgetType? {
            return when (type) {
                UPCOMING_TASKS -> UpcomingTasks
                OVERDUE_TASKS -> OverdueTasks
                EMAIL_OPENS -> EmailOpens
                WEBFORM_RESPONSES -> WebformResponses
                STUCK_DEALS -> StuckDeals
                STUCK_WORKFLOW -> StuckWorkflow
                else -> null
            }
        }
    }

    override fun toString(): String {
        return when (this) {
            UpcomingTasks -> UPCOMING_TASKS
            OverdueTasks -> OVERDUE_TASKS
            EmailOpens -> EMAIL_OPENS
            WebformResponses -> WEBFORM_RESPONSES
            StuckDeals -> STUCK_DEALS
            StuckWorkflow -> STUCK_WORKFLOW
        }
    }

    /**
     * Gives a readable label for each kind, separate from the wire key returned by toString.
     */
    fun toEventType(): String {
        return when (this) {
            UpcomingTasks -> "Upcoming Tasks"
            OverdueTasks -> "Overdue Tasks"
            EmailOpens -> "Email tracking"
            WebformResponses -> "Web Forms"
            StuckDeals -> "Stuck Deals"
            StuckWorkflow -> "Stuck Workflows"
        }
    }
}
