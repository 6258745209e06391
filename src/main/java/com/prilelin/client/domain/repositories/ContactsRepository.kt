/*
 * Defines the contract for contacts data: listing, searching and paging contacts; reading and
 * editing a single contact; and managing its tags, owner, privacy, avatar, reminders and files. It
 * also covers social profiles and signals, lead pipelines, duplicates and merging, card scanning
 * and live profiles. Every operation is asynchronous: results come as an RxJava Single, and
 * actions with no payload come as a Completable, so nothing runs until a caller subscribes. Some
 * reads come in two overloaded forms that differ in how the query is given, such as
 * findContactDuplicates and getContactOverdueActivities.
 */
package com.prilelin.client.domain.repositories

import com.prilelin.client.domain.entities.ActivityEntity
import com.prilelin.client.domain.entities.ActivityType
import com.prilelin.client.domain.entities.AttachmentEntity
import com.prilelin.client.domain.entities.ContactEntity
import com.prilelin.client.domain.entities.ContactTabEntity
import com.prilelin.client.domain.entities.ContactType
import com.prilelin.client.domain.entities.ContactsColumnEntity
import com.prilelin.client.domain.entities.ContactsFilterEntity
import com.prilelin.client.domain.entities.ContactsMatchRuleType
import com.prilelin.client.domain.entities.ContactsMetaDataEntity
import com.prilelin.client.domain.entities.ContactsPipelineEntity
import com.prilelin.client.domain.entities.ContactsSearchEntity
import com.prilelin.client.domain.entities.DataFieldMemberEntity
import com.prilelin.client.domain.entities.DirectionType
import com.prilelin.client.domain.entities.DossierEntity
import com.prilelin.client.domain.entities.FieldEntity
import com.prilelin.client.domain.entities.FileEntity
import com.prilelin.client.domain.entities.FreetextQueryEntity
import com.prilelin.client.domain.entities.PrivacyType
import com.prilelin.client.domain.entities.ProceedingsPagingEntity
import com.prilelin.client.domain.entities.RelatedContactEntity
import com.prilelin.client.domain.entities.ReminderEntity
import com.prilelin.client.domain.entities.SocialNetworkProfilesEntity
import com.prilelin.client.domain.entities.SocialNetworksType
import com.prilelin.client.domain.entities.SocialProfileEntity
import com.prilelin.client.domain.entities.SocialProfilesEntity
import com.prilelin.client.domain.entities.SocialSignalEntity
import com.prilelin.client.domain.entities.SocialSignalFilterType
import com.prilelin.client.domain.entities.SortType
import com.prilelin.client.domain.entities.SummaryEntity
import com.prilelin.client.domain.entities.TagEntity
import com.prilelin.client.domain.entities.UserEntity
import com.prilelin.client.domain.entities.UsersGroupEntity
import com.prilelin.client.domain.entities.WorkflowLeadsDataEntity
import com.prilelin.client.domain.entities.WorkflowPipelineEntity

import io.reactivex.Completable
import io.reactivex.Single

import okhttp3.ResponseBody

interface ContactsRepository {
    fun getContactsTags(): Single<List<TagEntity>>
    /**
     * Only contactId, limit and activityTypes are required. directionType, completed, nextId and
     * nextTimestamp default to null, so callers may leave them out. Kotlin applies default values
     * declared on an interface member to every implementation, and an override may not declare its
     * own defaults.
     */
    fun getContactProceedings(
        contactId: String,
        limit: Int,
        activityTypes: List<String>,
        directionType: DirectionType? = null,
        completed: Boolean? = null,
        nextId: String? = null,
        nextTimestamp: String? = null
    ): Single<ProceedingsPagingEntity>

    fun getContactFiles(contactId: String): Single<List<FileEntity>>
    /**
     * requireEmail and fullContact are both required flags, and the result holds
     * RelatedContactEntity values, not full ContactEntity values.
     */
    fun getContactsSuggestions(
        query: String,
        requireEmail: Boolean,
        fullContact: Boolean
    ): Single<List<RelatedContactEntity>>

