/*
 * Lists every navigation request a contact screen can raise, each subclass carrying just the data
 * its destination needs: a whole ContactEntity, only an id, or nothing. The class is sealed, so a
 * `when` expression over it must cover every subclass, and adding one here stops such handlers
 * compiling until they handle it. Most subclasses also carry an outEventId string, which is passed
 * along unchanged.
 */
package com.prilelin.client.features.contact

import com.prilelin.client.common.navigation.NavigationEvent
import com.prilelin.client.domain.entities.ActivityType
import com.prilelin.client.domain.entities.ContactCompanyEntity
import com.prilelin.client.domain.entities.ContactEntity
import com.prilelin.client.domain.entities.PrivacyEntity
import com.prilelin.client.domain.entities.TagEntity
import com.prilelin.client.domain.entities.WorkflowPipelineEntity

/**
 * Subclasses are plain classes rather than data classes, so two events with identical fields are
 * still unequal and have no generated copy or toString.
 */
sealed class ContactNavigationEvent : NavigationEvent {

    class WorkflowFieldsClicked(val contact: ContactEntity, val workflow: WorkflowPipelineEntity, val outEventId: String): ContactNavigationEvent()
    /**
     * Unlike EditActivityClicked, this event also carries the contact, which may be null, so
     * receivers must handle a missing contact.
     */
    class ShowActivityClicked(val activityId: String, val nestedActivityId: String, val activityType: ActivityType, val contact: ContactEntity?, val outEventId: String): ContactNavigationEvent()
    class EditActivityClicked(val activityId: String, val nestedActivityId: String, val activityType: ActivityType, val outEventId: String): ContactNavigationEvent()
    class ConvertWorkflowToDealClicked(val contact: ContactEntity, val outEventId: String): ContactNavigationEvent()
    /**
     * phoneNumber is nullable, so a call can be requested without any number chosen.
     */
    class AddCallClicked(val contact: ContactEntity, val phoneNumber: String?, val outEventId: String): ContactNavigationEvent()
    class AddNoteClicked(val contact: ContactEntity, val outEventId: String): ContactNavigationEvent()
    class AddMessageClicked(val contact: ContactEntity, val outEventId: String): ContactNavigationEvent()
    class SendEmailClicked(val email: String): ContactNavigationEvent()
    class AddDealClicked(val contact: ContactEntity, val outEventId: String): ContactNavigationEvent()
    class AddEventClicked(val contact: ContactEntity, val outEventId: String): ContactNavigationEvent()
    /**
     * The completion flag and the optional description are handed over as initial values for the
     * new task.
     */
    class AddTaskClicked(val contact: ContactEntity, val isCompleted: Boolean, val description: String?, val outEventId: String): ContactNavigationEvent()
    class AddCustomActivityClicked(val contact: ContactEntity, val typeId: String, val isCompleted: Boolean, val outEventId: String): ContactNavigationEvent()
    class LickedContactsClicked(val companyName: String): ContactNavigationEvent()
    class CompanyInfoClicked(val companies: List<ContactCompanyEntity>): ContactNavigationEvent()
    class EditTagsClicked(val contactId: String, val tags: List<TagEntity>, val outEventId: String): ContactNavigationEvent()
    class CompanyClicked(val companyContactId: String, val outEventId: String): ContactNavigationEvent()
    class EditContactClicked(val contact: ContactEntity, val pipelineId: String?, val outEventId: String): ContactNavigationEvent()
    class FilesClicked(val contactId: String): ContactNavigationEvent()
    class BioClicked(val contact: ContactEntity): ContactNavigationEvent()
    class ContactInfoClicked(val contactId: String, val outEventId: String): ContactNavigationEvent()
    class SocialInfoClicked(val contactId: String, val outEventId: String): ContactNavigationEvent()
    /**
     * Both ownerId and privacy may be null, and the receiver must cope with either one absent.
     */
    class CustomPrivacyClicked(val contactId: String, val ownerId: String?, val privacy: PrivacyEntity?, val outEventId: String): ContactNavigationEvent()
    class CustomStayInTouchClicked(val outEventId: String): ContactNavigationEvent()
    class WorkflowsClicked(val contact: ContactEntity, val outEventId: String): ContactNavigationEvent()
    class ReplyMessageClicked(val messageId: String): ContactNavigationEvent()
    class ReplyAllMessageClicked(val messageId: String): ContactNavigationEvent()
    class ForwardMessageClicked(val messageId: String): ContactNavigationEvent()
    class InteractionsClicked(val contact: ContactEntity, val outEventId: String): ContactNavigationEvent()
    /**
     * Data-free events are singleton objects, so one shared instance is reused and equality checks
     * work by identity.
     */
    object DeleteContactClicked: ContactNavigationEvent()
    object BackClicked: ContactNavigationEvent()
}
