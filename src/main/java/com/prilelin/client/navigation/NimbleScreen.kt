/*
 * Defines every destination the app's Cicerone router can open. Each subclass of NimbleScreen
 * holds the arguments its destination needs, and its getFragment passes them to the matching
 * fragment's newInstance factory. A caller builds a screen and hands it to the router. The
 * fragment is created only when the navigator asks the screen for it, so the constructor values
 * are exactly what the fragment receives. Destinations without arguments are singleton objects and
 * the rest are classes; because the class is sealed, a `when` over NimbleScreen can be exhaustive.
 */
package com.prilelin.client.navigation

import androidx.fragment.app.Fragment
import com.prilelin.client.features.resetpassword.ResetPasswordFragment
import com.prilelin.client.domain.entities.ChoosePipelineType
import com.prilelin.client.domain.entities.ContactCompanyEntity
import com.prilelin.client.domain.entities.ContactEntity
import com.prilelin.client.domain.entities.ContactType
import com.prilelin.client.domain.entities.ContactsFilterEntity
import com.prilelin.client.domain.entities.ContactsPipelineEntity
import com.prilelin.client.domain.entities.DataFieldMemberEntity
import com.prilelin.client.domain.entities.DealEntity
import com.prilelin.client.domain.entities.DealStageEntity
import com.prilelin.client.domain.entities.DealsFilterEntity
import com.prilelin.client.domain.entities.DossierEntity
import com.prilelin.client.domain.entities.DueDateType
import com.prilelin.client.domain.entities.EventEntity
import com.prilelin.client.domain.entities.FieldEntity
import com.prilelin.client.domain.entities.MessageActionType
import com.prilelin.client.domain.entities.NewDealEntity
import com.prilelin.client.domain.entities.NewDealPipelineEntity
import com.prilelin.client.domain.entities.NewDealStageEntity
import com.prilelin.client.domain.entities.NoteType
import com.prilelin.client.domain.entities.NotificationType
import com.prilelin.client.domain.entities.ParticipantEntity
import com.prilelin.client.domain.entities.PipelineEntity
import com.prilelin.client.domain.entities.PrivacyEntity
import com.prilelin.client.domain.entities.RelatedContactEntity
import com.prilelin.client.domain.entities.ScreenType
import com.prilelin.client.domain.entities.SelectionType
import com.prilelin.client.domain.entities.TagEntity
import com.prilelin.client.domain.entities.TaskGroupType
import com.prilelin.client.domain.entities.TasksFilterEntity
import com.prilelin.client.domain.entities.UserEntity
import com.prilelin.client.domain.entities.UsersGroupEntity
import com.prilelin.client.domain.entities.WebformEntity
import com.prilelin.client.domain.entities.WebformResponseEntity
import com.prilelin.client.features.addeditcall.AddEditCallFragment
import com.prilelin.client.features.addeditcontact.AddEditContactFragment
import com.prilelin.client.features.addeditcustomactvity.AddEditCustomActivityFragment
import com.prilelin.client.features.addeditdeal.AddEditDealFragment
import com.prilelin.client.features.addeditevent.AddEditEventFragment
import com.prilelin.client.features.addeditnewdeal.AddEditNewDealFragment
import com.prilelin.client.features.addeditnote.AddEditNoteFragment
import com.prilelin.client.features.addedittags.AddEditTagsFragment
import com.prilelin.client.features.addedittask.AddEditTaskFragment
import com.prilelin.client.features.addmessage.AddMessageFragment
import com.prilelin.client.features.agenda.AgendaFragment
import com.prilelin.client.features.agenda.filter.AgendaFilterFragment
import com.prilelin.client.features.calldetails.CallDetailsFragment
import com.prilelin.client.features.changelog.ChangeLogFragment
import com.prilelin.client.features.choosecontacts.ChooseContactsFragment
import com.prilelin.client.features.choosedealpipeline.ChooseDealPipelineFragment
import com.prilelin.client.features.choosedeals.ChooseDealsFragment
import com.prilelin.client.features.choosegroups.ChooseGroupsFragment
import com.prilelin.client.features.choosepipeline.ChoosePipelineFragment
import com.prilelin.client.features.choosetags.ChooseTagsFragment
import com.prilelin.client.features.chooseusers.ChooseUsersFragment
import com.prilelin.client.features.companycontacts.CompanyContactsFragment
import com.prilelin.client.features.companyinfo.CompanyInfoFragment
import com.prilelin.client.features.contact.ContactFragment
import com.prilelin.client.features.contactbio.ContactBioFragment
import com.prilelin.client.features.contactdatafields.ContactDataFieldsFragment
import com.prilelin.client.features.contactprivacy.ContactPrivacyFragment
import com.prilelin.client.features.contactreminder.ContactReminderFragment
import com.prilelin.client.features.contacts.ContactsFragment
import com.prilelin.client.features.contacts.filter.ContactsFilterFragment
import com.prilelin.client.features.customactivitydetails.CustomActivityDetailsFragment
import com.prilelin.client.features.customeventrepetition.CustomEventRepetitionFragment
import com.prilelin.client.features.dealdatafields.DealDataFieldsFragment
import com.prilelin.client.features.dealdetails.DealDetailsFragment
import com.prilelin.client.features.deals.DealsFragment
import com.prilelin.client.features.deals.filter.DealsFilterFragment
import com.prilelin.client.features.deals.filtereddeals.FilteredDealsFragment
import com.prilelin.client.features.editdealdatafields.EditDealDataFieldsFragment
import com.prilelin.client.features.editmorefeatures.EditMoreFeaturesFragment
import com.prilelin.client.features.emailtracking.EmailTrackingFragment
import com.prilelin.client.features.eventdetails.EventDetailsFragment
import com.prilelin.client.features.files.FilesFragment
import com.prilelin.client.features.importcontacts.ImportContactsFragment
import com.prilelin.client.features.interactions.InteractionsHostFragment
import com.prilelin.client.features.liveprofile.LiveProfileFragment
import com.prilelin.client.features.messagedetails.MessageDetailsFragment
import com.prilelin.client.features.messagewebform.MessageWebFormFragment
import com.prilelin.client.features.morefeatures.MoreFeaturesFragment
import com.prilelin.client.features.newcontact.NewContactFragment
import com.prilelin.client.features.newdealdetails.NewDealDetailsFragment
import com.prilelin.client.features.notedetails.NoteDetailsFragment
import com.prilelin.client.features.notifications.NotificationsFragment
import com.prilelin.client.features.notifications.activity.ActivityNotificationsFragment
import com.prilelin.client.features.notifications.dailyalert.DailyAlertNotificationsFragment
import com.prilelin.client.features.notifications.task.TaskNotificationsFragment
import com.prilelin.client.features.onboarding.OnboardingFragment
import com.prilelin.client.features.settings.SettingsFragment
import com.prilelin.client.features.shareviapromotion.ShareViaPromotionFragment
import com.prilelin.client.features.signin.SignInFragment
import com.prilelin.client.features.signup.SignUpFragment
import com.prilelin.client.features.socialinfo.SocialInfoFragment
import com.prilelin.client.features.taskdetails.TaskDetailsFragment
import com.prilelin.client.features.tasks.TaskType
import com.prilelin.client.features.tasks.TasksHostFragment
import com.prilelin.client.features.tasks.filter.TasksFilterFragment
import com.prilelin.client.features.tasks.filteredtasks.FilteredTasksFragment
import com.prilelin.client.features.threaddetails.ThreadDetailsFragment
import com.prilelin.client.features.trackinghistory.TrackingHistoryFragment
import com.prilelin.client.features.webformdetails.WebformDetailsFragment
import com.prilelin.client.features.webformrespond.WebformRespondHostFragment
import com.prilelin.client.features.webforms.WebformsFragment
import com.prilelin.client.features.workflowleads.WorkflowLeadsFragment
import com.prilelin.client.features.workflows.WorkflowsFragment