    /**
     * Overloaded: this form looks up duplicates by an existing contact id, while the next form
     * takes a type string and a map of field lists.
     */
    fun findContactDuplicates(contactId: String): Single<List<ContactEntity>>
    fun findContactDuplicates(type: String, fields: Map<String, List<FieldEntity>>): Single<List<ContactEntity>>
    fun getContactsCompanySuggestions(query: String): Single<List<RelatedContactEntity>>
    fun getContactsEmailsSuggestions(query: String): Single<List<RelatedContactEntity>>
    fun attachContactFile(contactId: String, attachment: AttachmentEntity): Completable
    fun setLastViewedContact(contactId: String): Completable
    fun getContactOverdueActivities(contactId: String, limit: Int): Single<List<ActivityEntity>>
    fun getContactPipelines(contactId: String): Single<List<WorkflowPipelineEntity>>
    fun updateContactTags(contactId: String, tags: List<TagEntity>): Completable
    /**
     * Pages by page number and perPage size. searchQuery is passed as a separate string beside the
     * filter.
     */
    fun getContacts(
        filter: ContactsFilterEntity,
        searchQuery: String,
        page: Int,
        perPage: Int
    ): Single<List<ContactEntity>>

    fun getContactsPipelines(): Single<List<ContactsPipelineEntity>>
    /**
     * Pages by page and perPage, sorts by sortType, and narrows by the assignee and tag lists. The
     * stage is identified by both pipelineId and stageId.
     */
    fun getStageLeads(
        pipelineId: String,
        stageId: String,
        page: Int,
        perPage: Int,
        sortType: SortType,
        assignedTo: List<UserEntity>,
        tags: List<TagEntity>
    ): Single<List<ContactEntity>>

    /**
     * Takes perPage and limit as separate values, plus a stuck flag, and emits
     * WorkflowLeadsDataEntity values rather than plain contacts.
     */
    fun getWorkflowLeads(
        pipelineId: String,
        page: Int,
        perPage: Int,
        limit: Int,
        sortType: SortType,
        assignedTo: List<UserEntity>,
        tags: List<TagEntity>,
        stuck: Boolean
    ): Single<List<WorkflowLeadsDataEntity>>

    fun updateShareViaPromotionVisibility(visible: Boolean): Completable
    fun getContactsColumns(): Single<List<ContactsColumnEntity>>
    fun getContactsByIds(contactIds: List<String>): Single<List<ContactEntity>>
    fun updateContactImportance(contactId: String, isImportant: Boolean): Completable
    fun updateContactLeadFields(contactId: String, fieldName: String, fieldValue: String): Completable
    /**
     * ownerId is nullable, so the call can be made with no owner.
     */
    fun updateContactOwner(contactId: String, ownerId: String?): Completable
    fun checkAsLastViewed(contactId: String): Completable
    /**
     * Accepts one network and profile pair. declineSocialProfiles takes a list of networks, each
     * with several profiles, while declineSocialProfile and cancelDecliningSocialProfile each take
     * a single pair.
     */
    fun acceptSocialProfiles(
        contactId: String,
        profile: Pair<SocialNetworksType, SocialProfileEntity>
    ): Completable

    fun declineSocialProfiles(
        contactId: String,
        profiles: List<Pair<SocialNetworksType, List<SocialProfileEntity>>>
    ): Completable

    fun declineSocialProfile(
        contactId: String,
        profile: Pair<SocialNetworksType, SocialProfileEntity>
    ): Completable

    fun cancelDecliningSocialProfile(
        contactId: String,
        profile: Pair<SocialNetworksType, SocialProfileEntity>
    ): Completable

    /**
     * Both updateContact and createContact take fields as DataFieldMemberEntity lists and emit the
     * resulting ContactEntity. createContact also needs a ContactType and a nullable fileId.
     */
    fun updateContact(contactId: String, fields: List<DataFieldMemberEntity>): Single<ContactEntity>
    fun createContact(
        contactType: ContactType,
        fields: List<DataFieldMemberEntity>,
        fileId: String?
    ): Single<ContactEntity>

