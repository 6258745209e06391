package com.prilelin.client.features.newdealdetails

import com.badoo.mvicore.feature.BaseFeature
import com.prilelin.client.domain.entities.ActivityType
import com.prilelin.client.domain.entities.ChangeEntity
import com.prilelin.client.domain.entities.ChangeType
import com.prilelin.client.domain.entities.DirectionType
import com.prilelin.client.domain.entities.NewDealEntity
import com.prilelin.client.domain.entities.NewDealPipelineFieldEntity
import com.prilelin.client.domain.entities.NewDealPipelineFieldMemberEntity
import com.prilelin.client.domain.entities.NewDealPipelineTabEntity
import com.prilelin.client.domain.entities.NewDealPipelineTabMemberEntity
import com.prilelin.client.domain.entities.NewDealStageEntity
import com.prilelin.client.domain.entities.handleFieldType
import com.prilelin.client.domain.usecases.GetNewDealProceedingsUseCase
import com.prilelin.client.domain.usecases.UpdateNewDealUseCase
import io.reactivex.Observable

/**
 * Wishes are used directly as actions; the state starts with no fields, no activity types and no
 * deal.
 */
class NewDealDetailsFeature(
    private val getProceedingsUseCase: GetNewDealProceedingsUseCase,
    private val updateDealUseCase: UpdateNewDealUseCase,
) : BaseFeature<Wish, Wish, Effect, State, News>(
    initialState = State(
        fields = emptyList(),
        standardFields = emptyList(),
        proceedingsActivityTypes = emptyList(),
        deal = null
    ),
    wishToAction = { it },
    actor = Actor(getProceedingsUseCase, updateDealUseCase),
    reducer = Reducer()
) {

    private companion object

    class Actor(
        private val getProceedingsUseCase: GetNewDealProceedingsUseCase,
        private val updateDealUseCase: UpdateNewDealUseCase
    ) : (State, Wish) -> Observable<out Effect> {

        /**
         * Up to 10 pending proceedings; DealLifecycle entries are removed because they are shown
         * as change logs instead. NoEffect is emitted first, before the request completes.
         */
        private fun loadPendingProceedings(state: State, dealId: String): Observable<Effect> =
            getProceedingsUseCase(
                dealId,
                10,
                DirectionType.Pending,
                state.proceedingsActivityTypes
            )
                .toObservable()
                .map { proceedings ->
                    proceedings.proceedings.filterNot { proceeding ->
                        ActivityType.fromString(proceeding.proceedingType.typeId) == ActivityType.DealLifecycle
                    }
                }
                .map<Effect> { proceedings -> Effect.PendingProceedingsShown(proceedings) }
                .startWith(Effect.NoEffect)

        /**
         * Same as the pending load but for past proceedings, with the extra true flag passed to
         * the use case.
         */
        private fun loadPastProceedings(state: State, dealId: String): Observable<Effect> =
            getProceedingsUseCase(
                dealId,
                10,
                DirectionType.Past,
                state.proceedingsActivityTypes,
                true
            )
                .toObservable()
                .map { proceedings ->
                    proceedings.proceedings.filterNot { proceeding ->
                        ActivityType.fromString(proceeding.proceedingType.typeId) == ActivityType.DealLifecycle
                    }
                }
                .map<Effect> { proceedings -> Effect.PastProceedingsShown(proceedings) }
                .startWith(Effect.NoEffect)

        /**
         * Fetches up to 30 past proceedings of the DealLifecycle type only; definedFields gathers
         * both group fields and direct member fields so changes can be shown against them.
         */
        private fun loadChangeLogs(state: State, dealId: String): Observable<Effect> =
            getProceedingsUseCase(
                dealId,
                30,
                DirectionType.Past,
                listOf(ActivityType.DealLifecycle.toString())
            )
                .toObservable()
                .map { pastProceedings ->
                    val definedFields = state.fields
                        .flatMap(NewDealPipelineTabEntity::members)
                        .flatMap { tabMember -> tabMember.group?.fields ?: emptyList() }
                        .mapNotNull(NewDealPipelineFieldMemberEntity::field) +
                            state.fields
                                .flatMap(NewDealPipelineTabEntity::members)
                                .mapNotNull(NewDealPipelineTabMemberEntity::field)
                                .mapNotNull(NewDealPipelineFieldMemberEntity::field)

                    // Proceedings without a change log are dropped, and each log takes the
                    // proceeding's feed timestamp. A log is kept only when the type of its first
                    // change is one of its available change types.
                    pastProceedings.proceedings.asSequence()
                        .mapNotNull { it.details.changeLog?.copy(feedTimestamp = it.feedTimestamp) }
                        .filter { changeLog ->
                            changeLog.availableChangeTypes.contains(
                                ChangeType.of(
                                    changeLog.changes.firstOrNull()?.changeType
                                )
                            )
                        }
                        // for field type manipulate the field type and defined field values to display them
                        .map { changeLog ->
                            changeLog.copy(
                                changes = changeLog.changes.map { change -> change.handleFieldType(definedFields) }
                            )
                        }
                        // separate the change log data into different entries
                        .map { changeLog ->
                            changeLog.changes
                                .groupBy(ChangeEntity::changeType)
                                .entries
                                .sortedBy { it.key }
                                .map { entry -> changeLog.copy(changes = entry.value) }
                        }
                        .flatten()
                        .toList()
                }
                .map<Effect> { changeLogs -> Effect.ChangeLogsLoaded(changeLogs) }
                .startWith(Effect.NoEffect)

        /**
         * Deal values are written into the field objects held by state.fields, so those objects
         * change in place. Only fields that end up with at least one value are returned, in tab
         * and member order, with a member's group fields before its direct field.
         */
        private fun showDealDataFields(deal: NewDealEntity, state: State): Observable<Effect> {
            val dealFields: MutableList<NewDealPipelineFieldEntity> = mutableListOf()
            state.fields
                .flatMap(NewDealPipelineTabEntity::members)
                .forEach { member ->
                    if (member.group != null) {
                        member.group.fields
                            ?.forEach { tabMemberField ->
                                deal.fields[tabMemberField.field?.fieldId]?.forEach { field ->
                                    if (tabMemberField.field != null) {
                                        // For example, existing ["a"] plus deal values "b" and
                                        // null gives ["a", "b", ""]; a field with no prior value
                                        // starts a new list.
                                        tabMemberField.field.value =
                                            tabMemberField.field.value?.toMutableList()?.apply { add(field.value ?: "") }
                                                ?: listOf(field.value ?: "")
                                    }
                                }
                                // An empty-string value still counts, so a field whose only deal
                                // value is null is kept.
                                if (!tabMemberField.field?.value.isNullOrEmpty()) {
                                    tabMemberField.field?.let(dealFields::add)
                                }
                            }
                    }
                    if (member.field != null) {
                        // values from the deal are appended to the field's existing values
                        deal.fields[member.field.field?.fieldId]?.forEach { field ->
                            if (member.field.field != null) {
                                member.field.field.value =
                                    member.field.field.value?.toMutableList()?.apply { add(field.value ?: "") }
                                        ?: listOf(field.value ?: "")
                            }
                        }
                        if (!member.field.field?.value.isNullOrEmpty()) {
                            member.field.field?.let(dealFields::add)
                        }
                    }
                }

            // All fields are collected synchronously and emitted as a single effect.
            return Observable.just(Effect.DealDataFieldsLoaded(dealFields))
        }

        /**
         * Won and lost stages are never saved here; they only open the reason prompt. Any other
         * stage is saved at once, with blank description and amount sent as null and a missing
         * close date sent as an empty string. StagesHidden is emitted before the save result, and
         * a null deal produces no effect.
         */
        private fun changeStage(state: State, stage: NewDealStageEntity): Observable<Effect> =
            state.deal?.let { deal ->
                if (stage.role.isWon) showWonReason()
                else if (stage.role.isLost) showLostReason()
                else updateDealUseCase(
                    deal.dealId,
                    deal.name,
                    deal.description?.takeIf(CharSequence::isNotEmpty),
                    deal.probabilityPercentsOrDefault,
                    deal.amount?.takeIf(CharSequence::isNotEmpty),
                    deal.actualClose ?: "",
                    deal.privacy,
                    deal.owner?.userId,
                    deal.stageTransitions.pipelineId,
                    stage.stageId,
                    deal.allRelatedContacts,
                    deal.tags
                )
                    .toObservable()
                    .map<Effect> { dealEntity -> Effect.DealSaved(dealEntity.copy(standardFields = state.standardFields)) }
                    .startWith(Effect.StagesHidden)
            } ?: noEffect()
    }
}