import ru.terrakok.cicerone.android.support.SupportAppScreen

/**
 * Root of the closed screen hierarchy. To add a destination, add a subclass here and override
 * getFragment. A subclass without that override, such as DefaultScreen, keeps whatever the
 * inherited SupportAppScreen implementation returns, so opening it does not build any fragment
 * from this file.
 */
sealed class NimbleScreen : SupportAppScreen() {

    //region Modules

    object DefaultScreen : NimbleScreen()

    /**
     * A singleton, so every navigation to onboarding reuses the same screen instance. getFragment
     * still calls newInstance on every invocation, so each request gets a new fragment rather than
     * a shared one.
     */
    object OnboardingScreen : NimbleScreen() {
        override fun getFragment(): Fragment {
            return OnboardingFragment.newInstance()
        }
    }

    object SignUpScreen : NimbleScreen() {
        override fun getFragment(): Fragment {
            return SignUpFragment.newInstance()
        }
    }

    object SignInScreen : NimbleScreen() {
        override fun getFragment(): Fragment {
            return SignInFragment.newInstance()
        }
    }

    object MoreFeaturesScreen : NimbleScreen() {
        override fun getFragment(): Fragment {
            return MoreFeaturesFragment.newInstance()
        }
    }

    /**
     * email is optional and passed through unchanged. `ResetPasswordScreen()` forwards null, and
     * `ResetPasswordScreen("x")` forwards "x".
     */
    class ResetPasswordScreen(
        val email: String? = null
    ) : NimbleScreen() {
        override fun getFragment(): Fragment? {
            return ResetPasswordFragment.newInstance(email)
        }
    }

    /**
     * The four constructor values reach the factory in declaration order. showDuplicates defaults
     * to false, and pipelineId and outEventId default to null, so `ContactScreen("42")` forwards
     * ("42", false, null, null).
     */
    class ContactScreen(
        val contactId: String,
        val showDuplicates: Boolean = false,
        val pipelineId: String? = null,
        val outEventId: String? = null
    ) : NimbleScreen() {
        override fun getFragment(): Fragment? {
            return ContactFragment.newInstance(contactId, showDuplicates, pipelineId, outEventId)
        }
    }

    /**
     * Being a data object, this singleton gets a generated toString that prints its name and an
     * equals consistent with its single instance.
     */
    data object NotificationsScreen : NimbleScreen() {
        override fun getFragment(): Fragment {
            return NotificationsFragment.newInstance()
        }
    }

