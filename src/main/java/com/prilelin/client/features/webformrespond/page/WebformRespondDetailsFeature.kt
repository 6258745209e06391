/*
 * Runs the details screen for one webform response as an MVICore feature, where each Wish is
 * passed unchanged to Actor as its action. Actor calls the use cases and returns a stream of
 * Effects, Reducer folds each Effect into State, and NewsPublisher turns them into one-off News
 * for the host. PostProcessor answers assignee and status changes with a follow-up wish that
 * closes the open picker. Bootstrapper starts the loading of existing contacts as soon as the
 * feature is created. Actor keeps one relay across calls so that a newer search query ends the
 * older search.
 */
package com.prilelin.client.features.webformrespond.page

import com.badoo.mvicore.feature.BaseFeature
import com.jakewharton.rxrelay2.PublishRelay
import com.prilelin.client.common.vendor.rxjava.onError
import com.prilelin.client.domain.entities.ContactEntity
import com.prilelin.client.domain.entities.ContactsMatchRuleType
import com.prilelin.client.domain.entities.RelatedContactEntity
import com.prilelin.client.domain.entities.UserEntity
import com.prilelin.client.domain.entities.WebformEntity
import com.prilelin.client.domain.entities.WebformResponseEntity
import com.prilelin.client.domain.errors.CreateContactFromResponseError
import com.prilelin.client.domain.usecases.CreateContactFromWebformResponseUseCase
import com.prilelin.client.domain.usecases.GetContactsSuggestionsUseCase
import com.prilelin.client.domain.usecases.GetResponseExistingContactsUseCase
import com.prilelin.client.domain.usecases.LinkContactToWebformResponseUseCase
import com.prilelin.client.domain.usecases.UnlinkContactFromWebformResponseUseCase
import com.prilelin.client.domain.usecases.UpdateWebformResponseOwnerUseCase
import com.prilelin.client.domain.usecases.UpdateWebformResponseStatusUseCase
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * Every use case goes only to Actor; wishToAction is the identity function, which is why Wish
 * appears as both the wish and the action type parameter.
 */
