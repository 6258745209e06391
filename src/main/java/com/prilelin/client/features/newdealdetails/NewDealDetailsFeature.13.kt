package com.prilelin.client.features.newdealdetails

import androidx.activity.result.ActivityResultRegistryOwner
import com.badoo.mvicore.feature.BaseFeature
import com.prilelin.client.domain.entities.ActivityEntity
import com.prilelin.client.domain.entities.ActivityType
import com.prilelin.client.domain.entities.ActivityTypeEntity
import com.prilelin.client.domain.entities.CalendarEntity
import com.prilelin.client.domain.entities.ChangeLogEntity
import com.prilelin.client.domain.entities.NewDealEntity
import com.prilelin.client.domain.entities.NewDealPipelineEntity
import com.prilelin.client.domain.entities.NewDealPipelineFieldEntity
import com.prilelin.client.domain.entities.NewDealPipelineTabEntity
import com.prilelin.client.domain.entities.NewDealStageEntity
import com.prilelin.client.domain.entities.PrivacyType
import com.prilelin.client.domain.entities.ProceedingEntity
import com.prilelin.client.domain.entities.RelatedContactEntity
import com.prilelin.client.domain.entities.TagEntity
import com.prilelin.client.domain.entities.UserEntity

/**
 * Wish fills both the wish and the action slots of BaseFeature, so each Wish reaches the actor
 * unchanged, with no separate mapping step.
 */
class NewDealDetailsFeature : BaseFeature<
        NewDealDetailsFeature.Wish,
        NewDealDetailsFeature.Wish,
        NewDealDetailsFeature.Effect,
        NewDealDetailsFeature.State,
        NewDealDetailsFeature.News
        >{

    // Data class equality compares every field, lists by content. The error field uses Throwable's
    // identity equality, so two states holding different Throwable instances never compare equal,
    // even with the same message.
    data class State(
        private val activityId: String,
        private val dealId: String?,
        private val name: String?,
        private val description: String?,
        private val privacy: PrivacyType,
        private val stage: NewDealStageEntity?,
        private val isFinal: Boolean,
        private val actualCloseDate: String?,
        private val isWon: Boolean,
        private val isLost: Boolean,
        private val lostReason: String?,
        private val probability: String?,
        private val pipelineId: String?,
        private val amount: String?,
        private val expectedCloseDate: String?,
        private val closedDate: String?,
        private val assignedTo: UserEntity?,
        private val deal: NewDealEntity?,
        private val relatedContacts: List<RelatedContactEntity>,
        private val tags: List<TagEntity>,
        private val users: List<UserEntity>,
        private val calendars: List<CalendarEntity>,
        private val activityTypes: List<ActivityTypeEntity>,
        private val overdueActivities: List<ActivityEntity>,
        private val pendingProceedings: List<ProceedingEntity>,
        private val pastProceedings: List<ProceedingEntity>,
        private val fields: List<NewDealPipelineTabEntity>,
        private val standardFields: List<NewDealPipelineFieldEntity>,
        private val dataFields: List<NewDealPipelineFieldEntity>,
        private val pipelines: List<NewDealPipelineEntity>,
        private val changeLogs: List<ChangeLogEntity>,
        private val moreRelatedContactsShown: Boolean,
        private val optionsMenuVisible: Boolean,
        private val stagesVisible: Boolean,
        private val wonReasonVisible: Boolean,
        private val lostReasonVisible: Boolean,
        private val scheduleMenuVisible: Boolean,
        private val logMenuVisible: Boolean,
        private val fileAttachedSuccessfulVisible: Boolean,
        private val selectedActivityId: String?,
        private val selectedNestedActivityId: String?,
        private val selectedActivityType: ActivityType?,
        private val activityOptionsMenuVisible: Boolean,
        private val messageOptionsMenuVisible: Boolean,
        private val canRemoveThreadOrMessage: Boolean,
        private val wantRemoveActivity: Boolean,
        private val selectedFieldId: String?,
        private val selectedFieldValues: List<String>,
        private val fieldValuesVisible: Boolean,
        private val usersVisible: Boolean,
        private val privacyTypesVisible: Boolean,
        private val ownersVisible: Boolean,
        private val isLoading: Boolean,
        private val error: Throwable?
    )

    // Sealed, so a when over Wish must cover every subtype. The subtypes are plain classes, not
    // data classes, so two wishes with equal arguments are still different instances.
    sealed class Wish {
        class ChangeFieldValue(val value: String): Wish()
        class ChangeOwner(val user: UserEntity?): Wish()
        // Argument-free wishes are singleton objects, so every dispatch passes the same instance.
        object AddRelatedContact: Wish()
        object AddNote: Wish()
        object AddEvent: Wish()
        object AddCall: Wish()
        class AddCustomActivity(
            val typeId: String
        ): Wish()
        object AddMessage: Wish()
        object AddTask: Wish()
        object CancelActivityRemoving: Wish()
        // The wish holds a reference to the given registry owner, so that owner stays reachable
        // for as long as the wish does.
        class AttachFile(val registryOwner: ActivityResultRegistryOwner): Wish()
        object CancelWonReason: Wish()
        object CancelLostReason: Wish()
    }

}
