package com.prilelin.client.di

import com.prilelin.client.domain.usecases.AcceptSocialProfilesUseCase
import com.prilelin.client.domain.usecases.DeclineSocialProfileUseCase
import com.prilelin.client.domain.usecases.DeclineSocialProfilesUseCase
import com.prilelin.client.domain.usecases.DeleteContactUseCase
import com.prilelin.client.domain.usecases.FindContactDuplicatesUseCase
import com.prilelin.client.domain.usecases.GetContactUseCase
import com.prilelin.client.domain.usecases.GetContactsMetadataUseCase
import com.prilelin.client.domain.usecases.GetSuggestedSocialProfilesUseCase
import com.prilelin.client.domain.usecases.GetSocialNetworkProfilesUseCase
import com.prilelin.client.domain.usecases.RemoveContactAvatarUseCase
import com.prilelin.client.domain.usecases.SetLastViewedContactUseCase
import com.prilelin.client.domain.usecases.ShowFacebookMessengerUseCase
import com.prilelin.client.domain.usecases.ShowTwitterUseCase
import com.prilelin.client.domain.usecases.UpdateContactLeadFieldsUseCase
import com.prilelin.client.domain.usecases.UpdateContactOwnerUseCase
import com.prilelin.client.domain.usecases.UploadFileUseCase
import com.prilelin.client.domain.usecases.ActiveDealUseCase
import com.prilelin.client.domain.usecases.CallPhoneNumberUseCase
import com.prilelin.client.domain.usecases.ChangeDailyAlertConfigurationUseCase
import com.prilelin.client.domain.usecases.ChangeEnvironmentUseCase
import com.prilelin.client.domain.usecases.ChangeMainNavigationMenuUseCase
import com.prilelin.client.domain.usecases.ChangeOnboardingConfigurationUseCase
import com.prilelin.client.domain.usecases.ChangeThreadImportanceUseCase
import com.prilelin.client.domain.usecases.ChangePushConfigurationLaterUseCase
import com.prilelin.client.domain.usecases.ChangePushConfigurationUseCase
import com.prilelin.client.domain.usecases.CheckOneSignalSubscriptionUseCase
import com.prilelin.client.domain.usecases.ChooseFileUseCase
import com.prilelin.client.domain.usecases.ChooseImageFileUseCase
import com.prilelin.client.domain.usecases.CopyWebformLinkUseCase
import com.prilelin.client.domain.usecases.CreateCallCommentUseCase
import com.prilelin.client.domain.usecases.CreateCallUseCase
import com.prilelin.client.domain.usecases.CreateCardScanningContactUseCase
import com.prilelin.client.domain.usecases.CreateContactFromWebformResponseUseCase
import com.prilelin.client.domain.usecases.CreateContactUseCase
import com.prilelin.client.domain.usecases.CreateCustomActivityCommentUseCase
import com.prilelin.client.domain.usecases.CreateCustomActivityUseCase
import com.prilelin.client.domain.usecases.CreateDealNoteUseCase
import com.prilelin.client.domain.usecases.CreateDealUseCase
import com.prilelin.client.domain.usecases.CreateMessageUseCase
import com.prilelin.client.domain.usecases.DeleteThreadUseCase
import com.prilelin.client.domain.usecases.CreateEventUseCase
import com.prilelin.client.domain.usecases.CreateNewDealNoteUseCase
import com.prilelin.client.domain.usecases.CreateNewDealUseCase
import com.prilelin.client.domain.usecases.CreateNoteUseCase
import com.prilelin.client.domain.usecases.CreateTaskCommentUseCase
import com.prilelin.client.domain.usecases.CreateTaskUseCase
import com.prilelin.client.domain.usecases.DeleteActivityUseCase
import com.prilelin.client.domain.usecases.DeleteCallCommentUseCase
import com.prilelin.client.domain.usecases.DeleteCallUseCase
import com.prilelin.client.domain.usecases.DeleteCustomActivityCommentUseCase
import com.prilelin.client.domain.usecases.DeleteCustomActivityUseCase
import com.prilelin.client.domain.usecases.DeleteEventUseCase
import com.prilelin.client.domain.usecases.DeleteMessageUseCase
import com.prilelin.client.domain.usecases.DeleteTaskCommentUseCase
import com.prilelin.client.domain.usecases.DeleteTaskUseCase
import com.prilelin.client.domain.usecases.DeleteWorkflowLeadUseCase
import com.prilelin.client.domain.usecases.ExitWorkflowLeadSuccessfulUseCase
import com.prilelin.client.domain.usecases.ExitWorkflowLeadUnsuccessfulUseCase
import com.prilelin.client.domain.usecases.GetActivitiesUseCase
import com.prilelin.client.domain.usecases.GetActivityUseCase
import com.prilelin.client.domain.usecases.GetAgendaFilterUseCase
import com.prilelin.client.domain.usecases.GetAgendaStuckDealPipelinesUseCase
import com.prilelin.client.domain.usecases.GetAgendaStuckLeadPipelinesUseCase
import com.prilelin.client.domain.usecases.GetAgendaWidgetsUseCase
import com.prilelin.client.domain.usecases.GetAllUsersUseCase
import com.prilelin.client.domain.usecases.GetAppVersionUseCase
import com.prilelin.client.domain.usecases.GetAuthEventsUseCase
import com.prilelin.client.domain.usecases.GetCachedActivitiesUseCase
import com.prilelin.client.domain.usecases.GetCalendarsUseCase
import com.prilelin.client.domain.usecases.GetCompanyContactsUseCase
import com.prilelin.client.domain.usecases.GetContactDuplicatesUseCase
import com.prilelin.client.domain.usecases.GetContactFilesUseCase
import com.prilelin.client.domain.usecases.GetContactFromVcardUseCase
import com.prilelin.client.domain.usecases.GetContactOverdueActivitiesUseCase
import com.prilelin.client.domain.usecases.GetContactPastProceedingsUseCase
import com.prilelin.client.domain.usecases.GetContactPendingProceedingsUseCase
import com.prilelin.client.domain.usecases.GetContactPipelinesUseCase
import com.prilelin.client.domain.usecases.GetContactSummaryUseCase
import com.prilelin.client.domain.usecases.GetContactsByIdsUseCase
import com.prilelin.client.domain.usecases.GetContactsColumnFieldsUseCase
import com.prilelin.client.domain.usecases.GetContactsCompanySuggestionsUseCase
import com.prilelin.client.domain.usecases.GetContactsEmailsSuggestionsUseCase
import com.prilelin.client.domain.usecases.GetContactsFieldsUseCase
import com.prilelin.client.domain.usecases.GetContactsPipelinesUseCase
import com.prilelin.client.domain.usecases.GetContactsSavedSearchUseCase
import com.prilelin.client.domain.usecases.GetContactsSuggestionsUseCase
import com.prilelin.client.domain.usecases.GetContactsTagsUseCase
import com.prilelin.client.domain.usecases.GetContactsUseCase
import com.prilelin.client.domain.usecases.GetCurrentUserUseCase
import com.prilelin.client.domain.usecases.GetCustomActivityTypesUseCase
import com.prilelin.client.domain.usecases.GetDailyAlertConfigurationUseCase
import com.prilelin.client.domain.usecases.GetDealFieldsUseCase
import com.prilelin.client.domain.usecases.GetDealNoteUseCase
import com.prilelin.client.domain.usecases.GetDealsFilterUseCase
import com.prilelin.client.domain.usecases.GetDealsUseCase
import com.prilelin.client.domain.usecases.GetDefaultEmailUseCase
import com.prilelin.client.domain.usecases.GetDefaultTrackingUseCase
import com.prilelin.client.domain.usecases.GetEmailTrackingEventsUseCase
import com.prilelin.client.domain.usecases.GetEmailVerificationDueStatusUseCase
import com.prilelin.client.domain.usecases.GetFilteredDealsUseCase
import com.prilelin.client.domain.usecases.GetImportContactStatusUseCase
import com.prilelin.client.domain.usecases.GetLiveProfileContactDuplicatesUseCase
import com.prilelin.client.domain.usecases.GetLiveProfileSocialNetworkProfilesUseCase
import com.prilelin.client.domain.usecases.GetLiveProfileUseCase
import com.prilelin.client.domain.usecases.GetMainNavigationMenuUseCase
import com.prilelin.client.domain.usecases.GetMessageFormUrlUseCase
import com.prilelin.client.domain.usecases.GetMessageNotificationUseCase
import com.prilelin.client.domain.usecases.GetMessageTrackingEventsUseCase
import com.prilelin.client.domain.usecases.GetMessageUseCase
import com.prilelin.client.domain.usecases.GetMessagesTemplatesUseCase
import com.prilelin.client.domain.usecases.GetMessagesThreadUseCase
import com.prilelin.client.domain.usecases.GetMessagesAccountsUseCase
import com.prilelin.client.domain.usecases.GetMessagesSettingsUseCase
import com.prilelin.client.domain.usecases.GetNewDealNoteUseCase
import com.prilelin.client.domain.usecases.GetNewDealOverdueActivitiesUseCase
import com.prilelin.client.domain.usecases.GetNewDealPipelinesUseCase
import com.prilelin.client.domain.usecases.GetNewDealProceedingsUseCase
import com.prilelin.client.domain.usecases.GetNewDealsUseCase
import com.prilelin.client.domain.usecases.GetNoteUseCase
import com.prilelin.client.domain.usecases.GetNotificationSettingsUseCase
import com.prilelin.client.domain.usecases.GetOnboardingConfigurationUseCase
import com.prilelin.client.domain.usecases.GetPhoneCalendarsUseCase
import com.prilelin.client.domain.usecases.GetPhoneEventsUseCase
import com.prilelin.client.domain.usecases.GetPhoneGroupsUseCase
import com.prilelin.client.domain.usecases.GetPipelinesUseCase
import com.prilelin.client.domain.usecases.GetPushNotificationsSettingsUseCase
import com.prilelin.client.domain.usecases.GetResponseExistingContactsUseCase
import com.prilelin.client.domain.usecases.GetSelectedPhoneGroupsUseCase
import com.prilelin.client.domain.usecases.GetSelectedTagsUseCase
import com.prilelin.client.domain.usecases.GetSessionUseCase
import com.prilelin.client.domain.usecases.GetShareViaPromotionVisibilityUseCase
import com.prilelin.client.domain.usecases.GetSocialSignalsUseCase
import com.prilelin.client.domain.usecases.GetStageLeadsUseCase
import com.prilelin.client.domain.usecases.GetStagedDealsUseCase
import com.prilelin.client.domain.usecases.GetStagedNewDealsUseCase
import com.prilelin.client.domain.usecases.GetSyncPeriodicallyUseCase
import com.prilelin.client.domain.usecases.GetSystemNotificationsSettingsUseCase
import com.prilelin.client.domain.usecases.GetTasksFilterUseCase
import com.prilelin.client.domain.usecases.GetTasksUseCase
import com.prilelin.client.domain.usecases.GetUsersGroupsUseCase
import com.prilelin.client.domain.usecases.GetWebformContactsMappingUseCase
import com.prilelin.client.domain.usecases.GetWebformNotificationSettingsUseCase
import com.prilelin.client.domain.usecases.GetWebformReportsUseCase
import com.prilelin.client.domain.usecases.GetWebformResponseUseCase
import com.prilelin.client.domain.usecases.GetWebformResponsesUseCase
import com.prilelin.client.domain.usecases.GetWebformUseCase
import com.prilelin.client.domain.usecases.GetWebformsUseCase
import com.prilelin.client.domain.usecases.GetWorkflowLeadsUseCase
import com.prilelin.client.domain.usecases.HandleNotificationUseCase
import com.prilelin.client.domain.usecases.ImportContactsUseCase
import com.prilelin.client.domain.usecases.InitPushConfigurationUseCase
import com.prilelin.client.domain.usecases.LinkContactToWebformResponseUseCase
import com.prilelin.client.domain.usecases.LogOutUseCase
import com.prilelin.client.domain.usecases.LostDealUseCase
import com.prilelin.client.domain.usecases.LostNewDealUseCase
import com.prilelin.client.domain.usecases.MarkNotificationReadUseCase
import com.prilelin.client.domain.usecases.MergeContactDuplicatesUseCase
import com.prilelin.client.domain.usecases.MergeMessagesTemplateUseCase
import com.prilelin.client.domain.usecases.MuteThreadUseCase
import com.prilelin.client.domain.usecases.RemoveContactReminderUseCase
import com.prilelin.client.domain.usecases.RemoveMessageImportantUseCase
import com.prilelin.client.domain.usecases.RemoveOneSignalSubscriptionUseCase
import com.prilelin.client.domain.usecases.ResendEmailVerificationCodeUseCase
import com.prilelin.client.domain.usecases.ResetContactReminderUseCase
import com.prilelin.client.domain.usecases.ResetPasswordUseCase
import com.prilelin.client.domain.usecases.SaveContactToPhoneBookUseCase
import com.prilelin.client.domain.usecases.ScanBusinessCardUseCase
import com.prilelin.client.domain.usecases.ScheduleAgendaNotificationsUseCase
import com.prilelin.client.domain.usecases.SearchActivityTagsUseCase
import com.prilelin.client.domain.usecases.SearchContactTagsUseCase
import com.prilelin.client.domain.usecases.SearchDealsUseCase
import com.prilelin.client.domain.usecases.SetAgendaFilterUseCase
import com.prilelin.client.domain.usecases.SetMessageImportantUseCase
import com.prilelin.client.domain.usecases.SetMessageReadUseCase
import com.prilelin.client.domain.usecases.ShareContactUseCase
import com.prilelin.client.domain.usecases.ShowAttachmentUseCase
import com.prilelin.client.domain.usecases.ShowContactFileUseCase
import com.prilelin.client.domain.usecases.ShowContactUsUseCase
import com.prilelin.client.domain.usecases.ShowLocationUseCase
import com.prilelin.client.domain.usecases.ShowPushConfirmationUseCase
import com.prilelin.client.domain.usecases.ShowSocialNetworkUseCase
import com.prilelin.client.domain.usecases.ShowSystemNotificationSettingsUseCase
import com.prilelin.client.domain.usecases.ShowWebUrlUseCase
import com.prilelin.client.domain.usecases.SignInUseCase
import com.prilelin.client.domain.usecases.SignInWithGoogleUseCase
import com.prilelin.client.domain.usecases.SignInWithMicrosoftUseCase
import com.prilelin.client.domain.usecases.SignUpUseCase
import com.prilelin.client.domain.usecases.UndoNewDealUseCase
import com.prilelin.client.domain.usecases.UndoWorkflowLeadStageUseCase
import com.prilelin.client.domain.usecases.UnlinkContactFromWebformResponseUseCase
import com.prilelin.client.domain.usecases.UnmuteThreadUseCase
import com.prilelin.client.domain.usecases.UpdateActivityCompletionUseCase
import com.prilelin.client.domain.usecases.UpdateActivityImportanceUseCase
import com.prilelin.client.domain.usecases.UpdateCallUseCase
import com.prilelin.client.domain.usecases.UpdateContactAvatarUseCase
import com.prilelin.client.domain.usecases.UpdateContactImportanceUseCase
import com.prilelin.client.domain.usecases.UpdateContactPrivacyUseCase
import com.prilelin.client.domain.usecases.UpdateContactReminderUseCase
import com.prilelin.client.domain.usecases.UpdateContactTagsUseCase
import com.prilelin.client.domain.usecases.UpdateContactUseCase
import com.prilelin.client.domain.usecases.UpdateCustomActivityUseCase
import com.prilelin.client.domain.usecases.UpdateDealUseCase
import com.prilelin.client.domain.usecases.UpdateDealsFilterUseCase
import com.prilelin.client.domain.usecases.UpdateEventUseCase
import com.prilelin.client.domain.usecases.UpdateMeetingDataUseCase
import com.prilelin.client.domain.usecases.UpdateMessagesSettingsUseCase
import com.prilelin.client.domain.usecases.UpdateNewDealNoteUseCase
import com.prilelin.client.domain.usecases.UpdateNewDealUseCase
import com.prilelin.client.domain.usecases.UpdateNoteUseCase
import com.prilelin.client.domain.usecases.UpdateNotificationSettingsUseCase
import com.prilelin.client.domain.usecases.UpdateSelectedPhoneGroupsUseCase
import com.prilelin.client.domain.usecases.UpdateSelectedTagsUseCase
import com.prilelin.client.domain.usecases.UpdateShareViaPromotionVisibilityUseCase
import com.prilelin.client.domain.usecases.UpdateSyncPeriodicallyUseCase
import com.prilelin.client.domain.usecases.UpdateTaskCompletionUseCase
import com.prilelin.client.domain.usecases.UpdateTaskImportanceUseCase
import com.prilelin.client.domain.usecases.UpdateTaskUseCase
import com.prilelin.client.domain.usecases.UpdateTasksFilterUseCase
import com.prilelin.client.domain.usecases.UpdateWebformNotificationSettingsUseCase
import com.prilelin.client.domain.usecases.UpdateWebformResponseOwnerUseCase
import com.prilelin.client.domain.usecases.UpdateWebformResponseStatusUseCase
import com.prilelin.client.domain.usecases.UpdateWorkflowLeadStageUseCase
import com.prilelin.client.domain.usecases.UploadContactFileUseCase
import com.prilelin.client.domain.usecases.UploadNewDealFileUseCase
import com.prilelin.client.domain.usecases.WonDealUseCase
import com.prilelin.client.domain.usecases.WonNewDealUseCase
import org.koin.dsl.module