    /**
     * As a data class, equality compares outEventId. `TaskNotificationsScreen("a") ==
     * TaskNotificationsScreen("a")` is true, while two plain-class screens such as
     * `ContactScreen("1")` compare by identity and are never equal as separate instances.
     */
    data class TaskNotificationsScreen(
        val outEventId: String? = null
    ) : NimbleScreen() {
        override fun getFragment(): Fragment {
            return TaskNotificationsFragment.newInstance(outEventId)
        }
    }

    /**
     * Same shape as TaskNotificationsScreen: a data class whose only state, the nullable
     * outEventId, decides equality and is forwarded as is.
     */
    data class ActivityNotificationsScreen(
        val outEventId: String? = null
    ) : NimbleScreen() {
        override fun getFragment(): Fragment {
            return ActivityNotificationsFragment.newInstance(outEventId)
        }
    }

    /**
     * Third notification tab screen with the same data-class equality on outEventId, building the
     * daily-alert fragment.
     */
    data class DailyAlertNotificationsScreen(
        val outEventId: String? = null
    ) : NimbleScreen() {
        override fun getFragment(): Fragment {
            return DailyAlertNotificationsFragment.newInstance(outEventId)
        }
    }

    //endregion

    //region Home

    class AgendaScreen(
        val hasNavigateBack: Boolean = false
    ) : NimbleScreen() {
        /**
         * hasNavigateBack defaults to false, so callers that omit it always get the fragment's
         * false case. The flag is forwarded unchanged.
         */
        override fun getFragment(): Fragment {
            return AgendaFragment.newInstance(hasNavigateBack)
        }
    }

    class ContactsScreen(
        val vCardUri: String? = null,
        val hasNavigateBack: Boolean = false,
    ) : NimbleScreen() {
        override fun getFragment(): Fragment {
            // Both arguments are optional. A null vCardUri with the default flag opens the plain
            // contacts list, and the trailing comma after the last parameter is legal Kotlin.
            return ContactsFragment.newInstance(vCardUri, hasNavigateBack)
        }
    }

    class TasksScreen(
        val hasNavigateBack: Boolean = false,
        val showOverdueTasks: Boolean = false
    ) : NimbleScreen() {
        override fun getFragment(): Fragment {
            // Builds TasksHostFragment, not a fragment named after this screen. Both parameters
            // are Boolean and passed positionally, so a caller that swaps them without naming them
            // still compiles and silently exchanges the two flags.
            return TasksHostFragment.newInstance(hasNavigateBack, showOverdueTasks)
        }
    }

    class InteractionsScreen(
        val contact: ContactEntity? = null,
        val deal: NewDealEntity? = null,
        val outEventId: String?
    ) : NimbleScreen() {
        override fun getFragment(): Fragment {
            // outEventId is nullable but has no default, so every caller must pass it explicitly,
            // even as null. contact and deal may both be null together.
            return InteractionsHostFragment.newInstance(contact, deal, outEventId)
        }
    }

    class DealsScreen(
        val pipelineId: String,
        val newPipelineSelected: Boolean,
        val stuck: Boolean = false
    ) : NimbleScreen() {
        override fun getFragment(): Fragment {
            // pipelineId and newPipelineSelected are required and have no defaults. Only stuck can
            // be omitted, and it then reaches the fragment as false.
            return DealsFragment.newInstance(pipelineId, newPipelineSelected, stuck)
        }
    }

    class EmailTrackingScreen(
        val messageId: String? = null,
        val hasNavigateBack: Boolean = false
    ) : NimbleScreen() {
        override fun getFragment(): Fragment {
            // messageId and hasNavigateBack are independent. Either may be left at its default of
            // null or false, and they are forwarded in constructor order.
            return EmailTrackingFragment.newInstance(messageId, hasNavigateBack)
        }
    }

    class SettingsScreen(
        val hasNavigateBack: Boolean = false
    ) : NimbleScreen() {
        override fun getFragment(): Fragment {
            // Forwards only the back-navigation flag, false unless the caller sets it.
            return SettingsFragment.newInstance(hasNavigateBack)
        }
    }

    class WebformsScreen(
        val webformId: String? = null,
        val responseId: String? = null,
        val hasNavigateBack: Boolean = false,
        val assignedForCurrentUser: Boolean = false
    ) : NimbleScreen() {
        override fun getFragment(): Fragment {
            // All four values are optional and forwarded in declaration order. webformId and
            // responseId are both nullable Strings next to each other, so naming them at call
            // sites avoids an unnoticed swap.
            return WebformsFragment.newInstance(
                webformId,
                responseId,
                hasNavigateBack,
                assignedForCurrentUser
            )
        }
    }

    //endregion

    //region Contacts

    class ContactBioScreen(
        val contact: ContactEntity
    ) : NimbleScreen() {
        override fun getFragment(): Fragment? {
            // Unlike most contact screens, which take an id, this one requires a full
            // ContactEntity, so the caller must already hold the loaded contact.
            return ContactBioFragment.newInstance(contact)
        }
    }

