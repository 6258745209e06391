/*
 * Pairs each reminder option with a display name and an Int period. Custom, Remove and Reset all
 * carry period 0, so period alone cannot tell them apart.
 */
package com.prilelin.client.common.entities

sealed class RemindPeriodType(val name: String, val period: Int) {
    object Custom : RemindPeriodType("Custom Period", 0)
    object Weekly : RemindPeriodType("Weekly", 7)
    object Monthly : RemindPeriodType("Monthly", 30)
    object Quarterly : RemindPeriodType("Quarterly", 90)
    object Annually : RemindPeriodType("Annually", 365)
    object Remove : RemindPeriodType("Remove Reminder", 0)
    object Reset : RemindPeriodType("Reset Reminder", 0)
}
