package com.prilelin.client.features.contact

import com.prilelin.client.common.platform.HasMenu
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter.Item
import com.prilelin.client.common.vendor.mvicore.MviCoreView
import com.prilelin.client.domain.entities.ActivityType
import com.prilelin.client.domain.entities.ActivityTypeEntity
import com.prilelin.client.domain.entities.ContactsMetaValueEntity
import com.prilelin.client.domain.entities.PipelineLostReasonEntity
import com.prilelin.client.domain.entities.ReminderEntity
import com.prilelin.client.domain.entities.SocialNetworksType
import com.prilelin.client.domain.entities.WorkflowStageEntity

/**
 * Contact screen view that renders a ViewModel and emits UiEvent values through MviCoreView, and
 * also owns a menu through HasMenu. ViewModel is a plain class rather than a data class. It
 * therefore has no generated copy, and it compares by identity, so two instances holding the same
 * values are never equal. Every new instance must be built with all fields supplied. Any change
 * check based on equals treats each new instance as changed. The list fields of type Item mix row
 * kinds from HeterogeneousAdapter.
 */
class ContactView : MviCoreView<ContactView.UiEvent, ContactView.ViewModel>(), HasMenu {
    // State of the contact screen: profile details, menu visibility flags, lists and
    // removal or loading flags.
    class ViewModel(
        val avatarUrl: String,
        val hqAvatarUrl: String,
        val fullName: String,
        val isImportant: Boolean,
        val isCompany: Boolean,
        val reminder: ReminderEntity?,
        val items: List<Item>,
        val users: List<Item>,
        val socialProfileAvatars: List<Pair<SocialNetworksType, String>>,
        val contactDuplicatesItems: List<Item>,
        val maxMergeContactCount: Int,
        val workflowPipelines: List<Item>,
        val selectedPipelineName: String,
        val pipelineStages: List<WorkflowStageEntity>,
        val pipelineLostReasons: List<PipelineLostReasonEntity>,
        val leadSourceValues: List<ContactsMetaValueEntity>,
        val leadStatusValues: List<ContactsMetaValueEntity>,
        val leadTypeValues: List<ContactsMetaValueEntity>,
        val leadRatingValues: List<ContactsMetaValueEntity>,
        val leadSourceValuesVisible: Boolean,
        val leadStatusValuesVisible: Boolean,
        val leadTypeValuesVisible: Boolean,
        val leadRatingValuesVisible: Boolean,
        val optionsMenuVisible: Boolean,
        val interactionsMenuVisible: Boolean,
        val quickNavigationMenuVisible: Boolean,
        val scheduleMenuVisible: Boolean,
        val logMenuVisible: Boolean,
        val sendMessageMenuVisible: Boolean,
        val privacyValuesVisible: Boolean,
        val reminderValuesVisible: Boolean,
        val reminderValues: List<Item>,
        val usersVisible: Boolean,
        val workflowPipelinesVisible: Boolean,
        val pipelineStagesVisible: Boolean,
        val pipelineLostReasonsVisible: Boolean,
        val suggestedProfilesOptionsMenuVisible: Boolean,
        val profileAcceptedMessageVisible: Boolean,
        val profileDeclinedMessageVisible: Boolean,
        val activityOptionsMenuVisible: Boolean,
        val messageOptionsMenuVisible: Boolean,
        val canRemoveThreadOrMessage: Boolean,
        val exitWorkflowSuccessfulVisible: Boolean,
        val fileAttachedSuccessfulVisible: Boolean,
        val activityTypes: List<ActivityTypeEntity>,
        val hasParentCompany: Boolean,
        val hasTwitter: Boolean,
        val hasFacebook: Boolean,
        val isEditable: Boolean,
        val selectedActivityType: ActivityType?,
        val wantRemoveActivity: Boolean,
        val wantRemoveContact: Boolean,
        val wantRemoveFromWorkflow: Boolean,
        val isDuplicatesVisible: Boolean,
        val changePhotoMenuVisible: Boolean,
        val noAssignedEmailsMessageVisible: Boolean,
        val isLoading: Boolean,
        val error: Throwable?
    )
}
