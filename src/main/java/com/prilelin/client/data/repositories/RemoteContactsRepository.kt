/*
 * Implements the contacts repository on top of the web API. Most methods forward one call to the
 * backend and unwrap the response envelope into the list or field the caller needs. The search
 * methods build the JSON filter strings and sort keys that the contact list endpoint takes, based
 * on the filter category, saved search, tag, workflow or match rule. The create and update methods
 * fold a flat list of field entries into a map of FieldEntity lists keyed by field name. The only
 * local state is one SharedPreferences boolean for the share-via-promotion flag.
 */
package com.prilelin.client.data.repositories

import android.content.SharedPreferences

import com.google.gson.Gson
import com.prilelin.client.data.datasources.NimbleWebApi
import com.prilelin.client.data.entities.ProceedingsData
import com.prilelin.client.data.entities.requests.AcceptSocialNetworkProfilesRequest
import com.prilelin.client.data.entities.requests.AttachContactFileEntity
import com.prilelin.client.data.entities.requests.AttachContactFileRequest
import com.prilelin.client.data.entities.requests.CardScanningRequest
import com.prilelin.client.data.entities.requests.ContactDuplicatesRequest
import com.prilelin.client.data.entities.requests.CreateCardScanningContactRequest
import com.prilelin.client.data.entities.requests.CreateContactRequest
import com.prilelin.client.data.entities.requests.DeclineSocialNetworkProfilesRequest
import com.prilelin.client.data.entities.requests.FreetextQueryRequest
import com.prilelin.client.data.entities.requests.LiveProfileSummaryRequest
import com.prilelin.client.data.entities.requests.MergeContactDuplicatesRequest
import com.prilelin.client.data.entities.requests.RemoveContactReminderRequest
import com.prilelin.client.data.entities.requests.ResetContactReminderRequest
import com.prilelin.client.data.entities.requests.UpdateContactAvatarRequest
import com.prilelin.client.data.entities.requests.UpdateContactFieldsRequest
import com.prilelin.client.data.entities.requests.UpdateContactImportanceRequest
import com.prilelin.client.data.entities.requests.UpdateContactOwnerRequest
import com.prilelin.client.data.entities.requests.UpdateContactPrivacyRequest
import com.prilelin.client.data.entities.requests.UpdateContactReminderRequest
import com.prilelin.client.data.entities.requests.UpdateContactRequest
import com.prilelin.client.data.entities.requests.UpdateContactTagsRequest
import com.prilelin.client.data.mappers.leadTypeToString
import com.prilelin.client.data.mappers.mapStageLeadsQuery
import com.prilelin.client.data.mappers.mapWorkflowLeadsQuery
import com.prilelin.client.domain.entities.ActivityEntity
import com.prilelin.client.domain.entities.ActivityType
import com.prilelin.client.domain.entities.AttachmentEntity
import com.prilelin.client.domain.entities.ContactEntity
import com.prilelin.client.domain.entities.ContactTabEntity
import com.prilelin.client.domain.entities.ContactType
import com.prilelin.client.domain.entities.ContactsColumnEntity
import com.prilelin.client.domain.entities.ContactsFilterCategory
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
import com.prilelin.client.domain.entities.PrivacyEntity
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
import com.prilelin.client.domain.repositories.ContactsRepository

import io.reactivex.Completable
import io.reactivex.Single

import okhttp3.ResponseBody

/**
 * Gson is used to serialize request objects and to turn user text into quoted, escaped JSON string
 * literals before that text is spliced into hand-built query strings.
 */
