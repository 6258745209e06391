/*
 * Holds a user's notification preferences as on/off flags and time strings. Helper methods derive
 * whether any alert is enabled and how many alerts are enabled in each group, for summary display.
 * Time-based counts compare strings against AlertTimeBeforeType.Never's string form.
 */
package com.prilelin.client.domain.entities

data class NotificationSettingsEntity(
    val messageAlert: Boolean,
    val watchedEmailAlert: Boolean,
    val eventAlertBefore: Boolean,
    val taskAlertBefore: Boolean,
    val callAlertBefore: Boolean,
    val activityAlertBefore: Boolean,
    val eventAlertTimeBefore: String,
    val taskAlertTimeBefore: String,
    val callAlertTimeBefore: String,
    val activityAlertTimeBefore: String,
    val allDayEventAlertTime: String,
    val allDayEventAlert: Boolean,
    val followUpAfterEventAlert: Boolean,
    val dueTaskAlertTime: String,
    val dueTaskAlert: Boolean,
    val dailyAlert: Boolean,
    val dailyAlertTime: String,
    val dailyAlertWorkdays: List<Int>,
    val taskAssigneeAlert: Boolean,
    val webformAlert: Boolean,
    val newResponseAlert: Boolean
) {
    /**
     * ORs the boolean alert flags only; the time strings play no part, so a set time with its flag
     * off does not count as enabled.
     */
    fun getAnyAlertEnabled() =
        (
                messageAlert
                || watchedEmailAlert
                || eventAlertBefore
                || callAlertBefore
                || activityAlertBefore
                || allDayEventAlert
                || followUpAfterEventAlert
                || dueTaskAlert
                || dailyAlert
                || taskAssigneeAlert
                || webformAlert
                || newResponseAlert
                )

    fun getDailyAlertCount() =
        if (dailyAlert) 1 else 0

    /**
     * Counts call, activity and event entries whose time string differs from Never's string form,
     * plus one for the follow-up flag, giving 0 to 4. For example, with call and event times set,
     * activity at Never and follow-up on, the result is 3. The matching *AlertBefore booleans are
     * not consulted.
     */
    fun getActivitiesCount() =
        (if (callAlertTimeBefore != AlertTimeBeforeType.Never.toString())
            1 else 0) +
                (if (activityAlertTimeBefore != AlertTimeBeforeType.Never.toString())
                    1 else 0) +
                (if (eventAlertTimeBefore != AlertTimeBeforeType.Never.toString())
                    1 else 0) +
                (if (followUpAfterEventAlert)
                    1 else 0)


    /**
     * Yields 0, 1 or 2, one for each of the due-task and assignee flags that is on.
     */
    fun getTaskCount() = (
            (if (dueTaskAlert) 1 else 0) +
                    (if (taskAssigneeAlert) 1 else 0)
            )
}
