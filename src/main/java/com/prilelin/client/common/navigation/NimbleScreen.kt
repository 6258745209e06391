/*
 * Models each destination the app can navigate to as a Cicerone screen. Each subclass of the
 * sealed NimbleScreen stores the arguments its destination needs and builds the matching fragment
 * when the navigator calls getFragment. Data moves one way: a caller constructs a screen with ids,
 * entities, flags and event ids, hands it to the router, and getFragment passes those stored
 * values unchanged to the fragment's newInstance. Destinations without arguments are singleton
 * objects. The rest are classes whose vals are fixed at construction, so repeated getFragment
 * calls on one instance build fresh fragments from identical inputs, and no state is shared
 * between screens.
 */
package com.prilelin.client.common.navigation

import com.prilelin.client.common.entities.AgendaFilterEntity
import com.prilelin.client.common.entities.ChoosePipelineType
import com.prilelin.client.common.entities.ContactsFilterEntity
import com.prilelin.client.common.entities.DealsFilterEntity
import com.prilelin.client.common.entities.NoteType
import com.prilelin.client.common.entities.ScreenType
import com.prilelin.client.common.entities.SelectionType
import com.prilelin.client.common.entities.TasksFilterEntity
import com.prilelin.client.domain.entities.ContactCompanyEntity
import com.prilelin.client.domain.entities.ContactEntity
import com.prilelin.client.domain.entities.ContactType
import com.prilelin.client.domain.entities.ContactsPipelineEntity
import com.prilelin.client.domain.entities.DealEntity
import com.prilelin.client.domain.entities.DealStageEntity
import com.prilelin.client.domain.entities.DossierEntity
import com.prilelin.client.domain.entities.DueDateType
import com.prilelin.client.domain.entities.EventEntity
import com.prilelin.client.domain.entities.MessageActionType
import com.prilelin.client.domain.entities.NewDealEntity
import com.prilelin.client.domain.entities.NewDealPipelineEntity
import com.prilelin.client.domain.entities.NewDealStageEntity
import com.prilelin.client.domain.entities.NotificationType
import com.prilelin.client.domain.entities.ParticipantEntity
import com.prilelin.client.domain.entities.PipelineEntity
import com.prilelin.client.domain.entities.PrivacyEntity
import com.prilelin.client.domain.entities.RelatedContactEntity
import com.prilelin.client.domain.entities.TagEntity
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
import com.prilelin.client.features.newdealdetails.NewDealDetailsFragment
import com.prilelin.client.features.notedetails.NoteDetailsFragment
import com.prilelin.client.features.onboarding.OnboardingFragment
import com.prilelin.client.features.resetpassword.ResetPasswordFragment
import com.prilelin.client.features.settings.SettingsFragment
import com.prilelin.client.features.shareviapromotion.ShareViaPromotionFragment
import com.prilelin.client.features.signin.SignInFragment
import com.prilelin.client.features.signup.SignUpFragment
import com.prilelin.client.features.socialinfo.social.SocialDataFragment
import com.prilelin.client.features.taskdetails.TaskDetailsFragment
import com.prilelin.client.features.tasks.TaskGroupType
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
 * Because the class is sealed, every destination has to be declared inside it, so a when over
 * NimbleScreen can be exhaustive without an else branch. SupportAppScreen's screenKey defaults to
 * the class name. Two instances of the same class, such as ContactScreen("1") and
 * ContactScreen("2"), therefore share one key, and key-based router commands like backTo cannot
 * tell them apart.
 */
sealed class NimbleScreen : SupportAppScreen() {

    /**
     * Overrides nothing, so it keeps SupportAppScreen's default getFragment, which supplies no
     * fragment. It is a NimbleScreen value with no content of its own.
     */
    object DefaultScreen : NimbleScreen()

    /**
     * Singleton objects like this take no arguments, so one instance serves every navigation to
     * them, yet each getFragment call still returns a new fragment from newInstance.
     */
    object OnboardingScreen : NimbleScreen() {
        override fun getFragment(): OnboardingFragment = OnboardingFragment.newInstance()
    }

