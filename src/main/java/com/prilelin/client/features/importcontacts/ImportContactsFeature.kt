/*
 * Drives the contact import screen as an MVICore feature. At start the bootstrapper emits load
 * wishes that fetch all phone groups, the saved group and tag selections, the periodic sync flag
 * and the import status. The actor turns each wish into a stream of effects backed by the injected
 * use cases, and the reducer folds those effects into one immutable State. Toggling a group,
 * changing tags, flipping periodic sync and starting a sync all call a use case before the
 * matching effect updates State. Back navigation and tag picking change no state; the news
 * publisher turns them into one-off News for the host.
 */
package com.prilelin.client.features.importcontacts

import com.badoo.mvicore.feature.ActorReducerFeature
import com.prilelin.client.common.vendor.rxjava.onError
import com.prilelin.client.domain.entities.PhoneGroupEntity
import com.prilelin.client.domain.entities.TagEntity
import com.prilelin.client.domain.errors.GroupNotSelectedError
import com.prilelin.client.domain.usecases.GetImportContactStatusUseCase
import com.prilelin.client.domain.usecases.GetPhoneGroupsUseCase
import com.prilelin.client.domain.usecases.GetSelectedPhoneGroupsUseCase
import com.prilelin.client.domain.usecases.GetSelectedTagsUseCase
import com.prilelin.client.domain.usecases.GetSyncPeriodicallyUseCase
import com.prilelin.client.domain.usecases.ImportContactsUseCase
import com.prilelin.client.domain.usecases.UpdateSelectedPhoneGroupsUseCase
import com.prilelin.client.domain.usecases.UpdateSelectedTagsUseCase
import com.prilelin.client.domain.usecases.UpdateSyncPeriodicallyUseCase
import com.prilelin.client.features.importcontacts.ImportContactsFeature.Effect
import com.prilelin.client.features.importcontacts.ImportContactsFeature.News
import com.prilelin.client.features.importcontacts.ImportContactsFeature.State
import com.prilelin.client.features.importcontacts.ImportContactsFeature.Wish
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * Builds the Actor from the injected use cases and wires it to the singleton bootstrapper, reducer
 * and news publisher. The feature starts from a default State with empty lists, null status and
 * every flag false.
 */
