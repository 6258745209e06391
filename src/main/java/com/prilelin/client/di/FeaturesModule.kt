/*
 * Registers the Koin factory definitions that build the feature objects behind the app's screens.
 * Each definition turns caller-supplied parameters into that feature's starting State, sometimes
 * adding values read from Android resources, BuildConfig or the clock. It fills the feature's use
 * cases and permission helpers with get(), which resolves them by type from other modules loaded
 * into the same Koin application. The caller must pass the parameters in the declared order and
 * with the declared types. Definitions that call androidContext() also need Koin to have been
 * started with an Android context.
 */
package com.prilelin.client.di

import androidx.core.content.ContextCompat
import com.prilelin.client.BuildConfig
import com.prilelin.client.common.R
import com.prilelin.client.features.resetpassword.ResetPasswordFeature
import com.prilelin.client.domain.datetime.*
import com.prilelin.client.domain.entities.*
import com.prilelin.client.domain.evironment.*
import com.prilelin.client.domain.usecases.*
import com.prilelin.client.features.addeditcall.*
import com.prilelin.client.features.addeditcontact.*
import com.prilelin.client.features.addeditcontact.datapage.*
import com.prilelin.client.features.addeditcustomactvity.*
import com.prilelin.client.features.addeditdeal.*
import com.prilelin.client.features.addeditevent.*
import com.prilelin.client.features.addeditnewdeal.*
import com.prilelin.client.features.addeditnote.*
import com.prilelin.client.features.addedittags.*
import com.prilelin.client.features.addedittask.*
import com.prilelin.client.features.addmessage.*
import com.prilelin.client.features.agenda.*
import com.prilelin.client.features.agenda.calendar.*
import com.prilelin.client.features.agenda.filter.*
import com.prilelin.client.features.agenda.today.*
import com.prilelin.client.features.calldetails.*
import com.prilelin.client.features.changelog.*
import com.prilelin.client.features.choosecontacts.*
import com.prilelin.client.features.choosedealpipeline.*
import com.prilelin.client.features.choosedeals.*
import com.prilelin.client.features.choosegroups.*
import com.prilelin.client.features.choosepipeline.*
import com.prilelin.client.features.choosetags.*
import com.prilelin.client.features.chooseusers.*
import com.prilelin.client.features.companycontacts.*
import com.prilelin.client.features.companyinfo.*
import com.prilelin.client.features.contact.*
import com.prilelin.client.features.contactbio.*
import com.prilelin.client.features.contactdatafields.*
import com.prilelin.client.features.contactdatafields.datapage.*
import com.prilelin.client.features.contactprivacy.*
import com.prilelin.client.features.contactreminder.*
import com.prilelin.client.features.contacts.*
import com.prilelin.client.features.contacts.filter.*
import com.prilelin.client.features.contacts.filter.categories.*
import com.prilelin.client.features.contacts.filter.savedsearches.*
import com.prilelin.client.features.contacts.filter.tags.*
import com.prilelin.client.features.contacts.filter.workflows.*
import com.prilelin.client.features.customactivitydetails.*
import com.prilelin.client.features.customeventrepetition.*
import com.prilelin.client.features.dealdatafields.*
import com.prilelin.client.features.dealdetails.*
import com.prilelin.client.features.deals.*
import com.prilelin.client.features.deals.filter.*
import com.prilelin.client.features.deals.filtereddeals.*
import com.prilelin.client.features.editdealdatafields.*
import com.prilelin.client.features.editmorefeatures.*
import com.prilelin.client.features.emailtracking.*
import com.prilelin.client.features.eventdetails.*
import com.prilelin.client.features.files.*
import com.prilelin.client.features.importcontacts.*
import com.prilelin.client.features.interactions.*
import com.prilelin.client.features.interactions.page.*
import com.prilelin.client.features.liveprofile.*
import com.prilelin.client.features.messagedetails.*
import com.prilelin.client.features.messagewebform.*
import com.prilelin.client.features.morefeatures.*
import com.prilelin.client.features.newcontact.*
import com.prilelin.client.features.newdealdetails.*
import com.prilelin.client.features.notedetails.*
import com.prilelin.client.features.notifications.*
import com.prilelin.client.features.notifications.activity.*
import com.prilelin.client.features.notifications.dailyalert.*
import com.prilelin.client.features.notifications.task.*
import com.prilelin.client.features.onboarding.*
import com.prilelin.client.features.settings.*
import com.prilelin.client.features.shareviapromotion.*
import com.prilelin.client.features.signin.*
import com.prilelin.client.features.signup.*
import com.prilelin.client.features.socialinfo.signals.page.*
import com.prilelin.client.features.socialinfo.social.*
import com.prilelin.client.features.taskdetails.*
import com.prilelin.client.features.tasks.*
import com.prilelin.client.features.tasks.filter.*
import com.prilelin.client.features.tasks.filteredtasks.*
import com.prilelin.client.features.tasks.page.*
import com.prilelin.client.features.threaddetails.*
import com.prilelin.client.features.trackinghistory.*
import com.prilelin.client.features.webformdetails.*
import com.prilelin.client.features.webformrespond.*
import com.prilelin.client.features.webformrespond.page.*
import com.prilelin.client.features.webforms.*
import com.prilelin.client.features.workflowleads.*
import com.prilelin.client.features.workflows.*
import com.prilelin.client.main.*
import com.vanniktech.rxpermission.RxPermission
import org.joda.time.DateTime
import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module
import org.koin.dsl.module

/**
 * Every definition in this module is a factory, so Koin builds a new feature with a fresh State on
 * each request and holds no instance here. Lambdas that destructure parameters read them by
 * position from the caller's parametersOf. Each get() resolves by the type of the constructor
 * parameter it fills, so renaming a use case has no effect on resolution, but changing its type
 * does.
 */