    object SignInScreen : NimbleScreen() {
        override fun getFragment(): SignInFragment = SignInFragment.newInstance()
    }

    object SignUpScreen : NimbleScreen() {
        override fun getFragment(): SignUpFragment = SignUpFragment.newInstance()
    }

    /**
     * email defaults to null and is forwarded as is, so ResetPasswordScreen() and
     * ResetPasswordScreen(null) produce the same fragment arguments.
     */
    class ResetPasswordScreen(
        val email: String? = null
    ) : NimbleScreen() {
        override fun getFragment(): ResetPasswordFragment = ResetPasswordFragment.newInstance(email)
    }

    object MoreFeaturesScreen : NimbleScreen() {
        override fun getFragment(): MoreFeaturesFragment = MoreFeaturesFragment.newInstance()
    }

    object EditMoreFeaturesScreen : NimbleScreen() {
        override fun getFragment(): EditMoreFeaturesFragment = EditMoreFeaturesFragment.newInstance()
    }

    /**
     * hasNavigateBack defaults to false and is forwarded untouched. The same flag recurs on
     * AgendaScreen, ContactsScreen, TasksScreen, ChooseDealPipelineScreen, ChoosePipelineScreen,
     * WebformsScreen and EmailTrackingScreen, with the same default and pass-through in each.
     */
    class SettingsScreen(
        val hasNavigateBack: Boolean = false
    ) : NimbleScreen() {
        override fun getFragment(): SettingsFragment = SettingsFragment.newInstance(hasNavigateBack)
    }

    /**
     * Both ids are required Strings passed positionally as activityId then dealId. Since they
     * share a type, swapping them at a call site still compiles, so named arguments are the way to
     * keep them straight.
     */
    class ChangeLogScreen(
        val activityId: String,
        val dealId: String
    ) : NimbleScreen() {
        override fun getFragment(): ChangeLogFragment = ChangeLogFragment.newInstance(activityId, dealId)
    }

    /**
     * Takes a whole ContactsPipelineEntity rather than an id, so the caller must already hold the
     * loaded pipeline before navigating here.
     */
    class WorkflowLeadsScreen(
        val pipeline: ContactsPipelineEntity
    ) : NimbleScreen() {
        override fun getFragment(): WorkflowLeadsFragment = WorkflowLeadsFragment.newInstance(pipeline)
    }

    /**
     * pipelineId has a default but sits before the required outEventId. A caller that omits
     * pipelineId must therefore pass outEventId by name, for example WorkflowsScreen(contact,
     * outEventId = id).
     */
    class WorkflowsScreen(
        val contact: ContactEntity,
        val pipelineId: String? = null,
        val outEventId: String
    ) : NimbleScreen() {
        override fun getFragment(): WorkflowsFragment =
            WorkflowsFragment.newInstance(contact, pipelineId, outEventId)
    }

    class AgendaScreen(
        val hasNavigateBack: Boolean = false
    ) : NimbleScreen() {
        override fun getFragment(): AgendaFragment = AgendaFragment.newInstance(hasNavigateBack)
    }

    /**
     * Both the current AgendaFilterEntity and outEventId are required, and they are forwarded in
     * declaration order.
     */
    class AgendaFilterScreen(
        val filter: AgendaFilterEntity,
        val outEventId: String
    ) : NimbleScreen() {
        override fun getFragment(): AgendaFilterFragment = AgendaFilterFragment.newInstance(filter, outEventId)
    }

    /**
     * Both parameters are optional, so ContactsScreen() is a valid call; vCardUri stays a plain
     * String and is not parsed here.
     */
    class ContactsScreen(
        val vCardUri: String? = null,
        val hasNavigateBack: Boolean = false
    ) : NimbleScreen() {
        override fun getFragment(): ContactsFragment = ContactsFragment.newInstance(vCardUri, hasNavigateBack)
    }

    /**
     * Same shape as the agenda and deals filter screens: a required filter entity followed by a
     * required outEventId.
     */
    class ContactsFilterScreen(
        val filter: ContactsFilterEntity,
        val outEventId: String
    ) : NimbleScreen() {
        override fun getFragment(): ContactsFilterFragment =
            ContactsFilterFragment.newInstance(filter, outEventId)
    }

