/*
 * Runs a contact picker as an MVICore feature: each Wish goes to the Actor, which checks it
 * against the current State and emits Effects. The Reducer folds those Effects into State, and the
 * NewsPublisher turns back and save wishes into News for the host screen. Searches call one of two
 * suggestion use cases, and a relay cancels a search that is still running when the next one
 * starts. Failures from the actor are turned into error effects and delivered on the Android main
 * thread.
 */
package com.prilelin.client.features.choosecontacts

import com.badoo.mvicore.feature.ActorReducerFeature
import com.jakewharton.rxrelay2.PublishRelay
import com.prilelin.client.common.vendor.rxjava.onError
import com.prilelin.client.domain.entities.RelatedContactEntity
import com.prilelin.client.domain.entities.SelectionType
import com.prilelin.client.domain.errors.ContactAlreadyAddedError
import com.prilelin.client.domain.errors.MaxItemCountSelectedError
import com.prilelin.client.domain.usecases.GetContactsEmailsSuggestionsUseCase
import com.prilelin.client.domain.usecases.GetContactsSuggestionsUseCase
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import kotlinx.collections.equalTo

/**
 * Hands both use cases to the Actor; the Reducer and NewsPublisher are stateless singletons shared
 * by every instance.
 */
class ChooseContactsFeature(
    initialState: State,
    getContactsUseCase: GetContactsSuggestionsUseCase,
    getContactsEmailsSuggestionsUseCase: GetContactsEmailsSuggestionsUseCase
) : ActorReducerFeature<ChooseContactsFeature.Wish, ChooseContactsFeature.Effect, ChooseContactsFeature.State, ChooseContactsFeature.News>(
    initialState = initialState,
    actor = Actor(
        getContactsUseCase, getContactsEmailsSuggestionsUseCase
    ),
    reducer = Reducer,
    newsPublisher = NewsPublisher
) {

    /**
     * The first four fields are the picker's settings and only change through copy;
     * suggestedContacts holds search results, while contacts holds the current selection that
     * SaveSelection reports.
     */
    data class State(

        val selectionType: SelectionType,
        val requireEmail: Boolean,
        val maxContactCount: Int,
        val addWithoutContact: Boolean,

        val suggestedContacts: List<RelatedContactEntity> = emptyList(),
        val contacts: List<RelatedContactEntity> = emptyList(),
        val pipelineId: String? = null,

        val isLoading: Boolean = false,
        val searchQuery: String = "",
        val error: Throwable? = null
    )

    sealed class Wish {

        class SearchContacts(val query: String): Wish()

        class ChooseContact(val contact: RelatedContactEntity): Wish()

        class RemoveContact(val contact: RelatedContactEntity) : Wish()

        class AddWithoutContact(val name: String): Wish()

        object SaveSelection: Wish()

        object NavigateBack: Wish()
    }

    sealed class Effect {

        object NoEffect : Effect()

        object LoadingStarted: Effect()

        object ClearErrors: Effect()

        class ErrorOccurred(val error: Throwable): Effect()

        class SearchingStarted(val query: String): Effect()

        class ContactsShown(
            val contacts: List<RelatedContactEntity>
        ): Effect()

        class ContactsUpdated(
            val contacts: List<RelatedContactEntity>
        ): Effect()
    }

    /**
     * These are one-off events for the host, kept outside State so they are not replayed.
     */
    sealed class News {

        object BackClicked: News()

        class ContactsChosen(
            val contacts: List<RelatedContactEntity>
        ): News()
    }

    /**
     * ContactsUpdated also empties the suggestions and the search query, so any change to the
     * selection resets the search view.
     */
    object Reducer: (State, Effect) -> State {
        override fun invoke(state: State, effect: Effect): State = when (effect) {
            is Effect.NoEffect -> state
            is Effect.LoadingStarted -> state.copy(isLoading = true)
            is Effect.ClearErrors -> state.copy(error = null)

            is Effect.ContactsShown -> state.copy(
                suggestedContacts = effect.contacts,
                isLoading = false
            )

            is Effect.SearchingStarted -> state.copy(
                searchQuery = effect.query,
                isLoading = true
            )

            is Effect.ContactsUpdated -> state.copy(
                suggestedContacts = emptyList(),
                contacts = effect.contacts,
                isLoading = false,
                searchQuery = ""
            )

            is Effect.ErrorOccurred -> state.copy(
                isLoading = false,
                error = effect.error
            )
        }
    }

    /**
     * State here is the state after the Reducer has applied the wish's effect, which is NoEffect
     * for save, so ContactsChosen carries the selection unchanged.
     */
    object NewsPublisher : (Wish, Effect, State) -> News? {
        override fun invoke(wish: Wish, effect: Effect, state: State): News? = when (wish) {
            is Wish.NavigateBack -> News.BackClicked
            is Wish.SaveSelection -> News.ContactsChosen(
                contacts = state.contacts
            )
            else -> null
        }
    }

    class Actor(
        private val getContactsUseCase: GetContactsSuggestionsUseCase,
        private val getContactsEmailsSuggestionsUseCase: GetContactsEmailsSuggestionsUseCase
    ) : (State, Wish) -> Observable<Effect> {

        // Emits to cancel a search that is still running when a new one starts
        private val interrupter = PublishRelay.create<Unit>()

        /**
         * Every branch returns an Observable so that rejections such as a full or duplicate
         * selection can travel as Observable.error and reach the shared onError mapping below.
         */
        override fun invoke(state: State, wish: Wish): Observable<Effect> {
            return when (wish) {
                is Wish.ChooseContact -> chooseContact(
                    wish = wish, state = state
                )

                is Wish.RemoveContact -> removeContact(
                    wish = wish, state = state
                )

                is Wish.SearchContacts -> searchContacts(
                    query = wish.query, state = state
                )

                is Wish.AddWithoutContact -> addWithoutContact(
                    name = wish.name, state = state
                )

                is Wish.NavigateBack -> noEffect()

                is Wish.SaveSelection -> noEffect()

            }.onError(Effect.ClearErrors) {
                Effect.ErrorOccurred(it)

            }.observeOn(AndroidSchedulers.mainThread())
        }

        private fun chooseContact(wish: Wish.ChooseContact, state: State): Observable<Effect> {
            // The limit is checked before anything else: with maxContactCount 3 and 3 contacts
            // already chosen, size 3 >= 3 fails; a limit of 0 rejects every choice.
            if (state.contacts.size >= state.maxContactCount)
                return Observable.error(MaxItemCountSelectedError())

            // When an email is required, duplicates are found by email, otherwise by id.
            val contactAlreadyInList = if (state.requireEmail)
                state.contacts.any { it.email.equalTo(wish.contact.email) }
            else
                state.contacts.any { it.id == wish.contact.id }

            if (contactAlreadyInList)
                return Observable.error(ContactAlreadyAddedError())

            // The contact already sits in a non-final stage of the same pipeline
            val addedWithPipeline = if (state.pipelineId != null)
                // A null stagesInfo gives null, and null == true is false, so such a contact
                // passes; only a stage whose isFinal is exactly false counts.
                wish.contact.stagesInfo?.values?.any {
                    it.pipelineId == state.pipelineId && it.isFinal == false
                } == true
            else
                false

            if (addedWithPipeline)
                return Observable.error(ContactAlreadyAddedError())

            // A new list is built instead of changing state.contacts, so the old State stays
            // unchanged.
            val contacts = state.contacts.toMutableList().apply {
                add(wish.contact)
            }
            return Observable.just(Effect.ContactsUpdated(contacts))
        }

        private fun removeContact(wish: Wish.RemoveContact, state: State): Observable<Effect> {
            val contacts = state.contacts.toMutableList()
            // Listed contacts that have an id are matched by id, and those without one are matched
            // by name; only the first match is removed.
            val contactToRemove = state.contacts.firstOrNull {
                if (it.id != null)
                    it.id == wish.contact.id
                else
                    it.name == wish.contact.name
            }
            // If nothing matches, the copy is emitted unchanged, which still clears suggestions
            // and the query through the Reducer.
            if (contactToRemove != null)
                contacts.remove(contactToRemove)

            return Observable.just(Effect.ContactsUpdated(contacts))
        }

        private fun searchContacts(query: String, state: State): Observable<Effect> {
            // This ends any earlier search's suggestion stream; the new stream subscribes to the
            // relay only afterwards, and PublishRelay does not replay, so the new search is not
            // cut off.
            interrupter.accept(Unit)

            val loadingState = Observable.just(Effect.SearchingStarted(query))

            // Full contacts are requested only when pipelineId is set, which is the case where
            // chooseContact reads stagesInfo.
            val loadingEffect = if (state.requireEmail)
                getContactsEmailsSuggestionsUseCase.invoke(query)
            else
                getContactsUseCase.invoke(query, fullContact = state.pipelineId != null)

            val suggestionsState =
                loadingEffect
                    .toObservable()
                    .takeUntil(interrupter)
                    .map { Effect.ContactsShown(it) }

            // concat emits SearchingStarted first and subscribes to the suggestions only after it
            // completes.
            return Observable.concat(loadingState, suggestionsState)
        }

        private fun addWithoutContact(name: String, state: State): Observable<Effect> {
            // The entry is built from the name alone and is added without the count or duplicate
            // checks that chooseContact applies.
            val contacts = state.contacts.toMutableList().apply {
                add(RelatedContactEntity(name = name))
            }
            return Observable.just(Effect.ContactsUpdated(contacts))
        }

        /**
         * NavigateBack and SaveSelection need this single effect, because MVICore calls the
         * NewsPublisher once per effect, so without an effect no News would be sent.
         */
        private fun noEffect(): Observable<Effect> = Observable.just(Effect.NoEffect)
    }
}
