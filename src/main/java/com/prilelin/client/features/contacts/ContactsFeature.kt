/*
 * Holds the contacts list's state and turns user actions into it in the MVICore style. The
 * bootstrapper asks for the first page and the promotion's visibility, and the Actor turns each
 * Wish into a stream of Effects by calling use cases. The Reducer folds each Effect into State,
 * and NewsPublisher picks navigation News from the wish, effect and new state. Paging lives in
 * State as page, perPage and areAllDataLoaded, and a counter in the Actor drops a later page that
 * returns after a new first-page load. Stay-in-touch changes go through ContactListActions, and a
 * business card scan first needs camera permission.
 */
package com.prilelin.client.features.contacts

import android.Manifest
import androidx.activity.result.ActivityResultRegistryOwner
import com.badoo.mvicore.feature.ActorReducerFeature
import com.prilelin.client.common.vendor.rxjava.onError
import com.prilelin.client.domain.entities.ContactEntity
import com.prilelin.client.domain.entities.ContactType
import com.prilelin.client.domain.entities.ContactsFilterCategory
import com.prilelin.client.domain.entities.ContactsFilterEntity
import com.prilelin.client.domain.entities.FieldEntity
import com.prilelin.client.domain.entities.RemindPeriodType
import com.prilelin.client.domain.errors.CameraPermissionRequiredError
import com.prilelin.client.domain.usecases.GetContactsUseCase
import com.prilelin.client.domain.usecases.GetShareViaPromotionVisibilityUseCase
import com.prilelin.client.domain.usecases.RemoveContactReminderUseCase
import com.prilelin.client.domain.usecases.ResetContactReminderUseCase
import com.prilelin.client.domain.usecases.ScanBusinessCardUseCase
import com.prilelin.client.domain.usecases.UpdateContactImportanceUseCase
import com.prilelin.client.domain.usecases.UpdateContactReminderUseCase
import com.prilelin.client.features.contacts.ContactsFeature.Effect
import com.prilelin.client.features.contacts.ContactsFeature.News
import com.prilelin.client.features.contacts.ContactsFeature.State
import com.prilelin.client.features.contacts.ContactsFeature.Wish
import com.vanniktech.rxpermission.RxPermission
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * The given state is used as the starting state, so a caller can start with a vCardUri already
 * set.
 */
