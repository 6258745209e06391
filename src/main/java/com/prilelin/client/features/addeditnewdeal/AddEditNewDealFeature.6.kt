package com.prilelin.client.features.addeditnewdeal

import com.badoo.mvicore.feature.BaseFeature

/**
 * Wishes are passed to the actor unchanged, so Wish doubles as the action type.
 */
internal class AddEditNewDealFeature() :
        BaseFeature<AddEditNewDealFeature.Wish, AddEditNewDealFeature.Wish, AddEditNewDealFeature.Effect, AddEditNewDealFeature.State, AddEditNewDealFeature.News>
        (
        initialState = State(),
        wishToAction = { it },
        actor = Actor(),
        reducer = Reducer,
        postProcessor = PostProcessor()
) {

    // Pure mapping from one effect to the next state. Every branch returns a copy, and fields an
    // effect does not name keep their previous values.
    object Reducer : (State, Effect) -> State {
        override fun invoke(state: State, effect: Effect): State {
            return when (effect) {
                Effect.NoEffect -> state
                // Only DealFieldsLoaded, DealLoaded, DealSaved and ErrorOccurred set isLoading
                // back to false. Users, pipelines and the current user load without touching it.
                Effect.LoadingStarted -> state.copy(isLoading = true)

                is Effect.UsersLoaded -> {
                    state.copy(users = effect.users)
                }

                Effect.CalendarShown -> state.copy(isCalendarShown = true)
                Effect.CalendarHidden -> state.copy(isCalendarShown = false)
                Effect.PrivacyTypesShown -> state.copy(isPrivacyTypesShown = true)
                Effect.PrivacyTypesHidden -> state.copy(isPrivacyTypesShown = false)
                Effect.PipelinesShown -> state.copy(isPipelinesShown = true)
                Effect.PipelinesHidden -> state.copy(isPipelinesShown = false)
                Effect.StagesShown -> state.copy(isStagesShown = true)
                Effect.StagesHidden -> state.copy(isStagesShown = false)
                Effect.ProbabilitiesShown -> state.copy(isProbabilitiesShown = true)
                Effect.ProbabilitiesHidden -> state.copy(isProbabilitiesShown = false)

                is Effect.CurrentUserLoaded -> {
                    // DealLoaded also writes assignedTo, from the deal owner, so whichever of
                    // these two effects is reduced last decides the assignee.
                    state.copy(assignedTo = effect.user)
                }

                is Effect.DealFieldsLoaded -> {
                    state.copy(
                            standardFields = effect.standardFields,
                            fieldTabs = effect.fields,
                            isLoading = false
                    )
                }

                is Effect.DealDataFieldsLoaded -> {
                    // FieldsUpdated writes the same dataFields, so the latest of the two replaces
                    // the whole list rather than merging into it.
                    state.copy(dataFields = effect.fields)
                }

                is Effect.DealLoaded -> {
                    // The stage comes from lastStage and pipelineId from stageTransitions. The
                    // pipeline and stages are passed alongside the deal on the effect.
                    state.copy(
                            dealId = effect.deal.dealId,
                            name = effect.deal.name,
                            description = effect.deal.description,
                            privacy = effect.deal.privacy,
                            pipeline = effect.pipeline,
                            stages = effect.stages,
                            stage = effect.deal.lastStage,
                            probabilityPercents = effect.deal.probabilityPercents,
                            pipelineId = effect.deal.stageTransitions.pipelineId,
                            amount = effect.deal.amount,
                            expectedCloseDate = effect.deal.expectedClose,
                            assignedTo = effect.deal.owner,
                            relatedContacts = effect.deal.relatedContacts,
                            tags = effect.deal.tags,
                            fields = effect.deal.fields,
                            isFinal = effect.deal.isFinal,
                            isLoading = false
                    )
                }

                is Effect.DealSaved -> state.copy(isLoading = false)

                is Effect.PipelinesLoaded -> {
                    // Pipeline, stage and stages are replaced together so the selected stage
                    // always belongs to the stored pipeline's list.
                    state.copy(
                            pipelines = effect.pipelines,
                            pipeline = effect.pipeline,
                            stage = effect.stage,
                            stages = effect.stages
                    )
                }

                is Effect.NameChanged -> {
                    state.copy(name = effect.name)
                }
                is Effect.DescriptionChanged -> {
                    state.copy(description = effect.description)
                }
                is Effect.PrivacyChanged -> {
                    // Picking a value also closes its chooser, so the selection and the dismissal
                    // happen in a single state change. Stage, probability and close date do the
                    // same.
                    state.copy(privacy = effect.privacy, isPrivacyTypesShown = false)
                }
                is Effect.PipelineChanged -> {
                    // only available stages of the new pipeline can be picked; the first one is preselected
                    state.copy(pipeline = effect.pipeline,
                            stages = effect.pipeline.stages.filter { it.isAvailable },
                            stage = effect.pipeline.stages.firstOrNull { it.isAvailable },
                            isPipelinesShown = false)
                }
                is Effect.StageChanged -> {
                    state.copy(stage = effect.stage, isStagesShown = false)
                }
                is Effect.ProbabilityChanged -> {
                    state.copy(probabilityPercents = effect.probability, isProbabilitiesShown = false)
                }
                is Effect.AmountChanged -> {
                    state.copy(amount = effect.amount)
                }
                is Effect.CloseDateChanged -> {
                    state.copy(expectedCloseDate = effect.date, isCalendarShown = false)
                }
                is Effect.AssignedToChanged -> {
                    state.copy(assignedTo = effect.user)
                }
                is Effect.RelatedContactsChanged -> {
                    state.copy(relatedContacts = effect.contacts)
                }
                is Effect.TagsChanged -> {
                    state.copy(tags = effect.tags)
                }
                is Effect.FieldsUpdated -> {
                    state.copy(dataFields = effect.fields)
                }

                is Effect.FieldModifiersShown -> {
                    // All field-level pickers share currentSelectingFieldId. Opening one
                    // overwrites the field another picker had set.
                    state.copy(
                            currentSelectingFieldId = effect.fieldId,
                            fieldModifiers = effect.modifiers,
                            isFieldModifiersShown = true
                    )
                }
                Effect.FieldModifiersHidden -> {
                    // Hiding any field-level picker nulls currentSelectingFieldId, even if a
                    // different picker set it, and drops the option list so stale entries never
                    // reappear.
                    state.copy(
                            currentSelectingFieldId = null,
                            fieldModifiers = emptyList(),
                            isFieldModifiersShown = false
                    )
                }
                is Effect.FieldValuesShown -> {
                    state.copy(
                            currentSelectingFieldId = effect.fieldId,
                            fieldValues = effect.values,
                            isFieldValuesShown = true
                    )
                }
                Effect.FieldValuesHidden -> {
                    state.copy(
                            currentSelectingFieldId = null,
                            fieldValues = emptyList(),
                            isFieldValuesShown = false
                    )
                }
                is Effect.DatePickerShown -> {
                    // Date and time pickers share currentSelectingDate. Hiding either one resets
                    // it to null.
                    state.copy(
                            currentSelectingFieldId = effect.fieldId,
                            currentSelectingDate = effect.date,
                            isDatePickerShown = true
                    )
                }
                Effect.DatePickerHidden -> {
                    state.copy(
                            currentSelectingFieldId = null,
                            currentSelectingDate = null,
                            isDatePickerShown = false
                    )
                }
                is Effect.TimePickerShown -> {
                    state.copy(
                            currentSelectingFieldId = effect.fieldId,
                            currentSelectingDate = effect.date,
                            isTimePickerShown = true
                    )
                }
                Effect.TimePickerHidden -> {
                    state.copy(
                            currentSelectingFieldId = null,
                            currentSelectingDate = null,
                            isTimePickerShown = false
                    )
                }
                is Effect.UsersShown -> {
                    state.copy(
                            currentSelectingFieldId = effect.fieldId,
                            isUserSelectionShown = true
                    )
                }
                Effect.UsersHidden -> {
                    state.copy(
                            currentSelectingFieldId = null,
                            isUserSelectionShown = false
                    )
                }
                is Effect.CountriesShown -> {
                    state.copy(
                            currentSelectingFieldId = effect.fieldId,
                            isCountriesShown = true
                    )
                }
                Effect.CountriesHidden -> {
                    state.copy(
                            currentSelectingFieldId = null,
                            isCountriesShown = false
                    )
                }
                is Effect.CompanyPeriodDatesShown -> {
                    // The company being edited is kept only while this chooser is open and is
                    // cleared when it is hidden.
                    state.copy(
                            currentSelectingFieldId = effect.fieldId,
                            currentSelectingCompany = effect.company,
                            isCompanyPeriodDatesShown = true
                    )
                }
                Effect.CompanyPeriodDatesHidden -> {
                    state.copy(
                            currentSelectingFieldId = null,
                            currentSelectingCompany = null,
                            isCompanyPeriodDatesShown = false
                    )
                }
                is Effect.SuggestedCompaniesShown -> {
                    // Suggestions use their own field id, so showing them leaves
                    // currentSelectingFieldId and any open picker untouched. Nothing here clears
                    // suggestedCompaniesFieldId or the list.
                    state.copy(
                            suggestedCompaniesFieldId = effect.fieldId,
                            companies = effect.companies
                    )
                }
                is Effect.ErrorOccurred -> {
                    // The error persists across later effects until ClearErrors. Loading stops so
                    // the screen is not left in a loading state after a failure.
                    state.copy(isLoading = false, error = effect.error)
                }
                Effect.ClearErrors -> {
                    state.copy(error = null)
                }
            }
        }

    }
}
