package com.prilelin.client.features.addeditnewdeal

import com.badoo.mvicore.feature.BaseFeature
import com.jakewharton.rxrelay2.PublishRelay
import com.prilelin.client.domain.entities.AddressEntity
import com.prilelin.client.domain.entities.ContactCompanyEntity
import com.prilelin.client.domain.entities.NewDealPipelineFieldEntity
import com.prilelin.client.domain.entities.RelatedContactEntity
import com.prilelin.client.domain.entities.ScreenType
import com.prilelin.client.domain.usecases.GetContactsCompanySuggestionsUseCase
import io.reactivex.Observable

/**
 * Screen state for adding or editing a deal. A saved State, when given, replaces the default one,
 * and wishes go to the Actor unchanged because wishToAction is the identity.
 */
class AddEditNewDealFeature(
    savedState: State?,
    screenType: ScreenType,
    getCompanySuggestionsUseCase: GetContactsCompanySuggestionsUseCase
) : BaseFeature<AddEditNewDealFeature.Wish, AddEditNewDealFeature.Wish, AddEditNewDealFeature.Effect, AddEditNewDealFeature.State, AddEditNewDealFeature.News>(
    initialState = savedState ?: State(),
    wishToAction = { it },
    actor = Actor(
        getCompanySuggestionsUseCase = getCompanySuggestionsUseCase,
        interrupter = PublishRelay.create()
    ),
    bootstrapper = Bootstrapper(screenType),
    reducer = Reducer(),
    postProcessor = PostProcessor(),
    newsPublisher = NewsPublisher()
) {
    sealed class Wish {
        object Dismiss : Wish()

        object LoadCurrentUser : Wish()
        object LoadPipelines : Wish()
        object LoadUsers : Wish()

        object NameFieldValueChanged : Wish()
        data class SelectPipeline(
            val pipelineId: String
        ) : Wish()

        data class FieldFocused(
            val fieldId: String
        ) : Wish()

        data class ValueFieldValueChanged(
            val fieldId: String,
            val value: String
        ) : Wish()

        data class RestartSource(
            val sourceId: String
        ) : Wish()

        object AddSource : Wish()
        data class MarkSourceAsPrimary(
            val sourceId: String
        ) : Wish()

        data class SetTag(
            val tagId: String
        ) : Wish()

        data class StreetFieldValueChanged(
            val fieldId: String,
            val value: String
        ) : Wish()

        data class CityFieldValueChanged(
            val fieldId: String,
            val value: String
        ) : Wish()

        data class StateFieldValueChanged(
            val fieldId: String,
            val value: String
        ) : Wish()

        data class ZipFieldValueChanged(
            val fieldId: String,
            val value: String
        ) : Wish()

        object AddAddress : Wish()

        data class SearchCompanySuggestions(
            val fieldId: String,
            val query: String
        ) : Wish()

        object HideCompanySuggestions : Wish()
        object ShowCompanyPeriodDates : Wish()
        object HideCompanyPeriodDates : Wish()
        data class ChangeCompanyPeriodFieldValue(
            val startDate: String?,
            val endDate: String?,
            val isPresent: Boolean
        ) : Wish()

        data class CompanyNameFieldValueChanged(
            val fieldId: String,
            val value: String
        ) : Wish()

        object AddCompany : Wish()
        data class TitleFieldValueChanged(
            val fieldId: String,
            val value: String
        ) : Wish()

        data class MarkCompanyAsPrimary(
            val fieldId: String,
            val companyId: String
        ) : Wish()

        data class SetValue(
            val currencyCode: String
        ) : Wish()

        object LoadStages : Wish()
        data class ChangePipeline(
            val newPipelineId: String
        ) : Wish()

        object SelectStartDate : Wish()
        object SelectEndDate : Wish()
        object SelectDefaultDateRange : Wish()
        object SelectDatePeriodOption : Wish()
        data class SelectDateRangeFieldId(
            val fieldId: String
        ) : Wish()

        data class ChangeClosureScore(
            val closureScore: Int
        ) : Wish()

        object ChangeUserVisibilityValue : Wish()
        object ChangeTeamVisibilityValue : Wish()

        object Save : Wish()
    }

    sealed class Effect {
        object NoEffect : Effect()

        object CurrentUserLoading : Effect()
        object CurrentUserLoadingError : Effect()

        object PipelinesLoading : Effect()
        object PipelinesLoadingError : Effect()

        object UsersLoading : Effect()
        object UsersLoadingError : Effect()

        object SendingTimelineEventError : Effect()
        data class FieldFocused(
            val fieldId: String
        ) : Effect()

        data class FieldsUpdated(
            val fields: List<NewDealPipelineFieldEntity>
        ) : Effect()

        data class TagSet(
            val tagId: String
        ) : Effect()

        data class AddressRemoved(
            val fieldId: String
        ) : Effect()

        data class PhoneRemoved(
            val fieldId: String
        ) : Effect()

        data class SuggestedCompaniesShown(
            val fieldId: String,
            val companyNames: List<String>
        ) : Effect()

        object SuggestedCompaniesHidden : Effect()
        data class CompanyPeriodDatesShown(
            val fieldId: String,
            val company: ContactCompanyEntity?
        ) : Effect()

        object CompanyPeriodDatesHidden : Effect()
        data class CompanyRemoved(
            val fieldId: String
        ) : Effect()

        data class DateRangeFieldRemoved(
            val fieldId: String
        ) : Effect()

        data class SourceRemoved(
            val sourceId: String
        ) : Effect()

        data class CustomFieldRemoved(
            val fieldId: String
        ) : Effect()

        data class SettingsLoadingError(
            val throwable: Throwable
        ) : Effect()

    }

    // closureScore defaults to 0, and every field id reference is null until a field is selected
    // or a panel is opened.
    data class State(
        val isLoading: Boolean = false,
        val isDisposing: Boolean = false,
        val buttonsDisabled: Boolean = false,
        val isLoadingSuggestions: Boolean = false,
        val saveError: String? = null,

        val fields: List<NewDealPipelineFieldEntity> = emptyList(),

        val selectedFieldId: String? = null,
        val suggestedCompaniesFieldId: String? = null,
        val companyPeriodDatesFieldId: String? = null,
        val companyPeriodDatesCompany: ContactCompanyEntity? = null,
        val closureScore: Int = 0
    )

    // One-off events for the screen, separate from State.
    sealed class News {
        object ShowEmptyScreenError : News()

        object DismissScreen : News()

        data class DealSaved(
            val dealId: String
        ) : News()

    }

    // One interrupter relay is shared by every invoke call, so a new company search can end the
    // stream of an earlier one.
    class Actor(
        private val getCompanySuggestionsUseCase: GetContactsCompanySuggestionsUseCase,
        private val interrupter: PublishRelay<Unit>
    ) : Function2<State, Wish, Observable<out Effect>> {

        /**
         * The chained !! assertions in the ShowCompanyPeriodDates branch trigger this warning.
         */
        @Suppress("UNNECESSARY_NOT_NULL_ASSERTION")
        override fun invoke(state: State, wish: Wish): Observable<out Effect> {
            // Any wish not listed here falls to else and yields NoEffect. That includes Save,
            // SetTag, the Load wishes the Bootstrapper sends and the date-range wishes.
            return when (wish) {
                Wish.NameFieldValueChanged -> noEffect()
                is Wish.FieldFocused -> changeOnFieldFocus(wish.fieldId, state)
                is Wish.ValueFieldValueChanged -> noEffect()
                is Wish.CityFieldValueChanged -> changeCityFieldValue(wish.fieldId, wish.value, state)
                is Wish.StateFieldValueChanged -> changeStateFieldValue(wish.fieldId, wish.value, state)
                is Wish.ZipFieldValueChanged -> changeZipFieldValue(wish.fieldId, wish.value, state)
                Wish.AddAddress -> noEffect()
                is Wish.SearchCompanySuggestions -> searchCompanySuggestions(wish.fieldId, wish.query)
                Wish.HideCompanySuggestions -> noEffect()
                // Requires a selected field id, an entity with that id in fields, and a company on
                // that entity. If any is missing, the !! assertions throw instead of emitting an
                // effect.
                Wish.ShowCompanyPeriodDates -> showCompanyPeriodDates(state.selectedFieldId!!, state.fields.find { it.fieldId == state.selectedFieldId }!!.company!!)
                Wish.HideCompanyPeriodDates -> hideCompanyPeriodDates()
                is Wish.ChangeCompanyPeriodFieldValue -> changeCompanyPeriodFieldValue(wish, state)
                is Wish.CompanyNameFieldValueChanged -> changeCompanyNameFieldValue(wish.fieldId, wish.value, state)
                Wish.AddCompany -> noEffect()
                is Wish.TitleFieldValueChanged -> changeTitleFieldValue(wish.fieldId, wish.value, state)
                is Wish.MarkCompanyAsPrimary -> changePrimaryCompany(wish.fieldId, state)
                is Wish.StreetFieldValueChanged -> changeStreetFieldValue(wish.fieldId, wish.value, state)
                else -> noEffect()
            }
        }

        // Applies to the currently selected field rather than to a given field id.
        private fun changeCountryFieldValue(value: String, state: State): Observable<Effect> {
            // Entities are changed in place. The list from map is new, but it holds the same
            // instances as state.fields, so the old state sees the change too.
            val fields = state.fields.map { entity ->
                if (entity.fieldId == state.selectedFieldId) {
                    // With no address yet, a new AddressEntity is built with only the country set.
                    // An existing address keeps its other parts.
                    entity.address = entity.address?.copy(country = value) ?: AddressEntity(country = value)
                }
                entity
            }
            return Observable.just<Effect>(Effect.FieldsUpdated(fields))
        }

        private fun changeStreetFieldValue(fieldId: String, value: String, state: State): Observable<Effect> {
            val fields = state.fields.map { entity ->
                if (entity.fieldId == fieldId) {
                    // As with the other address parts, a missing address is created with only the
                    // street. An existing one is copied with the street replaced.
                    entity.address = entity.address?.copy(street = value) ?: AddressEntity(street = value)
                }
                entity
            }
            return Observable.just<Effect>(Effect.FieldsUpdated(fields))
        }

        private fun changeCityFieldValue(fieldId: String, value: String, state: State): Observable<Effect> {
            val fields = state.fields.map { entity ->
                if (entity.fieldId == fieldId) {
                    entity.address = entity.address?.copy(city = value) ?: AddressEntity(city = value)
                }
                entity
            }
            return Observable.just<Effect>(Effect.FieldsUpdated(fields))
        }

        private fun changeStateFieldValue(fieldId: String, value: String, state: State): Observable<Effect> {
            val fields = state.fields.map { entity ->
                if (entity.fieldId == fieldId) {
                    entity.address = entity.address?.copy(state = value) ?: AddressEntity(state = value)
                }
                entity
            }
            return Observable.just<Effect>(Effect.FieldsUpdated(fields))
        }

        private fun changeZipFieldValue(fieldId: String, value: String, state: State): Observable<Effect> {
            val fields = state.fields.map { entity ->
                if (entity.fieldId == fieldId) {
                    entity.address = entity.address?.copy(zip = value) ?: AddressEntity(zip = value)
                }
                entity
            }
            return Observable.just<Effect>(Effect.FieldsUpdated(fields))
        }

        // Cancels any running search before starting a new one; an empty query clears the suggestions.
        private fun searchCompanySuggestions(fieldId: String, query: String): Observable<Effect> {
            // Fires before the new search subscribes. Any running search sees it through takeUntil
            // and stops, and because a PublishRelay does not replay, the new search is not cut off
            // by this same signal.
            interrupter.accept(Unit)
            return if (query.isNotEmpty()) {
                // The result is dropped if another SearchCompanySuggestions arrives before the use
                // case completes. Only company names are passed on.
                getCompanySuggestionsUseCase(query)
                    .toObservable()
                    .map<Effect> { companies ->
                        Effect.SuggestedCompaniesShown(fieldId, companies.map(RelatedContactEntity::name))
                    }
                    .takeUntil(interrupter)
                    .startWith(Effect.NoEffect)
            } else {
                // An empty query shows an empty suggestion list for the field; it does not emit
                // SuggestedCompaniesHidden.
                Observable.just<Effect>(Effect.SuggestedCompaniesShown(fieldId, emptyList()))
            }
        }

        private fun showCompanyPeriodDates(fieldId: String, company: ContactCompanyEntity): Observable<Effect> =
            Observable.just<Effect>(Effect.CompanyPeriodDatesShown(fieldId, company))

        private fun hideCompanyPeriodDates(): Observable<Effect> =
            Observable.just<Effect>(Effect.CompanyPeriodDatesHidden)

        /**
         * Targets state.selectedFieldId, not an id carried by the wish.
         */
        private fun changeCompanyPeriodFieldValue(
            wish: Wish.ChangeCompanyPeriodFieldValue,
            state: State
        ): Observable<Effect> {
            val fields = state.fields.map { entity ->
                if (entity.fieldId == state.selectedFieldId) {
                    // An existing company keeps its name, title and primary flag, and only the
                    // period values change. A missing company is created with just those three
                    // values.
                    entity.company = entity.company?.copy(
                        isPresent = wish.isPresent,
                        startDate = wish.startDate,
                        endDate = wish.endDate
                    ) ?: ContactCompanyEntity(
                        isPresent = wish.isPresent,
                        startDate = wish.startDate,
                        endDate = wish.endDate
                    )
                }
                entity
            }
            return Observable.just<Effect>(Effect.FieldsUpdated(fields))
        }

        private fun changeCompanyNameFieldValue(fieldId: String, value: String, state: State): Observable<Effect> {
            val fields = state.fields.map { entity ->
                if (entity.fieldId == fieldId) {
                    // A missing company is created with only the name. An existing one is copied
                    // with the name replaced.
                    entity.company = entity.company?.copy(name = value) ?: ContactCompanyEntity(name = value)
                }
                entity
            }
            return Observable.just<Effect>(Effect.FieldsUpdated(fields))
        }

        private fun changeTitleFieldValue(fieldId: String, value: String, state: State): Observable<Effect> {
            val fields = state.fields.map { entity ->
                if (entity.fieldId == fieldId) {
                    entity.company = entity.company?.copy(title = value) ?: ContactCompanyEntity(title = value)
                }
                entity
            }
            return Observable.just<Effect>(Effect.FieldsUpdated(fields))
        }

        /**
         * Sets the primary flag only on the company of the given field. Companies on other fields
         * keep their flag.
         */
        private fun changePrimaryCompany(fieldId: String, state: State): Observable<Effect> {
            val fields = state.fields.map { entity ->
                if (entity.fieldId == fieldId) {
                    entity.company = entity.company?.copy(isPrimary = true) ?: ContactCompanyEntity(isPrimary = true)
                }
                entity
            }
            return Observable.just<Effect>(Effect.FieldsUpdated(fields))
        }

        /**
         * Only the entity whose id matches is touched, and every field is returned in
         * FieldsUpdated.
         */
        private fun changeOnFieldFocus(fieldId: String, state: State): Observable<Effect> {
            val fields = state.fields.map { entity ->
                if (entity.fieldId == fieldId) {
                    entity.isFocused = false
                }
                entity
            }
            return Observable.just<Effect>(Effect.FieldsUpdated(fields))
        }

        private fun noEffect(): Observable<Effect> =
            Observable.just<Effect>(Effect.NoEffect)

    }

    // Sends the initial load wishes in order as soon as the feature starts.
    class Bootstrapper(
        private val screenType: ScreenType
    ) : Function0<Observable<out Wish>> {

        override fun invoke(): Observable<out Wish> {
            // The edit screen skips LoadCurrentUser. Every other screen type loads the current
            // user before pipelines and users.
            return if (screenType == ScreenType.Edit) {
                Observable.fromArray(
                    Wish.LoadPipelines,
                    Wish.LoadUsers
                )
            }
            else {
                Observable.fromArray(
                    Wish.LoadCurrentUser,
                    Wish.LoadPipelines,
                    Wish.LoadUsers
                )
            }
        }

    }

}
