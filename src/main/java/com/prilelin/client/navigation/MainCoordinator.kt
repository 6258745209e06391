/*
 * Turns every navigation event raised by the feature screens, plus the coordinator's own
 * MainNavigationEvent set declared at the bottom, into exactly one call on the NimbleRouter it was
 * built with. accept is the single entry point: one when on the event's runtime type picks
 * newRootScreen for top-level sections and sign-in, navigateTo to open a screen on top,
 * replaceScreen where a form and a details screen swap places, and exit for back, close, save and
 * "chosen" events. Each branch builds its NimbleScreen from event fields, most often an entity id
 * plus the outEventId, and sometimes inEventId, that the screens hand to one another. The
 * coordinator keeps no state besides the router reference, so nothing here depends on the order in
 * which events arrive.
 */
package com.prilelin.client.navigation

import com.prilelin.client.features.resetpassword.ResetPasswordNavigationEvent
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.common.navigation.NavigationEvent
import com.prilelin.client.domain.entities.ActivityType
import com.prilelin.client.domain.entities.ChoosePipelineType
import com.prilelin.client.domain.entities.ContactType
import com.prilelin.client.domain.entities.DueDateType
import com.prilelin.client.domain.entities.FieldEntity
import com.prilelin.client.domain.entities.MessageActionType
import com.prilelin.client.domain.entities.NoteType
import com.prilelin.client.domain.entities.NotificationType
import com.prilelin.client.domain.entities.ParticipantEntity
import com.prilelin.client.domain.entities.RelatedContactEntity
import com.prilelin.client.domain.entities.ScreenType
import com.prilelin.client.domain.entities.SelectionType
import com.prilelin.client.domain.entities.TodayWidgetType
import com.prilelin.client.features.addeditcall.AddEditCallNavigationEvent
import com.prilelin.client.features.addeditcontact.AddEditContactNavigationEvent
import com.prilelin.client.features.addeditcustomactvity.AddEditCustomActivityNavigationEvent
import com.prilelin.client.features.addeditdeal.AddEditDealNavigationEvent
import com.prilelin.client.features.addeditevent.AddEditEventNavigationEvent
import com.prilelin.client.features.addeditnewdeal.AddEditNewDealNavigationEvent
import com.prilelin.client.features.addeditnote.AddEditNoteNavigationEvent
import com.prilelin.client.features.addedittags.AddEditTagsNavigationEvent
import com.prilelin.client.features.addedittask.AddEditTaskNavigationEvent
import com.prilelin.client.features.addmessage.AddMessageNavigationEvent
import com.prilelin.client.features.agenda.AgendaNavigationEvent
import com.prilelin.client.features.agenda.calendar.CalendarNavigationEvent
import com.prilelin.client.features.agenda.filter.AgendaFilterNavigationEvent
import com.prilelin.client.features.agenda.today.TodayNavigationEvent
import com.prilelin.client.features.calldetails.CallDetailsNavigationEvent
import com.prilelin.client.features.changelog.ChangeLogNavigationEvent
import com.prilelin.client.features.choosecontacts.ChooseContactsNavigationEvent
import com.prilelin.client.features.choosedealpipeline.ChooseDealPipelineNavigationEvent
import com.prilelin.client.features.choosedeals.ChooseDealsNavigationEvent
import com.prilelin.client.features.choosegroups.ChooseGroupsNavigationEvent
import com.prilelin.client.features.choosepipeline.ChoosePipelineNavigationEvent
import com.prilelin.client.features.choosetags.ChooseTagsNavigationEvent
import com.prilelin.client.features.chooseusers.ChooseUsersNavigationEvent
import com.prilelin.client.features.companycontacts.CompanyContactsNavigationEvent
import com.prilelin.client.features.companyinfo.CompanyInfoNavigationEvent
import com.prilelin.client.features.contact.ContactNavigationEvent
import com.prilelin.client.features.contactbio.ContactBioNavigationEvent
import com.prilelin.client.features.contactdatafields.ContactDataFieldsNavigationEvent
import com.prilelin.client.features.contactdatafields.datapage.ContactDataPageNavigationEvent
import com.prilelin.client.features.contactprivacy.ContactPrivacyNavigationEvent
import com.prilelin.client.features.contactreminder.ContactReminderNavigationEvent
import com.prilelin.client.features.contacts.ContactsNavigationEvent
import com.prilelin.client.features.contacts.filter.ContactsFilterNavigationEvent
import com.prilelin.client.features.customactivitydetails.CustomActivityDetailsNavigationEvent
import com.prilelin.client.features.customeventrepetition.CustomEventRepetitionNavigationEvent
import com.prilelin.client.features.dealdatafields.DealDataFieldsNavigationEvent
import com.prilelin.client.features.dealdetails.DealDetailsNavigationEvent
import com.prilelin.client.features.deals.DealsNavigationEvent
import com.prilelin.client.features.deals.filter.DealsFilterNavigationEvent
import com.prilelin.client.features.deals.filtereddeals.FilteredDealsNavigationEvent
import com.prilelin.client.features.editdealdatafields.EditDealDataFieldsNavigationEvent
import com.prilelin.client.features.editmorefeatures.EditMoreFeaturesNavigationEvent
import com.prilelin.client.features.emailtracking.EmailTrackingNavigationEvent
import com.prilelin.client.features.eventdetails.EventDetailsNavigationEvent
import com.prilelin.client.features.files.FilesNavigationEvent
import com.prilelin.client.features.importcontacts.ImportContactsNavigationEvent
import com.prilelin.client.features.interactions.InteractionsHostNavigationEvent
import com.prilelin.client.features.interactions.page.InteractionsNavigationEvent
import com.prilelin.client.features.liveprofile.LiveProfileNavigationEvent
import com.prilelin.client.features.messagedetails.MessageDetailsNavigationEvent
import com.prilelin.client.features.messagewebform.MessageWebFormNavigationEvent
import com.prilelin.client.features.morefeatures.MoreFeaturesNavigationEvent
import com.prilelin.client.features.newcontact.NewContactNavigationEvent
import com.prilelin.client.features.newdealdetails.NewDealDetailsNavigationEvent
import com.prilelin.client.features.notedetails.NoteDetailsNavigationEvent
import com.prilelin.client.features.notifications.NotificationsNavigationEvent
import com.prilelin.client.features.notifications.activity.ActivityNotificationsNavigationEvent
import com.prilelin.client.features.notifications.dailyalert.DailyAlertNotificationsNavigationEvent
import com.prilelin.client.features.notifications.task.TaskNotificationsNavigationEvent
import com.prilelin.client.features.onboarding.OnboardingNavigationEvent
import com.prilelin.client.features.settings.SettingsNavigationEvent
import com.prilelin.client.features.shareviapromotion.ShareViaPromotionNavigationEvent
import com.prilelin.client.features.signin.SignInNavigationEvent
import com.prilelin.client.features.signup.SignUpNavigationEvent
import com.prilelin.client.features.socialinfo.social.SocialDataBackClicked
import com.prilelin.client.features.taskdetails.TaskDetailsNavigationEvent
import com.prilelin.client.features.tasks.TasksHostNavigationEvent
import com.prilelin.client.features.tasks.filter.TasksFilterNavigationEvent
import com.prilelin.client.features.tasks.filteredtasks.FilteredTasksNavigationEvent
import com.prilelin.client.features.tasks.page.TasksNavigationEvent
import com.prilelin.client.features.threaddetails.ThreadDetailsNavigationEvent
import com.prilelin.client.features.trackinghistory.TrackingHistoryNavigationEvent
import com.prilelin.client.features.webformdetails.WebformDetailsNavigationEvent
import com.prilelin.client.features.webformrespond.WebformRespondHostNavigationEvent
import com.prilelin.client.features.webformrespond.page.WebformRespondDetailsNavigationEvent
import com.prilelin.client.features.webforms.WebformsNavigationEvent
import com.prilelin.client.features.workflowleads.WorkflowLeadsNavigationEvent
import com.prilelin.client.features.workflows.WorkflowsNavigationEvent

import io.reactivex.ObservableSource

/**
 * Maps navigation events from every feature onto NimbleRouter calls, choosing between a new root,
 * a push, a replace or an exit.
 */
// Screen subscriptions are forwarded to the router.
class MainCoordinator(private val router: NimbleRouter) : Coordinator, ObservableSource<NimbleScreen> by router {

