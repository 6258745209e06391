package com.prilelin.client.features.addeditnewdeal

import com.badoo.mvicore.feature.BaseFeature
import com.jakewharton.rxrelay2.PublishRelay
import com.prilelin.client.common.vendor.rxjava.onError
import com.prilelin.client.domain.entities.ScreenType
import com.prilelin.client.domain.usecases.CreateNewDealUseCase
import com.prilelin.client.domain.usecases.GetActivityUseCase
import com.prilelin.client.domain.usecases.GetAllUsersUseCase
import com.prilelin.client.domain.usecases.GetContactsCompanySuggestionsUseCase
import com.prilelin.client.domain.usecases.GetCurrentUserUseCase
import com.prilelin.client.domain.usecases.GetDealFieldsUseCase
import com.prilelin.client.domain.usecases.GetNewDealPipelinesUseCase
import com.prilelin.client.domain.usecases.UpdateNewDealUseCase
import com.prilelin.client.features.addeditnewdeal.AddEditNewDealFeature.Effect
import com.prilelin.client.features.addeditnewdeal.AddEditNewDealFeature.News
import com.prilelin.client.features.addeditnewdeal.AddEditNewDealFeature.State
import com.prilelin.client.features.addeditnewdeal.AddEditNewDealFeature.Wish
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * wishToAction is the identity, so Wish also serves as the Action type. Bootstrapper output goes
 * straight into the Actor without any mapping.
 */
