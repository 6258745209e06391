/*
 * Navigation events the today screen emits when a widget, activity or phone event is tapped, each
 * carrying an outgoing event id.
 */
package com.prilelin.client.features.agenda.today

import com.prilelin.client.common.navigation.NavigationEvent
import com.prilelin.client.domain.entities.ActivityEntity
import com.prilelin.client.domain.entities.EventEntity
import com.prilelin.client.domain.entities.TodayWidgetType
import com.prilelin.client.domain.entities.UserEntity

sealed class TodayNavigationEvent : NavigationEvent {
    /**
     * The user is nullable, so whoever handles this event must cope with a widget click that has
     * no user.
     */
    data class WidgetClicked(val type: TodayWidgetType, val user: UserEntity?, val outEventId: String) : TodayNavigationEvent()
    data class ShowActivityClicked(val activity: ActivityEntity, val outEventId: String) : TodayNavigationEvent()
    data class ShowPhoneEventClicked(val phoneEvent: EventEntity, val outEventId: String) : TodayNavigationEvent()
}
