/*
 * Declares the HTTP contract the client uses to reach its backend. It covers contacts, activities,
 * tasks, events, calls, messages, notes, deals under both api/v1 and api/v2 paths, workflow leads,
 * webforms, notifications and sessions. Nothing runs here: Retrofit builds a proxy that turns each
 * method call into a request, and the RxJava2 return types keep that request lazy, so nothing is
 * sent until the Single or Completable is subscribed. Every path is relative and is resolved
 * against the base URL set on the Retrofit builder. Kotlin default arguments are filled in at the
 * Kotlin call site, so Java callers must pass every value.
 */
package com.prilelin.client.data.datasources

import com.prilelin.client.data.entities.MultipleQueriesData
import com.prilelin.client.data.entities.StagedDealsResponse
import com.prilelin.client.data.entities.StagedNewDealsResponse
import com.prilelin.client.data.entities.requests.AcceptSocialNetworkProfilesRequest
import com.prilelin.client.data.entities.requests.AttachContactFileRequest
import com.prilelin.client.data.entities.requests.AttachDealFileRequest
import com.prilelin.client.data.entities.requests.CardScanningRequest
import com.prilelin.client.data.entities.requests.ChangeDealReasonRequest
import com.prilelin.client.data.entities.requests.ChangeDealStatusRequest
import com.prilelin.client.data.entities.requests.ChangePushConfigurationRequest
import com.prilelin.client.data.entities.requests.ContactDuplicatesRequest
import com.prilelin.client.data.entities.requests.CreateActivityRequest
import com.prilelin.client.data.entities.requests.CreateCallRequest
import com.prilelin.client.data.entities.requests.CreateCardScanningContactRequest
import com.prilelin.client.data.entities.requests.CreateCommentRequest
import com.prilelin.client.data.entities.requests.CreateContactRequest
import com.prilelin.client.data.entities.requests.CreateDealRequest
import com.prilelin.client.data.entities.requests.CreateEventRequest
import com.prilelin.client.data.entities.requests.CreateMessageRequest
import com.prilelin.client.data.entities.requests.CreateTaskRequest
import com.prilelin.client.data.entities.requests.CreateUpdateNewDealRequest
import com.prilelin.client.data.entities.requests.DealNoteRequest
import com.prilelin.client.data.entities.requests.DeclineSocialNetworkProfilesRequest
import com.prilelin.client.data.entities.requests.ExitWorkflowLeadRequest
import com.prilelin.client.data.entities.requests.FreetextQueryRequest
import com.prilelin.client.data.entities.requests.ImportContactsRequest
import com.prilelin.client.data.entities.requests.LinkContactToWebformResponseRequest
import com.prilelin.client.data.entities.requests.LostNewDealRequest
import com.prilelin.client.data.entities.requests.MergeContactDuplicatesRequest
import com.prilelin.client.data.entities.requests.MergeMessagesTemplateRequest
import com.prilelin.client.data.entities.requests.MuteThreadRequest
import com.prilelin.client.data.entities.requests.NewDealNoteRequest
import com.prilelin.client.data.entities.requests.NoteRequest
import com.prilelin.client.data.entities.requests.RegisterOneSignalTokenRequest
import com.prilelin.client.data.entities.requests.RemoveContactReminderRequest
import com.prilelin.client.data.entities.requests.ResetContactReminderRequest
import com.prilelin.client.data.entities.requests.SignInRequest
import com.prilelin.client.data.entities.requests.SignInWithGoogleRequest
import com.prilelin.client.data.entities.requests.SignupRequest
import com.prilelin.client.data.entities.requests.UpdateActivityCompletionRequest
import com.prilelin.client.data.entities.requests.UpdateActivityImportanceRequest
import com.prilelin.client.data.entities.requests.UpdateActivityRequest
import com.prilelin.client.data.entities.requests.UpdateCallRequest
import com.prilelin.client.data.entities.requests.UpdateContactAvatarRequest
import com.prilelin.client.data.entities.requests.UpdateContactFieldsRequest
import com.prilelin.client.data.entities.requests.UpdateContactImportanceRequest
import com.prilelin.client.data.entities.requests.UpdateContactOwnerRequest
import com.prilelin.client.data.entities.requests.UpdateContactPrivacyRequest
import com.prilelin.client.data.entities.requests.UpdateContactReminderRequest
import com.prilelin.client.data.entities.requests.UpdateContactRequest
import com.prilelin.client.data.entities.requests.UpdateContactTagsRequest
import com.prilelin.client.data.entities.requests.UpdateDealRequest
import com.prilelin.client.data.entities.requests.UpdateEventRequest
import com.prilelin.client.data.entities.requests.UpdateMeetingDataRequest
import com.prilelin.client.data.entities.requests.UpdateNewDealFieldsRequest
import com.prilelin.client.data.entities.requests.UpdateTaskRequest
import com.prilelin.client.data.entities.requests.UpdateWebformResponseRequest
import com.prilelin.client.data.entities.requests.UpdateWorkflowLeadStageRequest
import com.prilelin.client.data.entities.requests.UploadFileRequest
import com.prilelin.client.data.entities.requests.WonLostDealRequest
import com.prilelin.client.data.entities.requests.WonNewDealRequest
import com.prilelin.client.data.entities.responses.ActivitiesResponse
import com.prilelin.client.data.entities.responses.ActivityResponse
import com.prilelin.client.data.entities.responses.ActivityTypesResponse
import com.prilelin.client.data.entities.responses.AgendaWidgetsResponse
import com.prilelin.client.data.entities.responses.BootstrapResponse
import com.prilelin.client.data.entities.responses.CalendarsResponse
import com.prilelin.client.data.entities.responses.CardScanningResponse
import com.prilelin.client.data.entities.responses.ContactDuplicatesResponse
import com.prilelin.client.data.entities.responses.ContactsColumnsResponse
import com.prilelin.client.data.entities.responses.ContactsEmailsSuggestionsResponse
import com.prilelin.client.data.entities.responses.ContactsPipelinesResponse
import com.prilelin.client.data.entities.responses.ContactsResponse
import com.prilelin.client.data.entities.responses.ContactsSearchesResponse
import com.prilelin.client.data.entities.responses.ContactsSuggestionsResponse
import com.prilelin.client.data.entities.responses.ContactsTabsResponse
import com.prilelin.client.data.entities.responses.DealsResourcesResponse
import com.prilelin.client.data.entities.responses.FileUrlResponse
import com.prilelin.client.data.entities.responses.FilesResponse
import com.prilelin.client.data.entities.responses.FreetextResponse
import com.prilelin.client.data.entities.responses.MessageTrackingEventsResponse
import com.prilelin.client.data.entities.responses.MessagesAccountsResponse
import com.prilelin.client.data.entities.responses.MessagesTemplatesResponse
import com.prilelin.client.data.entities.responses.NewDealPipelinesResponse
import com.prilelin.client.data.entities.responses.NewDealsResponse
import com.prilelin.client.data.entities.responses.NotificationsResponse
import com.prilelin.client.data.entities.responses.PipelinesResponse
import com.prilelin.client.data.entities.responses.SessionResponse
import com.prilelin.client.data.entities.responses.SignupResponse
import com.prilelin.client.data.entities.responses.SocialSignalsResponse
import com.prilelin.client.data.entities.responses.SummaryResponse
import com.prilelin.client.data.entities.responses.TagsResponse
import com.prilelin.client.data.entities.responses.UploadTargetResponse
import com.prilelin.client.data.entities.responses.UsersGroupsResponse
import com.prilelin.client.data.entities.responses.UsersResponse
import com.prilelin.client.data.entities.responses.WebformReportsResponse
import com.prilelin.client.data.entities.responses.WebformResponsesResponse
import com.prilelin.client.data.entities.responses.WebformsResponse
import com.prilelin.client.data.entities.responses.WorkflowLeadsDataResponse
import com.prilelin.client.data.entities.responses.WorkflowPipelinesResponse
import com.prilelin.client.domain.entities.ActivityEntity
import com.prilelin.client.domain.entities.CallEntity
import com.prilelin.client.domain.entities.CommentEntity
import com.prilelin.client.domain.entities.ContactAvatarEntity
import com.prilelin.client.domain.entities.ContactEntity
import com.prilelin.client.domain.entities.ContactType
import com.prilelin.client.domain.entities.ContactsMetaDataEntity
import com.prilelin.client.domain.entities.DailyAlertConfigurationEntity
import com.prilelin.client.domain.entities.DealEntity
import com.prilelin.client.domain.entities.DealsEntity
import com.prilelin.client.domain.entities.EmailTrackingEventsEntity
import com.prilelin.client.domain.entities.EventEntity
import com.prilelin.client.domain.entities.MessageContentEntity
import com.prilelin.client.domain.entities.MessageEntity
import com.prilelin.client.domain.entities.MessagesThreadEntity
import com.prilelin.client.domain.entities.NewDealEntity
import com.prilelin.client.domain.entities.NewDealFieldsEntity
import com.prilelin.client.domain.entities.NoteEntity
import com.prilelin.client.domain.entities.NotificationEnabledEntity
import com.prilelin.client.domain.entities.ProceedingsPagingEntity
import com.prilelin.client.domain.entities.PushConfigurationEntity
import com.prilelin.client.domain.entities.ReminderEntity
import com.prilelin.client.domain.entities.SessionEntity
import com.prilelin.client.domain.entities.SocialNetworkProfilesEntity
import com.prilelin.client.domain.entities.SocialSignalFilterType
import com.prilelin.client.domain.entities.TaskEntity
import com.prilelin.client.domain.entities.TasksEntity
import com.prilelin.client.domain.entities.UserEntity
import com.prilelin.client.domain.entities.WebformContactsMappingEntity
import com.prilelin.client.domain.entities.WebformEntity
import com.prilelin.client.domain.entities.WebformNotificationSettingsEntity
import com.prilelin.client.domain.entities.WebformResponseEntity