    // Translates every navigation event into the matching router command.
    override fun accept(event: NavigationEvent) {
        // This when has no else branch and is used as a statement, so an event with no branch here
        // matches nothing and no router call is made; a new feature event therefore does nothing
        // until a branch is added. Branches are tried top to bottom, but each tests a distinct
        // event class, so their order only matters if one event class extends another. Every
        // branch makes exactly one router call, including the nested whens, which only build a
        // screen value before the single call.
        when (event) {
            is MainNavigationEvent.SignInShown -> {
                // Sign-in is made the new root; MoreFeaturesNavigationEvent.UserLoggedOut further
                // down makes the same call after logout, so both routes reach sign-in the same
                // way.
                router.newRootScreen(NimbleScreen.SignInScreen)
            }
            is MainNavigationEvent.AgendaShown -> {
                // The section events from MainNavigationEvent (agenda, contacts, deals, webforms,
                // tasks, more features, settings) each call newRootScreen with the section screen
                // built without a back flag. The More Features branches further down open the same
                // screens with navigateTo and hasNavigateBack = true, or a leading true argument,
                // instead, so the same screen can be either a root or a pushed screen.
                router.newRootScreen(NimbleScreen.AgendaScreen())
            }
            is MainNavigationEvent.ContactsShown -> {
                // vCardUri defaults to null in ContactsShown and is passed through as is, so
                // ContactsShown() and ContactsShown(uri) both reach ContactsScreen with one
                // argument.
                router.newRootScreen(NimbleScreen.ContactsScreen(event.vCardUri))
            }
            // DealsShown is a data object, so this branch matches by equality rather than an is
            // check; with a single instance both forms match the same events. The deals tab opens
            // the deal pipeline chooser in FilterDeals mode rather than a deals list, so
            // DealsScreen only appears once a pipeline is chosen, in the
            // ChooseDealPipelineNavigationEvent branches below.
            MainNavigationEvent.DealsShown -> {
                router.newRootScreen(NimbleScreen.ChooseDealPipelineScreen(type = ChoosePipelineType.FilterDeals))
            }
            is MainNavigationEvent.WebformsShown -> {
                // WebformsScreen() with all defaults; MainNavigationEvent.WebformShown below
                // reuses the same screen with a webform id and a response id, and the Today widget
                // with hasNavigateBack and assignedForCurrentUser.
                router.newRootScreen(NimbleScreen.WebformsScreen())
            }
            MainNavigationEvent.TasksShown -> {
                // TasksScreen() uses every default here, while the Today widgets pass true, or
                // true and true, to the same screen.
                router.newRootScreen(NimbleScreen.TasksScreen())
            }
            MainNavigationEvent.WorkflowLeadsShown -> {
                // Unlike the other section events, WorkflowLeadsShown pushes the pipeline chooser
                // with navigateTo instead of starting a new root; the leads screen itself is
                // opened later by ChoosePipelineNavigationEvent.PipelineChosen.
                router.navigateTo(NimbleScreen.ChoosePipelineScreen())
            }
            is MainNavigationEvent.MoreFeaturesShown -> {
                // MoreFeaturesScreen is referenced without a constructor call, so it takes no
                // arguments here or anywhere else in this file.
                router.newRootScreen(NimbleScreen.MoreFeaturesScreen)
            }
            is MainNavigationEvent.SettingsShown -> {
                // SettingsScreen() here, while the More Features path passes true to the same
                // screen.
                router.newRootScreen(NimbleScreen.SettingsScreen())
            }
            is MainNavigationEvent.LiveProfileShown -> {
                // The link is passed unchanged as the only argument;
                // EventDetailsNavigationEvent.ShowLiveProfileClicked opens the same screen from an
                // email plus an outEventId.
                router.navigateTo(NimbleScreen.LiveProfileScreen(event.link))
            }
            is MainNavigationEvent.ActivityShown -> {
                // The details screen is chosen from event.activityType. This when is an expression
                // with no else, so it must list every ActivityType value, fifteen here, and adding
                // a value stops compilation until it is mapped; the Calendar and Today mappings
                // below use else and would send a new value to DefaultScreen without any error.
                // None of these screens gets an outEventId, unlike the mappings reached from
                // inside the app.
                val currentScreen = when (event.activityType) {
                    ActivityType.Event -> {
                        // Only the Event branch receives notificationType, passed by name so the
                        // screen's other parameters keep their defaults.
                        NimbleScreen.EventDetailsScreen(event.activityId, notificationType = event.notificationType)
                    }
                    ActivityType.Task -> {
                        NimbleScreen.TaskDetailsScreen(event.activityId)
                    }
                    ActivityType.Call -> {
                        NimbleScreen.CallDetailsScreen(event.activityId)
                    }
                    ActivityType.Deal -> {
                        NimbleScreen.DealDetailsScreen(event.activityId)
                    }
                    ActivityType.NewDeal -> {
                        NimbleScreen.NewDealDetailsScreen(event.activityId)
                    }
                    // Note and DealNote both open NoteDetailsScreen with the id alone; the
                    // contact, interactions and new-deal mappings pass a NoteType and use
                    // nestedActivityId instead.
                    ActivityType.Note, ActivityType.DealNote -> {
                        NimbleScreen.NoteDetailsScreen(event.activityId)
                    }
                    ActivityType.Custom -> {
                        NimbleScreen.CustomActivityDetailsScreen(event.activityId)
                    }
                    ActivityType.Message -> {
                        NimbleScreen.MessageDetailsScreen(event.activityId)
                    }
                    ActivityType.Thread, ActivityType.DealThread -> {
                        // Thread and DealThread share ThreadDetailsScreen, opened here by
                        // activityId rather than by nestedActivityId as in the other mappings.
                        NimbleScreen.ThreadDetailsScreen(event.activityId)
                    }
                    // Attachments, deal files, lifecycle entries and webform responses have no
                    // details screen here; DefaultScreen is still handed to navigateTo, so the
                    // router is called for these types too.
                    ActivityType.ContactAttachment -> NimbleScreen.DefaultScreen
                    ActivityType.DealFile -> NimbleScreen.DefaultScreen
                    ActivityType.DealLifecycle -> NimbleScreen.DefaultScreen
                    ActivityType.WebformResponse -> NimbleScreen.DefaultScreen
                }
                // navigateTo runs once after the type is resolved, so the branches above only
                // build a screen value and never call the router themselves.
                router.navigateTo(currentScreen)
            }
            is MainNavigationEvent.EmailTrackingShown -> {
                // messageId is nullable on EmailTrackingShown and is passed by name; how
                // EmailTrackingScreen treats null is decided by that screen.
                router.navigateTo(NimbleScreen.EmailTrackingScreen(messageId = event.messageId))
            }
            is MainNavigationEvent.MessageTrackingShown -> {
                // The event fields go in as messageId, trackedId, messageSubject, while
                // MessageTrackingShown declares trackedId first; the EmailTracking branch below
                // passes the same three in the same order plus an outEventId, so keep both in step
                // if the screen's parameters are reordered.
                router.navigateTo(NimbleScreen.TrackingHistoryScreen(event.messageId, event.trackedId, event.messageSubject))
            }
            is MainNavigationEvent.ContactShown -> {
                // ContactShown opens the contact by contactId alone and pushes it on top rather
                // than making it a root.
                router.navigateTo(NimbleScreen.ContactScreen(event.contactId))
            }
            is MainNavigationEvent.ScannedContactShown -> {
                // fields maps String keys to lists of FieldEntity and is passed whole, together
                // with scanDataId; no outEventId is given, unlike
                // ContactsNavigationEvent.ScannedContactShown.
                router.navigateTo(NimbleScreen.NewContactScreen(scanDataId = event.scanDataId, fields = event.fields))
            }
            is MainNavigationEvent.WebformShown -> {
                // Opening one webform still resets the stack to the webforms section, passing
                // webformId and the possibly null responseId; WebformsShown uses the same screen
                // with no arguments.
                router.newRootScreen(NimbleScreen.WebformsScreen(event.webformId, event.responseId))
            }
            // Agenda
            is AgendaNavigationEvent.BackClicked -> {
                // Back from the agenda is a plain exit; when the agenda was made root by
                // AgendaShown, what exit then does is up to NimbleRouter.
                router.exit()
            }
            is AgendaNavigationEvent.ShowFilterClicked -> {
                // The agenda's outEventId is forwarded to the filter, which passes nothing back
                // through the router: its close event below only exits.
                router.navigateTo(NimbleScreen.AgendaFilterScreen(event.outEventId))
            }
            is AgendaNavigationEvent.AddTaskClicked -> {
                // Tasks added from the agenda get the tapped date with
                // DueDateType.SpecificDateTime; the follow-up task from EventDetails uses
                // DueDateType.Tomorrow instead.
                router.navigateTo(NimbleScreen.AddEditTaskScreen(ScreenType.Add, date = event.date, dueDateType = DueDateType.SpecificDateTime, outEventId = event.outEventId))
            }
            is AgendaNavigationEvent.AddEventClicked -> {
                // Events take only the date and the outEventId, with no DueDateType, unlike the
                // task and custom activity forms.
                router.navigateTo(NimbleScreen.AddEditEventScreen(
                    ScreenType.Add,
                    date = event.date,
                    outEventId = event.outEventId
                ))
            }
            is AgendaNavigationEvent.AddCallClicked -> {
                router.navigateTo(NimbleScreen.AddEditCallScreen(ScreenType.Add, date = event.date, outEventId = event.outEventId))
            }
            is AgendaNavigationEvent.AddCustomActivityClicked -> {
                // typeId picks the custom activity type and comes straight from the event; date
                // and due-date type match the task branch above.
                router.navigateTo(NimbleScreen.AddEditCustomActivityScreen(
                    ScreenType.Add,
                    typeId = event.typeId,
                    date = event.date,
                    dueDateType = DueDateType.SpecificDateTime,
                    outEventId = event.outEventId
                ))
            }
            // Calendar
            is CalendarNavigationEvent.AddTaskClicked -> {
                // The four Calendar add branches build exactly the same screens with the same
                // arguments as the Agenda add branches above, so a change to one set should be
                // repeated in the other.
                router.navigateTo(NimbleScreen.AddEditTaskScreen(ScreenType.Add, date = event.date, dueDateType = DueDateType.SpecificDateTime, outEventId = event.outEventId))
            }
            is CalendarNavigationEvent.AddEventClicked -> {
                router.navigateTo(NimbleScreen.AddEditEventScreen(
                    ScreenType.Add,
                    date = event.date,
                    outEventId = event.outEventId
                ))
            }
            is CalendarNavigationEvent.AddCallClicked -> {
                router.navigateTo(NimbleScreen.AddEditCallScreen(ScreenType.Add, date = event.date, outEventId = event.outEventId))
            }
            is CalendarNavigationEvent.AddCustomActivityClicked -> {
                router.navigateTo(NimbleScreen.AddEditCustomActivityScreen(
                    ScreenType.Add,
                    typeId = event.typeId,
                    date = event.date,
                    dueDateType = DueDateType.SpecificDateTime,
                    outEventId = event.outEventId
                ))
            }
            is CalendarNavigationEvent.ShowActivityClicked -> {
                // Here the type is parsed from the activity's typeId string with
                // ActivityType.fromString, not read from an enum field. Only six types get a
                // details screen, each given activityId and the calendar's outEventId as second
                // argument; every other result, including Note, Message and Thread, goes through
                // else to DefaultScreen. The Today mapping below has the same branches.
                val currentScreen = when (ActivityType.fromString(event.activity.activityType.typeId)) {
                    ActivityType.Event -> {
                        NimbleScreen.EventDetailsScreen(event.activity.activityId, event.outEventId)
                    }
                    ActivityType.Task -> {
                        NimbleScreen.TaskDetailsScreen(event.activity.activityId, event.outEventId)
                    }
                    ActivityType.Call -> {
                        NimbleScreen.CallDetailsScreen(event.activity.activityId, event.outEventId)
                    }
                    ActivityType.Deal -> {
                        NimbleScreen.DealDetailsScreen(event.activity.activityId, event.outEventId)
                    }
                    ActivityType.NewDeal -> {
                        NimbleScreen.NewDealDetailsScreen(event.activity.activityId, event.outEventId)
                    }
                    ActivityType.Custom -> {
                        NimbleScreen.CustomActivityDetailsScreen(event.activity.activityId, event.outEventId)
                    }
                    else -> NimbleScreen.DefaultScreen
                }
                router.navigateTo(currentScreen)
            }
            is CalendarNavigationEvent.ShowPhoneEventClicked -> {
                // Phone calendar events open by phoneEvent.id with null as the second argument,
                // where app activities pass outEventId, and the phone event object itself as the
                // third argument.
                router.navigateTo(NimbleScreen.EventDetailsScreen(event.phoneEvent.id, null, event.phoneEvent))
            }
            // Today
            is TodayNavigationEvent.ShowActivityClicked -> {
                // Same mapping as the Calendar branch above, again parsed with
                // ActivityType.fromString from the typeId string, with else falling back to
                // DefaultScreen for every type but the six listed.
                val currentScreen = when (ActivityType.fromString(event.activity.activityType.typeId)) {
                    ActivityType.Event -> {
                        NimbleScreen.EventDetailsScreen(event.activity.activityId, event.outEventId)
                    }
                    ActivityType.Task -> {
                        NimbleScreen.TaskDetailsScreen(event.activity.activityId, event.outEventId)
                    }
                    ActivityType.Call -> {
                        NimbleScreen.CallDetailsScreen(event.activity.activityId, event.outEventId)
                    }
                    ActivityType.Deal -> {
                        NimbleScreen.DealDetailsScreen(event.activity.activityId, event.outEventId)
                    }
                    ActivityType.NewDeal -> {
                        NimbleScreen.NewDealDetailsScreen(event.activity.activityId, event.outEventId)
                    }
                    ActivityType.Custom -> {
                        NimbleScreen.CustomActivityDetailsScreen(event.activity.activityId, event.outEventId)
                    }
                    else -> NimbleScreen.DefaultScreen
                }
                router.navigateTo(currentScreen)
            }
            is TodayNavigationEvent.ShowPhoneEventClicked -> {
                // Identical to CalendarNavigationEvent.ShowPhoneEventClicked: id, null, then the
                // phone event.
                router.navigateTo(NimbleScreen.EventDetailsScreen(event.phoneEvent.id, null, event.phoneEvent))
            }
            is TodayNavigationEvent.WidgetClicked -> {
                // Each Today widget opens a list screen pushed with navigateTo rather than as a
                // new root. This when is an expression with no else, so every TodayWidgetType
                // value must appear, six here, and a new widget type fails to compile until it is
                // given a screen.
                val currentScreen = when (event.type) {
                    TodayWidgetType.UpcomingTasks -> NimbleScreen.TasksScreen(true)
                    // OverdueTasks differs from UpcomingTasks only by a second true argument to
                    // TasksScreen.
                    TodayWidgetType.OverdueTasks -> NimbleScreen.TasksScreen(true, true)
                    TodayWidgetType.EmailOpens -> NimbleScreen.EmailTrackingScreen(hasNavigateBack = true)
                    // Webform responses open with hasNavigateBack = true and
                    // assignedForCurrentUser = false, unlike the plain WebformsScreen() used by
                    // WebformsShown.
                    TodayWidgetType.WebformResponses -> NimbleScreen.WebformsScreen(hasNavigateBack = true, assignedForCurrentUser = false)
                    // Stuck deals reuse the deals path: the pipeline chooser in FilterDeals mode
                    // with stuck = true and the widget's outEventId; of the two chooser events
                    // below, only NewDealPipelineChosen forwards a stuck flag to DealsScreen.
                    TodayWidgetType.StuckDeals -> NimbleScreen.ChooseDealPipelineScreen(
                        type = ChoosePipelineType.FilterDeals,
                        hasNavigateBack = true,
                        stuck = true,
                        outEventId = event.outEventId
                    )
                    // Arguments are positional: outEventId, two true flags, then event.user; More
                    // Features opens the same chooser with only hasNavigateBack = true.
                    TodayWidgetType.StuckWorkflow -> NimbleScreen.ChoosePipelineScreen(event.outEventId, true, true, event.user)
                }
                router.navigateTo(currentScreen)
            }
            // Agenda Filter
            is AgendaFilterNavigationEvent.CloseScreenClicked -> {
                // Closing the filter is a plain exit; no filter data travels through the router.
                router.exit()
            }
            is AgendaFilterNavigationEvent.ChooseUsersClicked -> {
                // The agenda filter picks a single user, SelectionType.Single, starting from the
                // current event.users selection.
                router.navigateTo(NimbleScreen.ChooseUsersScreen(event.users, SelectionType.Single, outEventId = event.outEventId))
            }
            is AgendaFilterNavigationEvent.ChooseTagsClicked -> {
                // Every ChooseTagsScreen call in this file uses this two-argument form: the
                // current tags, then the caller's outEventId.
                router.navigateTo(NimbleScreen.ChooseTagsScreen(event.tags, event.outEventId))
            }
            // Contacts
            is ContactsNavigationEvent.ShowFilterClicked -> {
                // The current filter and outEventId go to the filter screen; both its BackClicked
                // and FilterChanged events below only exit.
                router.navigateTo(NimbleScreen.ContactsFilterScreen(event.filter, event.outEventId))
            }
            is ContactsNavigationEvent.ShowContactClicked -> {
                // Contact rows open the contact by id with the list's outEventId; CompanyContacts
                // and the details screens below make the same call.
                router.navigateTo(NimbleScreen.ContactScreen(event.contactId, outEventId = event.outEventId))
            }
            is ContactsNavigationEvent.AddContactClicked -> {
                // The form opens in ScreenType.Add with contactType and vCardUri taken from the
                // event, by name, so other parameters keep their defaults.
                router.navigateTo(NimbleScreen.AddEditContactScreen(ScreenType.Add, contactType = event.contactType, outEventId = event.outEventId, vCardUri = event.vCardUri))
            }
            is ContactsNavigationEvent.CustomStayInTouchClicked -> {
                // The stay-in-touch screen receives only outEventId; CompanyContacts and Contact
                // events make the identical call.
                router.navigateTo(NimbleScreen.ContactReminderScreen(outEventId = event.outEventId))
            }
            is ContactsNavigationEvent.ShareViaPromotionShown -> {
                router.navigateTo(NimbleScreen.ShareViaPromotionScreen(outEventId = event.outEventId))
            }
            is ContactsNavigationEvent.ScannedContactShown -> {
                // Same screen as MainNavigationEvent.ScannedContactShown, but here the contacts
                // list's outEventId is passed as well.
                router.navigateTo(NimbleScreen.NewContactScreen(scanDataId = event.scanDataId, fields = event.fields, outEventId = event.outEventId))
            }
            // Contacts Filter
            is ContactsFilterNavigationEvent.BackClicked -> {
                router.exit()
            }
            is ContactsFilterNavigationEvent.FilterChanged -> {
                // FilterChanged makes the same call as BackClicked: the router only exits, and the
                // filter value is not passed through here.
                router.exit()
            }
            // Company Contacts
            is CompanyContactsNavigationEvent.BackClicked -> {
                router.exit()
            }
            is CompanyContactsNavigationEvent.ShowContactClicked -> {
                router.navigateTo(NimbleScreen.ContactScreen(event.contactId, outEventId = event.outEventId))
            }
            is CompanyContactsNavigationEvent.CustomStayInTouchClicked -> {
                router.navigateTo(NimbleScreen.ContactReminderScreen(outEventId = event.outEventId))
            }
            // Contact
            is ContactNavigationEvent.BackClicked -> {
                router.exit()
            }
            is ContactNavigationEvent.DeleteContactClicked -> {
                // Deleting a contact leaves its screen with exit, the same call as back.
                router.exit()
            }
            is ContactNavigationEvent.LickedContactsClicked -> {
                // The linked-company list is opened by event.companyName alone, not by an id.
                router.navigateTo(NimbleScreen.CompanyContactsScreen(event.companyName))
            }
            is ContactNavigationEvent.AddNoteClicked -> {
                // Contact-scoped add forms wrap event.contact in RelatedContactEntity and pass the
                // contact screen's outEventId as both outEventId and inEventId. The task, event,
                // call and custom forms take a one-element contacts list, while the note form
                // takes the single contact.
                router.navigateTo(NimbleScreen.AddEditNoteScreen(ScreenType.Add, contact = RelatedContactEntity(event.contact), outEventId = event.outEventId, inEventId = event.outEventId))
            }
            is ContactNavigationEvent.AddTaskClicked -> {
                // description and isCompleted are copied from the event into the new task form
                // alongside the one-contact list.
                router.navigateTo(NimbleScreen.AddEditTaskScreen(
                    ScreenType.Add,
                    contacts = listOf(RelatedContactEntity(event.contact)), description = event.description, isCompleted = event.isCompleted,
                    outEventId = event.outEventId, inEventId = event.outEventId
                ))
            }
            is ContactNavigationEvent.AddEventClicked -> {
                // The event form gets only the one-contact list and the two ids: no phone number,
                // description or completion flag.
                router.navigateTo(NimbleScreen.AddEditEventScreen(ScreenType.Add, contacts = listOf(RelatedContactEntity(event.contact)), outEventId = event.outEventId, inEventId = event.outEventId))
            }
            is ContactNavigationEvent.AddCallClicked -> {
                // The call form receives the chosen phoneNumber in addition to the contact and
                // both ids.
                router.navigateTo(NimbleScreen.AddEditCallScreen(ScreenType.Add, contacts = listOf(RelatedContactEntity(event.contact)), phoneNumber = event.phoneNumber, outEventId = event.outEventId, inEventId = event.outEventId))
            }
            is ContactNavigationEvent.AddCustomActivityClicked -> {
                // typeId and isCompleted come from the event; unlike the task branch, no
                // description is passed.
                router.navigateTo(NimbleScreen.AddEditCustomActivityScreen(
                    ScreenType.Add,
                    typeId = event.typeId, contacts = listOf(RelatedContactEntity(event.contact)), isCompleted = event.isCompleted,
                    outEventId = event.outEventId, inEventId = event.outEventId
                ))
            }
            is ContactNavigationEvent.AddMessageClicked -> {
                // The message form is opened with only the contact wrapped as
                // RelatedContactEntity, and no outEventId.
                router.navigateTo(NimbleScreen.MessageWebFormScreen(contact = RelatedContactEntity(event.contact)))
            }
            is ContactNavigationEvent.AddDealClicked -> {
                // Adding a deal first opens the deal pipeline chooser with the contact and
                // outEventId; the chooser's events below carry a nullable contact that is wrapped
                // with RelatedContactEntity only when non-null.
                router.navigateTo(NimbleScreen.ChooseDealPipelineScreen(contact = event.contact, outEventId = event.outEventId))
            }
            is ContactNavigationEvent.CustomPrivacyClicked -> {
                // contactId, ownerId, the current privacy and outEventId are passed positionally;
                // both the privacy screen's save and back events only exit.
                router.navigateTo(NimbleScreen.ContactPrivacyScreen(event.contactId, event.ownerId, event.privacy, event.outEventId))
            }
            is ContactNavigationEvent.CustomStayInTouchClicked -> {
                router.navigateTo(NimbleScreen.ContactReminderScreen(outEventId = event.outEventId))
            }
            is ContactNavigationEvent.ContactInfoClicked -> {
                router.navigateTo(NimbleScreen.ContactInfoScreen(event.contactId, event.outEventId))
            }
            is ContactNavigationEvent.EditTagsClicked -> {
                // Contact tags are edited in AddEditTagsScreen with contactId, whereas
                // NewDealDetails edits tags through ChooseTagsScreen with no id.
                router.navigateTo(NimbleScreen.AddEditTagsScreen(event.contactId, event.tags, event.outEventId))
            }
            is ContactNavigationEvent.SocialInfoClicked -> {
                router.navigateTo(NimbleScreen.SocialInfoScreen(event.contactId, event.outEventId))
            }
            is ContactNavigationEvent.InteractionsClicked -> {
                // InteractionsScreen gets the contact here; NewDealDetails opens it with a deal
                // passed by name instead.
                router.navigateTo(NimbleScreen.InteractionsScreen(event.contact, outEventId = event.outEventId))
            }
            is ContactNavigationEvent.BioClicked -> {
                // The bio screen receives the whole contact, not an id, and its only event below
                // is back.
                router.navigateTo(NimbleScreen.ContactBioScreen(event.contact))
            }
            is ContactNavigationEvent.FilesClicked -> {
                // FilesScreen takes contactId alone, with no outEventId.
                router.navigateTo(NimbleScreen.FilesScreen(event.contactId))
            }
            is ContactNavigationEvent.WorkflowsClicked -> {
                router.navigateTo(NimbleScreen.WorkflowsScreen(event.contact, outEventId = event.outEventId))
            }
            is ContactNavigationEvent.CompanyClicked -> {
                // A company is opened as a ContactScreen with companyContactId, so people and
                // companies share one contact screen.
                router.navigateTo(NimbleScreen.ContactScreen(event.companyContactId, outEventId = event.outEventId))
            }
            is ContactNavigationEvent.CompanyInfoClicked -> {
                // CompanyInfoScreen takes the companies value from the event as its only argument.
                router.navigateTo(NimbleScreen.CompanyInfoScreen(event.companies))
            }
            is ContactNavigationEvent.EditContactClicked -> {
                // contactType is read from the contact's recordType so the edit form matches the
                // contact's kind; pipelineId and the contact itself are passed through.
                router.navigateTo(NimbleScreen.AddEditContactScreen(ScreenType.Edit, contactType = event.contact.recordType, contact = event.contact, pipelineId = event.pipelineId, outEventId = event.outEventId))
            }
            is ContactNavigationEvent.ShowActivityClicked -> {
                // Contact timeline mapping. Event, task, call, deal, new deal and custom open by
                // activityId, while notes, messages and threads open by nestedActivityId, so the
                // event must fill the id that its type uses. Note opens as NoteType.Contact and
                // DealNote as NoteType.NewDeal. As in ActivityShown there is no else, so every
                // ActivityType is listed and a new value fails to compile here.
                val currentScreen = when (event.activityType) {
                    ActivityType.Event -> {
                        NimbleScreen.EventDetailsScreen(event.activityId, event.outEventId)
                    }
                    ActivityType.Task -> {
                        NimbleScreen.TaskDetailsScreen(event.activityId, event.outEventId)
                    }
                    ActivityType.Call -> {
                        NimbleScreen.CallDetailsScreen(event.activityId, event.outEventId)
                    }
                    ActivityType.Deal -> {
                        NimbleScreen.DealDetailsScreen(event.activityId, event.outEventId)
                    }
                    ActivityType.NewDeal -> {
                        NimbleScreen.NewDealDetailsScreen(event.activityId, event.outEventId)
                    }
                    ActivityType.Note -> {
                        NimbleScreen.NoteDetailsScreen(event.nestedActivityId, NoteType.Contact, outEventId = event.outEventId)
                    }
                    ActivityType.Custom -> {
                        NimbleScreen.CustomActivityDetailsScreen(event.activityId, event.outEventId)
                    }
                    ActivityType.Message -> {
                        // Only the Message branch also hands the contact to its screen, as a third
                        // positional argument.
                        NimbleScreen.MessageDetailsScreen(event.nestedActivityId, event.outEventId, event.contact)
                    }
                    ActivityType.Thread -> {
                        NimbleScreen.ThreadDetailsScreen(event.nestedActivityId, event.outEventId)
                    }
                    ActivityType.DealNote -> {
                        NimbleScreen.NoteDetailsScreen(event.nestedActivityId, NoteType.NewDeal, outEventId = event.outEventId)
                    }
                    ActivityType.DealThread -> {
                        NimbleScreen.ThreadDetailsScreen(event.nestedActivityId, event.outEventId)
                    }
                    ActivityType.ContactAttachment -> NimbleScreen.DefaultScreen
                    ActivityType.DealFile -> NimbleScreen.DefaultScreen
                    ActivityType.DealLifecycle -> NimbleScreen.DefaultScreen
                    ActivityType.WebformResponse -> NimbleScreen.DefaultScreen
                }
                router.navigateTo(currentScreen)
            }
            is ContactNavigationEvent.EditActivityClicked -> {
                // Only seven types have an edit form here, each opened with ScreenType.Edit and
                // the contact's outEventId as both ids, Note using nestedActivityId. Anything
                // else, including Message, Thread, DealThread and DealNote, reaches DefaultScreen
                // through else.
                val currentScreen = when (event.activityType) {
                    ActivityType.Event -> {
                        NimbleScreen.AddEditEventScreen(ScreenType.Edit, event.activityId, outEventId = event.outEventId, inEventId = event.outEventId)
                    }
                    ActivityType.Task -> {
                        NimbleScreen.AddEditTaskScreen(ScreenType.Edit, event.activityId, outEventId = event.outEventId, inEventId = event.outEventId)
                    }
                    ActivityType.Call -> {
                        NimbleScreen.AddEditCallScreen(ScreenType.Edit, event.activityId, outEventId = event.outEventId, inEventId = event.outEventId)
                    }
                    ActivityType.Deal -> {
                        NimbleScreen.AddEditDealScreen(ScreenType.Edit, event.activityId, outEventId = event.outEventId, inEventId = event.outEventId)
                    }
                    ActivityType.NewDeal -> {
                        NimbleScreen.AddEditNewDealScreen(ScreenType.Edit, event.activityId, outEventId = event.outEventId, inEventId = event.outEventId)
                    }
                    ActivityType.Note -> {
                        NimbleScreen.AddEditNoteScreen(ScreenType.Edit, event.nestedActivityId, outEventId = event.outEventId, inEventId = event.outEventId)
                    }
                    ActivityType.Custom -> {
                        NimbleScreen.AddEditCustomActivityScreen(ScreenType.Edit, event.activityId, outEventId = event.outEventId, inEventId = event.outEventId)
                    }
                    else -> NimbleScreen.DefaultScreen
                }
                router.navigateTo(currentScreen)
            }
            is ContactNavigationEvent.ReplyMessageClicked -> {
                // Reply, reply-all and forward all open the message form with messageId and a
                // MessageActionType; the same three branches recur for Interactions,
                // MessageDetails and ThreadDetails with identical arguments.
                router.navigateTo(NimbleScreen.MessageWebFormScreen(messageId = event.messageId, actionType = MessageActionType.Reply))
            }
            is ContactNavigationEvent.ReplyAllMessageClicked -> {
                router.navigateTo(NimbleScreen.MessageWebFormScreen(messageId = event.messageId, actionType = MessageActionType.ReplyAll))
            }
            is ContactNavigationEvent.ForwardMessageClicked -> {
                router.navigateTo(NimbleScreen.MessageWebFormScreen(messageId = event.messageId, actionType = MessageActionType.Forward))
            }
            is ContactNavigationEvent.SendEmailClicked -> {
                // Sending to an address builds a one-element recipients list from the bare email
                // with ParticipantEntity; every SendEmailClicked branch in this file makes this
                // same call with no outEventId.
                router.navigateTo(NimbleScreen.MessageWebFormScreen(recipients = listOf(ParticipantEntity(event.email))))
            }
            is ContactNavigationEvent.ConvertWorkflowToDealClicked -> {
                // Converting a workflow opens the deal form in Add mode with convertWorkflow =
                // true; the form's WorkflowToDealConverted event below only exits, instead of
                // reopening deal details as DealSaved does.
                router.navigateTo(NimbleScreen.AddEditDealScreen(ScreenType.Add, contact = RelatedContactEntity(event.contact), convertWorkflow = true, outEventId = event.outEventId))
            }
            is ContactNavigationEvent.WorkflowFieldsClicked -> {
                // Here the workflow's pipelineId is passed positionally, while WorkflowsClicked
                // opens the same screen without one.
                router.navigateTo(NimbleScreen.WorkflowsScreen(event.contact, event.workflow.pipelineId, event.outEventId))
            }
            // Contact Bio
            is ContactBioNavigationEvent.BackClicked -> {
                router.exit()
            }
            // Company Info
            is CompanyInfoNavigationEvent.BackClicked -> {
                router.exit()
            }
            is CompanyInfoNavigationEvent.ShowCompanyProfileClicked -> {
                router.navigateTo(NimbleScreen.ContactScreen(event.contactId, outEventId = event.outEventId))
            }
            is CompanyInfoNavigationEvent.SendEmailClicked -> {
                router.navigateTo(NimbleScreen.MessageWebFormScreen(recipients = listOf(ParticipantEntity(event.email))))
            }
            is CompanyInfoNavigationEvent.LogCallClicked -> {
                // Logging a call from company info prefills one related contact and the phone
                // number, with no outEventId or inEventId.
                router.navigateTo(NimbleScreen.AddEditCallScreen(ScreenType.Add, contacts = listOf(RelatedContactEntity(event.contact)), phoneNumber = event.phoneNumber))
            }
            // Contact Privacy
            is ContactPrivacyNavigationEvent.BackClicked -> {
                router.exit()
            }
            is ContactPrivacyNavigationEvent.SaveClicked -> {
                // Saving privacy settings is a plain exit, the same call as back; nothing is
                // handed on.
                router.exit()
            }
            is ContactPrivacyNavigationEvent.AddGroupClicked -> {
                // Privacy pickers use SelectionType.MultipleChosenExcluded; the user picker also
                // gets excludedUsersIds positionally right after the selection type.
                router.navigateTo(NimbleScreen.ChooseGroupsScreen(event.groups, SelectionType.MultipleChosenExcluded, event.outEventId))
            }
            is ContactPrivacyNavigationEvent.AddUserClicked -> {
                router.navigateTo(NimbleScreen.ChooseUsersScreen(event.users, SelectionType.MultipleChosenExcluded, event.excludedUsersIds, outEventId = event.outEventId))
            }
            // Contact Reminder
            is ContactReminderNavigationEvent.BackClicked -> {
                router.exit()
            }
            is ContactReminderNavigationEvent.SaveClicked -> {
                router.exit()
            }
            // Contact Social Data
            is SocialDataBackClicked -> {
                // SocialDataBackClicked is matched as its own class imported from the social
                // package, not as a member of a feature event family.
                router.exit()
            }
            // Add Edit Tags
            is AddEditTagsNavigationEvent.BackClicked -> {
                router.exit()
            }
            is AddEditTagsNavigationEvent.SaveClicked -> {
                router.exit()
            }
            // Add/Edit Task
            is AddEditTaskNavigationEvent.CloseScreenClicked -> {
                // Closing the task form exits without reopening details, whereas
                // NavigateBackClicked below swaps the form for the details screen.
                router.exit()
            }
            is AddEditTaskNavigationEvent.NavigateBackClicked -> {
                // After back or save, the task form is swapped for the task details screen with
                // replaceScreen, so the form does not stay underneath the details.
                // NavigateBackClicked and TaskSaved build the same screen; the event, call, deal,
                // new deal and custom activity forms follow this same pattern.
                router.replaceScreen(NimbleScreen.TaskDetailsScreen(event.activityId, event.outEventId))
            }
            is AddEditTaskNavigationEvent.TaskSaved -> {
                router.replaceScreen(NimbleScreen.TaskDetailsScreen(event.activityId, event.outEventId))
            }
            is AddEditTaskNavigationEvent.ChooseUsersClicked -> {
                // The owner is picked with SelectionType.Single, while contacts and deals below
                // allow Multiple.
                router.navigateTo(NimbleScreen.ChooseUsersScreen(event.users, SelectionType.Single, outEventId = event.outEventId))
            }
            is AddEditTaskNavigationEvent.ChooseContactsClicked -> {
                router.navigateTo(NimbleScreen.ChooseContactsScreen(event.contacts, SelectionType.Multiple, outEventId = event.outEventId))
            }
            is AddEditTaskNavigationEvent.ChooseDealsClicked -> {
                // ChooseDealsScreen takes the current deals, the selection type and outEventId
                // positionally.
                router.navigateTo(NimbleScreen.ChooseDealsScreen(event.deals, SelectionType.Multiple, event.outEventId))
            }
            is AddEditTaskNavigationEvent.ChooseTagsClicked -> {
                router.navigateTo(NimbleScreen.ChooseTagsScreen(event.tags, event.outEventId))
            }
            // Add/Edit Event
            is AddEditEventNavigationEvent.CloseScreenClicked -> {
                router.exit()
            }
            is AddEditEventNavigationEvent.NavigateBackClicked -> {
                router.replaceScreen(NimbleScreen.EventDetailsScreen(event.activityId, event.outEventId))
            }
            is AddEditEventNavigationEvent.EventSaved -> {
                router.replaceScreen(NimbleScreen.EventDetailsScreen(event.activityId, event.outEventId))
            }
            is AddEditEventNavigationEvent.ChooseContactsClicked -> {
                // Event attendees are chosen with requireEmail = true; the task, call, deal and
                // custom forms open the same picker without it.
                router.navigateTo(NimbleScreen.ChooseContactsScreen(event.contacts, SelectionType.Multiple, requireEmail = true, outEventId = event.outEventId))
            }
            is AddEditEventNavigationEvent.ChooseDealsClicked -> {
                router.navigateTo(NimbleScreen.ChooseDealsScreen(event.deals, SelectionType.Multiple, event.outEventId))
            }
            is AddEditEventNavigationEvent.CustomRepetitionClicked -> {
                // The repetition editor takes only outEventId, and both its save and back events
                // only exit.
                router.navigateTo(NimbleScreen.CustomEventRepetitionScreen(event.outEventId))
            }
            // Custom Event Repetition
            is CustomEventRepetitionNavigationEvent.BackClicked -> {
                router.exit()
            }
            is CustomEventRepetitionNavigationEvent.SaveClicked -> {
                router.exit()
            }
            // Add/Edit Call
            is AddEditCallNavigationEvent.CloseScreenClicked -> {
                router.exit()
            }
            is AddEditCallNavigationEvent.NavigateBackClicked -> {
                router.replaceScreen(NimbleScreen.CallDetailsScreen(event.activityId, event.outEventId))
            }
            is AddEditCallNavigationEvent.CallSaved -> {
                router.replaceScreen(NimbleScreen.CallDetailsScreen(event.activityId, event.outEventId))
            }
            is AddEditCallNavigationEvent.ChooseUsersClicked -> {
                router.navigateTo(NimbleScreen.ChooseUsersScreen(event.users, SelectionType.Single, outEventId = event.outEventId))
            }
            is AddEditCallNavigationEvent.ChooseContactsClicked -> {
                router.navigateTo(NimbleScreen.ChooseContactsScreen(event.contacts, SelectionType.Multiple, outEventId = event.outEventId))
            }
            is AddEditCallNavigationEvent.ChooseDealsClicked -> {
                router.navigateTo(NimbleScreen.ChooseDealsScreen(event.deals, SelectionType.Multiple, event.outEventId))
            }
            is AddEditCallNavigationEvent.ChooseTagsClicked -> {
                router.navigateTo(NimbleScreen.ChooseTagsScreen(event.tags, event.outEventId))
            }
            // Add/Edit Deal
            is AddEditDealNavigationEvent.CloseScreenClicked -> {
                router.exit()
            }
            is AddEditDealNavigationEvent.WorkflowToDealConverted -> {
                router.exit()
            }
            is AddEditDealNavigationEvent.NavigateBackClicked -> {
                router.replaceScreen(NimbleScreen.DealDetailsScreen(event.activityId, event.outEventId))
            }
            is AddEditDealNavigationEvent.DealSaved -> {
                router.replaceScreen(NimbleScreen.DealDetailsScreen(event.activityId, event.outEventId))
            }
            is AddEditDealNavigationEvent.ChooseUsersClicked -> {
                router.navigateTo(NimbleScreen.ChooseUsersScreen(event.users, SelectionType.Single, outEventId = event.outEventId))
            }
            is AddEditDealNavigationEvent.ChooseContactsClicked -> {
                router.navigateTo(NimbleScreen.ChooseContactsScreen(event.contacts, SelectionType.Multiple, outEventId = event.outEventId))
            }
            is AddEditDealNavigationEvent.ChooseContactClicked -> {
                // The single-contact picker gets a list of zero or one item: a null event.contact
                // gives an empty list, otherwise a list holding just that contact.
                router.navigateTo(NimbleScreen.ChooseContactsScreen(event.contact?.let { listOf(it) }.orEmpty(), SelectionType.Single, outEventId = event.outEventId))
            }
            // Add/Edit New Deal
            is AddEditNewDealNavigationEvent.CloseScreenClicked -> {
                router.exit()
            }
            is AddEditNewDealNavigationEvent.WorkflowToDealConverted -> {
                router.exit()
            }
            is AddEditNewDealNavigationEvent.NavigateBackClicked -> {
                router.replaceScreen(NimbleScreen.NewDealDetailsScreen(event.activityId, event.outEventId))
            }
            is AddEditNewDealNavigationEvent.DealSaved -> {
                router.replaceScreen(NimbleScreen.NewDealDetailsScreen(event.activityId, event.outEventId))
            }
            is AddEditNewDealNavigationEvent.ChooseUsersClicked -> {
                // New deals may be left unassigned, hasUnassigned = true here, and may have no
                // contact, addWithoutContact = true in the contact picker below.
                router.navigateTo(NimbleScreen.ChooseUsersScreen(event.users, SelectionType.Single, hasUnassigned = true, outEventId = event.outEventId))
            }
            is AddEditNewDealNavigationEvent.ChooseContactsClicked -> {
                router.navigateTo(NimbleScreen.ChooseContactsScreen(event.contacts, SelectionType.Multiple, addWithoutContact = true, outEventId = event.outEventId))
            }
            is AddEditNewDealNavigationEvent.ChooseTagsClicked -> {
                router.navigateTo(NimbleScreen.ChooseTagsScreen(event.tags, event.outEventId))
            }
            // Add Message
            is AddMessageNavigationEvent.BackClicked -> {
                router.exit()
            }
            is AddMessageNavigationEvent.MessageSent -> {
                // A sent message exits exactly like back.
                router.exit()
            }
            // Message Web Form
            is MessageWebFormNavigationEvent.BackClicked -> {
                // MessageWebForm has only a back event, handled with exit.
                router.exit()
            }
            // Add/Edit Custom Activity
            is AddEditCustomActivityNavigationEvent.CloseScreenClicked -> {
                router.exit()
            }
            is AddEditCustomActivityNavigationEvent.NavigateBackClicked -> {
                router.replaceScreen(NimbleScreen.CustomActivityDetailsScreen(event.activityId, event.outEventId))
            }
            is AddEditCustomActivityNavigationEvent.ActivitySaved -> {
                router.replaceScreen(NimbleScreen.CustomActivityDetailsScreen(event.activityId, event.outEventId))
            }
            is AddEditCustomActivityNavigationEvent.ChooseUsersClicked -> {
                router.navigateTo(NimbleScreen.ChooseUsersScreen(event.users, SelectionType.Single, outEventId = event.outEventId))
            }
            is AddEditCustomActivityNavigationEvent.ChooseContactsClicked -> {
                router.navigateTo(NimbleScreen.ChooseContactsScreen(event.contacts, SelectionType.Multiple, outEventId = event.outEventId))
            }
            is AddEditCustomActivityNavigationEvent.ChooseDealsClicked -> {
                router.navigateTo(NimbleScreen.ChooseDealsScreen(event.deals, SelectionType.Multiple, event.outEventId))
            }
            is AddEditCustomActivityNavigationEvent.ChooseTagsClicked -> {
                router.navigateTo(NimbleScreen.ChooseTagsScreen(event.tags, event.outEventId))
            }
            // Add/Edit Note
            is AddEditNoteNavigationEvent.CloseScreenClicked -> {
                // Closing the note form exits; its back and save events below replace it with note
                // details.
                router.exit()
            }
            is AddEditNoteNavigationEvent.NavigateBackClicked -> {
                router.replaceScreen(NimbleScreen.NoteDetailsScreen(event.noteId, NoteType.Contact, outEventId = event.outEventId))
            }
            is AddEditNoteNavigationEvent.NoteSaved -> {
                // NoteSaved reopens details with the note's own noteType taken from the event.
                router.replaceScreen(NimbleScreen.NoteDetailsScreen(event.noteId, event.noteType, outEventId = event.outEventId))
            }
            is AddEditNoteNavigationEvent.ChooseContactsClicked -> {
                // maxContactCount caps the contact picker for notes; no other form in this file
                // passes a limit.
                router.navigateTo(NimbleScreen.ChooseContactsScreen(event.contacts, SelectionType.Multiple, maxContactCount = event.maxContactCount, outEventId = event.outEventId))
            }
            // Choose Users
            is ChooseUsersNavigationEvent.BackClicked -> {
                // Every Choose picker (users, groups, contacts, deals, tags) ends with exit for
                // both back and a confirmed choice; the chosen items are never passed through this
                // coordinator.
                router.exit()
            }
            is ChooseUsersNavigationEvent.UsersChosen -> {
                router.exit()
            }
            // Choose Groups
            is ChooseGroupsNavigationEvent.BackClicked -> {
                router.exit()
            }
            is ChooseGroupsNavigationEvent.GroupsChosen -> {
                router.exit()
            }
            // Choose Contacts
            is ChooseContactsNavigationEvent.BackClicked -> {
                router.exit()
            }
            is ChooseContactsNavigationEvent.ContactsChosen -> {
                router.exit()
            }
            // Choose Deals
            is ChooseDealsNavigationEvent.BackClicked -> {
                router.exit()
            }
            is ChooseDealsNavigationEvent.DealsChosen -> {
                router.exit()
            }
            // Choose Pipeline
            is ChoosePipelineNavigationEvent.BackClicked -> {
                router.exit()
            }
            is ChoosePipelineNavigationEvent.PipelineChosen -> {
                // A chosen workflow pipeline pushes the leads screen with the pipeline, the stuck
                // flag and the assignee, leaving the chooser below it.
                router.navigateTo(NimbleScreen.WorkflowLeadsScreen(event.pipeline, event.stuck, event.assignedTo))
            }
            // Choose Deal Pipeline
            is ChooseDealPipelineNavigationEvent.BackClicked -> {
                router.exit()
            }
            is ChooseDealPipelineNavigationEvent.NewDealPipelineChosen -> {
                // The chooser's type decides the outcome: AddNewDeal replaces the chooser with an
                // add form via replaceScreen, while FilterDeals pushes the deals list over the
                // chooser. NewDealPipelineChosen leads to AddEditNewDealScreen and a DealsScreen
                // with true as second argument plus the stuck flag; PipelineChosen below leads to
                // AddEditDealScreen and false with no stuck flag.
                when (event.type) {
                    ChoosePipelineType.AddNewDeal -> {
                        router.replaceScreen(NimbleScreen.AddEditNewDealScreen(
                            ScreenType.Add,
                            contact = event.contact?.let(::RelatedContactEntity),
                            pipeline = event.pipeline,
                            outEventId = event.outEventId,
                            inEventId = event.outEventId
                        ))
                    }
                    ChoosePipelineType.FilterDeals -> {
                        // Only the pipeline's pipelineId reaches DealsScreen, not the whole
                        // pipeline object.
                        router.navigateTo(NimbleScreen.DealsScreen(event.pipeline.pipelineId, true, event.stuck))
                    }
                }
            }
            is ChooseDealPipelineNavigationEvent.PipelineChosen -> {
                when (event.type) {
                    ChoosePipelineType.AddNewDeal -> {
                        router.replaceScreen(NimbleScreen.AddEditDealScreen(
                            ScreenType.Add,
                            contact = event.contact?.let(::RelatedContactEntity),
                            pipeline = event.pipeline,
                            outEventId = event.outEventId,
                            inEventId = event.outEventId
                        ))
                    }
                    ChoosePipelineType.FilterDeals -> {
                        router.navigateTo(NimbleScreen.DealsScreen(event.pipeline.pipelineId, false))
                    }
                }
            }
            // Choose Tags
            is ChooseTagsNavigationEvent.BackClicked -> {
                router.exit()
            }
            is ChooseTagsNavigationEvent.TagsChosen -> {
                router.exit()
            }
            // Interactions
            is InteractionsHostNavigationEvent.BackClicked -> {
                // The interactions host handles back itself; its page events come in as
                // InteractionsNavigationEvent further down.
                router.exit()
            }
            is InteractionsHostNavigationEvent.AddTaskClicked -> {
                // An interactions list can belong to a contact or a deal: each nullable one
                // becomes a list of zero or one item, for example contact present and deal null
                // gives one related contact and empty newDeals.
                router.navigateTo(NimbleScreen.AddEditTaskScreen(
                    ScreenType.Add,
                    contacts = event.contact?.let { listOf(RelatedContactEntity(it)) }.orEmpty(),
                    newDeals = event.deal?.let { listOf(it) }.orEmpty(),
                    outEventId = event.outEventId
                ))
            }
            is InteractionsHostNavigationEvent.AddEventClicked -> {
                router.navigateTo(NimbleScreen.AddEditEventScreen(
                    ScreenType.Add,
                    contacts = event.contact?.let { listOf(RelatedContactEntity(it)) }.orEmpty(),
                    newDeals = event.deal?.let { listOf(it) }.orEmpty(),
                    outEventId = event.outEventId
                ))
            }
            is InteractionsHostNavigationEvent.AddCallClicked -> {
                router.navigateTo(NimbleScreen.AddEditCallScreen(
                    ScreenType.Add,
                    contacts = event.contact?.let { listOf(RelatedContactEntity(it)) }.orEmpty(),
                    newDeals = event.deal?.let { listOf(it) }.orEmpty(),
                    outEventId = event.outEventId
                ))
            }
            is InteractionsHostNavigationEvent.AddDealClicked -> {
                // Deals from interactions go through the pipeline chooser, just as from the
                // contact screen.
                router.navigateTo(NimbleScreen.ChooseDealPipelineScreen(contact = event.contact, outEventId = event.outEventId))
            }
            is InteractionsHostNavigationEvent.AddNoteClicked -> {
                // noteType follows the deal: with event.deal null the note is NoteType.Contact and
                // dealId is null; with a deal it is NoteType.NewDeal with that deal's dealId.
                router.navigateTo(NimbleScreen.AddEditNoteScreen(
                    ScreenType.Add,
                    contact = event.contact?.let { RelatedContactEntity(it) },
                    dealId = event.deal?.dealId,
                    noteType = if (event.deal == null) NoteType.Contact else NoteType.NewDeal,
                    outEventId = event.outEventId
                ))
            }
            is InteractionsHostNavigationEvent.AddCustomActivityClicked -> {
                router.navigateTo(NimbleScreen.AddEditCustomActivityScreen(
                    ScreenType.Add,
                    typeId = event.typeId,
                    contacts = event.contact?.let { listOf(RelatedContactEntity(it)) }.orEmpty(),
                    newDeals = event.deal?.let { listOf(it) }.orEmpty(),
                    outEventId = event.outEventId
                ))
            }
            is InteractionsNavigationEvent.ShowActivityClicked -> {
                // Same shape as the contact mapping, again with no else, but Message also receives
                // the deal, and DealNote opens with the deal's dealId (null when there is no
                // deal), the outEventId and event.note passed positionally.
                val currentScreen = when (event.activityType) {
                    ActivityType.Event -> {
                        NimbleScreen.EventDetailsScreen(event.activityId, event.outEventId)
                    }
                    ActivityType.Task -> {
                        NimbleScreen.TaskDetailsScreen(event.activityId, event.outEventId)
                    }
                    ActivityType.Call -> {
                        NimbleScreen.CallDetailsScreen(event.activityId, event.outEventId)
                    }
                    ActivityType.Deal -> {
                        NimbleScreen.DealDetailsScreen(event.activityId, event.outEventId)
                    }
                    ActivityType.NewDeal -> {
                        NimbleScreen.NewDealDetailsScreen(event.activityId, event.outEventId)
                    }
                    ActivityType.Custom -> {
                        NimbleScreen.CustomActivityDetailsScreen(event.activityId, event.outEventId)
                    }
                    ActivityType.Message -> {
                        NimbleScreen.MessageDetailsScreen(event.nestedActivityId, event.outEventId, event.contact, event.deal)
                    }
                    ActivityType.Thread -> {
                        NimbleScreen.ThreadDetailsScreen(event.nestedActivityId, event.outEventId)
                    }
                    ActivityType.DealNote -> {
                        NimbleScreen.NoteDetailsScreen(event.nestedActivityId, NoteType.NewDeal, event.deal?.dealId, event.outEventId, event.note)
                    }
                    ActivityType.DealThread -> {
                        NimbleScreen.ThreadDetailsScreen(event.nestedActivityId, event.outEventId)
                    }
                    ActivityType.Note -> {
                        NimbleScreen.NoteDetailsScreen(event.nestedActivityId, NoteType.Contact, outEventId = event.outEventId)
                    }
                    ActivityType.ContactAttachment -> NimbleScreen.DefaultScreen
                    ActivityType.DealFile -> NimbleScreen.DefaultScreen
                    ActivityType.DealLifecycle -> NimbleScreen.DefaultScreen
                    ActivityType.WebformResponse -> NimbleScreen.DefaultScreen
                }
                router.navigateTo(currentScreen)
            }
            is InteractionsNavigationEvent.EditActivityClicked -> {
                // Unlike the contact version, edit forms opened from interactions pass only
                // outEventId, with no inEventId. DealNote opens the note form with the note, the
                // deal's dealId and NoteType.NewDeal; message and thread types reach DefaultScreen
                // through else.
                val currentScreen = when (event.activityType) {
                    ActivityType.Event -> {
                        NimbleScreen.AddEditEventScreen(ScreenType.Edit, event.activityId, outEventId = event.outEventId)
                    }
                    ActivityType.Task -> {
                        NimbleScreen.AddEditTaskScreen(ScreenType.Edit, event.activityId, outEventId = event.outEventId)
                    }
                    ActivityType.Call -> {
                        NimbleScreen.AddEditCallScreen(ScreenType.Edit, event.activityId, outEventId = event.outEventId)
                    }
                    ActivityType.Deal -> {
                        NimbleScreen.AddEditDealScreen(ScreenType.Edit, event.activityId, outEventId = event.outEventId)
                    }
                    ActivityType.NewDeal -> {
                        NimbleScreen.AddEditNewDealScreen(ScreenType.Edit, event.activityId, outEventId = event.outEventId)
                    }
                    ActivityType.Custom -> {
                        NimbleScreen.AddEditCustomActivityScreen(ScreenType.Edit, event.activityId, outEventId = event.outEventId)
                    }
                    ActivityType.Note -> {
                        NimbleScreen.AddEditNoteScreen(ScreenType.Edit, event.nestedActivityId, outEventId = event.outEventId)
                    }
                    ActivityType.DealNote -> {
                        NimbleScreen.AddEditNoteScreen(ScreenType.Edit, event.nestedActivityId, note = event.note, dealId = event.deal?.dealId, noteType = NoteType.NewDeal, outEventId = event.outEventId)
                    }
                    else -> NimbleScreen.DefaultScreen
                }
                router.navigateTo(currentScreen)
            }
            is InteractionsNavigationEvent.ReplyMessageClicked -> {
                router.navigateTo(NimbleScreen.MessageWebFormScreen(messageId = event.messageId, actionType = MessageActionType.Reply))
            }
            is InteractionsNavigationEvent.ReplyAllMessageClicked -> {
                router.navigateTo(NimbleScreen.MessageWebFormScreen(messageId = event.messageId, actionType = MessageActionType.ReplyAll))
            }
            is InteractionsNavigationEvent.ForwardMessageClicked -> {
                router.navigateTo(NimbleScreen.MessageWebFormScreen(messageId = event.messageId, actionType = MessageActionType.Forward))
            }
            is InteractionsNavigationEvent.SendEmailClicked -> {
                router.navigateTo(NimbleScreen.MessageWebFormScreen(recipients = listOf(ParticipantEntity(event.email))))
            }
            is InteractionsNavigationEvent.AddTaskClicked -> {
                // This task branch reads event.dealEntity, not event.deal as the host events do,
                // adds the description and passes outEventId as both ids.
                router.navigateTo(
                    NimbleScreen.AddEditTaskScreen(
                        ScreenType.Add,
                        contacts = event.contact?.let { listOf(RelatedContactEntity(it)) }.orEmpty(),
                        newDeals = event.dealEntity?.let { listOf(it) }.orEmpty(),
                        description = event.description,
                        outEventId = event.outEventId,
                        inEventId = event.outEventId
                    )
                )
            }
            // Task Details
            is TaskDetailsNavigationEvent.BackClicked -> {
                router.exit()
            }
            is TaskDetailsNavigationEvent.EditClicked -> {
                // Edit replaces the details screen with the form in ScreenType.Edit and
                // backToDetails = true, passing the details' outEventId and inEventId on
                // unchanged; the form's NavigateBackClicked and TaskSaved branches then replace it
                // with details again. Custom activities, events, calls, deals and new deals repeat
                // this swap.
                router.replaceScreen(NimbleScreen.AddEditTaskScreen(ScreenType.Edit, event.activityId, backToDetails = true, outEventId = event.outEventId, inEventId = event.inEventId))
            }
            is TaskDetailsNavigationEvent.ShowContactClicked -> {
                router.navigateTo(NimbleScreen.ContactScreen(event.contactId, outEventId = event.outEventId))
            }
            is TaskDetailsNavigationEvent.ShowDealClicked -> {
                // Deal links from activity details pass only the id, with no outEventId; custom
                // activity, event and call details do the same.
                router.navigateTo(NimbleScreen.DealDetailsScreen(event.activityId))
            }
            is TaskDetailsNavigationEvent.ShowNewDealClicked -> {
                router.navigateTo(NimbleScreen.NewDealDetailsScreen(event.activityId))
            }
            // Custom Activity Details
            is CustomActivityDetailsNavigationEvent.BackClicked -> {
                router.exit()
            }
            is CustomActivityDetailsNavigationEvent.EditClicked -> {
                router.replaceScreen(NimbleScreen.AddEditCustomActivityScreen(ScreenType.Edit, event.activityId, backToDetails = true, outEventId = event.outEventId, inEventId = event.inEventId))
            }
            is CustomActivityDetailsNavigationEvent.ShowContactClicked -> {
                router.navigateTo(NimbleScreen.ContactScreen(event.contactId, outEventId = event.outEventId))
            }
            is CustomActivityDetailsNavigationEvent.ShowDealClicked -> {
                router.navigateTo(NimbleScreen.DealDetailsScreen(event.activityId))
            }
            is CustomActivityDetailsNavigationEvent.ShowNewDealClicked -> {
                router.navigateTo(NimbleScreen.NewDealDetailsScreen(event.activityId))
            }
            // Event Details
            is EventDetailsNavigationEvent.BackClicked -> {
                router.exit()
            }
            is EventDetailsNavigationEvent.EditClicked -> {
                router.replaceScreen(NimbleScreen.AddEditEventScreen(ScreenType.Edit, event.activityId, backToDetails = true, outEventId = event.outEventId, inEventId = event.inEventId))
            }
            is EventDetailsNavigationEvent.ShowContactClicked -> {
                router.navigateTo(NimbleScreen.ContactScreen(event.contactId, outEventId = event.outEventId))
            }
            is EventDetailsNavigationEvent.ShowLiveProfileClicked -> {
                // The live profile is opened by the attendee's email and the details' outEventId.
                router.navigateTo(NimbleScreen.LiveProfileScreen(event.email, event.outEventId))
            }
            is EventDetailsNavigationEvent.CreateFollowUpClicked -> {
                // Follow-up tasks take the event's contacts and name and are due Tomorrow rather
                // than at a specific time.
                router.navigateTo(NimbleScreen.AddEditTaskScreen(
                    ScreenType.Add,
                    contacts = event.contacts, name = event.name, dueDateType = DueDateType.Tomorrow,
                    outEventId = event.outEventId
                ))
            }
            is EventDetailsNavigationEvent.ShowMeetingNotesClicked -> {
                // Meeting notes open the note form in Edit mode with the note object and
                // NoteType.Event, without a note id.
                router.navigateTo(NimbleScreen.AddEditNoteScreen(ScreenType.Edit, note = event.meetingNotes, noteType = NoteType.Event, outEventId = event.outEventId))
            }
            is EventDetailsNavigationEvent.ShowDealClicked -> {
                router.navigateTo(NimbleScreen.DealDetailsScreen(event.activityId))
            }
            is EventDetailsNavigationEvent.ShowNewDealClicked -> {
                router.navigateTo(NimbleScreen.NewDealDetailsScreen(event.activityId))
            }
            // Call Details
            is CallDetailsNavigationEvent.BackClicked -> {
                router.exit()
            }
            is CallDetailsNavigationEvent.EditClicked -> {
                router.replaceScreen(NimbleScreen.AddEditCallScreen(ScreenType.Edit, event.activityId, backToDetails = true, outEventId = event.outEventId, inEventId = event.inEventId))
            }
            is CallDetailsNavigationEvent.ShowContactClicked -> {
                router.navigateTo(NimbleScreen.ContactScreen(event.contactId, outEventId = event.outEventId))
            }
            is CallDetailsNavigationEvent.LogCallClicked -> {
                // event.contact goes into the contacts list without RelatedContactEntity wrapping,
                // unlike the other call forms; null gives an empty list, and no outEventId is
                // passed.
                router.navigateTo(NimbleScreen.AddEditCallScreen(
                    ScreenType.Add,
                    contacts = event.contact?.let { listOf(it) }.orEmpty(),
                    phoneNumber = event.phoneNumber
                ))
            }
            is CallDetailsNavigationEvent.ShowDealClicked -> {
                router.navigateTo(NimbleScreen.DealDetailsScreen(event.activityId))
            }
            is CallDetailsNavigationEvent.ShowNewDealClicked -> {
                router.navigateTo(NimbleScreen.NewDealDetailsScreen(event.activityId))
            }
            // Deal Details
            is DealDetailsNavigationEvent.BackClicked -> {
                router.exit()
            }
            is DealDetailsNavigationEvent.EditClicked -> {
                router.replaceScreen(NimbleScreen.AddEditDealScreen(ScreenType.Edit, event.activityId, backToDetails = true, outEventId = event.outEventId, inEventId = event.inEventId))
            }
            is DealDetailsNavigationEvent.ShowContactClicked -> {
                router.navigateTo(NimbleScreen.ContactScreen(event.contactId, outEventId = event.outEventId))
            }
            is DealDetailsNavigationEvent.AddNoteClicked -> {
                // Notes from deal details use NoteType.Deal and backToDetails = true, while the
                // new-deal screen below uses NoteType.NewDeal without backToDetails.
                router.navigateTo(NimbleScreen.AddEditNoteScreen(ScreenType.Add, dealId = event.deal.dealId, noteType = NoteType.Deal, backToDetails = true, outEventId = event.outEventId, inEventId = event.outEventId))
            }
            is DealDetailsNavigationEvent.AddTaskClicked -> {
                // Deal-scoped forms pass the deal as a one-element deals list, set backToDetails =
                // true and use outEventId for both ids.
                router.navigateTo(NimbleScreen.AddEditTaskScreen(
                    ScreenType.Add,
                    deals = listOf(event.deal),
                    description = event.description,
                    isCompleted = event.isCompleted,
                    backToDetails = true,
                    outEventId = event.outEventId,
                    inEventId = event.outEventId
                ))
            }
            is DealDetailsNavigationEvent.AddEventClicked -> {
                router.navigateTo(NimbleScreen.AddEditEventScreen(ScreenType.Add, deals = listOf(event.deal), backToDetails = true, outEventId = event.outEventId, inEventId = event.outEventId))
            }
            is DealDetailsNavigationEvent.AddCallClicked -> {
                router.navigateTo(NimbleScreen.AddEditCallScreen(ScreenType.Add, deals = listOf(event.deal), backToDetails = true, outEventId = event.outEventId, inEventId = event.outEventId))
            }
            is DealDetailsNavigationEvent.AddCustomActivityClicked -> {
                router.navigateTo(NimbleScreen.AddEditCustomActivityScreen(
                    ScreenType.Add,
                    typeId = event.typeId,
                    deals = listOf(event.deal),
                    isCompleted = event.isCompleted,
                    backToDetails = true,
                    outEventId = event.outEventId,
                    inEventId = event.outEventId
                ))
            }
            is DealDetailsNavigationEvent.AddMessageClicked -> {
                // The message form opens empty: neither the deal nor a contact is passed.
                router.navigateTo(NimbleScreen.MessageWebFormScreen())
            }
            // New Deal Details
            is NewDealDetailsNavigationEvent.BackClicked -> {
                router.exit()
            }
            is NewDealDetailsNavigationEvent.EditClicked -> {
                router.replaceScreen(NimbleScreen.AddEditNewDealScreen(ScreenType.Edit, event.activityId, backToDetails = true, outEventId = event.outEventId, inEventId = event.inEventId))
            }
            is NewDealDetailsNavigationEvent.ShowContactClicked -> {
                router.navigateTo(NimbleScreen.ContactScreen(event.contactId, outEventId = event.outEventId))
            }
            is NewDealDetailsNavigationEvent.AddNoteClicked -> {
                router.navigateTo(NimbleScreen.AddEditNoteScreen(ScreenType.Add, dealId = event.deal.dealId, noteType = NoteType.NewDeal, outEventId = event.outEventId, inEventId = event.outEventId))
            }
            is NewDealDetailsNavigationEvent.AddTaskClicked -> {
                // New-deal forms get the deal in newDeals and prefill contacts from the deal's
                // relatedContacts; unlike DealDetails, none of them sets backToDetails.
                router.navigateTo(
                    NimbleScreen.AddEditTaskScreen(
                        ScreenType.Add,
                        newDeals = listOf(event.deal),
                        contacts = event.deal.relatedContacts,
                        description = event.description,
                        isCompleted = event.isCompleted,
                        outEventId = event.outEventId,
                        inEventId = event.outEventId
                    )
                )
            }
            is NewDealDetailsNavigationEvent.AddEventClicked -> {
                router.navigateTo(NimbleScreen.AddEditEventScreen(
                    ScreenType.Add,
                    newDeals = listOf(event.deal),
                    contacts = event.deal.relatedContacts,
                    outEventId = event.outEventId,
                    inEventId = event.outEventId
                ))
            }
            is NewDealDetailsNavigationEvent.AddCallClicked -> {
                // The call form for a new deal also takes phoneNumber from the event.
                router.navigateTo(NimbleScreen.AddEditCallScreen(
                    ScreenType.Add,
                    newDeals = listOf(event.deal),
                    contacts = event.deal.relatedContacts,
                    phoneNumber = event.phoneNumber,
                    outEventId = event.outEventId,
                    inEventId = event.outEventId
                ))
            }
            is NewDealDetailsNavigationEvent.AddCustomActivityClicked -> {
                router.navigateTo(NimbleScreen.AddEditCustomActivityScreen(
                    ScreenType.Add,
                    typeId = event.typeId,
                    isCompleted = event.isCompleted,
                    newDeals = listOf(event.deal),
                    contacts = event.deal.relatedContacts,
                    outEventId = event.outEventId,
                    inEventId = event.outEventId
                ))
            }
            is NewDealDetailsNavigationEvent.AddMessageClicked -> {
                // As from deal details, the message form opens with no arguments.
                router.navigateTo(NimbleScreen.MessageWebFormScreen())
            }
            is NewDealDetailsNavigationEvent.EditTagsClicked -> {
                router.navigateTo(NimbleScreen.ChooseTagsScreen(event.tags, event.outEventId))
            }
            is NewDealDetailsNavigationEvent.ShowRelatedContactNoteClicked -> {
                // A related contact's note opens in Edit mode with that contact and its note under
                // NoteType.RelatedContact, without an id.
                router.navigateTo(NimbleScreen.AddEditNoteScreen(ScreenType.Edit, contact = event.contact.relatedContact, note = event.contact.note, noteType = NoteType.RelatedContact, outEventId = event.outEventId))
            }
            is NewDealDetailsNavigationEvent.AddRelatedContactClicked -> {
                // Related contacts are picked with addWithoutContact = true, as in the new-deal
                // form's contact picker.
                router.navigateTo(NimbleScreen.ChooseContactsScreen(event.relatedContacts, SelectionType.Multiple, addWithoutContact = true, outEventId = event.outEventId))
            }
            is NewDealDetailsNavigationEvent.ShowActivityClicked -> {
                // Same mapping as the interactions one, again with no else, except that Message
                // passes null as the contact next to the deal.
                val currentScreen = when (event.activityType) {
                    ActivityType.Event -> {
                        NimbleScreen.EventDetailsScreen(event.activityId, event.outEventId)
                    }
                    ActivityType.Task -> {
                        NimbleScreen.TaskDetailsScreen(event.activityId, event.outEventId)
                    }
                    ActivityType.Call -> {
                        NimbleScreen.CallDetailsScreen(event.activityId, event.outEventId)
                    }
                    ActivityType.Deal -> {
                        NimbleScreen.DealDetailsScreen(event.activityId, event.outEventId)
                    }
                    ActivityType.NewDeal -> {
                        NimbleScreen.NewDealDetailsScreen(event.activityId, event.outEventId)
                    }
                    ActivityType.Custom -> {
                        NimbleScreen.CustomActivityDetailsScreen(event.activityId, event.outEventId)
                    }
                    ActivityType.Message -> {
                        NimbleScreen.MessageDetailsScreen(event.nestedActivityId, event.outEventId, null, event.deal)
                    }
                    ActivityType.Thread -> {
                        NimbleScreen.ThreadDetailsScreen(event.nestedActivityId, event.outEventId)
                    }
                    ActivityType.DealNote -> {
                        NimbleScreen.NoteDetailsScreen(event.nestedActivityId, NoteType.NewDeal, event.deal?.dealId, event.outEventId, event.note)
                    }
                    ActivityType.DealThread -> {
                        NimbleScreen.ThreadDetailsScreen(event.nestedActivityId, event.outEventId)
                    }
                    ActivityType.Note -> {
                        NimbleScreen.NoteDetailsScreen(event.nestedActivityId, NoteType.Contact, outEventId = event.outEventId)
                    }
                    ActivityType.ContactAttachment -> NimbleScreen.DefaultScreen
                    ActivityType.DealFile -> NimbleScreen.DefaultScreen
                    ActivityType.DealLifecycle -> NimbleScreen.DefaultScreen
                    ActivityType.WebformResponse -> NimbleScreen.DefaultScreen
                }
                router.navigateTo(currentScreen)
            }
            is NewDealDetailsNavigationEvent.EditActivityClicked -> {
                // Same edit mapping as the contact version, with outEventId given for both ids,
                // plus the DealNote branch as in the interactions mapping.
                val currentScreen = when (event.activityType) {
                    ActivityType.Event -> {
                        NimbleScreen.AddEditEventScreen(ScreenType.Edit, event.activityId, outEventId = event.outEventId, inEventId = event.outEventId)
                    }
                    ActivityType.Task -> {
                        NimbleScreen.AddEditTaskScreen(ScreenType.Edit, event.activityId, outEventId = event.outEventId, inEventId = event.outEventId)
                    }
                    ActivityType.Call -> {
                        NimbleScreen.AddEditCallScreen(ScreenType.Edit, event.activityId, outEventId = event.outEventId, inEventId = event.outEventId)
                    }
                    ActivityType.Deal -> {
                        NimbleScreen.AddEditDealScreen(ScreenType.Edit, event.activityId, outEventId = event.outEventId, inEventId = event.outEventId)
                    }
                    ActivityType.NewDeal -> {
                        NimbleScreen.AddEditNewDealScreen(ScreenType.Edit, event.activityId, outEventId = event.outEventId, inEventId = event.outEventId)
                    }
                    ActivityType.Custom -> {
                        NimbleScreen.AddEditCustomActivityScreen(ScreenType.Edit, event.activityId, outEventId = event.outEventId, inEventId = event.outEventId)
                    }
                    ActivityType.Note -> {
                        NimbleScreen.AddEditNoteScreen(ScreenType.Edit, event.nestedActivityId, outEventId = event.outEventId, inEventId = event.outEventId)
                    }
                    ActivityType.DealNote -> {
                        NimbleScreen.AddEditNoteScreen(ScreenType.Edit, event.nestedActivityId, note = event.note, dealId = event.deal?.dealId, noteType = NoteType.NewDeal, outEventId = event.outEventId)
                    }
                    else -> NimbleScreen.DefaultScreen
                }
                router.navigateTo(currentScreen)
            }
            is NewDealDetailsNavigationEvent.InteractionsClicked -> {
                // The deal is passed by name so InteractionsScreen's contact parameter keeps its
                // default.
                router.navigateTo(NimbleScreen.InteractionsScreen(deal = event.deal, outEventId = event.outEventId))
            }
            is NewDealDetailsNavigationEvent.DataFieldsClicked -> {
                router.navigateTo(NimbleScreen.DealDataFieldsScreen(event.activityId, event.outEventId))
            }
            is NewDealDetailsNavigationEvent.ChangeLogClicked -> {
                // The change log takes both the new deal's activityId and the deal's dealId.
                router.navigateTo(NimbleScreen.ChangeLogScreen(event.activityId, event.deal.dealId))
            }
            is NewDealDetailsNavigationEvent.SendEmailClicked -> {
                router.navigateTo(NimbleScreen.MessageWebFormScreen(recipients = listOf(ParticipantEntity(event.email))))
            }
            // Deal Data Fields
            is DealDataFieldsNavigationEvent.BackClicked -> {
                router.exit()
            }
            is DealDataFieldsNavigationEvent.EditFieldsClicked -> {
                // Editing data fields pushes the editor; its save and back events below both only
                // exit.
                router.navigateTo(NimbleScreen.EditDealDataFieldsScreen(event.activityId, event.outEventId))
            }
            is DealDataFieldsNavigationEvent.SendEmailClicked -> {
                router.navigateTo(NimbleScreen.MessageWebFormScreen(recipients = listOf(ParticipantEntity(event.email))))
            }
            // Edit Deal Data Fields
            is EditDealDataFieldsNavigationEvent.BackClicked -> {
                router.exit()
            }
            is EditDealDataFieldsNavigationEvent.SaveFieldsClicked -> {
                router.exit()
            }
            // Note Details
            is NoteDetailsNavigationEvent.BackClicked -> {
                router.exit()
            }
            is NoteDetailsNavigationEvent.EditClicked -> {
                // The note form inherits dealId, noteType and the note itself from the details
                // screen, so editing keeps the note's type and deal link. The form takes the
                // details' place, so it reports to the screen the details reported to
                // (event.inEventId), and hands that id on to the details it reopens.
                router.replaceScreen(NimbleScreen.AddEditNoteScreen(ScreenType.Edit, event.noteId, dealId = event.dealId, noteType = event.noteType, note = event.note, backToDetails = true, outEventId = event.inEventId, inEventId = event.inEventId))
            }
            is NoteDetailsNavigationEvent.ShowContactClicked -> {
                router.navigateTo(NimbleScreen.ContactScreen(event.contactId, outEventId = event.outEventId))
            }
            // Message Details
            is MessageDetailsNavigationEvent.BackClicked -> {
                router.exit()
            }
            is MessageDetailsNavigationEvent.DeleteMessageClicked -> {
                // Deleting a message exits exactly like back; ThreadDetails' delete below does the
                // same.
                router.exit()
            }
            is MessageDetailsNavigationEvent.ReplyMessageClicked -> {
                router.navigateTo(NimbleScreen.MessageWebFormScreen(messageId = event.messageId, actionType = MessageActionType.Reply))
            }
            is MessageDetailsNavigationEvent.ReplyAllMessageClicked -> {
                router.navigateTo(NimbleScreen.MessageWebFormScreen(messageId = event.messageId, actionType = MessageActionType.ReplyAll))
            }
            is MessageDetailsNavigationEvent.ForwardMessageClicked -> {
                router.navigateTo(NimbleScreen.MessageWebFormScreen(messageId = event.messageId, actionType = MessageActionType.Forward))
            }
            is MessageDetailsNavigationEvent.AddTaskClicked -> {
                // Tasks from a message get zero-or-one contact and deal lists and the description,
                // but neither outEventId nor inEventId.
                router.navigateTo(
                    NimbleScreen.AddEditTaskScreen(
                        ScreenType.Add,
                        contacts = event.contact?.let { listOf(RelatedContactEntity(it)) }.orEmpty(),
                        newDeals = event.deal?.let { listOf(it) }.orEmpty(),
                        description = event.description
                    )
                )
            }
            // Thread Details
            is ThreadDetailsNavigationEvent.BackClicked -> {
                router.exit()
            }
            is ThreadDetailsNavigationEvent.DeleteThreadClicked -> {
                router.exit()
            }
            is ThreadDetailsNavigationEvent.ShowMessageClicked -> {
                // Opening a message from a thread passes message.messageId and the thread's
                // outEventId.
                router.navigateTo(NimbleScreen.MessageDetailsScreen(event.message.messageId, event.outEventId))
            }
            is ThreadDetailsNavigationEvent.ReplyMessageClicked -> {
                router.navigateTo(NimbleScreen.MessageWebFormScreen(messageId = event.messageId, actionType = MessageActionType.Reply))
            }
            is ThreadDetailsNavigationEvent.ReplyAllMessageClicked -> {
                router.navigateTo(NimbleScreen.MessageWebFormScreen(messageId = event.messageId, actionType = MessageActionType.ReplyAll))
            }
            is ThreadDetailsNavigationEvent.ForwardMessageClicked -> {
                router.navigateTo(NimbleScreen.MessageWebFormScreen(messageId = event.messageId, actionType = MessageActionType.Forward))
            }
            is ThreadDetailsNavigationEvent.AddTaskClicked -> {
                // Tasks from a thread carry only the description: no contacts, deals or ids.
                router.navigateTo(NimbleScreen.AddEditTaskScreen(
                    ScreenType.Add,
                    description = event.description
                ))
            }
            // Contact Data Fields
            is ContactDataFieldsNavigationEvent.BackClicked -> {
                router.exit()
            }
            is ContactDataFieldsNavigationEvent.EditContactClicked -> {
                // The edit form opens on the given selectedTabId;
                // WorkflowsNavigationEvent.EditWorkflowFieldsClicked uses the same parameter with
                // workflowFieldsTabId.
                router.navigateTo(NimbleScreen.AddEditContactScreen(
                    ScreenType.Edit,
                    contactType = event.contact.recordType,
                    selectedTabId = event.selectedTabId,
                    contact = event.contact,
                    outEventId = event.outEventId
                ))
            }
            // Contact Data Page
            is ContactDataPageNavigationEvent.ShowCompanyClicked -> {
                router.navigateTo(NimbleScreen.ContactScreen(event.contactId, outEventId = ""))
            }
            is ContactDataPageNavigationEvent.SendEmailClicked -> {
                router.navigateTo(NimbleScreen.MessageWebFormScreen(recipients = listOf(ParticipantEntity(event.email))))
            }
            is ContactDataPageNavigationEvent.LogCallClicked -> {
                // Logging a call from a data page wraps the page's contact and passes the number,
                // with no outEventId.
                router.navigateTo(NimbleScreen.AddEditCallScreen(
                    ScreenType.Add,
                    contacts = listOf(RelatedContactEntity(event.contact)),
                    phoneNumber = event.phoneNumber
                ))
            }
            // Add/Edit Contact
            is AddEditContactNavigationEvent.BackClicked -> {
                router.exit()
            }
            is AddEditContactNavigationEvent.ContactSaved -> {
                // Saving a contact exits exactly like back, whichever ScreenType the form was
                // opened with.
                router.exit()
            }
            // Live Profile
            is LiveProfileNavigationEvent.BackClicked -> {
                router.exit()
            }
            is LiveProfileNavigationEvent.SendEmailClicked -> {
                router.navigateTo(NimbleScreen.MessageWebFormScreen(recipients = listOf(ParticipantEntity(event.email))))
            }
            is LiveProfileNavigationEvent.LogCallClicked -> {
                // Calls from a live profile carry only the phone number, with no contact;
                // NewContact's LogCallClicked below is identical.
                router.navigateTo(NimbleScreen.AddEditCallScreen(
                    ScreenType.Add,
                    phoneNumber = event.phoneNumber
                ))
            }
            is LiveProfileNavigationEvent.ContactShown -> {
                // Once the live profile resolves to a contact, ContactScreen replaces the profile;
                // ContactCreated below adds showDuplicates = true, ContactShown does not.
                router.replaceScreen(NimbleScreen.ContactScreen(event.contact.id))
            }
            is LiveProfileNavigationEvent.ContactCreated -> {
                router.replaceScreen(NimbleScreen.ContactScreen(event.contact.id, showDuplicates = true))
            }
            is LiveProfileNavigationEvent.EditContactShown -> {
                // ScreenType.Custom with ContactType.Person and the profile's dossier;
                // NewContact's EditContactShown also uses Custom but with the contact's recordType
                // and the contact itself.
                router.navigateTo(NimbleScreen.AddEditContactScreen(
                    ScreenType.Custom,
                    contactType = ContactType.Person,
                    dossier = event.dossier,
                    outEventId = event.outEventId
                ))
            }
            // Files
            is FilesNavigationEvent.BackClicked -> {
                router.exit()
            }
            // Workflows
            is WorkflowsNavigationEvent.BackClicked -> {
                router.exit()
            }
            is WorkflowsNavigationEvent.ConvertWorkflowToDealClicked -> {
                // Identical to ContactNavigationEvent.ConvertWorkflowToDealClicked, with the
                // contact wrapped and convertWorkflow = true.
                router.navigateTo(NimbleScreen.AddEditDealScreen(ScreenType.Add, contact = RelatedContactEntity(event.contact), convertWorkflow = true, outEventId = event.outEventId))
            }
            is WorkflowsNavigationEvent.EditWorkflowFieldsClicked -> {
                router.navigateTo(NimbleScreen.AddEditContactScreen(
                    ScreenType.Edit,
                    contactType = event.contact.recordType,
                    selectedTabId = event.workflowFieldsTabId,
                    contact = event.contact,
                    outEventId = event.outEventId
                ))
            }
            // Deals
            is DealsNavigationEvent.BackClicked -> {
                router.exit()
            }
            is DealsNavigationEvent.AddNewDealToStageClicked -> {
                // Adding into a stage picks the form by event: AddEditDealScreen for
                // AddNewDealToStageClicked, AddEditNewDealScreen for AddNewDealToNewStageClicked,
                // both with pipeline, stage and outEventId.
                router.navigateTo(NimbleScreen.AddEditDealScreen(ScreenType.Add, pipeline = event.pipeline, stage = event.stage, outEventId = event.outEventId))
            }
            is DealsNavigationEvent.AddNewDealToNewStageClicked -> {
                router.navigateTo(NimbleScreen.AddEditNewDealScreen(ScreenType.Add, pipeline = event.pipeline, stage = event.stage, outEventId = event.outEventId))
            }
            is DealsNavigationEvent.ShowDealsFilterClicked -> {
                // DealsFilterScreen gets the current filter and outEventId positionally.
                router.navigateTo(NimbleScreen.DealsFilterScreen(event.filter, event.outEventId))
            }
            is DealsNavigationEvent.ShowAllDealsByStageClicked -> {
                // Both stage kinds feed FilteredDealsScreen the same four positional values, but
                // read them from different fields: id and label here, stageId and name for new
                // stages below.
                router.navigateTo(NimbleScreen.FilteredDealsScreen(
                    event.stage.id,
                    event.stage.label,
                    event.filter,
                    event.outEventId
                ))
            }
            is DealsNavigationEvent.ShowAllDealsByNewStageClicked -> {
                router.navigateTo(NimbleScreen.FilteredDealsScreen(
                    event.stage.stageId,
                    event.stage.name,
                    event.filter,
                    event.outEventId
                ))
            }
            is DealsNavigationEvent.ShowDealClicked -> {
                // Each deal carries its own activityId, which opens details with the board's
                // outEventId; FilteredDeals below makes the same calls.
                router.navigateTo(NimbleScreen.DealDetailsScreen(event.deal.activityId, event.outEventId))
            }
            is DealsNavigationEvent.ShowNewDealClicked -> {
                router.navigateTo(NimbleScreen.NewDealDetailsScreen(event.deal.activityId, event.outEventId))
            }
            // Deals Filter
            is DealsFilterNavigationEvent.BackClicked -> {
                router.exit()
            }
            is DealsFilterNavigationEvent.ChooseAssignedToClicked -> {
                // users may be null, and orEmpty turns null into an empty starting selection;
                // assignees allow several users plus an Unassigned entry.
                router.navigateTo(NimbleScreen.ChooseUsersScreen(event.users.orEmpty(), SelectionType.Multiple, hasUnassigned = true, outEventId = event.outEventId))
            }
            is DealsFilterNavigationEvent.ChooseTagsClicked -> {
                router.navigateTo(NimbleScreen.ChooseTagsScreen(event.tags, event.outEventId))
            }
            // Filtered Deals
            is FilteredDealsNavigationEvent.BackClicked -> {
                router.exit()
            }
            is FilteredDealsNavigationEvent.ShowDealClicked -> {
                router.navigateTo(NimbleScreen.DealDetailsScreen(event.deal.activityId, event.outEventId))
            }
            is FilteredDealsNavigationEvent.ShowNewDealClicked -> {
                router.navigateTo(NimbleScreen.NewDealDetailsScreen(event.deal.activityId, event.outEventId))
            }
            // Tasks
            is TasksHostNavigationEvent.BackClicked -> {
                router.exit()
            }
            is TasksHostNavigationEvent.AddNewTaskClicked -> {
                // A fresh task form opens with no date, contacts or deals, only outEventId.
                router.navigateTo(NimbleScreen.AddEditTaskScreen(ScreenType.Add, outEventId = event.outEventId))
            }
            is TasksHostNavigationEvent.ShowFilterClicked -> {
                // TasksFilterScreen gets only outEventId, by name, while the contacts and deals
                // filters also receive the current filter.
                router.navigateTo(NimbleScreen.TasksFilterScreen(outEventId = event.outEventId))
            }
            // Tasks Page
            is TasksNavigationEvent.ShowAllTasksByGroupClicked -> {
                // taskType, groupType, filter and outEventId go positionally to
                // FilteredTasksScreen.
                router.navigateTo(NimbleScreen.FilteredTasksScreen(
                    event.taskType,
                    event.groupType,
                    event.filter,
                    event.outEventId
                ))
            }
            is TasksNavigationEvent.ShowTaskClicked -> {
                // Tasks open by their activityId; FilteredTasks below makes the same call.
                router.navigateTo(NimbleScreen.TaskDetailsScreen(event.task.activityId, event.outEventId))
            }
            // Tasks Filter
            is TasksFilterNavigationEvent.BackClicked -> {
                router.exit()
            }
            is TasksFilterNavigationEvent.ChooseAssignedToClicked -> {
                // The tasks filter holds one assignee, so event.user is wrapped in a one-element
                // list for a Single picker, while the deals and workflow filters pick Multiple.
                router.navigateTo(NimbleScreen.ChooseUsersScreen(listOf(event.user), SelectionType.Single, outEventId = event.outEventId))
            }
            is TasksFilterNavigationEvent.ChooseTaggedWithClicked -> {
                router.navigateTo(NimbleScreen.ChooseTagsScreen(event.tags, event.outEventId))
            }
            // Filtered Tasks
            is FilteredTasksNavigationEvent.BackClicked -> {
                router.exit()
            }
            is FilteredTasksNavigationEvent.ShowTaskClicked -> {
                router.navigateTo(NimbleScreen.TaskDetailsScreen(event.task.activityId, event.outEventId))
            }
            // More Features
            is MoreFeaturesNavigationEvent.AgendaShown -> {
                router.navigateTo(NimbleScreen.AgendaScreen(true))
            }
            is MoreFeaturesNavigationEvent.ContactsShown -> {
                router.navigateTo(NimbleScreen.ContactsScreen(hasNavigateBack = true))
            }
            is MoreFeaturesNavigationEvent.WorkflowLeadsShown -> {
                router.navigateTo(NimbleScreen.ChoosePipelineScreen(hasNavigateBack = true))
            }
            is MoreFeaturesNavigationEvent.DealsShown -> {
                router.navigateTo(NimbleScreen.ChooseDealPipelineScreen(type = ChoosePipelineType.FilterDeals, hasNavigateBack = true))
            }
            is MoreFeaturesNavigationEvent.WebformsClicked -> {
                router.navigateTo(NimbleScreen.WebformsScreen(hasNavigateBack = true))
            }
            is MoreFeaturesNavigationEvent.TasksClicked -> {
                router.navigateTo(NimbleScreen.TasksScreen(hasNavigateBack = true))
            }
            is MoreFeaturesNavigationEvent.EmailTrackingClicked -> {
                router.navigateTo(NimbleScreen.EmailTrackingScreen(hasNavigateBack = true))
            }
            is MoreFeaturesNavigationEvent.SettingsClicked -> {
                router.navigateTo(NimbleScreen.SettingsScreen(true))
            }
            is MoreFeaturesNavigationEvent.UserLoggedOut -> {
                // Logout is the one More Features event that resets the stack, making sign-in the
                // new root.
                router.newRootScreen(NimbleScreen.SignInScreen)
            }
            is MoreFeaturesNavigationEvent.EditMoreFeaturesClicked -> {
                // EditMoreFeaturesScreen is referenced without a constructor call, as are
                // NotificationsScreen, ImportContactsScreen, SignUpScreen and OnboardingScreen.
                router.navigateTo(NimbleScreen.EditMoreFeaturesScreen)
            }
            is MoreFeaturesNavigationEvent.ScannedContactShown -> {
                // Scanned contacts from More Features open NewContactScreen like the app-level
                // event, without an outEventId.
                router.navigateTo(NimbleScreen.NewContactScreen(scanDataId = event.scanDataId, fields = event.fields))
            }
            // Edit More Features
            is EditMoreFeaturesNavigationEvent.BackClicked -> {
                router.exit()
            }
            is EditMoreFeaturesNavigationEvent.SaveClicked -> {
                router.exit()
            }
            // Email Tracking
            is EmailTrackingNavigationEvent.BackClicked -> {
                router.exit()
            }
            is EmailTrackingNavigationEvent.MessageTrackingClicked -> {
                // Same screen and argument order as MainNavigationEvent.MessageTrackingShown, plus
                // outEventId.
                router.navigateTo(NimbleScreen.TrackingHistoryScreen(event.messageId, event.trackedId, event.messageSubject, event.outEventId))
            }
            is EmailTrackingNavigationEvent.MessageShown -> {
                // A tracked message opens by messageId with the tracking screen's outEventId.
                router.navigateTo(NimbleScreen.MessageDetailsScreen(event.messageId, event.outEventId))
            }
            // Tracking History
            is TrackingHistoryNavigationEvent.BackClicked -> {
                router.exit()
            }
            is TrackingHistoryNavigationEvent.ShowMessageClicked -> {
                // The message from tracking history passes the contact by name and no outEventId.
                router.navigateTo(NimbleScreen.MessageDetailsScreen(event.message.messageId, contact = event.contact))
            }
            // Settings
            is SettingsNavigationEvent.BackClicked -> {
                router.exit()
            }
            is SettingsNavigationEvent.NotificationsClicked -> {
                router.navigateTo(NimbleScreen.NotificationsScreen)
            }
            is SettingsNavigationEvent.ImportContactsClicked -> {
                router.navigateTo(NimbleScreen.ImportContactsScreen)
            }
            // Notifications
            is NotificationsNavigationEvent.BackClicked -> {
                router.exit()
            }
            is NotificationsNavigationEvent.ActivitiesNotificationsClicked -> {
                // Each notification category screen gets only outEventId, and each has just a back
                // event below.
                router.navigateTo(NimbleScreen.ActivityNotificationsScreen(event.outEventId))
            }
            is NotificationsNavigationEvent.TasksNotificationsClicked -> {
                router.navigateTo(NimbleScreen.TaskNotificationsScreen(event.outEventId))
            }
            is NotificationsNavigationEvent.DailyAlertNotificationsClicked -> {
                router.navigateTo(NimbleScreen.DailyAlertNotificationsScreen(event.outEventId))
            }
            // Activity Notifications
            is ActivityNotificationsNavigationEvent.BackClicked -> {
                router.exit()
            }
            // Task Notifications
            is TaskNotificationsNavigationEvent.BackClicked -> {
                router.exit()
            }
            // Daily Alert Notifications
            is DailyAlertNotificationsNavigationEvent.BackClicked -> {
                router.exit()
            }
            // Import Contacts
            is ImportContactsNavigationEvent.BackClicked -> {
                router.exit()
            }
            is ImportContactsNavigationEvent.ChooseTagsClicked -> {
                router.navigateTo(NimbleScreen.ChooseTagsScreen(event.tags, event.outEventId))
            }
            // Onboarding
            is OnboardingNavigationEvent.ScreenClosed -> {
                // Closing onboarding exits; SignIn's OnboardingShown pushed it with navigateTo.
                router.exit()
            }
            // Sign In
            is SignInNavigationEvent.SignUpClicked -> {
                // Sign-up and reset password are pushed over sign-in, and their SignInClicked
                // events below exit back off them.
                router.navigateTo(NimbleScreen.SignUpScreen)
            }
            is SignInNavigationEvent.ResetPasswordClicked -> {
                router.navigateTo(NimbleScreen.ResetPasswordScreen())
            }
            is SignInNavigationEvent.UserSignedIn -> {
                // After sign-in or sign-up the agenda is pushed with navigateTo, while
                // MainNavigationEvent.AgendaShown makes it a new root.
                router.navigateTo(NimbleScreen.AgendaScreen())
            }
            is SignInNavigationEvent.OnboardingShown -> {
                router.navigateTo(NimbleScreen.OnboardingScreen)
            }
            // Sign Up
            is SignUpNavigationEvent.SignInClicked -> {
                router.exit()
            }
            is SignUpNavigationEvent.UserSignedUp -> {
                router.navigateTo(NimbleScreen.AgendaScreen())
            }
            // Reset Password
            is ResetPasswordNavigationEvent.SignInClicked -> {
                router.exit()
            }
            // Share Via Promotion
            is ShareViaPromotionNavigationEvent.ScreenClosed -> {
                // Share-via-promotion, opened from the contacts list, closes with exit.
                router.exit()
            }
            // Workflow Leads
            is WorkflowLeadsNavigationEvent.BackClicked -> {
                router.exit()
            }
            is WorkflowLeadsNavigationEvent.ChooseAssignedToClicked -> {
                // Workflow assignees use Multiple selection with an Unassigned entry, like the
                // deals filter.
                router.navigateTo(NimbleScreen.ChooseUsersScreen(event.users, SelectionType.Multiple, hasUnassigned = true, outEventId = event.outEventId))
            }
            is WorkflowLeadsNavigationEvent.ChooseTagsClicked -> {
                router.navigateTo(NimbleScreen.ChooseTagsScreen(event.tags, event.outEventId))
            }
            is WorkflowLeadsNavigationEvent.SelectExistingContactClicked -> {
                // Existing contacts for a workflow are picked with pipelineId and no starting
                // selection, using named arguments only.
                router.navigateTo(NimbleScreen.ChooseContactsScreen(selectionType = SelectionType.Multiple, pipelineId = event.pipelineId, outEventId = event.outEventId))
            }
            is WorkflowLeadsNavigationEvent.AddNewPersonClicked -> {
                // Person and company creation differ only in ContactType; both carry pipelineId
                // and workflowDataFields into the add form.
                router.navigateTo(NimbleScreen.AddEditContactScreen(ScreenType.Add, ContactType.Person, outEventId = event.outEventId, pipelineId = event.pipelineId, workflowDataFields = event.workflowDataFields))
            }
            is WorkflowLeadsNavigationEvent.AddNewCompanyClicked -> {
                router.navigateTo(NimbleScreen.AddEditContactScreen(ScreenType.Add, ContactType.Company, outEventId = event.outEventId, pipelineId = event.pipelineId, workflowDataFields = event.workflowDataFields))
            }
            is WorkflowLeadsNavigationEvent.ContactShown -> {
                // Contacts from workflow leads pass the pipelineId into ContactScreen along with
                // outEventId.
                router.navigateTo(NimbleScreen.ContactScreen(event.contact.id, pipelineId = event.pipelineId, outEventId = event.outEventId))
            }
            is WorkflowLeadsNavigationEvent.SendEmailClicked -> {
                router.navigateTo(NimbleScreen.MessageWebFormScreen(recipients = listOf(ParticipantEntity(event.email))))
            }
            // Change Log
            is ChangeLogNavigationEvent.BackClicked -> {
                router.exit()
            }
            // Webforms
            is WebformsNavigationEvent.BackClicked -> {
                router.exit()
            }
            is WebformsNavigationEvent.WebformClicked -> {
                // Webform details get the webform object, the responseId and outEventId.
                router.navigateTo(NimbleScreen.WebformDetailsScreen(event.webform, event.responseId, event.outEventId))
            }
            // Webform Details
            is WebformDetailsNavigationEvent.BackClicked -> {
                router.exit()
            }
            is WebformDetailsNavigationEvent.WebformRespondClicked -> {
                // The responses list and the selected respond are passed together with the webform
                // and outEventId.
                router.navigateTo(NimbleScreen.WebformRespondDetailsScreen(event.webform, event.responses, event.respond, event.outEventId))
            }
            // Webform Respond
            is WebformRespondHostNavigationEvent.BackClicked -> {
                // The respond host only exits; its pages report ContactClicked, which opens a
                // contact below.
                router.exit()
            }
            // Webform Respond Details
            is WebformRespondDetailsNavigationEvent.ContactClicked -> {
                // The contact from a webform response opens by id, with no outEventId.
                router.navigateTo(NimbleScreen.ContactScreen(event.contact.id))
            }
            // New Contact
            is NewContactNavigationEvent.BackClicked -> {
                router.exit()
            }
            is NewContactNavigationEvent.SendEmailClicked -> {
                router.navigateTo(NimbleScreen.MessageWebFormScreen(recipients = listOf(ParticipantEntity(event.email))))
            }
            is NewContactNavigationEvent.LogCallClicked -> {
                router.navigateTo(NimbleScreen.AddEditCallScreen(
                    ScreenType.Add,
                    phoneNumber = event.phoneNumber
                ))
            }
            is NewContactNavigationEvent.ContactShown -> {
                // Both resolved and created contacts replace the new-contact screen with
                // ContactScreen by id, with no showDuplicates, unlike LiveProfile.
                router.replaceScreen(NimbleScreen.ContactScreen(event.contact.id))
            }
            is NewContactNavigationEvent.ContactCreated -> {
                router.replaceScreen(NimbleScreen.ContactScreen(event.contact.id))
            }
            is NewContactNavigationEvent.EditContactShown -> {
                router.navigateTo(NimbleScreen.AddEditContactScreen(
                    ScreenType.Custom,
                    contactType = event.contact.recordType,
                    contact = event.contact,
                    outEventId = event.outEventId
                ))
            }
        }
    }

