/*
 * Drives the note details screen with an MVICore feature. Each Wish is used directly as the
 * action. The Actor turns it into a stream of Effects, picking a loading use case by note type or
 * calling the delete use case. The Reducer folds those Effects into State. The PostProcessor
 * closes the options menu after edit or delete, and the NewsPublisher emits one-off events such as
 * navigation and load or save results. The Bootstrapper starts loading as soon as the feature is
 * built, so State must already hold noteId, noteType and, for new-deal notes, dealId.
 */
package com.prilelin.client.features.notedetails

import com.badoo.mvicore.feature.BaseFeature
import com.prilelin.client.common.vendor.rxjava.onError
import com.prilelin.client.domain.entities.ActivityType
import com.prilelin.client.domain.entities.NoteEntity
import com.prilelin.client.domain.entities.NoteType
import com.prilelin.client.domain.entities.RelatedContactEntity
import com.prilelin.client.domain.usecases.DeleteActivityUseCase
import com.prilelin.client.domain.usecases.GetDealNoteUseCase
import com.prilelin.client.domain.usecases.GetNewDealNoteUseCase
import com.prilelin.client.domain.usecases.GetNoteUseCase
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.concurrent.TimeUnit

/**
 * wishToAction is the identity, so Wish is also the Action type, and the four use cases are only
 * forwarded to the Actor.
 */
