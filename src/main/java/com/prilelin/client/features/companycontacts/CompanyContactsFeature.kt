/*
 * Shows one company's contacts a page at a time, built on MVICore's ActorReducerFeature. The
 * Bootstrapper asks for the first page as soon as the feature is created. The Actor turns each
 * Wish into a stream of Effects from the use cases and the shared ContactListActions, the Reducer
 * folds those Effects into State, and the NewsPublisher turns the navigation wishes and the
 * custom-reminder request into News. The Actor reads the paging flags and chosenContact from the
 * State it is handed, so a reminder change works on whichever contact ShowStayInTouchValues stored
 * last.
 */
package com.prilelin.client.features.companycontacts

import com.badoo.mvicore.feature.ActorReducerFeature
import com.prilelin.client.common.vendor.rxjava.onError
import com.prilelin.client.domain.entities.ContactEntity
import com.prilelin.client.domain.entities.RemindPeriodType
import com.prilelin.client.domain.usecases.GetCompanyContactsUseCase
import com.prilelin.client.domain.usecases.RemoveContactReminderUseCase
import com.prilelin.client.domain.usecases.ResetContactReminderUseCase
import com.prilelin.client.domain.usecases.UpdateContactImportanceUseCase
import com.prilelin.client.domain.usecases.UpdateContactReminderUseCase
import com.prilelin.client.features.companycontacts.CompanyContactsFeature.Effect
import com.prilelin.client.features.companycontacts.CompanyContactsFeature.News
import com.prilelin.client.features.companycontacts.CompanyContactsFeature.State
import com.prilelin.client.features.companycontacts.CompanyContactsFeature.Wish
import com.prilelin.client.features.contacts.ContactListActions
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

    /**
     * User intents. ShowContact and NavigateBack do no work in the Actor and only turn into News.
     */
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

    /**
     * Results the Reducer applies. NoEffect lets a wish reach the NewsPublisher without changing
     * State.
     */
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

    /**
     * Signals for the host screen, built from the wish or effect that was just handled.
     */
    sealed class News {
        class ShowContactClicked(val contactId: String) : News()
        object CustomStayInTouchClicked : News()
        object BackClicked : News()
    }

    /**
     * Fires LoadContacts once when the feature is created, so the first page loads without any
     * call from the view.
     */
    object Bootstrapper : () -> Observable<Wish> {
        override fun invoke(): Observable<Wish> = Observable.just(Wish.LoadContacts)
    }

    /**
     * Holds no screen state of its own; paging and the chosen contact are read from the State
     * passed with each wish.
     */
    class Actor(
        private val getCompanyContactsUseCase: GetCompanyContactsUseCase,
        private val updateContactImportanceUseCase: UpdateContactImportanceUseCase,
        private val updateContactReminderUseCase: UpdateContactReminderUseCase,
        private val resetContactReminderUseCase: ResetContactReminderUseCase,
        private val removeContactReminderUseCase: RemoveContactReminderUseCase
    ) : (State, Wish) -> Observable<Effect> {

        /**
         * Star and reminder logic shared with the contacts list. It is built with this feature's
         * NoEffect, CustomStayInTouchRequested and StayInTouchValuesHidden, and every updated
         * contact is wrapped in ContactUpdated, so whatever it emits is handled by this Reducer.
         */
        private val listActions = ContactListActions<Effect>(
            updateContactImportanceUseCase, updateContactReminderUseCase, resetContactReminderUseCase, removeContactReminderUseCase,
            Effect.NoEffect, Effect.CustomStayInTouchRequested, Effect.StayInTouchValuesHidden
        ) { Effect.ContactUpdated(it) }

        /**
         * Every branch is passed to onError with ClearErrors and an ErrorOccurred mapping, then
         * observed on the main thread, so effects reach the Reducer there.
         */
        override fun invoke(state: State, wish: Wish): Observable<Effect> =
            when (wish) {
                // A fresh load always asks for page 1 and replaces the whole list. allLoaded is
                // true when fewer than perPage come back: with perPage 30, 12 results end paging,
                // while 30 results keep it open. LoadingStarted is emitted before the result.
                Wish.LoadContacts -> getCompanyContactsUseCase(state.company, 1, state.perPage)
                    .toObservable()
                    .map<Effect> { Effect.ContactsLoaded(it, 1, it.size < state.perPage) }
                    .startWith(Effect.LoadingStarted)
                // Paging lives in loadMoreContacts, which may decline to fetch.
                Wish.LoadMoreContacts -> loadMoreContacts(state)
                is Wish.ChangeContactImportance -> listActions.changeContactImportance(wish.contact)
                is Wish.ShowStayInTouchValues -> Observable.just<Effect>(Effect.StayInTouchValuesShown(wish.contact))
                // Showing and hiding the values only flips reminderValuesVisible; showing also
                // stores the contact in chosenContact.
                Wish.HideStayInTouchValues -> Observable.just<Effect>(Effect.StayInTouchValuesHidden)
                is Wish.ChangeStayInTouch -> listActions.changeStayInTouch(state.chosenContact, wish.period, wish.date)
                is Wish.ChangeRemindPeriod -> listActions.changeRemindPeriod(state.chosenContact, wish.period)
                is Wish.ShowContact, Wish.NavigateBack -> noEffect()
            }
                .onError(Effect.ClearErrors) { Effect.ErrorOccurred(it) }
                .observeOn(AndroidSchedulers.mainThread())

        /**
         * Appends the next page to the contacts in the State passed in. For example, page 2
         * holding 60 contacts asks for page 3 and yields up to 90.
         */
        private fun loadMoreContacts(state: State): Observable<Effect> {
            // Returns NoEffect while either load is running or after a short page, so repeated
            // end-of-list wishes fetch no page twice and nothing past the end.
            if (state.isLoading || state.isLoadingMore || state.areAllDataLoaded) return noEffect()
            // page itself only changes when ContactsLoaded is reduced, so after a failed request
            // the next LoadMoreContacts asks for the same page again.
            val page = state.page + 1
            return getCompanyContactsUseCase(state.company, page, state.perPage)
                .toObservable()
                .map<Effect> { Effect.ContactsLoaded(state.contacts + it, page, it.size < state.perPage) }
                .startWith(Effect.LoadingMoreStarted)
        }

        /**
         * Used where a wish needs no state change but must still pass through the Reducer and the
         * NewsPublisher.
         */
        private fun noEffect(): Observable<Effect> = Observable.just<Effect>(Effect.NoEffect)
    }

    /**
     * Maps each effect to one copy of State.
     */
    object Reducer : (State, Effect) -> State {
        override fun invoke(state: State, effect: Effect): State =
            when (effect) {
                Effect.NoEffect -> state
                // isLoading stays true until ContactsLoaded or ErrorOccurred arrives.
                Effect.LoadingStarted -> state.copy(isLoading = true)
                // This flag blocks further LoadMoreContacts until the page arrives or fails.
                Effect.LoadingMoreStarted -> state.copy(isLoadingMore = true)
                is Effect.ContactsLoaded -> state.copy(
                    contacts = effect.contacts,
                    page = effect.page,
                    areAllDataLoaded = effect.allLoaded,
                    isLoading = false,
                    isLoadingMore = false
                )
                is Effect.StayInTouchValuesShown -> state.copy(reminderValuesVisible = true, chosenContact = effect.contact)
                // Both hide the values list but leave chosenContact as it is.
                Effect.StayInTouchValuesHidden, Effect.CustomStayInTouchRequested -> state.copy(reminderValuesVisible = false)
                is Effect.ContactUpdated -> state.copy(
                    contacts = state.contacts.map { if (it.id == effect.contact.id) effect.contact else it },
                    chosenContact = if (state.chosenContact?.id == effect.contact.id) effect.contact else state.chosenContact
                )
                is Effect.ErrorOccurred -> state.copy(isLoading = false, isLoadingMore = false, error = effect.error)
                // Only the error is cleared; the loading flags are not touched.
                Effect.ClearErrors -> state.copy(error = null)
            }
    }

    /**
     * The wish checks run first. ShowContact and NavigateBack arrive here with NoEffect, while the
     * custom reminder News comes from the CustomStayInTouchRequested effect that
     * ContactListActions emits.
     */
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
        /**
         * The default perPage, and so also the size below which a page counts as the last one.
         */
        const val DEFAULT_ITEM_COUNT = 30
    }
}