    /**
     * Navigation events owned by the coordinator itself rather than by a feature package. The
     * class is sealed and nested here, so its eight data classes and eight data objects are the
     * whole set, and every one has a branch in accept above.
     */
    sealed class MainNavigationEvent : NavigationEvent {
        /**
         * responseId may be null; both values go to WebformsScreen as a new root.
         */
        data class WebformShown(val webformId: String, val responseId: String?) : MainNavigationEvent()
        /**
         * activityType picks the details screen in accept, and notificationType reaches only
         * EventDetailsScreen.
         */
        data class ActivityShown(val activityId: String, val activityType: ActivityType, val notificationType: NotificationType) : MainNavigationEvent()
        data class ContactShown(val contactId: String) : MainNavigationEvent()
        /**
         * vCardUri defaults to null, so ContactsShown() is a valid event.
         */
        data class ContactsShown(val vCardUri: String? = null) : MainNavigationEvent()
        /**
         * messageId may be null; it is passed by name to EmailTrackingScreen.
         */
        data class EmailTrackingShown(val messageId: String?) : MainNavigationEvent()
        /**
         * messageId is nullable while trackedId and messageSubject are not.
         */
        data class MessageTrackingShown(val trackedId: String, val messageId: String?, val messageSubject: String) : MainNavigationEvent()
        /**
         * Data class equality compares scanDataId and the whole fields map.
         */
        data class ScannedContactShown(val scanDataId: String, val fields: Map<String, List<FieldEntity>>) : MainNavigationEvent()
        /**
         * link is the only input LiveProfileScreen gets from this event.
         */
        data class LiveProfileShown(val link: String) : MainNavigationEvent()

        /**
         * Argument-free events are data objects: one shared instance each, so accept can match
         * them either with is or by equality.
         */
        data object AgendaShown : MainNavigationEvent()
        data object DealsShown : MainNavigationEvent()
        data object WebformsShown : MainNavigationEvent()
        data object TasksShown : MainNavigationEvent()
        data object SettingsShown : MainNavigationEvent()
        data object MoreFeaturesShown : MainNavigationEvent()
        data object SignInShown : MainNavigationEvent()
        data object WorkflowLeadsShown : MainNavigationEvent()
    }
}
