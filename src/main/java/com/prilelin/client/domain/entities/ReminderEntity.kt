/*
 * Gson parses this reminder state and Parcelize parcels it. getPeriodType maps the raw period onto
 * a RemindPeriodType.
 */
package com.prilelin.client.domain.entities

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

@Parcelize
data class ReminderEntity(
        val period: Int,
        val triggered: Boolean,
        val active: Boolean,
        @SerializedName("days_till_triggered")
        val daysTillTriggered: Int
) : Parcelable {

    /**
     * The fixed periods are matched first, so 30 gives Monthly and 45 falls through to Custom. A
     * period of 0 or less gives null, never Remove or Reset.
     */
    fun getPeriodType(): RemindPeriodType? {
        return when {
            period == RemindPeriodType.Weekly.period -> RemindPeriodType.Weekly
            period == RemindPeriodType.Monthly.period -> RemindPeriodType.Monthly
            period == RemindPeriodType.Quarterly.period -> RemindPeriodType.Quarterly
            period == RemindPeriodType.Annually.period -> RemindPeriodType.Annually
            period > 0 -> RemindPeriodType.Custom
            else -> null
        }
    }
}