/**
 * Every use case, built anew for each screen that asks; their repositories and helpers are shared
 * singles from the other modules.
 */
val useCasesModule = module {
    factory { ActiveDealUseCase(get()) }
    factory { CallPhoneNumberUseCase(get()) }
    factory { ChangeDailyAlertConfigurationUseCase(get()) }
    factory { ChangeEnvironmentUseCase(get()) }
    factory { ChangeMainNavigationMenuUseCase(get()) }
    factory { ChangeOnboardingConfigurationUseCase(get()) }
    factory { ChangePushConfigurationLaterUseCase(get()) }
    factory { ChangePushConfigurationUseCase(get()) }
    factory { CheckOneSignalSubscriptionUseCase(get()) }
    factory { ChooseFileUseCase(get()) }
    factory { ChooseImageFileUseCase(get()) }
    factory { CopyWebformLinkUseCase(get(), get(), get()) }
    factory { CreateCallCommentUseCase(get()) }
    factory { CreateCallUseCase(get(), get()) }
    factory { CreateCardScanningContactUseCase(get()) }
    factory { CreateContactFromWebformResponseUseCase(get()) }
    factory { CreateContactUseCase(get()) }
    factory { CreateCustomActivityCommentUseCase(get()) }
    factory { CreateCustomActivityUseCase(get(), get()) }
    factory { CreateDealNoteUseCase(get()) }
    factory { CreateDealUseCase(get()) }
    factory { CreateEventUseCase(get(), get()) }
    factory { CreateNewDealNoteUseCase(get()) }
    factory { CreateNewDealUseCase(get()) }
    factory { CreateNoteUseCase(get()) }
    factory { CreateTaskCommentUseCase(get()) }
    factory { CreateTaskUseCase(get(), get()) }
    factory { DeleteActivityUseCase(get(), get(), get(), get(), get(), get(), get(), get(), get()) }
    factory { DeleteCallCommentUseCase(get()) }
    factory { DeleteCallUseCase(get(), get()) }
    factory { DeleteCustomActivityCommentUseCase(get()) }
    factory { DeleteCustomActivityUseCase(get(), get()) }
    factory { DeleteEventUseCase(get(), get()) }
    factory { DeleteMessageUseCase(get()) }
    factory { DeleteTaskCommentUseCase(get()) }
    factory { DeleteTaskUseCase(get(), get()) }
    factory { DeleteWorkflowLeadUseCase(get()) }
    factory { ExitWorkflowLeadSuccessfulUseCase(get()) }
    factory { ExitWorkflowLeadUnsuccessfulUseCase(get()) }
    factory { GetActivitiesUseCase(get()) }
    factory { GetActivityUseCase(get()) }
    factory { GetAgendaFilterUseCase(get(), get(), get(), get()) }
    factory { GetAgendaStuckDealPipelinesUseCase(get()) }
    factory { GetAgendaStuckLeadPipelinesUseCase(get()) }
    factory { GetAgendaWidgetsUseCase(get()) }
    factory { GetAllUsersUseCase(get(), get()) }
    factory { GetAppVersionUseCase(get()) }
    factory { GetAuthEventsUseCase(get()) }
    factory { GetCachedActivitiesUseCase(get()) }
    factory { GetCalendarsUseCase(get()) }
    factory { GetCompanyContactsUseCase(get()) }
    factory { GetContactDuplicatesUseCase(get()) }
    factory { GetContactFilesUseCase(get()) }
    factory { GetContactFromVcardUseCase(get()) }
    factory { GetContactOverdueActivitiesUseCase(get()) }
    factory { GetContactPastProceedingsUseCase(get()) }
    factory { GetContactPendingProceedingsUseCase(get()) }
    factory { GetContactPipelinesUseCase(get()) }
    factory { GetContactSummaryUseCase(get()) }
    factory { GetContactsByIdsUseCase(get()) }
    factory { GetContactsColumnFieldsUseCase(get()) }
    factory { GetContactsCompanySuggestionsUseCase(get()) }
    factory { GetContactsEmailsSuggestionsUseCase(get()) }
    factory { GetContactsFieldsUseCase(get()) }
    factory { GetContactsPipelinesUseCase(get()) }
    factory { GetContactsSavedSearchUseCase(get()) }
    factory { GetContactsSuggestionsUseCase(get()) }
    factory { GetContactsTagsUseCase(get()) }
    factory { GetContactsUseCase(get()) }
    factory { GetCurrentUserUseCase(get(), get()) }
    factory { GetCustomActivityTypesUseCase(get()) }
    factory { GetDailyAlertConfigurationUseCase(get()) }
    factory { GetDealFieldsUseCase(get()) }
    factory { GetDealNoteUseCase(get()) }
    factory { GetDealsFilterUseCase(get(), get(), get()) }
    factory { GetDealsUseCase(get()) }
    factory { GetDefaultEmailUseCase(get()) }
    factory { GetDefaultTrackingUseCase(get()) }
    factory { GetEmailTrackingEventsUseCase(get()) }
    factory { GetEmailVerificationDueStatusUseCase(get()) }
    factory { GetFilteredDealsUseCase(get()) }
    factory { GetImportContactStatusUseCase(get()) }
    factory { GetLiveProfileContactDuplicatesUseCase(get()) }
    factory { GetLiveProfileSocialNetworkProfilesUseCase(get()) }
    factory { GetLiveProfileUseCase(get()) }
    factory { GetMainNavigationMenuUseCase(get()) }
    factory { GetMessageFormUrlUseCase(get(), get(), get()) }
    factory { GetMessageNotificationUseCase(get()) }
    factory { GetMessageTrackingEventsUseCase(get()) }
    factory { GetMessageUseCase(get()) }
    factory { GetMessagesThreadUseCase(get()) }
    factory { DeleteThreadUseCase(get()) }
    factory { ChangeThreadImportanceUseCase(get()) }
    factory { GetMessagesAccountsUseCase(get()) }
    factory { GetMessagesTemplatesUseCase(get()) }
    factory { CreateMessageUseCase(get()) }
    factory { GetMessagesSettingsUseCase(get(), get(), get()) }
    factory { GetNewDealNoteUseCase(get()) }
    factory { GetNewDealOverdueActivitiesUseCase(get()) }
    factory { GetNewDealPipelinesUseCase(get()) }
    factory { GetNewDealProceedingsUseCase(get()) }
    factory { GetNewDealsUseCase(get()) }
    factory { GetNoteUseCase(get()) }
    factory { GetNotificationSettingsUseCase(get()) }
    factory { GetOnboardingConfigurationUseCase(get()) }
    factory { GetPhoneCalendarsUseCase(get()) }
    factory { GetPhoneEventsUseCase(get()) }
    factory { GetPhoneGroupsUseCase(get()) }
    factory { GetPipelinesUseCase(get()) }
    factory { GetPushNotificationsSettingsUseCase(get()) }
    factory { GetResponseExistingContactsUseCase(get()) }
    factory { GetSelectedPhoneGroupsUseCase(get()) }
    factory { GetSelectedTagsUseCase(get(), get(), get()) }
    factory { GetSessionUseCase(get(), get(), get()) }
    factory { GetShareViaPromotionVisibilityUseCase(get()) }
    factory { GetSocialSignalsUseCase(get()) }
    factory { GetStageLeadsUseCase(get()) }
    factory { GetStagedDealsUseCase(get()) }
    factory { GetStagedNewDealsUseCase(get()) }
    factory { GetSyncPeriodicallyUseCase(get()) }
    factory { GetSystemNotificationsSettingsUseCase(get()) }
    factory { GetTasksFilterUseCase(get(), get()) }
    factory { GetTasksUseCase(get()) }
    factory { GetUsersGroupsUseCase(get()) }
    factory { GetWebformContactsMappingUseCase(get()) }
    factory { GetWebformNotificationSettingsUseCase(get()) }
    factory { GetWebformReportsUseCase(get()) }
    factory { GetWebformResponseUseCase(get()) }
    factory { GetWebformResponsesUseCase(get()) }
    factory { GetWebformUseCase(get(), get()) }
    factory { GetWebformsUseCase(get(), get()) }
    factory { GetWorkflowLeadsUseCase(get()) }
    factory { HandleNotificationUseCase(get()) }
    factory { ImportContactsUseCase(get(), get(), get()) }
    factory { InitPushConfigurationUseCase(get(), get()) }
    factory { LinkContactToWebformResponseUseCase(get()) }
    factory { LogOutUseCase(get(), get(), get(), get()) }
    factory { LostDealUseCase(get(), get()) }
    factory { LostNewDealUseCase(get(), get()) }
    factory { MarkNotificationReadUseCase(get()) }
    factory { MergeContactDuplicatesUseCase(get()) }
    factory { MergeMessagesTemplateUseCase(get()) }
    factory { MuteThreadUseCase(get()) }
    factory { RemoveContactReminderUseCase(get()) }
    factory { RemoveMessageImportantUseCase(get()) }
    factory { RemoveOneSignalSubscriptionUseCase(get()) }
    factory { ResendEmailVerificationCodeUseCase(get()) }
    factory { ResetContactReminderUseCase(get()) }
    factory { ResetPasswordUseCase(get()) }
    factory { SaveContactToPhoneBookUseCase(get(), get()) }
    factory { ScanBusinessCardUseCase(get(), get(), get()) }
    factory { ScheduleAgendaNotificationsUseCase(get()) }
    factory { SearchActivityTagsUseCase(get()) }
    factory { SearchContactTagsUseCase(get()) }
    factory { SearchDealsUseCase(get()) }
    factory { SetAgendaFilterUseCase(get()) }
    factory { SetMessageImportantUseCase(get()) }
    factory { SetMessageReadUseCase(get()) }
    factory { ShareContactUseCase(get(), get()) }
    factory { ShowAttachmentUseCase(get()) }
    factory { ShowContactFileUseCase(get(), get()) }
    factory { ShowContactUsUseCase(get()) }
    factory { ShowLocationUseCase(get()) }
    factory { ShowPushConfirmationUseCase(get()) }
    factory { ShowSocialNetworkUseCase(get()) }
    factory { ShowSystemNotificationSettingsUseCase(get()) }
    factory { ShowWebUrlUseCase(get()) }
    factory { SignInUseCase(get(), get(), get(), get(), get()) }
    factory { SignInWithGoogleUseCase(get(), get(), get(), get(), get()) }
    factory { SignInWithMicrosoftUseCase(get(), get(), get(), get(), get()) }
    factory { SignUpUseCase(get(), get(), get(), get(), get()) }
    factory { UndoNewDealUseCase(get()) }
    factory { UndoWorkflowLeadStageUseCase(get()) }
    factory { UnlinkContactFromWebformResponseUseCase(get()) }
    factory { UnmuteThreadUseCase(get()) }
    factory { UpdateActivityCompletionUseCase(get(), get()) }
    factory { UpdateActivityImportanceUseCase(get(), get(), get(), get()) }
    factory { UpdateCallUseCase(get(), get()) }
    factory { UpdateContactAvatarUseCase(get()) }
    factory { UpdateContactImportanceUseCase(get()) }
    factory { UpdateContactPrivacyUseCase(get()) }
    factory { UpdateContactReminderUseCase(get()) }
    factory { UpdateContactTagsUseCase(get()) }
    factory { UpdateContactUseCase(get()) }
    factory { UpdateCustomActivityUseCase(get(), get()) }
    factory { UpdateDealUseCase(get()) }
    factory { UpdateDealsFilterUseCase(get()) }
    factory { UpdateEventUseCase(get(), get()) }
    factory { UpdateMeetingDataUseCase(get()) }
    factory { UpdateMessagesSettingsUseCase(get()) }
    factory { UpdateNewDealNoteUseCase(get()) }
    factory { UpdateNewDealUseCase(get()) }
    factory { UpdateNoteUseCase(get()) }
    factory { UpdateNotificationSettingsUseCase(get(), get()) }
    factory { UpdateSelectedPhoneGroupsUseCase(get()) }
    factory { UpdateSelectedTagsUseCase(get()) }
    factory { UpdateShareViaPromotionVisibilityUseCase(get()) }
    factory { UpdateSyncPeriodicallyUseCase(get()) }
    factory { UpdateTaskCompletionUseCase(get()) }
    factory { UpdateTaskImportanceUseCase(get()) }
    factory { UpdateTaskUseCase(get(), get()) }
    factory { UpdateTasksFilterUseCase(get()) }
    factory { UpdateWebformNotificationSettingsUseCase(get()) }
    factory { UpdateWebformResponseOwnerUseCase(get()) }
    factory { UpdateWebformResponseStatusUseCase(get()) }
    factory { UpdateWorkflowLeadStageUseCase(get()) }
    factory { UploadContactFileUseCase(get(), get()) }
    factory { UploadNewDealFileUseCase(get(), get()) }
    factory { WonDealUseCase(get(), get()) }
    factory { WonNewDealUseCase(get(), get()) }
    // Contact profile and form
    factory { AcceptSocialProfilesUseCase(get()) }
    factory { DeclineSocialProfileUseCase(get()) }
    factory { DeclineSocialProfilesUseCase(get()) }
    factory { DeleteContactUseCase(get()) }
    factory { FindContactDuplicatesUseCase(get()) }
    factory { GetContactUseCase(get()) }
    factory { GetContactsMetadataUseCase(get()) }
    factory { GetSuggestedSocialProfilesUseCase(get()) }
    factory { GetSocialNetworkProfilesUseCase(get()) }
    factory { RemoveContactAvatarUseCase(get()) }
    factory { SetLastViewedContactUseCase(get()) }
    factory { ShowFacebookMessengerUseCase(get()) }
    factory { ShowTwitterUseCase(get()) }
    factory { UpdateContactLeadFieldsUseCase(get()) }
    factory { UpdateContactOwnerUseCase(get()) }
    factory { UploadFileUseCase(get()) }
}
