package com.prilelin.client.features.addeditnewdeal

import com.badoo.mvicore.feature.BaseFeature
import com.prilelin.client.domain.entities.ContactCompanyEntity
import com.prilelin.client.domain.entities.NewDealEntity
import com.prilelin.client.domain.entities.NewDealPipelineEntity
import com.prilelin.client.domain.entities.NewDealPipelineFieldEntity
import com.prilelin.client.domain.entities.NewDealPipelineTabEntity
import com.prilelin.client.domain.entities.NewDealStageEntity
import com.prilelin.client.domain.entities.PrivacyEntity
import com.prilelin.client.domain.entities.RelatedContactEntity
import com.prilelin.client.domain.entities.ScreenType
import com.prilelin.client.domain.entities.TagEntity
import com.prilelin.client.domain.entities.UserEntity

class AddEditNewDealFeature : BaseFeature<AddEditNewDealFeature.Wish, AddEditNewDealFeature.Wish, AddEditNewDealFeature.Effect, AddEditNewDealFeature.State, AddEditNewDealFeature.News> {

    object Reducer : Function2<State, Effect, State>

    object NewsPublisher : Function3<Wish, Effect, State, News?> {

        /**
         * Effect checks come before wish checks, so a saved deal always produces save news
         * whatever wish caused it.
         */
        override fun invoke(wish: Wish, effect: Effect, state: State): News? = when {
            // A save made while converting a workflow reports the conversion instead of a plain
            // save, and the screen type is not passed.
            effect is Effect.DealSaved -> when (state.convertWorkflow) {
                true -> News.WorkflowToDealConverted(effect.deal)
                false -> News.DealSaved(effect.deal, state.screenType)
            }
            wish === Wish.CloseScreen -> when {
                // Going back to details needs both the flag and an activity id; if either is
                // missing, the screen just closes.
                state.backToDetails && state.activityId != null ->
                    News.NavigateBackClicked(state.activityId)
                else -> News.CloseScreenClicked
            }
            // At most one user is assigned, so the chooser gets a one-element list, or an empty
            // list when nobody is assigned.
            wish === Wish.ShowUsers -> News.ChooseUsersClicked(
                state.assignedTo?.let { listOf(element = it) } ?: emptyList()
            )
            wish === Wish.ShowRelatedContacts ->
                News.ChooseContactsClicked(state.relatedContacts)
            wish === Wish.ShowTags -> News.ChooseTagsClicked(state.tags)
            else -> null
        }
    }

    object PostProcessor : Function3<Wish, Effect, State, Wish?> {

        /**
         * Effect branches are tested first, so a wish whose effect matches one of them gets no
         * follow-up wish from the wish branches below.
         */
        override fun invoke(wish: Wish, effect: Effect, state: State): Wish? = when {
            // Loading runs as a chain: pipelines, then deal fields, then the deal, then the data
            // fields shown for it. Each step starts only after the previous one has produced its
            // effect.
            effect is Effect.PipelinesLoaded -> Wish.LoadDealFields
            effect is Effect.DealFieldsLoaded -> Wish.LoadDeal
            effect is Effect.DealLoaded -> Wish.ShowDealDataFields
            // Switching pipeline changes which data fields apply, so they are shown again.
            effect is Effect.PipelineChanged -> Wish.ShowDealDataFields
            // Picking a value closes the picker it came from.
            wish is Wish.ChangeCountryFieldValue -> Wish.HideCountries
            wish is Wish.ChangeUserFieldValue -> Wish.HideUsers
            wish is Wish.ChangeFieldModifier -> Wish.HideFieldModifiers
            wish is Wish.ChangeFieldValue -> Wish.HideFieldValues
            wish is Wish.ChangeDateTimeFieldValue -> Wish.HideDateTimePicker
            // Typing a company name starts a suggestion search for that same field and text.
            wish is Wish.ChangeCompanyNameFieldValue ->
                Wish.SearchCompanySuggestions(wish.fieldId, wish.value)
            wish is Wish.ChangeCompanyPeriodFieldValue -> Wish.HideCompanyPeriodDates
            else -> null
        }
    }