    class ContactInfoScreen(
        val contactId: String,
        val outEventId: String
    ) : NimbleScreen() {
        override fun getFragment(): Fragment {
            // Opens ContactDataFieldsFragment. Here outEventId is non-null and has no default, so
            // callers must supply one.
            return ContactDataFieldsFragment.newInstance(contactId, outEventId)
        }
    }

    class SocialInfoScreen(
        val contactId: String,
        val outEventId: String? = null
    ) : NimbleScreen() {
        override fun getFragment(): Fragment {
            // contactId is required and outEventId optional, in the same order as the factory
            // call.
            return SocialInfoFragment.newInstance(contactId, outEventId)
        }
    }

    class AddEditContactScreen(
        val screenType: ScreenType,
        val contactType: ContactType,
        val selectedTabId: String? = null,
        val contact: ContactEntity? = null,
        val vCardUri: String? = null,
        val dossier: DossierEntity? = null,
        val pipelineId: String? = null,
        val workflowDataFields: List<DataFieldMemberEntity> = emptyList(),
        val outEventId: String? = null
    ) : NimbleScreen() {
        override fun getFragment(): Fragment? {
            // Forwards all nine values in declaration order. Only screenType and contactType are
            // required. workflowDataFields defaults to an empty list rather than null, so the
            // fragment always receives a list. Because most parameters have defaults, callers
            // usually pass named arguments.
            return AddEditContactFragment.newInstance(
                screenType,
                contactType,
                selectedTabId,
                contact,
                vCardUri,
                dossier,
                pipelineId,
                workflowDataFields,
                outEventId
            )
        }
    }

    class NewContactScreen(
        val scanDataId: String,
        val fields: Map<String, List<FieldEntity>>,
        val outEventId: String? = null
    ) : NimbleScreen() {
        override fun getFragment(): Fragment? {
            // All three values are forwarded as given. fields maps each String key to its own list
            // of FieldEntity, and an empty map is passed through unchanged.
            return NewContactFragment.newInstance(scanDataId, fields, outEventId)
        }
    }

    class ContactReminderScreen(
        val outEventId: String
    ) : NimbleScreen() {
        override fun getFragment(): Fragment {
            // The only state is the required outEventId, so each instance differs only by that
            // string.
            return ContactReminderFragment.newInstance(outEventId)
        }
    }

    class CompanyContactsScreen(
        val companyName: String
    ) : NimbleScreen() {
        override fun getFragment(): Fragment {
            // Takes a company name rather than an id and forwards it as the fragment's sole
            // argument.
            return CompanyContactsFragment.newInstance(companyName)
        }
    }

    class ContactsFilterScreen(
        val filter: ContactsFilterEntity,
        val outEventId: String
    ) : NimbleScreen() {
        override fun getFragment(): Fragment {
            // Receives the current ContactsFilterEntity plus a required outEventId, both forwarded
            // unchanged to the filter fragment.
            return ContactsFilterFragment.newInstance(filter, outEventId)
        }
    }

    object ImportContactsScreen : NimbleScreen() {
        override fun getFragment(): Fragment {
            // Argument-free singleton whose getFragment builds a new import fragment on each call.
            return ImportContactsFragment.newInstance()
        }
    }

    class AddEditTagsScreen(
        val contactId: String,
        val tags: List<TagEntity>,
        val outEventId: String
    ) : NimbleScreen() {
        override fun getFragment(): Fragment? {
            // Passes the contact id, the tags the caller supplies, and the required outEventId. An
            // empty tags list is forwarded as empty.
            return AddEditTagsFragment.newInstance(contactId, tags, outEventId)
        }
    }

    class WorkflowsScreen(
        val contact: ContactEntity,
        val pipelineId: String? = null,
        val outEventId: String
    ) : NimbleScreen() {
        override fun getFragment(): Fragment? {
            // pipelineId has a default but sits before the required outEventId. A call that skips
            // pipelineId must name outEventId, for example `WorkflowsScreen(c, outEventId = "e")`.
            return WorkflowsFragment.newInstance(contact, pipelineId, outEventId)
        }
    }

    class LiveProfileScreen(
        val link: String,
        val outEventId: String? = null
    ) : NimbleScreen() {
        override fun getFragment(): Fragment? {
            // link is required and forwarded as the first argument. outEventId is optional.
            return LiveProfileFragment.newInstance(link, outEventId)
        }
    }

    class FilesScreen(
        val contactId: String
    ) : NimbleScreen() {
        override fun getFragment(): Fragment {
            // Only a contact id is carried, so the fragment receives nothing else from this
            // screen.
            return FilesFragment.newInstance(contactId)
        }
    }

    class CompanyInfoScreen(
        val companies: List<ContactCompanyEntity>
    ) : NimbleScreen() {
        override fun getFragment(): Fragment {
            // Forwards the list of companies as given. An empty list is passed through, not
            // replaced.
            return CompanyInfoFragment.newInstance(companies)
        }
    }

    class ContactPrivacyScreen(
        val contactId: String,
        val ownerId: String?,
        val privacy: PrivacyEntity?,
        val outEventId: String
    ) : NimbleScreen() {
        override fun getFragment(): Fragment? {
            // ownerId and privacy are nullable but have no defaults, so callers must state them,
            // even as null. outEventId is required.
            return ContactPrivacyFragment.newInstance(contactId, ownerId, privacy, outEventId)
        }
    }