class ContactsFeature(
    state: State,
    getContactsUseCase: GetContactsUseCase,
    updateContactImportanceUseCase: UpdateContactImportanceUseCase,
    updateContactReminderUseCase: UpdateContactReminderUseCase,
    resetContactReminderUseCase: ResetContactReminderUseCase,
    removeContactReminderUseCase: RemoveContactReminderUseCase,
    getShareViaPromotionVisibilityUseCase: GetShareViaPromotionVisibilityUseCase,
    scanBusinessCardUseCase: ScanBusinessCardUseCase,
    permission: RxPermission
) : ActorReducerFeature<Wish, Effect, State, News>(
    initialState = state,
    bootstrapper = Bootstrapper,
    actor = Actor(
        getContactsUseCase, updateContactImportanceUseCase, updateContactReminderUseCase,
        resetContactReminderUseCase, removeContactReminderUseCase, getShareViaPromotionVisibilityUseCase,
        scanBusinessCardUseCase, permission
    ),
    reducer = Reducer,
    newsPublisher = NewsPublisher
) {

    /**
     * vCardUri - a shared vCard; the next added contact is filled from it.
     * chosenContact - the contact whose stay-in-touch reminder is being changed.
     * page counts from 1; areAllDataLoaded turns true when a page comes back shorter than perPage.
     */
    data class State(
        val vCardUri: String? = null,
        val filter: ContactsFilterEntity = ContactsFilterEntity(category = ContactsFilterCategory.AllContacts),
        val contacts: List<ContactEntity> = emptyList(),
        val searchQuery: String = "",
        val page: Int = 1,
        val perPage: Int = DEFAULT_ITEM_COUNT,
        val isLoading: Boolean = false,
        val isLoadingMore: Boolean = false,
        val areAllDataLoaded: Boolean = false,
        val isSearchVisible: Boolean = false,
        val contactTypesVisible: Boolean = false,
        val reminderValuesVisible: Boolean = false,
        val chosenContact: ContactEntity? = null,
        val shareViaPromotionVisible: Boolean = false,
        val error: Throwable? = null
    )

    /**
     * Wishes that only navigate (ShowFilter, ShowContact, ShowShareViaPromotion) change no state
     * and are turned into News by NewsPublisher.
     */
    sealed class Wish {
        object LoadContacts : Wish()
        object LoadMoreContacts : Wish()
        object LoadShareViaPromotionVisibility : Wish()
        /**
         * The search runs with the current filter, and its query becomes searchQuery before the
         * first page loads.
         */
        class SearchContacts(val query: String) : Wish()
        object ShowSearch : Wish()
        object HideSearch : Wish()
        class ChangeFilter(val filter: ContactsFilterEntity) : Wish()
        object ShowFilter : Wish()
        class ShowContact(val contactId: String) : Wish()
        object ShowContactTypes : Wish()
        object HideContactTypes : Wish()
        class AddContact(val type: ContactType) : Wish()
        class ScanBusinessCard(val registryOwner: ActivityResultRegistryOwner) : Wish()
        class ChangeContactImportance(val contact: ContactEntity) : Wish()
        class ShowStayInTouchValues(val contact: ContactEntity) : Wish()
        object HideStayInTouchValues : Wish()
        class ChangeStayInTouch(val period: RemindPeriodType, val date: String) : Wish()
        /**
         * ChangeRemindPeriod carries the days entered on the custom screen and applies them to
         * chosenContact; nothing happens without one.
         */
        class ChangeRemindPeriod(val period: Int) : Wish()
        class ChangeShareViaPromotionVisibility(val visible: Boolean) : Wish()
        object ShowShareViaPromotion : Wish()
    }

    /**
     * Each Effect has one case in the Reducer; NoEffect and BusinessCardScanned leave the state as
     * it is.
     */
    sealed class Effect {
        object NoEffect : Effect()
        /**
         * LoadingStarted marks a first-page load and LoadingMoreStarted a further page;
         * loadMoreContacts is refused while either flag is set.
         */
        object LoadingStarted : Effect()
        object LoadingMoreStarted : Effect()
        /**
         * contacts is the whole list to show, not just the new page, since loadMoreContacts has
         * already appended it.
         */
        class ContactsLoaded(val contacts: List<ContactEntity>, val page: Int, val allLoaded: Boolean) : Effect()
        class SearchingStarted(val query: String) : Effect()
        class SearchVisibilityChanged(val visible: Boolean) : Effect()
        class FilterChanged(val filter: ContactsFilterEntity) : Effect()
        class ContactTypesVisibilityChanged(val visible: Boolean) : Effect()
        class ContactAddingStarted(val vCardUri: String?) : Effect()
        class StayInTouchValuesShown(val contact: ContactEntity) : Effect()
        object StayInTouchValuesHidden : Effect()
        object CustomStayInTouchRequested : Effect()
        class ContactUpdated(val contact: ContactEntity) : Effect()
        class ShareViaPromotionVisibilityChanged(val visible: Boolean) : Effect()
        class BusinessCardScanned(val scanDataId: String, val fields: Map<String, List<FieldEntity>>) : Effect()
        class ErrorOccurred(val error: Throwable) : Effect()
        object ClearErrors : Effect()
    }

    sealed class News {
        class ShowContactClicked(val contactId: String) : News()
        class AddContactClicked(val vCardUri: String?, val type: ContactType) : News()
        class ShowFilterClicked(val filter: ContactsFilterEntity) : News()
        object CustomStayInTouchClicked : News()
        object ShareViaPromotionShown : News()
        class ScannedContactShown(val scanDataId: String, val fields: Map<String, List<FieldEntity>>) : News()
    }

    /**
     * Runs when the feature is created, asking for the first page and the promotion's visibility.
     */
    object Bootstrapper : () -> Observable<Wish> {
        override fun invoke(): Observable<Wish> =
            Observable.just(Wish.LoadContacts, Wish.LoadShareViaPromotionVisibility)
    }

    class Actor(
        private val getContactsUseCase: GetContactsUseCase,
        private val updateContactImportanceUseCase: UpdateContactImportanceUseCase,
        private val updateContactReminderUseCase: UpdateContactReminderUseCase,
        private val resetContactReminderUseCase: ResetContactReminderUseCase,
        private val removeContactReminderUseCase: RemoveContactReminderUseCase,
        private val getShareViaPromotionVisibilityUseCase: GetShareViaPromotionVisibilityUseCase,
        private val scanBusinessCardUseCase: ScanBusinessCardUseCase,
        private val permission: RxPermission
    ) : (State, Wish) -> Observable<Effect> {

        /**
         * Binds the shared row actions to this feature's effects, so their results reach the
         * Reducer as ContactUpdated and the other effects given.
         */
        private val listActions = ContactListActions<Effect>(
            updateContactImportanceUseCase, updateContactReminderUseCase, resetContactReminderUseCase, removeContactReminderUseCase,
            Effect.NoEffect, Effect.CustomStayInTouchRequested, Effect.StayInTouchValuesHidden
        ) { Effect.ContactUpdated(it) }

        /**
         * Every wish's stream is passed through onError with ClearErrors and an ErrorOccurred
         * mapping. It is then observed on Android's main thread, where the Reducer and
         * NewsPublisher use it.
         */
        override fun invoke(state: State, wish: Wish): Observable<Effect> =
            when (wish) {
                // A plain reload keeps the current filter and query and starts again at page 1.
                Wish.LoadContacts -> loadContacts(state.filter, state.searchQuery, state.perPage)
                Wish.LoadMoreContacts -> loadMoreContacts(state)
                Wish.LoadShareViaPromotionVisibility -> getShareViaPromotionVisibilityUseCase()
                    .toObservable()
                    .map<Effect> { Effect.ShareViaPromotionVisibilityChanged(it) }
                is Wish.SearchContacts -> loadContacts(state.filter, wish.query, state.perPage)
                    .startWith(Effect.SearchingStarted(wish.query))
                // Showing the search field changes only visibility; the query and list stay until
                // a search is made.
                Wish.ShowSearch -> Observable.just<Effect>(Effect.SearchVisibilityChanged(true))
                // Closing the search drops its query, so the whole list comes back.
                Wish.HideSearch -> loadContacts(state.filter, "", state.perPage)
                    .startWith(Observable.just<Effect>(Effect.SearchVisibilityChanged(false), Effect.SearchingStarted("")))
                is Wish.ChangeFilter -> loadContacts(wish.filter, state.searchQuery, state.perPage)
                    .startWith(Effect.FilterChanged(wish.filter))
                Wish.ShowContactTypes -> Observable.just<Effect>(Effect.ContactTypesVisibilityChanged(true))
                Wish.HideContactTypes -> Observable.just<Effect>(Effect.ContactTypesVisibilityChanged(false))
                is Wish.AddContact -> Observable.just<Effect>(Effect.ContactAddingStarted(state.vCardUri))
                is Wish.ScanBusinessCard -> scanBusinessCard(wish.registryOwner)
                is Wish.ChangeContactImportance -> listActions.changeContactImportance(wish.contact)
                is Wish.ShowStayInTouchValues -> Observable.just<Effect>(Effect.StayInTouchValuesShown(wish.contact))
                // Hiding the choices keeps chosenContact, so a ChangeStayInTouch or
                // ChangeRemindPeriod that follows still knows which contact to change.
                Wish.HideStayInTouchValues -> Observable.just<Effect>(Effect.StayInTouchValuesHidden)
                is Wish.ChangeStayInTouch -> listActions.changeStayInTouch(state.chosenContact, wish.period, wish.date)
                is Wish.ChangeRemindPeriod -> listActions.changeRemindPeriod(state.chosenContact, wish.period)
                is Wish.ChangeShareViaPromotionVisibility -> Observable.just<Effect>(Effect.ShareViaPromotionVisibilityChanged(wish.visible))
                // These wishes only navigate. NoEffect leaves the state as it is but still passes
                // through NewsPublisher, which makes their News from the wish.
                Wish.ShowFilter, is Wish.ShowContact, Wish.ShowShareViaPromotion -> noEffect()
            }
                .onError(Effect.ClearErrors) { Effect.ErrorOccurred(it) }
                .observeOn(AndroidSchedulers.mainThread())

        // Counts first-page loads, so a later page requested before a new query or filter is
        // dropped instead of replacing the new list.
        @Volatile
        private var loadCount = 0

        /**
         * Always asks for page 1 and counts the load when the stream is built. allLoaded is set
         * when fewer than perPage contacts return: with perPage 30, 12 contacts give true, while
         * exactly 30 give false and allow another page.
         */
        private fun loadContacts(filter: ContactsFilterEntity, query: String, perPage: Int): Observable<Effect> =
            getContactsUseCase(filter, query, 1, perPage).also { loadCount++ }
                .toObservable()
                .map<Effect> { Effect.ContactsLoaded(it, 1, it.size < perPage) }
                .startWith(Effect.LoadingStarted)

        private fun loadMoreContacts(state: State): Observable<Effect> {
            // No further page is asked for during any load or after the last page; NoEffect keeps
            // the state.
            if (state.isLoading || state.isLoadingMore || state.areAllDataLoaded) return noEffect()
            // page counts from 1, so the first further request asks for page 2.
            val page = state.page + 1
            // Example: page 2 is requested while loadCount is 3. If a search then builds a
            // first-page load, loadCount becomes 4 and the page-2 result is filtered out.
            val count = loadCount
            return getContactsUseCase(state.filter, state.searchQuery, page, state.perPage)
                .toObservable()
                .filter { count == loadCount }
                .map<Effect> { Effect.ContactsLoaded(state.contacts + it, page, it.size < state.perPage) }
                .startWith(Effect.LoadingMoreStarted)
        }

        private fun scanBusinessCard(registryOwner: ActivityResultRegistryOwner): Observable<Effect> {
            // defer keeps the scan use case from being called until this stream is subscribed,
            // which in the else branch happens only after permission is granted.
            val scan = Observable.defer {
                scanBusinessCardUseCase(registryOwner)
                    .toObservable()
                    .map<Effect> { (scanDataId, fields) -> Effect.BusinessCardScanned(scanDataId, fields) }
            }
            // When permission is already held, the scan starts without asking.
            return if (permission.isGranted(Manifest.permission.CAMERA)) {
                // Both branches hide the contact type choices first.
                scan.startWith(Effect.ContactTypesVisibilityChanged(false))
            } else {
                permission.request(Manifest.permission.CAMERA)
                    .flatMapObservable {
                        // The result's permission is checked again; a refusal ends the stream with
                        // CameraPermissionRequiredError.
                        if (permission.isGranted(it.name())) scan else Observable.error(CameraPermissionRequiredError())
                    }
                    .startWith(Effect.ContactTypesVisibilityChanged(false))
            }
        }

        private fun noEffect(): Observable<Effect> = Observable.just<Effect>(Effect.NoEffect)
    }

    /**
     * The only place State changes; each case returns a copy.
     */
    object Reducer : (State, Effect) -> State {
        override fun invoke(state: State, effect: Effect): State =
            when (effect) {
                Effect.NoEffect -> state
                // A load sets its flag here, and ContactsLoaded or ErrorOccurred clears both
                // flags.
                Effect.LoadingStarted -> state.copy(isLoading = true)
                Effect.LoadingMoreStarted -> state.copy(isLoadingMore = true)
                is Effect.ContactsLoaded -> state.copy(
                    contacts = effect.contacts,
                    page = effect.page,
                    areAllDataLoaded = effect.allLoaded,
                    isLoading = false,
                    isLoadingMore = false
                )
                is Effect.SearchingStarted -> state.copy(searchQuery = effect.query)
                is Effect.SearchVisibilityChanged -> state.copy(isSearchVisible = effect.visible)
                is Effect.FilterChanged -> state.copy(filter = effect.filter)
                is Effect.ContactTypesVisibilityChanged -> state.copy(contactTypesVisible = effect.visible)
                is Effect.ContactAddingStarted -> state.copy(contactTypesVisible = false, vCardUri = null)
                is Effect.StayInTouchValuesShown -> state.copy(reminderValuesVisible = true, chosenContact = effect.contact)
                // Both cases hide the choices without clearing chosenContact, because a custom
                // period entered on another screen comes back later as ChangeRemindPeriod for that
                // contact.
                Effect.StayInTouchValuesHidden -> state.copy(reminderValuesVisible = false)
                Effect.CustomStayInTouchRequested -> state.copy(reminderValuesVisible = false)
                is Effect.ContactUpdated -> state.copy(
                    contacts = state.contacts.map { if (it.id == effect.contact.id) effect.contact else it },
                    chosenContact = if (state.chosenContact?.id == effect.contact.id) effect.contact else state.chosenContact
                )
                is Effect.ShareViaPromotionVisibilityChanged -> state.copy(shareViaPromotionVisible = effect.visible)
                is Effect.BusinessCardScanned -> state
                is Effect.ErrorOccurred -> state.copy(isLoading = false, isLoadingMore = false, error = effect.error)
                // ErrorOccurred, just above, also clears both loading flags, so a failed load does
                // not leave a spinner showing; ClearErrors only drops the error.
                Effect.ClearErrors -> state.copy(error = null)
            }
    }

    /**
     * Checks run in order and the first match wins. Wish-based checks fire for every effect of
     * that wish; the three navigation wishes yield only one NoEffect each, so they publish once.
     */
    object NewsPublisher : (Wish, Effect, State) -> News? {
        override fun invoke(wish: Wish, effect: Effect, state: State): News? =
            when {
                wish is Wish.ShowContact -> News.ShowContactClicked(wish.contactId)
                // AddContact publishes only on ContactAddingStarted, with the vCardUri taken
                // before the Reducer cleared it from State, so only the next added contact is
                // filled from it.
                wish is Wish.AddContact && effect is Effect.ContactAddingStarted -> News.AddContactClicked(effect.vCardUri, wish.type)
                // state here is the state after the effect was reduced; for ShowFilter it holds
                // the current filter.
                wish is Wish.ShowFilter -> News.ShowFilterClicked(state.filter)
                wish is Wish.ShowShareViaPromotion -> News.ShareViaPromotionShown
                // CustomStayInTouchRequested comes from ContactListActions when Custom is chosen.
                effect is Effect.CustomStayInTouchRequested -> News.CustomStayInTouchClicked
                // BusinessCardScanned changes no state and exists to carry the scan to navigation.
                effect is Effect.BusinessCardScanned -> News.ScannedContactShown(effect.scanDataId, effect.fields)
                else -> null
            }
    }

    private companion object {
        /**
         * Default page size, which is also the threshold for areAllDataLoaded.
         */
        const val DEFAULT_ITEM_COUNT = 30
    }
}
