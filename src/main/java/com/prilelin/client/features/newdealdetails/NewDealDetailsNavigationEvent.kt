/*
 * Defines the closed set of navigation requests the new-deal details screen can raise, each case
 * carrying only the identifiers and entities its destination needs. Because the class is sealed
 * and implements NavigationEvent, a handler can match it with an exhaustive when, and adding a
 * case without a branch fails to compile. Most cases also pass an outEventId string with their
 * payload.
 */
package com.prilelin.client.features.newdealdetails

import com.prilelin.client.common.navigation.NavigationEvent
import com.prilelin.client.domain.entities.ActivityType
import com.prilelin.client.domain.entities.NewDealEntity
import com.prilelin.client.domain.entities.NewDealRelatedContactEntity
import com.prilelin.client.domain.entities.RelatedContactEntity
import com.prilelin.client.domain.entities.TagEntity

sealed class NewDealDetailsNavigationEvent: NavigationEvent {
    /**
     * A singleton object because going back needs no payload; it, ChangeLogClicked and
     * SendEmailClicked are the only cases without an outEventId.
     */
    object BackClicked : NewDealDetailsNavigationEvent()
    class ChangeLogClicked(val activityId: String, val deal: NewDealEntity) : NewDealDetailsNavigationEvent()
    class InteractionsClicked(val deal: NewDealEntity,  val outEventId:String) : NewDealDetailsNavigationEvent()
    /**
     * inEventId is nullable, so the receiver must cope with its absence, unlike activityId and
     * outEventId.
     */
    class EditClicked(val activityId: String, val outEventId: String, val inEventId: String?) : NewDealDetailsNavigationEvent()
    /**
     * Has exactly the same fields as ShowActivityClicked, so only the case type tells the handler
     * whether to edit or just show the activity; deal and note may be null.
     */
    class EditActivityClicked(val activityId: String,
                              val nestedActivityId:String,
                              val activityType: ActivityType,
                              val deal: NewDealEntity?, val note: String?, val outEventId: String) : NewDealDetailsNavigationEvent()
    class ShowActivityClicked(val activityId: String,
                              val nestedActivityId:String,
                              val activityType: ActivityType,
                              val deal: NewDealEntity?, val note: String?, val outEventId: String) : NewDealDetailsNavigationEvent()
    class EditTagsClicked(val dealId: String, val tags: List<TagEntity>, val outEventId: String) : NewDealDetailsNavigationEvent()
    class AddNoteClicked(val deal: NewDealEntity,  val outEventId: String) : NewDealDetailsNavigationEvent()
    class AddMessageClicked(val deal: NewDealEntity,  val outEventId: String) : NewDealDetailsNavigationEvent()
    class ShowContactClicked(val contactId: String,  val outEventId: String) : NewDealDetailsNavigationEvent()
    /**
     * phoneNumber may be null, so the handler cannot assume a number to dial.
     */
    class AddCallClicked(val deal: NewDealEntity,  val phoneNumber: String?, val outEventId: String) : NewDealDetailsNavigationEvent()
    class DataFieldsClicked(
        val activityId: String,
        val outEventId: String,
    ) : NewDealDetailsNavigationEvent()
    /**
     * isCompleted travels with typeId, as it does in AddTaskClicked.
     */
    class AddCustomActivityClicked(val deal: NewDealEntity, val typeId:String, val isCompleted:Boolean, val outEventId: String) : NewDealDetailsNavigationEvent()
    class SendEmailClicked(val email:String) : NewDealDetailsNavigationEvent()
    class ShowRelatedContactNoteClicked(val contact: NewDealRelatedContactEntity, val outEventId: String) : NewDealDetailsNavigationEvent()
    class AddTaskClicked(val deal: NewDealEntity, val isCompleted:Boolean, val description: String?, val outEventId: String) : NewDealDetailsNavigationEvent()
    class AddEventClicked(val deal: NewDealEntity,  val outEventId: String) : NewDealDetailsNavigationEvent()
    class AddRelatedContactClicked(val relatedContacts: List<RelatedContactEntity>, val outEventId: String) : NewDealDetailsNavigationEvent()
}
