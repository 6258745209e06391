/*
 * These are fixed reminder choices, each with a display name and a period in days.
 */
package com.prilelin.client.domain.entities

sealed class RemindPeriodType(val name: String, val period: Int) {
    /**
     * Custom, Remove and Reset all carry period 0, so the period alone cannot tell them apart.
     */
    object Custom : RemindPeriodType("Custom Period", 0)
    object Weekly : RemindPeriodType("Weekly", 7)
    object Monthly : RemindPeriodType("Monthly", 30)
    object Quarterly : RemindPeriodType("Quarterly", 90)
    object Annually : RemindPeriodType("Annually", 365)
    object Remove : RemindPeriodType("Remove Reminder", 0)
    object Reset : RemindPeriodType("Reset Reminder", 0)
}
