package com.prilelin.client.features.companycontacts

import com.badoo.mvicore.feature.ActorReducerFeature
import com.prilelin.client.common.vendor.rxjava.onError
import com.prilelin.client.domain.entities.ContactEntity
import com.prilelin.client.domain.entities.RemindPeriodType
import com.prilelin.client.domain.entities.ReminderEntity
import com.prilelin.client.domain.usecases.GetCompanyContactsUseCase
import com.prilelin.client.domain.usecases.RemoveContactReminderUseCase
import com.prilelin.client.domain.usecases.ResetContactReminderUseCase
import com.prilelin.client.domain.usecases.UpdateContactImportanceUseCase
import com.prilelin.client.domain.usecases.UpdateContactReminderUseCase
import com.prilelin.client.features.companycontacts.CompanyContactsFeature.Effect
import com.prilelin.client.features.companycontacts.CompanyContactsFeature.News
import com.prilelin.client.features.companycontacts.CompanyContactsFeature.State
import com.prilelin.client.features.companycontacts.CompanyContactsFeature.Wish
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * The people of one company, page by page, with the same star and stay-in-touch actions as the
 * contacts list.
 */
class CompanyContactsFeature(
    state: State,
    getCompanyContactsUseCase: GetCompanyContactsUseCase,
    updateContactImportanceUseCase: UpdateContactImportanceUseCase,
    updateContactReminderUseCase: UpdateContactReminderUseCase,
    resetContactReminderUseCase: ResetContactReminderUseCase,
    removeContactReminderUseCase: RemoveContactReminderUseCase
) : ActorReducerFeature<Wish, Effect, State, News>(
    initialState = state,
    bootstrapper = Bootstrapper,
    actor = Actor(
        getCompanyContactsUseCase, updateContactImportanceUseCase, updateContactReminderUseCase,
        resetContactReminderUseCase, removeContactReminderUseCase
    ),
    reducer = Reducer,
    newsPublisher = NewsPublisher
) {

    /**
     * page counts from 1; areAllDataLoaded turns true when a page comes back shorter than perPage.
     * chosenContact - the contact whose stay-in-touch reminder is being changed.
     */
    data class State(
        val company: String,
        val contacts: List<ContactEntity> = emptyList(),
        val page: Int = 1,
        val perPage: Int = DEFAULT_ITEM_COUNT,
        val isLoading: Boolean = false,
        val isLoadingMore: Boolean = false,
        val areAllDataLoaded: Boolean = false,
        val reminderValuesVisible: Boolean = false,
        val chosenContact: ContactEntity? = null,
        val error: Throwable? = null
    )

    sealed class Wish {
        object LoadContacts : Wish()
        object LoadMoreContacts : Wish()
        class ShowContact(val contactId: String) : Wish()
        class ChangeContactImportance(val contact: ContactEntity) : Wish()
        class ShowStayInTouchValues(val contact: ContactEntity) : Wish()
        object HideStayInTouchValues : Wish()
        class ChangeStayInTouch(val period: RemindPeriodType, val date: String) : Wish()
        class ChangeRemindPeriod(val period: Int) : Wish()
        object NavigateBack : Wish()
    }

    sealed class Effect {
        object NoEffect : Effect()
        object LoadingStarted : Effect()
        object LoadingMoreStarted : Effect()
        class ContactsLoaded(val contacts: List<ContactEntity>, val page: Int, val allLoaded: Boolean) : Effect()
        class StayInTouchValuesShown(val contact: ContactEntity) : Effect()
        object StayInTouchValuesHidden : Effect()
        object CustomStayInTouchRequested : Effect()
        class ContactUpdated(val contact: ContactEntity) : Effect()
        class ErrorOccurred(val error: Throwable) : Effect()
        object ClearErrors : Effect()
    }

    sealed class News {
        class ShowContactClicked(val contactId: String) : News()
        object CustomStayInTouchClicked : News()
        object BackClicked : News()
    }

    object Bootstrapper : () -> Observable<Wish> {
        override fun invoke(): Observable<Wish> = Observable.just(Wish.LoadContacts)
    }

    class Actor(
        private val getCompanyContactsUseCase: GetCompanyContactsUseCase,
        private val updateContactImportanceUseCase: UpdateContactImportanceUseCase,
        private val updateContactReminderUseCase: UpdateContactReminderUseCase,
        private val resetContactReminderUseCase: ResetContactReminderUseCase,
        private val removeContactReminderUseCase: RemoveContactReminderUseCase
    ) : (State, Wish) -> Observable<Effect> {

        override fun invoke(state: State, wish: Wish): Observable<Effect> =
            when (wish) {
                Wish.LoadContacts -> getCompanyContactsUseCase(state.company, 1, state.perPage)
                    .toObservable()
                    .map<Effect> { Effect.ContactsLoaded(it, 1, it.size < state.perPage) }
                    .startWith(Effect.LoadingStarted)
                Wish.LoadMoreContacts -> loadMoreContacts(state)
                is Wish.ChangeContactImportance -> updateContactImportanceUseCase(wish.contact.id, !wish.contact.isImportant)
                    .andThen(Observable.just<Effect>(Effect.ContactUpdated(wish.contact.copy(isImportant = !wish.contact.isImportant))))
                is Wish.ShowStayInTouchValues -> Observable.just<Effect>(Effect.StayInTouchValuesShown(wish.contact))
                Wish.HideStayInTouchValues -> Observable.just<Effect>(Effect.StayInTouchValuesHidden)
                is Wish.ChangeStayInTouch -> changeStayInTouch(state.chosenContact, wish.period, wish.date)
                is Wish.ChangeRemindPeriod -> state.chosenContact
                    ?.let { updateReminder(it, updateContactReminderUseCase(it.id, wish.period).toObservable()) }
                    ?: noEffect()
                is Wish.ShowContact, Wish.NavigateBack -> noEffect()
            }
                .onError(Effect.ClearErrors) { Effect.ErrorOccurred(it) }
                .observeOn(AndroidSchedulers.mainThread())

        private fun loadMoreContacts(state: State): Observable<Effect> {
            if (state.isLoading || state.isLoadingMore || state.areAllDataLoaded) return noEffect()
            val page = state.page + 1
            return getCompanyContactsUseCase(state.company, page, state.perPage)
                .toObservable()
                .map<Effect> { Effect.ContactsLoaded(state.contacts + it, page, it.size < state.perPage) }
                .startWith(Effect.LoadingMoreStarted)
        }

        // Custom asks for a number of days on another screen; the answer comes back as
        // ChangeRemindPeriod for the same chosen contact.
        private fun changeStayInTouch(contact: ContactEntity?, period: RemindPeriodType, date: String): Observable<Effect> =
            when {
                contact == null -> noEffect()
                period == RemindPeriodType.Custom -> Observable.just<Effect>(Effect.CustomStayInTouchRequested)
                period == RemindPeriodType.Remove -> removeContactReminderUseCase(contact.id)
                    .andThen(Observable.just<Effect>(Effect.ContactUpdated(contact.copy(reminder = null))))
                    .startWith(Effect.StayInTouchValuesHidden)
                period == RemindPeriodType.Reset -> updateReminder(
                    contact, resetContactReminderUseCase(contact.id, contact.reminder?.period ?: 0, date).toObservable()
                )
                else -> updateReminder(contact, updateContactReminderUseCase(contact.id, period.period).toObservable())
            }

        private fun updateReminder(contact: ContactEntity, request: Observable<ReminderEntity>): Observable<Effect> =
            request
                .map<Effect> { Effect.ContactUpdated(contact.copy(reminder = it)) }
                .startWith(Effect.StayInTouchValuesHidden)

        private fun noEffect(): Observable<Effect> = Observable.just<Effect>(Effect.NoEffect)
    }

    object Reducer : (State, Effect) -> State {
        override fun invoke(state: State, effect: Effect): State =
            when (effect) {
                Effect.NoEffect -> state
                Effect.LoadingStarted -> state.copy(isLoading = true)
                Effect.LoadingMoreStarted -> state.copy(isLoadingMore = true)
                is Effect.ContactsLoaded -> state.copy(
                    contacts = effect.contacts,
                    page = effect.page,
                    areAllDataLoaded = effect.allLoaded,
                    isLoading = false,
                    isLoadingMore = false
                )
                is Effect.StayInTouchValuesShown -> state.copy(reminderValuesVisible = true, chosenContact = effect.contact)
                Effect.StayInTouchValuesHidden, Effect.CustomStayInTouchRequested -> state.copy(reminderValuesVisible = false)
                is Effect.ContactUpdated -> state.copy(
                    contacts = state.contacts.map { if (it.id == effect.contact.id) effect.contact else it },
                    chosenContact = if (state.chosenContact?.id == effect.contact.id) effect.contact else state.chosenContact
                )
                is Effect.ErrorOccurred -> state.copy(isLoading = false, isLoadingMore = false, error = effect.error)
                Effect.ClearErrors -> state.copy(error = null)
            }
    }

    object NewsPublisher : (Wish, Effect, State) -> News? {
        override fun invoke(wish: Wish, effect: Effect, state: State): News? =
            when {
                wish is Wish.ShowContact -> News.ShowContactClicked(wish.contactId)
                wish is Wish.NavigateBack -> News.BackClicked
                effect is Effect.CustomStayInTouchRequested -> News.CustomStayInTouchClicked
                else -> null
            }
    }

    private companion object {
        const val DEFAULT_ITEM_COUNT = 30
    }
}