    class ChangeLogScreen(
        val activityId: String,
        val dealId: String
    ) : NimbleScreen() {
        override fun getFragment(): Fragment? {
            // Both ids are required Strings passed positionally, activityId first then dealId.
            return ChangeLogFragment.newInstance(activityId, dealId)
        }
    }

    class ChoosePipelineScreen(
        val outEventId: String? = null,
        val hasNavigateBack: Boolean = false,
        val stuck: Boolean = false,
        val assignedTo: UserEntity? = null
    ) : NimbleScreen() {
        override fun getFragment(): Fragment? {
            // Every parameter is optional. `ChoosePipelineScreen()` forwards (null, false, false,
            // null) in declaration order.
            return ChoosePipelineFragment.newInstance(
                outEventId,
                hasNavigateBack,
                stuck,
                assignedTo
            )
        }
    }

    class ChooseDealPipelineScreen(
        val contact: ContactEntity? = null,
        val type: ChoosePipelineType = ChoosePipelineType.AddNewDeal,
        val hasNavigateBack: Boolean = false,
        val stuck: Boolean = false,
        val outEventId: String? = null
    ) : NimbleScreen() {
        override fun getFragment(): Fragment? {
            // type defaults to ChoosePipelineType.AddNewDeal, so callers that omit it get that
            // mode. The remaining values are forwarded in declaration order.
            return ChooseDealPipelineFragment.newInstance(
                contact,
                type,
                hasNavigateBack,
                stuck,
                outEventId
            )
        }
    }

    class WorkflowLeadsScreen(
        val pipeline: ContactsPipelineEntity,
        val stuck: Boolean,
        val assignedTo: UserEntity?
    ) : NimbleScreen() {
        override fun getFragment(): Fragment? {
            // None of the three parameters has a default. assignedTo is nullable but must be
            // written out, and stuck must be given explicitly.
            return WorkflowLeadsFragment.newInstance(pipeline, stuck, assignedTo)
        }
    }

    //endregion

    //region Deals

    class DealDetailsScreen(
        val activityId: String,
        val outEventId: String? = null
    ) : NimbleScreen() {
        override fun getFragment(): Fragment? {
            // Keyed by activityId, with an optional outEventId forwarded second.
            return DealDetailsFragment.newInstance(activityId, outEventId)
        }
    }

    class NewDealDetailsScreen(
        val activityId: String,
        val outEventId: String? = null
    ) : NimbleScreen() {
        override fun getFragment(): Fragment? {
            // Mirrors DealDetailsScreen with the same two arguments but builds
            // NewDealDetailsFragment, so which screen a caller picks decides which deal fragment
            // appears.
            return NewDealDetailsFragment.newInstance(activityId, outEventId)
        }
    }

    class DealsFilterScreen(
        val filter: DealsFilterEntity,
        val outEventId: String
    ) : NimbleScreen() {
        override fun getFragment(): Fragment {
            // Both the current DealsFilterEntity and outEventId are required and forwarded in
            // order.
            return DealsFilterFragment.newInstance(filter, outEventId)
        }
    }

    class FilteredDealsScreen(
        val stageId: String,
        val stageName: String,
        val filter: DealsFilterEntity,
        val outEventId: String
    ) : NimbleScreen() {
        override fun getFragment(): Fragment {
            // Carries both the stage id and the stage name, plus the active filter, so the
            // fragment gets all four values without looking the stage up from this screen.
            return FilteredDealsFragment.newInstance(stageId, stageName, filter, outEventId)
        }
    }

    class DealDataFieldsScreen(
        val activityId: String,
        val outEventId: String? = null
    ) : NimbleScreen() {
        override fun getFragment(): Fragment? {
            // Read-side deal data fields screen, keyed by activityId with an optional outEventId.
            return DealDataFieldsFragment.newInstance(activityId, outEventId)
        }
    }

    class EditDealDataFieldsScreen(
        val activityId: String,
        val outEventId: String? = null
    ) : NimbleScreen() {
        override fun getFragment(): Fragment? {
            // Edit counterpart of DealDataFieldsScreen with the identical argument pair, building
            // EditDealDataFieldsFragment instead.
            return EditDealDataFieldsFragment.newInstance(activityId, outEventId)
        }
    }

    //endregion

    //region Tasks

    class FilteredTasksScreen(
        val taskType: TaskType,
        val groupType: TaskGroupType,
        val filter: TasksFilterEntity,
        val outEventId: String
    ) : NimbleScreen() {
        override fun getFragment(): Fragment {
            // TaskType comes from the tasks feature package, while TaskGroupType and
            // TasksFilterEntity come from domain entities. All four values are required and
            // forwarded in order.
            return FilteredTasksFragment.newInstance(taskType, groupType, filter, outEventId)
        }
    }

    class TasksFilterScreen(
        val outEventId: String
    ) : NimbleScreen() {
        override fun getFragment(): Fragment {
            // Only the required outEventId is carried.
            return TasksFilterFragment.newInstance(outEventId)
        }
    }

    //endregion

    //region Notes

