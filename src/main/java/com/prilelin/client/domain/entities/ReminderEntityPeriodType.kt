package com.prilelin.client.domain.entities

/**
 * The stay-in-touch choice a reminder's period matches: the fixed periods by their days, any other
 * number of days is a custom period.
 */
val ReminderEntity.periodType: RemindPeriodType
    get() = when (period) {
        RemindPeriodType.Weekly.period -> RemindPeriodType.Weekly
        RemindPeriodType.Monthly.period -> RemindPeriodType.Monthly
        RemindPeriodType.Quarterly.period -> RemindPeriodType.Quarterly
        RemindPeriodType.Annually.period -> RemindPeriodType.Annually
        else -> RemindPeriodType.Custom
    }