    fun getSuggestedSocialProfiles(contactId: String): Single<SocialProfilesEntity?>
    fun getContact(contactId: String): Single<ContactEntity>
    fun getSocialNetworkProfiles(contactId: String): Single<SocialNetworkProfilesEntity>
    /**
     * avatarAttachmentId and avatarUrl are both nullable, and the call emits a string.
     */
    fun updateContactAvatar(
        contactId: String,
        avatarAttachmentId: String?,
        avatarUrl: String?
    ): Single<String>

    fun removeContactAvatar(contactId: String): Completable
    fun deleteContact(contactId: String): Completable
    /**
     * Emits the raw OkHttp ResponseBody that FileRepository.shareVcard and saveVcardToPhoneBook
     * accept. A ResponseBody holds an open resource and must be consumed or closed exactly once.
     */
    fun getContactVcard(contactId: String): Single<ResponseBody>
    /**
     * Sets privacy as a PrivacyType together with the users and groups it covers, and emits the
     * updated contact.
     */
    fun updateContactPrivacy(
        contactId: String,
        privacyType: PrivacyType,
        users: List<UserEntity>,
        groups: List<UsersGroupEntity>
    ): Single<ContactEntity>

    fun getContactSummary(contactId: String): Single<SummaryEntity>
    /**
     * Overload of the earlier getContactOverdueActivities that adds a list of ActivityType values,
     * whereas getContactProceedings takes its types as strings.
     */
    fun getContactOverdueActivities(
        contactId: String,
        limit: Int,
        activityTypes: List<ActivityType>
    ): Single<List<ActivityEntity>>

    fun getContactFileUrl(contactId: String, fileId: String): Single<String?>
    fun getContactsFields(): Single<List<ContactTabEntity>>
    /**
     * Matches by matchRule using a nullable email, first name and last name, with the results
     * paged and sorted.
     */
    fun getResponseExistingContacts(
        matchRule: ContactsMatchRuleType,
        email: String?,
        firstName: String?,
        lastName: String?,
        page: Int,
        perPage: Int,
        sortType: SortType
    ): Single<List<ContactEntity>>

    fun getContactSocialSignals(
        contactId: String,
        filterType: SocialSignalFilterType,
        page: Int,
        perPage: Int
    ): Single<List<SocialSignalEntity>>

    fun getCompanyContacts(companyName: String, page: Int, perPage: Int): Single<List<ContactEntity>>
    /**
     * updateContactReminder takes only a period, while resetContactReminder also takes a date
     * string. Both emit the resulting ReminderEntity, and removeContactReminder clears the
     * reminder with no result.
     */
    fun updateContactReminder(contactId: String, period: Int): Single<ReminderEntity>
    fun resetContactReminder(
        contactId: String,
        period: Int,
        date: String
    ): Single<ReminderEntity>

    fun removeContactReminder(contactId: String): Completable
    /**
     * Card scanning is keyed by scanDataId. This call yields field lists grouped by a string key,
     * and createCardScanningContact builds a contact from member fields under the same id.
     */
    fun getCardScanningFields(scanDataId: String): Single<Map<String, List<FieldEntity>>>
    fun createCardScanningContact(
        scanDataId: String,
        fields: List<DataFieldMemberEntity>
    ): Single<ContactEntity>

    /**
     * Takes the same type string and field map as the second findContactDuplicates. The next two
     * calls give a free-text variant and a social network profile variant.
     */
    fun getLiveProfile(
        type: String,
        fields: Map<String, List<FieldEntity>>
    ): Single<DossierEntity?>

    fun getLiveProfileFreetext(socialProfileLink: String): Single<FreetextQueryEntity>
    fun getLiveProfileSocialNetworkProfiles(
        type: String,
        fields: Map<String, List<FieldEntity>>
    ): Single<SocialNetworkProfilesEntity>

    fun getShareViaPromotionVisibility(): Single<Boolean>
    fun getContactsSavedSearches(): Single<List<ContactsSearchEntity>>
    fun getContactsMetadata(): Single<ContactsMetaDataEntity>
    /**
     * Takes a primary contact id and the ids to merge into it, and emits a single ContactEntity.
     */
    fun mergeContactDuplicates(
        primaryContactId: String,
        contactIds: List<String>
    ): Single<ContactEntity>
}
