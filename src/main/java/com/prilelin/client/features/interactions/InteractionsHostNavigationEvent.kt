/*
 * Defines the fixed set of navigation events the interactions host can emit, as a sealed class
 * implementing NavigationEvent so that a handler's when can be exhaustive. One object covers going
 * back. Each add action is a class carrying a contact and a deal, either of which may be null,
 * plus an outEventId string.
 */
package com.prilelin.client.features.interactions

import com.prilelin.client.common.navigation.NavigationEvent
import com.prilelin.client.domain.entities.ContactEntity
import com.prilelin.client.domain.entities.NewDealEntity

sealed class InteractionsHostNavigationEvent : NavigationEvent {

    /**
     * An object because it carries no data, so every back event is the same instance.
     */
    object BackClicked : InteractionsHostNavigationEvent()

    class AddCallClicked(val contact: ContactEntity?,
                         val deal: NewDealEntity?,
                         val outEventId: String
    ) : InteractionsHostNavigationEvent()

    class AddEventClicked(val contact: ContactEntity?,
                          val deal: NewDealEntity?,
                          val outEventId: String
    ) : InteractionsHostNavigationEvent()

    class AddTaskClicked(val contact: ContactEntity?,
                          val deal: NewDealEntity?,
                          val outEventId: String
    ) : InteractionsHostNavigationEvent()

    class AddNoteClicked(val contact: ContactEntity?,
                          val deal: NewDealEntity?,
                          val outEventId: String
    ) : InteractionsHostNavigationEvent()

    /**
     * Alone among the add events, it also takes a typeId string next to the shared contact, deal
     * and outEventId.
     */
    class AddCustomActivityClicked(val contact: ContactEntity?,
                         val deal: NewDealEntity?,
                         val typeId: String,
                         val outEventId: String
    ) : InteractionsHostNavigationEvent()


    class AddDealClicked(val contact: ContactEntity?,
                          val deal: NewDealEntity?,
                          val outEventId: String
    ) : InteractionsHostNavigationEvent()



}
