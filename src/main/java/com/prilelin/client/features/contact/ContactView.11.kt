package com.prilelin.client.features.contact

import androidx.activity.result.ActivityResultRegistryOwner
import com.prilelin.client.common.platform.HasMenu
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.common.vendor.mvicore.MviCoreView
import com.prilelin.client.domain.entities.ActivityType
import com.prilelin.client.domain.entities.ContactsMetaValueEntity
import com.prilelin.client.domain.entities.ContactsPipelineEntity
import com.prilelin.client.domain.entities.PipelineLostReasonEntity
import com.prilelin.client.domain.entities.PrivacyType
import com.prilelin.client.domain.entities.RemindPeriodType
import com.prilelin.client.domain.entities.ReminderEntity
import com.prilelin.client.domain.entities.SocialNetworksType
import com.prilelin.client.domain.entities.UserEntity
import com.prilelin.client.domain.entities.WorkflowPipelineEntity
import com.prilelin.client.domain.entities.WorkflowStageEntity

// Contact screen view: emits UiEvent actions and renders ViewModel state.
class ContactView(private val registryOwner: ActivityResultRegistryOwner) :
    HasMenu,
    MviCoreView<ContactView.UiEvent, ContactView.ViewModel>() {

    /**
     * Payload-free events are objects, so each is one instance compared by identity. Events with
     * fields are plain classes, not data classes, so two instances with equal fields are not
     * equal.
     */
    sealed class UiEvent {
        object RemovingFromWorkflowCanceled: UiEvent()
        class UpdatePhotoClicked(val url: String) : UiEvent()
        /**
         * Like SaveContactToPhonebookClicked and ShareContactClicked, this event carries an
         * ActivityResultRegistryOwner, the AndroidX type that activity-result launchers are
         * registered against.
         */
        class UploadPhotoClicked(val registryOwner: ActivityResultRegistryOwner) : UiEvent()

        class LocationClicked(val location: String) : UiEvent()
        class PhoneNumberClicked(val phoneNumber: String) : UiEvent()
        object SendTwitterMessageClicked : UiEvent()
        object SendTwitterMentionClicked : UiEvent()
        object SendFacebookMessageClicked : UiEvent()
        object ReplyClicked : UiEvent()
        object ReplyAllClicked : UiEvent()
        object SendEmailClicked : UiEvent()
        object SmartSummaryClicked : UiEvent()
        object LinkedContactsClicked : UiEvent()
        class SaveContactToPhonebookClicked(val registryOwner: ActivityResultRegistryOwner): UiEvent()
        class ShareContactClicked(val registryOwner: ActivityResultRegistryOwner): UiEvent()

        object LogActivityClicked : UiEvent()
        /**
         * An activity is identified by activityId, nestedActivityId and ActivityType together. The
         * mark, unmark and uncomplete events below carry the same three fields.
         */
        class ShowActivityClicked(
            val activityId: String,
            val nestedActivityId: String,
            val activityType: ActivityType
        ) : UiEvent()
        object LogActivityCanceled: UiEvent()
        class MarkAsImportantActivityClicked(
            val activityId: String,
            val nestedActivityId: String,
            val activityType: ActivityType
        ) : UiEvent()
        class UnMarkAsImportantActivityClicked(
            val activityId: String,
            val nestedActivityId: String,
            val activityType: ActivityType
        ) : UiEvent()
        /**
         * completedTime is a String passed through unparsed, so its format is settled wherever it
         * is produced and read.
         */
        class UnCompleteActivityClicked(
            val activityId: String,
            val nestedActivityId: String,
            val activityType: ActivityType,
            val completedTime: String
        ) : UiEvent()
        object ScheduleActivityClicked: UiEvent()
        object ScheduleActivityCanceled: UiEvent()

        object SocialInfoClicked : UiEvent()
        object SocialProfilesClicked : UiEvent()
        /**
         * user is nullable, so this event can be sent without a user.
         */
        class OwnerChanged(val user: UserEntity?) : UiEvent()
        object UsersHidden : UiEvent()

        object LeadStatusValuesShown : UiEvent()
        object LeadStatusValuesHidden : UiEvent()
        class LeadStatusChanged(val metaValue: ContactsMetaValueEntity) : UiEvent()

        object LeadTypeValuesShown : UiEvent()
        object LeadTypeValuesHidden : UiEvent()
        class LeadTypeChanged(val metaValue: ContactsMetaValueEntity) : UiEvent()

        object LeadSourceValuesShown : UiEvent()
        object LeadSourceValuesHidden : UiEvent()

        class WorkflowFieldsClicked(val workflow: WorkflowPipelineEntity) : UiEvent()

        /**
         * The date is a String sent alongside the chosen period. Nothing here checks that the two
         * agree.
         */
        class StayInTouchChanged(val period: RemindPeriodType, val date: String) : UiEvent()
        object StayInTouchValuesHidden : UiEvent()

        object PrivacyValuesHidden : UiEvent()
        class PrivacyChanged(val privacy: PrivacyType) : UiEvent()

        object WorkflowPipelinesHidden : UiEvent()
        class WorkflowPipelineSelected(val pipeline: ContactsPipelineEntity) : UiEvent()
        object RemovePhotoClicked : UiEvent()

        object PipelineStagesHidden : UiEvent()
        class PipelineStageChanged(val stage: WorkflowStageEntity) : UiEvent()

        object PipelineLostReasonsHidden : UiEvent()
        class PipelineLostReasonChosen(val lostReason: PipelineLostReasonEntity) : UiEvent()

        object MergeDuplicateClicked: UiEvent()

        object SkipMergingDuplicatesClicked: UiEvent()

        object OptionsMenuCanceled : UiEvent()
        object QuickNavigationMenuCanceled : UiEvent()
        object NoAssignedEmailsMessageCanceled : UiEvent()
        object RemovingFromWorkflowConfirmed : UiEvent()
        object SuggestedProfileAcceptingCanceled : UiEvent()
        object SuggestedProfilesOptionsClicked : UiEvent()
        object SuggestedProfilesOptionsCanceled : UiEvent()
        object OptionsMenuClicked : UiEvent()
        object SendMessageMenuClicked : UiEvent()
        object SendMessageMenuCanceled : UiEvent()
        object QuickNavigationMenuClicked : UiEvent()
        object RemoveFromWorkflowClicked : UiEvent()
        object WorkflowsClicked : UiEvent()
    }

    /**
     * Both avatar URLs may be null. items and users hold HeterogeneousAdapter items, so one list
     * can mix row kinds. Each social profile avatar pairs its network with a String.
     */
    class ViewModel(
        private val avatarUrl: String?,
        private val hqAvatarUrl: String?,
        private val fullName: String?,
        private val isImportant: Boolean,
        private val isCompany: Boolean,
        private val reminder: ReminderEntity?,
        private val items: List<HeterogeneousAdapter.Item>,
        private val users: List<HeterogeneousAdapter.Item>,
        private val socialProfileAvatars: List<Pair<SocialNetworksType, String>>
    )
}