    /**
     * Only contactId is required. showDuplicates defaults to false, and pipelineId and outEventId
     * default to null; all four reach newInstance in constructor order.
     */
    class ContactScreen(
        val contactId: String,
        val showDuplicates: Boolean = false,
        val pipelineId: String? = null,
        val outEventId: String? = null
    ) : NimbleScreen() {
        override fun getFragment(): ContactFragment =
            ContactFragment.newInstance(contactId, showDuplicates, pipelineId, outEventId)
    }

    /**
     * Only screenType and contactType are required; the other six default to null. All eight go to
     * newInstance in declaration order, so adding or reordering a parameter means changing both
     * the constructor and the call below it together.
     */
    class AddEditContactScreen(
        val screenType: ScreenType,
        val contactType: ContactType,
        val selectedTabId: String? = null,
        val contact: ContactEntity? = null,
        val vCardUri: String? = null,
        val dossier: DossierEntity? = null,
        val pipelineId: String? = null,
        val outEventId: String? = null
    ) : NimbleScreen() {
        /**
         * Positional call: selectedTabId, vCardUri, pipelineId and outEventId are all String?, so
         * a misordered argument among them would compile without complaint.
         */
        override fun getFragment(): AddEditContactFragment = AddEditContactFragment.newInstance(
            screenType,
            contactType,
            selectedTabId,
            contact,
            vCardUri,
            dossier,
            pipelineId,
            outEventId
        )
    }

    /**
     * The only input is the contact id; no entity is carried.
     */
    class FilesScreen(
        val contactId: String
    ) : NimbleScreen() {
        override fun getFragment(): FilesFragment = FilesFragment.newInstance(contactId)
    }

    /**
     * contacts has a default but precedes the required selectionType and outEventId, so callers
     * that omit it must use named arguments. maxContactCount defaults to Int.MAX_VALUE
     * (2147483647), so a caller that passes nothing hands over the largest Int.
     */
    class ChooseContactsScreen(
        val contacts: List<RelatedContactEntity> = emptyList(),
        val selectionType: SelectionType,
        val requireEmail: Boolean = false,
        val pipelineId: String? = null,
        val maxContactCount: Int = Int.MAX_VALUE,
        val addWithoutContact: Boolean = false,
        val outEventId: String
    ) : NimbleScreen() {
        /**
         * The seven values are forwarded in exactly the constructor's order; requireEmail and
         * addWithoutContact are both Boolean and would swap silently if reordered.
         */
        override fun getFragment(): ChooseContactsFragment =
            ChooseContactsFragment.newInstance(
                contacts,
                selectionType,
                requireEmail,
                pipelineId,
                maxContactCount,
                addWithoutContact,
                outEventId
            )
    }

    /**
     * Despite the class name, getFragment builds a ContactDataFieldsFragment, so searches for the
     * fragment will not find this screen by name.
     */
    class ContactInfoScreen(
        val contactId: String,
        val outEventId: String
    ) : NimbleScreen() {
        override fun getFragment(): ContactDataFieldsFragment =
            ContactDataFieldsFragment.newInstance(contactId, outEventId)
    }

    /**
     * Builds a SocialDataFragment. outEventId is optional here, unlike the required one on
     * ContactInfoScreen.
     */
    class SocialInfoScreen(
        val contactId: String,
        val outEventId: String? = null
    ) : NimbleScreen() {
        override fun getFragment(): SocialDataFragment =
            SocialDataFragment.newInstance(contactId, outEventId)
    }

    /**
     * Identifies the company by its name String rather than by an id or entity.
     */
    class CompanyContactsScreen(
        val companyName: String
    ) : NimbleScreen() {
        override fun getFragment(): CompanyContactsFragment =
            CompanyContactsFragment.newInstance(companyName)
    }