    class NoteDetailsScreen(
        val noteId: String,
        val noteType: NoteType = NoteType.Contact,
        val dealId: String? = null,
        val outEventId: String? = null,
        val note: String? = null
    ) : NimbleScreen() {
        override fun getFragment(): Fragment? {
            // The factory receives note fourth and outEventId fifth, the reverse of their
            // constructor order. Both are String?, so reordering either list compiles without
            // error and silently exchanges the two values. noteType defaults to NoteType.Contact.
            return NoteDetailsFragment.newInstance(noteId, noteType, dealId, note, outEventId)
        }
    }

    //endregion

    //region Services

    class AgendaFilterScreen(
        val outEventId: String
    ) : NimbleScreen() {
        override fun getFragment(): Fragment {
            // Carries only the required outEventId for the agenda filter fragment.
            return AgendaFilterFragment.newInstance(outEventId)
        }
    }

    class AddEditCallScreen(
        val screenType: ScreenType,
        val activityId: String? = null,
        val date: String? = null,
        val contacts: List<RelatedContactEntity> = emptyList(),
        val deals: List<DealEntity> = emptyList(),
        val newDeals: List<NewDealEntity> = emptyList(),
        val phoneNumber: String? = null,
        val backToDetails: Boolean = false,
        val outEventId: String? = null,
        val inEventId: String? = null
    ) : NimbleScreen() {
        override fun getFragment(): Fragment? {
            // Forwards ten values in declaration order. contacts, deals and newDeals default to
            // empty lists, never null. deals and newDeals are separate lists of DealEntity and
            // NewDealEntity. outEventId and inEventId are distinct optional strings.
            return AddEditCallFragment.newInstance(
                screenType,
                activityId,
                date,
                contacts,
                deals,
                newDeals,
                phoneNumber,
                backToDetails,
                outEventId,
                inEventId
            )
        }
    }

    class AddEditCustomActivityScreen(
        val screenType: ScreenType,
        val activityId: String? = null,
        val typeId: String? = null,
        val date: String? = null,
        val dueDateType: DueDateType = DueDateType.Today,
        val contacts: List<RelatedContactEntity> = emptyList(),
        val deals: List<DealEntity> = emptyList(),
        val newDeals: List<NewDealEntity> = emptyList(),
        val isCompleted: Boolean = false,
        val backToDetails: Boolean = false,
        val outEventId: String? = null,
        val inEventId: String? = null
    ) : NimbleScreen() {
        override fun getFragment(): Fragment? {
            // Twelve values are forwarded in declaration order. dueDateType defaults to
            // DueDateType.Today and isCompleted and backToDetails to false, so
            // `AddEditCustomActivityScreen(type)` sends those defaults with empty lists and null
            // ids.
            return AddEditCustomActivityFragment.newInstance(
                screenType,
                activityId,
                typeId,
                date,
                dueDateType,
                contacts,
                deals,
                newDeals,
                isCompleted,
                backToDetails,
                outEventId,
                inEventId
            )
        }
    }

    class AddEditTaskScreen(
        val screenType: ScreenType,
        val activityId: String? = null,
        val date: String? = null,
        val dueDateType: DueDateType = DueDateType.Today,
        val contacts: List<RelatedContactEntity> = emptyList(),
        val deals: List<DealEntity> = emptyList(),
        val newDeals: List<NewDealEntity> = emptyList(),
        val name: String? = null,
        val description: String? = null,
        val isCompleted: Boolean = false,
        val backToDetails: Boolean = false,
        val outEventId: String? = null,
        val inEventId: String? = null
    ) : NimbleScreen() {
        override fun getFragment(): Fragment? {
            // Thirteen values are forwarded in declaration order. name and description are
            // adjacent String? parameters, as are outEventId and inEventId, so positional calls
            // can swap them unnoticed. Named arguments keep each value in its slot.
            return AddEditTaskFragment.newInstance(
                screenType,
                activityId,
                date,
                dueDateType,
                contacts,
                deals,
                newDeals,
                name,
                description,
                isCompleted,
                backToDetails,
                outEventId,
                inEventId
            )
        }
    }

    class AddEditDealScreen(
        val screenType: ScreenType,
        val activityId: String? = null,
        val contact: RelatedContactEntity? = null,
        val pipeline: PipelineEntity? = null,
        val stage: DealStageEntity? = null,
        val backToDetails: Boolean = false,
        val convertWorkflow: Boolean = false,
        val outEventId: String? = null,
        val inEventId: String? = null
    ) : NimbleScreen() {
        override fun getFragment(): Fragment? {
            // Takes the PipelineEntity and DealStageEntity types. The values are forwarded in
            // declaration order, with backToDetails and convertWorkflow both false unless set.
            return AddEditDealFragment.newInstance(
                screenType,
                activityId,
                contact,
                pipeline,
                stage,
                backToDetails,
                convertWorkflow,
                outEventId,
                inEventId
            )
        }
    }

