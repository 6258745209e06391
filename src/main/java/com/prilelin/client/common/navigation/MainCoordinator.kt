/*
 * Maps each navigation event raised by the app's feature screens to at most one call on the
 * NimbleRouter given to the constructor: newRootScreen, navigateTo, replaceScreen or exit. The
 * router is the only state the coordinator holds, and it keeps nothing between events, so the
 * event alone decides the result of each accept call. Subscribers to this class are subscribed
 * straight to the router, because Kotlin delegation hands the whole ObservableSource<NimbleScreen>
 * role to it. Most forward moves copy the emitting event's outEventId into the new screen, and
 * many editors also receive it as screenUidToNavigateBack, tying each opened screen to the one
 * that asked for it. Editors and details screens hand control to each other through replaceScreen
 * in both directions, while pickers and simple screens end with exit.
 */
package com.prilelin.client.common.navigation

import com.prilelin.client.common.entities.ChoosePipelineType
import com.prilelin.client.common.entities.NoteType
import com.prilelin.client.common.entities.ScreenType
import com.prilelin.client.common.entities.SelectionType
import com.prilelin.client.common.navigation.NimbleScreen.*
import com.prilelin.client.domain.entities.ActivityType
import com.prilelin.client.domain.entities.ContactType
import com.prilelin.client.domain.entities.DueDateType
import com.prilelin.client.domain.entities.MessageActionType
import com.prilelin.client.domain.entities.NewDealEntity
import com.prilelin.client.domain.entities.ParticipantEntity
import com.prilelin.client.domain.entities.RelatedContactEntity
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
import com.prilelin.client.features.agenda.filter.AgendaFilterNavigationEvent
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
import com.prilelin.client.features.newdealdetails.NewDealDetailsNavigationEvent
import com.prilelin.client.features.notedetails.NoteDetailsNavigationEvent
import com.prilelin.client.features.onboarding.OnboardingNavigationEvent
import com.prilelin.client.features.resetpassword.ResetPasswordNavigationEvent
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