import io.reactivex.Completable
import io.reactivex.Single

import okhttp3.ResponseBody

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap

/**
 * Retrofit parses each method on its own, which is why overloads such as
 * getContactOverdueActivities and updateNewDeal can coexist. Several methods share one verb and
 * path and differ only in body or query, so the request class passed in decides what the server
 * receives. Single methods emit the deserialized body on a 2xx status and an error otherwise.
 * Completable methods ignore the body and report only success or failure.
 */
interface NimbleWebApi {
    /**
     * Takes no parameters. The converter deserializes the whole response into BootstrapResponse,
     * and a non-2xx status reaches the subscriber as an error instead of a value.
     */
    @GET("api/bootstrap")
    fun getBootstrap(): Single<BootstrapResponse>

    /**
     * Retrofit leaves out query parameters whose value is null, so query and sort vanish from the
     * URL when not given. Non-null Booleans are always rendered. For example, getContacts(page =
     * 1, perPage = 20) requests
     * api/v1/contacts?page=1&per_page=20&leads_data=false&files_data=false, with parameters in
     * declaration order.
     */
    @GET("api/v1/contacts")
    fun getContacts(
        @Query("query") query: String? = null,
        @Query("sort") sort: String? = null,
        @Query("page") page: Int,
        @Query("per_page") perPage: Int,
        @Query("leads_data") leadsData: Boolean = false,
        @Query("files_data") filesData: Boolean = false
    ): Single<ContactsResponse>

    /**
     * The singular contact path takes one id query parameter, and the string is URL-encoded and
     * sent as a single value. Any list of ids must already be joined into this one string by the
     * caller.
     */
    @GET("api/v1/contact")
    fun getContactsByIds(
        @Query("id") id: String
    ): Single<ContactsResponse>

    /**
     * Returns the same ContactsResponse type as the list queries, not a ContactEntity, so callers
     * read the contact out of that response.
     */
    @GET("api/v1/contact/{contactId}")
    fun getContact(@Path("contactId") contactId: String): Single<ContactsResponse>

    /**
     * Uses the unversioned api/deals/notes path with the deal reference inside the body, unlike
     * the v2 notes, which nest under the deal id. changeDealReason posts to this same path and
     * method and differs only in its body type and in discarding the response.
     */
    @POST("api/deals/notes")
    fun createDealNote(@Body body: DealNoteRequest): Single<NoteEntity>

    /**
     * Completes on any 2xx status. The response body is never read.
     */
    @DELETE("api/deals/notes/{noteId}")
    fun deleteDealNote(@Path("noteId") noteId: String): Completable

    @GET("api/deals/notes/{noteId}")
    fun getDealNote(@Path("noteId") noteId: String): Single<NoteEntity>

    @GET("api/v1/contacts/{contactId}/proceedings")
    fun getContactProceedings(
        @Path("contactId") contactId: String,
        @QueryMap data: MultipleQueriesData
    ): Single<ProceedingsPagingEntity>

    /**
     * Creation returns ActivityResponse, while getActivity and updateCustomActivity return
     * ActivityEntity, so the created item is read through a different type.
     */
    @POST("api/v1/activities")
    fun createCustomActivity(
        @Body activity: CreateActivityRequest
    ): Single<ActivityResponse>

    /**
     * Fetches one activity by id. The id is URL-encoded into its path segment, so a slash in it
     * becomes %2F rather than a new segment.
     */
    @GET("api/v1/activities/{activityId}")
    fun getActivity(@Path("activityId") activityId: String): Single<ActivityEntity>

    /**
     * This is the first of three methods that PUT to api/v1/activities/{activityId}. They differ
     * only in body type, so the fields each request class serializes decide what changes on the
     * server. Only this variant returns the updated ActivityEntity.
     */
    @PUT("api/v1/activities/{activityId}")
    fun updateCustomActivity(
        @Path("activityId") activityId: String,
        @Body activity: UpdateActivityRequest
    ): Single<ActivityEntity>

    /**
     * Same PUT path as updateCustomActivity, but with an importance-only body. Returning
     * Completable means any returned entity is discarded.
     */
    @PUT("api/v1/activities/{activityId}")
    fun updateCustomActivityImportance(
        @Path("activityId") activityId: String,
        @Body activity: UpdateActivityImportanceRequest
    ): Completable

    /**
     * Same PUT path again, with a completion-only body. As a Completable it reports only success
     * or failure.
     */
    @PUT("api/v1/activities/{activityId}")
    fun updateCustomActivityCompletion(
        @Path("activityId") activityId: String,
        @Body activity: UpdateActivityCompletionRequest
    ): Completable

    @DELETE("api/v1/activities/{activityId}")
    fun deleteCustomActivity(@Path("activityId") activityId: String): Completable

    /**
     * All filters are non-null and therefore always sent. An empty string still produces a bare
     * parameter such as types= in the URL. The startDate and endDate arguments travel as
     * next_tstamp and until_tstamp. direction is pending unless the caller passes another value.
     */
    @GET("api/v1/activities")
    fun getActivities(
        @Query("types") types: String,
        @Query("events__calendar_ids") calendarIds: String,
        @Query("users") users: String,
        @Query("tags") tags: String,
        @Query("next_tstamp") startDate: String,
        @Query("until_tstamp") endDate: String,
        @Query("direction") direction: String = "pending"
    ): Single<ActivitiesResponse>

    /**
     * query is nullable with no default, so callers must pass null explicitly to drop it from the
     * URL. limit is always sent.
     */
    @GET("api/v1/contacts/trashbin")
    fun getRemovedContacts(
        @Query("query") query: String?,
        @Query("limit") limit: Int
    ): Single<ContactsResponse>