class RemoteContactsRepository(private val backend: NimbleWebApi,
                               private val sharedPrefs: SharedPreferences,
                               private val gson: Gson
) : ContactsRepository {

    /**
     * Removed contacts come from their own endpoint, which takes only the search text and perPage,
     * so page is not used on that path. Every other category goes through the generic contact
     * query, which takes a JSON filter string and a sort key built below.
     */
    override fun getContacts(filter: ContactsFilterEntity, searchQuery: String, page: Int, perPage: Int): Single<List<ContactEntity>> {
        return if (filter.category == ContactsFilterCategory.RemovedContacts) {
            // An empty search string is sent as null instead of as an empty value.
            backend.getRemovedContacts(searchQuery.takeIf { it.isNotEmpty() }, perPage).map { it.contacts }
        } else {
            // Non-empty search text overrides the saved search, category, tag and workflow alike.
            // gson.toJson quotes and escapes the text, so `Ann "B"` becomes `"Ann \"B\""` and the
            // quote inside it cannot end the JSON literal early.
            val query: String? = if (searchQuery.isNotEmpty()) {
                "{\"and\":[{\"record type\":{\"is\":\"all\"}},{\"and\":[{\"and\":[{\"__any\":{\"starts_with\":${gson.toJson(searchQuery)}}}]}]}]}"
            } else {
                // With no search text, a saved search's own query takes precedence over the
                // category. AllContacts falls through to the plain query that matches every record
                // type.
                when {
                    filter.savedSearch != null -> filter.savedSearch!!.query
                    // Categories are tested before tag and workflow, so a filter that is both
                    // People and tagged gets the People query. Tag and workflow queries apply only
                    // when the category matches none of the listed values.
                    filter.category != ContactsFilterCategory.AllContacts -> {
                        when {
                            filter.category == ContactsFilterCategory.People -> "{\"and\":[{\"record type\":{\"is\":\"person\"}}]}"
                            filter.category == ContactsFilterCategory.Companies -> "{\"and\":[{\"record type\":{\"is\":\"company\"}}]}"
                            filter.category == ContactsFilterCategory.Important -> "{\"and\":[{\"importance_user\":{\"is\":\"true\"}},{\"record type\":{\"is\":\"all\"}}]}"
                            // These two categories share the unrestricted query and differ only in
                            // the sort key chosen below.
                            filter.category == ContactsFilterCategory.RecentlyAdded || filter.category == ContactsFilterCategory.RecentlyContacted -> "{\"and\":[{\"record type\":{\"is\":\"all\"}}]}"
                            // The tag name is escaped the same way as search text, so it is
                            // embedded as a valid JSON string.
                            filter.tag != null -> "{\"and\":[{\"record type\":{\"is\":\"all\"}},{\"and\":[{\"tag\":{\"is\":${gson.toJson(filter.tag!!.tagName)}}}]}]}"
                            // Matches contacts whose lead stage is active in the selected
                            // pipeline. The pipeline id is placed between literal quotes without
                            // escaping.
                            filter.workflow != null -> "{\"and\":[{\"record type\":{\"is\":\"all\"}},{\"or\":[{\"and\":[{\"lead_stage_status\":{\"is\":\"active\"}},{\"leads_pipeline\":{\"is\":\"${filter.workflow?.pipelineId}\"}}]}]}]}"
                            else -> {
                                // With no tag and no workflow, a category such as RecentlyViewed
                                // or StayInTouch either matches any active lead stage or sends a
                                // null query. With a null query, only the sort key below shapes
                                // the result.
                                if (filter.inAnyWorkflow)
                                    "{\"and\":[{\"record type\":{\"is\":\"all\"}},{\"or\":[{\"and\":[{\"lead_stage_status\":{\"is\":\"active\"}}]}]}]}"
                                else
                                    null
                            }
                        }
                    }
                    else -> "{\"and\":[{\"record type\":{\"is\":\"all\"}}]}"
                }
            }

            // The sort key follows the same precedence as the query: search text first, then saved
            // search, then category, then tag or workflow.
            val order = if (searchQuery.isNotEmpty()) {
                "name:asc"
            } else {
                when {
                    filter.savedSearch != null -> filter.savedSearch!!.sort
                    filter.category == ContactsFilterCategory.AllContacts -> "created:desc"
                    filter.category == ContactsFilterCategory.People || filter.category == ContactsFilterCategory.Companies -> "name:asc"
                    filter.category == ContactsFilterCategory.Important -> "name:asc"
                    // RecentlyViewed and StayInTouch get dedicated sort keys even though their
                    // query above can be null.
                    filter.category == ContactsFilterCategory.RecentlyViewed -> "recently viewed:asc"
                    filter.category == ContactsFilterCategory.RecentlyAdded -> "created:desc"
                    filter.category == ContactsFilterCategory.RecentlyContacted -> "company last contacted:desc"
                    filter.category == ContactsFilterCategory.StayInTouch -> "stay in touch:desc"
                    // Tag lists are sorted oldest first, whereas AllContacts and RecentlyAdded are
                    // sorted newest first.
                    filter.tag != null -> "created:asc"
                    filter.workflow != null || filter.inAnyWorkflow -> "name:asc"
                    else -> null
                }
            }

            backend.getContacts(query, order, page, perPage).map { it.resources }
        }
    }

    /**
     * Matches contacts whose current company equals the escaped name, sorted with the most
     * recently contacted first.
     */
    override fun getCompanyContacts(companyName: String, page: Int, perPage: Int): Single<List<ContactEntity>> {
        val query: String? = "{\"and\":[{\"or\":[{\"current_company\":{\"is\":${gson.toJson(companyName)}}}]},{\"record type\":{\"is\":\"all\"}}]}"

        return backend.getContacts(query, "company last contacted:desc", page, perPage).map { it.resources }
    }

    /**
     * fullContact selects a different endpoint whose contacts must be wrapped into
     * RelatedContactEntity. The other endpoint already returns related contacts.
     */
    override fun getContactsSuggestions(query: String, requireEmail: Boolean, fullContact: Boolean): Single<List<RelatedContactEntity>> {
        return if (fullContact) {
            backend.getFullContactsSuggestions(query, requireEmail)
                .map { it.contacts.map { contact -> RelatedContactEntity(contact) } }
        } else {
            backend.getContactsSuggestions(query, requireEmail).map { it.contacts }
        }
    }

    /**
     * Each email suggestion is flattened to an id, full name and email. A missing id becomes an
     * empty string instead of null.
     */
    override fun getContactsEmailsSuggestions(query: String): Single<List<RelatedContactEntity>> {
        return backend.getContactsEmailsSuggestions(query).map { it.suggestions.map { suggestion ->
            RelatedContactEntity(suggestion.details.id.orEmpty(), suggestion.fullName, suggestion.email)
        } }
    }

    override fun getContactsCompanySuggestions(query: String): Single<List<RelatedContactEntity>> {
        return backend.getContactsCompanySuggestions(query).map { it.contacts }
    }

    /**
     * Tags are sorted by name in the repository. sortedBy places tags with a null name before all
     * named ones.
     */
    override fun getContactsTags(): Single<List<TagEntity>> {
        return backend.getContactsTags().map { it.tags.sortedBy { tag -> tag.tagName } }
    }

    override fun getContactsSavedSearches(): Single<List<ContactsSearchEntity>> {
        return backend.getContactsSavedSearches().map { it.resources }
    }

    override fun getContactsMetadata(): Single<ContactsMetaDataEntity> = backend.getContactsMetadata()

    /**
     * first() throws when resources is empty. Because it runs inside map, the Single emits that
     * exception as an error instead of a value.
     */
    override fun getContact(contactId: String): Single<ContactEntity> = backend.getContact(contactId).map { it.resources.first() }
    override fun getContactsByIds(contactIds: List<String>): Single<List<ContactEntity>> {
        // joinToString's default separator is ", ", so ids a and b are sent as "a, b". The
        // activity-type list further down uses "," without a space.
        return backend.getContactsByIds(contactIds.joinToString()).map { it.resources }
    }

    override fun setLastViewedContact(contactId: String): Completable {
        return backend.setLastViewedContact(contactId)
    }

    /**
     * The contact, dossier and smart summary parts of the reply are combined into one
     * SummaryEntity.
     */
    override fun getContactSummary(contactId: String): Single<SummaryEntity> {
        return backend.getContactSummary(contactId).map { SummaryEntity(it.contact, it.dossier, it.smartSummary) }
    }

    override fun getContactsFields(): Single<List<ContactTabEntity>> {
        return backend.getContactsFields().map { it.tabs }
    }

    override fun getContactOverdueActivities(contactId: String, limit: Int): Single<List<ActivityEntity>> {
        return backend.getContactOverdueActivities(contactId, limit).map { it.activities }
    }

    override fun getContactOverdueActivities(contactId: String, limit: Int, activityTypes: List<ActivityType>): Single<List<ActivityEntity>> {
        // Each ActivityType is rendered with its toString and joined with bare commas, for example
        // "call,email".
        return backend.getContactOverdueActivities(contactId, limit, activityTypes.joinToString(separator = ",")).map { it.activities }
    }

    override fun getContactProceedings(contactId: String, limit: Int, activityTypes: List<String>, directionType: DirectionType?, completed: Boolean?, nextId: String?, nextTimestamp: String?): Single<ProceedingsPagingEntity> {
        // The paging and filter arguments are bundled unchanged into ProceedingsData. Null
        // direction, completion flag and next markers are passed as null.
        return backend.getContactProceedings(contactId, ProceedingsData(limit, activityTypes, directionType, completed, nextId, nextTimestamp))
    }

    override fun getSuggestedSocialProfiles(contactId: String): Single<SocialProfilesEntity?> {
        // Calls the same endpoint as getSocialNetworkProfiles but keeps only the fuzzy part, which
        // can be null.
        return backend.getContactSocialNetworkProfiles(contactId).map { it.fuzzy }
    }

    override fun acceptSocialProfiles(contactId: String, profile: Pair<SocialNetworksType, SocialProfileEntity>): Completable {
        // The request maps the network type's toString to a one-element list holding the profile
        // id. A null id is sent as an empty string.
        return backend.acceptContactSocialNetworkProfiles(contactId, AcceptSocialNetworkProfilesRequest(mapOf(profile.first.toString() to listOf(profile.second.profileId.orEmpty())))
        )
    }

    override fun declineSocialProfile(contactId: String, profile: Pair<SocialNetworksType, SocialProfileEntity>): Completable {
        return backend.declineContactSocialNetworkProfiles(contactId, DeclineSocialNetworkProfilesRequest(mapOf(profile.first.toString() to listOf(profile.second.profileId.orEmpty()))))
    }

    override fun declineSocialProfiles(contactId: String, profiles: List<Pair<SocialNetworksType, List<SocialProfileEntity>>>): Completable {
        // associate keeps the last pair when two pairs share a network type, so the ids from an
        // earlier pair with the same type are dropped.
        return backend.declineContactSocialNetworkProfiles(contactId, DeclineSocialNetworkProfilesRequest(profiles.associate { it.first.toString() to it.second.map {profile -> profile.profileId.orEmpty() } }))
    }

    override fun cancelDecliningSocialProfile(contactId: String, profile: Pair<SocialNetworksType, SocialProfileEntity>): Completable {
        // Cancelling a decline reuses the decline request type, with the same network-to-ids shape
        // as the single decline above.
        return backend.cancelDecliningContactSocialNetworkProfiles(contactId, DeclineSocialNetworkProfilesRequest(mapOf(profile.first.toString() to listOf(profile.second.profileId.orEmpty()))))
    }

    override fun getSocialNetworkProfiles(contactId: String): Single<SocialNetworkProfilesEntity> {
        return backend.getContactSocialNetworkProfiles(contactId)
    }

    override fun getContactSocialSignals(contactId: String, filterType: SocialSignalFilterType, page: Int, perPage: Int): Single<List<SocialSignalEntity>> {
        // Named arguments keep filter, page and perPage in the backend's expected positions.
        return backend.getContactSocialSignals(contactId, filterType = filterType, page = page, perPage = perPage).map { it.resources }
    }

    override fun checkAsLastViewed(contactId: String): Completable {
        return backend.checkAsLastViewed(contactId)
    }

    override fun updateContactPrivacy(contactId: String, privacyType: PrivacyType, users: List<UserEntity>, groups: List<UsersGroupEntity>): Single<ContactEntity> {
        return backend.updateContactPrivacy(contactId, UpdateContactPrivacyRequest(PrivacyEntity(privacyType, users, groups)))
    }

    override fun updateContactOwner(contactId: String, ownerId: String?): Completable {
        return backend.updateContactOwner(contactId, UpdateContactOwnerRequest(ownerId))
    }

    override fun updateContactReminder(contactId: String, period: Int): Single<ReminderEntity> {
        // The contact id is sent both as the path argument and inside the request body, together
        // with the period.
        return backend.updateContactReminder(contactId, UpdateContactReminderRequest(contactId, period))
    }

    override fun resetContactReminder(contactId: String, period: Int, date: String): Single<ReminderEntity> {
        // Like the update above, but the request also carries the given date string.
        return backend.resetContactReminder(contactId, ResetContactReminderRequest(contactId, period, date))
    }

    override fun removeContactReminder(contactId: String): Completable {
        // The backend takes a list of contact ids, so the single id is wrapped in a one-element
        // list.
        return backend.removeContactReminder(RemoveContactReminderRequest(listOf(contactId)))
    }

    override fun updateContactImportance(contactId: String, isImportant: Boolean): Completable {
        // Uses the same list-of-ids shape as reminder removal, paired with the importance flag.
        return backend.updateContactImportance(UpdateContactImportanceRequest(listOf(contactId), isImportant))
    }

    override fun updateContactLeadFields(contactId: String, fieldName: String, fieldValue: String): Completable {
        // The field value is sent in a FieldEntity with empty name and modifier, keyed by
        // fieldName. The updated contact in the reply is discarded by ignoreElement.
        return backend.updateContactFields(contactId, UpdateContactFieldsRequest(contactId, mapOf(fieldName to listOf(FieldEntity("", "", fieldValue))))).ignoreElement()
    }

    override fun updateContactTags(contactId: String, tags: List<TagEntity>): Completable {
        // Only tag names are sent. A tag with a null name is sent as an empty string.
        return backend.updateContactTags(contactId, UpdateContactTagsRequest(tags.map { it.tagName.orEmpty() }))
    }

    override fun getContactVcard(contactId: String): Single<ResponseBody> {
        // The raw HTTP response is unwrapped to its body.
        return backend.getContactVcard(contactId).map { it.body() }
    }

    override fun deleteContact(contactId: String): Completable {
        return backend.deleteContact(contactId)
    }

    /**
     * Only field names with at least one entry whose first value is non-empty become map keys.
     * Each key's list holds the placeholder fields from getEmptyContactInfoFields, followed by
     * every same-named entry that is not removed, not an empty group and has a non-empty value.
     * For example, two email entries "a@x" and "b@y" give one "email" key with both. Repeated
     * names rebuild the same list, so associate's last-wins rule changes nothing.
     */
    override fun createContact(contactType: ContactType, fields: List<DataFieldMemberEntity>, fileId: String?): Single<ContactEntity> {
        val contactFields = fields.filter { !it.value?.firstOrNull().isNullOrEmpty() }
                .associate { field ->
                    val contactFields = ContactEntity.getEmptyContactInfoFields(field.name) + fields.filter { it.name == field.name && !it.isRemoved && !it.isEmptyGroup && !it.value?.firstOrNull().isNullOrEmpty() }
                            .map { FieldEntity(it.name, it.modifier, it.value?.firstOrNull(), isPrimary = it.isPrimary || !it.primaryValue.isNullOrEmpty() && it.primaryValue == it.value?.firstOrNull()) }
                    field.name to contactFields
                }
        // The optional file id becomes a one-element list, or null when absent.
        return backend.createContact(CreateContactRequest(fields = contactFields, recordType = contactType, fileIds = fileId?.let { listOf(it) }))
    }

    /**
     * Unlike creation, a first value that is an empty string still makes its name a key, so a
     * cleared field is sent instead of being omitted. The list holds the placeholders, then each
     * removed entry as a FieldEntity with a null value, then the kept entries. Kept entries are
     * newly added multi-value entries with non-empty text, or any other non-removed,
     * non-empty-group entry with a non-null value.
     */
    override fun updateContact(contactId: String, fields: List<DataFieldMemberEntity>): Single<ContactEntity> {
        val contactFields = fields.filter { it.value?.firstOrNull() != null }
                .associate { field ->
                    val contactFields = ContactEntity.getEmptyContactInfoFields(field.name) + fields.filter { it.isRemoved && it.name == field.name }
                            .map { FieldEntity(it.name, it.modifier, null) } + fields.filter {
                            (if (it.multiples && it.isAdded && !it.isRemoved) it.name == field.name && it.value?.firstOrNull()?.isNotEmpty() == true else it.name == field.name && !it.isRemoved && !it.isEmptyGroup && it.value?.firstOrNull() != null)
                    }
                            .map {
                                // An empty value is sent as null. For example, a phone edited to
                                // "" becomes FieldEntity(phone, modifier, null), the same value a
                                // removed entry gets.
                                FieldEntity(it.name, it.modifier, it.value?.firstOrNull()?.takeIf { value -> value.isNotEmpty() }, isPrimary = it.isPrimary || !it.primaryValue.isNullOrEmpty() && it.primaryValue == it.value?.firstOrNull())
                            }
                    field.name to contactFields
                }
        return backend.updateContact(contactId, UpdateContactRequest(contactId, contactFields))
    }

    override fun updateContactAvatar(contactId: String, avatarAttachmentId: String?, avatarUrl: String?): Single<String> {
        // Only the avatar URL from the reply is returned.
        return backend.updateContactAvatar(contactId, UpdateContactAvatarRequest(avatarAttachmentId, avatarUrl)).map { it.avatarUrl }
    }

    override fun removeContactAvatar(contactId: String): Completable {
        return backend.removeContactAvatar(contactId)
    }

    override fun getLiveProfile(type: String, fields: Map<String, List<FieldEntity>>): Single<DossierEntity?> {
        // The request is serialized to a JSON string before it is passed to the backend. The
        // dossier in the reply can be null.
        return backend.getLiveProfileSummary(gson.toJson(LiveProfileSummaryRequest(type, fields))).map { it.dossier }
    }

    override fun getLiveProfileFreetext(socialProfileLink: String): Single<FreetextQueryEntity> {
        return backend.getLiveProfileFreetext(FreetextQueryRequest(socialProfileLink)).map { it.freetextQuery }
    }

    override fun getLiveProfileSocialNetworkProfiles(type: String, fields: Map<String, List<FieldEntity>>): Single<SocialNetworkProfilesEntity> {
        // The field map is passed as a JSON string, with the type as a separate argument.
        return backend.getLiveProfileSocialNetworkProfiles(type, gson.toJson(fields))
    }

    override fun findContactDuplicates(contactId: String): Single<List<ContactEntity>> {
        // Each duplicate record is reduced to its contact, and any other data in the record is
        // dropped.
        return backend.findContactDuplicates(contactId).map { it.duplicates.map { duplicates -> duplicates.contact } }
    }

    override fun findContactDuplicates(type: String, fields: Map<String, List<FieldEntity>>): Single<List<ContactEntity>> {
        // Same unwrapping as above, but the lookup is by type and field values instead of by an
        // existing contact id.
        return backend.findContactDuplicates(ContactDuplicatesRequest(type, fields))
                .map { it.duplicates.map { suggestion -> suggestion.contact } }
    }

    override fun mergeContactDuplicates(primaryContactId: String, contactIds: List<String>): Single<ContactEntity> {
        // The surviving contact id goes in the path, and the ids to merge into it go in the body.
        return backend.mergeContactDuplicates(primaryContactId, MergeContactDuplicatesRequest(contactIds))
    }

    override fun getContactFiles(contactId: String): Single<List<FileEntity>> {
        return backend.getContactFiles(contactId).map { it.files }
    }

    override fun getContactFileUrl(contactId: String, fileId: String): Single<String?> {
        return backend.getContactFileUrl(contactId, fileId).map { it.url }
    }

    override fun attachContactFile(contactId: String, attachment: AttachmentEntity): Completable {
        // A single attachment is wrapped as a one-element list of name, data id and size in bytes.
        return backend.attachContactFile(
                contactId,
                AttachContactFileRequest(
                        listOf(
                                AttachContactFileEntity(
                                        attachment.name,
                                        attachment.dataId,
                                        attachment.fileSizeByte
                                )
                        )
                )
        )
    }

    /**
     * These three lookups unwrap one list from the response envelope without further processing.
     */
    override fun getContactsPipelines(): Single<List<ContactsPipelineEntity>> = backend.getContactsPipelines().map { it.pipelines }

    override fun getContactPipelines(contactId: String): Single<List<WorkflowPipelineEntity>> = backend.getContactPipelines(contactId).map { it.pipelines }

    override fun getContactsColumns(): Single<List<ContactsColumnEntity>> = backend.getContactsColumns().map { it.columns }

    override fun getShareViaPromotionVisibility(): Single<Boolean> {
        // The preference is read on each subscription, not when the Single is created. It defaults
        // to true when never saved, and nothing is emitted if the subscriber has already disposed.
        return Single.create {
            it.takeIf { !it.isDisposed }?.onSuccess(sharedPrefs.getBoolean(KEY_SHARE_VIA_PROMOTION_VISIBILITY, true))
        }
    }

    override fun updateShareViaPromotionVisibility(visible: Boolean): Completable {
        return Completable.create {
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so a later read sees the new value before the write finishes.
            sharedPrefs.edit().putBoolean(KEY_SHARE_VIA_PROMOTION_VISIBILITY, visible).apply()
            it.takeIf { !it.isDisposed }?.onComplete()
        }
    }

    /**
     * Stages that are unavailable or final are removed from the reply. Page, perPage, limit and
     * the stuck flag are passed through unchanged.
     */
    override fun getWorkflowLeads(pipelineId: String, page: Int, perPage: Int, limit: Int, sortType: SortType, assignedTo: List<UserEntity>, tags: List<TagEntity>, stuck: Boolean): Single<List<WorkflowLeadsDataEntity>> =
            backend.getWorkflowLeads(pipelineId, page, perPage, limit, mapWorkflowLeadsQuery(assignedTo, tags), sortType.leadTypeToString(pipelineId), stuck)
                    .map { it.stages.filter { stage -> stage.stage.isAvailable && !stage.stage.isFinal() } }

    /**
     * Stage leads come from the generic contact query, using a stage-specific filter and the lead
     * sort key for the pipeline.
     */
    override fun getStageLeads(pipelineId: String, stageId: String, page: Int, perPage: Int, sortType: SortType, assignedTo: List<UserEntity>, tags: List<TagEntity>): Single<List<ContactEntity>> =
            backend.getContacts(mapStageLeadsQuery(stageId, assignedTo, tags), sortType.leadTypeToString(pipelineId), page, perPage, true, true).map { it.resources }

    /**
     * Each present value becomes an escaped equality clause. A null or empty value becomes an
     * empty string, so it drops out of the query.
     */
    override fun getResponseExistingContacts(matchRule: ContactsMatchRuleType, email: String?, firstName: String?, lastName: String?, page: Int, perPage: Int, sortType: SortType): Single<List<ContactEntity>> {
        val emailQuery = if (!email.isNullOrEmpty()) "{\"email\":{\"is\":${gson.toJson(email)}}}" else ""
        val firstNameQuery = if (!firstName.isNullOrEmpty()) "{\"first name\":{\"is\":${gson.toJson(firstName)}}}" else ""
        val lastNameQuery = if (!lastName.isNullOrEmpty()) "{\"last name\":{\"is\":${gson.toJson(lastName)}}}" else ""
        // The comma appears only when both name clauses exist. First name "Ann" with no last name
        // yields just the first-name clause.
        val fullNameQuery = "$firstNameQuery${if (firstNameQuery.isNotEmpty() && lastNameQuery.isNotEmpty()) "," else ""}$lastNameQuery"

        val query: String? = when (matchRule) {
            ContactsMatchRuleType.EmailOnly -> "{\"or\":[$emailQuery]}"
            ContactsMatchRuleType.EmailFullName -> "{\"or\":[{\"and\":[${fullNameQuery}]}${if (emailQuery.isNotEmpty()) "," else ""}$emailQuery]}"
            else -> null
        }
        // The call passes only the query and paging as named arguments.
        return backend.getContacts(
            query = query,
            page = page,
            perPage = perPage
        ).map { it.resources }
    }

    override fun getCardScanningFields(scanDataId: String): Single<Map<String, List<FieldEntity>>> {
        return backend.getCardScanningFields(CardScanningRequest(scanDataId)).map { it.fields }
    }

    override fun createCardScanningContact(scanDataId: String, fields: List<DataFieldMemberEntity>): Single<ContactEntity> {
        // Filtering and grouping match createContact. The difference is that primary status comes
        // only from the isPrimary flag, not from primaryValue.
        val contactFields = fields.filter { !it.value?.firstOrNull().isNullOrEmpty() }
            .associate { field ->
                val contactFields = ContactEntity.getEmptyContactInfoFields(field.name) + fields.filter { it.name == field.name && !it.isRemoved && !it.isEmptyGroup && !it.value?.firstOrNull().isNullOrEmpty() }
                    .map { FieldEntity(it.name, it.modifier, it.value?.firstOrNull(), isPrimary = it.isPrimary) }
                field.name to contactFields
            }
        return backend.createCardScanningContact(CreateCardScanningContactRequest(scanDataId, fields = contactFields))
    }

    private companion object {
        /**
         * The SharedPreferences key shared by the read and the write of the promotion visibility
         * flag.
         */
        const val KEY_SHARE_VIA_PROMOTION_VISIBILITY = "key:share_via_promotion_visible"
    }
}
