/*
 * Wraps the list of per-day webform reports that Gson reads from per_day_reports.
 */
package com.prilelin.client.data.entities.responses

import com.google.gson.annotations.SerializedName
import com.prilelin.client.domain.entities.WebformReportEntity

data class WebformReportsResponse(
    @SerializedName("per_day_reports")
    val reports: List<WebformReportEntity>
)
