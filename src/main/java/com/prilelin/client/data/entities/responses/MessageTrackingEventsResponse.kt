/*
 * Wraps one EmailTrackingReportEntity under the field report.
 */
package com.prilelin.client.data.entities.responses

import com.prilelin.client.domain.entities.EmailTrackingReportEntity

data class MessageTrackingEventsResponse(
    val report: EmailTrackingReportEntity
)
