/*
 * Drives the add/edit note screen as an MVICore feature. User wishes go to the Actor, which checks
 * the state and calls the note use cases, turning their results into Effects. The Reducer folds
 * each Effect into an immutable State. The NewsPublisher then derives one-off navigation or result
 * events from the wish, the effect and the new state. Which use case runs depends on the noteType
 * and screenType pair held in State, and a failed validation sets an error that clears itself
 * after five seconds.
 */
package com.prilelin.client.features.addeditnote

import com.badoo.mvicore.feature.ActorReducerFeature
import com.prilelin.client.common.vendor.rxjava.onError
import com.prilelin.client.domain.entities.NoteEntity
import com.prilelin.client.domain.entities.NoteType
import com.prilelin.client.domain.entities.RelatedContactEntity
import com.prilelin.client.domain.entities.ScreenType
import com.prilelin.client.domain.errors.ValidationError
import com.prilelin.client.domain.usecases.CreateDealNoteUseCase
import com.prilelin.client.domain.usecases.CreateNewDealNoteUseCase
import com.prilelin.client.domain.usecases.CreateNoteUseCase
import com.prilelin.client.domain.usecases.GetDealNoteUseCase
import com.prilelin.client.domain.usecases.GetNewDealNoteUseCase
import com.prilelin.client.domain.usecases.GetNoteUseCase
import com.prilelin.client.domain.usecases.UpdateNewDealNoteUseCase
import com.prilelin.client.domain.usecases.UpdateNoteUseCase

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

import java.util.concurrent.TimeUnit

import kotlinx.fromHtml

/**
 * Builds one Actor that holds all the use cases, and pairs it with the shared Reducer and
 * NewsPublisher objects and a Bootstrapper keyed on the initial screen type.
 */
