/*
 * An actor-reducer feature that fetches tags once and tracks the pick. Bootstrapper sends
 * LoadTags, and Actor turns it into LoadingStarted followed by TagsShown; ChooseTag becomes a
 * TagChosen effect. Reducer folds these into State, and NewsPublisher exposes only TagChosen.
 * Actor output goes through onError, with ErrorOccurred built from a failure, and is observed on
 * the main thread.
 */
package com.prilelin.client.features.contacts.filter.tags

import com.badoo.mvicore.feature.ActorReducerFeature
import com.prilelin.client.common.vendor.rxjava.onError
import com.prilelin.client.domain.entities.TagEntity
import com.prilelin.client.domain.usecases.GetContactsTagsUseCase
import com.prilelin.client.features.contacts.filter.tags.ContactsTagsFeature.Effect
import com.prilelin.client.features.contacts.filter.tags.ContactsTagsFeature.News
import com.prilelin.client.features.contacts.filter.tags.ContactsTagsFeature.State
import com.prilelin.client.features.contacts.filter.tags.ContactsTagsFeature.Wish
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * Loads the contacts' tags and turns the user's pick into news.
 */
class ContactsTagsFeature(
    state: State,
    getContactsTagsUseCase: GetContactsTagsUseCase
) : ActorReducerFeature<Wish, Effect, State, News>(
    initialState = state,
    bootstrapper = Bootstrapper,
    actor = Actor(getContactsTagsUseCase),
    reducer = Reducer,
    newsPublisher = NewsPublisher
) {

    /**
     * tags stays empty until TagsShown arrives; error keeps the last failure until ClearErrors.
     */
    data class State(
        val tag: TagEntity? = null,
        val tags: List<TagEntity> = emptyList(),
        val isLoading: Boolean = false,
        val error: Throwable? = null
    )

    sealed class Wish {
        object LoadTags : Wish()
        class ChooseTag(val tag: TagEntity) : Wish()
    }

    sealed class Effect {
        object LoadingStarted : Effect()
        class TagsShown(val tags: List<TagEntity>) : Effect()
        class TagChosen(val tag: TagEntity) : Effect()
        class ErrorOccurred(val error: Throwable) : Effect()
        object ClearErrors : Effect()
    }

    sealed class News {
        class TagChosen(val tag: TagEntity) : News()
    }

    /**
     * MVICore runs this when the feature is built, so the first load needs no outside wish.
     */
    object Bootstrapper : () -> Observable<Wish> {
        override fun invoke(): Observable<Wish> = Observable.just(Wish.LoadTags)
    }

    class Actor(private val getContactsTagsUseCase: GetContactsTagsUseCase) : (State, Wish) -> Observable<Effect> {
        /**
         * Both branches share the error mapping and main-thread delivery applied after the when.
         */
        override fun invoke(state: State, wish: Wish): Observable<Effect> =
            when (wish) {
                // startWith places LoadingStarted first, so isLoading is true before the use case
                // answers. Its result then becomes one TagsShown, which clears isLoading.
                Wish.LoadTags -> getContactsTagsUseCase()
                    .toObservable()
                    .map<Effect> { Effect.TagsShown(it) }
                    .startWith(Effect.LoadingStarted)
                is Wish.ChooseTag -> Observable.just<Effect>(Effect.TagChosen(wish.tag))
            }
                .onError(Effect.ClearErrors) { Effect.ErrorOccurred(it) }
                .observeOn(AndroidSchedulers.mainThread())
    }

    object Reducer : (State, Effect) -> State {
        override fun invoke(state: State, effect: Effect): State =
            when (effect) {
                // Starting a load does not clear an older error; only ClearErrors does, and
                // ErrorOccurred also ends loading.
                Effect.LoadingStarted -> state.copy(isLoading = true)
                is Effect.TagsShown -> state.copy(tags = effect.tags, isLoading = false)
                is Effect.TagChosen -> state.copy(tag = effect.tag)
                is Effect.ErrorOccurred -> state.copy(isLoading = false, error = effect.error)
                Effect.ClearErrors -> state.copy(error = null)
            }
    }

    object NewsPublisher : (Wish, Effect, State) -> News? {
        /**
         * Loading, error and list effects stay internal; only a pick becomes news, once per
         * ChooseTag.
         */
        override fun invoke(wish: Wish, effect: Effect, state: State): News? =
            when (effect) {
                is Effect.TagChosen -> News.TagChosen(effect.tag)
                else -> null
            }
    }
}