class ImportContactsFeature(
    getPhoneGroupsUseCase: GetPhoneGroupsUseCase,
    getSelectedPhoneGroupsUseCase: GetSelectedPhoneGroupsUseCase,
    getSelectedTagsUseCase: GetSelectedTagsUseCase,
    updateSelectedPhoneGroupsUseCase: UpdateSelectedPhoneGroupsUseCase,
    updateSelectedTagsUseCase: UpdateSelectedTagsUseCase,
    getImportContactStatusUseCase: GetImportContactStatusUseCase,
    getSyncPeriodicallyUseCase: GetSyncPeriodicallyUseCase,
    updateSyncPeriodicallyUseCase: UpdateSyncPeriodicallyUseCase,
    importContactsUseCase: ImportContactsUseCase
) : ActorReducerFeature<Wish, Effect, State, News>(
    initialState = State(),
    bootstrapper = Bootstrapper,
    actor = Actor(
        getPhoneGroupsUseCase = getPhoneGroupsUseCase,
        getSelectedPhoneGroupsUseCase = getSelectedPhoneGroupsUseCase,
        getSelectedTagsUseCase = getSelectedTagsUseCase,
        updateSelectedPhoneGroupsUseCase = updateSelectedPhoneGroupsUseCase,
        updateSelectedTagsUseCase = updateSelectedTagsUseCase,
        getImportContactStatusUseCase = getImportContactStatusUseCase,
        getSyncPeriodicallyUseCase = getSyncPeriodicallyUseCase,
        updateSyncPeriodicallyUseCase = updateSyncPeriodicallyUseCase,
        importContactsUseCase = importContactsUseCase
    ),
    reducer = Reducer,
    newsPublisher = NewsPublisher
) {
    /**
     * The Load wishes are the ones the bootstrapper emits; the rest describe user actions.
     */
    sealed class Wish {
        object LoadContactGroups : Wish()
        object LoadSelectedGroups : Wish()
        object LoadSelectedTags : Wish()
        object LoadImportStatus : Wish()
        object LoadSyncPeriodically : Wish()
        object ShowContactGroups : Wish()
        /**
         * selected is the group's selection state before the tap: true removes the group from the
         * selection, false adds it.
         */
        class SelectContactGroup(val group: PhoneGroupEntity, val selected: Boolean) : Wish()
        object HideContactGroups : Wish()
        object ChooseContactTags : Wish()
        class ChangeContactTags(val tags: List<TagEntity>) : Wish()
        object NavigateBack : Wish()
        object SyncContacts : Wish()
        /**
         * Holds the desired new flag. The actor negates it twice, so this exact value is what gets
         * stored.
         */
        class ChangeSyncPeriodically(val values: Boolean) : Wish()
    }

    /**
     * Effects are the only way State changes. NoEffect lets an actor stream emit an item without
     * altering state.
     */
    sealed class Effect {
        object NoEffect : Effect()
        class ContactGroupsLoaded(val groups: List<PhoneGroupEntity>) : Effect()
        class SelectedGroupsLoaded(val groups: List<PhoneGroupEntity>) : Effect()
        class SelectedTagsLoaded(val tags: List<TagEntity>) : Effect()
        class ImportStatusLoaded(val status: String) : Effect()
        class SyncPeriodicallyLoaded(val value: Boolean) : Effect()
        object ContactGroupsShown : Effect()
        object ContactGroupsHidden : Effect()
        class ContactGroupsSelected(val groups: List<PhoneGroupEntity>) : Effect()
        class ContactTagsSelected(val tags: List<TagEntity>) : Effect()
        object LoadingStarted : Effect()
        class ErrorOccurred(val error: Throwable) : Effect()
        object ClearErrors : Effect()
    }

    /**
     * allGroups is every group returned by the phone groups use case. selectedGroups and
     * selectedTags mirror what the update use cases persisted. error stays set until a ClearErrors
     * effect arrives.
     */
    data class State(
        val allGroups: List<PhoneGroupEntity> = listOf(),
        val selectedGroups: List<PhoneGroupEntity> = listOf(),
        val selectedTags: List<TagEntity> = listOf(),
        val status: String? = null,
        val syncPeriodically: Boolean = false,
        val groupsVisible: Boolean = false,
        val isLoading: Boolean = false,
        val error: Throwable? = null
    )

    /**
     * ChooseTagsClicked carries the current tag selection so the receiver can preselect it.
     */
    sealed class News {
        object BackClicked : News()
        class ChooseTagsClicked(val tags: List<TagEntity>) : News()
    }

    object Bootstrapper :
        Function0<Observable<Wish>> {
        override fun invoke(): Observable<Wish> {
            // The wishes go out in this order, so the group load that raises isLoading starts
            // first. The other loads show no loading indicator.
            return Observable.fromArray(
                Wish.LoadContactGroups,
                Wish.LoadSelectedGroups,
                Wish.LoadSelectedTags,
                Wish.LoadSyncPeriodically,
                Wish.LoadImportStatus
            )
        }
    }

    class Actor(
        private val getPhoneGroupsUseCase: GetPhoneGroupsUseCase,
        private val getSelectedPhoneGroupsUseCase: GetSelectedPhoneGroupsUseCase,
        private val getSelectedTagsUseCase: GetSelectedTagsUseCase,
        private val updateSelectedPhoneGroupsUseCase: UpdateSelectedPhoneGroupsUseCase,
        private val updateSelectedTagsUseCase: UpdateSelectedTagsUseCase,
        private val getImportContactStatusUseCase: GetImportContactStatusUseCase,
        private val getSyncPeriodicallyUseCase: GetSyncPeriodicallyUseCase,
        private val updateSyncPeriodicallyUseCase: UpdateSyncPeriodicallyUseCase,
        private val importContactsUseCase: ImportContactsUseCase
    ) : Function2<State, Wish, Observable<Effect>> {
        /**
         * Every wish's effect stream passes through the shared error mapping, which turns a
         * failure, including GroupNotSelectedError, into ErrorOccurred. The stream is then
         * observed on the Android main thread, so the reducer updates State there.
         * ChooseContactTags and NavigateBack map to a lone NoEffect because their only outcome is
         * News.
         */
        override fun invoke(
            state: State,
            wish: Wish
        ): Observable<Effect> =
            when (wish) {
                Wish.LoadContactGroups -> loadContactGroups()
                Wish.LoadSelectedGroups -> loadSelectedGroups()
                Wish.LoadSelectedTags -> loadSelectedTags()
                Wish.LoadImportStatus -> loadImportStatus()
                Wish.LoadSyncPeriodically -> loadSyncPeriodically()
                Wish.ShowContactGroups -> showContactGroups()
                is Wish.SelectContactGroup -> selectContactGroup(wish.group, wish.selected, state)
                Wish.HideContactGroups -> hideContactGroups()
                Wish.ChooseContactTags -> noEffect()
                is Wish.ChangeContactTags -> changeContactTags(wish.tags)
                Wish.NavigateBack -> noEffect()
                Wish.SyncContacts -> syncContacts(state)
                is Wish.ChangeSyncPeriodically -> changeSyncPeriodically(state.copy(syncPeriodically = !wish.values))
            }
                .onError(Effect.ClearErrors) { error -> Effect.ErrorOccurred(error) }
                .observeOn(AndroidSchedulers.mainThread())


        /**
         * The only load that raises isLoading; ContactGroupsLoaded or ErrorOccurred lowers it
         * again.
         */
        private fun loadContactGroups() =
            getPhoneGroupsUseCase()
                .toObservable()
                .map<Effect> { groups -> Effect.ContactGroupsLoaded(groups) }
                .startWith(Effect.LoadingStarted)


        private fun loadSelectedGroups() =
            getSelectedPhoneGroupsUseCase()
                .toObservable()
                .map<Effect> { groups -> Effect.SelectedGroupsLoaded(groups) }
                .startWith(Effect.NoEffect)


        /**
         * This use case is mapped directly without toObservable, unlike the other loads.
         */
        private fun loadSelectedTags() =
            getSelectedTagsUseCase()
                .map<Effect> { tags -> Effect.SelectedTagsLoaded(tags) }
                .startWith(Effect.NoEffect)


        private fun loadImportStatus() =
            getImportContactStatusUseCase()
                .toObservable()
                .map<Effect> { status -> Effect.ImportStatusLoaded(status) }
                .startWith(Effect.NoEffect)


        private fun loadSyncPeriodically() =
            getSyncPeriodicallyUseCase()
                .toObservable()
                .map<Effect> { value -> Effect.SyncPeriodicallyLoaded(value) }
                .startWith(Effect.NoEffect)


        /**
         * Uses the groups and tags held in State when the wish arrives. The status is reloaded
         * only after the import completes, so a failed import skips the reload. isLoading is not
         * touched during a sync.
         */
        private fun syncContacts(state: State) =
            importContactsUseCase(state.selectedGroups, state.selectedTags)
                .andThen(loadImportStatus())
                .startWith(Effect.NoEffect)


        /**
         * Works on a mutable copy of the selection, so State itself is not changed here. The same
         * list becomes both the persisted selection and the effect payload.
         */
        private fun selectContactGroup(
            group: PhoneGroupEntity,
            selected: Boolean,
            state: State
        ): Observable<Effect> =
            with (state.selectedGroups.toMutableList()) {
                // An already selected group is toggled off, otherwise it is added
                if (selected) {
                    // Matching is by id, so a different instance of the same group is still found.
                    // If none matches, the list is left as it is.
                    state.selectedGroups.firstOrNull { it.id == group.id }?.let { this.remove(it) }
                } else {
                    add(group)
                }
                // Removing the last selected group is refused: the stream fails with
                // GroupNotSelectedError before anything is persisted, so both the stored and the
                // in-state selection keep that group. Otherwise the new list is saved and only
                // then applied to State. For example, removing one of two groups saves and shows a
                // one-group list.
                when (isEmpty()) {
                    true -> Observable.error<Effect>(GroupNotSelectedError())
                    false -> updateSelectedPhoneGroupsUseCase(this)
                        .andThen(Observable.just<Effect>(Effect.ContactGroupsSelected(this)))
                        .startWith(Effect.NoEffect)
                }
            }

        private fun showContactGroups() =
            Observable.just<Effect>(Effect.ContactGroupsShown)


        private fun hideContactGroups() =
            Observable.just<Effect>(Effect.ContactGroupsHidden)


        /**
         * The tags are persisted first. ContactTagsSelected reaches State only after the update
         * completes, so a failed save leaves the previous tags in State.
         */
        private fun changeContactTags(tags: List<TagEntity>) =
            updateSelectedTagsUseCase(tags)
                .andThen(Observable.just<Effect>(Effect.ContactTagsSelected(tags)))
                .startWith(Effect.NoEffect)


        /**
         * The state passed in already holds the negated wish value, so negating it again persists
         * and emits exactly what the user asked for. The effect is sent only after the update
         * completes.
         */
        private fun changeSyncPeriodically(state: State) =
            updateSyncPeriodicallyUseCase(!state.syncPeriodically)
                .andThen(Observable.just<Effect>(Effect.SyncPeriodicallyLoaded(!state.syncPeriodically)))
                .startWith(Effect.NoEffect)


        private fun noEffect() =
            Observable.just<Effect>(Effect.NoEffect)

    }

    /**
     * Pure function from the current State and one effect to the next State; it starts no work of
     * its own.
     */
    object Reducer :
        Function2<State, Effect, State> {
        override fun invoke(
            state: State,
            effect: Effect
        ): State =
            when (effect) {
                Effect.NoEffect -> state
                Effect.LoadingStarted -> state.copy(isLoading = true)
                is Effect.ContactGroupsLoaded -> state.copy(allGroups = effect.groups, isLoading = false)
                is Effect.SelectedGroupsLoaded -> state.copy(selectedGroups = effect.groups)
                is Effect.SelectedTagsLoaded -> state.copy(selectedTags = effect.tags)
                is Effect.ImportStatusLoaded -> state.copy(status = effect.status)
                is Effect.SyncPeriodicallyLoaded -> state.copy(syncPeriodically = effect.value)
                Effect.ContactGroupsShown -> state.copy(groupsVisible = true)
                Effect.ContactGroupsHidden -> state.copy(groupsVisible = false)
                is Effect.ContactGroupsSelected -> state.copy(selectedGroups = effect.groups)
                is Effect.ContactTagsSelected -> state.copy(selectedTags = effect.tags)
                is Effect.ErrorOccurred -> state.copy(
                    groupsVisible = false,
                    isLoading = false,
                    error = effect.error
                )
                // The ErrorOccurred branch above also hides the group list and ends loading.
                // ClearErrors resets only the error and keeps every other field.
                Effect.ClearErrors -> state.copy(error = null)
            }

    }

    /**
     * News is chosen from the wish alone and ignores the effect, so it can fire for each effect
     * that those two wishes produce. Every other wish yields null, which means no news.
     */
    object NewsPublisher :
        Function3<Wish, Effect, State, News?> {
        override fun invoke(
            wish: Wish,
            effect: Effect,
            state: State
        ): News? =
            when {
                wish == Wish.NavigateBack -> News.BackClicked
                // Reads the tag selection from the state passed in. The actor emits only NoEffect
                // for this wish, so the wish itself leaves that selection unchanged.
                wish == Wish.ChooseContactTags -> News.ChooseTagsClicked(state.selectedTags)
                else -> null
            }
    }

}