// Turns the navigation events of all features into screen changes on the router.
class MainCoordinator(
    private val router: NimbleRouter
) : Coordinator, ObservableSource<NimbleScreen> by router {
    /**
     * Single entry point for all navigation events. Branches are tested top to bottom and the
     * first match wins, so a broad branch such as `is AgendaNavigationEvent` takes every subtype
     * of that feature before any later branch is reached. Bare object names are compared by
     * equality, and `is` branches smart-cast the event so its properties can be read inside the
     * branch. An event that matches no branch produces no router call at all, and nothing is
     * reported.
     */
    override fun accept(event: NavigationEvent) {
        // This when is used as a statement and its value is thrown away. Each branch either makes
        // exactly one router call or, in the two pipeline-type switches, may make none, so no
        // event ever triggers two navigations in a row from here.
        when (event) {
            // Sign-in becomes the new root screen. MoreFeaturesNavigationEvent.UserLoggedOut makes
            // the identical newRootScreen(SignInScreen) call, so logging out and an explicit
            // sign-in request end in the same state.
            MainNavigationEvent.SignInShown -> {
                router.newRootScreen(SignInScreen)
            }
            // The main tab events each start a fresh root with newRootScreen. Their MoreFeatures
            // counterparts open the same screens with navigateTo and isMoreScreenDestination set
            // to true, so the same screen can be reached either as a root or as a pushed
            // destination.
            MainNavigationEvent.AgendaShown -> {
                router.newRootScreen(AgendaScreen())
            }
            // Unlike the other main tab events, workflow leads do not get a new root: the pipeline
            // picker is pushed with navigateTo. Only after
            // ChoosePipelineNavigationEvent.PipelineChosen arrives does WorkflowLeadsScreen open,
            // carrying the chosen pipeline.
            MainNavigationEvent.WorkflowLeadsShown -> {
                router.navigateTo(ChoosePipelineScreen())
            }
            is MainNavigationEvent.ContactsShown -> {
                // The vCardUri from the event is forwarded into the new root contacts list. Apart
                // from WebformShown, this is the only newRootScreen call that passes data taken
                // from the event.
                router.newRootScreen(ContactsScreen(event.vCardUri))
            }
            MainNavigationEvent.DealsShown -> {
                // The deals tab starts at the deal pipeline picker in FilterDeals mode, not at
                // DealsScreen. DealsScreen itself is pushed later by the ChooseDealPipeline
                // branches once a pipeline comes back, with newPipeline telling which of the two
                // pipeline events produced it.
                router.newRootScreen(ChooseDealPipelineScreen(type = ChoosePipelineType.FilterDeals))
            }
            MainNavigationEvent.WebformsShown -> {
                // The webforms list opens as root with default arguments here; WebformShown opens
                // the same screen with a webform id and response id.
                router.newRootScreen(WebformsScreen())
            }
            MainNavigationEvent.TasksShown -> {
                router.newRootScreen(TasksScreen())
            }
            MainNavigationEvent.SettingsShown -> {
                router.newRootScreen(SettingsScreen())
            }
            MainNavigationEvent.MoreFeaturesShown -> {
                // MoreFeaturesScreen is referenced without a constructor call, as are
                // SignInScreen, DefaultScreen, EditMoreFeaturesScreen, ImportContactsScreen,
                // SignUpScreen and OnboardingScreen, so the router receives the same instance each
                // time these branches run.
                router.newRootScreen(MoreFeaturesScreen)
            }
            is MainNavigationEvent.LiveProfileShown -> {
                // The live profile is pushed on top of the current screen rather than made root,
                // with the link taken straight from the event and no outEventId.
                router.navigateTo(LiveProfileScreen(event.link))
            }
            is MainNavigationEvent.ActivityShown -> {
                // The target screen comes from a when expression with no else branch, so the
                // compiler requires every ActivityType value to be listed. Adding a value to
                // ActivityType stops this line compiling until a case is added here, whereas the
                // other activity switches in this method quietly fall back to DefaultScreen
                // through else.
                router.navigateTo(
                    when (event.activityType) {
                        // Only the Event case forwards the event's notificationType. Every other
                        // case builds its details screen from activityId alone, with no in or out
                        // event id.
                        ActivityType.Event -> EventDetailsScreen(
                            event.activityId,
                            notificationType = event.notificationType
                        )
                        ActivityType.Task -> TaskDetailsScreen(event.activityId)
                        ActivityType.Call -> CallDetailsScreen(event.activityId)
                        ActivityType.Deal -> DealDetailsScreen(event.activityId)
                        ActivityType.NewDeal -> NewDealDetailsScreen(event.activityId)
                        // Notes here open with activityId and no NoteType argument, unlike the
                        // contact and interactions switches, which pass nestedActivityId together
                        // with an explicit NoteType.
                        ActivityType.Note -> NoteDetailsScreen(event.activityId)
                        ActivityType.Custom -> CustomActivityDetailsScreen(event.activityId)
                        ActivityType.Message -> MessageDetailsScreen(event.activityId)
                        ActivityType.Thread -> ThreadDetailsScreen(event.activityId)
                        // Contact attachments, deal files, deal lifecycle entries and webform
                        // responses have no details screen in this switch; the router still gets a
                        // navigateTo call, but with DefaultScreen as its target.
                        ActivityType.ContactAttachment -> DefaultScreen
                        ActivityType.DealFile -> DefaultScreen
                        // DealNote and DealThread reuse the note and thread details screens with
                        // the same activityId that Note and Thread use, so in this switch a deal
                        // note and a contact note open identically.
                        ActivityType.DealNote -> NoteDetailsScreen(event.activityId)
                        ActivityType.DealThread -> ThreadDetailsScreen(event.activityId)
                        ActivityType.DealLifecycle -> DefaultScreen
                        ActivityType.WebformResponse -> DefaultScreen
                    }
                )
            }
            is MainNavigationEvent.EmailTrackingShown -> {
                // The messageId from the event goes into the email tracking screen. The
                // MoreFeatures path opens the same screen with isMoreScreenDestination set and no
                // message id.
                router.navigateTo(EmailTrackingScreen(event.messageId))
            }
            is MainNavigationEvent.MessageTrackingShown -> {
                // Tracking history opens with trackedId and subject only.
                // EmailTrackingNavigationEvent.MessageTrackingClicked opens the same screen with
                // messageId, trackedId, subject and outEventId.
                router.navigateTo(TrackingHistoryScreen(
                    trackedId = event.trackedId,
                    messageSubject = event.messageSubject
                ))
            }
            is MainNavigationEvent.ContactShown -> {
                // The contact screen is built with only the contact id, so no outEventId ties it
                // to a requesting screen.
                router.navigateTo(ContactScreen(event.contactId))
            }
            is MainNavigationEvent.WebformShown -> {
                // A webform request becomes a new root: the webforms list receives both webformId
                // and responseId. Opening a webform's details from that list goes through
                // WebformsNavigationEvent.WebformClicked further down.
                router.newRootScreen(WebformsScreen(event.webformId, event.responseId))
            }
            is AgendaNavigationEvent -> {
                // Every agenda event is resolved inside this nested when. Because the outer branch
                // catches the whole AgendaNavigationEvent type, no later outer branch ever sees an
                // agenda event.
                when (event) {
                    AgendaNavigationEvent.BackClicked -> {
                        // Back from the agenda is a plain exit with no target screen named.
                        router.exit()
                    }
                    is AgendaNavigationEvent.ShowFilterClicked -> {
                        // The agenda's current filter and its outEventId go to the filter screen;
                        // AgendaFilterNavigationEvent.BackClicked later leaves it with a plain
                        // exit.
                        router.navigateTo(
                            AgendaFilterScreen(
                                event.filter,
                                event.outEventId
                            )
                        )
                    }
                    is AgendaNavigationEvent.AddTaskClicked -> {
                        // Tasks added from the agenda get the tapped date with
                        // DueDateType.SpecificDateTime, as custom activities do further on. Events
                        // and calls receive the date alone, with no due-date type.
                        router.navigateTo(
                            AddEditTaskScreen(
                                type = ScreenType.Add,
                                date = event.date,
                                dueDateType = DueDateType.SpecificDateTime,
                                outEventId = event.outEventId
                            )
                        )
                    }
                    is AgendaNavigationEvent.AddEventClicked -> {
                        // The event editor takes ScreenType.Add positionally and the date by name;
                        // no screenUidToNavigateBack is passed from the agenda.
                        router.navigateTo(
                            AddEditEventScreen(
                                ScreenType.Add,
                                date = event.date,
                                outEventId = event.outEventId
                            )
                        )
                    }
                    is AgendaNavigationEvent.AddCallClicked -> {
                        router.navigateTo(
                            AddEditCallScreen(
                                type = ScreenType.Add,
                                date = event.date,
                                outEventId = event.outEventId
                            )
                        )
                    }
                    is AgendaNavigationEvent.AddCustomActivityClicked -> {
                        // typeId names which custom activity type the editor creates; it is copied
                        // from the event, not derived from ActivityType.
                        router.navigateTo(
                            AddEditCustomActivityScreen(
                                type = ScreenType.Add,
                                typeId = event.typeId,
                                date = event.date,
                                dueDateType = DueDateType.SpecificDateTime,
                                outEventId = event.outEventId
                            )
                        )
                    }
                    is AgendaNavigationEvent.ShowActivityClicked -> {
                        // Agenda items carry their type as a string, so ActivityType.fromString
                        // converts typeId before matching. Only Event, Task, Call, Deal, NewDeal
                        // and Custom open a details screen; any other parsed type, for example
                        // Note or Message, goes to DefaultScreen through else.
                        router.navigateTo(
                            when (ActivityType.fromString(event.activity.activityType.typeId)) {
                                // Each details screen receives the activity id and, in second
                                // position, the agenda's outEventId.
                                ActivityType.Event -> EventDetailsScreen(event.activity.activityId, event.outEventId)
                                ActivityType.Task -> TaskDetailsScreen(event.activity.activityId, event.outEventId)
                                ActivityType.Call -> CallDetailsScreen(event.activity.activityId, event.outEventId)
                                ActivityType.Deal -> DealDetailsScreen(event.activity.activityId, event.outEventId)
                                ActivityType.NewDeal -> NewDealDetailsScreen(event.activity.activityId, event.outEventId)
                                ActivityType.Custom -> {
                                    CustomActivityDetailsScreen(event.activity.activityId, event.outEventId)
                                }
                                else -> DefaultScreen
                            }
                        )
                    }
                    is AgendaNavigationEvent.ShowPhoneEventClicked -> {
                        // Phone calendar events open by their own id, with null in the second
                        // positional slot that the other EventDetailsScreen calls fill with an
                        // event id, and the whole phone event object passed as phoneEvent.
                        router.navigateTo(EventDetailsScreen(event.phoneEvent.id, null, phoneEvent = event.phoneEvent))
                    }
                }
            }
            is AgendaFilterNavigationEvent -> {
                // Filter sub-events for the agenda: back exits, and the two pickers are pushed
                // with the agenda filter's outEventId.
                when (event) {
                    AgendaFilterNavigationEvent.BackClicked -> {
                        router.exit()
                    }
                    is AgendaFilterNavigationEvent.ChooseUsersClicked -> {
                        // The agenda filter chooses a single user with SelectionType.Single; the
                        // deals filter and workflow leads pickers use Multiple with maximumAllowed
                        // instead.
                        router.navigateTo(
                            ChooseUsersScreen(
                                users = event.users,
                                selectionType = SelectionType.Single,
                                outEventId = event.outEventId
                            )
                        )
                    }
                    is AgendaFilterNavigationEvent.ChooseTagsClicked -> {
                        // Tags go to the picker as the current selection along with the filter's
                        // outEventId; ChooseTagsNavigationEvent branches later only exit.
                        router.navigateTo(
                            ChooseTagsScreen(
                                tags = event.tags,
                                outEventId = event.outEventId
                            )
                        )
                    }
                }
            }
            is ContactsNavigationEvent -> {
                // Contacts list events are all resolved in this nested when; every target is
                // pushed with navigateTo and carries the list's outEventId.
                when (event) {
                    is ContactsNavigationEvent.ShowFilterClicked -> {
                        // The filter screen receives the list's current filter.
                        // ContactsFilterNavigationEvent branches only exit, so no filter value is
                        // passed back through a router call.
                        router.navigateTo(
                            ContactsFilterScreen(
                                filter = event.filter,
                                outEventId = event.outEventId
                            )
                        )
                    }
                    is ContactsNavigationEvent.ShowContactClicked -> {
                        // A contact row opens ContactScreen by id with the list's outEventId.
                        router.navigateTo(
                            ContactScreen(
                                contactId = event.contactId,
                                outEventId = event.outEventId
                            )
                        )
                    }
                    is ContactsNavigationEvent.AddContactClicked -> {
                        // The vCardUri, which the ContactsShown root branch also carries, is
                        // passed to the add editor together with the chosen contactType.
                        router.navigateTo(
                            AddEditContactScreen(
                                type = ScreenType.Add,
                                contactType = event.contactType,
                                vCardUri = event.vCardUri,
                                outEventId = event.outEventId
                            )
                        )
                    }
                    is ContactsNavigationEvent.CustomStayInTouchClicked -> {
                        // Stay-in-touch reminders open with only the outEventId;
                        // ContactReminderNavigationEvent later exits on both back and save.
                        router.navigateTo(ContactReminderScreen(outEventId = event.outEventId))
                    }
                    is ContactsNavigationEvent.ShareViaPromotionShown -> {
                        // The promotion screen is pushed with the outEventId;
                        // ShareViaPromotionNavigationEvent.ScreenClosed exits it.
                        router.navigateTo(ShareViaPromotionScreen(outEventId = event.outEventId))
                    }
                }
            }
            is ContactsFilterNavigationEvent -> {
                when (event) {
                    // Pressing back and applying a filter lead to the same exit; the router
                    // receives no data in either case.
                    ContactsFilterNavigationEvent.BackClicked -> {
                        router.exit()
                    }
                    ContactsFilterNavigationEvent.FilterChanged -> {
                        router.exit()
                    }
                }
            }
            is CompanyContactsNavigationEvent -> {
                // Company contacts mirror the contacts list: back exits, a row opens
                // ContactScreen, and stay-in-touch opens the reminder screen.
                when (event) {
                    CompanyContactsNavigationEvent.BackClicked -> {
                        router.exit()
                    }
                    is CompanyContactsNavigationEvent.ShowContactClicked -> {
                        router.navigateTo(
                            ContactScreen(
                                contactId = event.contactId,
                                outEventId = event.outEventId
                            )
                        )
                    }
                    is CompanyContactsNavigationEvent.CustomStayInTouchClicked -> {
                        router.navigateTo(ContactReminderScreen(outEventId = event.outEventId))
                    }
                }
            }
            is ContactNavigationEvent -> {
                // Every contact screen event is handled here; the nested when keeps these cases
                // apart from the similarly named events of other features.
                when (event) {
                    ContactNavigationEvent.BackClicked -> {
                        router.exit()
                    }
                    // Deleting the contact leaves the screen with the same exit as back.
                    ContactNavigationEvent.DeleteContactClicked -> {
                        router.exit()
                    }
                    is ContactNavigationEvent.LickedContactsClicked -> {
                        // LickedContactsClicked opens the company's contact list by company name
                        // rather than by contact id, and passes no outEventId.
                        router.navigateTo(CompanyContactsScreen(event.companyName))
                    }
                    is ContactNavigationEvent.AddNoteClicked -> {
                        // Adds from the contact screen wrap the contact in RelatedContactEntity
                        // and pass outEventId twice, as outEventId and as screenUidToNavigateBack.
                        // Each editor's NavigateBackClicked and saved event later replace the
                        // editor with the matching details screen.
                        router.navigateTo(
                            AddEditNoteScreen(
                                type = ScreenType.Add,
                                relatedContact = RelatedContactEntity(event.contact),
                                screenUidToNavigateBack = event.outEventId,
                                outEventId = event.outEventId
                            )
                        )
                    }
                    is ContactNavigationEvent.AddTaskClicked -> {
                        // The task editor takes a list of related contacts, so the single contact
                        // is wrapped with listOf; description and isCompleted travel from the
                        // event as well.
                        router.navigateTo(
                            AddEditTaskScreen(
                                type = ScreenType.Add,
                                relatedContacts = listOf(RelatedContactEntity(event.contact)),
                                description = event.description,
                                isCompleted = event.isCompleted,
                                outEventId = event.outEventId,
                                screenUidToNavigateBack = event.outEventId
                            )
                        )
                    }
                    is ContactNavigationEvent.AddEventClicked -> {
                        // The event editor takes a single related contact here, not a list,
                        // together with the same outEventId pair used for tasks.
                        router.navigateTo(
                            AddEditEventScreen(
                                type = ScreenType.Add,
                                relatedContact = RelatedContactEntity(event.contact),
                                outEventId = event.outEventId,
                                screenUidToNavigateBack = event.outEventId
                            )
                        )
                    }
                    is ContactNavigationEvent.AddCallClicked -> {
                        // Calls logged from the contact also carry the phone number from the
                        // event.
                        router.navigateTo(
                            AddEditCallScreen(
                                type = ScreenType.Add,
                                relatedContact = RelatedContactEntity(event.contact),
                                phoneNumber = event.phoneNumber,
                                outEventId = event.outEventId,
                                screenUidToNavigateBack = event.outEventId
                            )
                        )
                    }
                    is ContactNavigationEvent.AddCustomActivityClicked -> {
                        // Custom activities need typeId and isCompleted from the event besides the
                        // wrapped contact and the outEventId pair.
                        router.navigateTo(
                            AddEditCustomActivityScreen(
                                type = ScreenType.Add,
                                typeId = event.typeId,
                                relatedContact = RelatedContactEntity(event.contact),
                                isCompleted = event.isCompleted,
                                outEventId = event.outEventId,
                                screenUidToNavigateBack = event.outEventId
                            )
                        )
                    }
                    is ContactNavigationEvent.AddMessageClicked -> {
                        // Messages from a contact open the web form with only the related contact.
                        // None of the MessageWebFormScreen calls in this method passes an
                        // outEventId, and MessageWebFormNavigationEvent.BackClicked simply exits.
                        router.navigateTo(
                            MessageWebFormScreen(
                                relatedContact = RelatedContactEntity(event.contact)
                            )
                        )
                    }
                    is ContactNavigationEvent.AddDealClicked -> {
                        // Adding a deal goes through the deal pipeline picker with the contact
                        // attached. Once a pipeline is chosen, the pipeline branches replace the
                        // picker with the matching editor and wrap the contact with
                        // RelatedContactEntity.
                        router.navigateTo(
                            ChooseDealPipelineScreen(
                                contact = event.contact,
                                outEventId = event.outEventId
                            )
                        )
                    }
                    is ContactNavigationEvent.CustomPrivacyClicked -> {
                        // Privacy editing passes the owner id as contactOwner and the current
                        // privacy as initialPrivacy; the group and user pickers it opens run in
                        // MultipleChosenExcluded mode.
                        router.navigateTo(
                            ContactPrivacyScreen(
                                contactId = event.contactId,
                                contactOwner = event.ownerId,
                                initialPrivacy = event.privacy,
                                outEventId = event.outEventId
                            )
                        )
                    }
                    is ContactNavigationEvent.CustomStayInTouchClicked -> {
                        router.navigateTo(ContactReminderScreen(outEventId = event.outEventId))
                    }
                    is ContactNavigationEvent.ContactInfoClicked -> {
                        // ContactInfoScreen, like every screen named here, is reached through the
                        // NimbleScreen.* import, so no per-screen import is needed.
                        router.navigateTo(
                            ContactInfoScreen(
                                contactId = event.contactId,
                                outEventId = event.outEventId
                            )
                        )
                    }
                    is ContactNavigationEvent.EditTagsClicked -> {
                        // Tag editing receives the contact id and its current tags as
                        // selectedTags; AddEditTagsNavigationEvent ends with exit on both back and
                        // save.
                        router.navigateTo(
                            AddEditTagsScreen(
                                contactId = event.contactId,
                                selectedTags = event.tags,
                                outEventId = event.outEventId
                            )
                        )
                    }
                    is ContactNavigationEvent.SocialInfoClicked -> {
                        // Social info opens by contact id; SocialDataBackClicked, matched directly
                        // in the outer when, exits it.
                        router.navigateTo(
                            SocialInfoScreen(
                                contactId = event.contactId,
                                outEventId = event.outEventId
                            )
                        )
                    }
                    is ContactNavigationEvent.InteractionsClicked -> {
                        // InteractionsScreen receives the contact and takes the outEventId under
                        // the name parentOutEventId.
                        // NewDealDetailsNavigationEvent.InteractionsClicked opens the same screen
                        // with a deal instead of a contact.
                        router.navigateTo(
                            InteractionsScreen(
                                contact = event.contact,
                                parentOutEventId = event.outEventId
                            )
                        )
                    }
                    is ContactNavigationEvent.BioClicked -> {
                        // The bio screen receives the whole contact, while the files screen below
                        // takes only the id; neither receives an outEventId.
                        router.navigateTo(ContactBioScreen(event.contact))
                    }
                    is ContactNavigationEvent.FilesClicked -> {
                        router.navigateTo(FilesScreen(event.contactId))
                    }
                    is ContactNavigationEvent.WorkflowsClicked -> {
                        // Workflows open with the contact and outEventId but no pipeline;
                        // WorkflowFieldsClicked opens the same screen with the workflow's
                        // pipelineId.
                        router.navigateTo(WorkflowsScreen(event.contact, outEventId = event.outEventId))
                    }
                    is ContactNavigationEvent.CompanyClicked -> {
                        // A company link reuses ContactScreen with companyContactId, so a company
                        // is shown by the same screen as a person.
                        router.navigateTo(
                            ContactScreen(
                                contactId = event.companyContactId,
                                outEventId = event.outEventId
                            )
                        )
                    }
                    is ContactNavigationEvent.CompanyInfoClicked -> {
                        // Company info receives the event's companies and no outEventId.
                        router.navigateTo(
                            CompanyInfoScreen(event.companies)
                        )
                    }
                    is ContactNavigationEvent.EditContactClicked -> {
                        // Editing uses ScreenType.Edit, takes contactType from the contact's own
                        // recordType, and forwards pipelineId as initialPipelineId.
                        router.navigateTo(
                            AddEditContactScreen(
                                type = ScreenType.Edit,
                                contactType = event.contact.recordType,
                                contact = event.contact,
                                initialPipelineId = event.pipelineId,
                                outEventId = event.outEventId
                            )
                        )
                    }
                    is ContactNavigationEvent.ShowActivityClicked -> {
                        // Timeline rows on the contact screen: Event, Task, Call, Deal, NewDeal
                        // and Custom open by activityId, while Message, Thread, Note, DealNote and
                        // DealThread open by nestedActivityId. The interactions and new deal
                        // switches keep the same split, so a new case must choose the right id.
                        router.navigateTo(
                            when (event.activityType) {
                                ActivityType.Event ->
                                    EventDetailsScreen(event.activityId, event.outEventId)
                                ActivityType.Task ->
                                    TaskDetailsScreen(event.activityId, event.outEventId)
                                ActivityType.Call ->
                                    CallDetailsScreen(event.activityId, event.outEventId)
                                ActivityType.Deal ->
                                    DealDetailsScreen(event.activityId, event.outEventId)
                                ActivityType.NewDeal ->
                                    NewDealDetailsScreen(event.activityId, event.outEventId)
                                ActivityType.Custom ->
                                    CustomActivityDetailsScreen(event.activityId, event.outEventId)
                                // Message details also receive the contact; the interactions
                                // switch passes contact and deal, and the new deal switch passes
                                // null for the contact with the deal.
                                ActivityType.Message ->
                                    MessageDetailsScreen(
                                        event.nestedActivityId, event.outEventId,
                                        event.contact
                                    )
                                ActivityType.Thread ->
                                    ThreadDetailsScreen(event.nestedActivityId, event.outEventId)
                                // Contact notes open as NoteType.Contact and deal notes as
                                // NoteType.NewDeal; the details screen is told the type
                                // explicitly.
                                ActivityType.Note ->
                                    NoteDetailsScreen(
                                        event.nestedActivityId, NoteType.Contact,
                                        event.outEventId
                                    )
                                ActivityType.DealNote ->
                                    NoteDetailsScreen(
                                        event.nestedActivityId, NoteType.NewDeal,
                                        event.outEventId
                                    )
                                ActivityType.DealThread ->
                                    ThreadDetailsScreen(event.nestedActivityId, event.outEventId)
                                else -> DefaultScreen
                            }
                        )
                    }
                    is ContactNavigationEvent.EditActivityClicked -> {
                        // Editing from the contact timeline mirrors the show switch: the same six
                        // types edit by activityId and Note edits by nestedActivityId. Each editor
                        // gets outEventId both as outEventId and as screenUidToNavigateBack.
                        // DealNote, Message, Thread and other types fall to DefaultScreen.
                        router.navigateTo(
                            when (event.activityType) {
                                ActivityType.Event -> AddEditEventScreen(
                                    ScreenType.Edit,
                                    event.activityId,
                                    outEventId = event.outEventId,
                                    screenUidToNavigateBack = event.outEventId
                                )
                                ActivityType.Task -> AddEditTaskScreen(
                                    ScreenType.Edit,
                                    event.activityId,
                                    outEventId = event.outEventId,
                                    screenUidToNavigateBack = event.outEventId
                                )
                                ActivityType.Call -> AddEditCallScreen(
                                    ScreenType.Edit,
                                    event.activityId,
                                    outEventId = event.outEventId,
                                    screenUidToNavigateBack = event.outEventId
                                )
                                ActivityType.Deal -> AddEditDealScreen(
                                    ScreenType.Edit,
                                    event.activityId,
                                    outEventId = event.outEventId,
                                    screenUidToNavigateBack = event.outEventId
                                )
                                ActivityType.NewDeal -> AddEditNewDealScreen(
                                    ScreenType.Edit,
                                    event.activityId,
                                    outEventId = event.outEventId,
                                    screenUidToNavigateBack = event.outEventId
                                )
                                ActivityType.Custom -> AddEditCustomActivityScreen(
                                    ScreenType.Edit,
                                    event.activityId,
                                    outEventId = event.outEventId,
                                    screenUidToNavigateBack = event.outEventId
                                )
                                ActivityType.Note -> AddEditNoteScreen(
                                    ScreenType.Edit,
                                    event.nestedActivityId,
                                    outEventId = event.outEventId,
                                    screenUidToNavigateBack = event.outEventId
                                )
                                else -> DefaultScreen
                            }
                        )
                    }
                    is ContactNavigationEvent.ReplyMessageClicked -> {
                        // Reply, reply-all and forward all open the same web form, named by
                        // messageId; only messageActionType differs between the three.
                        router.navigateTo(
                            MessageWebFormScreen(
                                messageId = event.messageId,
                                messageActionType = MessageActionType.Reply
                            )
                        )
                    }
                    is ContactNavigationEvent.ReplyAllMessageClicked -> {
                        router.navigateTo(
                            MessageWebFormScreen(
                                messageId = event.messageId,
                                messageActionType = MessageActionType.ReplyAll
                            )
                        )
                    }
                    is ContactNavigationEvent.ForwardMessageClicked -> {
                        router.navigateTo(
                            MessageWebFormScreen(
                                messageId = event.messageId,
                                messageActionType = MessageActionType.Forward
                            )
                        )
                    }
                    is ContactNavigationEvent.SendEmailClicked -> {
                        // A single email address becomes the one receiver, wrapped in
                        // ParticipantEntity.
                        router.navigateTo(
                            MessageWebFormScreen(
                                receivers = listOf(ParticipantEntity(event.email))
                            )
                        )
                    }
                    is ContactNavigationEvent.ConvertWorkflowToDealClicked -> {
                        // Converting a workflow opens the regular deal editor in add mode with
                        // workflowEnabled set; AddEditDealNavigationEvent.WorkflowToDealConverted
                        // later exits it.
                        router.navigateTo(
                            AddEditDealScreen(
                                type = ScreenType.Add,
                                relatedContact = RelatedContactEntity(event.contact),
                                workflowEnabled = true,
                                outEventId = event.outEventId
                            )
                        )
                    }
                    is ContactNavigationEvent.WorkflowFieldsClicked -> {
                        // The workflow's pipelineId sits positionally between the contact and the
                        // outEventId.
                        router.navigateTo(
                            WorkflowsScreen(
                                event.contact,
                                event.workflow.pipelineId,
                                event.outEventId
                            )
                        )
                    }
                }
            }
            is ContactBioNavigationEvent -> {
                when (event) {
                    // The bio screen has a single event, and it exits.
                    ContactBioNavigationEvent.BackClicked -> {
                        router.exit()
                    }
                }
            }
            is CompanyInfoNavigationEvent -> {
                // Company info events: back exits, a company profile opens ContactScreen, and
                // email or call actions open the web form or the call editor.
                when (event) {
                    CompanyInfoNavigationEvent.BackClicked -> {
                        router.exit()
                    }
                    is CompanyInfoNavigationEvent.ShowCompanyProfileClicked -> {
                        router.navigateTo(
                            ContactScreen(
                                contactId = event.contactId,
                                outEventId = event.outEventId
                            )
                        )
                    }
                    is CompanyInfoNavigationEvent.SendEmailClicked -> {
                        router.navigateTo(
                            MessageWebFormScreen(
                                receivers = listOf(ParticipantEntity(event.email))
                            )
                        )
                    }
                    is CompanyInfoNavigationEvent.LogCallClicked -> {
                        // Calls logged from company info pass no outEventId or
                        // screenUidToNavigateBack, unlike the contact screen's AddCallClicked.
                        router.navigateTo(
                            AddEditCallScreen(
                                type = ScreenType.Add,
                                relatedContact = RelatedContactEntity(event.contact),
                                phoneNumber = event.phoneNumber
                            )
                        )
                    }
                }
            }
            is ContactPrivacyNavigationEvent -> {
                when (event) {
                    // Saving privacy and pressing back both exit; the router gets no privacy
                    // value.
                    ContactPrivacyNavigationEvent.BackClicked -> router.exit()
                    ContactPrivacyNavigationEvent.SaveClicked -> router.exit()
                    is ContactPrivacyNavigationEvent.AddGroupClicked -> {
                        // Groups are passed positionally with MultipleChosenExcluded;
                        // ChooseGroupsNavigationEvent later exits on both back and chosen.
                        router.navigateTo(
                            ChooseGroupsScreen(
                                event.groups,
                                SelectionType.MultipleChosenExcluded,
                                outEventId = event.outEventId
                            )
                        )
                    }
                    is ContactPrivacyNavigationEvent.AddUserClicked -> {
                        // The user picker also receives excludedUsersIds from the event, alongside
                        // MultipleChosenExcluded.
                        router.navigateTo(
                            ChooseUsersScreen(
                                users = event.users,
                                selectionType = SelectionType.MultipleChosenExcluded,
                                excludedUsersIds = event.excludedUsersIds,
                                outEventId = event.outEventId
                            )
                        )
                    }
                }
            }
            is ContactReminderNavigationEvent -> {
                when (event) {
                    // The reminder screen exits on both back and save.
                    ContactReminderNavigationEvent.BackClicked -> router.exit()
                    ContactReminderNavigationEvent.SaveClicked -> router.exit()
                }
            }
            // Events from smaller screens that have no nested when are matched directly in the
            // outer when; each of these three only exits.
            SocialDataBackClicked -> router.exit()
            AddEditTagsNavigationEvent.BackClicked -> router.exit()
            AddEditTagsNavigationEvent.SaveClicked -> router.exit()
            is AddEditTaskNavigationEvent -> {
                // Close leaves the task editor with exit, while NavigateBackClicked and TaskSaved
                // both replace it with TaskDetailsScreen built from the same activityId and
                // outEventId. This is the reverse of TaskDetailsNavigationEvent.EditClicked, which
                // replaces the details screen with the editor.
                when (event) {
                    AddEditTaskNavigationEvent.CloseScreenClicked -> router.exit()
                    is AddEditTaskNavigationEvent.NavigateBackClicked -> router.replaceScreen(
                        TaskDetailsScreen(
                            event.activityId, event.outEventId
                        )
                    )
                    is AddEditTaskNavigationEvent.TaskSaved -> router.replaceScreen(
                        TaskDetailsScreen(
                            event.activityId,
                            event.outEventId
                        )
                    )
                    is AddEditTaskNavigationEvent.ChooseUsersClicked -> router.navigateTo(
                        ChooseUsersScreen(
                            event.users,
                            SelectionType.Single,
                            outEventId = event.outEventId
                        )
                    )
                    is AddEditTaskNavigationEvent.ChooseContactsClicked -> router.navigateTo(
                        ChooseContactsScreen(
                            event.contacts,
                            SelectionType.Multiple,
                            outEventId = event.outEventId
                        )
                    )
                    is AddEditTaskNavigationEvent.ChooseDealsClicked -> router.navigateTo(
                        ChooseDealsScreen(
                            event.deals,
                            SelectionType.Multiple,
                            event.outEventId
                        )
                    )
                    is AddEditTaskNavigationEvent.ChooseTagsClicked -> router.navigateTo(
                        ChooseTagsScreen(
                            event.tags,
                            event.outEventId
                        )
                    )
                }
            }
            is AddEditEventNavigationEvent -> {
                // The event editor follows the task editor's pattern. Its contact picker is the
                // only ChooseContactsScreen call in this method that sets onlyWithEmails.
                when (event) {
                    AddEditEventNavigationEvent.CloseScreenClicked -> router.exit()
                    is AddEditEventNavigationEvent.NavigateBackClicked -> router.replaceScreen(EventDetailsScreen(event.activityId, event.outEventId))
                    is AddEditEventNavigationEvent.EventSaved -> router.replaceScreen(EventDetailsScreen(event.activityId, event.outEventId))
                    is AddEditEventNavigationEvent.ChooseContactsClicked -> {
                        router.navigateTo(
                            ChooseContactsScreen(
                                contacts = event.contacts,
                                selectionType = SelectionType.Multiple,
                                onlyWithEmails = true,
                                outEventId = event.outEventId
                            )
                        )
                    }
                    is AddEditEventNavigationEvent.ChooseDealsClicked -> {
                        // Deals are picked in Multiple mode with the editor's outEventId.
                        router.navigateTo(
                            ChooseDealsScreen(
                                deals = event.deals,
                                selectionType = SelectionType.Multiple,
                                outEventId = event.outEventId
                            )
                        )
                    }
                    is AddEditEventNavigationEvent.CustomRepetitionClicked -> router.navigateTo(
                        CustomEventRepetitionScreen(
                            event.outEventId
                        )
                    )
                }
            }
            // Custom repetition opens with only the outEventId, and both its back and save exit.
            CustomEventRepetitionNavigationEvent.BackClicked -> router.exit()
            CustomEventRepetitionNavigationEvent.SaveClicked -> router.exit()
            is AddEditCallNavigationEvent -> {
                // The call editor matches the task editor: close exits, back and save replace the
                // editor with CallDetailsScreen, and the pickers are pushed.
                when (event) {
                    AddEditCallNavigationEvent.CloseScreenClicked -> router.exit()
                    is AddEditCallNavigationEvent.NavigateBackClicked -> router.replaceScreen(
                        CallDetailsScreen(
                            event.activityId, event.outEventId
                        )
                    )
                    is AddEditCallNavigationEvent.CallSaved -> router.replaceScreen(
                        CallDetailsScreen(
                            event.activityId,
                            event.outEventId
                        )
                    )
                    is AddEditCallNavigationEvent.ChooseUsersClicked -> router.navigateTo(
                        ChooseUsersScreen(
                            event.users,
                            SelectionType.Single,
                            outEventId = event.outEventId
                        )
                    )
                    is AddEditCallNavigationEvent.ChooseContactsClicked -> router.navigateTo(
                        ChooseContactsScreen(
                            event.contacts,
                            SelectionType.Multiple,
                            outEventId = event.outEventId
                        )
                    )
                    is AddEditCallNavigationEvent.ChooseDealsClicked -> router.navigateTo(
                        ChooseDealsScreen(
                            event.deals,
                            SelectionType.Multiple,
                            event.outEventId
                        )
                    )
                    is AddEditCallNavigationEvent.ChooseTagsClicked -> router.navigateTo(
                        ChooseTagsScreen(
                            event.tags,
                            event.outEventId
                        )
                    )
                }
            }
            is AddEditDealNavigationEvent -> {
                // The deal editor exits on close and on WorkflowToDealConverted. Its
                // ChooseContactClicked turns a non-null contact into a one-element list and a null
                // one into an empty list, then opens the picker in Single mode.
                when (event) {
                    AddEditDealNavigationEvent.CloseScreenClicked -> router.exit()
                    AddEditDealNavigationEvent.WorkflowToDealConverted -> router.exit()
                    is AddEditDealNavigationEvent.NavigateBackClicked -> router.replaceScreen(
                        DealDetailsScreen(
                            event.activityId, event.outEventId
                        )
                    )
                    is AddEditDealNavigationEvent.DealSaved -> router.replaceScreen(
                        DealDetailsScreen(
                            event.activityId,
                            event.outEventId
                        )
                    )
                    is AddEditDealNavigationEvent.ChooseUsersClicked -> router.navigateTo(
                        ChooseUsersScreen(
                            event.users,
                            SelectionType.Single,
                            outEventId = event.outEventId
                        )
                    )
                    is AddEditDealNavigationEvent.ChooseContactsClicked -> router.navigateTo(
                        ChooseContactsScreen(
                            event.contacts,
                            SelectionType.Multiple,
                            outEventId = event.outEventId
                        )
                    )
                    is AddEditDealNavigationEvent.ChooseContactClicked -> router.navigateTo(
                        ChooseContactsScreen(
                            contacts = event.contact?.let { contact -> listOf(contact) } ?: emptyList(),
                            selectionType = SelectionType.Single,
                            outEventId = event.outEventId
                        )
                    )
                }
            }
            is AddEditNewDealNavigationEvent -> {
                // The new deal editor mirrors the deal editor, but its user and contact pickers
                // set maximumAllowed, and its tags picker replaces the deals picker.
                when (event) {
                    AddEditNewDealNavigationEvent.CloseScreenClicked -> router.exit()
                    AddEditNewDealNavigationEvent.WorkflowToDealConverted -> router.exit()
                    is AddEditNewDealNavigationEvent.NavigateBackClicked -> router.replaceScreen(
                        NewDealDetailsScreen(
                            event.activityId,
                            event.outEventId
                        )
                    )
                    is AddEditNewDealNavigationEvent.DealSaved -> router.replaceScreen(
                        NewDealDetailsScreen(
                            event.activityId,
                            event.outEventId
                        )
                    )
                    is AddEditNewDealNavigationEvent.ChooseUsersClicked -> router.navigateTo(
                        ChooseUsersScreen(
                            users = event.users,
                            selectionType = SelectionType.Single,
                            maximumAllowed = true,
                            outEventId = event.outEventId
                        )
                    )
                    is AddEditNewDealNavigationEvent.ChooseContactsClicked -> router.navigateTo(
                        ChooseContactsScreen(
                            contacts = event.contacts,
                            selectionType = SelectionType.Multiple,
                            maximumAllowed = true,
                            outEventId = event.outEventId
                        )
                    )
                    is AddEditNewDealNavigationEvent.ChooseTagsClicked -> router.navigateTo(
                        ChooseTagsScreen(
                            tags = event.tags,
                            outEventId = event.outEventId
                        )
                    )
                }
            }
            // Message screens end with exit whether the message was sent or the user backed out.
            AddMessageNavigationEvent.BackClicked -> router.exit()
            AddMessageNavigationEvent.MessageSent -> router.exit()
            MessageWebFormNavigationEvent.BackClicked -> router.exit()
            is AddEditCustomActivityNavigationEvent -> {
                // The custom activity editor follows the task editor's pattern, with
                // CustomActivityDetailsScreen as the screen it returns to.
                when (event) {
                    AddEditCustomActivityNavigationEvent.CloseScreenClicked -> router.exit()
                    is AddEditCustomActivityNavigationEvent.NavigateBackClicked -> router.replaceScreen(
                        CustomActivityDetailsScreen(
                            event.activityId,
                            event.outEventId
                        )
                    )
                    is AddEditCustomActivityNavigationEvent.ActivitySaved -> router.replaceScreen(
                        CustomActivityDetailsScreen(
                            event.activityId,
                            event.outEventId
                        )
                    )
                    is AddEditCustomActivityNavigationEvent.ChooseUsersClicked -> router.navigateTo(
                        ChooseUsersScreen(
                            event.users,
                            SelectionType.Single,
                            outEventId = event.outEventId
                        )
                    )
                    is AddEditCustomActivityNavigationEvent.ChooseContactsClicked -> router.navigateTo(
                        ChooseContactsScreen(
                            event.contacts,
                            SelectionType.Multiple,
                            outEventId = event.outEventId
                        )
                    )
                    is AddEditCustomActivityNavigationEvent.ChooseDealsClicked -> router.navigateTo(
                        ChooseDealsScreen(
                            event.deals,
                            SelectionType.Multiple,
                            event.outEventId
                        )
                    )
                    is AddEditCustomActivityNavigationEvent.ChooseTagsClicked -> router.navigateTo(
                        ChooseTagsScreen(
                            event.tags,
                            event.outEventId
                        )
                    )
                }
            }
            is AddEditNoteNavigationEvent -> {
                // NavigateBackClicked rebuilds NoteDetailsScreen with NoteType.Contact, while
                // NoteSaved uses the noteType carried by the event. The contact picker takes
                // maxContactCount from the event.
                when (event) {
                    AddEditNoteNavigationEvent.CloseScreenClicked -> router.exit()
                    is AddEditNoteNavigationEvent.NavigateBackClicked -> router.replaceScreen(
                        NoteDetailsScreen(
                            event.noteId,
                            NoteType.Contact,
                            event.outEventId
                        )
                    )
                    is AddEditNoteNavigationEvent.NoteSaved -> router.replaceScreen(
                        NoteDetailsScreen(
                            event.noteId,
                            event.noteType,
                            event.outEventId
                        )
                    )
                    is AddEditNoteNavigationEvent.ChooseContactsClicked -> router.navigateTo(
                        ChooseContactsScreen(
                            event.contacts,
                            SelectionType.Multiple,
                            maxContactCount = event.maxContactCount,
                            outEventId = event.outEventId
                        )
                    )
                }
            }
            // Every picker ends with exit, whether the user confirms or backs out; these branches
            // pass nothing to the router in either case.
            ChooseUsersNavigationEvent.BackClicked -> router.exit()
            ChooseUsersNavigationEvent.UsersChosen -> router.exit()
            ChooseGroupsNavigationEvent.BackClicked -> router.exit()
            ChooseGroupsNavigationEvent.GroupsChosen -> router.exit()
            ChooseContactsNavigationEvent.BackClicked -> router.exit()
            ChooseContactsNavigationEvent.ContactsChosen -> router.exit()
            ChooseDealsNavigationEvent.BackClicked -> router.exit()
            ChooseDealsNavigationEvent.DealsChosen -> router.exit()
            // The workflow pipeline picker exits on back and pushes WorkflowLeadsScreen with the
            // chosen pipeline.
            ChoosePipelineNavigationEvent.BackClicked -> router.exit()
            is ChoosePipelineNavigationEvent.PipelineChosen -> router.navigateTo(
                WorkflowLeadsScreen(
                    event.pipeline
                )
            )
            // Back from the deal pipeline picker is a plain exit.
            ChooseDealPipelineNavigationEvent.BackClicked -> router.exit()
            is ChooseDealPipelineNavigationEvent.NewDealPipelineChosen -> {
                // with(event) lets type, contact, pipeline and outEventId read the event's
                // properties unqualified. AddNewDeal replaces the picker with the new deal editor,
                // FilterDeals pushes DealsScreen with newPipeline set to true, and any other type
                // makes no router call.
                with(event) {
                    when (type) {
                        ChoosePipelineType.AddNewDeal -> {
                            // contact?.let(::RelatedContactEntity) yields null when the event
                            // carries no contact, so the editor then opens with no related
                            // contact; outEventId is reused as screenUidToNavigateBack.
                            router.replaceScreen(
                                AddEditNewDealScreen(
                                    type = ScreenType.Add,
                                    relatedContact = contact?.let(::RelatedContactEntity),
                                    pipeline = pipeline,
                                    outEventId = outEventId,
                                    screenUidToNavigateBack = outEventId
                                )
                            )
                        }
                        // Filtering pushes the deals board for the chosen pipeline on top of the
                        // picker; newPipeline true marks that the pipeline came from the new deal
                        // event.
                        ChoosePipelineType.FilterDeals -> router.navigateTo(
                            DealsScreen(pipelineId = pipeline.pipelineId, newPipeline = true)
                        )
                        else -> {
                        }
                    }
                }
            }
            is ChooseDealPipelineNavigationEvent.PipelineChosen -> {
                // The regular pipeline event has the same shape, but AddNewDeal opens
                // AddEditDealScreen and FilterDeals pushes DealsScreen with newPipeline false. For
                // example, type AddNewDeal with a null contact replaces the picker with a deal
                // editor whose relatedContact is null.
                with(event) {
                    when (type) {
                        ChoosePipelineType.AddNewDeal -> {
                            router.replaceScreen(
                                AddEditDealScreen(
                                    type = ScreenType.Add,
                                    relatedContact = contact?.let(::RelatedContactEntity),
                                    pipeline = pipeline,
                                    outEventId = outEventId,
                                    screenUidToNavigateBack = outEventId
                                )
                            )
                        }
                        // newPipeline is passed positionally as false here, the counterpart of the
                        // named true in the new deal branch.
                        ChoosePipelineType.FilterDeals -> router.navigateTo(DealsScreen(pipeline.pipelineId, false))
                        else -> {
                        }
                    }
                }
            }
            // Tag picker exits on back and on chosen alike.
            ChooseTagsNavigationEvent.BackClicked -> router.exit()
            ChooseTagsNavigationEvent.TagsChosen -> router.exit()
            // The interactions host adds accept an optional contact and an optional deal. The task
            // editor gets a list of zero or one RelatedContactEntity, the other editors a nullable
            // relatedContact. The deal is kept only when it is a NewDealEntity: a NewDealEntity
            // becomes a one-element relatedNewDeals, and any other deal or null gives an empty
            // list.
            InteractionsHostNavigationEvent.BackClicked -> router.exit()
            is InteractionsHostNavigationEvent.AddTaskClicked -> router.navigateTo(
                AddEditTaskScreen(
                    type = ScreenType.Add,
                    relatedContacts = event.contact?.let { contact -> listOf(RelatedContactEntity(contact)) }
                        ?: emptyList(),
                    relatedNewDeals = when (val deal = event.deal) {
                        is NewDealEntity -> listOf(deal)
                        else -> emptyList()
                    },
                    outEventId = event.outEventId
                )
            )
            is InteractionsHostNavigationEvent.AddEventClicked -> router.navigateTo(
                AddEditEventScreen(
                    type = ScreenType.Add,
                    relatedContact = event.contact?.let(::RelatedContactEntity),
                    relatedNewDeals = when (val deal = event.deal) {
                        is NewDealEntity -> listOf(deal)
                        else -> emptyList()
                    },
                    outEventId = event.outEventId
                )
            )
            is InteractionsHostNavigationEvent.AddCallClicked -> router.navigateTo(
                AddEditCallScreen(
                    type = ScreenType.Add,
                    relatedContact = event.contact?.let(::RelatedContactEntity),
                    relatedNewDeals = when (val deal = event.deal) {
                        is NewDealEntity -> listOf(deal)
                        else -> emptyList()
                    },
                    outEventId = event.outEventId
                )
            )
            is InteractionsHostNavigationEvent.AddDealClicked -> {
                // A deal from the interactions host goes through the same pipeline picker as from
                // the contact screen.
                router.navigateTo(
                    ChooseDealPipelineScreen(
                        contact = event.contact,
                        outEventId = event.outEventId
                    )
                )
            }
            is InteractionsHostNavigationEvent.AddNoteClicked -> router.navigateTo(
                AddEditNoteScreen(
                    type = ScreenType.Add,
                    relatedContact = event.contact?.let(::RelatedContactEntity),
                    dealId = event.deal?.dealId,
                    noteType = if (event.deal != null) {
                        // Any non-null deal, NewDealEntity or not, makes the note NoteType.NewDeal
                        // with its dealId; with no deal the note is a Contact note and dealId is
                        // null.
                        NoteType.NewDeal
                    } else {
                        NoteType.Contact
                    },
                    outEventId = event.outEventId
                )
            )
            is InteractionsHostNavigationEvent.AddCustomActivityClicked -> router.navigateTo(
                AddEditCustomActivityScreen(
                    type = ScreenType.Add,
                    typeId = event.typeId,
                    relatedContact = event.contact?.let(::RelatedContactEntity),
                    relatedNewDeals = when (val deal = event.deal) {
                        is NewDealEntity -> listOf(deal)
                        else -> emptyList()
                    },
                    outEventId = event.outEventId
                )
            )
            is InteractionsNavigationEvent.ShowActivityClicked -> {
                // Timeline rows inside interactions use the same activityId and nestedActivityId
                // split as the contact screen. Message details receive both contact and deal, and
                // DealNote additionally passes dealId and the note object.
                router.navigateTo(
                    when (event.activityType) {
                        ActivityType.Event -> EventDetailsScreen(event.activityId, event.outEventId)
                        ActivityType.Task -> TaskDetailsScreen(event.activityId, event.outEventId)
                        ActivityType.Call -> CallDetailsScreen(event.activityId, event.outEventId)
                        ActivityType.Deal -> DealDetailsScreen(event.activityId, event.outEventId)
                        ActivityType.NewDeal -> NewDealDetailsScreen(event.activityId, event.outEventId)
                        ActivityType.Custom -> CustomActivityDetailsScreen(event.activityId, event.outEventId)
                        ActivityType.Message -> MessageDetailsScreen(
                            event.nestedActivityId, event.outEventId,
                            event.contact, event.deal
                        )
                        ActivityType.Thread -> ThreadDetailsScreen(event.nestedActivityId, event.outEventId)
                        ActivityType.Note -> NoteDetailsScreen(
                            event.nestedActivityId, NoteType.Contact,
                            event.outEventId
                        )
                        // For deal notes the details screen gets dealId from the optional deal, so
                        // a null deal gives a null dealId.
                        ActivityType.DealNote -> NoteDetailsScreen(
                            noteId = event.nestedActivityId,
                            noteType = NoteType.NewDeal,
                            dealId = event.deal?.dealId,
                            outEventId = event.outEventId,
                            note = event.note
                        )
                        ActivityType.DealThread -> ThreadDetailsScreen(event.nestedActivityId, event.outEventId)
                        else -> DefaultScreen
                    }
                )
            }
            is InteractionsNavigationEvent.EditActivityClicked -> {
                // Edits from interactions pass no screenUidToNavigateBack, unlike the contact and
                // new deal edit switches. DealNote edits are allowed here, with dealId,
                // NoteType.NewDeal and the note itself.
                router.navigateTo(
                    when (event.activityType) {
                        ActivityType.Event ->
                            AddEditEventScreen(ScreenType.Edit, event.activityId, outEventId = event.outEventId)
                        ActivityType.Task ->
                            AddEditTaskScreen(ScreenType.Edit, event.activityId, outEventId = event.outEventId)
                        ActivityType.Call ->
                            AddEditCallScreen(ScreenType.Edit, event.activityId, outEventId = event.outEventId)
                        ActivityType.Deal ->
                            AddEditDealScreen(ScreenType.Edit, event.activityId, outEventId = event.outEventId)
                        ActivityType.NewDeal ->
                            AddEditNewDealScreen(ScreenType.Edit, event.activityId, outEventId = event.outEventId)
                        ActivityType.Custom ->
                            AddEditCustomActivityScreen(ScreenType.Edit, event.activityId, outEventId = event.outEventId)
                        ActivityType.Note -> AddEditNoteScreen(
                            ScreenType.Edit, event.nestedActivityId,
                            outEventId = event.outEventId
                        )
                        ActivityType.DealNote -> AddEditNoteScreen(
                            type = ScreenType.Edit,
                            noteId = event.nestedActivityId,
                            dealId = event.deal?.dealId,
                            noteType = NoteType.NewDeal,
                            note = event.note,
                            outEventId = event.outEventId
                        )
                        else -> DefaultScreen
                    }
                )
            }
            is InteractionsNavigationEvent.ReplyMessageClicked -> {
                // Message actions from interactions open the shared web form with the matching
                // messageActionType.
                router.navigateTo(
                    MessageWebFormScreen(
                        messageId = event.messageId,
                        messageActionType = MessageActionType.Reply
                    )
                )
            }
            is InteractionsNavigationEvent.ReplyAllMessageClicked -> {
                router.navigateTo(
                    MessageWebFormScreen(
                        messageId = event.messageId,
                        messageActionType = MessageActionType.ReplyAll
                    )
                )
            }
            is InteractionsNavigationEvent.ForwardMessageClicked -> {
                router.navigateTo(
                    MessageWebFormScreen(
                        messageId = event.messageId,
                        messageActionType = MessageActionType.Forward
                    )
                )
            }
            is InteractionsNavigationEvent.AddTaskClicked -> router.navigateTo(
                AddEditTaskScreen(
                    type = ScreenType.Add,
                    relatedContacts = event.contact?.let { contact -> listOf(RelatedContactEntity(contact)) }
                        ?: emptyList(),
                    relatedNewDeals = when (val dealEntity = event.dealEntity) {
                        is NewDealEntity -> listOf(dealEntity)
                        else -> emptyList()
                    },
                    description = event.description,
                    outEventId = event.outEventId,
                    screenUidToNavigateBack = event.outEventId
                )
            )
            // Details screens share one shape: back exits, EditClicked replaces the details screen
            // with its editor with lifecycleEnabled set and screenUidToNavigateBack taken from the
            // event's inEventId rather than its outEventId, and contact or deal links push new
            // screens. The deal links pass only activityId.
            TaskDetailsNavigationEvent.BackClicked -> router.exit()
            is TaskDetailsNavigationEvent.EditClicked -> router.replaceScreen(
                AddEditTaskScreen(
                    ScreenType.Edit, event.activityId, lifecycleEnabled = true,
                    outEventId = event.outEventId, screenUidToNavigateBack = event.inEventId
                )
            )
            is TaskDetailsNavigationEvent.ShowContactClicked -> router.navigateTo(
                ContactScreen(
                    event.contactId, outEventId = event.outEventId
                )
            )
            is TaskDetailsNavigationEvent.ShowDealClicked -> router.navigateTo(
                DealDetailsScreen(
                    event.activityId
                )
            )
            is TaskDetailsNavigationEvent.ShowNewDealClicked -> router.navigateTo(
                NewDealDetailsScreen(
                    event.activityId
                )
            )
            // Custom activity details follow the task details shape, with the custom activity
            // editor as the edit target.
            CustomActivityDetailsNavigationEvent.BackClicked -> router.exit()
            is CustomActivityDetailsNavigationEvent.EditClicked -> router.replaceScreen(
                AddEditCustomActivityScreen(
                    ScreenType.Edit, event.activityId, lifecycleEnabled = true,
                    outEventId = event.outEventId, screenUidToNavigateBack = event.inEventId
                )
            )
            is CustomActivityDetailsNavigationEvent.ShowContactClicked -> router.navigateTo(
                ContactScreen(
                    event.contactId, outEventId = event.outEventId
                )
            )
            is CustomActivityDetailsNavigationEvent.ShowDealClicked -> router.navigateTo(
                DealDetailsScreen(
                    event.activityId
                )
            )
            is CustomActivityDetailsNavigationEvent.ShowNewDealClicked -> router.navigateTo(
                NewDealDetailsScreen(
                    event.activityId
                )
            )
            // Besides the shared shape, event details can push a live profile by email, a
            // follow-up task due Tomorrow prefilled with the event's contacts and name, and the
            // meeting notes in the note editor as NoteType.Event.
            EventDetailsNavigationEvent.BackClicked -> router.exit()
            is EventDetailsNavigationEvent.EditClicked -> router.replaceScreen(
                AddEditEventScreen(
                    ScreenType.Edit, event.activityId, lifecycleEnabled = true,
                    outEventId = event.outEventId, screenUidToNavigateBack = event.inEventId
                )
            )
            is EventDetailsNavigationEvent.ShowContactClicked -> router.navigateTo(
                ContactScreen(
                    event.contactId, outEventId = event.outEventId
                )
            )
            is EventDetailsNavigationEvent.ShowLiveProfileClicked -> router.navigateTo(
                LiveProfileScreen(
                    email = event.email,
                    outEventId = event.outEventId
                )
            )
            is EventDetailsNavigationEvent.CreateFollowUpClicked -> router.navigateTo(
                AddEditTaskScreen(
                    type = ScreenType.Add,
                    dueDateType = DueDateType.Tomorrow,
                    relatedContacts = event.contacts,
                    name = event.name,
                    outEventId = event.outEventId
                )

            )
            is EventDetailsNavigationEvent.ShowMeetingNotesClicked -> router.navigateTo(
                AddEditNoteScreen(
                    ScreenType.Edit,
                    note = event.meetingNotes,
                    noteType = NoteType.Event,
                    outEventId = event.outEventId
                )
            )
            is EventDetailsNavigationEvent.ShowDealClicked -> router.navigateTo(
                DealDetailsScreen(
                    event.activityId
                )
            )
            is EventDetailsNavigationEvent.ShowNewDealClicked -> router.navigateTo(
                NewDealDetailsScreen(
                    event.activityId
                )
            )
            // Call details' LogCallClicked passes event.contact as relatedContact as it is,
            // without the RelatedContactEntity wrapping that the other call-logging branches use,
            // and passes no outEventId.
            CallDetailsNavigationEvent.BackClicked -> router.exit()
            is CallDetailsNavigationEvent.EditClicked -> router.replaceScreen(
                AddEditCallScreen(
                    ScreenType.Edit, event.activityId, lifecycleEnabled = true,
                    outEventId = event.outEventId, screenUidToNavigateBack = event.inEventId
                )
            )
            is CallDetailsNavigationEvent.ShowContactClicked -> router.navigateTo(
                ContactScreen(
                    event.contactId, outEventId = event.outEventId
                )
            )
            is CallDetailsNavigationEvent.LogCallClicked -> router.navigateTo(
                AddEditCallScreen(
                    ScreenType.Add, relatedContact = event.contact, phoneNumber = event.phoneNumber
                )
            )
            is CallDetailsNavigationEvent.ShowDealClicked -> router.navigateTo(
                DealDetailsScreen(
                    event.activityId
                )
            )
            is CallDetailsNavigationEvent.ShowNewDealClicked -> router.navigateTo(
                NewDealDetailsScreen(
                    event.activityId
                )
            )
            // Deal details' add actions all set lifecycleEnabled and put the deal in relatedDeals,
            // and the note uses NoteType.Deal. New deal details use relatedNewDeals and
            // NoteType.NewDeal instead and set lifecycleEnabled only on edit.
            DealDetailsNavigationEvent.BackClicked -> router.exit()
            is DealDetailsNavigationEvent.EditClicked -> router.replaceScreen(
                AddEditDealScreen(
                    ScreenType.Edit, event.activityId, lifecycleEnabled = true,
                    outEventId = event.outEventId, screenUidToNavigateBack = event.inEventId
                )
            )
            is DealDetailsNavigationEvent.ShowContactClicked -> router.navigateTo(
                ContactScreen(
                    event.contactId, outEventId = event.outEventId
                )
            )
            is DealDetailsNavigationEvent.AddNoteClicked -> router.navigateTo(
                AddEditNoteScreen(
                    ScreenType.Add,
                    dealId = event.deal.dealId,
                    noteType = NoteType.Deal,
                    lifecycleEnabled = true,
                    outEventId = event.outEventId,
                    screenUidToNavigateBack = event.outEventId
                )
            )
            is DealDetailsNavigationEvent.AddTaskClicked -> router.navigateTo(
                AddEditTaskScreen(
                    type = ScreenType.Add,
                    relatedDeals = listOf(event.deal),
                    lifecycleEnabled = true,
                    description = event.description,
                    isCompleted = event.isCompleted,
                    outEventId = event.outEventId,
                    screenUidToNavigateBack = event.outEventId
                )
            )
            is DealDetailsNavigationEvent.AddEventClicked -> router.navigateTo(
                AddEditEventScreen(
                    ScreenType.Add,
                    relatedDeals = listOf(event.deal),
                    lifecycleEnabled = true,
                    outEventId = event.outEventId,
                    screenUidToNavigateBack = event.outEventId
                )
            )
            is DealDetailsNavigationEvent.AddCallClicked -> router.navigateTo(
                AddEditCallScreen(
                    ScreenType.Add,
                    relatedDeals = listOf(event.deal),
                    lifecycleEnabled = true,
                    outEventId = event.outEventId,
                    screenUidToNavigateBack = event.outEventId
                )
            )
            is DealDetailsNavigationEvent.AddCustomActivityClicked -> router.navigateTo(
                AddEditCustomActivityScreen(
                    ScreenType.Add,
                    typeId = event.typeId,
                    relatedDeals = listOf(event.deal),
                    isCompleted = event.isCompleted,
                    lifecycleEnabled = true,
                    outEventId = event.outEventId,
                    screenUidToNavigateBack = event.outEventId
                )
            )
            is DealDetailsNavigationEvent.AddMessageClicked -> router.navigateTo(
                MessageWebFormScreen()
            )
            // New deal details add tags, related contact notes, a related contact picker, show and
            // edit activity switches, interactions, data fields and the change log to the shared
            // details shape.
            NewDealDetailsNavigationEvent.BackClicked -> router.exit()
            is NewDealDetailsNavigationEvent.EditClicked -> router.replaceScreen(
                AddEditNewDealScreen(
                    ScreenType.Edit,
                    event.activityId,
                    lifecycleEnabled = true,
                    outEventId = event.outEventId,
                    screenUidToNavigateBack = event.inEventId
                )
            )
            is NewDealDetailsNavigationEvent.ShowContactClicked -> router.navigateTo(
                ContactScreen(
                    event.contactId, outEventId = event.outEventId
                )
            )
            is NewDealDetailsNavigationEvent.AddNoteClicked -> router.navigateTo(
                AddEditNoteScreen(
                    type = ScreenType.Add,
                    dealId = event.deal.dealId,
                    noteType = NoteType.NewDeal,
                    outEventId = event.outEventId,
                    screenUidToNavigateBack = event.outEventId
                )
            )
            is NewDealDetailsNavigationEvent.AddTaskClicked -> router.navigateTo(
                AddEditTaskScreen(
                    type = ScreenType.Add,
                    relatedNewDeals = listOf(event.deal),
                    description = event.description,
                    isCompleted = event.isCompleted,
                    outEventId = event.outEventId,
                    screenUidToNavigateBack = event.outEventId
                )
            )
            is NewDealDetailsNavigationEvent.AddEventClicked -> router.navigateTo(
                AddEditEventScreen(
                    type = ScreenType.Add,
                    relatedNewDeals = listOf(event.deal),
                    outEventId = event.outEventId,
                    screenUidToNavigateBack = event.outEventId
                )
            )
            is NewDealDetailsNavigationEvent.AddCallClicked -> router.navigateTo(
                AddEditCallScreen(
                    type = ScreenType.Add,
                    relatedNewDeals = listOf(event.deal),
                    phoneNumber = event.phoneNumber,
                    outEventId = event.outEventId,
                    screenUidToNavigateBack = event.outEventId
                )
            )
            is NewDealDetailsNavigationEvent.AddCustomActivityClicked -> router.navigateTo(
                AddEditCustomActivityScreen(
                    type = ScreenType.Add,
                    typeId = event.typeId,
                    relatedNewDeals = listOf(event.deal),
                    isCompleted = event.isCompleted,
                    outEventId = event.outEventId,
                    screenUidToNavigateBack = event.outEventId
                )
            )
            is NewDealDetailsNavigationEvent.AddMessageClicked -> router.navigateTo(
                MessageWebFormScreen()
            )
            is NewDealDetailsNavigationEvent.EditTagsClicked -> router.navigateTo(
                ChooseTagsScreen(
                    tags = event.tags,
                    outEventId = event.outEventId
                )
            )
            is NewDealDetailsNavigationEvent.ShowRelatedContactNoteClicked -> router.navigateTo(
                AddEditNoteScreen(
                    type = ScreenType.Edit,
                    relatedContact = event.contact.relatedContact,
                    note = event.contact.note,
                    noteType = NoteType.RelatedContact,
                    outEventId = event.outEventId
                )
            )
            is NewDealDetailsNavigationEvent.AddRelatedContactClicked -> router.navigateTo(
                ChooseContactsScreen(
                    contacts = event.relatedContacts,
                    selectionType = SelectionType.Multiple,
                    maximumAllowed = true,
                    outEventId = event.outEventId
                )
            )
            is NewDealDetailsNavigationEvent.ShowActivityClicked -> {
                // The new deal's timeline uses the same id split. Message details get the deal
                // with an explicit null contact, and MessageDetailsScreen receives the emitting
                // screen's outEventId as its inEventId.
                router.navigateTo(
                    when (event.activityType) {
                        ActivityType.Event -> EventDetailsScreen(event.activityId, event.outEventId)
                        ActivityType.Task -> TaskDetailsScreen(event.activityId, event.outEventId)
                        ActivityType.Call -> CallDetailsScreen(event.activityId, event.outEventId)
                        ActivityType.Deal -> DealDetailsScreen(event.activityId, event.outEventId)
                        ActivityType.NewDeal -> NewDealDetailsScreen(event.activityId, event.outEventId)
                        ActivityType.Custom -> CustomActivityDetailsScreen(event.activityId, event.outEventId)
                        ActivityType.Message -> MessageDetailsScreen(
                            messageId = event.nestedActivityId,
                            inEventId = event.outEventId,
                            contact = null,
                            deal = event.deal
                        )
                        ActivityType.Thread -> ThreadDetailsScreen(event.nestedActivityId, event.outEventId)
                        ActivityType.Note -> NoteDetailsScreen(
                            event.nestedActivityId, NoteType.Contact,
                            event.outEventId
                        )
                        ActivityType.DealNote -> NoteDetailsScreen(
                            noteId = event.nestedActivityId,
                            noteType = NoteType.NewDeal,
                            dealId = event.deal?.dealId,
                            outEventId = event.outEventId,
                            note = event.note
                        )
                        ActivityType.DealThread -> ThreadDetailsScreen(event.nestedActivityId, event.outEventId)
                        else -> DefaultScreen
                    }
                )
            }
            is NewDealDetailsNavigationEvent.EditActivityClicked -> {
                // Every editor opened from the new deal timeline gets outEventId as
                // screenUidToNavigateBack, except the DealNote editor, which instead gets dealId,
                // NoteType.NewDeal and the note.
                router.navigateTo(
                    when (event.activityType) {
                        ActivityType.Event -> AddEditEventScreen(
                            type = ScreenType.Edit,
                            activityId = event.activityId,
                            outEventId = event.outEventId,
                            screenUidToNavigateBack = event.outEventId
                        )
                        ActivityType.Task -> AddEditTaskScreen(
                            type = ScreenType.Edit,
                            activityId = event.activityId,
                            outEventId = event.outEventId,
                            screenUidToNavigateBack = event.outEventId
                        )
                        ActivityType.Call -> AddEditCallScreen(
                            type = ScreenType.Edit,
                            activityId = event.activityId,
                            outEventId = event.outEventId,
                            screenUidToNavigateBack = event.outEventId
                        )
                        ActivityType.Deal -> AddEditDealScreen(
                            type = ScreenType.Edit,
                            activityId = event.activityId,
                            outEventId = event.outEventId,
                            screenUidToNavigateBack = event.outEventId
                        )
                        ActivityType.NewDeal -> AddEditNewDealScreen(
                            type = ScreenType.Edit,
                            activityId = event.activityId,
                            outEventId = event.outEventId,
                            screenUidToNavigateBack = event.outEventId
                        )
                        ActivityType.Custom -> AddEditCustomActivityScreen(
                            type = ScreenType.Edit,
                            activityId = event.activityId,
                            outEventId = event.outEventId,
                            screenUidToNavigateBack = event.outEventId
                        )
                        ActivityType.Note -> AddEditNoteScreen(
                            type = ScreenType.Edit,
                            noteId = event.nestedActivityId,
                            outEventId = event.outEventId,
                            screenUidToNavigateBack = event.outEventId
                        )
                        ActivityType.DealNote -> AddEditNoteScreen(
                            type = ScreenType.Edit,
                            noteId = event.nestedActivityId,
                            dealId = event.deal?.dealId,
                            noteType = NoteType.NewDeal,
                            note = event.note,
                            outEventId = event.outEventId
                        )
                        else -> DefaultScreen
                    }
                )
            }
            is NewDealDetailsNavigationEvent.InteractionsClicked -> router.navigateTo(
                InteractionsScreen(
                    deal = event.deal,
                    parentOutEventId = event.outEventId
                )
            )
            is NewDealDetailsNavigationEvent.DataFieldsClicked -> router.navigateTo(
                DealDataFieldsScreen(
                    activityId = event.activityId,
                    outEventId = event.outEventId
                )
            )
            is NewDealDetailsNavigationEvent.ChangeLogClicked -> router.navigateTo(
                ChangeLogScreen(
                    activityId = event.activityId,
                    dealId = event.deal.dealId
                )
            )
            // Data fields open a separate editor keyed by the same activityId; both back and save
            // in that editor only exit.
            DealDataFieldsNavigationEvent.BackClicked -> router.exit()
            is DealDataFieldsNavigationEvent.EditFieldsClicked -> router.navigateTo(
                EditDealDataFieldsScreen(
                    activityId = event.activityId,
                    outEventId = event.outEventId
                )
            )
            EditDealDataFieldsNavigationEvent.BackClicked -> router.exit()
            EditDealDataFieldsNavigationEvent.SaveFieldsClicked -> router.exit()
            // Note details' EditClicked forwards noteType, dealId and the note object, with
            // inEventId as screenUidToNavigateBack and lifecycleEnabled set.
            NoteDetailsNavigationEvent.BackClicked -> router.exit()
            is NoteDetailsNavigationEvent.EditClicked -> router.replaceScreen(
                AddEditNoteScreen(
                    type = ScreenType.Edit,
                    noteId = event.noteId,
                    noteType = event.noteType,
                    dealId = event.dealId,
                    note = event.note,
                    lifecycleEnabled = true,
                    outEventId = event.outEventId,
                    screenUidToNavigateBack = event.inEventId
                )
            )
            is NoteDetailsNavigationEvent.ShowContactClicked -> router.navigateTo(
                ContactScreen(
                    event.contactId, outEventId = event.outEventId
                )
            )
            // Deleting a message exits just as back does.
            MessageDetailsNavigationEvent.BackClicked -> router.exit()
            MessageDetailsNavigationEvent.DeleteMessageClicked -> router.exit()
            is MessageDetailsNavigationEvent.ReplyMessageClicked -> router.navigateTo(
                MessageWebFormScreen(
                    messageId = event.messageId,
                    messageActionType = MessageActionType.Reply
                )
            )
            is MessageDetailsNavigationEvent.ReplyAllMessageClicked -> router.navigateTo(
                MessageWebFormScreen(
                    messageId = event.messageId,
                    messageActionType = MessageActionType.ReplyAll
                )
            )
            is MessageDetailsNavigationEvent.ForwardMessageClicked -> router.navigateTo(
                MessageWebFormScreen(
                    messageId = event.messageId,
                    messageActionType = MessageActionType.Forward
                )
            )
            is MessageDetailsNavigationEvent.AddTaskClicked -> router.navigateTo(
                AddEditTaskScreen(
                    type = ScreenType.Add,
                    relatedContacts = event.contact?.let { contact -> listOf(RelatedContactEntity(contact)) }
                        ?: emptyList(),
                    relatedNewDeals = event.deal?.let { deal -> listOf(deal) } ?: emptyList(),
                    description = event.description
                )
            )
            // Thread details exit on back and on delete; a message in the thread opens
            // MessageDetailsScreen by id with the thread's outEventId.
            ThreadDetailsNavigationEvent.BackClicked -> router.exit()
            ThreadDetailsNavigationEvent.DeleteThreadClicked -> router.exit()
            is ThreadDetailsNavigationEvent.ShowMessageClicked -> {
                router.navigateTo(
                    MessageDetailsScreen(
                        event.message.messageId,
                        event.outEventId
                    )
                )
            }
            is ThreadDetailsNavigationEvent.ReplyMessageClicked -> {
                router.navigateTo(
                    MessageWebFormScreen(
                        messageId = event.messageId,
                        messageActionType = MessageActionType.Reply
                    )
                )
            }
            is ThreadDetailsNavigationEvent.ReplyAllMessageClicked -> {
                router.navigateTo(
                    MessageWebFormScreen(
                        messageId = event.messageId,
                        messageActionType = MessageActionType.ReplyAll
                    )
                )
            }
            is ThreadDetailsNavigationEvent.ForwardMessageClicked -> {
                router.navigateTo(
                    MessageWebFormScreen(
                        messageId = event.messageId,
                        messageActionType = MessageActionType.Forward
                    )
                )
            }
            is ThreadDetailsNavigationEvent.AddTaskClicked -> {
                // A task added from a thread carries only the description, with no related
                // contact, deal or event id.
                router.navigateTo(
                    AddEditTaskScreen(
                        type = ScreenType.Add,
                        description = event.description
                    )
                )
            }
            // The contact editor takes its arguments positionally here: ScreenType.Edit,
            // recordType, selectedTabId, contact. The workflows branch uses the same order with
            // workflowFieldsTabId in third place.
            ContactDataFieldsNavigationEvent.BackClicked -> router.exit()
            is ContactDataFieldsNavigationEvent.EditContactClicked -> router.navigateTo(
                AddEditContactScreen(
                    ScreenType.Edit,
                    event.contact.recordType,
                    event.selectedTabId,
                    event.contact,
                    outEventId = event.outEventId
                )
            )
            is ContactDataPageNavigationEvent.ShowCompanyClicked -> {
                // A company opened from a data page gets a fixed empty outEventId rather than an
                // id taken from the event.
                router.navigateTo(ContactScreen(event.contactId, outEventId = ""))
            }
            is ContactDataPageNavigationEvent.SendEmailClicked -> {
                // Email and call actions on a data page open the same targets as the contact and
                // company info screens, without event ids.
                router.navigateTo(MessageWebFormScreen(receivers = listOf(ParticipantEntity(event.email))))
            }
            is ContactDataPageNavigationEvent.LogCallClicked -> {
                router.navigateTo(
                    AddEditCallScreen(
                        type = ScreenType.Add,
                        relatedContact = RelatedContactEntity(event.contact),
                        phoneNumber = event.phoneNumber
                    )
                )
            }
            // The contact editor exits on back and on save.
            AddEditContactNavigationEvent.BackClicked -> router.exit()
            AddEditContactNavigationEvent.ContactSaved -> router.exit()
            // Live profile events: back exits, email and call open their editors, and contact
            // events replace the profile with ContactScreen.
            LiveProfileNavigationEvent.BackClicked -> {
                router.exit()
            }
            is LiveProfileNavigationEvent.SendEmailClicked -> {
                router.navigateTo(
                    MessageWebFormScreen(
                        receivers = listOf(ParticipantEntity(event.email))
                    )
                )
            }
            is LiveProfileNavigationEvent.LogCallClicked -> {
                // A call from a live profile carries only the phone number, with no related
                // contact.
                router.navigateTo(
                    AddEditCallScreen(
                        type = ScreenType.Add,
                        phoneNumber = event.phoneNumber
                    )
                )
            }
            is LiveProfileNavigationEvent.ContactCreated -> {
                // A contact just created from a live profile replaces the profile and sets
                // isReplacing; ContactShown makes the same replacement without the flag.
                router.replaceScreen(
                    ContactScreen(
                        contactId = event.contact.id,
                        isReplacing = true
                    )
                )
            }
            is LiveProfileNavigationEvent.ContactShown -> {
                router.replaceScreen(
                    ContactScreen(
                        contactId = event.contact.id
                    )
                )
            }
            is LiveProfileNavigationEvent.EditContactShown -> {
                // EditContactShown opens the contact editor with ScreenType.Custom and
                // ContactType.Person and passes the event's dossier.
                router.navigateTo(
                    AddEditContactScreen(
                        ScreenType.Custom,
                        ContactType.Person,
                        dossier = event.dossier,
                        outEventId = event.outEventId
                    )
                )
            }
            // Files and workflows screens exit on back.
            FilesNavigationEvent.BackClicked -> router.exit()
            WorkflowsNavigationEvent.BackClicked -> router.exit()
            is WorkflowsNavigationEvent.ConvertWorkflowToDealClicked -> {
                // Converting a workflow from the workflows screen opens the same deal editor, with
                // workflowEnabled, as the contact screen's conversion.
                router.navigateTo(
                    AddEditDealScreen(
                        type = ScreenType.Add,
                        relatedContact = RelatedContactEntity(event.contact),
                        workflowEnabled = true,
                        outEventId = event.outEventId
                    )
                )
            }
            is WorkflowsNavigationEvent.EditWorkflowFieldsClicked -> {
                // Workflow fields are edited in the contact editor, opened on the tab named by
                // workflowFieldsTabId.
                router.navigateTo(
                    AddEditContactScreen(
                        ScreenType.Edit,
                        event.contact.recordType,
                        event.workflowFieldsTabId,
                        event.contact,
                        outEventId = event.outEventId
                    )
                )
            }
            // Back from the deals board is a plain exit.
            DealsNavigationEvent.BackClicked -> router.exit()
            is DealsNavigationEvent.AddNewDealToStageClicked -> {
                // A stage add opens AddEditDealScreen, while AddNewDealToNewStageClicked below
                // opens AddEditNewDealScreen; both pass the pipeline and stage from the event.
                router.navigateTo(
                    AddEditDealScreen(
                        type = ScreenType.Add,
                        pipeline = event.pipeline,
                        stage = event.stage,
                        outEventId = event.outEventId
                    )
                )
            }
            is DealsNavigationEvent.AddNewDealToNewStageClicked -> {
                router.navigateTo(
                    AddEditNewDealScreen(
                        type = ScreenType.Add,
                        pipeline = event.pipeline,
                        stage = event.stage,
                        outEventId = event.outEventId
                    )
                )
            }
            is DealsNavigationEvent.ShowDealsFilterClicked -> {
                router.navigateTo(
                    DealsFilterScreen(
                        filter = event.filter,
                        outEventId = event.outEventId
                    )
                )
            }
            is DealsNavigationEvent.ShowAllDealsByStageClicked -> {
                // The two stage types expose their fields differently, id and label here and
                // stageId and name below, and both feed FilteredDealsScreen's pipelineId and
                // pipelineStageName.
                router.navigateTo(
                    FilteredDealsScreen(
                        pipelineId = event.stage.id,
                        pipelineStageName = event.stage.label,
                        filter = event.filter,
                        outEventId = event.outEventId
                    )
                )
            }
            is DealsNavigationEvent.ShowAllDealsByNewStageClicked -> {
                router.navigateTo(
                    FilteredDealsScreen(
                        pipelineId = event.stage.stageId,
                        pipelineStageName = event.stage.name,
                        filter = event.filter,
                        outEventId = event.outEventId
                    )
                )
            }
            is DealsNavigationEvent.ShowDealClicked -> {
                // Deal cards open their details by the deal's activityId with the board's
                // outEventId.
                router.navigateTo(
                    DealDetailsScreen(
                        activityId = event.deal.activityId,
                        outEventId = event.outEventId
                    )
                )
            }
            is DealsNavigationEvent.ShowNewDealClicked -> {
                router.navigateTo(
                    NewDealDetailsScreen(
                        activityId = event.deal.activityId,
                        outEventId = event.outEventId
                    )
                )
            }
            // Back from the deals filter is a plain exit.
            DealsFilterNavigationEvent.BackClicked -> router.exit()
            is DealsFilterNavigationEvent.ChooseAssignedToClicked -> {
                // A null users value becomes an empty list, so the picker opens with no users
                // passed.
                router.navigateTo(
                    ChooseUsersScreen(
                        users = event.users ?: emptyList(),
                        selectionType = SelectionType.Multiple,
                        maximumAllowed = true,
                        outEventId = event.outEventId
                    )
                )
            }
            is DealsFilterNavigationEvent.ChooseTagsClicked -> {
                router.navigateTo(
                    ChooseTagsScreen(
                        tags = event.tags,
                        outEventId = event.outEventId
                    )
                )
            }
            // Filtered deals mirror the board's show actions and exit on back.
            FilteredDealsNavigationEvent.BackClicked -> router.exit()
            is FilteredDealsNavigationEvent.ShowDealClicked -> {
                router.navigateTo(
                    DealDetailsScreen(
                        activityId = event.deal.activityId,
                        outEventId = event.outEventId
                    )
                )
            }
            is FilteredDealsNavigationEvent.ShowNewDealClicked -> {
                router.navigateTo(
                    NewDealDetailsScreen(
                        activityId = event.deal.activityId,
                        outEventId = event.outEventId
                    )
                )
            }
            // The tasks host exits on back, opens the task editor in add mode, and opens the tasks
            // filter with only its outEventId.
            TasksHostNavigationEvent.BackClicked -> router.exit()
            is TasksHostNavigationEvent.AddNewTaskClicked -> {
                router.navigateTo(
                    AddEditTaskScreen(
                        type = ScreenType.Add,
                        outEventId = event.outEventId
                    )
                )
            }
            is TasksHostNavigationEvent.ShowFilterClicked -> {
                router.navigateTo(
                    TasksFilterScreen(
                        outEventId = event.outEventId
                    )
                )
            }
            is TasksNavigationEvent.ShowAllTasksByGroupClicked -> {
                // A task group opens the filtered list with the task type, group type and current
                // filter.
                router.navigateTo(
                    FilteredTasksScreen(
                        taskType = event.taskType,
                        taskGroupType = event.groupType,
                        filter = event.filter,
                        outEventId = event.outEventId
                    )
                )
            }
            is TasksNavigationEvent.ShowTaskClicked -> {
                router.navigateTo(
                    TaskDetailsScreen(
                        activityId = event.task.activityId,
                        outEventId = event.outEventId
                    )
                )
            }
            // The tasks filter wraps its single user in a one-element list and opens the picker in
            // Single mode.
            TasksFilterNavigationEvent.BackClicked -> router.exit()
            is TasksFilterNavigationEvent.ChooseAssignedToClicked -> {
                router.navigateTo(
                    ChooseUsersScreen(
                        users = listOf(event.user),
                        selectionType = SelectionType.Single,
                        outEventId = event.outEventId
                    )
                )
            }
            is TasksFilterNavigationEvent.ChooseTaggedWithClicked -> {
                router.navigateTo(
                    ChooseTagsScreen(
                        tags = event.tags,
                        outEventId = event.outEventId
                    )
                )
            }
            // Filtered tasks exit on back and open task details by the task's activityId.
            FilteredTasksNavigationEvent.BackClicked -> router.exit()
            is FilteredTasksNavigationEvent.ShowTaskClicked -> {
                router.navigateTo(
                    TaskDetailsScreen(
                        activityId = event.task.activityId,
                        outEventId = event.outEventId
                    )
                )
            }
            // MoreFeatures destinations are pushed with navigateTo and isMoreScreenDestination set
            // to true, unlike the main tab events, which make the same screens root.
            MoreFeaturesNavigationEvent.AgendaShown -> {
                router.navigateTo(AgendaScreen(isMoreScreenDestination = true))
            }
            MoreFeaturesNavigationEvent.WorkflowLeadsShown -> {
                router.navigateTo(ChoosePipelineScreen(isMoreScreenDestination = true))
            }
            MoreFeaturesNavigationEvent.ContactsShown -> {
                router.navigateTo(ContactsScreen(isMoreScreenDestination = true))
            }
            MoreFeaturesNavigationEvent.DealsShown -> {
                router.navigateTo(ChooseDealPipelineScreen(
                    type = ChoosePipelineType.FilterDeals,
                    isMoreScreenDestination = true
                ))
            }
            is MoreFeaturesNavigationEvent.WebformsClicked -> {
                router.navigateTo(WebformsScreen(isMoreScreenDestination = true))
            }
            is MoreFeaturesNavigationEvent.TasksClicked -> {
                router.navigateTo(TasksScreen(isMoreScreenDestination = true))
            }
            MoreFeaturesNavigationEvent.EmailTrackingClicked -> {
                router.navigateTo(EmailTrackingScreen(isMoreScreenDestination = true))
            }
            MoreFeaturesNavigationEvent.SettingsClicked -> {
                router.navigateTo(SettingsScreen(isMoreScreenDestination = true))
            }
            // Logging out makes the sign-in screen the new root, the same call as
            // MainNavigationEvent.SignInShown.
            MoreFeaturesNavigationEvent.UserLoggedOut -> {
                router.newRootScreen(SignInScreen)
            }
            MoreFeaturesNavigationEvent.EditMoreFeaturesClicked -> {
                // EditMoreFeaturesScreen is pushed; its back and save both exit.
                router.navigateTo(EditMoreFeaturesScreen)
            }
            EditMoreFeaturesNavigationEvent.BackClicked -> router.exit()
            EditMoreFeaturesNavigationEvent.SaveClicked -> router.exit()
            // Back from email tracking is a plain exit.
            EmailTrackingNavigationEvent.BackClicked -> router.exit()
            is EmailTrackingNavigationEvent.MessageTrackingClicked -> {
                router.navigateTo(
                    TrackingHistoryScreen(
                        messageId = event.messageId,
                        trackedId = event.trackedId,
                        messageSubject = event.messageSubject,
                        outEventId = event.outEventId
                    )
                )
            }
            is EmailTrackingNavigationEvent.MessageShown -> {
                // The tracking screen's outEventId is given to message details as its inEventId,
                // the same hand-off the new deal message case uses.
                router.navigateTo(
                    MessageDetailsScreen(
                        messageId = event.messageId,
                        inEventId = event.outEventId
                    )
                )
            }
            // Tracking history exits on back and opens a message with the event's contact but no
            // event id.
            TrackingHistoryNavigationEvent.BackClicked -> router.exit()
            is TrackingHistoryNavigationEvent.ShowMessageClicked -> {
                router.navigateTo(
                    MessageDetailsScreen(
                        event.message.messageId,
                        contact = event.contact
                    )
                )
            }
            // Settings exit on back and push the import screen, whose back also exits.
            SettingsNavigationEvent.BackClicked -> {
                router.exit()
            }
            SettingsNavigationEvent.ImportContactsClicked -> {
                router.navigateTo(ImportContactsScreen)
            }
            ImportContactsNavigationEvent.BackClicked -> {
                router.exit()
            }
            is ImportContactsNavigationEvent.ChooseTagsClicked -> {
                // Tags chosen for an import go to the shared tags picker with the import screen's
                // outEventId.
                router.navigateTo(
                    ChooseTagsScreen(
                        tags = event.tags,
                        outEventId = event.outEventId
                    )
                )
            }
            // Closing onboarding is a plain exit.
            OnboardingNavigationEvent.ScreenClosed -> router.exit()
            SignInNavigationEvent.SignUpClicked -> {
                router.navigateTo(SignUpScreen)
            }
            SignInNavigationEvent.ResetPasswordClicked -> {
                router.navigateTo(ResetPasswordScreen())
            }
            // After sign-in, and after sign-up below, the contacts list is pushed with navigateTo
            // rather than made a new root as in ContactsShown.
            SignInNavigationEvent.UserSignedIn -> {
                router.navigateTo(ContactsScreen())
            }
            SignInNavigationEvent.OnboardingShown -> {
                router.navigateTo(OnboardingScreen)
            }
            // From sign-up and from reset password, going to sign-in is an exit.
            SignUpNavigationEvent.SignInClicked -> {
                router.exit()
            }
            SignUpNavigationEvent.UserSignedUp -> {
                router.navigateTo(ContactsScreen())
            }
            ResetPasswordNavigationEvent.SignInClicked -> {
                router.exit()
            }
            // Closing the promotion screen is a plain exit.
            ShareViaPromotionNavigationEvent.ScreenClosed -> {
                router.exit()
            }
            // Workflow leads exit on back, open multi-select pickers for assignees and tags, and
            // open contact flows tied to the current pipelineId.
            WorkflowLeadsNavigationEvent.BackClicked -> router.exit()
            is WorkflowLeadsNavigationEvent.ChooseAssignedToClicked -> router.navigateTo(
                ChooseUsersScreen(
                    users = event.users,
                    selectionType = SelectionType.Multiple,
                    maximumAllowed = true,
                    outEventId = event.outEventId
                )
            )
            is WorkflowLeadsNavigationEvent.ChooseTagsClicked -> router.navigateTo(
                ChooseTagsScreen(
                    tags = event.tags,
                    outEventId = event.outEventId
                )
            )
            is WorkflowLeadsNavigationEvent.SelectExistingContactClicked -> {
                // Picking existing contacts for a pipeline passes no contacts list, only the
                // pipelineId and the Multiple selection mode.
                router.navigateTo(
                    ChooseContactsScreen(
                        selectionType = SelectionType.Multiple,
                        pipelineId = event.pipelineId,
                        outEventId = event.outEventId
                    )
                )
            }
            is WorkflowLeadsNavigationEvent.AddNewPersonClicked -> {
                // New people and companies open the contact editor in add mode with
                // initialPipelineId set from the event.
                router.navigateTo(
                    AddEditContactScreen(
                        type = ScreenType.Add,
                        contactType = ContactType.Person,
                        initialPipelineId = event.pipelineId,
                        outEventId = event.outEventId
                    )
                )
            }
            is WorkflowLeadsNavigationEvent.AddNewCompanyClicked -> {
                router.navigateTo(
                    AddEditContactScreen(
                        type = ScreenType.Add,
                        contactType = ContactType.Company,
                        initialPipelineId = event.pipelineId,
                        outEventId = event.outEventId
                    )
                )
            }
            is WorkflowLeadsNavigationEvent.ContactShown -> {
                // A lead's contact opens with its pipelineId, so ContactScreen is told which
                // pipeline it was reached from.
                router.navigateTo(
                    ContactScreen(
                        contactId = event.contact.id,
                        pipelineId = event.pipelineId,
                        outEventId = event.outEventId
                    )
                )
            }
            is ChangeLogNavigationEvent -> when (event) {
                // The change log has a single event, and it exits.
                ChangeLogNavigationEvent.BackClicked -> {
                    router.exit()
                }
            }
            // Webforms exit on back, and a webform opens its details with the responseId and
            // outEventId from the event.
            WebformsNavigationEvent.BackClicked -> router.exit()
            is WebformsNavigationEvent.WebformClicked -> router.navigateTo(
                WebformDetailsScreen(
                    webform = event.webform,
                    responseId = event.responseId,
                    outEventId = event.outEventId
                )
            )
            WebformDetailsNavigationEvent.BackClicked -> router.exit()
            is WebformDetailsNavigationEvent.WebformRespondClicked -> {
                // Responding opens the respond details screen with the webform, its responses, the
                // chosen respond and the outEventId.
                router.navigateTo(
                    WebformRespondDetailsScreen(
                        webform = event.webform,
                        responses = event.responses,
                        respond = event.respond,
                        outEventId = event.outEventId
                   )
                )
            }
            // The respond host exits on back, and a contact in a response opens ContactScreen by
            // id with no outEventId.
            WebformRespondHostNavigationEvent.BackClicked -> router.exit()
            is WebformRespondDetailsNavigationEvent.ContactClicked -> {
                router.navigateTo(
                    ContactScreen(
                        contactId = event.contact.id
                    )
                )
            }
        }
    }
}
