/*
 * Drives a screen that edits a deal's custom data fields with MVICore: wishes go through Actor to
 * effects, Reducer folds effects into State, and PostProcessor and NewsPublisher react to each
 * result. Loading runs as a chain: the bootstrapper requests users and pipeline field definitions,
 * DealFieldsLoaded triggers LoadDeal, and DealLoaded triggers ShowDealDataFields, which builds the
 * editable rows. Most edits hand state.fields to NewDealPipelineFields and store the returned
 * list. The pop-up pickers share one selectedFieldId: a Show effect sets it, a Hide effect clears
 * it, and the change wishes that carry no field id read it in between.
 */
package com.prilelin.client.features.editdealdatafields

import com.badoo.mvicore.feature.BaseFeature
import com.jakewharton.rxrelay2.PublishRelay
import com.prilelin.client.common.vendor.rxjava.onError
import com.prilelin.client.domain.entities.ContactCompanyEntity
import com.prilelin.client.domain.entities.NewDealEntity
import com.prilelin.client.domain.entities.NewDealPipelineFields
import com.prilelin.client.domain.entities.NewDealPipelineFieldEntity
import com.prilelin.client.domain.entities.NewDealPipelineTabEntity
import com.prilelin.client.domain.entities.UserEntity
import com.prilelin.client.domain.errors.DataLoadingError
import com.prilelin.client.domain.usecases.GetActivityUseCase
import com.prilelin.client.domain.usecases.GetAllUsersUseCase
import com.prilelin.client.domain.usecases.GetContactsCompanySuggestionsUseCase
import com.prilelin.client.domain.usecases.GetDealFieldsUseCase
import com.prilelin.client.domain.usecases.UpdateNewDealUseCase
import com.prilelin.client.domain.usecases.searchCompanySuggestions

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

import java.util.UUID
import com.prilelin.client.features.editdealdatafields.EditDealDataFieldsFeature.Wish
import com.prilelin.client.features.editdealdatafields.EditDealDataFieldsFeature.Effect
import com.prilelin.client.features.editdealdatafields.EditDealDataFieldsFeature.State
import com.prilelin.client.features.editdealdatafields.EditDealDataFieldsFeature.News
import com.prilelin.client.domain.entities.name
import com.prilelin.client.domain.entities.description
import com.prilelin.client.domain.entities.amount
import com.prilelin.client.domain.entities.probabilityPercentsOrDefault
import com.prilelin.client.domain.entities.expectedClose
import com.prilelin.client.domain.entities.lastStage
import com.prilelin.client.domain.entities.allRelatedContacts
import com.prilelin.client.domain.entities.company
import com.prilelin.client.domain.entities.emptyCompanyValue

/**
 * wishToAction is the identity, so every Wish is also the Action that Actor receives, and
 * PostProcessor can feed new Wishes straight back in.
 */