class AddEditNoteFeature(
  initialState: State,
  createNoteUseCase: CreateNoteUseCase,
  createDealNoteUseCase: CreateDealNoteUseCase,
  createNewDealNoteUseCase: CreateNewDealNoteUseCase,
  updateNoteUseCase: UpdateNoteUseCase,
  updateNewDealNoteUseCase: UpdateNewDealNoteUseCase,
  getNoteUseCase: GetNoteUseCase,
  getDealNoteUseCase: GetDealNoteUseCase,
  getNewDealNoteUseCase: GetNewDealNoteUseCase
) : ActorReducerFeature<AddEditNoteFeature.Wish, AddEditNoteFeature.Effect,
    AddEditNoteFeature.State, AddEditNoteFeature.News>(
  initialState = initialState,
  bootstrapper = Bootstrapper(initialState.screenType),
  actor = Actor(
    createNoteUseCase,
    createDealNoteUseCase,
    createNewDealNoteUseCase,
    updateNoteUseCase,
    updateNewDealNoteUseCase,
    getNoteUseCase,
    getDealNoteUseCase,
    getNewDealNoteUseCase
  ),
  reducer = Reducer,
  newsPublisher = NewsPublisher
) {

  /**
   * CloseScreen and ShowContacts change no state. The Actor answers them with NoEffect, and the
   * publisher builds their News from the wish itself.
   */
  sealed class Wish {
    object LoadNote : Wish()
    object CloseScreen : Wish()
    object ShowContacts : Wish()
    object SaveNote : Wish()
    class ChangeDescription(val description: String): Wish()
    class ChangeRelatedContacts(val contacts: List<RelatedContactEntity>): Wish()
  }

  /**
   * Each effect from the Actor is applied by the Reducer and then offered to the NewsPublisher
   * together with the wish that caused it.
   */
  sealed class Effect {
    object LoadingStarted : Effect()
    class NoteLoaded(val note: NoteEntity) : Effect()
    class NoteSaved(val note: NoteEntity) : Effect()
    class MeetingNoteSaved(val meetingNotes: String?) : Effect()
    object RelatedContactNoteSaved: Effect()
    class DescriptionChanged(val description: String): Effect()
    class RelatedContactsChanged(val contacts: List<RelatedContactEntity>): Effect()
    class ErrorOccurred(val error: Throwable) : Effect()
    object ClearErrors : Effect()
    object NoEffect: Effect()
  }

  /**
   * One-off events for the host to act on; none of them is stored in State.
   */
  sealed class News {
    class NoteSaved(val note: NoteEntity,
      val screenType: ScreenType,
      val noteType: NoteType
    ): News()
    class MeetingNoteSaved(val meetingNotes: String?): News()
    class RelatedContactNoteSaved(val contact: RelatedContactEntity,
      val note: String?): News()
    class DealNoteSaved(val note: NoteEntity): News()
    object CloseScreenClicked: News()
    class NavigateBackClicked(val noteId: String) : News()
    class ChooseContactsClicked(val contacts: List<RelatedContactEntity>,
      val maxContactCount: Int): News()
  }

  /**
   * noteId and dealId are required by the paths that load or save an existing note or deal. When a
   * required id is null, those paths either emit NoEffect or report a ValidationError.
   */
  data class State(
    val screenType: ScreenType,
    val noteId: String? = null,
    val description: String? = null,
    val dealId: String? = null,
    val relatedContacts: List<RelatedContactEntity> = emptyList(),
    val noteType: NoteType = NoteType.Contact,
    val backToDetails: Boolean = false,
    val isLoading: Boolean = false,
    val error: Throwable? = null
  ) {
    /**
     * Recomputed for each State copy. A RelatedContact note counts as savable even with a null
     * description. For any other type the description must be non-empty, so "" with Contact gives
     * false, while "<p></p>" gives true through the first check.
     */
    val isSaveAvailable: Boolean =
      description?.isNotEmpty() == true ||
          description?.fromHtml()?.isNotEmpty() == true ||
          noteType == NoteType.RelatedContact
  }

  /**
   * For the Edit screen it emits a single LoadNote on start. Any other screen type starts with no
   * wish and keeps the initial state as given.
   */
  class Bootstrapper(private val screenType: ScreenType) : () -> Observable<out Wish> {
    override fun invoke(): Observable<Wish> =
      if (screenType == ScreenType.Edit) Observable.just(Wish.LoadNote)
      else Observable.empty()
  }

  class Actor(
    private val createNoteUseCase: CreateNoteUseCase,
    private val createDealNoteUseCase: CreateDealNoteUseCase,
    private val createNewDealNoteUseCase: CreateNewDealNoteUseCase,
    private val updateNoteUseCase: UpdateNoteUseCase,
    private val updateNewDealNoteUseCase: UpdateNewDealNoteUseCase,
    private val getNoteUseCase: GetNoteUseCase,
    private val getDealNoteUseCase: GetDealNoteUseCase,
    private val getNewDealNoteUseCase: GetNewDealNoteUseCase
  ) : Function2<State, Wish, Observable<out Effect>> {
    /**
     * Each branch's stream is widened to Effect, passed to onError with ClearErrors and an
     * ErrorOccurred mapper, and observed on the Android main thread.
     */
    override operator fun invoke(state: State, wish: Wish): Observable<out Effect> =
      when (wish) {
        Wish.LoadNote -> loadNote(state)
        Wish.CloseScreen -> noEffect()
        Wish.ShowContacts -> noEffect()
        Wish.SaveNote -> saveNote(state)
        is Wish.ChangeDescription -> changeDescription(wish.description)
        is Wish.ChangeRelatedContacts -> changeRelatedContacts(wish.contacts)
      }.map<Effect> { it }.onError(Effect.ClearErrors) { error -> Effect.ErrorOccurred(error) }
       .observeOn(AndroidSchedulers.mainThread())

    /**
     * Only Contact and Deal notes with a noteId are fetched. Any other note type, or a null id,
     * yields NoEffect and leaves the state unchanged.
     */
    private fun loadNote(state: State): Observable<out Effect>  {
      return if (state.noteId != null) {
        when(state.noteType) {
          NoteType.Contact -> loadContactNote(state.noteId)
          NoteType.Deal -> loadDealNote(state.noteId)
          else -> noEffect()
        }
      } else {
        noEffect()
      }
    }

    /**
     * Emits LoadingStarted at once, then NoteLoaded 300 ms after the note arrives. The Reducer
     * copies the note's text and contacts into State and clears isLoading.
     */
    private fun loadContactNote(noteId: String): Observable<out Effect> =
      getNoteUseCase(noteId).toObservable()
        .delay(300, TimeUnit.MILLISECONDS)
        .map<Effect> { Effect.NoteLoaded(it) }
        .startWith(Effect.LoadingStarted)

    private fun loadDealNote(noteId: String): Observable<out Effect> =
      getDealNoteUseCase(noteId).toObservable()
        .delay(300, TimeUnit.MILLISECONDS)
        .map<Effect> { Effect.NoteLoaded(it) }
        .startWith(Effect.LoadingStarted)

    private fun loadNewDealNote(dealId: String?, noteId: String): Observable<Effect> {
      return if (dealId != null) {
        getNewDealNoteUseCase.invoke(dealId, noteId).toObservable()
          .delay(300, TimeUnit.MILLISECONDS)
          .map<Effect> { Effect.NoteLoaded(it) }
          .startWith(Effect.LoadingStarted)
      } else {
        noEffect()
      }
    }

    /**
     * Branch order matters. Event and RelatedContact notes only emit a result effect for the
     * publisher. Deal always goes to createDealNote, whatever the screen type. NewDeal and Contact
     * create only on the Add screen, and the rest fall to updateNote. For example, Contact on Edit
     * misses the Contact-Add branch and ends in updateContactNote.
     */
    private fun saveNote(state: State): Observable<out Effect> =
      when {
        // The meeting note is the description converted from HTML and trimmed, or null when there
        // is no description.
        state.noteType == NoteType.Event -> Observable.just(
          Effect.MeetingNoteSaved(
            state.description?.fromHtml()?.trim())
        )
        state.noteType == NoteType.Deal -> createDealNote(state)
        state.noteType == NoteType.NewDeal && state.screenType == ScreenType.Add ->
          createNewDealNote(state)
        state.noteType == NoteType.Contact && state.screenType == ScreenType.Add ->
          createNote(state)
        state.noteType == NoteType.RelatedContact -> Observable.just(Effect.RelatedContactNoteSaved)
        else -> updateNote(state)
      }

    /**
     * A Contact note needs a description that is non-empty before and after HTML conversion, plus
     * at least one related contact. If any of these is missing, the error branch runs.
     */
    private fun createNote(state: State): Observable<Effect> =
      if (!state.description.isNullOrEmpty() &&
        state.description.fromHtml().isNotEmpty() &&
        state.relatedContacts.isNotEmpty()
      ) {
        createNoteUseCase(state.description, state.relatedContacts).toObservable()
          .map<Effect> { Effect.NoteSaved(it) }
          .startWith(Effect.LoadingStarted)
      } else {
        // On validation failure, ErrorOccurred is emitted first, so the Reducer sets the error and
        // clears isLoading. After 5000 ms, ClearErrors resets the error to null.
        Observable.timer(5000, TimeUnit.MILLISECONDS)
          .map<Effect> { Effect.ClearErrors }
          .startWith(Effect.ErrorOccurred(ValidationError()))
      }

    /**
     * Needs a description that is still non-empty after HTML conversion, and a dealId. Related
     * contacts are not checked here.
     */
    private fun createDealNote(state: State): Observable<Effect> =
      if (!state.description.isNullOrEmpty() &&
        state.description.fromHtml().isNotEmpty() &&
        state.dealId != null
      ) {
        createDealNoteUseCase(state.description, state.dealId).toObservable()
          .delay(300, TimeUnit.MILLISECONDS)
          .map<Effect> { Effect.NoteSaved(it) }
          .startWith(Effect.LoadingStarted)
      } else {
        Observable.timer(5000, TimeUnit.MILLISECONDS)
          .map<Effect> { Effect.ClearErrors }
          .startWith(Effect.ErrorOccurred(ValidationError()))
      }

    private fun createNewDealNote(state: State): Observable<Effect> =
      if (!state.description.isNullOrEmpty() &&
        state.description.fromHtml().isNotEmpty() &&
        state.dealId != null
      ) {
        createNewDealNoteUseCase(state.description, state.dealId).toObservable()
          .delay(300, TimeUnit.MILLISECONDS)
          .map<Effect> { Effect.NoteSaved(it) }
          .startWith(Effect.LoadingStarted)
      } else {
        Observable.timer(5000, TimeUnit.MILLISECONDS)
          .map<Effect> { Effect.ClearErrors }
          .startWith(Effect.ErrorOccurred(ValidationError()))
      }

    /**
     * Any note type other than Deal, NewDeal or Contact gives NoEffect.
     */
    private fun updateNote(state: State): Observable<Effect> {
      return when {
        state.noteType == NoteType.Deal -> updateDealNote(state)
        state.noteType == NoteType.NewDeal -> updateNewDealNote(state)
        state.noteType == NoteType.Contact -> updateContactNote(state)
        else -> noEffect()
      }
    }

    /**
     * Applies the same checks as createNote plus a noteId, because the update targets an existing
     * note.
     */
    private fun updateContactNote(state: State): Observable<Effect> =
      if (!state.description.isNullOrEmpty() &&
        state.description.fromHtml().isNotEmpty() &&
        state.relatedContacts.isNotEmpty() &&
        state.noteId != null
      ) {
        updateNoteUseCase(state.noteId, state.description, state.relatedContacts).toObservable()
          .map<Effect> { Effect.NoteSaved(it) }
          .startWith(Effect.LoadingStarted)
      } else {
        Observable.timer(5000, TimeUnit.MILLISECONDS)
          .map<Effect> { Effect.ClearErrors }
          .startWith(Effect.ErrorOccurred(ValidationError()))
      }

    private fun updateDealNote(state: State): Observable<Effect> =
      if (!state.description.isNullOrEmpty() &&
        state.description.fromHtml().isNotEmpty() &&
        state.dealId != null
      ) {
        createDealNoteUseCase(state.description, state.dealId).toObservable()
          .delay(300, TimeUnit.MILLISECONDS)
          .map<Effect> { Effect.NoteSaved(it) }
          .startWith(Effect.LoadingStarted)
      } else {
        Observable.timer(5000, TimeUnit.MILLISECONDS)
          .map<Effect> { Effect.ClearErrors }
          .startWith(Effect.ErrorOccurred(ValidationError()))
      }

    /**
     * Needs both a dealId and a noteId, as well as a description that is non-empty after
     * conversion.
     */
    private fun updateNewDealNote(state: State): Observable<Effect> =
      if (!state.description.isNullOrEmpty() &&
        state.description.fromHtml().isNotEmpty() &&
        state.dealId != null && state.noteId != null
      ) {
        updateNewDealNoteUseCase(state.dealId, state.noteId, state.description).toObservable()
          .delay(300, TimeUnit.MILLISECONDS)
          .map<Effect> { Effect.NoteSaved(it) }
          .startWith(Effect.LoadingStarted)
      } else {
        Observable.timer(5000, TimeUnit.MILLISECONDS)
          .map<Effect> { Effect.ClearErrors }
          .startWith(Effect.ErrorOccurred(ValidationError()))
      }

    private fun changeDescription(description: String): Observable<Effect> =
      Observable.just(Effect.DescriptionChanged(description))

    private fun changeRelatedContacts(contacts: List<RelatedContactEntity>): Observable<Effect> =
      Observable.just(Effect.RelatedContactsChanged(contacts))

    /**
     * The Reducer returns the state unchanged for this effect, while the NewsPublisher can still
     * react to the wish.
     */
    private fun noEffect(): Observable<Effect> = Observable.just(Effect.NoEffect)
  }

  /**
   * Only LoadingStarted sets isLoading. NoteLoaded, NoteSaved and ErrorOccurred turn it off, so a
   * stream that starts with LoadingStarted depends on one of them to leave the loading state.
   */
  object Reducer : Function2<State, Effect, State> {
    override operator fun invoke(
      state: State,
      effect: Effect
    ): State =
      when (effect) {
        Effect.NoEffect -> state
        Effect.LoadingStarted -> state.copy(isLoading = true)
        is Effect.NoteLoaded -> state.copy(
          description = effect.note.note,
          relatedContacts = effect.note.contacts,
          isLoading = false
        )
        is Effect.NoteSaved -> state.copy(isLoading = false)
        is Effect.DescriptionChanged ->
          state.copy(description = effect.description)
        is Effect.MeetingNoteSaved,
        is Effect.RelatedContactNoteSaved -> state
        is Effect.RelatedContactsChanged ->
          state.copy(relatedContacts = effect.contacts)
        is Effect.ErrorOccurred -> state.copy(isLoading = false, error = effect.error)
        // Resets only the error; isLoading stays as the previous effect left it.
        Effect.ClearErrors -> state.copy(error = null)
      }
  }

  /**
   * Checked in order: the two navigation wishes first, then the effects that carry saved results.
   * Every other combination returns null, so nothing is published.
   */
  object NewsPublisher : Function3<Wish, Effect, State, News?> {
    override operator fun invoke(wish: Wish, effect: Effect, state: State): News? =
      when {
        // Navigates back to the note details only when backToDetails is set and a noteId exists;
        // otherwise the screen just closes.
        wish == Wish.CloseScreen -> {
          if (state.backToDetails && state.noteId != null) {
            News.NavigateBackClicked(state.noteId)
          } else {
            News.CloseScreenClicked
          }
        }
        // Sends the current contact selection together with the cap of 10.
        wish == Wish.ShowContacts ->
          News.ChooseContactsClicked(state.relatedContacts, MAX_CONTACT_COUNT)
        // A saved NewDeal note is reported as DealNoteSaved without screen or note type. All other
        // saved notes carry both values.
        effect is Effect.NoteSaved ->
          if (state.noteType == NoteType.NewDeal) News.DealNoteSaved(effect.note)
          else News.NoteSaved(effect.note, state.screenType, state.noteType)
        effect is Effect.MeetingNoteSaved -> News.MeetingNoteSaved(effect.meetingNotes)
        // Uses only the first related contact, and with an empty list no news is published. The
        // note text is converted from HTML and trimmed, the same way as for meeting notes.
        effect is Effect.RelatedContactNoteSaved -> {
          state.relatedContacts.firstOrNull()?.let { contact ->
            News.RelatedContactNoteSaved(contact,
              state.description?.fromHtml()?.trim())
          }
        }
        else -> null
      }
  }

  private companion object {
    /**
     * Cap sent with ChooseContactsClicked.
     */
    const val MAX_CONTACT_COUNT = 10
  }
}