    sealed class News {
        class WorkflowToDealConverted(val deal: NewDealEntity) : News()
        class DealSaved(val deal: NewDealEntity, val screenType: ScreenType) : News()
        object CloseScreenClicked : News()
        class NavigateBackClicked(val activityId: String) : News()
        class ChooseTagsClicked(val tags: List<TagEntity>) : News()
        class ChooseUsersClicked(val users: List<UserEntity>) : News()
        class ChooseContactsClicked(val contacts: List<RelatedContactEntity>) : News()
    }

    sealed class Effect {
        object LoadingStarted : Effect()
        object ProbabilitiesShown : Effect()
        object ProbabilitiesHidden : Effect()
        object StagesShown : Effect()
        object StagesHidden : Effect()
        object PipelinesShown : Effect()
        object PipelinesHidden : Effect()
        object UsersHidden : Effect()
        object CountriesHidden : Effect()
        object FieldValuesHidden : Effect()
        object FieldModifiersHidden : Effect()
        object CompanyPeriodDatesHidden : Effect()
        object CalendarShown : Effect()
        object CalendarHidden : Effect()
        object DatePickerHidden : Effect()
        object TimePickerHidden : Effect()
        object PrivacyTypesHidden : Effect()
        object PrivacyTypesShown : Effect()
        object ClearErrors : Effect()
        object NoEffect : Effect()
        /**
         * Effects that open a picker carry the field id, so the chosen value goes back to the
         * field that opened it.
         */
        class FieldModifiersShown(val fieldId: String, val modifiers: List<String>) : Effect()
        class FieldValuesShown(val fieldId: String, val values: List<String>) : Effect()
        class UsersShown(val fieldId: String) : Effect()
        class CountriesShown(val fieldId: String) : Effect()
        class DatePickerShown(val fieldId: String, val date: String?) : Effect()
        class TimePickerShown(val fieldId: String, val date: String?) : Effect()
        class CompanyPeriodDatesShown(val fieldId: String, val company: ContactCompanyEntity?) : Effect()
        class PipelineChanged(val pipeline: NewDealPipelineEntity) : Effect()
        class StageChanged(val stage: NewDealStageEntity) : Effect()
        class ProbabilityChanged(val probability: String?) : Effect()
        class SuggestedCompaniesShown(val fieldId: String, val companies: List<String>) : Effect()
        class PrivacyChanged(val privacy: PrivacyEntity) : Effect()
        class NameChanged(val name: String) : Effect()
        class AmountChanged(val amount: String) : Effect()
        class DescriptionChanged(val description: String) : Effect()
        class CloseDateChanged(val date: String) : Effect()
        class TagsChanged(val tags: List<TagEntity>) : Effect()
        class AssignedToChanged(val user: UserEntity?) : Effect()
        class RelatedContactsChanged(val contacts: List<RelatedContactEntity>) : Effect()
        class PipelinesLoaded(
            val pipelines: List<NewDealPipelineEntity>,
            val pipeline: NewDealPipelineEntity?,
            val stages: List<NewDealStageEntity>,
            val stage: NewDealStageEntity?
        ) : Effect()
        class DealFieldsLoaded(
            val fields: List<NewDealPipelineTabEntity>,
            val standardFields: List<NewDealPipelineFieldEntity>
        ) : Effect()
        class DealLoaded(
            val deal: NewDealEntity,
            val pipeline: NewDealPipelineEntity?,
            val stages: List<NewDealStageEntity>
        ) : Effect()
        class CurrentUserLoaded(val user: UserEntity) : Effect()
        class DealDataFieldsLoaded(val fields: List<NewDealPipelineFieldEntity>) : Effect()
        class FieldsUpdated(val fields: List<NewDealPipelineFieldEntity>) : Effect()
        class UsersLoaded(val users: List<UserEntity>) : Effect()
        class DealSaved(val deal: NewDealEntity) : Effect()
        class ErrorOccurred(val error: Throwable) : Effect()
    }
}