    /**
     * This overload omits the types parameter entirely. The overload below sends the same path and
     * limit plus a types filter.
     */
    @GET("api/v1/contacts/{contactId}/overdue")
    fun getContactOverdueActivities(
        @Path("contactId") contactId: String,
        @Query("limit") limit: Int
    ): Single<ActivitiesResponse>

    /**
     * Adds a types filter to the same overdue request. Because types is non-null, an empty string
     * is still sent as types=.
     */
    @GET("api/v1/contacts/{contactId}/overdue")
    fun getContactOverdueActivities(
        @Path("contactId") contactId: String,
        @Query("limit") limit: Int,
        @Query("types") types: String
    ): Single<ActivitiesResponse>

    /**
     * This is the v2 deal counterpart of the contact overdue call and has the same two-overload
     * shape. This one sends only limit.
     */
    @GET("api/v2/deals/{dealId}/overdue")
    fun getNewDealOverdueActivities(
        @Path("dealId") dealId: String,
        @Query("limit") limit: Int
    ): Single<ActivitiesResponse>

    /**
     * Same v2 overdue path with a types filter added. The value is always sent, even when it is
     * empty.
     */
    @GET("api/v2/deals/{dealId}/overdue")
    fun getNewDealOverdueActivities(
        @Path("dealId") dealId: String,
        @Query("limit") limit: Int,
        @Query("types") types: String
    ): Single<ActivitiesResponse>

    /**
     * Posts the task body and emits the created TaskEntity parsed from the response.
     */
    @POST("api/v1/tasks")
    fun createTask(@Body body: CreateTaskRequest): Single<TaskEntity>

    /**
     * Posts the event body and emits the stored EventEntity. updateEvent and updateMeetingData
     * return the same type.
     */
    @POST("api/v1/events")
    fun createEvent(@Body event: CreateEventRequest): Single<EventEntity>

    /**
     * updateEvent and updateMeetingData below PUT to the same path. Which fields change is decided
     * by the body class each one serializes.
     */
    @PUT("api/v1/events/{eventId}")
    fun updateEvent(@Path("eventId") eventId: String, @Body event: UpdateEventRequest): Single<EventEntity>

    /**
     * Shares the PUT path of updateEvent but sends only the meeting-data body. It still returns
     * the full EventEntity.
     */
    @PUT("api/v1/events/{eventId}")
    fun updateMeetingData(@Path("eventId") eventId: String, @Body body: UpdateMeetingDataRequest): Single<EventEntity>

    /**
     * Deletes by event id and completes on a 2xx status without reading any body.
     */
    @DELETE("api/v1/events/{eventId}")
    fun deleteEvent(@Path("eventId") eventId: String): Completable

    /**
     * query is non-null, so it is always sent, and an empty string yields query= rather than no
     * parameter.
     */
    @GET("api/v1/summary")
    fun getLiveProfileSummary(@Query("query") query: String): Single<SummaryResponse>

    /**
     * This overload sends only paging. The filtered overload below targets the same path and adds
     * pipeline, assignee, status, stuck and stage filters.
     */
    @GET("api/v1/deals")
    fun getDeals(
        @Query("page") page: Int,
        @Query("per_page") perPage: Int
    ): Single<DealsEntity>

    /**
     * Every filter but status is always sent, including is_stuck as "true" or "false"; a null
     * status is left out.
     */
    @GET("api/v1/deals")
    fun getDeals(
        @Query("pipeline_id") pipelineId: String,
        @Query("assigned_to") assignedTo: String,
        @Query("filter_status") status: String?,
        @Query("is_stuck") isStuck: Boolean,
        @Query("stage_id") stageId: String,
        @Query("page") page: Int,
        @Query("per_page") perPage: Int
    ): Single<DealsEntity>

    /**
     * Fetches a single v1 deal as DealEntity. v2 deals use getNewDeal and NewDealEntity.
     */
    @GET("api/v1/deals/{dealId}")
    fun getDeal(@Path("dealId") dealId: String): Single<DealEntity>

    /**
     * The pipeline goes in the path rather than as pipeline_id, and there is no stage_id. A null
     * status is dropped, while is_stuck is always sent. For example, ("p1", "me", null, false, 1,
     * 50) requests api/v1/deals/staged/p1?assigned_to=me&is_stuck=false&page=1&per_page=50.
     */
    @GET("api/v1/deals/staged/{pipelineId}")
    fun getStagedDeals(
        @Path("pipelineId") pipelineId: String,
        @Query("assigned_to") assignedTo: String,
        @Query("filter_status") status: String?,
        @Query("is_stuck") isStuck: Boolean,
        @Query("page") page: Int,
        @Query("per_page") perPage: Int
    ): Single<StagedDealsResponse>

    /**
     * getActivityTags and searchActivityTags hit the same path. This one sends only limit; the
     * search adds starts_with.
     */
    @GET("api/v1/activities/tags")
    fun getActivityTags(@Query("limit") limit: Int): Single<TagsResponse>

    /**
     * The query text travels as starts_with and is always sent alongside limit.
     */
    @GET("api/v1/activities/tags")
    fun searchActivityTags(
        @Query("starts_with") query: String,
        @Query("limit") limit: Int
    ): Single<TagsResponse>

    /**
     * Called with no argument, it sends exclude_archived=true. Passing false requests archived
     * types as well.
     */
    @GET("api/v1/activities/types")
    fun getActivityTypes(@Query("exclude_archived") excludeArchived: Boolean = true): Single<ActivityTypesResponse>

    /**
     * Posts the attachment description for the contact and completes without reading a response
     * body.
     */
    @POST("api/v1/contacts/{contactId}/files")
    fun attachContactFile(@Path("contactId") contactId: String, @Body body: AttachContactFileRequest): Completable

    /**
     * Lists v1 deal pipelines. v2 pipelines come from getNewDealPipelines, and contact pipelines
     * from getContactsPipelines.
     */
    @GET("api/v1/deals/pipelines")
    fun getPipelines(): Single<PipelinesResponse>

    /**
     * updateDeal and changeDealStatus PUT to the same v1 deal path. They differ only in body
     * class, and both emit the resulting DealEntity.
     */
    @PUT("api/v1/deals/{dealId}")
    fun updateDeal(@Path("dealId") dealId: String, @Body deal: UpdateDealRequest): Single<DealEntity>

    /**
     * Deletes a v1 deal. deleteNewDeal removes v2 deals under api/v2.
     */
    @DELETE("api/v1/deals/{dealId}")
    fun deleteDeal(@Path("dealId") dealId: String): Completable

    /**
     * Same PUT as updateDeal with a status-only body. The v1 deal also has dedicated active, won
     * and lost paths further down.
     */
    @PUT("api/v1/deals/{dealId}")
    fun changeDealStatus(@Path("dealId") dealId: String, @Body body: ChangeDealStatusRequest): Single<DealEntity>

    /**
     * Creates a v1 deal from the body and emits the stored DealEntity.
     */
    @POST("api/v1/deals")
    fun createDeal(@Body deal: CreateDealRequest): Single<DealEntity>

    /**
     * Lists all contact pipelines. getContactPipelines instead returns one contact's pipelines
     * log.
     */
    @GET("api/v1/contacts/pipelines")
    fun getContactsPipelines(): Single<ContactsPipelinesResponse>

    /**
     * Uses the singular contact path, like the other social-profile calls on a contact.
     */
    @GET("api/v1/contact/{contactId}/profiles")
    fun getContactSocialNetworkProfiles(@Path("contactId") contactId: String): Single<SocialNetworkProfilesEntity>

    // DELETE request that carries a body
    @HTTP(hasBody = true, method = "DELETE", path = "api/v1/contacts/reminders?_method=delete")
    fun removeContactReminder(@Body body: RemoveContactReminderRequest): Completable