    class AddEditNewDealScreen(
        val screenType: ScreenType,
        val activityId: String? = null,
        val contact: RelatedContactEntity? = null,
        val pipeline: NewDealPipelineEntity? = null,
        val stage: NewDealStageEntity? = null,
        val backToDetails: Boolean = false,
        val convertWorkflow: Boolean = false,
        val outEventId: String? = null,
        val inEventId: String? = null
    ) : NimbleScreen() {
        override fun getFragment(): Fragment? {
            // Same layout as AddEditDealScreen, but pipeline and stage are NewDealPipelineEntity
            // and NewDealStageEntity. A caller's entity types therefore decide which of the two
            // screens it can build.
            return AddEditNewDealFragment.newInstance(
                screenType,
                activityId,
                contact,
                pipeline,
                stage,
                backToDetails,
                convertWorkflow,
                outEventId,
                inEventId
            )
        }
    }

    class AddEditNoteScreen(
        val screenType: ScreenType,
        val noteId: String? = null,
        val contact: RelatedContactEntity? = null,
        val note: String? = null,
        val dealId: String? = null,
        val noteType: NoteType = NoteType.Contact,
        val backToDetails: Boolean = false,
        val outEventId: String? = null,
        val inEventId: String? = null
    ) : NimbleScreen() {
        override fun getFragment(): Fragment? {
            // Unlike NoteDetailsScreen, the argument order here matches the constructor exactly.
            // noteType defaults to NoteType.Contact, and noteId, note and dealId may all be null.
            return AddEditNoteFragment.newInstance(
                screenType,
                noteId,
                contact,
                note,
                dealId,
                noteType,
                backToDetails,
                outEventId,
                inEventId
            )
        }
    }

    class AddEditEventScreen(
        val screenType: ScreenType,
        val activityId: String? = null,
        val date: String? = null,
        val contacts: List<RelatedContactEntity> = emptyList(),
        val deals: List<DealEntity> = emptyList(),
        val newDeals: List<NewDealEntity> = emptyList(),
        val backToDetails: Boolean = false,
        val outEventId: String? = null,
        val inEventId: String? = null
    ) : NimbleScreen() {
        override fun getFragment(): Fragment? {
            // Nine values in declaration order. The three relation lists default to empty, and
            // both event ids default to null.
            return AddEditEventFragment.newInstance(
                screenType,
                activityId,
                date,
                contacts,
                deals,
                newDeals,
                backToDetails,
                outEventId,
                inEventId
            )
        }
    }

    class ChooseUsersScreen(
        val users: List<UserEntity>,
        val selectionType: SelectionType,
        val excludedUsersIds: List<String> = emptyList(),
        val hasUnassigned: Boolean = false,
        val outEventId: String
    ) : NimbleScreen() {
        override fun getFragment(): Fragment? {
            // users and selectionType are required and outEventId comes last without a default, so
            // skipping excludedUsersIds or hasUnassigned means naming outEventId. excludedUsersIds
            // defaults to empty and hasUnassigned to false.
            return ChooseUsersFragment.newInstance(
                users,
                selectionType,
                excludedUsersIds,
                hasUnassigned,
                outEventId
            )
        }
    }

    class ChooseGroupsScreen(
        val groups: List<UsersGroupEntity>,
        val selectionType: SelectionType,
        val outEventId: String
    ) : NimbleScreen() {
        override fun getFragment(): Fragment? {
            // All three values are required and passed through in order.
            return ChooseGroupsFragment.newInstance(groups, selectionType, outEventId)
        }
    }

    class ChooseContactsScreen(
        val contacts: List<RelatedContactEntity> = emptyList(),
        val selectionType: SelectionType,
        val requireEmail: Boolean = false,
        val pipelineId: String? = null,
        val maxContactCount: Int = Int.MAX_VALUE,
        val addWithoutContact: Boolean = false,
        val outEventId: String
    ) : NimbleScreen() {
        override fun getFragment(): Fragment? {
            // maxContactCount defaults to Int.MAX_VALUE, so a caller that sets no limit forwards
            // 2147483647. contacts defaults to empty. outEventId is required and last, so calls
            // that rely on any default must name it.
            return ChooseContactsFragment.newInstance(
                contacts,
                selectionType,
                requireEmail,
                pipelineId,
                maxContactCount,
                addWithoutContact,
                outEventId
            )
        }
    }

    class ChooseDealsScreen(
        val deals: List<DealEntity>,
        val selectionType: SelectionType,
        val outEventId: String
    ) : NimbleScreen() {
        override fun getFragment(): Fragment? {
            // deals, selectionType and the required outEventId are forwarded unchanged.
            return ChooseDealsFragment.newInstance(deals, selectionType, outEventId)
        }
    }

    class ChooseTagsScreen(
        val tags: List<TagEntity>,
        val outEventId: String
    ) : NimbleScreen() {
        override fun getFragment(): Fragment? {
            // Forwards the given tags and the required outEventId.
            return ChooseTagsFragment.newInstance(tags, outEventId)
        }
    }

    class AddMessageScreen(
        val contact: RelatedContactEntity? = null,
        val recipients: List<ParticipantEntity> = emptyList(),
        val subject: String? = null,
        val message: String? = null
    ) : NimbleScreen() {
        override fun getFragment(): Fragment? {
            // All four values are optional. recipients defaults to an empty list, and subject and
            // message to null.
            return AddMessageFragment.newInstance(contact, recipients, subject, message)
        }
    }