class EditDealDataFieldsFeature(
    initialState: State,
    getUsersUseCase: GetAllUsersUseCase,
    getDealFieldsUseCase: GetDealFieldsUseCase,
    getActivityUseCase: GetActivityUseCase,
    getCompanySuggestionsUseCase: GetContactsCompanySuggestionsUseCase,
    updateDealUseCase: UpdateNewDealUseCase
) : BaseFeature<Wish, Wish, Effect, State, News>(
    initialState = initialState,
    bootstrapper = Bootstrapper,
    wishToAction = { it },
    actor = Actor(
        getUsersUseCase = getUsersUseCase,
        getDealFieldsUseCase = getDealFieldsUseCase,
        getActivityUseCase = getActivityUseCase,
        getCompanySuggestionsUseCase = getCompanySuggestionsUseCase,
        updateDealUseCase = updateDealUseCase
    ),
    reducer = Reducer,
    postProcessor = PostProcessor,
    newsPublisher = NewsPublisher
) {

    // Some wishes come from the UI and others only from Bootstrapper or PostProcessor, for example
    // LoadDeal and ShowDealDataFields.
    sealed class Wish {
        object LoadUsers : Wish()
        object LoadDealFields : Wish()
        /**
         * Sent only by PostProcessor once DealFieldsLoaded has been reduced, because loadDeal
         * copies state.standardFields into the deal.
         */
        object LoadDeal : Wish()
        /**
         * Does nothing until state.deal has been set by DealLoaded.
         */
        object SaveFields : Wish()
        /**
         * Actor has no branch for this wish and yields NoEffect; only NewsPublisher reacts to it,
         * with BackClicked.
         */
        object CloseScreen : Wish()
        /**
         * Carries the deal that was just loaded, so the rows are built from the same deal that
         * DealLoaded put into state.
         */
        class ShowDealDataFields(val deal: NewDealEntity) : Wish()

        /**
         * Also fires the Actor's interrupter before the fields are updated.
         */
        class ChangeTextField(val fieldId: String, val value: String) : Wish()
        /**
         * Adds an empty copy of the last field that has this groupId.
         */
        class AddField(val groupId: String) : Wish()
        class DeleteField(val fieldId: String) : Wish()

        class ShowFieldModifiers(val fieldId: String) : Wish()
        /**
         * Carries no field id; the target is state.selectedFieldId, which ShowFieldModifiers set.
         */
        class ChangeFieldModifier(val modifier: String) : Wish()
        object HideFieldModifiers : Wish()

        class ShowFieldValues(val fieldId: String) : Wish()
        /**
         * Like ChangeFieldModifier, it applies to the field that ShowFieldValues selected.
         */
        class ChangeFieldValue(val value: String) : Wish()
        object HideFieldValues : Wish()

        /**
         * Shared by the date and time pickers; after it PostProcessor hides both of them.
         */
        class ChangeDateTimeFieldValue(val value: String?) : Wish()
        class ShowDatePicker(val fieldId: String) : Wish()
        object HideDatePicker : Wish()

        class ShowTimePicker(val fieldId: String) : Wish()
        object HideTimePicker : Wish()
        object HideDateTimePicker : Wish()

        class ShowUsers(val fieldId: String) : Wish()
        /**
         * Nullable value, passed unchanged to NewDealPipelineFields for the selected field.
         */
        class ChangeUserFieldValue(val value: String?) : Wish()
        object HideUsers : Wish()

        class ShowCountries(val fieldId: String) : Wish()
        object HideCountries : Wish()
        /**
         * Uses the selected field from ShowCountries, while the street, city, state and zip wishes
         * below name their field directly.
         */
        class ChangeCountryFieldValue(val value: String) : Wish()
        class ChangeStreetFieldValue(val fieldId: String, val value: String) : Wish()
        class ChangeCityFieldValue(val fieldId: String, val value: String) : Wish()
        class ChangeStateFieldValue(val fieldId: String, val value: String) : Wish()
        class ChangeZipFieldValue(val fieldId: String, val value: String) : Wish()

        /**
         * The company is kept in state.selectedCompany while the period picker is open.
         */
        class ShowCompanyPeriodDates(val fieldId: String, val company: ContactCompanyEntity?) : Wish()
        object HideCompanyPeriodDates : Wish()
        /**
         * Targets selectedFieldId; isPresent travels next to the two optional dates.
         */
        class ChangeCompanyPeriodFieldValue(val startDate: String?, val endDate: String?, val isPresent: Boolean) : Wish()
        /**
         * After this wish PostProcessor sends SearchCompanySuggestions with the same field id and
         * text.
         */
        class ChangeCompanyNameFieldValue(val fieldId: String, val value: String) : Wish()
        class ChangeTitleFieldValue(val fieldId: String, val value: String) : Wish()
        class ChangePrimaryCompany(val fieldId: String) : Wish()
        class SearchCompanySuggestions(val fieldId: String, val query: String) : Wish()

        class ChangeOnFieldFocus(val fieldId: String) : Wish()
    }

    // Each effect maps to one branch in Reducer; NoEffect leaves State untouched.
    sealed class Effect {
        object NoEffect : Effect()
        class ErrorOccurred(val error: Throwable) : Effect()
        /**
         * Reducer sets state.error to null for it.
         */
        object ClearErrors : Effect()
        object LoadingStarted : Effect()
        class UsersLoaded(val users: List<UserEntity>) : Effect()
        class DealLoaded(val deal: NewDealEntity) : Effect()
        object DealFieldsSaved : Effect()
        /**
         * Holds the editable rows built from the deal, which replace state.fields.
         */
        class DealDataFieldsLoaded(val fields: List<NewDealPipelineFieldEntity>) : Effect()
        /**
         * Holds the field definitions of every pipeline tab plus the standard fields, before any
         * deal values are applied.
         */
        class DealFieldsLoaded(
            val fields: List<NewDealPipelineTabEntity>,
            val standardFields: List<NewDealPipelineFieldEntity>
        ) : Effect()
        /**
         * Holds the whole new field list, not a diff.
         */
        class FieldsUpdated(val fields: List<NewDealPipelineFieldEntity>) : Effect()
        class FieldModifiersShown(val fieldId: String, val modifiers: List<String>) : Effect()
        object FieldModifiersHidden : Effect()

        class FieldValuesShown(val fieldId: String, val values: List<String>) : Effect()
        object FieldValuesHidden : Effect()

        class DatePickerShown(val fieldId: String, val date: String?) : Effect()
        object DatePickerHidden : Effect()
        class TimePickerShown(val fieldId: String, val date: String?) : Effect()
        object TimePickerHidden : Effect()

        class UsersShown(val fieldId: String) : Effect()
        object UsersHidden : Effect()

        class CountriesShown(val fieldId: String) : Effect()
        object CountriesHidden : Effect()

        class CompanyPeriodDatesShown(val fieldId: String, val company: ContactCompanyEntity?) : Effect()
        object CompanyPeriodDatesHidden : Effect()
        class SuggestedCompaniesShown(val fieldId: String, val companies: List<String>) : Effect()
    }

    // dataFields holds tab definitions, fields holds the editable rows that the edit wishes work
    // on and that are saved, and each visibility flag marks one pop-up; selectedFieldId stays
    // valid only while its pop-up is shown.
    data class State(
        val activityId: String,
        val deal: NewDealEntity? = null,
        val users: List<UserEntity> = emptyList(),
        val countries: List<String> = emptyList(),
        val dataFields: List<NewDealPipelineTabEntity> = emptyList(),
        val standardFields: List<NewDealPipelineFieldEntity> = emptyList(),
        val fields: List<NewDealPipelineFieldEntity> = emptyList(),
        val selectedFieldId: String? = null,
        val selectedFieldDate: String? = null,
        val selectedFieldModifiers: List<String> = emptyList(),
        val selectedFieldValues: List<String> = emptyList(),
        val selectedCompany: ContactCompanyEntity? = null,
        val suggestedCompanies: List<String> = emptyList(),
        val suggestedCompaniesFieldId: String? = null,
        val fieldModifiersVisible: Boolean = false,
        val fieldValuesVisible: Boolean = false,
        val datePickerVisible: Boolean = false,
        val timePickerVisible: Boolean = false,
        val usersVisible: Boolean = false,
        val countriesVisible: Boolean = false,
        val companyPeriodDatesVisible: Boolean = false,
        val isLoading: Boolean = false,
        val error: Throwable? = null
    )

    // Single events for the host screen.
    sealed class News {
        object BackClicked : News()
        /**
         * Carries the activity id so the host knows which activity was saved.
         */
        class SaveFieldsClicked(val activityId: String) : News()
    }

    // Emits LoadUsers and then LoadDealFields once when the feature starts; the deal itself is
    // loaded later through PostProcessor.
    object Bootstrapper : () -> Observable<Wish> {
        override fun invoke(): Observable<Wish> = Observable.fromArray(
            Wish.LoadUsers,
            Wish.LoadDealFields
        )
    }

    // Turns each wish and the current state into a stream of effects; apart from the interrupter
    // relay it keeps no state of its own.
    class Actor(
        private val getUsersUseCase: GetAllUsersUseCase,
        private val getDealFieldsUseCase: GetDealFieldsUseCase,
        private val getActivityUseCase: GetActivityUseCase,
        private val getCompanySuggestionsUseCase: GetContactsCompanySuggestionsUseCase,
        private val updateDealUseCase: UpdateNewDealUseCase
    ) : (State, Wish) -> Observable<out Effect> {

        /**
         * Every changeTextField call pushes a signal here, and the same relay is passed to the
         * company suggestion search.
         */
        private val interrupter = PublishRelay.create<Unit>()

        /**
         * CloseScreen is the only wish that reaches the else branch. The Change wishes that carry
         * no field id read state.selectedFieldId at the moment they run. Every stream goes through
         * onError, which has ErrorOccurred wrap a failure, and is then observed on the Android
         * main thread so that reduction happens there.
         */
        override fun invoke(state: State, wish: Wish): Observable<Effect> =
            when (wish) {
                Wish.LoadUsers -> loadUsers()
                Wish.LoadDealFields -> loadDealFields()
                Wish.LoadDeal -> loadDeal(state)
                Wish.SaveFields -> saveDealFields(state)
                is Wish.ShowDealDataFields -> showDealDataFields(wish.deal, state)
                is Wish.ChangeTextField -> changeTextField(wish.fieldId, wish.value, state)
                is Wish.ShowFieldModifiers -> showFieldModifiers(wish.fieldId, state)
                is Wish.ChangeFieldModifier -> fieldsUpdated(NewDealPipelineFields.changeFieldModifier(state.selectedFieldId, wish.modifier, state.fields))
                Wish.HideFieldModifiers -> hideFieldModifiers()
                is Wish.ShowFieldValues -> showFieldValues(wish.fieldId, state)
                is Wish.ChangeFieldValue -> fieldsUpdated(NewDealPipelineFields.changeFieldValue(state.selectedFieldId, wish.value, state.fields))
                Wish.HideFieldValues -> hideFieldValues()
                is Wish.AddField -> addField(wish.groupId, state)
                is Wish.DeleteField -> fieldsUpdated(NewDealPipelineFields.deleteField(wish.fieldId, state.fields))
                is Wish.ChangeDateTimeFieldValue -> fieldsUpdated(NewDealPipelineFields.changeDateTimeFieldValue(state.selectedFieldId, wish.value, state.fields))
                is Wish.ShowDatePicker -> showDatePicker(wish.fieldId, state)
                Wish.HideDatePicker -> hideDatePicker()
                is Wish.ShowTimePicker -> showTimePicker(wish.fieldId, state)
                Wish.HideTimePicker -> hideTimePicker()
                Wish.HideDateTimePicker -> hideDateTimePicker()
                is Wish.ShowUsers -> showUsers(wish.fieldId)
                is Wish.ChangeUserFieldValue -> fieldsUpdated(NewDealPipelineFields.changeUserFieldValue(state.selectedFieldId, wish.value, state.fields))
                Wish.HideUsers -> hideUsers()
                is Wish.ShowCountries -> showCountries(wish.fieldId)
                Wish.HideCountries -> hideCountries()
                is Wish.ChangeCountryFieldValue -> fieldsUpdated(NewDealPipelineFields.changeCountryFieldValue(state.selectedFieldId, wish.value, state.fields))
                is Wish.ChangeStreetFieldValue -> fieldsUpdated(NewDealPipelineFields.changeStreetFieldValue(wish.fieldId, wish.value, state.fields))
                is Wish.ChangeCityFieldValue -> fieldsUpdated(NewDealPipelineFields.changeCityFieldValue(wish.fieldId, wish.value, state.fields))
                is Wish.ChangeStateFieldValue -> fieldsUpdated(NewDealPipelineFields.changeStateFieldValue(wish.fieldId, wish.value, state.fields))
                is Wish.ChangeZipFieldValue -> fieldsUpdated(NewDealPipelineFields.changeZipFieldValue(wish.fieldId, wish.value, state.fields))
                is Wish.ShowCompanyPeriodDates -> showCompanyPeriodDates(wish.fieldId, wish.company)
                Wish.HideCompanyPeriodDates -> hideCompanyPeriodDates()
                is Wish.ChangeCompanyPeriodFieldValue -> fieldsUpdated(NewDealPipelineFields.changeCompanyPeriodFieldValue(state.selectedFieldId, wish.startDate, wish.endDate, wish.isPresent, state.fields))
                is Wish.ChangeCompanyNameFieldValue -> fieldsUpdated(NewDealPipelineFields.changeCompanyNameFieldValue(wish.fieldId, wish.value, state.fields))
                is Wish.ChangeTitleFieldValue -> fieldsUpdated(NewDealPipelineFields.changeTitleFieldValue(wish.fieldId, wish.value, state.fields))
                is Wish.SearchCompanySuggestions -> searchCompanySuggestions(wish.fieldId, wish.query)
                is Wish.ChangePrimaryCompany -> fieldsUpdated(NewDealPipelineFields.changePrimaryCompany(wish.fieldId, state.fields))
                is Wish.ChangeOnFieldFocus -> fieldsUpdated(NewDealPipelineFields.changeOnFieldFocus(wish.fieldId, state.fields))
                else -> noEffect()
            }
                .onError(Effect.ClearErrors) { Effect.ErrorOccurred(it) }
                .observeOn(AndroidSchedulers.mainThread())

        /**
         * startWith(NoEffect) makes the stream emit at once, before the users arrive.
         */
        private fun loadUsers(): Observable<Effect> =
            getUsersUseCase()
                .map<Effect> { Effect.UsersLoaded(it) }
                .startWith(Effect.NoEffect)

        /**
         * LoadingStarted sets isLoading, which stays true until DealDataFieldsLoaded or
         * ErrorOccurred arrive further down the chain.
         */
        private fun loadDealFields(): Observable<Effect> =
            getDealFieldsUseCase().toObservable()
                .map<Effect> {
                    // Flattens the tabs of all pipelines into one list; pipelines with 2 and 3
                    // tabs give 5 entries. Filtering by the deal's pipeline happens later in
                    // showDealDataFields.
                    val fields = it.pipelinesTabs.flatMap { it.tabs }
                    Effect.DealFieldsLoaded(fields, it.standardFields)
                }
                .startWith(Effect.LoadingStarted)

        /**
         * Runs on the state that follows DealFieldsLoaded, so state.standardFields is already
         * filled in when it is copied into the deal.
         */
        private fun loadDeal(state: State): Observable<Effect> =
            getActivityUseCase(state.activityId).toObservable()
                .map<Effect> {
                    val deal = it.details.newDeal
                    if (deal != null) {
                        // add standards fields default value
                        Effect.DealLoaded(deal.copy(standardFields = state.standardFields))
                    } else {
                        // A missing newDeal comes out as a normal ErrorOccurred value, not a
                        // stream error, so Reducer clears isLoading and the chain stops there
                        // because no DealLoaded follows.
                        Effect.ErrorOccurred(DataLoadingError())
                    }
                }
                .startWith(Effect.LoadingStarted)

        /**
         * Sends the deal's own properties together with the edited rows from state.fields, not
         * deal.fields. Empty description and amount go as null, and a missing expectedClose goes
         * as an empty string.
         */
        private fun saveDealFields(state: State): Observable<Effect> {
            // Without a loaded deal the save is skipped and no news is sent.
            val deal = state.deal ?: return noEffect()
            // Fields marked isRemoved are sent with the value [""] rather than left out. Success
            // yields DealFieldsSaved, which makes NewsPublisher emit SaveFieldsClicked.
            return updateDealUseCase(
                dealId = deal.dealId,
                name = deal.name,
                description = deal.description?.takeIf { it.isNotEmpty() },
                probability = deal.probabilityPercentsOrDefault,
                amount = deal.amount?.takeIf { it.isNotEmpty() },
                closeDate = deal.expectedClose.orEmpty(),
                privacy = deal.privacy,
                ownerId = deal.owner?.userId,
                pipelineId = deal.stageTransitions.pipelineId,
                stageId = deal.lastStage?.stageId,
                relatedContacts = deal.allRelatedContacts,
                tags = deal.tags,
                fields = state.fields.map { if (it.isRemoved) it.copy(value = listOf("")) else it }
            )
                .toObservable()
                .map<Effect> { Effect.DealFieldsSaved }
                .startWith(Effect.LoadingStarted)
        }

        /**
         * Builds the editable field list for the deal's pipeline only. Every group field and every
         * standalone member field gets each value the deal holds under its fieldId appended in
         * order. For example, a field whose value is null and whose fieldId maps to two deal
         * entries "a" and "b" ends up with ["a"], followed by a row of its own for "b". The field
         * objects are the ones held in state.dataFields, and they are changed in place.
         */
        private fun showDealDataFields(deal: NewDealEntity, state: State): Observable<Effect> {
            // Group fields of a member are collected before that member's own field, and members
            // keep their order across the matching tabs.
            val fields = mutableListOf<NewDealPipelineFieldEntity>()
            state.dataFields
                .filter { it.pipelineId == deal.stageTransitions.pipelineId }
                .flatMap { it.members }
                .forEach { member ->
                    member.group?.fields?.forEach { field ->
                        deal.fields[field.field?.fieldId]
                            ?.forEach { customField ->
                                field.field?.apply {
                                    // Appends to a copy of the current list, or starts a new one
                                    // when the value is null; for entries with values "a" and null
                                    // the value becomes ["a"] and then ["a", ""].
                                    value = (value?.run { toMutableList().apply { add(customField.value.orEmpty()) } }
                                        ?: listOf(customField.value.orEmpty()))
                                }
                            }
                        // A field that has no entries in deal.fields still gets one empty value,
                        // so it shows up as a row.
                        if (field.field?.value == null) {
                            field.field?.value = listOf("")
                        }
                        field.field?.let { fields.add(it) }
                    }
                    // A standalone member field gets the same treatment as the group fields above.
                    member.field?.let { field ->
                        deal.fields[field.field?.fieldId]
                            ?.forEach { customField ->
                                field.field?.apply {
                                    value = (value?.run { toMutableList().apply { add(customField.value.orEmpty()) } }
                                        ?: listOf(customField.value.orEmpty()))
                                }
                            }
                        if (field.field?.value == null) {
                            field.field?.value = listOf("")
                        }
                        field.field?.let { fields.add(it) }
                    }
                }
            // The converted rows become state.fields, and Reducer clears isLoading.
            return Observable.just(Effect.DealDataFieldsLoaded(NewDealPipelineFields.valuesAsRows(fields)))
        }

        private fun changeTextField(fieldId: String, value: String, state: State): Observable<Effect> {
            // stop suggester if it is active
            interrupter.accept(Unit)
            // The new list is computed from the state at call time, before the stream is
            // subscribed.
            val fields = NewDealPipelineFields.changeTextField(fieldId, value, state.fields)
            // NoEffect comes first; FieldsUpdated follows only if the interrupter has not fired by
            // then.
            return Observable.just<Effect>(Effect.FieldsUpdated(fields))
                .takeUntil(interrupter)
                .startWith(Effect.NoEffect)
        }

        /**
         * Works on a mutable copy of state.fields; state itself is only replaced through
         * FieldsUpdated.
         */
        private fun addField(groupId: String, state: State): Observable<Effect> {
            // When no field has this groupId the copy goes out unchanged, still wrapped in
            // FieldsUpdated.
            val fields =state.fields.toMutableList()
            state.fields
                .lastOrNull { it.groupId == groupId }
                ?.let { dataField ->
                    val position = fields.indexOf(dataField)
                    // An empty group placeholder is replaced in position, so the new field takes
                    // its index and the placeholder moves down one. Otherwise the new field goes
                    // right after the group's last field: with that field at 4 it is inserted at
                    // 5.
                    val emptyFieldPosition = if (dataField.isEmptyGroup) position else position + 1
                    // A fresh random id keeps the new row apart from existing ones in later wishes
                    // that match by fieldId.
                    val fieldId = UUID.randomUUID().toString()
                    // Employment fields start with the entity's empty company value, and all other
                    // fields start with a null value.
                    val value = if (dataField.isContactEmploymentField()) dataField.emptyCompanyValue else null
                    val modifier = NewDealPipelineFields.newFieldModifier(dataField)
                    // The copy is marked as added and neither focused nor an empty group, so later
                    // calls treat it as a normal row of the group.
                    fields.add(
                        index = emptyFieldPosition,
                        element = dataField.copy(
                            fieldId = fieldId,
                            modifier = modifier,
                            value = value,
                            isAdded = true,
                            isFocused = false,
                            isEmptyGroup = false
                        )
                    )
                }
            return Observable.just(Effect.FieldsUpdated(fields))
        }

        /**
         * The options come from the field in state.fields; Reducer stores them together with the
         * id, which makes this field the selected one.
         */
        private fun showFieldModifiers(fieldId: String, state: State): Observable<Effect> {
            val modifiers = NewDealPipelineFields.fieldModifiers(fieldId, state.fields)
            return Observable.just(Effect.FieldModifiersShown(fieldId, modifiers))
        }

        private fun hideFieldModifiers(): Observable<Effect> =
            Observable.just(Effect.FieldModifiersHidden)

        /**
         * Works like showFieldModifiers, but for the value choices, which ChangeFieldValue then
         * applies to the selected field.
         */
        private fun showFieldValues(fieldId: String, state: State): Observable<Effect> {
            val values = NewDealPipelineFields.fieldValues(fieldId, state.fields)
            return Observable.just(Effect.FieldValuesShown(fieldId, values))
        }

        private fun hideFieldValues(): Observable<Effect> =
            Observable.just(Effect.FieldValuesHidden)

        /**
         * The picker starts from the field's first value; the date is null when the id is not
         * found or the field has no value.
         */
        private fun showDatePicker(fieldId: String, state: State): Observable<Effect> {
            val field = state.fields.firstOrNull { it.fieldId == fieldId }
            val date = field?.value?.firstOrNull()
            return Observable.just(Effect.DatePickerShown(fieldId, date))
        }

        private fun hideDatePicker(): Observable<Effect> =
            Observable.just(Effect.DatePickerHidden)

        /**
         * Reads the same first value as the date picker, because one value holds both date and
         * time.
         */
        private fun showTimePicker(fieldId: String, state: State): Observable<Effect> {
            val field = state.fields.firstOrNull { it.fieldId == fieldId }
            val date = field?.value?.firstOrNull()
            return Observable.just(Effect.TimePickerShown(fieldId, date))
        }

        private fun hideTimePicker(): Observable<Effect> =
            Observable.just(Effect.TimePickerHidden)

        /**
         * Emits two effects that are reduced one after the other, so both pickers close and the
         * selection and date are cleared.
         */
        private fun hideDateTimePicker(): Observable<Effect> =
            Observable.fromArray(Effect.DatePickerHidden, Effect.TimePickerHidden)

        /**
         * Only records the selection; the user list itself comes from state.users, which loadUsers
         * filled.
         */
        private fun showUsers(fieldId: String): Observable<Effect> =
            Observable.just(Effect.UsersShown(fieldId))

        private fun hideUsers(): Observable<Effect> =
            Observable.just(Effect.UsersHidden)

        /**
         * Only selects the field and shows the list; state.countries is never filled by this
         * feature.
         */
        private fun showCountries(fieldId: String): Observable<Effect> =
            Observable.just(Effect.CountriesShown(fieldId))

        private fun hideCountries(): Observable<Effect> =
            Observable.just(Effect.CountriesHidden)

        /**
         * The company is passed on unchanged for Reducer to keep while the period dialog is open.
         */
        private fun showCompanyPeriodDates(fieldId: String, company: ContactCompanyEntity?): Observable<Effect> =
            Observable.just(Effect.CompanyPeriodDatesShown(fieldId, company))

        private fun hideCompanyPeriodDates(): Observable<Effect> =
            Observable.just(Effect.CompanyPeriodDatesHidden)

        /**
         * Hands the query, the interrupter and NoEffect to the use case extension, and wraps each
         * list of names it returns together with the field id the suggestions belong to.
         */
        private fun searchCompanySuggestions(fieldId: String, query: String): Observable<Effect> =
            getCompanySuggestionsUseCase.searchCompanySuggestions(query, interrupter, Effect.NoEffect) {
                Effect.SuggestedCompaniesShown(fieldId, it)
            }

        /**
         * Shared wrapper for every edit that NewDealPipelineFields computes in full.
         */
        private fun fieldsUpdated(fields: List<NewDealPipelineFieldEntity>): Observable<Effect> =
            Observable.just(Effect.FieldsUpdated(fields))

        private fun noEffect(): Observable<Effect> = Observable.just(Effect.NoEffect)
    }

    // A pure function of state and effect; each Show effect overwrites selectedFieldId and each
    // Hide effect sets it back to null.
    object Reducer : (State, Effect) -> State {
        override fun invoke(state: State, effect: Effect): State =
            when (effect) {
                Effect.NoEffect -> state
                // Only the effects that finish a load, a save or an error clear this flag.
                Effect.LoadingStarted -> state.copy(isLoading = true)
                is Effect.UsersLoaded -> state.copy(users = effect.users)
                is Effect.DealFieldsLoaded -> state.copy(
                    dataFields = effect.fields,
                    standardFields = effect.standardFields
                )
                is Effect.DealDataFieldsLoaded -> state.copy(fields = effect.fields, isLoading = false)
                is Effect.DealLoaded -> state.copy(deal = effect.deal, isLoading = false)
                // Only clears loading; the news about the save comes from NewsPublisher.
                Effect.DealFieldsSaved -> state.copy(isLoading = false)
                is Effect.FieldsUpdated -> state.copy(fields = effect.fields)
                is Effect.FieldModifiersShown -> state.copy(
                    selectedFieldId = effect.fieldId,
                    selectedFieldModifiers = effect.modifiers,
                    fieldModifiersVisible = true
                )
                // Clearing the selection here means that a later ChangeFieldModifier with no
                // pop-up open gets a null field id.
                Effect.FieldModifiersHidden -> state.copy(
                    selectedFieldId = null,
                    selectedFieldModifiers = emptyList(),
                    fieldModifiersVisible = false
                )
                is Effect.FieldValuesShown -> state.copy(
                    selectedFieldId = effect.fieldId,
                    selectedFieldValues = effect.values,
                    fieldValuesVisible = true
                )
                Effect.FieldValuesHidden -> state.copy(
                    selectedFieldId = null,
                    selectedFieldValues = emptyList(),
                    fieldValuesVisible = false
                )
                is Effect.DatePickerShown -> state.copy(
                    selectedFieldId = effect.fieldId,
                    selectedFieldDate = effect.date,
                    datePickerVisible = true
                )
                // Clears the shared date as well as the selection, so the time picker cannot reuse
                // an old date.
                Effect.DatePickerHidden -> state.copy(
                    selectedFieldId = null,
                    selectedFieldDate = null,
                    datePickerVisible = false
                )
                is Effect.TimePickerShown -> state.copy(
                    selectedFieldId = effect.fieldId,
                    selectedFieldDate = effect.date,
                    timePickerVisible = true
                )
                // With HideDateTimePicker this runs after DatePickerHidden; both set the same
                // fields back to null.
                Effect.TimePickerHidden -> state.copy(
                    selectedFieldId = null,
                    selectedFieldDate = null,
                    timePickerVisible = false
                )
                is Effect.UsersShown -> state.copy(
                    selectedFieldId = effect.fieldId,
                    usersVisible = true
                )
                // The loaded users stay in state; only the selection and the visibility change.
                Effect.UsersHidden -> state.copy(
                    selectedFieldId = null,
                    usersVisible = false
                )
                is Effect.CountriesShown -> state.copy(
                    selectedFieldId = effect.fieldId,
                    countriesVisible = true
                )
                // Works like UsersHidden, but for the country list.
                Effect.CountriesHidden -> state.copy(
                    selectedFieldId = null,
                    countriesVisible = false
                )
                is Effect.CompanyPeriodDatesShown -> state.copy(
                    selectedFieldId = effect.fieldId,
                    selectedCompany = effect.company,
                    companyPeriodDatesVisible = true
                )
                // Also drops the company that was kept for the period dialog.
                Effect.CompanyPeriodDatesHidden -> state.copy(
                    selectedFieldId = null,
                    selectedCompany = null,
                    companyPeriodDatesVisible = false
                )
                is Effect.SuggestedCompaniesShown -> state.copy(
                    suggestedCompanies = effect.companies,
                    suggestedCompaniesFieldId = effect.fieldId
                )
                is Effect.ErrorOccurred -> state.copy(isLoading = false, error = effect.error)
                // The error is dropped, but isLoading is left as it is.
                Effect.ClearErrors -> state.copy(error = null)
            }
    }

    // Effects are checked before wishes, and the first match wins, so the load chain takes
    // priority over the pop-up closing rules below.
    object PostProcessor : (Wish, Effect, State) -> Wish? {
        override fun invoke(wish: Wish, effect: Effect, state: State): Wish? =
            when {
                // Starts the deal load once the field definitions, including standardFields, are
                // in state.
                effect is Effect.DealFieldsLoaded -> Wish.LoadDeal
                // Passes the loaded deal so the rows are built from it right away.
                effect is Effect.DealLoaded -> Wish.ShowDealDataFields(effect.deal)
                // A choice in a single-pick pop-up closes that pop-up once the change has been
                // applied, which also clears selectedFieldId.
                wish is Wish.ChangeCountryFieldValue -> Wish.HideCountries
                wish is Wish.ChangeUserFieldValue -> Wish.HideUsers
                wish is Wish.ChangeFieldModifier -> Wish.HideFieldModifiers
                wish is Wish.ChangeFieldValue -> Wish.HideFieldValues
                // Hides both pickers, because the value may have come from either of them.
                wish is Wish.ChangeDateTimeFieldValue -> Wish.HideDateTimePicker
                // Each edit of a company name starts a suggestion search for the same field and
                // text.
                wish is Wish.ChangeCompanyNameFieldValue -> Wish.SearchCompanySuggestions(wish.fieldId, wish.value)
                wish is Wish.ChangeCompanyPeriodFieldValue -> Wish.HideCompanyPeriodDates
                else -> null
            }
    }

    // Reports the first match only; a wish that closes the screen takes priority over a finished
    // save.
    object NewsPublisher : (Wish, Effect, State) -> News? {
        override fun invoke(wish: Wish, effect: Effect, state: State): News? =
            when {
                // CloseScreen is an object, so equality means it is that exact wish.
                wish == Wish.CloseScreen -> News.BackClicked
                // The activity id is read from the state after the save has been reduced.
                effect == Effect.DealFieldsSaved -> News.SaveFieldsClicked(state.activityId)
                else -> null
            }
    }
}