val featuresModule: Module = module {
  //Workflow Leads
  factory { (pipeline: ContactsPipelineEntity, stuck: Boolean, assignedTo: UserEntity?) ->
    WorkflowLeadsFeature(
      initialState = WorkflowLeadsFeature.State(
        selectedPipeline = pipeline,
        assignedTo = assignedTo?.let { listOf(it) } ?: emptyList(),
        stuck = stuck
      ),
      getContactsColumnFieldsUseCase = get(), updateWorkflowLeadStageUseCase = get(),
      exitWorkflowLeadSuccessfulUseCase = get(), exitWorkflowLeadUnsuccessfulUseCase = get(),
      deleteWorkflowLeadUseCase = get(), undoWorkflowLeadStageUseCase = get(), getWorkflowLeadsUseCase = get(),
      getStageLeadsUseCase = get(), getUsersUseCase = get()
    )
  }
  //ChangeLog
  factory { (activityId: String, dealId: String) ->
    ChangeLogFeature(
      initialState = ChangeLogFeature.State(activityId, dealId),
      getUsersUseCase = get(), getDealFieldsUseCase = get(),
      getProceedingsUseCase = get()
    )
  }
  //LiveProfile
  factory { (socialProfileLink: String) ->
    LiveProfileFeature(
      state = LiveProfileFeature.State(
        socialProfileLink = socialProfileLink
      ),
      getLiveProfileUseCase = get(), getLiveProfileSocialNetworkProfilesUseCase = get(),
      getLiveProfileContactDuplicatesUseCase = get(), showSocialNetworkUseCase = get(),
      callPhoneNumberUseCase = get(), showLocationUseCase = get(),
      getContactsFieldsUseCase = get(), updateContactAvatarUseCase = get(),
      createContactUseCase = get(), permission = get()
    )
  }
  //MainFeature
  factory {
    // The environment list and the current environment are read once, when this factory runs, and
    // then go into State. isEnvironmentSwitcherEnabled comes from BuildConfig, a build-time
    // constant, so its value depends on the build variant and cannot change while the app runs.
    val environmentManager = get<EnvironmentManager>()
    // This definition takes no parameters, so MainFeature can be requested with a plain get() or
    // inject(). All fifteen collaborators, permission included, come from the container.
    MainFeature(
      state = MainFeature.State(
        allEnvironments = environmentManager.allEnvironments,
        currentEnvironment = environmentManager.currentEnvironment,
        isEnvironmentSwitcherEnabled = BuildConfig.ENABLE_ENVIRONMENT_SWITCHER
      ),
      getSessionUseCase = get(),
      handleNotificationUseCase = get(),
      getEmailVerificationDueStatusUseCase = get(),
      resendEmailVerificationCodeUseCase = get(),
      getAuthEventsUseCase = get(),
      checkOneSignalSubscriptionUseCase = get(),
      showPushConfirmationUseCase = get(),
      changePushConfigurationUseCase = get(),
      changePushConfigurationLaterUseCase = get(),
      initPushConfigurationUseCase = get(),
      getMainNavigationMenuUseCase = get(),
      scanBusinessCardUseCase = get(),
      changeEnvironmentUseCase = get(),
      logOutUseCase = get(),
      permission = get()
    )
  }
  //Agenda
  factory { (screens: List<AgendaScreenType>) ->
    AgendaFeature(
      initialState = AgendaFeature.State(screens, screens.first()),
      getAgendaWidgetsUseCase = get(),
      getActivityTypesUseCase = get(),
      scheduleAgendaNotificationsUseCase = get()
    )
  }
  // No parameters and no initial State are passed here, so AgendaFilterFeature is built only from
  // the container. Its filter values come through getAgendaFilterUseCase and are written back
  // through setAgendaFilterUseCase.
  factory {
    // rxPermission is filled with whatever RxPermission instance the container provides. Whether
    // two features share one RxPermission depends on how it is defined elsewhere, not on this
    // factory.
    AgendaFilterFeature(
      getAgendaFilterUseCase = get(),
      getCalendarsUseCase = get(),
      getPhoneCalendarsUseCase = get(),
      getActivityTypesUseCase = get(),
      getAllUsersUseCase = get(),
      setAgendaFilterUseCase = get(),
      rxPermission = get()
    )
  }
  // Like the Today factory below, this one reads the clock, so each CalendarFeature starts at the
  // moment it was built rather than at module load time.
  factory {
    // now is taken once so that all four State values below derive from the same instant. Calling
    // DateTime.now() separately for each value could let them fall on different days if the clock
    // crossed midnight between the calls.
    val now = DateTime.now().millis
    // The four State arguments are positional. The first two are the same ISO date-time of now,
    // and the last two are the agenda range limits that getAgendaStartIsoDate and
    // getAgendaEndIsoDate compute from that same now. Swapping the start and end helpers would
    // still compile.
    CalendarFeature(
      initialState = CalendarFeature.State(
        getIsoDateTime(now),
        getIsoDateTime(now),
        getAgendaStartIsoDate(now),
        getAgendaEndIsoDate(now)
      ),
      getCalendarsUseCase = get(),
      getPhoneCalendarsUseCase = get(),
      getAgendaFilterUseCase = get(),
      getActivityTypesUseCase = get(),
      getCachedActivitiesUseCase = get(),
      getActivitiesUseCase = get(),
      getPhoneEventsUseCase = get(),
      updateActivityImportanceUseCase = get(),
      updateActivityCompletionUseCase = get(),
      scheduleAgendaNotificationsUseCase = get(),
      rxPermission = get()
    )
  }
  // getTodayStartIsoDateTime and getTodayEndIsoDateTime run when the factory runs, so the initial
  // window is the day on which the feature was built. widgets comes from the caller and is passed
  // to State unchanged.
  factory { (widgets: List<TodayWidgetEntity>) ->
    TodayFeature(
      initialState = TodayFeature.State(getTodayStartIsoDateTime(), getTodayEndIsoDateTime(), widgets),
      getAgendaWidgetsUseCase = get(),
      getCalendarsUseCase = get(),
      getCurrentUserUseCase = get(),
      getPhoneCalendarsUseCase = get(),
      getAgendaFilterUseCase = get(),
      getActivityTypesUseCase = get(),
      getActivitiesUseCase = get(),
      getPhoneEventsUseCase = get(),
      updateActivityImportanceUseCase = get(),
      updateActivityCompletionUseCase = get(),
      scheduleAgendaNotificationsUseCase = get(),
      rxPermission = get()
    )
  }
  //Auth
  factory { SignUpFeature(signInUseCase = get(), showWebUrlUseCase = get()) }
  // SignInFeature takes no parameters; its four use cases cover onboarding configuration and the
  // three sign-in paths, and all of them come from the container.
  factory { SignInFeature(getOnboardingConfigurationUseCase = get(), signInUseCase = get(), signInWithGoogleUseCase = get(), signInWithMicrosoftUseCase = get()) }
  // androidContext() makes Koin throw if it was started without an Android context. Every string
  // and drawable below is therefore loaded again each time an OnboardingFeature is requested.
  factory {
    // The list holds three pages in a fixed order, taken from the resources named second, third
    // and fourth, and that order becomes the page order in State. ContextCompat.getDrawable
    // returns a nullable Drawable, and here it goes to OnboardingPage unfiltered.
    val pages = listOf(
      OnboardingPage(
        background = ContextCompat.getDrawable(androidContext(), R.drawable.background_onboarding_second),
        image = ContextCompat.getDrawable(androidContext(), R.drawable.image_onboarding_second),
        title = androidContext().getString(R.string.onboarding_title_second),
        message = androidContext().getString(R.string.onboarding_message_second)
      ),
      OnboardingPage(
        background = ContextCompat.getDrawable(androidContext(), R.drawable.background_onboarding_third),
        image = ContextCompat.getDrawable(androidContext(), R.drawable.image_onboarding_third),
        title = androidContext().getString(R.string.onboarding_title_third),
        message = androidContext().getString(R.string.onboarding_message_third)
      ),
      OnboardingPage(
        background = ContextCompat.getDrawable(androidContext(), R.drawable.background_onboarding_forth),
        image = ContextCompat.getDrawable(androidContext(), R.drawable.image_onboarding_forth),
        title = androidContext().getString(R.string.onboarding_title_fourth),
        message = androidContext().getString(R.string.onboarding_message_fourth)
      )
    )
    // Only the pages and a single use case are needed; changeOnboardingConfigurationUseCase is the
    // one collaborator, so whatever the feature records about onboarding goes through it.
    OnboardingFeature(
      initialState = OnboardingFeature.State(pages = pages),
      changeOnboardingConfigurationUseCase = get()
    )
  }
  // texts has four entries and images has five, with the video image first. Both lists keep the
  // order written here. All texts, images and the video link are loaded from resources each time
  // the factory runs.
  factory {
    // images is built with listOfNotNull, so any drawable that getDrawable returns as null is
    // dropped. The list then has as many entries as resolved, and later entries move up one index
    // for each one dropped, while texts always keeps four entries.
    ShareViaPromotionFeature(
      initialState = ShareViaPromotionFeature.State(
        texts = listOf(
          androidContext().getString(R.string.promotion_message_first),
          androidContext().getString(R.string.promotion_message_second),
          androidContext().getString(R.string.promotion_message_third),
          androidContext().getString(R.string.promotion_message_fourth)
        ),
        images = listOfNotNull(
          ContextCompat.getDrawable(androidContext(), R.drawable.image_promotion_video),
          ContextCompat.getDrawable(androidContext(), R.drawable.image_promotion_first),
          ContextCompat.getDrawable(androidContext(), R.drawable.image_promotion_second),
          ContextCompat.getDrawable(androidContext(), R.drawable.image_promotion_third),
          ContextCompat.getDrawable(androidContext(), R.drawable.image_promotion_fourth)
        ),
        videoLink = androidContext().getString(R.string.promotion_video_link)
      ),
      updateShareViaPromotionVisibilityUseCase = get()
    )
  }
  // email is placed into State exactly as given, with no trimming or validation here. An empty
  // string is passed through unchanged.
  factory { (email: String) ->
    ResetPasswordFeature(
      initialState = ResetPasswordFeature.State(email = email),
      resetPasswordUseCase = get()
    )
  }
  //Settings
  factory {
    // Settings is built without parameters. Its seven collaborators, including rxPermission, all
    // come from the container, and the message settings are both read and updated through use
    // cases.
    SettingsFeature(
      getMessagesSettingsUseCase = get(),
      getMessagesAccountsUseCase = get(),
      updateMessagesSettingsUseCase = get(),
      showWebUrlUseCase = get(),
      showContactUsUseCase = get(),
      getAppVersionUseCase = get(),
      rxPermission = get()
    )
  }
  // The four notification factories that follow all receive the same
  // getNotificationSettingsUseCase and updateNotificationSettingsUseCase types. Each request still
  // yields its own feature instance.
  factory {
    // Only this notifications feature also reads the system notification settings and can open
    // them, and it is the only one of the four given rxPermission.
    NotificationsFeature(
      getNotificationSettingsUseCase = get(),
      updateNotificationSettingsUseCase = get(),
      changePushConfigurationUseCase = get(),
      showSystemNotificationSettingsUseCase = get(),
      getSystemNotificationsSettingsUseCase = get(),
      rxPermission = get()
    )
  }
  // Task notifications add changePushConfigurationUseCase to the shared read and update pair.
  // Whether that use case is one shared object depends on its own definition elsewhere.
  factory {
    TaskNotificationsFeature(
      getNotificationSettingsUseCase = get(),
      updateNotificationSettingsUseCase = get(),
      changePushConfigurationUseCase = get()
    )
  }
  // Activity notifications get only the read and update pair, with no push or daily alert
  // configuration use case injected.
  factory {
    ActivityNotificationsFeature(
      getNotificationSettingsUseCase = get(),
      updateNotificationSettingsUseCase = get()
    )
  }
  // The daily alert feature is the only definition here given
  // changeDailyAlertConfigurationUseCase, next to the shared settings pair and the push
  // configuration use case.
  factory {
    DailyAlertNotificationsFeature(
      getNotificationSettingsUseCase = get(),
      updateNotificationSettingsUseCase = get(),
      changePushConfigurationUseCase = get(),
      changeDailyAlertConfigurationUseCase = get()
    )
  }
  //ImportContacts
  factory {
    // ImportContactsFeature takes no parameters. It reads and updates the selected phone groups,
    // the selected tags and the periodic sync flag, then starts the import through
    // importContactsUseCase, with no permission helper injected here.
    ImportContactsFeature(
      getPhoneGroupsUseCase = get(),
      getSelectedPhoneGroupsUseCase = get(),
      getSelectedTagsUseCase = get(),
      updateSelectedPhoneGroupsUseCase = get(),
      updateSelectedTagsUseCase = get(),
      getImportContactStatusUseCase = get(),
      getSyncPeriodicallyUseCase = get(),
      updateSyncPeriodicallyUseCase = get(),
      importContactsUseCase = get()
    )
  }
  //MORE_FEATURES
  factory {
    // MoreFeaturesFeature uses the same getMainNavigationMenuUseCase, scanBusinessCardUseCase and
    // logOutUseCase types that MainFeature receives, so both read the menu from the same kind of
    // source.
    MoreFeaturesFeature(
      getCurrentUserUseCase = get(),
      getMainNavigationMenuUseCase = get(),
      scanBusinessCardUseCase = get(),
      logOutUseCase = get(),
      rxPermission = get()
    )
  }
  // EditMoreFeaturesFeature pairs reading the navigation menu with
  // changeMainNavigationMenuUseCase. It is the only definition in this module given that change
  // use case.
  factory {
    EditMoreFeaturesFeature(
      getMainNavigationMenuUseCase = get(),
      changeMainNavigationMenuUseCase = get()
    )
  }
  // messageId is nullable, but its position must still be supplied, as null when there is no
  // message, because the lambda always destructures one parameter.
  factory { (messageId: String?) ->
    EmailTrackingFeature(
      initialState = EmailTrackingFeature.State(messageId = messageId),
      getMessageNotificationUseCase = get()
    )
  }
  // messageId, trackedId and messageSubject are all strings and are matched by position. A caller that
  // swaps two of them still compiles and runs, and builds State for the wrong tracking record.
  factory { (messageId: String?, trackedId: String, messageSubject: String) ->
    TrackingHistoryFeature(
      initialState = TrackingHistoryFeature.State(
        messageId = messageId,
        trackedId = trackedId,
        messageSubject = messageSubject
      ),
      getMessageTrackingEventsUseCase = get(),
      getMessageUseCase = get(),
      markNotificationReadUseCase = get(),
      muteThreadUseCase = get(),
      unmuteThreadUseCase = get()
    )
  }
  //Contacts
  factory { (filter: ContactsFilterEntity) ->
    ContactsFilterFeature(
      initialState = ContactsFilterFeature.State(
        filter = filter
      )
    )
  }
  // ContactsCategoriesFeature gets no use cases at all. Its State holds only the category passed
  // in, so everything it shows starts from that value.
  factory { (category: ContactsFilterCategory) ->
    ContactsCategoriesFeature(
      state = ContactsCategoriesFeature.State(
        category = category
      )
    )
  }
  // The chosen tag goes into State, and getContactsTagsUseCase is the only collaborator.
  factory { (tag: TagEntity) ->
    ContactsTagsFeature(
      state = ContactsTagsFeature.State(
        tag = tag
      ), getContactsTagsUseCase = get()
    )
  }
  // search becomes chosenSearch in State; getContactsSearchUseCase is the only collaborator.
  factory { (search: ContactsSearchEntity) ->
    ContactsSavedSearchesFeature(
      initialState = ContactsSavedSearchesFeature.State(
        chosenSearch = search
      ), getContactsSearchUseCase = get()
    )
  }
  // workflow comes first and inAnyWorkflow second; the two are bound by position.
  factory { (workflow: ContactsPipelineEntity?, inAnyWorkflow: Boolean) ->
    ContactsWorkflowsFeature(
      initialState = ContactsWorkflowsFeature.State(
        chosenWorkflow = workflow,
        inAnyWorkflow = inAnyWorkflow
      ), getContactsPipelinesUseCase = get()
    )
  }
  // vCardUri is nullable and goes into State as is, so the caller supplies null when no vCard is
  // involved. The permission helper is resolved from the container like the eight use cases.
  factory { (vCardUri: String?) ->
    ContactsFeature(
      state = ContactsFeature.State(
        vCardUri = vCardUri
      ),
      getContactsUseCase = get(),
      updateContactImportanceUseCase = get(),
      updateContactReminderUseCase = get(),
      resetContactReminderUseCase = get(),
      removeContactReminderUseCase = get(),
      getShareViaPromotionVisibilityUseCase = get(),
      scanBusinessCardUseCase = get(),
      permission = get()
    )
  }
  // The company name is the only parameter and goes into State unchanged. Unlike ContactsFeature,
  // this factory injects no permission helper or business card scanning.
  factory { (company: String) ->
    CompanyContactsFeature(
      state = CompanyContactsFeature.State(
        company = company
      ),
      getCompanyContactsUseCase = get(),
      updateContactImportanceUseCase = get(),
      updateContactReminderUseCase = get(),
      resetContactReminderUseCase = get(),
      removeContactReminderUseCase = get()
    )
  }
  // contactModule passes contactId, showDuplicates and pipelineId, in this order.
  factory { (contactId: String, showDuplicates: Boolean, pipelineId: String?) ->
    ContactFeature(
      state = ContactFeature.State(
        contactId = contactId,
        showDuplicates = showDuplicates,
        pipelineId = pipelineId
      ),
      getAllUsersUseCase = get(),
      getContactsMetadataUseCase = get(),
      getContactUseCase = get(),
      getContactSummaryUseCase = get(),
      getContactPipelinesUseCase = get(),
      getContactsPipelinesUseCase = get(),
      findContactDuplicatesUseCase = get(),
      mergeContactDuplicatesUseCase = get(),
      updateWorkflowLeadStageUseCase = get(),
      exitWorkflowLeadSuccessfulUseCase = get(),
      exitWorkflowLeadUnsuccessfulUseCase = get(),
      deleteWorkflowLeadUseCase = get(),
      getCalendarsUseCase = get(),
      getDealFieldsUseCase = get(),
      getContactOverdueActivitiesUseCase = get(),
      getContactPendingProceedingsUseCase = get(),
      getContactPastProceedingsUseCase = get(),
      getSuggestedSocialProfilesUseCase = get(),
      declineSocialProfilesUseCase = get(),
      declineSocialProfileUseCase = get(),
      acceptSocialProfilesUseCase = get(),
      updateContactPrivacyUseCase = get(),
      updateContactReminderUseCase = get(),
      resetContactReminderUseCase = get(),
      removeContactReminderUseCase = get(),
      updateContactOwnerUseCase = get(),
      updateContactImportanceUseCase = get(),
      updateContactLeadFieldsUseCase = get(),
      setLastViewedContactUseCase = get(),
      saveContactToPhoneBookUseCase = get(),
      shareContactUseCase = get(),
      deleteContactUseCase = get(),
      getCustomActivityTypesUseCase = get(),
      deleteActivityUseCase = get(),
      updateActivityImportanceUseCase = get(),
      updateActivityCompletionUseCase = get(),
      showTwitterUseCase = get(),
      showFacebookMessengerUseCase = get(),
      callPhoneNumberUseCase = get(),
      showLocationUseCase = get(),
      chooseFileUseCase = get(),
      uploadContactFileUseCase = get(),
      chooseImageFileUseCase = get(),
      uploadFileUseCase = get(),
      updateContactAvatarUseCase = get(),
      removeContactAvatarUseCase = get(),
      permission = get()
    )
  }
  // companies goes into State as given, and an empty list is passed through without a check.
  // Contacts are then fetched through getContactsByIdsUseCase and getCompanyContactsUseCase.
  factory { (companies: List<ContactCompanyEntity>) ->
    CompanyInfoFeature(
      initialState = CompanyInfoFeature.State(
        companies = companies
      ),
      getContactsByIdsUseCase = get(),
      getContactSummaryUseCase = get(),
      getCompanyContactsUseCase = get(),
      updateContactImportanceUseCase = get(),
      callPhoneNumberUseCase = get(),
      showLocationUseCase = get(),
      showWebUrlUseCase = get(),
      rxPermission = get()
    )
  }
  // Only contactId seeds the State. The profile data, the suggested profiles and the accept and
  // decline actions all come through the seven injected use cases.
  factory { (contactId: String) ->
    SocialDataFeature(
      state = SocialDataFeature.State(contactId = contactId),
      getContactUseCase = get(),
      getSocialNetworkProfilesUseCase = get(),
      getSuggestedSocialProfilesUseCase = get(),
      showSocialNetworkUseCase = get(),
      acceptSocialProfilesUseCase = get(),
      declineSocialProfileUseCase = get(),
      declineSocialProfilesUseCase = get()
    )
  }
  // Two parameters are bound by position: contactId first, then the SocialSignalFilterType, which
  // becomes filterType in State.
  factory { (contactId: String, filter: SocialSignalFilterType) ->
    SignalsPageFeature(
      initialState = SignalsPageFeature.State(
        contactId = contactId,
        filterType = filter),
      getSocialSignalsUseCase = get()
    )
  }
  //AddEditContact
  factory { (screenType: ScreenType, bundle: AddEditContactBundle) ->
    AddEditContactFeature(
      state = AddEditContactFeature.State(
        screenType = screenType,
        contactType = bundle.contactType,
        selectedTabId = bundle.selectedTabId,
        contact = bundle.contact,
        dossier = bundle.dossier,
        pipelineId = bundle.pipelineId,
        workflowDataFields = bundle.workflowDataFields,
        vCardUri = bundle.vCardUri
      ),
      getContactSummaryUseCase = get(),
      getContactsFieldsUseCase = get(),
      getContactFromVcardUseCase = get(),
      getAllUsersUseCase = get(),
      createContactUseCase = get(),
      updateContactUseCase = get(),
      updateContactAvatarUseCase = get(),
      findContactDuplicatesUseCase = get(),
      mergeContactDuplicatesUseCase = get()
    )
  }
  // State takes nine positional arguments. The countries list is read from R.array.countries each
  // time the factory runs. The flag before photoPath is true only when the tab's tabName is in
  // ContactTabEntity.filteredTabsNames: for a tab whose name is in that set it is true, otherwise
  // false.
  factory { (screenType: ScreenType, bundle: ContactDataPageBundle) ->
    AddEditContactDataPageFeature(
      state = AddEditContactDataPageFeature.State(
        screenType,
        bundle.contactType,
        bundle.contact,
        bundle.contactTab.getFields(),
        bundle.users,
        bundle.socialProfileAvatars,
        androidContext().resources.getStringArray(R.array.countries).asList(),
        ContactTabEntity.filteredTabsNames.contains(bundle.contactTab.tabName),
        bundle.photoPath
      ),
      chooseImageFileUseCase = get(),
      uploadFileUseCase = get(),
      updateContactAvatarUseCase = get(),
      removeContactAvatarUseCase = get(),
      getContactsCompanySuggestionsUseCase = get(),
      permission = get()
    )
  }
  // contactId and the current tags go into State. searchTagsUseCase finds tags and
  // updateContactTagsUseCase stores the result for that contact.
  factory { (contactId: String, tags: List<TagEntity>) ->
    AddEditTagsFeature(
      initialState = AddEditTagsFeature.State(
        contactId = contactId,
        tags = tags),
      searchTagsUseCase = get(),
      updateContactTagsUseCase = get()
    )
  }
  //PrivacyFeature
  factory { (contactId: String, ownerId: String?, privacy: PrivacyEntity?) ->
    ContactPrivacyFeature(
      initialState = ContactPrivacyFeature.State(
        contactId = contactId,
        ownerId = ownerId,
        privacy = privacy
      ),
      getAllUsersUseCase = get(),
      getUsersGroupsUseCase = get(),
      updateContactPrivacyUseCase = get()
    )
  }
  // ContactReminderFeature takes no parameters and no collaborators, so everything it needs must
  // be in its default construction.
  factory { ContactReminderFeature() }
  // The contact is the only input and is stored in State; ContactBioFeature gets no use cases.
  factory { (contact: ContactEntity) ->
    ContactBioFeature(
      state = ContactBioFeature.State(
        contact = contact
      )
    )
  }
  // The summary use case is passed under the constructor name getContactSummary, without the
  // UseCase suffix the other parameters use. get() still resolves it by type.
  factory { (contactId: String) ->
    ContactDataFieldsFeature(
      initialState = ContactDataFieldsFeature.State(contactId),
      getContactSummary = get(),
      getContactsFieldsUseCase = get(),
      getUsersUseCase = get()
    )
  }
  // showAdditionalFields follows the same rule as the add and edit data page: it is true only when
  // contactTab.tabName appears in ContactTabEntity.filteredTabsNames. The fields come from
  // contactTab.getFields() when the factory runs.
  factory { (contact: ContactEntity, contactTab: ContactTabEntity, users: List<UserEntity>) ->
    ContactDataPageFeature(
      state = ContactDataPageFeature.State(
        contact = contact,
        fields = contactTab.getFields(),
        users = users,
        showAdditionalFields = ContactTabEntity.filteredTabsNames.contains(contactTab.tabName)),
      updateContactUseCase = get(),
      callPhoneNumberUseCase = get(),
      showLocationUseCase = get(),
      showWebUrlUseCase = get(),
      permission = get()
    )
  }
  //Deals
  factory { (filter: DealsFilterEntity) ->
    DealsFilterFeature(
      initialState = DealsFilterFeature.State(
        filter = filter
      ),
      getPipelinesUseCase = get(),
      getNewDealPipelinesUseCase = get(),
      getAllUsersUseCase = get(),
      updateDealsFilterUseCase = get()
    )
  }
  // stageId and stageName are both String, and State takes its three arguments by position.
  // Swapping either the parameters or the State arguments goes unnoticed by the compiler.
  factory { (stageId: String, stageName: String, filter: DealsFilterEntity) ->
    FilteredDealsFeature(
      initialState = FilteredDealsFeature.State(stageId, stageName, filter),
      getDealFieldsUseCase = get(),
      getDealsUseCase = get(),
      getStagedNewDealsUseCase = get(),
      getNewDealsUseCase = get()
    )
  }
  // newPipelineSelected and stuck are both Boolean and bound by position. A caller passing
  // them in the other order gets no error, only the other refresh behaviour.
  factory { (pipelineId: String, newPipelineSelected: Boolean, stuck: Boolean) ->
    DealsFeature(
      initialState = DealsFeature.State(
        pipelineId = pipelineId,
        newPipelineSelected = newPipelineSelected,
        stuck = stuck
      ),
      getDealFieldsUseCase = get(),
      getDealsFilterUseCase = get(),
      getPipelinesUseCase = get(),
      getDealsUseCase = get(),
      getNewDealPipelinesUseCase = get(),
      getNewDealsUseCase = get()
    )
  }
  //Groups
  factory { (groups: List<UsersGroupEntity>, selectionType: SelectionType) ->
    ChooseGroupsFeature(state = ChooseGroupsFeature.State(
      selectionType = selectionType,
      groups = groups
    ), getUsersGroupsUseCase = get())
  }
  //Pipelines
  factory { (stuck: Boolean, assignedTo: UserEntity?) ->
    ChoosePipelineFeature(
      initialState = ChoosePipelineFeature.State(
        stuck = stuck,
        assignedTo = assignedTo
      ), getContactsPipelinesUseCase = get(), getAgendaStuckLeadPipelinesUseCase = get()
    )
  }
  // contact is nullable and may be passed as null. type and stuck are separate positions, so all
  // three values must be supplied in this order.
  factory { (contact: ContactEntity?, type: ChoosePipelineType, stuck: Boolean) ->
    ChooseDealPipelineFeature(
      initialState = ChooseDealPipelineFeature.State(
        contact = contact,
        type = type,
        stuck = stuck
      ),
      getNewDealPipelinesUseCase = get(),
      getPipelinesUseCase = get(),
      getAgendaStuckDealPipelinesUseCase = get()
    )
  }
  //Tags
  factory { (initialTags: List<TagEntity>) ->
    ChooseTagsFeature(
      initialState = ChooseTagsFeature.State(
        chosenTags = initialTags
      ),
      searchTagsUseCase = get()
    )
  }
  //Choose Deals
  factory { (deals: List<DealEntity>, selectionType: SelectionType) ->
    ChooseDealsFeature(
      state = ChooseDealsFeature.State(
        selectionType = selectionType,
        deals = deals
      ),
      getDealsUseCase = get(),
      searchDealsUseCase = get()
    )
  }
  //Activity
  factory { (contact: RelatedContactEntity?, recipients: List<ParticipantEntity>, subject: String, message: String) ->
    AddMessageFeature(
      state = AddMessageFeature.State(
        contact = contact,
        subject = subject,
        message = message,
        // the contact itself is added as a recipient only when it has an e-mail
        contacts = (contact?.takeIf { related -> related.email.isNotEmpty() }
          ?.let { related -> listOf(ParticipantEntity(related)) } ?: emptyList()) + recipients
      ),
      createMessageUseCase = get(),
      getUserUseCase = get(),
      getMessagesAccountsUseCase = get(),
      getSettingsDefaultEmailUseCase = get(),
      getSettingsDefaultTrackingUseCase = get(),
      getMessagesTemplatesUseCase = get(),
      mergeMessagesTemplateUseCase = get(),
      uploadFileUseCase = get(),
      chooseFileUseCase = get(),
      getContactsEmailsSuggestionsUseCase = get(),
      permission = get()
    )
  }
  // bundle.contact becomes receiver in State, and the remaining bundle fields keep their names.
  // rxPermission and chooseFileUseCase are injected alongside the form URL and account lookups.
  factory { (bundle: MessageWebFormBundle) ->
    MessageWebFormFeature(
      initialState = MessageWebFormFeature.State(
        actionType = bundle.actionType,
        receiver = bundle.contact,
        subject = bundle.subject,
        message = bundle.message,
        messageId = bundle.messageId,
        recipients = bundle.recipients
      ),
      getMessageFormUrlUseCase = get(),
      getMessagesAccountsUseCase = get(),
      showWebUrlUseCase = get(),
      chooseFileUseCase = get(),
      rxPermission = get()
    )
  }
  // messageId, contact and deal are bound by position and are all required and non-null here.
  // Reading, marking important or read, opening attachments and deleting are done through the six
  // injected use cases.
  factory { (messageId: String, contact: ContactEntity, deal: NewDealEntity) ->
    MessageDetailsFeature(
      initialState = MessageDetailsFeature.State(
        messageId = messageId,
        contact = contact,
        deal = deal
      ),
      getMessageUseCase = get(),
      setMessageImportantUseCase = get(),
      removeMessageImportantUseCase = get(),
      setMessageReadUseCase = get(),
      showAttachmentUseCase = get(),
      deleteMessageUseCase = get()
    )
  }
  // emailId alone seeds the State. The thread is loaded through getMessagesThreadUseCase and
  // changed through the importance and delete use cases.
  factory { (emailId: String) ->
    ThreadDetailsFeature(
      state = ThreadDetailsFeature.State(
        emailId = emailId
      ),
      getMessagesThreadUseCase = get(),
      deleteThreadUseCase = get(),
      changeThreadImportanceUseCase = get(),
      setMessageImportantUseCase = get(),
      removeMessageImportantUseCase = get()
    )
  }
  //TASK
  factory { (screenType: ScreenType, bundle: AddEditTaskBundle) ->
    AddEditTaskFeature(
      initialState = AddEditTaskFeature.State(
        screenType = screenType,
        activityId = bundle.activityId,
        name = bundle.name,
        description = bundle.description,
        dueDateType = if (bundle.isCompleted) DueDateType.SpecificDateTime
        else bundle.dueDateType,
        dueDate = bundle.date ?: getCurrentIsoDateTime(),
        relatedContacts = bundle.contacts,
        deals = bundle.deals,
        newDeals = bundle.newDeals,
        isCompleted = bundle.isCompleted,
        completedTime = if (bundle.isCompleted) getCurrentIsoDateTime() else null,
        backToDetails = bundle.backToDetails
      ),
      createTaskUseCase = get(),
      updateTaskUseCase = get(),
      getActivityUseCase = get(),
      getCurrentUserUseCase = get()
    )
  }
  //EVENT
  factory { (screenType: ScreenType, bundle: AddEditEventBundle) ->
    val startDate = DateTime(parseIsoDateTime(bundle.date))
    // endDate is always exactly one hour after the parsed start. For example, a start of 09:30
    // gives 10:30, and Joda rolls a start of 23:30 over to 00:30 on the following day.
    val endDate = startDate.plusHours(1)
    // startDate and endDate receive getIsoDateTime of the two instants, while startTime and
    // endTime receive getIsoDate of the same instants. All four come from the one parsed start and
    // its one-hour offset.
    AddEditEventFeature(
      state = AddEditEventFeature.State(
        screenType = screenType,
        activityId = bundle.activityId,
        startDate = getIsoDateTime(startDate.millis),
        endDate = getIsoDateTime(endDate.millis),
        startTime = getIsoDate(startDate.millis),
        endTime = getIsoDate(endDate.millis),
        // only contacts with an e-mail can be invited
        attendees = bundle.contacts
          .filter { contact -> contact.email.isNotEmpty() }
          .map { contact -> AttendeeEntity(contact = contact) },
        deals = bundle.deals,
        newDeals = bundle.newDeals,
        backToDetails = bundle.backToDetails
      ),
      createEventUseCase = get(),
      updateEventUseCase = get(),
      getActivityUseCase = get(),
      getCalendarsUseCase = get()
    )
  }
  // CustomEventRepetitionFeature is built with no parameters and no collaborators.
  factory { CustomEventRepetitionFeature() }
  //CALL
  factory { (screenType: ScreenType, bundle: AddEditCallBundle) ->
    AddEditCallFeature(
      initialState = AddEditCallFeature.State(
        screenType = screenType,
        activityId = bundle.activityId,
        dueDate = bundle.date ?: getCurrentIsoDateTime(),
        // without an explicit number, the first phone of the first contact that has one is used
        phoneNumber = bundle.phoneNumber
          ?: bundle.contacts.firstOrNull { contact ->
            contact.phones.isNotEmpty()
          }?.phones?.firstOrNull()?.value,
        relatedContacts = bundle.contacts,
        deals = bundle.deals,
        newDeals = bundle.newDeals,
        backToDetails = bundle.backToDetails
      ),
      createCallUseCase = get(),
      updateCallUseCase = get(),
      getActivityUseCase = get(),
      getCurrentUserUseCase = get()
    )
  }
  //DEAL
  factory { (screenType: ScreenType, bundle: AddEditDealBundle) ->
    AddEditDealFeature(
      initialState = AddEditDealFeature.State(
        screenType = screenType,
        activityId = bundle.activityId,
        primaryContact = bundle.contact,
        pipeline = bundle.pipeline,
        stage = bundle.stage,
        pipelineId = bundle.pipeline?.pipelineId,
        backToDetails = bundle.backToDetails,
        convertWorkflow = bundle.convertWorkflow
      ),
      createDealUseCase = get(),
      updateDealUseCase = get(),
      getActivityUseCase = get(),
      getPipelinesUseCase = get(),
      getCurrentUserUseCase = get()
    )
  }
  //NEW_DEAL
  factory { (screenType: ScreenType, bundle: AddEditNewDealBundle) ->
    AddEditNewDealFeature(
      initialState = AddEditNewDealFeature.State(
        screenType = screenType,
        activityId = bundle.activityId,
        relatedContacts = bundle.contact?.run { listOf(this) } ?: emptyList(),
        pipeline = bundle.pipeline,
        stage = bundle.stage,
        pipelineId = bundle.pipeline?.pipelineId,
        closeDate = getTodayDealDate(),
        backToDetails = bundle.backToDetails,
        convertWorkflow = bundle.convertWorkflow,
        countries = androidContext().resources.getStringArray(R.array.countries).asList()
      ),
      getDealFieldsUseCase = get(),
      createDealUseCase = get(),
      updateDealUseCase = get(),
      getActivityUseCase = get(),
      getPipelinesUseCase = get(),
      getCurrentUserUseCase = get(),
      getUsersUseCase = get(),
      getCompanySuggestionsUseCase = get()
    )
  }
  //CUSTOM_ACTIVITY
  factory { (screenType: ScreenType, bundle: AddEditCustomActivityBundle) ->
    AddEditCustomActivityFeature(
      initialState = AddEditCustomActivityFeature.State(
        screenType = screenType,
        activityId = bundle.activityId,
        typeId = bundle.typeId,
        dueDateType = if (bundle.isCompleted) DueDateType.SpecificDateTime
        else bundle.dueDateType,
        dueDate = bundle.date ?: getCurrentIsoDateTime(),
        completedTime = if (bundle.isCompleted) getCurrentIsoDateTime() else null,
        relatedContacts = bundle.contacts,
        relatedDeals = bundle.deals,
        relatedNewDeals = bundle.newDeals,
        isCompleted = bundle.isCompleted,
        backToDetails = bundle.backToDetails
      ),
      createCustomActivityUseCase = get(),
      updateCustomActivityUseCase = get(),
      getActivityUseCase = get(),
      getActivityTypesUseCase = get(),
      getCurrentUserUseCase = get()
    )
  }
  //NOTE
  factory { (screenType: ScreenType, bundle: AddEditNoteBundle) ->
    AddEditNoteFeature(
      initialState = AddEditNoteFeature.State(
        screenType = screenType,
        noteId = bundle.noteId,
        description = bundle.note,
        dealId = bundle.dealId,
        relatedContacts = bundle.contact?.run { listOf(this) } ?: emptyList(),
        noteType = bundle.noteType,
        backToDetails = bundle.backToDetails
      ),
      createNoteUseCase = get(),
      createDealNoteUseCase = get(),
      createNewDealNoteUseCase = get(),
      updateNoteUseCase = get(),
      updateNewDealNoteUseCase = get(),
      getNoteUseCase = get(),
      getDealNoteUseCase = get(),
      getNewDealNoteUseCase = get()
    )
  }
  // bundle.note becomes description in State. The feature gets one read use case for each note
  // kind and deleteActivityUseCase.
  factory { (bundle: NoteDetailsBundle) ->
    NoteDetailsFeature(
      initialState = NoteDetailsFeature.State(
        noteId = bundle.noteId,
        noteType = bundle.noteType,
        description = bundle.note,
        dealId = bundle.dealId
      ),
      getNoteUseCase = get(),
      getDealNoteUseCase = get(),
      getNewDealNoteUseCase = get(),
      deleteActivityUseCase = get()
    )
  }
  //Interactions
  factory { (contact: ContactEntity, deal: NewDealEntity) ->
    InteractionsHostFeature(
      initialState = InteractionsHostFeature.State(
        contact = contact,
        deal = deal
      ),
      getActivityTypesUseCase = get(),
    )
  }
  // bundle.activityType becomes type in State. The injected use cases cover both contact and new
  // deal activity lists, and the contact and deal in State both come from the bundle.
  factory { (bundle: InteractionsBundle) ->
    InteractionsFeature(
      state = InteractionsFeature.State(
        contact = bundle.contact,
        deal = bundle.deal,
        type = bundle.activityType
      ),
      getCalendarsUseCase = get(),
      getDealFieldsUseCase = get(),
      getContactOverdueActivitiesUseCase = get(),
      getContactPendingProceedingsUseCase = get(),
      getContactPastProceedingsUseCase = get(),
      getNewDealOverdueActivitiesUseCase = get(),
      getNewDealProceedingsUseCase = get(),
      deleteActivityUseCase = get(),
      updateActivityImportanceUseCase = get(),
      updateActivityCompletionUseCase = get(),
    )
  }
  //Files
  factory { (contactId: String) ->
    FilesFeature(
      initialState = FilesFeature.State(contactId),
      getContactFilesUseCase = get(),
      showContactFileUseCase = get(),
      showWebUrlUseCase = get(),
      chooseFileUseCase = get(),
      uploadContactFileUseCase = get(),
      rxPermission = get()
    )
  }
  //WorkFlows
  factory { (contact: ContactEntity, pipelineId: String?) ->
    WorkflowsFeature(
      initialState = WorkflowsFeature.State(
        contact = contact,
        expandedPipelineId = pipelineId
      ),
      getContactPipelinesUseCase = get(),
      getContactsPipelinesUseCase = get(),
      updateWorkflowLeadStageUseCase = get(),
      exitWorkflowLeadSuccessfulUseCase = get(),
      exitWorkflowLeadUnsuccessfulUseCase = get(),
      deleteWorkflowLeadUseCase = get(),
      undoWorkflowLeadStageUseCase = get(),
      getContactsFieldsUseCase = get(),
      getUsersUseCase = get()
    )
  }
  //Task_Details
  factory { (taskId: String) ->
    TaskDetailsFeature(
      state = TaskDetailsFeature.State(
        taskId = taskId),
      updateTaskUseCase = get(),
      getActivityUseCase = get(),
      createTaskCommentUseCase = get(),
      deleteTaskCommentUseCase = get(),
      getCurrentUserUseCase = get(),
      deleteActivityUseCase = get(),
      updateTaskCompletionUseCase = get(),
      updateTaskImportanceUseCase = get()
    )
  }
  //Activity Details
  factory { (activityId: String) ->
    CustomActivityDetailsFeature(
      state = CustomActivityDetailsFeature.State(activityId),
      updateCustomActivityUseCase = get(),
      getActivityUseCase = get(),
      createCustomActivityCommentUseCase = get(),
      deleteCustomActivityCommentUseCase = get(),
      getCurrentUserUseCase = get(),
      deleteActivityUseCase = get()
    )
  }
  // event and notificationType are nullable and may be passed as null, but eventId is required.
  // All three positions must still be supplied in order.
  factory { (eventId: String, event: EventEntity?, notificationType: NotificationType?) ->
    EventDetailsFeature(
      state = EventDetailsFeature.State(
        eventId = eventId,
        event = event,
        notificationType = notificationType
      ),
      getActivityUseCase = get(),
      getCalendarsUseCase = get(),
      showLocationUseCase = get(),
      showWebUrlUseCase = get(),
      updateMeetingDataUseCase = get(),
      deleteActivityUseCase = get()
    )
  }
  // callId seeds the State. permission is injected next to callPhoneNumberUseCase, the two
  // collaborators that placing a call from this screen relies on.
  factory { (callId: String) ->
    CallDetailsFeature(
      state = CallDetailsFeature.State(callId),
      updateCallUseCase = get(),
      getActivityUseCase = get(),
      createCallCommentUseCase = get(),
      deleteCallCommentUseCase = get(),
      getCurrentUserUseCase = get(),
      callPhoneNumberUseCase = get(),
      deleteActivityUseCase = get(),
      permission = get()
    )
  }
  //Tasks
  factory { (overdue: Boolean) ->
    val state = TasksHostFeature.State(if (overdue) TaskType.Overdue else TaskType.Upcoming)
    // The boolean maps to TaskType.Overdue when true and TaskType.Upcoming when false.
    // TasksHostFeature receives only this State and no use cases.
    TasksHostFeature(state)
  }
  // taskType is passed to State by position. This feature reads the tasks filter through
  // getTasksFilterUseCase, while FilteredTasksFeature below receives its filter in the bundle.
  factory { (taskType: TaskType) ->
    TasksFeature(
      initialState = TasksFeature.State(taskType),
      getCurrentUserUseCase = get(),
      getTasksFilterUseCase = get(),
      getTasksUseCase = get(),
      updateTaskCompletionUseCase = get(),
      updateTaskImportanceUseCase = get()
    )
  }
  // TasksFilterFeature takes no parameters. It reads and writes the tasks filter through
  // getTasksFilterUseCase and updateTasksFilterUseCase.
  factory {
    TasksFilterFeature(
      getAllUsersUseCase = get(),
      getTasksFilterUseCase = get(),
      updateTasksFilterUseCase = get()
    )
  }
  // State takes the bundle's taskType, groupType and filter by position, in that order; no filter
  // use case is injected here.
  factory { (bundle: FilteredTasksBundle) ->
    FilteredTasksFeature(
      initialState = FilteredTasksFeature.State(bundle.taskType, bundle.groupType, bundle.filter),
      getCurrentUserUseCase = get(),
      getTasksUseCase = get(),
      updateTaskCompletionUseCase = get(),
      updateTaskImportanceUseCase = get()
    )
  }
  //Deal Details
  factory { (activityId: String) ->
    DealDetailsFeature(
      initialState = DealDetailsFeature.State(
        activityId = activityId),
      getActivityTypesUseCase = get(),
      getActivityUseCase = get(),
      wonDealUseCase = get(),
      lostDealUseCase = get(),
      activeDealUseCase = get(),
      deleteActivityUseCase = get()
    )
  }
  // dealId alone seeds the State. This definition injects eighteen collaborators, rxPermission
  // included, covering the deal, its activities, its files and its status changes.
  factory { (dealId: String) ->
    NewDealDetailsFeature(
      initialState = NewDealDetailsFeature.State(dealId),
      getDealFieldsUseCase = get(),
      getPipelinesUseCase = get(),
      getUsersUseCase = get(),
      getActivityUseCase = get(),
      winDealUseCase = get(),
      lostDealUseCase = get(),
      undoNewDealUseCase = get(),
      deleteActivityUseCase = get(),
      getCalendarsUseCase = get(),
      getActivityTypesUseCase = get(),
      getOverdueActivitiesUseCase = get(),
      getProceedingsUseCase = get(),
      updateActivityImportanceUseCase = get(),
      updateActivityCompletionUseCase = get(),
      chooseFileUseCase = get(),
      uploadFileUseCase = get(),
      updateDealUseCase = get(),
      rxPermission = get()
    )
  }
  // The dealId goes into State, and the deal is read and updated through getActivityUseCase and
  // updateDealUseCase.
  factory { (dealId: String) ->
    DealDataFieldsFeature(
      initialState = DealDataFieldsFeature.State(dealId),
      getUsersUseCase = get(),
      getDealFieldsUseCase = get(),
      getActivityUseCase = get(),
      updateDealUseCase = get()
    )
  }
  // countries is read from R.array.countries each time the factory runs, the same way as for the
  // contact data page and the new deal form.
  factory { (activityId: String) ->
    EditDealDataFieldsFeature(
      initialState = EditDealDataFieldsFeature.State(
        activityId = activityId,
        countries = androidContext().resources.getStringArray(R.array.countries).asList()
      ),
      getUsersUseCase = get(),
      getDealFieldsUseCase = get(),
      getActivityUseCase = get(),
      getCompanySuggestionsUseCase = get(),
      updateDealUseCase = get()
    )
  }
  //Choose Users
  factory { (bundle: ChooseUsersBundle) ->
    ChooseUsersFeature(
      state = ChooseUsersFeature.State(
        selectionType = bundle.selectionType,
        users = bundle.users,
        excludedUsersIds = bundle.excludedUsersIds,
        hasUnassigned = bundle.hasUnassigned
      ), getAllUsersUseCase = get()
    )
  }
  //Choose Contacts
  factory { (bundle: ChooseContactsBundle) ->
    ChooseContactsFeature(
      initialState = ChooseContactsFeature.State(
        selectionType = bundle.selectionType,
        requireEmail = bundle.requireEmail,
        maxContactCount = bundle.maxContactCount,
        addWithoutContact = bundle.addWithoutContact,
        pipelineId = bundle.pipelineId,
        contacts = bundle.contacts
      ),
      getContactsUseCase = get(),
      getContactsEmailsSuggestionsUseCase = get()
    )
  }
  //New Contact
  factory { (source: String, fields: Map<String, List<FieldEntity>>) ->
    NewContactFeature(
      initialState = NewContactFeature.State(
        source,
        ContactEntity(id = "", fields = fields)
      ),
      getContactsFieldsUseCase = get(),
      getContactDuplicatesUseCase = get(),
      showSocialNetworkUseCase = get(),
      callPhoneNumberUseCase = get(),
      showLocationUseCase = get(),
      updateContactAvatarUseCase = get(),
      createContactUseCase = get(),
      createCardScanningContactUseCase = get(),
      mergeContactDuplicatesUseCase = get(),
      rxPermission = get()
    )
  }
  //WebForm
  factory { (webformId: String?, responseId: String?, assignedForCurrentUser: Boolean) ->
    WebformsFeature(
      initialState = WebformsFeature.State(
        assignedForCurrentUser = assignedForCurrentUser,
        webformId = webformId,
        responseId = responseId),
      getWebformsUseCase = get()
    )
  }
  // responseId is nullable and becomes selectedResponseId in State. It is passed as null when no
  // response is preselected.
  factory { (webform: WebformEntity, responseId: String?) ->
    WebformDetailsFeature(
      initialState = WebformDetailsFeature.State(
        webform = webform,
        selectedResponseId = responseId
      ),
      getWebformUseCase = get(),
      getUsersUseCase = get(),
      getWebformReportsUseCase = get(),
      getWebformResponsesUseCase = get(),
      getWebformResponseUseCase = get(),
      copyWebformLinkUseCase = get(),
      updateWebformResponseOwnerUseCase = get(),
      updateWebformResponseStatusUseCase = get(),
      updateWebformNotificationSettingsUseCase = get(),
      getWebformNotificationSettingsUseCase = get(),
      getNotificationSettingsUseCase = get()
    )
  }
  // respond becomes selectedRespond, and responses goes into State as the full list passed by the
  // caller.
  factory { (webform: WebformEntity, responses: List<WebformResponseEntity>, respond: WebformResponseEntity) ->
    WebformRespondHostFeature(
      initialState = WebformRespondHostFeature.State(
        webform = webform,
        responses = responses,
        selectedRespond = respond
      ),
      getWebformContactsMappingUseCase = get(),
      getUsersUseCase = get()
    )
  }
  // The parameter order is webform, users, respond, while State is built with named arguments, so
  // the order inside State does not depend on the parameter order. Only the caller's parametersOf
  // order must match this lambda.
  factory { (webform: WebformEntity, users: List<UserEntity>, respond: WebformResponseEntity) ->
    WebformRespondDetailsFeature(
      initialState = WebformRespondDetailsFeature.State(
        webform = webform,
        respond = respond,
        users = users
      ),
      getResponseExistingContactsUseCase = get(),
      updateWebformResponseOwnerUseCase = get(),
      updateWebformResponseStatusUseCase = get(),
      getContactsSuggestionsUseCase = get(),
      createContactFromWebformResponseUseCase = get(),
      linkContactToWebformResponseUseCase = get(),
      unlinkContactFromWebformResponseUseCase = get()
    )
  }
}