    /**
     * updateContactReminder and resetContactReminder PUT to the same reminder path. The body class
     * decides between updating and resetting, and both emit the resulting ReminderEntity.
     */
    @PUT("api/v1/contact/{contactId}/reminder")
    fun updateContactReminder(
        @Path("contactId") contactId: String,
        @Body body: UpdateContactReminderRequest
    ): Single<ReminderEntity>

    /**
     * Same path and response as updateContactReminder, with a reset body.
     */
    @PUT("api/v1/contact/{contactId}/reminder")
    fun resetContactReminder(
        @Path("contactId") contactId: String,
        @Body body: ResetContactReminderRequest
    ): Single<ReminderEntity>

    /**
     * page, per_page and limit are all sent together. query is nullable with no default and is
     * dropped when null, sort is always sent, and stuck is always rendered as true or false.
     */
    @GET("api/v1/contacts/pipelines/{pipelineId}/leads")
    fun getWorkflowLeads(
        @Path("pipelineId") pipelineId: String,
        @Query("page") page: Int,
        @Query("per_page") perPage: Int,
        @Query("limit") limit: Int,
        @Query("query") query: String?,
        @Query("sort") sort: String,
        @Query("stuck") stuck: Boolean
    ): Single<WorkflowLeadsDataResponse>

    /**
     * Without arguments it returns the contact tags. searchContactTags adds starts_with and limit
     * on the same path.
     */
    @GET("api/v1/contacts/tags")
    fun getContactsTags(): Single<TagsResponse>

    /**
     * Filters contact tags by prefix, sending both starts_with and limit.
     */
    @GET("api/v1/contacts/tags")
    fun searchContactTags(@Query("starts_with") query: String, @Query("limit") limit: Int): Single<TagsResponse>

    /**
     * Uses the plural contacts path, whereas field and privacy updates use the singular contact
     * path. Each endpoint's path must be kept exactly as declared.
     */
    @PUT("api/v1/contacts/{contactId}/tags")
    fun updateContactTags(@Path("contactId") contactId: String, @Body body: UpdateContactTagsRequest): Completable

    /**
     * updateContactFields and updateContact PUT the same path with different body classes. Both
     * emit the updated ContactEntity.
     */
    @PUT("api/v1/contact/{contactId}")
    fun updateContactFields(
        @Path("contactId") contactId: String,
        @Body body: UpdateContactFieldsRequest
    ): Single<ContactEntity>

    /**
     * The fixed replace=1 query sits inside the relative URL, so it is sent on every privacy
     * update. The other PUTs to this contact path do not carry it.
     */
    @PUT("api/v1/contact/{contactId}?replace=1")
    fun updateContactPrivacy(
        @Path("contactId") contactId: String,
        @Body body: UpdateContactPrivacyRequest
    ): Single<ContactEntity>

    /**
     * Changes the owner through a separate owner sub-path and completes without reading a body.
     */
    @PUT("api/v1/contacts/{contactId}/owner")
    fun updateContactOwner(@Path("contactId") contactId: String, @Body body: UpdateContactOwnerRequest): Completable

    /**
     * Returns the column catalogue. It takes no parameters, so every call fetches the full set.
     */
    @GET("api/v1/contacts/column_catalogue")
    fun getContactsColumns(): Single<ContactsColumnsResponse>

    @GET("api/v1/contact/{contactId}/summary")
    fun getContactSummary(@Path("contactId") contactId: String): Single<SummaryResponse>

    /**
     * Contact fields come back as ContactsTabsResponse, not as a field list type.
     */
    @GET("api/v1/contacts/fields")
    fun getContactsFields(): Single<ContactsTabsResponse>

    /**
     * getAgendaWidgets, getAgendaStuckDealPipelines and getAgendaStuckLeadPipelines all parse into
     * AgendaWidgetsResponse despite their different paths.
     */
    @GET("api/v1/agenda")
    fun getAgendaWidgets(): Single<AgendaWidgetsResponse>

    @GET("api/v1/contacts/metadata")
    fun getContactsMetadata(): Single<ContactsMetaDataEntity>

    @GET("api/v1/calendars")
    fun getCalendars(): Single<CalendarsResponse>

    /**
     * There is no contact id in the path, so the contacts affected can only come from the request
     * body.
     */
    @PUT("api/v1/contacts/important")
    fun updateContactImportance(@Body body: UpdateContactImportanceRequest): Completable

    /**
     * Shares the AgendaWidgetsResponse type with getAgendaWidgets, but reads the stuck deal
     * pipelines sub-path.
     */
    @GET("api/v1/agenda/stuck_deal_pipelines")
    fun getAgendaStuckDealPipelines(): Single<AgendaWidgetsResponse>

    /**
     * Same response type, but reads the stuck lead pipelines sub-path.
     */
    @GET("api/v1/agenda/stuck_lead_pipelines")
    fun getAgendaStuckLeadPipelines(): Single<AgendaWidgetsResponse>

    /**
     * Emits the updated TaskEntity. Importance and completion are toggled through the separate
     * star and complete paths instead.
     */
    @PUT("api/v1/tasks/{taskId}")
    fun updateTask(
        @Path("taskId") taskId: String,
        @Body task: UpdateTaskRequest
    ): Single<TaskEntity>

    @DELETE("api/v1/tasks/{taskId}")
    fun deleteTask(@Path("taskId") taskId: String): Completable

    /**
     * This overload creates a contact from a request body. The webform overload further down takes
     * two path ids and no body.
     */
    @POST("api/v1/contact")
    fun createContact(@Body body: CreateContactRequest): Single<ContactEntity>

    /**
     * Sends the CardScanningRequest as a POST body and emits the recognised fields. No contact is
     * created by this call; createCardScanningContact does that.
     */
    @POST("api/v1/contact/card_scanning")
    fun getCardScanningFields(@Body body: CardScanningRequest): Single<CardScanningResponse>

    /**
     * Creates the contact from card-scanning data and emits the new ContactEntity.
     */
    @POST("api/v1/contact/card_scanning/new_contact")
    fun createCardScanningContact(@Body body: CreateCardScanningContactRequest): Single<ContactEntity>

    /**
     * Same PUT path as updateContactFields and, without the replace=1 query, as
     * updateContactPrivacy. Only the body class differs.
     */
    @PUT("api/v1/contact/{contactId}")
    fun updateContact(
        @Path("contactId") contactId: String,
        @Body body: UpdateContactRequest
    ): Single<ContactEntity>

    /**
     * Deletes through the singular contact path. getRemovedContacts lists what is in the trash
     * bin.
     */
    @DELETE("api/v1/contact/{contactId}")
    fun deleteContact(@Path("contactId") contactId: String): Completable

    /**
     * Sending a message is fire-and-forget here: the response body is ignored and only success or
     * failure reaches the caller.
     */
    @POST("api/v1/messages")
    fun createMessage(@Body message: CreateMessageRequest): Completable

    /**
     * Returns one contact's pipelines log. getContactsPipelines returns the pipeline definitions.
     */
    @GET("api/v1/contacts/{contactId}/pipelines_log")
    fun getContactPipelines(
        @Path("contactId") contactId: String
    ): Single<WorkflowPipelinesResponse>

    /**
     * Both query values are non-null and always sent, even when empty.
     */
    @GET("api/v1/profiles")
    fun getLiveProfileSocialNetworkProfiles(
        @Query("record_type") recordType: String,
        @Query("fields") fields: String
    ): Single<SocialNetworkProfilesEntity>

    // DELETE request that carries a body
    @HTTP(hasBody = true, method = "DELETE", path = "api/v1/contact/{contactId}/profiles/declined")
    fun cancelDecliningContactSocialNetworkProfiles(
        @Path("contactId") contactId: String,
        @Body socialProfiles: DeclineSocialNetworkProfilesRequest
    ): Completable