class NoteDetailsFeature(
    initialState: State,
    getNoteUseCase: GetNoteUseCase,
    getDealNoteUseCase: GetDealNoteUseCase,
    getNewDealNoteUseCase: GetNewDealNoteUseCase,
    deleteActivityUseCase: DeleteActivityUseCase
) : BaseFeature<NoteDetailsFeature.Wish,
        NoteDetailsFeature.Wish,
        NoteDetailsFeature.Effect,
        NoteDetailsFeature.State,
        NoteDetailsFeature.News>(
    initialState = initialState,
    bootstrapper = Bootstrapper,
    wishToAction = { it },
    actor = Actor(
        getNoteUseCase,
        getDealNoteUseCase,
        getNewDealNoteUseCase,
        deleteActivityUseCase
    ),
    reducer = Reducer,
    postProcessor = PostProcessor,
    newsPublisher = NewsPublisher
) {

    // EditNote, CloseScreen and ShowContact change no state; they exist only to produce News.
    sealed class Wish {
        object LoadNote : Wish()
        class UpdateNote(val note: NoteEntity) : Wish()
        object DeleteNote : Wish()
        class ShowContact(val contactId: String) : Wish()
        object EditNote : Wish()
        object ShowOptionsMenu : Wish()
        object HideOptionsMenu : Wish()
        object CloseScreen : Wish()
    }

    sealed class Effect {
        object LoadingStarted : Effect()
        class NoteLoaded(val note: NoteEntity) : Effect()
        class NoteSaved(val note: NoteEntity) : Effect()
        object NoteDeleted : Effect()
        object OptionsMenuShown : Effect()
        object OptionsMenuHidden : Effect()
        class ErrorOccurred(val error: Throwable) : Effect()
        object ClearErrors : Effect()
        object NoEffect: Effect()
    }

    // description holds the note text from the last loaded or saved NoteEntity, and dealId is
    // required to load a NewDeal note.
    data class State(
        val noteId: String,
        val noteType: NoteType,
        val description: String? = null,
        val dealId: String? = null,
        val relatedContacts: List<RelatedContactEntity> = emptyList(),
        val optionsMenuVisible: Boolean = false,
        val isLoading: Boolean = false,
        val error: Throwable? = null
    )

    sealed class News {
        class NoteLoaded(val note: NoteEntity) : News()
        class NoteSaved(val note: NoteEntity) : News()
        object NoteDeleted : News()
        object BackClicked : News()
        class ShowContactClicked(val contactId: String) : News()
        class EditClicked(
            val noteId: String,
            val noteType: NoteType,
            val dealId: String?,
            val note: String?
        ) : News()
    }

    // Emits LoadNote once when the feature is created, so the view does not have to request the
    // first load.
    object Bootstrapper : () -> Observable<out Wish> {
        override fun invoke(): Observable<Wish> = Observable.just(Wish.LoadNote)
    }

    class Actor(
        private val getNoteUseCase: GetNoteUseCase,
        private val getDealNoteUseCase: GetDealNoteUseCase,
        private val getNewDealNoteUseCase: GetNewDealNoteUseCase,
        private val deleteActivityUseCase: DeleteActivityUseCase
    ) : (State, Wish) -> Observable<out Effect> {
        /**
         * The when is used as an expression, so adding a Wish subtype without a branch fails to
         * compile. Every effect stream is passed to the onError helper with ClearErrors and an
         * ErrorOccurred mapper, then observed on the Android main thread.
         */
        override fun invoke(state: State, wish: Wish): Observable<Effect> {
            return  when(wish) {
                Wish.LoadNote -> loadNote(state)
                Wish.DeleteNote -> deleteNote(state)
                Wish.EditNote -> noEffect()
                Wish.ShowOptionsMenu -> showOptionsMenu()
                Wish.HideOptionsMenu -> hideOptionsMenu()
                is Wish.UpdateNote -> updateNote(wish.note)
                Wish.CloseScreen -> noEffect()
                is Wish.ShowContact -> noEffect()
            }.onError(Effect.ClearErrors) { Effect.ErrorOccurred(it) }
                .observeOn(AndroidSchedulers.mainThread())
        }

        private fun loadNote(state: State): Observable<Effect> =
            when(state.noteType) {
                NoteType.Contact -> loadContactNote(state.noteId)
                NoteType.Deal -> loadDealNote(state.noteId)
                NoteType.NewDeal -> loadNewDealNote(state.dealId, state.noteId)
                else -> noEffect()
            }

        /**
         * Emission order is LoadingStarted first, then NoteLoaded about 300 ms after the use case
         * result arrives, because the delay applies to the result.
         */
        private fun loadContactNote(noteId: String): Observable<Effect> =
            getNoteUseCase(noteId)
                .toObservable()
                .delay(300, TimeUnit.MILLISECONDS)
                .map<Effect> { Effect.NoteLoaded(it) }
                .startWith(Effect.LoadingStarted)

        private fun loadDealNote(noteId: String): Observable<Effect> =
            getDealNoteUseCase(noteId)
                .toObservable()
                .delay(300, TimeUnit.MILLISECONDS)
                .map<Effect> { Effect.NoteLoaded(it) }
                .startWith(Effect.LoadingStarted)

        /**
         * A NewDeal note without a dealId cannot be fetched, so it quietly produces NoEffect.
         */
        private fun loadNewDealNote(dealId: String?, noteId: String): Observable<Effect> =
            if (dealId != null) {
                getNewDealNoteUseCase(dealId, noteId)
                    .toObservable()
                    .delay(300, TimeUnit.MILLISECONDS)
                    .map<Effect> { Effect.NoteLoaded(it) }
                    .startWith(Effect.LoadingStarted)
            } else noEffect()

        /**
         * A NewDeal note is deleted as ActivityType.NewDeal, while Contact and Deal notes both use
         * ActivityType.Note. NoteDeleted is emitted only after the deletion call completes, and
         * LoadingStarted comes before it.
         */
        private fun deleteNote(state: State): Observable<Effect> =
            deleteActivityUseCase(
                state.noteId,
                if (state.noteType == NoteType.NewDeal) ActivityType.NewDeal else ActivityType.Note,
                state.dealId
            )
                .andThen(Observable.just<Effect>(Effect.NoteDeleted))
                .startWith(Effect.LoadingStarted)

        private fun showOptionsMenu(): Observable<Effect> =
            Observable.just(Effect.OptionsMenuShown)

        private fun hideOptionsMenu(): Observable<Effect> =
            Observable.just(Effect.OptionsMenuHidden)

        private fun updateNote(note: NoteEntity): Observable<Effect> =
            Observable.just(Effect.NoteSaved(note))

        private fun noEffect(): Observable<Effect> =
            Observable.just(Effect.NoEffect)
    }

    // Returns the same HideOptionsMenu wish whatever the effect is, so a DeleteNote that emits
    // several effects can request hiding more than once. This is harmless because hiding only sets
    // the flag to false.
    object PostProcessor : (Wish, Effect, State) -> Wish? {
        override fun invoke(wish: Wish, effect: Effect, state: State): Wish? =
            when(wish) {
                Wish.EditNote -> Wish.HideOptionsMenu
                Wish.DeleteNote -> Wish.HideOptionsMenu
                else -> null
            }
    }

    object Reducer : (State, Effect) -> State {
        override fun invoke(state: State, effect: Effect): State {
            var newState = state
            // NoEffect returns the incoming state untouched, so the when below never really
            // reaches its NoEffect branch.
            if (Effect.NoEffect == effect) newState else {
                newState = when(effect) {
                    Effect.LoadingStarted -> state.copy(isLoading = true)
                    is Effect.NoteLoaded -> state.copy(
                        description = effect.note.note,
                        relatedContacts = effect.note.contacts,
                        isLoading = false
                    )
                    is Effect.NoteSaved -> state.copy(
                        description = effect.note.note,
                        relatedContacts = effect.note.contacts,
                        isLoading = false
                    )
                    // Only the loading flag is cleared; leaving the screen is driven by
                    // News.NoteDeleted.
                    Effect.NoteDeleted -> state.copy(isLoading = false)
                    Effect.OptionsMenuShown -> state.copy(optionsMenuVisible = true)
                    Effect.OptionsMenuHidden -> state.copy(optionsMenuVisible = false)
                    is Effect.ErrorOccurred -> state.copy(error = effect.error, isLoading = false)
                    Effect.ClearErrors -> state.copy(error = null)
                    Effect.NoEffect -> state
                }
                return newState
            }
            return newState
        }
    }

    // Effect checks come before wish checks. CloseScreen, EditNote and ShowContact reach their
    // branches because their effect is NoEffect.
    object NewsPublisher : (Wish, Effect, State) -> News? {
        override fun invoke(wish: Wish, effect: Effect, state: State): News? =
            when {
                effect is Effect.NoteDeleted -> News.NoteDeleted
                effect is Effect.NoteSaved -> News.NoteSaved(effect.note)
                effect is Effect.NoteLoaded -> News.NoteLoaded(effect.note)
                wish == Wish.CloseScreen -> News.BackClicked
                // Passes the current description as the note text, so the editor opens with the
                // last loaded or saved content, or null if nothing has loaded.
                wish == Wish.EditNote -> News.EditClicked(state.noteId, state.noteType, state.dealId, state.description)
                wish is Wish.ShowContact -> News.ShowContactClicked(wish.contactId)
                else -> null
            }
    }
}