class WebformRespondDetailsFeature(
        initialState: State,
        getResponseExistingContactsUseCase: GetResponseExistingContactsUseCase,
        updateWebformResponseOwnerUseCase: UpdateWebformResponseOwnerUseCase,
        updateWebformResponseStatusUseCase: UpdateWebformResponseStatusUseCase,
        getContactsSuggestionsUseCase: GetContactsSuggestionsUseCase,
        createContactFromWebformResponseUseCase: CreateContactFromWebformResponseUseCase,
        linkContactToWebformResponseUseCase: LinkContactToWebformResponseUseCase,
        unlinkContactFromWebformResponseUseCase: UnlinkContactFromWebformResponseUseCase) :
    BaseFeature<WebformRespondDetailsFeature.Wish, WebformRespondDetailsFeature.Wish, WebformRespondDetailsFeature.Effect, WebformRespondDetailsFeature.State, WebformRespondDetailsFeature.News>(
            initialState = initialState,
            bootstrapper = Bootstrapper,
            wishToAction = { it },
            actor = Actor(
                    getResponseExistingContactsUseCase,
                    updateWebformResponseOwnerUseCase,
                    updateWebformResponseStatusUseCase,
                    getContactsSuggestionsUseCase,
                    createContactFromWebformResponseUseCase,
                    linkContactToWebformResponseUseCase,
                    unlinkContactFromWebformResponseUseCase),
            reducer = Reducer,
            postProcessor = PostProcessor,
            newsPublisher = NewsPublisher) {

  // Show/Hide wishes only toggle picker visibility in State, while ChangeAssignedTo, ChangeStatus,
  // CreateContact, LinkContact and UnlinkContact call the server before the response changes.
  sealed class Wish {
    object LoadExistingContacts : Wish()
    object ShowUsers : Wish()
    object HideUsers : Wish()
    data class ChangeAssignedTo(val user: UserEntity?) : Wish()
    object ShowStatuses : Wish()
    object HideStatuses : Wish()
    data class ChangeStatus(val status: String) : Wish()
    data class ChangeSearchQuery(val query: String) : Wish()
    object CreateContact : Wish()
    data class LinkContact(val contact: ContactEntity) : Wish()
    data class ShowContact(val contact: ContactEntity) : Wish()
    data class UnlinkContact(val contact: ContactEntity) : Wish()
  }

  // NoEffect leaves State unchanged but still counts as an effect, so PostProcessor and
  // NewsPublisher are invoked for it like for any other effect.
  sealed class Effect {
    data class RespondUpdated(val respond: WebformResponseEntity) : Effect()
    object LoadingStarted: Effect()
    data class ExistingContactsLoaded(val contacts: List<ContactEntity>) : Effect()
    object NoEffect : Effect()
    object UsersShown : Effect()
    object UsersHidden : Effect()
    object StatusesShown : Effect()
    object StatusesHidden : Effect()
    data class SearchingStarted(val query: String) : Effect()
    data class SuggestedContactsShown(val contacts: List<RelatedContactEntity>) : Effect()
    data class ErrorOccurred(val error: Throwable) : Effect()
    object ClearErrors: Effect()
  }

  // Only webform, respond and users have no default; the search, picker, loading and error fields
  // start empty, hidden, idle and null.
  data class State(
      val webform: WebformEntity,
      val respond: WebformResponseEntity,
      val users: List<UserEntity>,
      val suggestedContacts: List<RelatedContactEntity> = emptyList(),
      val existingContacts: List<ContactEntity> = emptyList(),
      val searchQuery: String = "",
      val statusesVisible: Boolean = false,
      val usersVisible: Boolean = false,
      val isLoading: Boolean = false,
      val error: Throwable? = null)

  sealed class News {
    data class RespondUpdated(val respond: WebformResponseEntity) : News()
    data class ContactClicked(val contact: ContactEntity) : News()
  }

  // Emits a single LoadExistingContacts wish, so the contacts matching this response are fetched
  // without any action from the UI.
  object Bootstrapper : () -> Observable<Wish> {

    override fun invoke(): Observable<Wish> = Observable.just(Wish.LoadExistingContacts)
  }

  // Holds the use cases and maps each Wish to a cold Observable of Effects; each branch reads the
  // State as it was when the wish arrived.
  class Actor(
      private val getResponseExistingContactsUseCase: GetResponseExistingContactsUseCase,
      private val updateWebformResponseOwnerUseCase: UpdateWebformResponseOwnerUseCase,
      private val updateWebformResponseStatusUseCase: UpdateWebformResponseStatusUseCase,
      private val getContactsSuggestionsUseCase: GetContactsSuggestionsUseCase,
      private val createContactFromWebformResponseUseCase: CreateContactFromWebformResponseUseCase,
      private val linkContactToWebformResponseUseCase: LinkContactToWebformResponseUseCase,
      private val unlinkContactFromWebformResponseUseCase: UnlinkContactFromWebformResponseUseCase) :
      (State, Wish) -> Observable<Effect> {

    // Emits to cancel a previous suggestions search when a new query arrives
    private val interrupter = PublishRelay.create<Unit>()

    /**
     * ShowContact calls no use case and yields only NoEffect; its ContactClicked news is built by
     * NewsPublisher from the wish itself.
     */
    override fun invoke(state: State, wish: Wish): Observable<Effect> {
      val observable = when (wish) {
        Wish.LoadExistingContacts -> loadExistingContacts(state)
        Wish.ShowUsers -> showUsers()
        Wish.HideUsers -> hideUsers()
        is Wish.ChangeAssignedTo -> changeAssignedTo(state, wish.user)
        Wish.ShowStatuses -> showStatuses()
        Wish.HideStatuses -> hideStatuses()
        is Wish.ChangeSearchQuery -> searchContacts(wish.query)
        Wish.CreateContact -> createContact(state)
        is Wish.ChangeStatus -> changeStatus(state, wish.status)
        is Wish.ShowContact -> noEffect()
        is Wish.LinkContact -> linkContact(state, wish.contact)
        is Wish.UnlinkContact -> unlinkContact(state)
      }
      // Every branch goes through the project's onError helper, which takes ClearErrors and a
      // mapper to ErrorOccurred. Observing on the Android main thread delivers the resulting
      // effects there.
      return observable
          .onError<Effect>(Effect.ClearErrors) { Effect.ErrorOccurred(it) }
          .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * If the webform's match rule string does not parse to a ContactsMatchRuleType, the rule is
     * null and only NoEffect is emitted. Otherwise the email, first name and last name each come
     * from the first response value that has one, and each is null when no value has it.
     */
    private fun loadExistingContacts(state: State): Observable<Effect> {
      val matchRule = ContactsMatchRuleType.fromString(state.webform.matchRule)
      return matchRule?.let {
        getResponseExistingContactsUseCase(
            matchRule,
            state.respond.responseValues.find { it.getEmailValue() != null }?.getEmailValue(),
            state.respond.responseValues.find { it.getFirstNameValue() != null }?.getFirstNameValue(),
            state.respond.responseValues.find { it.getLastNameValue() != null }?.getLastNameValue())
            .toObservable()
            .map<Effect> { Effect.ExistingContactsLoaded(it) }
            .startWith(Effect.NoEffect)
      } ?: noEffect()
    }

    /**
     * Emits one visibility effect right away with no server call, as hideUsers, showStatuses and
     * hideStatuses also do.
     */
    private fun showUsers() : Observable<Effect> {
      return Observable.just(Effect.UsersShown)
    }

    private fun hideUsers() : Observable<Effect> {
      return Observable.just(Effect.UsersHidden)
    }

    /**
     * The relay fires before the new stream is subscribed, and PublishRelay does not replay, so
     * only earlier searches still running are stopped by takeUntil. For example, typing "an" then
     * "ann" drops the "an" result if it has not arrived yet. SearchingStarted stores the query at
     * once.
     */
    private fun searchContacts(query: String) : Observable<Effect> {
      interrupter.accept(Unit)
      return getContactsSuggestionsUseCase(query, false)
          .toObservable()
          .takeUntil(interrupter)
          .map<Effect> { Effect.SuggestedContactsShown(it) }
          .startWith(Effect.SearchingStarted(query))
    }

    /**
     * Emits LoadingStarted first, which sets isLoading; a later RespondUpdated or ErrorOccurred
     * resets it.
     */
    private fun createContact(state: State) : Observable<Effect> {
      return createContactFromWebformResponseUseCase(
          webformId = state.webform.formId,
          responseId = state.respond.responseId)
          .toObservable()
          .flatMap<Effect> {
            // The call counts as a success only with a linked contact and a null or empty error
            // string. With linkedContact set and error "", the respond copy is emitted. With
            // linkedContact null, the stream fails with CreateContactFromResponseError carrying
            // that error text, which may be null.
            if ((it.linkedContact != null) && ((it.linkedContactError == null) || it.linkedContactError.length <= 0)) {
              Observable.just(Effect.RespondUpdated(state.respond.copy(
                  linkedContact = it.linkedContact,
                  linkedContactError = it.linkedContactError)))
            } else {
              Observable.error(CreateContactFromResponseError(it.linkedContactError))
            }
          }
          .startWith(Effect.LoadingStarted)
    }

    /**
     * A null user sends a null userId. RespondUpdated is emitted only after the Completable
     * finishes, and holds a local copy of respond with the new assignee instead of reloading it
     * from the server.
     */
    private fun changeAssignedTo(state: State, user: UserEntity?) : Observable<Effect> {
      return updateWebformResponseOwnerUseCase(
          webformId = state.webform.formId,
          responseId = state.respond.responseId,
          userId = user?.userId)
          .andThen(Observable.just<Effect>(Effect.RespondUpdated(state.respond.copy(assignee = user))))
          .startWith(Effect.NoEffect)
    }

    private fun showStatuses() : Observable<Effect> {
      return Observable.just(Effect.StatusesShown)
    }

    private fun hideStatuses() : Observable<Effect> {
      return Observable.just(Effect.StatusesHidden)
    }

    /**
     * Follows the same pattern as changeAssignedTo: server update first, then a locally patched
     * respond, with a leading NoEffect that lets PostProcessor send HideStatuses early.
     */
    private fun changeStatus(state: State, status: String) : Observable<Effect> {
      return updateWebformResponseStatusUseCase(
          webformId = state.webform.formId,
          responseId = state.respond.responseId,
          status = status)
          .andThen(Observable.just<Effect>(Effect.RespondUpdated(state.respond.copy(status = status))))
          .startWith(Effect.NoEffect)
    }

    /**
     * The chosen ContactEntity is wrapped in RelatedContactEntity because that is the type respond
     * keeps as linkedContact.
     */
    private fun linkContact(state: State, contact: ContactEntity) : Observable<Effect> {
      return linkContactToWebformResponseUseCase(
          webformId = state.webform.formId,
          responseId = state.respond.responseId,
          contactId = contact.id)
          .andThen(Observable.just<Effect>(Effect.RespondUpdated(
              state.respond.copy(linkedContact = RelatedContactEntity(contact)))))
          .startWith(Effect.NoEffect)
    }

    /**
     * Needs only the form and response ids, so the contact carried by the UnlinkContact wish is
     * not used; after success, linkedContact becomes null.
     */
    private fun unlinkContact(state: State) : Observable<Effect> {
      return unlinkContactFromWebformResponseUseCase(
          webformId = state.webform.formId,
          responseId = state.respond.responseId)
          .andThen(Observable.just<Effect>(Effect.RespondUpdated(state.respond.copy(linkedContact = null))))
          .startWith(Effect.NoEffect)
    }

    /**
     * Shared by the branches that have nothing to change, such as ShowContact and an unparseable
     * match rule.
     */
    private fun noEffect(): Observable<Effect> = Observable.just(Effect.NoEffect)
  }

  // Pure function: each effect maps to a copy of State with only the listed fields changed.
  object Reducer : (State, Effect) -> State {

    override fun invoke(state: State, effect: Effect): State {
      return when (effect) {
        Effect.LoadingStarted -> state.copy(isLoading = true)
        is Effect.ExistingContactsLoaded -> state.copy(existingContacts = effect.contacts)
        Effect.NoEffect -> state
        Effect.UsersShown -> state.copy(usersVisible = true)
        Effect.UsersHidden -> state.copy(usersVisible = false)
        Effect.StatusesShown -> state.copy(statusesVisible = true)
        Effect.StatusesHidden -> state.copy(statusesVisible = false)
        is Effect.SearchingStarted -> state.copy(searchQuery = effect.query)
        is Effect.SuggestedContactsShown -> state.copy(suggestedContacts = effect.contacts)
        is Effect.RespondUpdated -> state.copy(
            respond = effect.respond,
            suggestedContacts = emptyList(),
            searchQuery = "",
            isLoading = false)
        is Effect.ErrorOccurred -> state.copy(isLoading = false, error = effect.error)
        Effect.ClearErrors -> state.copy(error = null)
      }
    }
  }

  // Returns the hide wish for every effect of an assignee or status change, whether NoEffect,
  // RespondUpdated or an error effect, so the picker closes even when the update fails.
  object PostProcessor : (Wish, Effect, State) -> Wish? {

    override fun invoke(wish: Wish, effect: Effect, state: State): Wish? {
      return when (wish) {
        is Wish.ChangeAssignedTo -> Wish.HideUsers
        is Wish.ChangeStatus -> Wish.HideStatuses
        else -> null
      }
    }
  }

  // RespondUpdated wins over the wish check; ShowContact only yields NoEffect, so it reaches the
  // inner branch and publishes ContactClicked with the wish's contact.
  object NewsPublisher : (Wish, Effect, State) -> News? {

    override fun invoke(wish: Wish, effect: Effect, state: State): News? {
      return when (effect) {
        is Effect.RespondUpdated -> News.RespondUpdated(effect.respond)
        else -> when (wish) {
          is Wish.ShowContact -> News.ContactClicked(wish.contact)
          else -> null
        }
      }
    }
  }
}