    /**
     * PUT on the profiles path. Declining goes to profiles/declined, and the DELETE with a body on
     * that declined path is cancelDecliningContactSocialNetworkProfiles.
     */
    @PUT("api/v1/contact/{contactId}/profiles")
    fun acceptContactSocialNetworkProfiles(
        @Path("contactId") contactId: String,
        @Body socialProfiles: AcceptSocialNetworkProfilesRequest
    ): Completable

    /**
     * Uses the same DeclineSocialNetworkProfilesRequest body type as the DELETE on this path; only
     * the HTTP verb differs.
     */
    @PUT("api/v1/contact/{contactId}/profiles/declined")
    fun declineContactSocialNetworkProfiles(
        @Path("contactId") contactId: String,
        @Body socialProfiles: DeclineSocialNetworkProfilesRequest
    ): Completable

    @PUT("api/contacts/last_viewed/{contactId}")
    fun setLastViewedContact(@Path("contactId") contactId: String): Completable

    /**
     * Same idea as setLastViewedContact, on the versioned singular contact path.
     */
    @PUT("api/v1/contact/last_viewed/{contactId}")
    fun checkAsLastViewed(@Path("contactId") contactId: String): Completable

    /**
     * Lists the files attached to one contact. getContactFileUrl resolves a single file's URL.
     */
    @GET("api/v1/contacts/{contactId}/files")
    fun getContactFiles(@Path("contactId") contactId: String): Single<FilesResponse>

    /**
     * Emits an UploadTargetResponse rather than a stored file. attachContactFile is the separate
     * call that attaches a file to the contact.
     */
    @POST("api/v1/contacts/{contactId}/files/upload")
    fun uploadContactFile(@Path("contactId") contactId: String, @Body body: UploadFileRequest):
            Single<UploadTargetResponse>

    /**
     * Both ids are path segments, and each is URL-encoded independently.
     */
    @GET("api/v1/contacts/{contactId}/files/{fileId}/url")
    fun getContactFileUrl(@Path("contactId") contactId: String, @Path("fileId") fileId: String):
            Single<FileUrlResponse>

    /**
     * Takes the same UploadFileRequest body as uploadContactFile but is not tied to any contact
     * id.
     */
    @POST("api/files/azure/upload")
    fun uploadFileToNimble(@Body body: UploadFileRequest): Single<UploadTargetResponse>

    /**
     * Plain page and per_page paging with no filters; both values are always sent.
     */
    @GET("api/users")
    fun getUsers(@Query("page") page: Int, @Query("per_page") perPage: Int): Single<UsersResponse>

    @GET("api/v1/messages/threads/{threadId}")
    fun getMessagesThread(@Path("threadId") threadId: String): Single<MessagesThreadEntity>

    @GET("api/v1/messages/{messageId}")
    fun getMessage(@Path("messageId") messageId: String): Single<MessageEntity>

    @GET("api/v1/messages/templates")
    fun getMessagesTemplates(): Single<MessagesTemplatesResponse>

    @PUT("api/v1/messages/templates/merge")
    fun mergeMessagesTemplate(@Body body: MergeMessagesTemplateRequest):
            Single<MessageContentEntity>

    @GET("api/v1/messages/accounts")
    fun getMessagesAccounts(): Single<MessagesAccountsResponse>

    @PUT("api/v1/messages/{messageId}/read")
    fun setMessageRead(@Path("messageId") messageId: String): Completable

    /**
     * PUT sets the starred mark and removeMessageImportant DELETEs the same path to clear it.
     */
    @PUT("api/v1/messages/{messageId}/starred")
    fun setMessageImportant(@Path("messageId") messageId: String): Completable

    @DELETE("api/v1/messages/{messageId}/starred")
    fun removeMessageImportant(@Path("messageId") messageId: String): Completable

    /**
     * The same DailyAlertConfigurationEntity type is read here and sent back in
     * changeDailyAlertConfiguration.
     */
    @GET("api/v1/agenda/daily_alert")
    fun getDailyAlertConfiguration(): Single<DailyAlertConfigurationEntity>

    /**
     * The body is the whole configuration entity. The server's stored result is emitted in the
     * same type.
     */
    @PUT("api/v1/agenda/daily_alert")
    fun changeDailyAlertConfiguration(@Body body: DailyAlertConfigurationEntity):
            Single<DailyAlertConfigurationEntity>

    @GET("api/v1/users/groups")
    fun getUsersGroups(): Single<UsersGroupsResponse>

    /**
     * The trailing slash is part of the relative path and is sent as written.
     */
    @GET("api/v1/contacts/saved_search/")
    fun getContactsSavedSearches(): Single<ContactsSearchesResponse>

    /**
     * createNote and updateNote share the NoteRequest body. Contact notes live under
     * api/v1/contacts/notes, apart from both deal-note families.
     */
    @POST("api/v1/contacts/notes")
    fun createNote(@Body body: NoteRequest): Single<NoteEntity>

    @GET("api/v1/contacts/notes/{noteId}")
    fun getNote(@Path("noteId") noteId: String): Single<NoteEntity>

    /**
     * Reuses the creation body type for the update and emits the stored NoteEntity.
     */
    @PUT("api/v1/contacts/notes/{noteId}")
    fun updateNote(@Path("noteId") noteId: String, @Body body: NoteRequest):
            Single<NoteEntity>

    @DELETE("api/v1/contacts/notes/{noteId}")
    fun deleteNote(@Path("noteId") noteId: String): Completable

    /**
     * Because the type is Response<ResponseBody>, the Single emits for any HTTP status and fails
     * only on transport errors. Callers must check isSuccessful themselves and close the
     * ResponseBody once read.
     */
    @GET("api/contacts/export/vcard/{contactId}")
    fun getContactVcard(@Path("contactId") contactId: String): Single<Response<ResponseBody>>

    /**
     * The nullable filters have no defaults, so callers pass null to omit each one. The Int? flags
     * distinguish absent from zero: completed = 0 sends completed=0, while null sends nothing.
     * sort, sort_field and paging are always present.
     */
    @GET("api/v1/tasks")
    fun getTasks(
        @Query("due_date_from") dueDateFrom: String?,
        @Query("due_date_to") dueDateTo: String?,
        @Query("assignee") assignedTo: String?,
        @Query("tags") tags: String?,
        @Query("completed") completed: Int?,
        @Query("is_delegated") isDelegated: Int?,
        @Query("is_important") isImportant: Int?,
        @Query("sort") sort: String,
        @Query("sort_field") sortField: String,
        @Query("page") page: Int,
        @Query("per_page") perPage: Int
    ): Single<TasksEntity>

    /**
     * With only query and paging given, the request adds verbosity=suggest and
     * search_field=subject. For example, ("acme", 1, 10) requests
     * q=acme&page=1&per_page=10&verbosity=suggest&search_field=subject.
     */
    @GET("api/search/deals")
    fun searchDeals(
        @Query("q") query: String,
        @Query("page") page: Int,
        @Query("per_page") perPage: Int,
        @Query("verbosity") verbosity: String = "suggest",
        @Query("search_field") searchField: String = "subject"
    ): Single<DealsResourcesResponse>

    /**
     * Fetches tracking events for one tracked id. getEmailTrackingEvents queries the wider
     * tracking feed with flags.
     */
    @GET("api/v1/messages/tracked_ids/{trackedId}/tracking")
    fun getMessageTrackingEvents(@Path("trackedId") trackedId: String): Single<MessageTrackingEventsResponse>

    /**
     * DELETE clears the task star and setTaskImportant PUTs the same path to set it.
     */
    @DELETE("api/v1/tasks/{taskId}/star")
    fun removeTaskImportant(@Path("taskId") taskId: String): Completable

    @PUT("api/v1/tasks/{taskId}/star")
    fun setTaskImportant(@Path("taskId") taskId: String): Completable

    /**
     * DELETE clears completion and setTaskComplete PUTs the same path with an empty body to set
     * it.
     */
    @DELETE("api/v1/tasks/{taskId}/complete")
    fun removeTaskComplete(@Path("taskId") taskId: String): Completable

