/*
 * Response wrapper whose blocks list is read as TodayWidgetEntity items.
 */
package com.prilelin.client.data.entities.responses

import com.prilelin.client.domain.entities.TodayWidgetEntity

data class AgendaWidgetsResponse(

    val blocks: List<TodayWidgetEntity>
)