    class MessageWebFormScreen(
        val contact: RelatedContactEntity? = null,
        val recipients: List<ParticipantEntity> = emptyList(),
        val subject: String? = null,
        val message: String? = null,
        val messageId: String? = null,
        val actionType: MessageActionType = MessageActionType.Send
    ) : NimbleScreen() {
        override fun getFragment(): Fragment? {
            // Extends AddMessageScreen's four values with messageId and actionType. actionType
            // defaults to MessageActionType.Send, so `MessageWebFormScreen()` forwards Send with
            // no message id.
            return MessageWebFormFragment.newInstance(contact, recipients, subject, message, messageId, actionType)
        }
    }

    class ThreadDetailsScreen(
        val threadId: String,
        val outEventId: String? = null
    ) : NimbleScreen() {
        override fun getFragment(): Fragment {
            // threadId is required and outEventId optional, in the same order as the factory call.
            return ThreadDetailsFragment.newInstance(threadId, outEventId)
        }
    }

    class MessageDetailsScreen(
        val messageId: String,
        val outEventId: String? = null,
        val contact: ContactEntity? = null,
        val deal: NewDealEntity? = null
    ) : NimbleScreen() {
        override fun getFragment(): Fragment {
            // The factory receives messageId, contact, deal, outEventId, which differs from the
            // constructor's messageId, outEventId, contact, deal. A change to either order must be
            // checked against this call.
            return MessageDetailsFragment.newInstance(messageId, contact, deal, outEventId)
        }
    }

    class TrackingHistoryScreen(
        val messageId: String? = null,
        val trackedId: String,
        val messageSubject: String,
        val outEventId: String? = null
    ) : NimbleScreen() {
        override fun getFragment(): Fragment {
            // messageId is optional but comes first, ahead of the required trackedId and
            // messageSubject. Callers leaving it null must name the later arguments, for example
            // `TrackingHistoryScreen(trackedId = "t", messageSubject = "s")`.
            return TrackingHistoryFragment.newInstance(messageId, trackedId, messageSubject, outEventId)
        }
    }

    class WebformDetailsScreen(
        val webform: WebformEntity,
        val responseId: String?,
        val outEventId: String
    ) : NimbleScreen() {
        override fun getFragment(): Fragment? {
            // responseId is nullable without a default and outEventId is required, so all three
            // values are always stated by callers.
            return WebformDetailsFragment.newInstance(webform, responseId, outEventId)
        }
    }

    class WebformRespondDetailsScreen(
        val webform: WebformEntity,
        val responses: List<WebformResponseEntity>,
        val respond: WebformResponseEntity,
        val outEventId: String?
    ) : NimbleScreen() {
        override fun getFragment(): Fragment? {
            // Builds WebformRespondHostFragment from the webform, the full responses list, the
            // single selected respond, and a nullable outEventId that has no default.
            return WebformRespondHostFragment.newInstance(webform, responses, respond, outEventId)
        }
    }

    class ShareViaPromotionScreen(
        val outEventId: String
    ) : NimbleScreen() {
        override fun getFragment(): Fragment {
            // Carries only the required outEventId.
            return ShareViaPromotionFragment.newInstance(outEventId)
        }
    }

    class CallDetailsScreen(
        val activityId: String,
        val outEventId: String? = null
    ) : NimbleScreen() {
        override fun getFragment(): Fragment? {
            // Call details are keyed by activityId. outEventId defaults to null.
            return CallDetailsFragment.newInstance(activityId, outEventId)
        }
    }

    class CustomActivityDetailsScreen(
        val activityId: String,
        val outEventId: String? = null
    ) : NimbleScreen() {
        override fun getFragment(): Fragment? {
            // Same two-argument pattern as the other detail screens, building the custom-activity
            // details fragment.
            return CustomActivityDetailsFragment.newInstance(activityId, outEventId)
        }
    }

    class TaskDetailsScreen(
        val activityId: String,
        val outEventId: String? = null
    ) : NimbleScreen() {
        override fun getFragment(): Fragment? {
            // Task details use the same activityId and optional outEventId pair.
            return TaskDetailsFragment.newInstance(activityId, outEventId)
        }
    }

    class EventDetailsScreen(
        val activityId: String,
        val outEventId: String? = null,
        val phoneEvent: EventEntity? = null,
        val notificationType: NotificationType? = null
    ) : NimbleScreen() {
        override fun getFragment(): Fragment? {
            // The factory receives activityId, phoneEvent, notificationType, outEventId, so
            // outEventId moves from second in the constructor to last here. phoneEvent and
            // notificationType default to null.
            return EventDetailsFragment.newInstance(
                activityId,
                phoneEvent,
                notificationType,
                outEventId
            )
        }
    }

    class CustomEventRepetitionScreen(
        val outEventId: String
    ) : NimbleScreen() {
        override fun getFragment(): Fragment {
            // Carries only the required outEventId.
            return CustomEventRepetitionFragment.newInstance(outEventId)
        }
    }

    //endregion

    object EditMoreFeaturesScreen : NimbleScreen() {
        /**
         * Argument-free singleton declared outside the regions. Like the other objects, it builds
         * a new fragment on every getFragment call.
         */
        override fun getFragment(): Fragment {
            return EditMoreFeaturesFragment.newInstance()
        }
    }

}