class AddEditNewDealFeature(
    initialState: State,
    getDealFieldsUseCase: GetDealFieldsUseCase,
    createDealUseCase: CreateNewDealUseCase,
    updateDealUseCase: UpdateNewDealUseCase,
    getActivityUseCase: GetActivityUseCase,
    getPipelinesUseCase: GetNewDealPipelinesUseCase,
    getCurrentUserUseCase: GetCurrentUserUseCase,
    getUsersUseCase: GetAllUsersUseCase,
    getCompanySuggestionsUseCase: GetContactsCompanySuggestionsUseCase
) : BaseFeature<Wish, Wish, Effect, State, News>(
    initialState = initialState,
    actor = Actor(
        getDealFieldsUseCase,
        createDealUseCase,
        updateDealUseCase,
        getActivityUseCase,
        getPipelinesUseCase,
        getCurrentUserUseCase,
        getUsersUseCase,
        getCompanySuggestionsUseCase
    ),
    bootstrapper = Bootstrapper(initialState.screenType),
    reducer = Reducer,
    postProcessor = PostProcessor,
    wishToAction = { it },
    newsPublisher = NewsPublisher
) {

    // The screen type is fixed when the feature is built. Changing it later does not change which
    // load wishes were sent at startup.
    class Bootstrapper(
        private val screenType: ScreenType
    ) : () -> Observable<Wish> {

        // The current user is only loaded when the screen is not in edit mode
        override fun invoke(): Observable<Wish> {
            // Neither branch includes LoadDealFields or LoadDeal, so field and deal loading never
            // starts from here.
            val wishes = if (screenType == ScreenType.Edit) {
                mutableListOf(
                    Wish.LoadPipelines,
                    Wish.LoadUsers
                )
            } else {
                mutableListOf(
                    Wish.LoadCurrentUser,
                    Wish.LoadPipelines,
                    Wish.LoadUsers
                )
            }
            // fromArray emits in list order. Outside edit mode, LoadCurrentUser is dispatched
            // before LoadPipelines and LoadUsers.
            return Observable.fromArray(*wishes.toTypedArray())
        }
    }

    class Actor(
        private val getDealFieldsUseCase: GetDealFieldsUseCase,
        private val createDealUseCase: CreateNewDealUseCase,
        private val updateDealUseCase: UpdateNewDealUseCase,
        private val getActivityUseCase: GetActivityUseCase,
        private val getPipelinesUseCase: GetNewDealPipelinesUseCase,
        private val getCurrentUserUseCase: GetCurrentUserUseCase,
        private val getUsersUseCase: GetAllUsersUseCase,
        private val getCompanySuggestionsUseCase: GetContactsCompanySuggestionsUseCase
    ) : (State, Wish) -> Observable<Effect> {

        private val interrupter = PublishRelay.create<Unit>()

        /**
         * The state passed in is a snapshot taken when the wish is handled. Handlers that take it
         * read field values from that moment, not from later effects.
         */
        override fun invoke(state: State, wish: Wish): Observable<Effect> {
            return when (wish) {
                Wish.LoadDealFields -> loadDealFields()
                Wish.LoadDeal -> loadDeal(state)
                Wish.LoadPipelines -> loadPipelines(state)
                Wish.LoadCurrentUser -> loadCurrentUser()
                Wish.LoadUsers -> loadUsers()
                Wish.CloseScreen -> noEffect()
                Wish.SaveDeal -> saveDeal(state)
                Wish.ShowPrivacyTypes -> showPrivacyTypes()
                Wish.HidePrivacyTypes -> hidePrivacyTypes()
                Wish.ShowPipelines -> showPipelines()
                Wish.HidePipelines -> hidePipelines()
                Wish.ShowStages -> showStages()
                Wish.HideStages -> hideStages()
                Wish.ShowProbabilities -> showProbabilities()
                Wish.HideProbabilities -> hideProbabilities()
                Wish.ShowCalendar -> showCalendar()
                Wish.HideCalendar -> hideCalendar()
                is Wish.ChangeName -> changeName(wish.name)
                is Wish.ChangeDescription -> changeDescription(wish.description)
                is Wish.ChangePrivacy -> changePrivacy(wish.privacy)
                is Wish.ChangePipeline -> changePipeline(wish.pipeline)
                is Wish.ChangeStage -> changeStage(wish.stage)
                is Wish.ChangeProbability -> changeProbability(wish.probability)
                is Wish.ChangeAmount -> changeAmount(wish.amount)
                is Wish.ChangeCloseDate -> changeCloseDate(wish.date)
                is Wish.ChangeAssignedTo -> changeAssignedTo(wish.user)
                is Wish.ChangeRelatedContacts -> changeRelatedContacts(wish.contacts)
                is Wish.ChangeTags -> changeTags(wish.tags)
                // Field-editing handlers take the current state so they can locate the field by id
                // among the loaded fields.
                Wish.ShowDealDataFields -> showDealDataFields(state)
                is Wish.ChangeTextField -> changeTextField(wish.fieldId, wish.value, state)
                is Wish.ShowFieldModifiers -> showFieldModifiers(wish.fieldId, state)
                is Wish.ShowFieldValues -> showFieldValues(wish.fieldId, state)
                is Wish.ShowFieldUsers -> showUsers(wish.fieldId)
                Wish.HideUsers -> hideUsers()
                is Wish.ChangeFieldModifier -> changeFieldModifier(wish.modifier, state)
                Wish.HideFieldModifiers -> hideFieldModifiers()
                Wish.HideFieldValues -> hideFieldValues()
                is Wish.ChangeFieldValue -> changeFieldValue(wish.value, state)
                is Wish.DeleteField -> deleteField(wish.fieldId, state)
                is Wish.AddField -> addField(wish.groupId, state)
                is Wish.ChangeDateTimeFieldValue -> changeDateTimeFieldValue(wish.value, state)
                is Wish.ShowDatePicker -> showDatePicker(wish.fieldId, state)
                Wish.HideDatePicker -> hideDatePicker()
                is Wish.ShowTimePicker -> showTimePicker(wish.fieldId, state)
                Wish.HideTimePicker -> hideTimePicker()
                Wish.HideDateTimePicker -> hideDateTimePicker()
                is Wish.ChangeUserFieldValue -> changeUserFieldValue(wish.value, state)
                // These three wishes map to noEffect(), the same handler CloseScreen uses, instead
                // of a dedicated effect.
                Wish.ShowRelatedContacts -> noEffect()
                Wish.ShowUsers -> noEffect()
                Wish.ShowTags -> noEffect()
                is Wish.ShowCountries -> showCountries(wish.fieldId)
                Wish.HideCountries -> hideCountries()
                is Wish.ChangeCountryFieldValue -> changeCountryFieldValue(wish.value, state)
                is Wish.ChangeStreetFieldValue -> changeStreetFieldValue(wish.fieldId, wish.value, state)
                is Wish.ChangeCityFieldValue -> changeCityFieldValue(wish.fieldId, wish.value, state)
                is Wish.ChangeStateFieldValue -> changeStateFieldValue(wish.fieldId, wish.value, state)
                is Wish.ChangeZipFieldValue -> changeZipFieldValue(wish.fieldId, wish.value, state)
                is Wish.ShowCompanyPeriodDates -> showCompanyPeriodDates(wish.fieldId, wish.company)
                Wish.HideCompanyPeriodDates -> hideCompanyPeriodDates()
                is Wish.ChangeCompanyPeriodFieldValue -> changeCompanyPeriodFieldValue(wish, state)
                is Wish.ChangeCompanyNameFieldValue -> changeCompanyNameFieldValue(wish.fieldId, wish.value, state)
                is Wish.SearchCompanySuggestions -> searchCompanySuggestions(wish.fieldId, wish.query)
                is Wish.ChangeTitleFieldValue -> changeTitleFieldValue(wish.fieldId, wish.value, state)
                is Wish.ChangePrimaryCompany -> changePrimaryCompany(wish.fieldId, state)
                is Wish.ChangeOnFieldFocus -> changeOnFieldFocus(wish.fieldId, state)
            }.onError(Effect.ClearErrors) { Effect.ErrorOccurred(it) }
                .observeOn(AndroidSchedulers.mainThread())
        }

        /**
         * This starts with NoEffect, not LoadingStarted. Loading users therefore never emits the
         * loading effect that loadDealFields emits.
         */
        private fun loadUsers(): Observable<Effect> = getUsersUseCase.invoke()
            .map<Effect> { Effect.UsersLoaded(it) }.startWith(Effect.NoEffect)

        private fun loadDealFields(): Observable<Effect> = getDealFieldsUseCase.invoke()
            .toObservable()
            .map<Effect> {
                // Tabs from every pipeline tab group are merged into one list, keeping their
                // order. For example, groups with 3 and 2 tabs give 5 tabs.
                Effect.DealFieldsLoaded(
                    it.pipelinesTabs
                        .map { pipelinesTabsData -> pipelinesTabsData.tabs }.flatten(),
                    it.standardFields,
                )
            }
            .startWith(Effect.LoadingStarted)

    }

}