    @PUT("api/v1/tasks/{taskId}/complete")
    fun setTaskComplete(@Path("taskId") taskId: String): Completable

    /**
     * Fetches a single user by id, while getUsers pages through the list.
     */
    @GET("api/users/{userId}")
    fun getUserById(@Path("userId") userId: String): Single<UserEntity>

    /**
     * Posts a comment under the task and emits the created CommentEntity.
     */
    @POST("api/v1/tasks/{taskId}/comments")
    fun createTaskComment(
        @Path("taskId") taskId: String,
        @Body body: CreateCommentRequest
    ): Single<CommentEntity>

    /**
     * Both the task id and the comment id are needed to address the comment.
     */
    @DELETE("api/v1/tasks/{taskId}/comments/{commentId}")
    fun deleteTaskComment(@Path("taskId") taskId: String, @Path("commentId") commentId: String): Completable

    @POST("api/sessions/{token}")
    fun getSession(@Path("token") token: String): Single<SessionEntity>

    /**
     * Uses the same token path segment as getSession, with DELETE, and completes without a body.
     */
    @DELETE("api/sessions/{token}")
    fun logout(@Path("token") token: String): Completable

    /**
     * POST with neither body nor parameters, so the request carries an empty body.
     */
    @POST("api/v1/company/user/email/verify/resend")
    fun resendEmailVerificationCode(): Completable

    /**
     * Called with no argument, it posts step_id=mobile_login as a query parameter with an empty
     * body.
     */
    @POST("api/v1/company/user/onboarding")
    fun sendFirstUserLogin(@Query("step_id") stepId: String = "mobile_login"): Completable

    /**
     * Registration sends a body. unregisterOneSignalToken identifies the device only through a
     * query value on DELETE.
     */
    @POST("api/v1/notifications/onesignal/token")
    fun registerOneSignalToken(@Body body: RegisterOneSignalTokenRequest): Completable

    /**
     * Called without arguments, it requests DELETE
     * api/v1/notifications/onesignal/token?device=android.
     */
    @DELETE("api/v1/notifications/onesignal/token")
    fun unregisterOneSignalToken(@Query("device") device: String = "android"): Completable

    /**
     * Reads whether notifications are enabled as a NotificationEnabledEntity.
     */
    @GET("api/v1/notifications/android/enabled")
    fun isNotificationsEnabled(): Single<NotificationEnabledEntity>

    /**
     * Both query values are required and always sent. The PUT itself carries an empty body.
     */
    @PUT("api/v1/notifications/mark_read")
    fun markNotificationRead(
        @Query("field_to_search_by") field: String,
        @Query("value") value: String
    ): Completable

    @GET("api/v1/notifications/configuration")
    fun getPushConfiguration(): Single<PushConfigurationEntity>

    /**
     * Sends the change request and emits the resulting PushConfigurationEntity, the same type
     * getPushConfiguration reads.
     */
    @PUT("api/v1/notifications/configuration")
    fun changePushConfiguration(@Body body: ChangePushConfigurationRequest): Single<PushConfigurationEntity>

    /**
     * The email is a path segment on a GET. Retrofit URL-encodes it, so a slash or percent sign
     * inside the value cannot alter the path.
     */
    @GET("api/reg/reset_password/{email}")
    fun resetPassword(@Path("email") email: String): Completable

    /**
     * Posts the signup body and emits a SignupResponse rather than a session.
     */
    @POST("api/reg/register")
    fun signUp(@Body body: SignupRequest): Single<SignupResponse>

    /**
     * Posts credentials to api/sessions and emits a SessionEntity, the same type getSession
     * returns. signInWithGoogle returns SessionResponse instead.
     */
    @POST("api/sessions")
    fun signIn(@Body body: SignInRequest): Single<SessionEntity>

    /**
     * isRead is non-null, so every call filters by it explicitly; there is no way here to ask for
     * both read and unread.
     */
    @GET("api/v1/notifications")
    fun getNotifications(
        @Query("limit") limit: Int,
        @Query("is_read") isRead: Boolean
    ): Single<NotificationsResponse>

    /**
     * All four flags are always sent as true or false alongside limit.
     */
    @GET("api/v1/messages/tracking")
    fun getEmailTrackingEvents(
        @Query("limit") limit: Int,
        @Query("include_singular") includeSingular: Boolean,
        @Query("include_bulk") includeBulk: Boolean,
        @Query("only_muted") onlyMuted: Boolean
    ): Single<EmailTrackingEventsEntity>

    /**
     * createNewDeal and the first updateNewDeal overload share CreateUpdateNewDealRequest as their
     * body.
     */
    @POST("api/v2/deals")
    fun createNewDeal(@Body body: CreateUpdateNewDealRequest): Single<NewDealEntity>

    /**
     * v2 notes nest under the deal id, unlike the v1 api/deals/notes calls.
     */
    @POST("api/v2/deals/{dealId}/notes")
    fun createNewDealNote(@Path("dealId") dealId: String, @Body body: NewDealNoteRequest):
            Single<NoteEntity>

    /**
     * Needs both the deal id and the note id, and reuses the creation body type.
     */
    @PUT("api/v2/deals/{dealId}/notes/{noteId}")
    fun updateNewDealNote(@Path("dealId") dealId: String, @Path("noteId") noteId: String,
                          @Body body: NewDealNoteRequest): Single<NoteEntity>

    /**
     * Works like getContactProceedings: every entry of the map becomes a query parameter, and null
     * entries cause an exception.
     */
    @GET("api/v2/deals/{dealId}/proceedings")
    fun getNewDealProceedings(
        @Path("dealId") dealId: String,
        @QueryMap data: MultipleQueriesData
    ): Single<ProceedingsPagingEntity>

    @GET("api/v2/deals/{dealId}/notes/{noteId}")
    fun getNewDealNote(@Path("dealId") dealId: String, @Path("noteId") noteId: String):
            Single<NoteEntity>

    /**
     * Returns the field definitions for v2 deals. It takes no parameters.
     */
    @GET("api/v2/deals/fields")
    fun getNewDealFields(): Single<NewDealFieldsEntity>

    /**
     * Both updateNewDeal overloads PUT the same path. The body class chosen at the call site
     * decides whether the full deal or only fields are sent.
     */
    @PUT("api/v2/deals/{dealId}")
    fun updateNewDeal(
        @Path("dealId") dealId: String,
        @Body body: CreateUpdateNewDealRequest
    ): Single<NewDealEntity>

    /**
     * A fields-only update on the same path, emitting the full NewDealEntity.
     */
    @PUT("api/v2/deals/{dealId}")
    fun updateNewDeal(
        @Path("dealId") dealId: String,
        @Body body: UpdateNewDealFieldsRequest
    ): Single<NewDealEntity>

    /**
     * Fetches one v2 deal by id as a NewDealEntity.
     */
    @GET("api/v2/deals/{dealId}")
    fun getNewDeal(@Path("dealId") dealId: String): Single<NewDealEntity>

    @GET("api/v2/deals/pipelines")
    fun getNewDealPipelines(): Single<NewDealPipelinesResponse>

    /**
     * Same parameter shape as getWorkflowLeads: paging plus limit, a nullable query, a required
     * sort and an always-sent stuck flag.
     */
    @GET("api/v2/deals/pipelines/{pipelineId}/deals")
    fun getStagedNewDeals(
        @Path("pipelineId") pipelineId: String,
        @Query("page") page: Int,
        @Query("per_page") perPage: Int,
        @Query("limit") limit: Int,
        @Query("query") query: String?,
        @Query("sort") sort: String,
        @Query("stuck") stuck: Boolean
    ): Single<StagedNewDealsResponse>