    /**
     * Requires a list of ContactCompanyEntity with no default; the type does not forbid an empty
     * list.
     */
    class CompanyInfoScreen(
        val companies: List<ContactCompanyEntity>
    ) : NimbleScreen() {
        override fun getFragment(): CompanyInfoFragment =
            CompanyInfoFragment.newInstance(companies)
    }

    class ContactBioScreen(
        val contact: ContactEntity
    ) : NimbleScreen() {
        override fun getFragment(): ContactBioFragment =
            ContactBioFragment.newInstance(contact)
    }

    /**
     * ownerId and privacy are nullable but have no defaults, so every caller must pass them
     * explicitly, null included, before the required outEventId.
     */
    class ContactPrivacyScreen(
        val contactId: String,
        val ownerId: String?,
        val privacy: PrivacyEntity?,
        val outEventId: String
    ) : NimbleScreen() {
        override fun getFragment(): ContactPrivacyFragment =
            ContactPrivacyFragment.newInstance(contactId, ownerId, privacy, outEventId)
    }

    /**
     * Carries nothing but the required outEventId.
     */
    class ContactReminderScreen(
        val outEventId: String
    ) : NimbleScreen() {
        override fun getFragment(): ContactReminderFragment =
            ContactReminderFragment.newInstance(outEventId)
    }

    /**
     * Another argument-free singleton, like the onboarding and sign-in screens.
     */
    object ImportContactsScreen : NimbleScreen() {
        override fun getFragment(): ImportContactsFragment = ImportContactsFragment.newInstance()
    }

    /**
     * Builds TasksHostFragment rather than a fragment named after the screen.
     */
    class TasksScreen(
        val hasNavigateBack: Boolean = false
    ) : NimbleScreen() {
        override fun getFragment(): TasksHostFragment = TasksHostFragment.newInstance(hasNavigateBack)
    }

    /**
     * Only activityId is required; outEventId defaults to null. The same two-parameter shape
     * recurs on the task, deal, call and thread detail screens.
     */
    class CustomActivityDetailsScreen(
        val activityId: String,
        val outEventId: String? = null
    ) : NimbleScreen() {
        override fun getFragment(): CustomActivityDetailsFragment = CustomActivityDetailsFragment.newInstance(activityId, outEventId)
    }

    /**
     * Only screenType is required. dueDateType defaults to DueDateType.Today, and deals and
     * newDeals default to empty lists, so AddEditCustomActivityScreen(type) yields a Today due
     * date and no linked deals.
     */
    class AddEditCustomActivityScreen(
        val screenType: ScreenType,
        val activityId: String? = null,
        val typeId: String? = null,
        val date: String? = null,
        val dueDateType: DueDateType = DueDateType.Today,
        val contact: RelatedContactEntity? = null,
        val deals: List<DealEntity> = emptyList(),
        val newDeals: List<NewDealEntity> = emptyList(),
        val isCompleted: Boolean = false,
        val backToDetails: Boolean = false,
        val outEventId: String? = null,
        val inEventId: String? = null
    ) : NimbleScreen() {
        /**
         * Twelve values pass positionally. typeId and date, and likewise outEventId and inEventId,
         * are adjacent String? pairs, so swapping either pair compiles silently.
         */
        override fun getFragment(): AddEditCustomActivityFragment = AddEditCustomActivityFragment.newInstance(
            screenType,
            activityId,
            typeId,
            date,
            dueDateType,
            contact,
            deals,
            newDeals,
            isCompleted,
            backToDetails,
            outEventId,
            inEventId
        )
    }

    class TaskDetailsScreen(
        val activityId: String,
        val outEventId: String? = null
    ) : NimbleScreen() {
        override fun getFragment(): TaskDetailsFragment = TaskDetailsFragment.newInstance(activityId, outEventId)
    }

    /**
     * Unlike the other filter screens, it forwards no filter entity, only the required outEventId.
     */
    class TasksFilterScreen(
        val outEventId: String
    ) : NimbleScreen() {
        override fun getFragment(): TasksFilterFragment = TasksFilterFragment.newInstance(outEventId)
    }

