package com.prilelin.client.domain.entities

import com.google.gson.annotations.SerializedName

/**
 * Top-level tracking report. Its event_flow JSON object holds the event list.
 */
data class EmailTrackingReportEntity(@SerializedName("event_flow")
                                     val eventFlow: EmailTrackingEventsEntity)