    /**
     * query is dropped when null, while sort and both paging values are always sent.
     */
    @GET("api/v2/deals")
    fun getNewDeals(
        @Query("page") page: Int,
        @Query("per_page") perPage: Int,
        @Query("limit") limit: Int,
        @Query("query") query: String?,
        @Query("sort") sort: String
    ): Single<NewDealsResponse>

    /**
     * Attaches a file to a v2 deal and completes without reading a body.
     */
    @POST("api/v2/deals/{dealId}/files")
    fun attachNewDealFile(@Path("dealId") dealId: String, @Body body: AttachDealFileRequest):
            Completable

    /**
     * win and lose take separate body classes. undoNewDeal posts to the same deal with no body.
     */
    @PUT("api/v2/deals/{dealId}/win")
    fun wonNewDeal(@Path("dealId") dealId: String, @Body body: WonNewDealRequest): Single<NewDealEntity>

    /**
     * Marks the v2 deal lost with its own body class and emits the updated deal.
     */
    @PUT("api/v2/deals/{dealId}/lose")
    fun lostNewDeal(@Path("dealId") dealId: String, @Body body: LostNewDealRequest): Single<NewDealEntity>

    @POST("api/v2/deals/{dealId}/undo")
    fun undoNewDeal(@Path("dealId") dealId: String): Single<NewDealEntity>

    /**
     * v1 deals change state through active, won and lost sub-paths. active takes no body, so
     * Retrofit sends an empty PUT body.
     */
    @PUT("api/v1/deals/{dealId}/active")
    fun activeDeal(@Path("dealId") dealId: String): Single<DealEntity>

    /**
     * wonDeal and lostDeal send the same WonLostDealRequest type. Only the path decides the
     * outcome.
     */
    @PUT("api/v1/deals/{dealId}/won")
    fun wonDeal(@Path("dealId") dealId: String, @Body body: WonLostDealRequest): Single<DealEntity>

    /**
     * Same body type as wonDeal, sent to the lost path, emitting the updated DealEntity.
     */
    @PUT("api/v1/deals/{dealId}/lost")
    fun lostDeal(@Path("dealId") dealId: String, @Body body: WonLostDealRequest): Single<DealEntity>

    /**
     * Deletes a v2 deal and completes without reading a body.
     */
    @DELETE("api/v2/deals/{dealId}")
    fun deleteNewDeal(@Path("dealId") dealId: String): Completable

    /**
     * Both ids are path segments, matching the other v2 note calls.
     */
    @DELETE("api/v2/deals/{dealId}/notes/{noteId}")
    fun deleteNewDealNote(@Path("dealId") dealId: String, @Path("noteId") noteId: String):
            Completable

    /**
     * Identical verb and path to createDealNote. It is distinguished only by the
     * ChangeDealReasonRequest body and by ignoring the response.
     */
    @POST("api/deals/notes")
    fun changeDealReason(@Body body: ChangeDealReasonRequest): Completable

    /**
     * This overload POSTs candidate data in a body. The overload below GETs duplicates of an
     * existing contact by id.
     */
    @POST("api/v1/contacts/duplicates")
    fun findContactDuplicates(@Body body: ContactDuplicatesRequest): Single<ContactDuplicatesResponse>

    /**
     * Merges duplicates into the contact named in the path and emits the resulting ContactEntity.
     */
    @POST("api/v1/contact/{contactId}/merge")
    fun mergeContactDuplicates(@Path("contactId") contactId: String,
                               @Body body: MergeContactDuplicatesRequest): Single<ContactEntity>

    /**
     * Same name and response as the POST overload, but uses GET on the singular contact path.
     */
    @GET("api/v1/contact/{contactId}/duplicates")
    fun findContactDuplicates(@Path("contactId") contactId: String): Single<ContactDuplicatesResponse>

    /**
     * getContactsSuggestions and getFullContactsSuggestions take the same parameters. This one
     * returns suggestion items; the full variant returns ContactsResponse.
     */
    @GET("api/v1/contacts/suggestions")
    fun getContactsSuggestions(@Query("query") query: String,
                               @Query("require_email") requireEmail: Boolean): Single<ContactsSuggestionsResponse>

    /**
     * Same query and require_email parameters as getContactsSuggestions, but on the full sub-path.
     */
    @GET("api/v1/contacts/suggestions/full")
    fun getFullContactsSuggestions(@Query("query") query: String,
                               @Query("require_email") requireEmail: Boolean): Single<ContactsResponse>

    /**
     * Suggests email addresses for the query. It is the only suggestion call here on the unscoped
     * suggestions path.
     */
    @GET("api/v1/suggestions/emails")
    fun getContactsEmailsSuggestions(@Query("query") query: String): Single<ContactsEmailsSuggestionsResponse>

    /**
     * Same path as getContactsSuggestions, but sends contact_type instead of require_email. The
     * default is ContactType.Company.toString(), evaluated on each call.
     */
    @GET("api/v1/contacts/suggestions")
    fun getContactsCompanySuggestions(
        @Query("query") query: String,
        @Query("contact_type") contactType: String = ContactType.Company.toString()
    ): Single<ContactsSuggestionsResponse>

    /**
     * Both the company id and the webform id are path segments.
     */
    @GET("api/v1/webforms/{companyId}/{webformId}")
    fun getWebform(@Path("companyId") companyId: String, @Path("webformId") webformId: String):
            Single<WebformEntity>

    /**
     * Pages through the responses of one webform.
     */
    @GET("api/v1/webforms/{webformId}/responses")
    fun getResponses(@Path("webformId") webformId: String, @Query("page") page: Int,
                     @Query("per_page") perPage: Int): Single<WebformResponsesResponse>

    /**
     * Fetches a single response by webform and response id.
     */
    @GET("api/v1/webforms/{webformId}/responses/{responseId}")
    fun getResponse(@Path("webformId") webformId: String, @Path("responseId") responseId: String):
            Single<WebformResponseEntity>

    /**
     * assignOwner and updateStatus send the same body type. Only the final path segment differs.
     */
    @PUT("api/v1/webforms/{webformId}/responses/assign")
    fun assignOwner(@Path("webformId") webformId: String, @Body body: UpdateWebformResponseRequest):
            Completable

    /**
     * Same body class as assignOwner, sent to the status path.
     */
    @PUT("api/v1/webforms/{webformId}/responses/status")
    fun updateStatus(@Path("webformId") webformId: String, @Body body: UpdateWebformResponseRequest):
            Completable

    @GET("api/v1/webforms/{webformId}/report")
    fun getReports(@Path("webformId") webformId: String): Single<WebformReportsResponse>

    /**
     * Reads the mapping between webform fields and contacts for one webform.
     */
    @GET("api/v1/webforms/{webformId}/contacts_mapping")
    fun getWebformContactsMapping(@Path("webformId") webformId: String):
            Single<WebformContactsMappingEntity>

    @POST("api/v1/webforms/{webformId}/responses/{responseId}/contact")
    fun createContact(@Path("webformId") webformId: String, @Path("responseId") responseId: String):
            Single<WebformResponseEntity>

    /**
     * linkContact PUTs a body and unlinkContact DELETEs the same path.
     */
    @PUT("api/v1/webforms/{webformId}/responses/{responseId}/contact")
    fun linkContact(@Path("webformId") webformId: String, @Path("responseId") responseId: String,
                    @Body body: LinkContactToWebformResponseRequest): Completable

    @DELETE("api/v1/webforms/{webformId}/responses/{responseId}/contact")
    fun unlinkContact(@Path("webformId") webformId: String, @Path("responseId") responseId: String): Completable

    /**
     * Both filters default to null, so a bare getWebforms() sends no query parameters at all.
     */
    @GET("api/v1/webforms")
    fun getWebforms(@Query("responses_assignees") assignees: String? = null,
                    @Query("responses_statuses") statuses: String? = null): Single<WebformsResponse>