    /**
     * All four parameters are required and are forwarded in declaration order.
     */
    class FilteredTasksScreen(
        val taskType: TaskType,
        val groupType: TaskGroupType,
        val filter: TasksFilterEntity,
        val outEventId: String
    ) : NimbleScreen() {
        override fun getFragment(): FilteredTasksFragment = FilteredTasksFragment.newInstance(
            taskType,
            groupType,
            filter,
            outEventId
        )
    }

    /**
     * The longest argument list here: thirteen values, only screenType required. contacts is a
     * list, unlike the single nullable contact on the custom-activity screen. date, name and
     * description are all String?, so their order matters in the call below.
     */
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
        /**
         * Forwarded strictly in constructor order; any change to AddEditTaskFragment.newInstance's
         * parameter order has to be mirrored here.
         */
        override fun getFragment(): AddEditTaskFragment = AddEditTaskFragment.newInstance(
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

    /**
     * Every parameter has a default, with type set to ChoosePipelineType.AddNewDeal, so
     * ChooseDealPipelineScreen() opens in that mode with no contact.
     */
    class ChooseDealPipelineScreen(
        val contact: ContactEntity? = null,
        val type: ChoosePipelineType = ChoosePipelineType.AddNewDeal,
        val hasNavigateBack: Boolean = false,
        val outEventId: String? = null
    ) : NimbleScreen() {
        override fun getFragment(): ChooseDealPipelineFragment =
            ChooseDealPipelineFragment.newInstance(contact, type, hasNavigateBack, outEventId)
    }

    /**
     * outEventId comes before hasNavigateBack here, the reverse of most screens, and both are
     * optional.
     */
    class ChoosePipelineScreen(
        val outEventId: String? = null,
        val hasNavigateBack: Boolean = false
    ) : NimbleScreen() {
        override fun getFragment(): ChoosePipelineFragment =
            ChoosePipelineFragment.newInstance(outEventId, hasNavigateBack)
    }

    /**
     * Both parameters are required. newPipelineSelected has no default, so every caller must state
     * it.
     */
    class DealsScreen(
        val pipelineId: String,
        val newPipelineSelected: Boolean
    ) : NimbleScreen() {
        override fun getFragment(): DealsFragment = DealsFragment.newInstance(pipelineId, newPipelineSelected)
    }


    class DealsFilterScreen(
        val filter: DealsFilterEntity,
        val outEventId: String
    ) : NimbleScreen() {
        override fun getFragment(): DealsFilterFragment = DealsFilterFragment.newInstance(filter, outEventId)
    }

    /**
     * stageId and stageName are both required Strings passed positionally, so they swap silently
     * if misordered.
     */
    class FilteredDealsScreen(
        val stageId: String,
        val stageName: String,
        val filter: DealsFilterEntity,
        val outEventId: String
    ) : NimbleScreen() {
        override fun getFragment(): FilteredDealsFragment =
            FilteredDealsFragment.newInstance(stageId, stageName, filter, outEventId)
    }

    /**
     * This and the next three screens share one signature, a required activityId and an optional
     * outEventId, and differ only in the fragment built, so the fragment is what tells them apart.
     */
    class DealDetailsScreen(
        val activityId: String,
        val outEventId: String? = null
    ) : NimbleScreen() {
        override fun getFragment(): DealDetailsFragment = DealDetailsFragment.newInstance(activityId, outEventId)
    }

    class EditDealDataFieldsScreen(
        val activityId: String,
        val outEventId: String? = null
    ) : NimbleScreen() {
        override fun getFragment(): EditDealDataFieldsFragment =
            EditDealDataFieldsFragment.newInstance(activityId, outEventId)
    }

    class DealDataFieldsScreen(
        val activityId: String,
        val outEventId: String? = null
    ) : NimbleScreen() {
        override fun getFragment(): DealDataFieldsFragment = DealDataFieldsFragment.newInstance(activityId, outEventId)
    }

    class NewDealDetailsScreen(
        val activityId: String,
        val outEventId: String? = null
    ) : NimbleScreen() {
        override fun getFragment(): NewDealDetailsFragment = NewDealDetailsFragment.newInstance(activityId, outEventId)
    }

    /**
     * Mirrors AddEditDealScreen parameter for parameter, but pipeline and stage are typed
     * NewDealPipelineEntity and NewDealStageEntity, so the compiler rejects entities meant for the
     * other screen.
     */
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
        override fun getFragment(): AddEditNewDealFragment = AddEditNewDealFragment.newInstance(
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

    /**
     * pipeline and stage take PipelineEntity and DealStageEntity. Apart from those types and the
     * fragment built, this screen matches AddEditNewDealScreen.
     */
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
        override fun getFragment(): AddEditDealFragment = AddEditDealFragment.newInstance(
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

    /**
     * All three parameters are required. The current deal list is passed in full, and the type
     * allows it to be empty.
     */
    class ChooseDealsScreen(
        val deals: List<DealEntity>,
        val selectionType: SelectionType,
        val outEventId: String
    ) : NimbleScreen() {
        override fun getFragment(): ChooseDealsFragment =
            ChooseDealsFragment.newInstance(deals, selectionType, outEventId)
    }

    /**
     * Takes the current tags and a required outEventId, with no contact id, unlike
     * AddEditTagsScreen.
     */
    class ChooseTagsScreen(
        val tags: List<TagEntity>,
        val outEventId: String
    ) : NimbleScreen() {
        override fun getFragment(): ChooseTagsFragment =
            ChooseTagsFragment.newInstance(tags, outEventId)
    }

    /**
     * Adds a required contactId ahead of the tag list and outEventId.
     */
    class AddEditTagsScreen(
        val contactId: String,
        val tags: List<TagEntity>,
        val outEventId: String
    ) : NimbleScreen() {
        override fun getFragment(): AddEditTagsFragment =
            AddEditTagsFragment.newInstance(contactId, tags, outEventId)
    }

    /**
     * Same shape as ChooseDealsScreen, with a list of UsersGroupEntity.
     */
    class ChooseGroupsScreen(
        val groups: List<UsersGroupEntity>,
        val selectionType: SelectionType,
        val outEventId: String
    ) : NimbleScreen() {
        override fun getFragment(): ChooseGroupsFragment =
            ChooseGroupsFragment.newInstance(groups, selectionType, outEventId)
    }

    /**
     * excludedUsersIds defaults to an empty list and hasUnassigned to false; both sit before the
     * required outEventId, so omitting them requires naming outEventId.
     */
    class ChooseUsersScreen(
        val users: List<UserEntity>,
        val selectionType: SelectionType,
        val excludedUsersIds: List<String> = emptyList(),
        val hasUnassigned: Boolean = false,
        val outEventId: String
    ) : NimbleScreen() {
        override fun getFragment(): ChooseUsersFragment =
            ChooseUsersFragment.newInstance(
                users,
                selectionType,
                excludedUsersIds,
                hasUnassigned,
                outEventId
            )
    }

    /**
     * Only activityId is required; phoneEvent and notificationType default to null.
     */
    class EventDetailsScreen(
        val activityId: String,
        val outEventId: String? = null,
        val phoneEvent: EventEntity? = null,
        val notificationType: NotificationType? = null
    ) : NimbleScreen() {
        /**
         * Reorders the arguments: phoneEvent and notificationType are passed before outEventId,
         * unlike the constructor. Because their types differ, a wrong order here would fail to
         * compile.
         */
        override fun getFragment(): EventDetailsFragment =
            EventDetailsFragment.newInstance(activityId, phoneEvent, notificationType, outEventId)
    }

    class CallDetailsScreen(
        val activityId: String,
        val outEventId: String? = null
    ) : NimbleScreen() {
        override fun getFragment(): CallDetailsFragment =
            CallDetailsFragment.newInstance(activityId, outEventId)
    }

    /**
     * Matches the custom-activity screen's shape but has no typeId, dueDateType or isCompleted.
     */
    class AddEditEventScreen(
        val screenType: ScreenType,
        val activityId: String? = null,
        val date: String? = null,
        val contact: RelatedContactEntity? = null,
        val deals: List<DealEntity> = emptyList(),
        val newDeals: List<NewDealEntity> = emptyList(),
        val backToDetails: Boolean = false,
        val outEventId: String? = null,
        val inEventId: String? = null
    ) : NimbleScreen() {
        override fun getFragment(): AddEditEventFragment = AddEditEventFragment.newInstance(
            screenType,
            activityId,
            date,
            contact,
            deals,
            newDeals,
            backToDetails,
            outEventId,
            inEventId
        )
    }

    /**
     * Identical to AddEditEventScreen except for phoneNumber, which sits after newDeals and before
     * backToDetails.
     */
    class AddEditCallScreen(
        val screenType: ScreenType,
        val activityId: String? = null,
        val date: String? = null,
        val contact: RelatedContactEntity? = null,
        val deals: List<DealEntity> = emptyList(),
        val newDeals: List<NewDealEntity> = emptyList(),
        val phoneNumber: String? = null,
        val backToDetails: Boolean = false,
        val outEventId: String? = null,
        val inEventId: String? = null
    ) : NimbleScreen() {
        /**
         * phoneNumber is forwarded between newDeals and backToDetails, matching its position in
         * the constructor.
         */
        override fun getFragment(): AddEditCallFragment = AddEditCallFragment.newInstance(
            screenType,
            activityId,
            date,
            contact,
            deals,
            newDeals,
            phoneNumber,
            backToDetails,
            outEventId,
            inEventId
        )
    }

    /**
     * messageId defaults to null yet comes first, ahead of the required trackedId and
     * messageSubject. Callers that omit it must name the later arguments.
     */
    class TrackingHistoryScreen(
        val messageId: String? = null,
        val trackedId: String,
        val messageSubject: String,
        val outEventId: String? = null
    ) : NimbleScreen() {
        override fun getFragment(): TrackingHistoryFragment = TrackingHistoryFragment
            .newInstance(messageId, trackedId, messageSubject, outEventId)
    }

    /**
     * Every parameter is optional and actionType defaults to MessageActionType.Send, so
     * MessageWebFormScreen() is a valid call.
     */
    class MessageWebFormScreen(
        val contact: RelatedContactEntity? = null,
        val recipients: List<ParticipantEntity> = emptyList(),
        val subject: String? = null,
        val message: String? = null,
        val messageId: String? = null,
        val actionType: MessageActionType = MessageActionType.Send
    ) : NimbleScreen() {
        override fun getFragment(): MessageWebFormFragment = MessageWebFormFragment
            .newInstance(contact, recipients, subject, message, messageId, actionType)
    }

    /**
     * Same leading parameters as MessageWebFormScreen but without messageId or actionType.
     */
    class AddMessageScreen(
        val contact: RelatedContactEntity? = null,
        val recipients: List<ParticipantEntity> = emptyList(),
        val subject: String? = null,
        val message: String? = null
    ) : NimbleScreen() {
        override fun getFragment(): AddMessageFragment =
            AddMessageFragment.newInstance(contact, recipients, subject, message)
    }

    /**
     * Only messageId is required; contact and deal default to null.
     */
    class MessageDetailsScreen(
        val messageId: String,
        val outEventId: String? = null,
        val contact: ContactEntity? = null,
        val deal: NewDealEntity? = null
    ) : NimbleScreen() {
        /**
         * contact and deal are passed before outEventId, a different order from the constructor;
         * the distinct types keep a misordering from compiling.
         */
        override fun getFragment(): MessageDetailsFragment =
            MessageDetailsFragment.newInstance(messageId, contact, deal, outEventId)
    }

    /**
     * All three parameters are optional; webformId and responseId are both String? and forwarded
     * in that order.
     */
    class WebformsScreen(
        val webformId: String? = null,
        val responseId: String? = null,
        val hasNavigateBack: Boolean = false
    ) : NimbleScreen() {
        override fun getFragment(): WebformsFragment =
            WebformsFragment.newInstance(webformId, responseId, hasNavigateBack)
    }

    /**
     * responseId is nullable but has no default, so callers must pass it explicitly, null
     * included.
     */
    class WebformDetailsScreen(
        val webform: WebformEntity,
        val responseId: String?,
        val outEventId: String
    ) : NimbleScreen() {
        override fun getFragment(): WebformDetailsFragment =
            WebformDetailsFragment.newInstance(webform, responseId, outEventId)
    }

    /**
     * Builds WebformRespondHostFragment from the webform, the full response list and one selected
     * response. outEventId is nullable without a default.
     */
    class WebformRespondDetailsScreen(
        val webform: WebformEntity,
        val responses: List<WebformResponseEntity>,
        val respond: WebformResponseEntity,
        val outEventId: String?
    ) : NimbleScreen() {
        override fun getFragment(): WebformRespondHostFragment =
            WebformRespondHostFragment.newInstance(webform, responses, respond, outEventId)
    }

    /**
     * link is a required String and is forwarded unvalidated.
     */
    class LiveProfileScreen(
        val link:String,
        val outEventId: String? = null
    ) : NimbleScreen() {
        override fun getFragment(): LiveProfileFragment =
            LiveProfileFragment.newInstance(link, outEventId)
    }

    /**
     * Only screenType is required, and noteType defaults to NoteType.Contact. noteId, note and
     * dealId are all String?, so their positional order below must stay in sync with newInstance.
     */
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
        override fun getFragment(): AddEditNoteFragment = AddEditNoteFragment.newInstance(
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

    /**
     * Only noteId is required; noteType defaults to NoteType.Contact.
     */
    class NoteDetailsScreen(
        val noteId: String,
        val noteType: NoteType = NoteType.Contact,
        val dealId: String? = null,
        val outEventId: String? = null,
        val note: String? = null
    ) : NimbleScreen() {
        /**
         * Passes note before outEventId, reversing their constructor order. Both are String?, so a
         * mismatch against NoteDetailsFragment.newInstance would compile silently and has to be
         * checked by reading that method.
         */
        override fun getFragment(): NoteDetailsFragment = NoteDetailsFragment.newInstance(
            noteId,
            noteType,
            dealId,
            note,
            outEventId
        )
    }

    /**
     * Both parameters are optional, so EmailTrackingScreen() is valid.
     */
    class EmailTrackingScreen(
        val messageId: String? = null,
        val hasNavigateBack: Boolean = false
    ) : NimbleScreen() {
        override fun getFragment(): EmailTrackingFragment =
            EmailTrackingFragment.newInstance(messageId, hasNavigateBack)
    }

    /**
     * Keyed by threadId rather than an activity or message id.
     */
    class ThreadDetailsScreen(
        val threadId: String,
        val outEventId: String? = null
    ) : NimbleScreen() {
        override fun getFragment(): ThreadDetailsFragment = ThreadDetailsFragment.newInstance(threadId, outEventId)
    }

    /**
     * Carries only the required outEventId, like ContactReminderScreen and
     * ShareViaPromotionScreen.
     */
    class CustomEventRepetitionScreen(
        val outEventId: String
    ) : NimbleScreen() {
        override fun getFragment(): CustomEventRepetitionFragment =
            CustomEventRepetitionFragment.newInstance(outEventId)
    }

    /**
     * contact and deal default to null, but outEventId is nullable with no default. The minimal
     * call is therefore InteractionsScreen(outEventId = x), named because the defaulted parameters
     * come first.
     */
    class InteractionsScreen(
        val contact: ContactEntity? = null,
        val deal: NewDealEntity? = null,
        val outEventId: String?
    ) : NimbleScreen() {
        /**
         * Builds InteractionsHostFragment, forwarding contact, deal and outEventId in constructor
         * order.
         */
        override fun getFragment(): InteractionsHostFragment =
            InteractionsHostFragment.newInstance(contact, deal, outEventId)
    }

    /**
     * The last screen: a single required outEventId passed straight to
     * ShareViaPromotionFragment.newInstance.
     */
    class ShareViaPromotionScreen(
        val outEventId: String
    ) : NimbleScreen() {
        override fun getFragment(): ShareViaPromotionFragment =
            ShareViaPromotionFragment.newInstance(outEventId)
    }
}
