package com.prilelin.client.features.contact

import com.prilelin.client.common.platform.HasMenu
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.common.vendor.mvicore.MviCoreView
import com.prilelin.client.domain.entities.ActivityType
import com.prilelin.client.domain.entities.ActivityTypeEntity
import com.prilelin.client.domain.entities.ContactsMetaValueEntity
import com.prilelin.client.domain.entities.PipelineLostReasonEntity
import com.prilelin.client.domain.entities.ReminderEntity
import com.prilelin.client.domain.entities.SocialNetworksType
import com.prilelin.client.domain.entities.WorkflowStageEntity

/**
 * Declares the screen as an MviCoreView typed by its UiEvent and the nested ViewModel, and also
 * implements HasMenu. ViewModel is a data class whose constructor parameters have no defaults, so
 * every place that builds one must pass every field, and adding a field without a default stops
 * each of those calls from compiling until it is supplied. Its generated equals, hashCode and copy
 * cover all fields, so changing any single flag or list gives a state that compares unequal to the
 * previous one. Only reminder, selectedActivityType and error are allowed to be null.
 */
class ContactView : MviCoreView<ContactView.UiEvent, ContactView.ViewModel>(), HasMenu {

    // Screen state: the contact header, the menu and visibility flags, and the lists that the screen renders.
    data class ViewModel(
            val avatarUrl: String,
            val hqAvatarUrl: String,
            val fullName: String,
            val isImportant: Boolean,
            val isCompany: Boolean,
            val reminder: ReminderEntity?,
            val items: List<HeterogeneousAdapter.Item>,
            val users: List<HeterogeneousAdapter.Item>,
            val socialProfileAvatars: List<Pair<SocialNetworksType, String>>,
            val contactDuplicatesItems: List<HeterogeneousAdapter.Item>,
            val maxMergeContactCount: Int,
            val workflowPipelines: List<HeterogeneousAdapter.Item>,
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
            val reminderValues: List<HeterogeneousAdapter.Item>,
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