    /**
     * Sends the freetext query as a POST body rather than as a URL query.
     */
    @POST("api/v1/summary/freetext")
    fun getLiveProfileFreetext(@Body body: FreetextQueryRequest): Single<FreetextResponse>

    /**
     * The request goes out as a POST with _method=PUT in the query and a form body. For example,
     * deleteThread("t1") posts action=delete to api/threads/t1?_method=PUT.
     */
    @FormUrlEncoded
    @POST("api/threads/{threadId}")
    fun deleteThread(@Path("threadId") threadId: String, @Query("_method") method: String = "PUT",
                     @Field("action") action: String = "delete"): Completable

    /**
     * Same method-override shape as deleteThread, applied to a single message.
     */
    @FormUrlEncoded
    @POST("api/messages/{messageId}")
    fun deleteMessage(@Path("messageId") messageId: String, @Query("_method") method: String = "PUT",
                     @Field("action") action: String = "delete"): Completable

    /**
     * Same override shape, but action has no default, so every caller must supply it.
     */
    @FormUrlEncoded
    @POST("api/threads/{threadId}")
    fun changeThreadImportance(@Path("threadId") threadId: String, @Query("_method") method: String = "PUT",
                     @Field("action") action: String): Completable

    /**
     * DELETE removes the avatar, and updateContactAvatar POSTs a new one to the same path.
     */
    @DELETE("api/v1/contacts/{contactId}/avatar")
    fun removeContactAvatar(@Path("contactId") contactId: String): Completable

    /**
     * Emits the new ContactAvatarEntity, not the whole contact.
     */
    @POST("api/v1/contacts/{contactId}/avatar")
    fun updateContactAvatar(@Path("contactId") contactId: String,
                            @Body body: UpdateContactAvatarRequest): Single<ContactAvatarEntity>

    @GET("api/v1/calls/{callId}")
    fun getCall(@Path("callId") callId: String): Single<CallEntity>

    @DELETE("api/v1/calls/{callId}")
    fun deleteCall(@Path("callId") callId: String): Completable

    /**
     * Calls follow the same pattern as tasks: PUT emits the updated entity, and a star sub-path is
     * set with PUT and cleared with DELETE.
     */
    @PUT("api/v1/calls/{callId}")
    fun updateCall(@Path("callId") callId: String, @Body call: UpdateCallRequest): Single<CallEntity>

    /**
     * Clears the call star; setCallImportant PUTs the same path to set it.
     */
    @DELETE("api/v1/calls/{callId}/star")
    fun removeCallImportant(@Path("callId") callId: String): Completable

    @PUT("api/v1/calls/{callId}/star")
    fun setCallImportant(@Path("callId") callId: String): Completable

    /**
     * Creates a call from the body and emits the stored CallEntity.
     */
    @POST("api/v1/calls")
    fun createCall(@Body call: CreateCallRequest): Single<CallEntity>

    /**
     * Comments on activities and calls follow the task comment pattern: POST to a comments
     * collection, and DELETE with both ids in the path.
     */
    @DELETE("api/v1/activities/{activityId}/comments/{commentId}")
    fun deleteCustomActivityComment(@Path("activityId") activityId: String,
                                    @Path("commentId") commentId: String): Completable

    /**
     * Posts a comment under the activity and emits the created CommentEntity.
     */
    @POST("api/v1/activities/{activityId}/comments")
    fun createCustomActivityComment(
        @Path("activityId") activityId: String,
        @Body body: CreateCommentRequest
    ): Single<CommentEntity>

    /**
     * Deletes a call comment; both the call id and the comment id are needed.
     */
    @DELETE("api/v1/calls/{callId}/comments/{commentId}")
    fun deleteCallComment(@Path("callId") callId: String,
                                    @Path("commentId") commentId: String): Completable

    /**
     * Posts a comment under the call and emits the created CommentEntity.
     */
    @POST("api/v1/calls/{callId}/comments")
    fun createCallComment(
        @Path("callId") callId: String,
        @Body body: CreateCommentRequest
    ): Single<CommentEntity>

    @GET("api/v1/notifications/granular/webforms_granular_notifications/{webformId}")
    fun getWebformNotificationSettings(@Path("webformId") webformId: String):
            Single<WebformNotificationSettingsEntity>

    /**
     * The same entity type is sent and emitted, so a read-modify-write uses
     * getWebformNotificationSettings' result directly.
     */
    @PUT("api/v1/notifications/granular/webforms_granular_notifications/{webformId}")
    fun updateWebformNotificationSettings(@Path("webformId") webformId: String,
                                          @Body body: WebformNotificationSettingsEntity):
            Single<WebformNotificationSettingsEntity>

    /**
     * The Authorization header is set per call from authHeader and sent verbatim. Any scheme
     * prefix must already be part of the string.
     */
    @POST("api/v1/sessions/google_sign_in")
    fun signInWithGoogle(@Body body: SignInWithGoogleRequest, @Header("Authorization") authHeader: String):
            Single<SessionResponse>

    /**
     * filter_contacts defaults to all. filterType is rendered through Retrofit's string
     * conversion, which is toString() unless a registered converter supplies another form.
     */
    @GET("api/insights/opportunities")
    fun getContactSocialSignals(@Query("contact_id") contactId: String,
                                @Query("filter_contacts") filterContacts: String = "all",
                                @Query("filter_type") filterType: SocialSignalFilterType,
                                @Query("page") page: Int, @Query("per_page") perPage: Int):
            Single<SocialSignalsResponse>

    /**
     * Posts the import body and completes without reading a response.
     */
    @POST("api/v1/contacts/import")
    fun importContacts(@Body body: ImportContactsRequest): Completable

    /**
     * Muting sends a body. unmuteThread carries its payload as a URL-encoded query parameter named
     * body on the DELETE.
     */
    @POST("api/v1/notifications/mute")
    fun muteThread(@Body body: MuteThreadRequest): Completable

    @DELETE("api/v1/notifications/mute")
    fun unmuteThread(@Query("body") body: String): Completable

    /**
     * Both lead actions take the lead id then the pipeline id in the path and share the
     * ExitWorkflowLeadRequest body. The successful and unsuccessful paths differ only in their
     * last segment.
     */
    @POST("api/v2/leads/{leadId}/{pipelineId}/successful")
    fun exitWorkflowLeadSuccessful(@Path("leadId") leadId: String,
                                   @Path("pipelineId") pipelineId: String,
                                   @Body body: ExitWorkflowLeadRequest): Single<ContactEntity>

    /**
     * Same body and path shape as exitWorkflowLeadSuccessful, with the unsuccessful segment.
     */
    @POST("api/v2/leads/{leadId}/{pipelineId}/unsuccessful")
    fun exitWorkflowLeadUnsuccessful(@Path("leadId") leadId: String,
                                     @Path("pipelineId") pipelineId: String,
                                     @Body body: ExitWorkflowLeadRequest): Single<ContactEntity>

    /**
     * Moves the lead within the pipeline named in the path. The body carries the rest of the move,
     * and the updated ContactEntity is emitted.
     */
    @POST("api/v2/leads/{leadId}/{pipelineId}/move")
    fun updateWorkflowLeadStage(@Path("leadId") leadId: String,
                                @Path("pipelineId") pipelineId: String,
                                @Body body: UpdateWorkflowLeadStageRequest): Single<ContactEntity>

    @POST("api/v2/leads/{leadId}/{pipelineId}/undo")
    fun undoWorkflowLeadStage(@Path("leadId") leadId: String,
                              @Path("pipelineId") pipelineId: String): Single<ContactEntity>

    /**
     * Unlike most deletes here, this returns Single<ContactEntity>, so success requires a response
     * body that parses as a contact.
     */
    @DELETE("api/v2/leads/{leadId}/{pipelineId}")
    fun deleteWorkflowLead(@Path("leadId") leadId: String,
                           @Path("pipelineId") pipelineId: String): Single<ContactEntity>

}
